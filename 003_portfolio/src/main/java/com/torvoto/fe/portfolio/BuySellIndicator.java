/*
 * Lists the trade sides with their short codes; toString returns a display label looked up by the
 * constant's name in Rebalancer.labelsBundle rather than the name itself.
 */
package com.torvoto.fe.portfolio;

import com.torvoto.fe.portfolio.rebalance.Rebalancer;

public enum BuySellIndicator {
    SELL("S"),
    BUY("B"),
    BUY_BACK("BB"),
    SELL_SHORT("SS"),
    CASH_TO_COLLATERAL("HC"),
    COLLATERAL_TO_CASH("CH")
    ;

    private String abbrev;

    BuySellIndicator(String ab) {
        abbrev = ab;
    }

    public String getAbbrev() {
        return abbrev;
    }

    @Override
    public String toString() {
        String nm = name();
        // The key is the enum name, such as "BUY_BACK", not the abbreviation, so the bundle needs
        // one entry for each constant.
        String rv = Rebalancer.labelsBundle.getString(nm);
        return rv;
    }
}
