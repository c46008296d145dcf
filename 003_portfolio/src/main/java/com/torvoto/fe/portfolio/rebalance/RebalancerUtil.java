/*
 * Tests whether a BigDecimal lies between optional lower and upper bounds, each of which a flag
 * makes inclusive or exclusive.
 */
package com.torvoto.fe.portfolio.rebalance;

import java.math.BigDecimal;

public class RebalancerUtil implements RebalancerConstants {
    /**
     * A null value is never in range, and a null bound leaves that side open. compareTo ignores
     * scale, so 1.0 equals 1.00. For example, 1 with low 1 exclusive gives false, and with low 1
     * inclusive gives true.
     */
    public static boolean inRange(BigDecimal val, BigDecimal low, boolean incLow, BigDecimal high, boolean incHigh) {
        boolean rc;
        if (val != null) {
            if (low != null) {
                if (incLow == true) {
                    rc = (val.compareTo(low) >= 0);
                } else {
                    rc = (val.compareTo(low) > 0);
                }
            } else {
                rc = true;
            }
            if (rc == true) {
                if (high != null) {
                    if (incHigh == true) {
                        rc = (val.compareTo(high) <= 0);
                    } else {
                        rc = (val.compareTo(high) < 0);
                    }
                } else {
                    rc = true;
                }
            }
        } else {
            rc = false;
        }
        return rc;
    }
}
