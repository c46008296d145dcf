/*
 * Formats and parses numbers for a formatted text field, moving the decimal point by a fixed shift
 * between the stored value and the displayed text. Parsing moves the point left and display moves
 * it right, so the two directions undo each other. The NumberFormat passed in does the actual text
 * conversion on the shifted value.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.util.Logger;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.NumberFormatter;

public class ShiftedNumberFormatter extends NumberFormatter {

    private static final long serialVersionUID = -8483623796811743454L;

    private int shift;

    public ShiftedNumberFormatter(int sh, NumberFormat fmt) {
        super(fmt);
        this.shift = sh;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        Logger.logger.trace(String.format("stringToValue(%s).", text));
        Number num = (Number) super.stringToValue(text);
        Object rv;
        if (num != null) {
            BigDecimal bd = BigDecimal.valueOf(num.doubleValue());
            // With shift 2, typed text 12.5 is stored as 0.125. A non-null result is a BigDecimal
            // whatever Number type the parent returned.
            rv = bd.movePointLeft(this.shift);
        } else {
            rv = null;
        }
        return rv;
    }

    @Override
    public String valueToString(Object val) throws ParseException {
        Logger.logger.trace(String.format("valueToString(%s(%s)).", val, (val != null) ? val.getClass().getSimpleName() : ""));
        String rv;
        if (val instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) val;
            // With shift 2, a stored 0.125 reaches the NumberFormat as 12.5. Values that are not
            // numbers, null included, go to the parent unchanged.
            bd = bd.movePointRight(this.shift);
            rv = super.valueToString(bd);
        } else if (val instanceof Number) {
            Number nmb = (Number) val;
            BigDecimal bd = BigDecimal.valueOf(nmb.doubleValue());
            bd = bd.movePointRight(this.shift);
            rv = super.valueToString(bd);
        } else {
            rv = super.valueToString(val);
        }
        return rv;
    }

}
