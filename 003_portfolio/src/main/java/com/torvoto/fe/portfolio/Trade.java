/*
 * A single dated buy or sell of a quantity of a security at a unit price. Its fields can be read
 * and written freely, and any of them may be null. It writes a delimited six-column record whose
 * column order matches TITLE_RECORD. Trades sort by symbol, then direction, then quantity, with
 * null placed before non-null at each level.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Representation of trades - actions by an account for portfolio adjustment.
 */
public abstract class Trade
implements Comparable<Trade>, PortfolioConstants {
    /**
     * This header is tab-separated and starts with '#'. Its column order is the one toRecord
     * writes with the default delimiter.
     */
    public static final String TITLE_RECORD = "#recDate\tsymbol\tname\tbuySell\tquantity\tprice";

    /**
     * Date/time of the trade.
     */
    protected Date recDate;
    /**
     * Symbol of the security.  May be null.
     */
    protected String symbol;
    /**
     * Name of the security.  May be null.
     */
    protected String securityName;
    /**
     * Direction of the trade.
     */
    protected BuySellIndicator buySell;
    /**
     * Quantity in the trade.
     */
    protected BigDecimal quantity;
    /**
     * Unit price in the trade.
     */
    protected BigDecimal price;

    public Trade(final Date dt,
		 final String sym, final String nm, final BuySellIndicator i,
		 final BigDecimal qty, final BigDecimal pr) {
	recDate = dt;
	symbol = sym;
	securityName = nm;
	buySell = i;
	quantity = qty;
	price = pr;
    }

    public Date getRecDate() {
        return recDate;
    }

    public void setRecDate(Date dt) {
        recDate = dt;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String s) {
        symbol = s;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String s) {
        securityName = s;
    }

    public BuySellIndicator getBuySell() {
        return buySell;
    }

    public void setBuySell(BuySellIndicator i) {
        buySell = i;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal bd) {
        quantity = bd;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal bd) {
        price = bd;
    }

    /**
     * A null field is written as an empty string, so the record always has six columns and five
     * delimiters.
     */
    public String toRecord (char delim) {
	StringBuffer sbuf = new StringBuffer();
	// The date is written as year/month/day. Only the date is kept, so the time of day is lost.
	sbuf.append((recDate != null) ? String.format("%tY/%tm/%td", recDate, recDate, recDate) : "").append(delim);
	sbuf.append((symbol != null) ? symbol.trim() : "").append(delim);
	sbuf.append((securityName != null) ? securityName.trim() : "").append(delim);
	sbuf.append((buySell != null) ? buySell.name() : "").append(delim);
	// Quantity and price are written with 16 significant digits, so a quantity of 100 becomes
	// "100.0000000000000".
	sbuf.append((quantity != null) ? String.format("%.16g", quantity) : "").append(delim);
	sbuf.append((price != null) ? String.format("%.16g", price) : "");
	return sbuf.toString();
    }

    public String toRecord() {
	return toRecord('\t');
    }

    public String toString() {
	// Any null field is printed as "null".
	return String.format("%s(%s),%s,%g,%g", symbol, securityName, buySell, quantity, price);
    }


    /**
     * Recording date and price are not compared, so two trades that differ only in those compare
     * as equal. A null argument sorts before this trade.
     */
    public int compareTo(final Trade that) {
	int rv;
	if (that != null) {
	    String sym = that.getSymbol();
	    if (symbol != null) {
		if (sym != null) {
		    rv = symbol.compareTo(sym);
		    if (rv == 0) {
			BuySellIndicator bs = that.getBuySell();
			if (buySell != null) {
			    if (bs != null) {
				// This uses the enum's declaration order for BuySellIndicator.
				rv = buySell.compareTo(bs);
				if (rv == 0) {
				    BigDecimal qty = that.getQuantity();
				    if (quantity != null) {
					if (qty != null) {
					    // The result is negated, so larger quantities sort first: 200 against 100
					    // gives -1.
					    rv = -quantity.compareTo(qty);
					} else {
					    rv = 1;
					}
				    } else {
					if (qty != null) {
					    rv = -1;
					} else {
					    rv = 0;
					}
				    }
				}
			    } else {
				rv = 1;
			    }
			} else {
			    if (bs != null) {
				rv = -1;
			    } else {
				rv = 0;
			    }
			}
		    }
		} else {
		    rv = 1;
		}
	    } else {
		if (sym != null) {
		    rv = -1;
		} else {
		    rv = 0;
		}
	    }
	} else {
	    rv = 1;
	}
	return rv;
    }
}
