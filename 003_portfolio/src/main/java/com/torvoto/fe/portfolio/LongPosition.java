/*
 * A long stock holding, which gains when the market price rises above the book price.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;

public class LongPosition extends StockPosition {

    public LongPosition(String sym, String name) {
        super(PositionType.LONG, sym, name);
    }

    public LongPosition(String sym, String name, BigDecimal q, BigDecimal bp, BigDecimal mp) {
        super(PositionType.LONG, sym, name, q, bp, mp);
    }

    public LongPosition(String sym, String name, int q, double bp, double mp) {
        super(PositionType.LONG, sym, name, q, bp, mp);
    }

    @Override
    public BigDecimal getProfitLoss() {
        // For example, market 12, book 10 and quantity 100 give (12 - 10) * 100 = 200; a market
        // price below book gives a negative result.
        return marketPrice.subtract(bookPrice).multiply(quantity);
    }

}
