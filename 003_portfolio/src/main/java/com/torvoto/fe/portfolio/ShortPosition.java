/*
 * A short stock position, whose profit grows as the market price falls below the book price. Each
 * constructor fixes the type to SHORT and passes everything else to the stock position parent.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;

/**
 * Short Position (in securities).
 */
public class ShortPosition
extends StockPosition {
    public ShortPosition(final String sym, final String name) {
	super(PositionType.SHORT, sym, name);
    }
    
    public ShortPosition(final String sym, final String name,
			 final BigDecimal q, final BigDecimal bp, final BigDecimal mp) {
	super(PositionType.SHORT, sym, name, q, bp, mp);
    }

    public ShortPosition(final String sym, final String name,
			 final int q, final double bp, final double mp) {
	super(PositionType.SHORT, sym, name, q, bp, mp);
    }

    @Override
    public BigDecimal getProfitLoss()
    {
	BigDecimal pl = null;
	// Gives null unless book price, market price and quantity are all set. Otherwise it is (book -
	// market) * quantity, so book 10, market 8 and quantity 100 give a profit of 200.
	if ((bookPrice != null) && (marketPrice != null) && (quantity != null)) {
	    pl = bookPrice.subtract(marketPrice).multiply(quantity);
	}
	return pl;
    }
}
