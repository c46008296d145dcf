/*
 * A cash holding kept as a position of type CASH with both prices set to one, and it never reports
 * any profit or loss.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;

public class CashPosition extends Position {

    public CashPosition(BigDecimal amt) {
        super(PositionType.CASH, CASH_SYMBOL, CASH_NAME, amt, BigDecimal.ONE, BigDecimal.ONE);
    }

    public CashPosition() {
        this(BigDecimal.ZERO);
    }

    @Override
    public BigDecimal getProfitLoss() {
        return BigDecimal.ZERO;
    }

}
