/*
 * Shared scales, formats, symbols and the math context used by the portfolio classes.
 */
package com.torvoto.fe.portfolio;

import java.math.MathContext;

public interface PortfolioConstants {
    /**
     * Quantities keep four decimal places, market prices two and book prices eight.
     */
    int QUANTITY_SCALE = 4;
    int MARKET_PRICE_SCALE = 2;
    int BOOK_PRICE_SCALE = 8;
    String DATE_FORMAT_PATTERN = "yyyy/MM/dd";
    String DATE_FORMAT_SPECIFIER = "%tY/%tm/%td";
    String CASH_SYMBOL = "CASH";
    String CASH_NAME = "Cash";
    String COLL_SYMBOL = "COLL";
    String COLL_NAME = "Collateral";

    /**
     * Use this constant for BigDecimal operations.
     */
    MathContext MATH_CONTEXT = MathContext.DECIMAL64;

    String FP_FORMAT_SPECIFIER = "%.16g";

}
