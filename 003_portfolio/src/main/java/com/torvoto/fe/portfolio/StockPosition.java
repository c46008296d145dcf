/*
 * Abstract base for stock positions. Each constructor passes the type it is given and all other
 * values unchanged to Position, so the subclass decides whether the position is long or short.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;

/**
 * Superclass of positions in stocks.
 */
public abstract class StockPosition
extends Position {
    public StockPosition(final PositionType t, final String sym, final String name) {
	super(t, sym, name);
    }
    
    public StockPosition(final PositionType t, final String sym, final String name,
			 final BigDecimal q, final BigDecimal bp, final BigDecimal mp) {
	super(t, sym, name, q, bp, mp);
    }

    public StockPosition(final PositionType t, final String sym, final String name,
			 final int q, final double bp, final double mp) {
	super(t, sym, name, q, bp, mp);
    }
}
