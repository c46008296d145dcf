/*
 * Sign and near-zero tests on doubles against a tolerance. Each test uses the magnitude of
 * precision, so its sign does not matter, and a zero precision gives an exact comparison.
 */
package com.torvoto.la;

public class LaUtil implements LaConstants {

    /**
     * True when |x| <= |precision|; with precision 0.01 or -0.01, x = 0.005 passes and x = 0.02
     * fails.
     */
    public static boolean isAlmostZero(double x, double precision) {
        boolean rc;

        if (precision > 0) {
            if (-precision <= x && x <= precision) {
                rc = true;
            } else {
                rc = false;
            }
        } else if (precision < 0) {
            if (precision <= x && x <= -precision) {
                rc = true;
            } else {
                rc = false;
            }
        } else {
            rc = (x == 0.0);
        }

        return rc;
    }

    /**
     * True when x >= |precision|, so with precision 0.01, x = 0.005 is not positive; a zero
     * precision means strictly above 0.
     */
    public static boolean isAlmostPositive(double x, double precision) {
        boolean rc;

        if (precision > 0) {
            if (precision <= x) {
                rc = true;
            } else {
                rc = false;
            }
        } else if (precision < 0) {
            if (-precision <= x) {
                rc = true;
            } else {
                rc = false;
            }
        } else {
            rc = (x > 0.0);
        }

        return rc;
    }

    /**
     * Mirror of isAlmostPositive: true when x <= -|precision|, or when x is strictly below 0 if
     * precision is 0.
     */
    public static boolean isAlmostNegative(double x, double precision) {
        boolean rc;

        if (precision > 0) {
            if (x <= -precision) {
                rc = true;
            } else {
                rc = false;
            }
        } else if (precision < 0) {
            if (x <= precision) {
                rc = true;
            } else {
                rc = false;
            }
        } else {
            rc = (x < 0.0);
        }

        return rc;
    }

}
