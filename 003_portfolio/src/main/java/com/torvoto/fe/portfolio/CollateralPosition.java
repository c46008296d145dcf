/*
 * Collateral held against short sales, kept as a COLL-type position with both prices set to one;
 * its profit or loss is always zero.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;

public class CollateralPosition extends Position {

    public CollateralPosition(BigDecimal amt) {
        super(PositionType.COLL, COLL_SYMBOL, COLL_NAME, amt, BigDecimal.ONE, BigDecimal.ONE);
    }

    public CollateralPosition() {
        this(BigDecimal.ZERO);
    }

    @Override
    public BigDecimal getProfitLoss() {
        return BigDecimal.ZERO;
    }

}
