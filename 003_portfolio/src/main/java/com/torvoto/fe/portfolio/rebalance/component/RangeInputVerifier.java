/*
 * Accepts a text component's content only when it parses as a number whose decimals fit the
 * configured scale and which lies within optional inclusive bounds. The text goes through Double,
 * then becomes a BigDecimal at the fixed scale, then is compared with each limit in turn. Null or
 * empty text is rejected.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import java.math.BigDecimal;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * 入力値が指定範囲内にあるかを検証する。
 */
public class RangeInputVerifier extends InputVerifier {

    /**
     * Either limit may be null, which leaves that side unbounded.
     */
    private BigDecimal lowerLimit;
    private BigDecimal upperLimit;
    private int scale;

    public RangeInputVerifier(BigDecimal ll, BigDecimal ul, int sc) {
        super();
        this.lowerLimit = ll;
        this.upperLimit = ul;
        this.scale = sc;
    }

    @Override
    public boolean verify(JComponent component) {
        boolean rv;
        // The cast requires this verifier to be attached only to text components; any other
        // JComponent throws ClassCastException.
        JTextComponent tc = (JTextComponent) component;
        String input = tc.getText();
        if ((input != null) && (!input.isEmpty())) {
            // Non-numeric text, and more decimals than scale (setScale has no rounding mode, e.g.
            // "1.234" with scale 2), leave a null value and are rejected.
            Double dbl;
            try {
                dbl = Double.valueOf(input);
            } catch (NumberFormatException ex) {
                dbl = null;
            }
            if (dbl != null) {
                BigDecimal bd;
                try {
                    // Padding is allowed, so "1.5" with scale 2 becomes 1.50 before it is
                    // compared.
                    bd = BigDecimal.valueOf(dbl).setScale(this.scale);
                } catch (ArithmeticException ex) {
                    bd = null;
                }
                if (bd != null) {
                    // compareTo ignores scale, so a limit of 100 equals an input of 100.00, and
                    // that input is accepted because both bounds are inclusive.
                    if ((this.lowerLimit != null) && (this.lowerLimit.compareTo(bd) > 0)) {
                        rv = false;
                    } else {
                        rv = true;
                    }
                    if (rv) {
                        if ((this.upperLimit != null) && (this.upperLimit.compareTo(bd) < 0)) {
                            rv = false;
                        } else {
                            rv = true;
                        }
                    }
                } else {
                    rv = false;
                }
            } else {
                rv = false;
            }
        } else {
            rv = false;
        }
        return rv;
    }

}
