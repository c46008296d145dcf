/*
 * A filled trade; Portfolio.applyExecutions applies it to positions, cash and collateral.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;
import java.util.Date;

public class Execution extends Trade {
    public Execution(Date dt, String sym, String nm, BuySellIndicator i, BigDecimal qty, BigDecimal pr) {
        super(dt, sym, nm, i, qty, pr);
    }
}
