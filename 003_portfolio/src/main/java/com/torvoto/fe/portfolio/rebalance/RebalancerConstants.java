/*
 * Shared string, numeric, color and size constants, plus two enums, that classes pick up by
 * implementing this interface; RebalancerUtil and Rounder do this so they can use the names
 * unqualified. The values cover tab-delimited text parsing, window titles and initial window
 * sizes, field widths, BigDecimal scales, configuration tag names, ratio bounds and trial-mode
 * count caps.
 */
package com.torvoto.fe.portfolio.rebalance;

import java.awt.Color;
import java.awt.Dimension;
import java.math.BigDecimal;

public interface RebalancerConstants {
    /**
     * Fields declared in an interface are implicitly static and final, so each of these is a
     * shared constant even without those modifiers.
     */
    public String DELIMITERS = "\t";
    public String QUOTE_CHARS = "'\"";
    public String VERSION = "Rebalancer v.1.0.0a";
    public String LICENSED_VSN = "Licensed Version";
    public String TRIAL_VSN = "Trial Version";
    public String HID = "HID :";
    public String SERIAL_NUMBER = "Serial Number :";
    public String LICENSEE = "Licensee :";
    public String ORGANIZATION = "Organization :";
    public String COPYRIGHT = "Copyright :";
    public String COPYRIGHT_HOLDER = "Jane Doe 2020";
    public String CONTACT = "Contact :";
    public String CONTACT_MAIL_ADDR = "info@vendor.example";
    public String NA_STR = "n/a";
    public String CURRENT_PF_FRAME_TTL = "currentPortfolio";
    public String MODIFIED_PF_FRAME_TTL = "modifiedPortfolio";
    public String ORDER_FRAME_TTL = "order";
    public String EXECUTION_FRAME_TTL = "execution";
    public String SECMAST_FRAME_TTL = "securityMaster";
    public String COMMANDER_FRAME_TTL = "commander";
    public int CASCADE_SPAN = 30;
    public int SYMBOL_FIELD_LEN = 10;
    public int SEC_NAME_FIELD_LEN = 16;
    public int RATE_FIELD_LEN = 10;
    public int QUANTITY_FIELD_LEN = 10;
    public int AMOUNT_FIELD_LEN = 10;
    public int LOT_FIELD_LEN = 10;
    public int PRICE_FIELD_LEN = 10;
    public int DATE_FIELD_LEN = 10;
    /**
     * Date patterns in the usual yyyy/MM/dd letter syntax; the second pattern adds hours and
     * minutes, for example 2020/01/31 09:30.
     */
    public String DATE_FMT_PTN = "yyyy/MM/dd";
    public String KABU_PLUS_DATE_FMT_PTN = "yyyy/MM/dd HH:mm";
    public Color LONG_BG = new Color(0xE0, 0xFF, 0xFF);
    public Color SHORT_BG = new Color(0xFF, 0xE0, 0xFF);
    public int SLEEP_AT_EXIT = 1000;
    /**
     * Default tolerance: a magnitude below 1.0e-8 is meant to count as zero.
     */
    public double ALMOST_ZERO_THRESHOLD = 1.0e-8;
    public int MINIMUM_FRACTION_DIGITS = 0;
    public int MAXIMUM_FRACTION_DIGITS = 12;
    /**
     * Matches digits only, so a quantity written with a sign, decimal point or separator does not
     * match.
     */
    public String QUANTITY_REGEX_PTN = "\\d+";
    /**
     * A scale is the number of digits kept after the decimal point. For example, AMOUNT_SCALE 4
     * keeps 12.3456, and QUANTITY_INTEGRAL_SCALE 0 keeps whole numbers.
     */
    public int QUANTITY_INTEGRAL_SCALE = 0;
    public int QUANTITY_FLOATING_SCALE = 4;
    public int AMOUNT_SCALE = 4;
    public int RATE_SCALE = 4;
    public int RATE_PERCENT_SCALE = 2;
    public int LOT_SCALE = 0;
    public int MARKET_PRICE_SCALE = 2;
    public int BOOK_PRICE_SCALE = 4;
    /**
     * Dimension has public mutable width and height fields, so changing one of these shared
     * instances changes it for every class that reads the constant.
     */
    public Dimension PORTFOLIO_FRAME_SZ_INI = new Dimension(1024, 640);
    public Dimension ORDER_FRAME_SZ_INI = new Dimension(960, 640);
    public Dimension EXECUTION_FRAME_SZ_INI = new Dimension(960, 640);
    public Dimension SECMAST_FRAME_SZ_INI = new Dimension(640, 640);
    public Dimension COMMANDER_FRAME_SZ_INI = new Dimension(480, 480);
    public int READ_BUF_SIZE = 2048;
    public int WRITE_BUF_SIZE = 2048;

    /**
     * Key and default path for finding the XML configuration file; the default path is relative,
     * so it resolves against the working directory.
     */
    public String REBALANCER_CONF = "rebalancer.configurationFile";
    public String REBALANCER_CONF_DEF = "conf/rebalancer.xml";
    public String TAG_CONFIGURATION = "configuration";
    public String TAG_LICENSE = "license";
    public String TAG_SECURITIES = "securities";
    public String COMMENT_MARK = "#";
    public String TAG_KABU_PLUS_DATA = "kabu.plus.data";
    public String TAG_KABU_PLUS_PRICE = "kabu.plus.price";
    public String KABU_PLUS_COMMENT_MARK = "SC";
    public String TAG_CALCULATOR = "calculator";
    public String TAG_ALMOST_ZERO_THRESHOLD = "almost.zero.threshold";
    public String TAG_ALMOST_ZERO_THRESHOLD_ART_PROB = "almost.zero.threshold.artificial.problem";
    public String TAG_LP_ITER_LIMIT = "lp.iter.limit";

    /**
     * Cash ratio bounds run from 0 to 1 inclusive of their values; the collateral ratio has only a
     * lower bound of 1.
     */
    public BigDecimal CASH_RATIO_MIN = BigDecimal.ZERO;
    public BigDecimal CASH_RATIO_MAX = BigDecimal.ONE;
    public BigDecimal COLL_RATIO_MIN = BigDecimal.ONE;

    public enum RebalanceMethod {
        LP,
        REBUILD,
        NO_REBALANCE,
    }
    /**
     * Rounder reads this enum. LOT rounds to whole lots, while TO10TH and TO100TH round to a tenth
     * or a hundredth of the lot when the lot divides by ten. Rounder.round rejects DONT_ROUND.
     */
    public enum RoundUnit {
        LOT,
        TO10TH,
        TO100TH,
        DONT_ROUND,
    }

    /**
     * Trial-mode caps, with long and short sides counted separately for positions, orders and
     * executions.
     */
    public int TRIAL_MODE_MAX_NUM_LONG_POS = 10;
    public int TRIAL_MODE_MAX_NUM_SHORT_POS = 10;
    public int TRIAL_MODE_MAX_NUM_LONG_ORDER = 20;
    public int TRIAL_MODE_MAX_NUM_SHORT_ORDER = 20;
    public int TRIAL_MODE_MAX_NUM_LONG_EXEC = 20;
    public int TRIAL_MODE_MAX_NUM_SHORT_EXEC = 20;
}
