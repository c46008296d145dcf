/*
 * An intended trade with the same fields as Execution; nothing in Portfolio applies it.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;
import java.util.Date;

public class Order extends Trade {

     public Order(Date dt, String sym, String nm, BuySellIndicator i, BigDecimal qty, BigDecimal pr) {
         super(dt, sym, nm, i, qty, pr);
     }
}
