/*
 * Turns a source portfolio into a rebalanced result portfolio by one of three paths, chosen by
 * rebalanceMethod. The LP path solves a linear program over buy and sell quantities (rebalanceLP).
 * The REBUILD path recomputes every position from asset value and target rates (rebalanceRB).
 * NO_REBALANCE makes a plain deep copy. The caller sets the source and result portfolios, the
 * method, both round units and any ratio bounds through the setters, then calls rebalance, which
 * first checks that the target rates sum to one. Both rebalancing paths deep-copy the source into
 * the result, adjust quantities, cash and collateral, and round each quantity down to a lot-based
 * step with roundQuantity; problems surface as Swing error dialogs and an int return code.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.CashPosition;
import com.torvoto.fe.portfolio.CollateralPosition;
import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.la.LaUtil;
import com.torvoto.np.lp.LpConstants;
import com.torvoto.np.lp.LpProblem;
import com.torvoto.util.Logger;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.SortedMap;

import javax.swing.JOptionPane;

/**
 * Implements RebalancerConstants so that its thresholds, scales and ratio limits can be used
 * unqualified.
 */
public class Calculator
  implements RebalancerConstants
{
  /**
   * Return codes are octal literals. Apart from RC_OK (zero), each is a distinct power of two: for
   * example, 00010 is 8, 01000 is 512 and 0100000 is 32768. Each path here returns one of them,
   * except that a failed LP solve returns the solver status ordinal instead.
   */
  public static final int RC_OK                      = 00000;
  public static final int RC_UNKNOWN_ERROR           = 00001;
  public static final int RC_INVALID_CASH_RATIO      = 00002;
  public static final int RC_INVALID_COLL_RATIO      = 00004;
  public static final int RC_FAILED_TO_NORMALIZE     = 00010;
  public static final int RC_FAILED_TO_RESTORE       = 00020;
  public static final int RC_FAILED_TO_CLONE         = 00040;
  public static final int RC_INVAILD_TARGET_RATE     = 00100;
  public static final int RC_MARKET_VALUE_IS_ZERO    = 00200;
  public static final int RC_SHORT_BOOK_VALUE_IS_ZERO= 00400;
  public static final int RC_INVAILD_CASH_RATIO      = 01000;
  public static final int RC_UNKNOWN_METHOD          = 0100000;

  /**
   * Default for lpIterLimit, set by the constructor and later handed both to the LpProblem
   * constructor and to its solve call.
   */
  public static final int ITER_LIMIT_DEF   = 100;

  /**
   * The source is only read; the result is overwritten by deepCopy from the source, so both must
   * be set before rebalance runs.
   */
  private Portfolio sourcePortfolio;
  private Portfolio resultPortfolio;
  private Securities securities;

  /**
   * Cash ratio bounds as fractions, where null means unset. rebalanceLP substitutes CASH_RATIO_MAX
   * or CASH_RATIO_MIN, while rebalanceRB uses whichever bound is set and fails when neither is.
   */
  private BigDecimal cashRatioUpper;
  private BigDecimal cashRatioLower;

  /**
   * A null lower bound becomes COLL_RATIO_MIN in rebalanceLP, and a null upper bound means no C5
   * row is built.
   */
  private BigDecimal collateralRatioUpper;
  private BigDecimal collateralRatioLower;

  private RebalanceMethod rebalanceMethod;

  /**
   * Rounding steps passed to roundQuantity. roundUnitShort also decides whether the LP cash and
   * collateral transfers are cut to whole units, and switching on a null unit throws
   * NullPointerException.
   */
  private RoundUnit roundUnitLong;
  private RoundUnit roundUnitShort;

  /**
   * The iteration limit and both thresholds go to LpProblem. almostZeroThreshold is also used to
   * snap near-zero solution values to zero when the result is applied, while the ArtProb threshold
   * is only handed to the solver.
   */
  private int lpIterLimit;
  private double almostZeroThreshold;
  private double almostZeroThresholdArtProb;


  protected void finalize() {
  }


  /**
   * Only the securities lookup and the solver tuning get values here; portfolios, ratios, method
   * and round units start null and must be filled in through the setters.
   */
  public Calculator(Securities secs) {
    this.securities = secs;
    this.almostZeroThreshold = ALMOST_ZERO_THRESHOLD;
    this.almostZeroThresholdArtProb = ALMOST_ZERO_THRESHOLD;
    this.lpIterLimit = ITER_LIMIT_DEF;
  }


  public Portfolio getSourcePortfolio() {
    return this.sourcePortfolio;
  }

  public void setSourcePortfolio(Portfolio pf) {
    this.sourcePortfolio = pf;
  }


  public Portfolio getResultPortfolio() {
    return this.resultPortfolio;
  }

  public void setResultPortfolio(Portfolio pf) {
    this.resultPortfolio= pf;
  }


  public BigDecimal getCashRatioUpper() {
    return this.cashRatioUpper;
  }

  public void setCashRatioUpper(BigDecimal ratio) {
    this.cashRatioUpper = ratio;
  }

  public BigDecimal getCashRatioLower() {
    return this.cashRatioLower;
  }

  public void setCashRatioLower(BigDecimal ratio) {
    this.cashRatioLower = ratio;
  }

  public BigDecimal getCollateralRatioUpper() {
    return this.collateralRatioUpper;
  }

  public void setCollateralRatioUpper(BigDecimal ratio) {
    this.collateralRatioUpper = ratio;
  }

  public BigDecimal getCollateralRatioLower() {
    return this.collateralRatioLower;
  }

  public void setCollateralRatioLower(BigDecimal ratio) {
    this.collateralRatioLower = ratio;
  }


  public RebalanceMethod getRebalanceMethod()
  {
    return this.rebalanceMethod;
  }

  public void setRebalanceMethod(RebalanceMethod method)
  {
    this.rebalanceMethod = method;
  }


  public RoundUnit getRoundUnitLong()
  {
    return this.roundUnitLong;
  }

  public void setRoundUnitLong(RoundUnit unit)
  {
    this.roundUnitLong = unit;
  }


  public RoundUnit getRoundUnitShort()
  {
    return this.roundUnitShort;
  }

  public void setRoundUnitShort(RoundUnit unit)
  {
    this.roundUnitShort = unit;
  }


  public double getAlmostZeroThreshold() {
    return this.almostZeroThreshold;
  }

  public void setAlmostZeroThreshold(double x) {
    this.almostZeroThreshold = x;
  }


  public double getAlmostZeroThresholdArtProb() {
    return this.almostZeroThresholdArtProb;
  }

  public void setAlmostZeroThresholdArtProb(double x) {
    this.almostZeroThresholdArtProb = x;
  }


  public int getLpIterLimit() {
    return this.lpIterLimit;
  }

  public void setLpIterLimit(int limit) {
    this.lpIterLimit = limit;
  }


  /**
   * Rounds qty toward zero to a multiple of a divisor derived from the lot. LOT keeps the lot,
   * TO10TH divides it by 10 when it is a multiple of 10, and TO100TH falls through into TO10TH so
   * the lot can be divided by 10 twice, each step only while the remainder is zero. Lot 100 gives
   * 100, 10 and 1 respectively; lot 50 under TO100TH gives 5, and lot 7 stays 7. DONT_ROUND and
   * unknown units only fix the scale. lot is unboxed, so it must not be null.
   */
  private BigDecimal roundQuantity(BigDecimal qty, RoundUnit ru, Long lot) {
    BigDecimal rv;

    BigDecimal lotBd = BigDecimal.valueOf(lot);
    BigDecimal divisor = lotBd;

    switch (ru) {
    case LOT:
      break;

    case TO100TH:
      {
        BigDecimal[] quotientAndRemainder = divisor.divideAndRemainder(BigDecimal.TEN);
        if (quotientAndRemainder[1].compareTo(BigDecimal.ZERO) != 0) {
          // A lot that is not a multiple of 10 skips both divisions and is used whole; for
          // example, lot 25 under TO100TH stays 25.
          break;
        }
        // movePointLeft leaves scale 1, so 100 becomes 10.0. setScale(0) is exact because the
        // remainder test proved divisibility, so no rounding mode is needed. There is no break
        // here, so control continues into TO10TH.
        divisor = divisor.movePointLeft(1).setScale(0);
      }

    case TO10TH:
      {
        BigDecimal[] quotientAndRemainder = divisor.divideAndRemainder(BigDecimal.TEN);
        if (quotientAndRemainder[1].compareTo(BigDecimal.ZERO) == 0) {
          divisor = divisor.movePointLeft(1).setScale(0);
        }
      }
      break;

    case DONT_ROUND:
      divisor = null;
      break;

    default:
      Logger.logger.warn(String.format("Unknown round unit %s.", ru));
      divisor = null;
    }

    if (divisor != null) {
      // qty is first fixed at QUANTITY_FLOATING_SCALE with HALF_UP, then divideToIntegralValue
      // truncates toward zero before multiplying back. So 1234.5 with divisor 100 gives 1200, and
      // -1234 gives -1200. A divisor of zero, from a lot of zero, makes this throw
      // ArithmeticException.
      rv = qty.setScale(QUANTITY_FLOATING_SCALE, RoundingMode.HALF_UP).divideToIntegralValue(divisor).multiply(divisor);
    }
    else {
      rv = qty.setScale(QUANTITY_FLOATING_SCALE, RoundingMode.HALF_UP);
    }

    return rv;
  }


  /**
   * Builds and solves a minimising LP whose columns are, in order: a buy and a sell quantity for
   * each long position, the same pair for each short position, then a cash-to-collateral and a
   * collateral-to-cash amount. Rows come in blocks: C1 target-rate equalities, C2 sell limits, C3
   * cash ratio, C4 cash budget, then the collateral rows. On LP_OPTIMAL the solution is applied to
   * a deep copy of the source; on any other status the result portfolio is cleared. The solver
   * status is returned either way.
   */
  private LpConstants.LpStatus rebalanceLP(Component parent, int iterLimit) {
    int rowCount = 0;
    int colCount = 0;

    ArrayList<Position> longPositions = this.sourcePortfolio.getLongPositions();
    final int longSize = longPositions.size();
    ArrayList<Position> shortPositions = this.sourcePortfolio.getShortPositions();
    final int shortSize = shortPositions.size();
    // Each position gets one C1 row, one C2 row and two columns, and the two extra columns are the
    // transfer amounts. For 3 longs and 2 shorts this is 10 rows and 12 columns so far.
    rowCount += (longSize + shortSize) * 2;
    colCount += (longSize + shortSize) * 2 + 2;

    // rowCount for C3 and C4
    rowCount += 3;

    // Three rows were reserved for the two C3 bounds and C4; the collateral rows depend on whether
    // shorts carry target rates. rowCount can later drop by one for C3 or C5 when a range
    // collapses, but the arrays keep the size counted here, so the unused trailing rows stay zero
    // and only the reduced count reaches LpProblem.
    BigDecimal shortTargetRateSum = this.sourcePortfolio.getShortTargetRateSum();
    if (shortTargetRateSum.compareTo(BigDecimal.ZERO) > 0) {
      // C6, C7
      rowCount += 2;
      if (this.collateralRatioUpper != null) {
        // C5
        rowCount += 1;
      }
    }
    else {
      // C6
      rowCount ++; 
    }

    BigDecimal pfMktVal = this.sourcePortfolio.getMarketValue();
    BigDecimal pfShortMV = this.sourcePortfolio.getShortMarketValue();
    BigDecimal pfShortBV = this.sourcePortfolio.getShortBookValue();
    BigDecimal pfCash = this.sourcePortfolio.getCash();
    BigDecimal pfColl = this.sourcePortfolio.getCollateral();

    double[][] matrix = new double[rowCount][colCount];
    double[] rhs = new double[rowCount];
    double[] costs = new double[colCount];
    LpConstants.ConstraintType[] types = new LpConstants.ConstraintType[rowCount];

    int row = 0;
    int col;

    // ---------------------------------------------------------------------
    // Constraints for Long Securities
    // ---------------------------------------------------------------------

    for (Position pos1 : longPositions) {
      // C1 for long position d requires d's new market value to equal its target rate times the
      // new total. The row is p_d times every trade's value, minus d's own trade value, equal to
      // mktVal_d - p_d * V_pf. Example: V_pf 1000, mktVal_d 300 and p_d 0.4 give a right-hand side
      // of -100, so d must gain 100 plus 40% of all traded value.
      BigDecimal mktPrc1 = pos1.getMarketPrice();
      BigDecimal mktVal1 = pos1.getMarketValue();
      BigDecimal tgtRt = pos1.getTargetRate();

      // ---------------------------------------------------------------------
      // C1
      // ---------------------------------------------------------------------
      col = 0;

      // x1p, x1n, x2p, x2n...
      for (Position pos2 : longPositions) {
        BigDecimal mktPrc2 = pos2.getMarketPrice();

        // pi * mtplPrc_i
        matrix[row][col++] = tgtRt.multiply(mktPrc2).doubleValue();
        // -pi * mtplPrc_i
        matrix[row][col++] = tgtRt.negate().multiply(mktPrc2).doubleValue();
      }

      // xdp, xdn
      matrix[row][row * 2 + 0] =  tgtRt.subtract(BigDecimal.ONE).multiply(mktPrc1).doubleValue();// (pd - 1) * mtplPrc_d
      // This line and the one above overwrite d's own two cells written by the loop. Because C1
      // rows are filled in position order, row equals d's index and row*2 is its buy column. For
      // shorts, row is longSize plus the short's index, which lands on its y columns the same way,
      // so this block must start at row 0.
      matrix[row][row * 2 + 1] =  BigDecimal.ONE.subtract(tgtRt).multiply(mktPrc1).doubleValue();// (1 - pd) * mtplPrc_d

      // y1p, y1n...
      for (Position pos2 : shortPositions) {
        BigDecimal mktPrc2 = pos2.getMarketPrice();

        // pi * mtplPrc_i
        matrix[row][col++] = tgtRt.multiply(mktPrc2).doubleValue();
        // - pi * mtplPrc_i
        matrix[row][col++] = tgtRt.multiply(mktPrc2).negate().doubleValue();
      }

      // mktVal_d - V_pf * pd
      rhs[row] = pfMktVal.multiply(tgtRt).negate().add(mktVal1).doubleValue();

      // Equal
      types[row] = LpConstants.ConstraintType.EQ;

      row ++;
    }


    // ---------------------------------------------------------------------
    // Constraints for Short Securities (Buy)
    // ---------------------------------------------------------------------

    for (Position pos1 : shortPositions) {
      BigDecimal mktPrc1 = pos1.getMarketPrice();

      // The short C1 rows repeat the long ones, with the diagonal cells written after both loops.
      BigDecimal mktVal1 = pos1.getMarketValue();
      BigDecimal tgtRt = pos1.getTargetRate();

      // ---------------------------------------------------------------------
      // C1
      // ---------------------------------------------------------------------
      col = 0;

      // x1p, x1n, x2p, x2n...
      for (Position pos2 : longPositions) {
        BigDecimal mktPrc2 = pos2.getMarketPrice();

        // pi * mtplPrc_i
        matrix[row][col++] = tgtRt.multiply(mktPrc2).doubleValue();
        // -pi * mtplPrc_i
        matrix[row][col++] = tgtRt.negate().multiply(mktPrc2).doubleValue();
      }

      // y1p, y1n...
      for (Position pos2 : shortPositions) {
        BigDecimal mktPrc2 = pos2.getMarketPrice();

        // pi * mtplPrc_i
        matrix[row][col++] = tgtRt.multiply(mktPrc2).doubleValue();
        // - pi * mtplPrc_i
        matrix[row][col++] = tgtRt.multiply(mktPrc2).negate().doubleValue();
      }

      // ydp, ydn
      matrix[row][row * 2 + 0] =  tgtRt.subtract(BigDecimal.ONE).multiply(mktPrc1).doubleValue();// (pd - 1) * mtplPrc_d
      matrix[row][row * 2 + 1] =  BigDecimal.ONE.subtract(tgtRt).multiply(mktPrc1).doubleValue();// (1 - pd) * mtplPrc_d

      // mktVal_d - V_pf * pd
      rhs[row] = pfMktVal.multiply(tgtRt).negate().add(mktVal1).doubleValue();

      // Equal
      types[row] = LpConstants.ConstraintType.EQ;

      row ++;
    }


    // bias, equal to longSize + shortSize, marks where the C2 rows start. row is reset so that it
    // counts positions again and row*2+1 finds each sell column.
    int bias = row;

    row = 0;
    // ---------------------------------------------------------------------
    // C2: x1p, x1n, x2p, x2n...
    // ---------------------------------------------------------------------

    for (Position pos1 : longPositions) {
      BigDecimal qty = pos1.getQuantity();

      // C2 puts a 1 on the sell column alone, bounded by the held quantity, so a holding of 500
      // gives x_n <= 500.
      matrix[row + bias][row * 2 + 1] = 1.;
      rhs[row + bias] = qty.doubleValue();
      types[row + bias] = LpConstants.ConstraintType.LE;

      row ++;
    }

    // ---------------------------------------------------------------------
    // C2: y1p, y1n...
    // ---------------------------------------------------------------------

    for (Position pos1 : shortPositions) {
      BigDecimal qty = pos1.getQuantity();

      matrix[row + bias][row * 2 + 1] = 1.;
      rhs[row + bias] = qty.doubleValue();
      types[row + bias] = LpConstants.ConstraintType.LE;

      row ++;
    }


    // The C2 loops left row at longSize + shortSize; adding bias moves it past both blocks to
    // 2*(longSize+shortSize), the first C3 row.
    row += bias;

    BigDecimal cashRatioUpperToUse;
    if (this.cashRatioUpper != null) {
      cashRatioUpperToUse = this.cashRatioUpper;
    }
    else {
      cashRatioUpperToUse = CASH_RATIO_MAX;
    }

    BigDecimal cashRatioLowerToUse;
    if (this.cashRatioLower != null) {
      cashRatioLowerToUse = this.cashRatioLower;
    }
    else {
      cashRatioLowerToUse = CASH_RATIO_MIN;
    }

    // If the upper bound is not above the lower bound, one equality row at the midpoint ratio is
    // used instead of a range. The midpoint is exact, as in rebalanceRB: 0.1 and 0.2 give 0.15.
    if (cashRatioUpperToUse.compareTo(cashRatioLowerToUse) <= 0) {
      // ---------------------------------------------------------------------
      // C3: (1 - r0) * (V_pf + V_bal) = r0 * V_pf
      // ---------------------------------------------------------------------

      // r0: desired ratio of cash to portfolio
      BigDecimal cashRatioToUse = cashRatioUpperToUse.add(cashRatioLowerToUse).divide(BigDecimal.valueOf(2));

      // Halving any finite decimal terminates, so the unbounded divide above never throws. This
      // row weights each trade by market price (a short's sell column by -price * r0) and the
      // transfers by 1 - r0 and r0 - 1, and sets it equal to (1 - r0) * cash - r0 * V_pf. With r0
      // 0.15, cash 200 and V_pf 1000 the right-hand side is 170 - 150 = 20.
      col = 0;

      // x1p * prcPps_1 - x1n * prcPps_1 + x2p * prcPps_2 - x2n * prcPps_2
      for (Position pos : longPositions) {
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] =  mktPrc.doubleValue();
        matrix[row][col++] =  mktPrc.negate().doubleValue();
      }

      // y1p * prcPps_1 - y1n * prcPps_1 + y2p * prcPps_2 - y2n * prcPps_2
      for (Position pos : shortPositions) {
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] =  mktPrc.doubleValue();
        matrix[row][col++] =  mktPrc.negate().multiply(cashRatioToUse).doubleValue();
      }

      // (1 - r0) * v_cp
      matrix[row][col++] =  BigDecimal.ONE.subtract(cashRatioToUse).doubleValue();

      // (r0 - 1) * v_cn
      matrix[row][col++] =  cashRatioToUse.subtract(BigDecimal.ONE).doubleValue();

      rhs[row] = BigDecimal.ONE.subtract(cashRatioToUse).multiply(pfCash).subtract(cashRatioToUse.multiply(pfMktVal)).doubleValue();

      // Equal
      types[row] = LpConstants.ConstraintType.EQ;

      // Two C3 rows were counted, so the unused one is taken off rowCount; its slot is left empty
      // at the end of the arrays.
      row += 1;

      // Only one C3 row is used
      rowCount -= 1;
    }
    else {
      // ---------------------------------------------------------------------
      // C3: (1 - r) * (V_pf + V_bal) <= r * V_pf
      // ---------------------------------------------------------------------

      col = 0;

      // -x1p * prcPps_1 + x1n * prcPps_1 - x2p * prcPps_2 + x2n * prcPps_2
      for (Position pos : longPositions) {
        // The upper row is the equality form with r at the upper bound and every coefficient and
        // the right-hand side negated, so as an LE row it reads form >= rhs. With r 0.3, cash 200
        // and V_pf 1000 its stored right-hand side is -140 + 300 = 160.
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] = mktPrc.negate().doubleValue();
        matrix[row][col++] = mktPrc.doubleValue();
      }

      // -y1p * prcPps_1 + y1n * prcPps_1 - y2p * prcPps_2 + y2n * prcPps_2
      for (Position pos : shortPositions) {
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] = mktPrc.negate().doubleValue();
        matrix[row][col++] = mktPrc.multiply(cashRatioUpperToUse).doubleValue();
      }

      matrix[row][col++] = cashRatioUpperToUse.subtract(BigDecimal.ONE).doubleValue();
      matrix[row][col++] = BigDecimal.ONE.subtract(cashRatioUpperToUse).doubleValue();

      rhs[row] = cashRatioUpperToUse.subtract(BigDecimal.ONE).multiply(pfCash).add(cashRatioUpperToUse.multiply(pfMktVal)).doubleValue();

      // Upper bound
      types[row] = LpConstants.ConstraintType.LE;

      row += 1;


      // ---------------------------------------------------------------------
      // C3: (1 - r) * (V_pf + V_bal) >= r * V_pf
      // ---------------------------------------------------------------------

      col = 0;

      // x1p * prcPps_1 - x1n * prcPps_1 + x2p * prcPps_2 - x2n * prcPps_2
      for (Position pos : longPositions) {
        // The lower row keeps the equality form's signs with r at the lower bound, read as form <=
        // rhs. r 0.1, cash 200 and V_pf 1000 give 180 - 100 = 80. Both rows are LE, and the upper
        // one holds the opposite direction through its negation.
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] =  mktPrc.doubleValue();
        matrix[row][col++] =  mktPrc.negate().doubleValue();
      }

      // y1p * prcPps_1 - y1n * prcPps_1 + y2p * prcPps_2 - y2n * prcPps_2
      for (Position pos : shortPositions) {
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] =  mktPrc.doubleValue();
        matrix[row][col++] =  mktPrc.negate().multiply(cashRatioLowerToUse).doubleValue();
      }

      // (1 - r) * v_cp
      matrix[row][col++] =  BigDecimal.ONE.subtract(cashRatioLowerToUse).doubleValue();

      // (r - 1) * v_cn
      matrix[row][col++] =  cashRatioLowerToUse.subtract(BigDecimal.ONE).doubleValue();

      rhs[row] = BigDecimal.ONE.subtract(cashRatioLowerToUse).multiply(pfCash).subtract(cashRatioLowerToUse.multiply(pfMktVal)).doubleValue();

      // Lower bound
      types[row] = LpConstants.ConstraintType.LE;

      row += 1;
    }

    // ---------------------------------------------------------------------
    // C4: V_bal = V_pf + sum(x_ip.prcPps_i)- sum(x_in.prcPps_i) + sum(y_ip.prcPps_i)- sum(y_in.prcPps_i)
    // ---------------------------------------------------------------------

    col = 0;

    // x1p * prcPps_1 - x1n * prcPps_1 + x2p * prcPps_2 - x2n * prcPps_2
    for (Position pos : longPositions) {
      // Short buy-backs (y_n) have coefficient 0. Reducing a short releases collateral, not cash,
      // which matches the update loop below.
      BigDecimal mktPrc = pos.getMarketPrice();

      matrix[row][col++] = mktPrc.doubleValue();
      matrix[row][col++] = mktPrc.negate().doubleValue();
    }

    // y1p * prcPps_1 + y2p * prcPps_2
    for (Position pos : shortPositions) {
      BigDecimal mktPrc = pos.getMarketPrice();

      matrix[row][col++] = mktPrc.doubleValue();
      matrix[row][col++] = 0.;
    }

    // C4 is the cash budget. Long buys, short increases and cash moved to collateral spend cash,
    // while long sales and collateral moved back return it, and the net spend must not exceed
    // current cash. These signs mirror the cash withdrawals and deposits made when the solution is
    // applied below.
    matrix[row][col++] = 1.;
    matrix[row][col++] = -1.;

    // Example: buying 10 at 50 and moving 100 to collateral with 400 cash gives 600 <= 400, so the
    // solver must rule it out.
    rhs[row] = pfCash.doubleValue();

    // Note:
    // Constraint that V_bal equals V_pf is also okay.
    // Because it's cash-neutral
    types[row] = LpConstants.ConstraintType.LE;

    row += 1;

    // ---------------------------------------------------------------------
    // Collateral Management
    // ---------------------------------------------------------------------

    if (shortTargetRateSum.compareTo(BigDecimal.ZERO) > 0) {

      // ---------------------------------------------------------------------
      // C5: Collateral * r_cu <= MV(Short) - BV(Bought) : 1
      // ---------------------------------------------------------------------

      BigDecimal collateralRatioLowerToUse;
      // All collateral rows cover only the short columns, starting at longSize*2, plus the two
      // transfer columns.
      if (this.collateralRatioLower != null) {
        collateralRatioLowerToUse = this.collateralRatioLower;
      }
      else {
        collateralRatioLowerToUse = COLL_RATIO_MIN;
      }

      if (this.collateralRatioUpper != null) {
        if (this.collateralRatioUpper.compareTo(collateralRatioLowerToUse) > 0) {
          // C5 is the C6 form with r at the upper bound and all signs negated, so as an LE row it
          // bounds that form from the other side, as C3's upper row does. It is added only when
          // the upper bound exceeds the lower; otherwise the row reserved for it is given back
          // through rowCount.
          col = longSize * 2;

          // sum{ ((2 - r) s_pi - (1 - r) b_pi) X_si}
          for (Position pos : shortPositions) {
            BigDecimal mktPrc = pos.getMarketPrice();
            BigDecimal bookPrc = pos.getBookPrice();

            // 2 - r
            matrix[row][col++] = BigDecimal.ONE.add(BigDecimal.ONE).subtract(this.collateralRatioUpper).multiply(mktPrc).doubleValue();

            // (r - 1) b_pi
            matrix[row][col++] = this.collateralRatioUpper.subtract(BigDecimal.ONE).multiply(bookPrc).doubleValue();
          }

          // +v_cp - v_cn
          matrix[row][col++] =  1.;
          matrix[row][col++] = -1.;

          // (r - 1) BV(Bought) + MV(Short) - Collateral
          rhs[row] = this.collateralRatioUpper.subtract(BigDecimal.ONE).multiply(pfShortBV).add(pfShortMV).subtract(pfColl).doubleValue();

          types[row] = LpConstants.ConstraintType.LE;

          row += 1;
        }
        else {
          rowCount -= 1;
        }
      }

      // ---------------------------------------------------------------------
      // C6: Collateral * r_cl >= MV(Short) - BV(Bought) : 2
      // ---------------------------------------------------------------------

      if ((this.collateralRatioUpper != null) && (this.collateralRatioUpper.compareTo(collateralRatioLowerToUse) <= 0)) {
        // When the collateral bounds collapse, C6 becomes one equality at their midpoint, halved
        // exactly like the cash midpoint; upper 0.2 and lower 0.4 give 0.3.
        BigDecimal collateralRatioToUse = this.collateralRatioUpper.add(collateralRatioLowerToUse).divide(BigDecimal.valueOf(2));
        col = longSize * 2;

        // sum{((r - 2)s_pi + (1 - r)b_pi) X_si}
        for (Position pos : shortPositions) {
          BigDecimal mktPrc = pos.getMarketPrice();
          BigDecimal bookPrc = pos.getBookPrice();

          // r - 2
          matrix[row][col++] = collateralRatioToUse.subtract(BigDecimal.ONE).subtract(BigDecimal.ONE).multiply(mktPrc).doubleValue();

          // 1 - r
          matrix[row][col++] = BigDecimal.ONE.subtract(collateralRatioToUse).multiply(bookPrc).doubleValue();
        }

        // -v_cp + v_cn
        matrix[row][col++] = -1.;
        matrix[row][col++] =  1.;

        // (1 - r0) BV(Bought) - MV(Short) + Collateral
        rhs[row] = BigDecimal.ONE.subtract(collateralRatioToUse).multiply(pfShortBV).subtract(pfShortMV).add(pfColl).doubleValue();

        types[row] = LpConstants.ConstraintType.EQ;

        row += 1;
      }
      else {
        // Otherwise, including when no upper bound is set, C6 uses the lower bound as an LE row.
        // Each short's increase is weighted by (r - 2) times market price and its decrease by (1 -
        // r) times book price; with r 0.5, price 20 and book 16 these are -30 and 8.
        col = longSize * 2;

        // sum{((r - 2)s_pi + (1 - r)b_pi) X_si}
        for (Position pos : shortPositions) {
          BigDecimal mktPrc = pos.getMarketPrice();
          BigDecimal bookPrc = pos.getBookPrice();

          // r - 2
          matrix[row][col++] = collateralRatioLowerToUse.subtract(BigDecimal.ONE).subtract(BigDecimal.ONE).multiply(mktPrc).doubleValue();

          // 1 - r
          matrix[row][col++] = BigDecimal.ONE.subtract(collateralRatioLowerToUse).multiply(bookPrc).doubleValue();
        }

        // -v_cp + v_cn
        matrix[row][col++] = -1.;
        matrix[row][col++] =  1.;

        // (1 - r) BV(Bought) - MV(Short) + Collateral
        rhs[row] = BigDecimal.ONE.subtract(collateralRatioLowerToUse).multiply(pfShortBV).subtract(pfShortMV).add(pfColl).doubleValue();

        types[row] = LpConstants.ConstraintType.LE;

        row += 1;
      }

      // ---------------------------------------------------------------------
      // C7: MV(Short) < Collateral+ BV(Short) - MV(Short) : 3
      // ---------------------------------------------------------------------

      col = longSize * 2;

      // -2 s_pi y_sip + s_pi y_sin
      for (Position pos : shortPositions) {
        // C7 keeps collateral from going negative. The update loop adds twice the traded value to
        // collateral for each short increase, removes the traded value for each decrease, and
        // applies the transfers, so this row says collateral plus those changes is at least zero.
        // Buying back 10 shorts at 20 against collateral 100 gives 200 <= 100 plus transfers, so
        // at least 100 must move in from cash.
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] = mktPrc.add(mktPrc).negate().doubleValue();
        matrix[row][col++] = mktPrc.doubleValue();
      }

      // -v_cp + v_cn
      matrix[row][col++] = -1.;
      matrix[row][col++] =  1.;

      // The right-hand side is the current collateral, so with no short trades and no transfers
      // the row holds whenever collateral is non-negative.
      rhs[row] = pfColl.doubleValue();

      types[row] = LpConstants.ConstraintType.LE;

      row += 1;
    }
    else {
      // ---------------------------------------------------------------------
      // Short position doesn't have target rate.
      // ---------------------------------------------------------------------

      // ---------------------------------------------------------------------
      // C6: MV(Short) < Collateral+ BV(Short) - MV(Short)
      // ---------------------------------------------------------------------

      col = longSize * 2;

      // -2 s_pi y_sip + s_pi y_sin
      for (Position pos : shortPositions) {
        // Without short target rates, the same balance row is an equality, so collateral after the
        // trades, by the update loop's bookkeeping, must come to exactly zero. This is the single
        // row counted for the case, so row isn't advanced after it.
        BigDecimal mktPrc = pos.getMarketPrice();

        matrix[row][col++] = mktPrc.add(mktPrc).negate().doubleValue();
        matrix[row][col++] = mktPrc.doubleValue();
      }

      // -v_cp + v_cn
      matrix[row][col++] = -1.;
      matrix[row][col++] =  1.;

      rhs[row] = pfColl.doubleValue();

      // Equal
      types[row] = LpConstants.ConstraintType.EQ;
    }

    // ---------------------------------------------------------------------
    // Objective Function: sum(prc_ip.pi+prc_in.pi)+sum(prc_ip.qi+prc_in.qi)
    // ---------------------------------------------------------------------
    col = 0;

    // prc_ip.pi+prc_in.pi for long positions
    for (Position pos : longPositions) {
      // The objective charges each buy and each sell at market price and the transfers nothing, so
      // the solver picks the feasible plan with the least traded value; buying 10 at 5 and selling
      // 4 at 20 scores 130.
      double marketPrice = pos.getMarketPrice().doubleValue();

      costs[col++] = marketPrice;
      costs[col++] = marketPrice;
    }

    // prc_ip.qi+prc_in.qi for short positions
    for (Position pos : shortPositions) {
      double marketPrice = pos.getMarketPrice().doubleValue();

      costs[col++] = marketPrice;
      costs[col++] = marketPrice;
    }

    // c_cp and c_cn
    costs[col++] = 0.;
    costs[col++] = 0.;

    // The reduced rowCount, not the array length, is what the problem is built with. lpIterLimit
    // goes to the constructor and iterLimit to solve, and rebalance passes the same field for
    // both.
    LpProblem lpProb = new LpProblem(LpConstants.ObjectiveType.LP_MINIMIZE, rowCount, colCount, this.lpIterLimit, this.almostZeroThreshold, this.almostZeroThresholdArtProb);
    lpProb.setA(matrix);
    lpProb.setB(rhs);
    lpProb.setC(costs);
    lpProb.setT(types);

    lpProb.print();

    LpConstants.LpStatus rc = lpProb.solve(iterLimit);
    Logger.logger.debug(String.format("rc = %s.", rc));

    switch (rc) {
    case LP_OPTIMAL: {
      Logger.logger.debug("Obtained solution with LP");

      // Solution keys are 1-based column numbers, so idx is increased before each lookup and
      // column c is key c + 1. A variable with no key is taken as zero.
      SortedMap<Integer, LpProblem.BasicVariable> solution = lpProb.getSolution();

      for (LpProblem.BasicVariable bv : solution.values()) {
        Logger.logger.debug(String.format("%s", bv));
      }

      // Columns are matched to positions only by order in the loops below, so the copy must list
      // long and short positions in the source's order.
      this.resultPortfolio.deepCopy(this.sourcePortfolio);

      CashPosition cashPosition = this.resultPortfolio.getCashAsPosition();
      CollateralPosition collateralPosition = this.resultPortfolio.getCollateralAsPosition();

      // ===================================================
      // Update securities variables
      // ===================================================

      int idx = 0;
      double xPlus;
      double xMinus;

      // Long positions
      for (Position pos : this.resultPortfolio.getLongPositions()) {
        String sym = pos.getSymbol();
        Security sec = this.securities.getSecurity(sym);

        // A position without a security or lot is left as it is, as rebalanceRB does, and its
        // two columns are passed over.
        if (sec == null || sec.getLot() == null) {
          Logger.logger.warn(String.format("Security or lot size for %s not found. Skipping %s", sym, pos));
          idx += 2;
          continue;
        }

        Long lot = sec.getLot();
        BigDecimal mktPrc = pos.getMarketPrice();

        {
          idx += 1;
          LpProblem.BasicVariable bv = solution.get(Integer.valueOf(idx));

          if (bv != null) {
            xPlus = bv.getValue();
            if (LaUtil.isAlmostZero(xPlus, this.almostZeroThreshold)) {
              xPlus = 0.;
            }
          }
          else {
            xPlus = 0.;
          }
        }

        {
          idx += 1;
          LpProblem.BasicVariable bv = solution.get(Integer.valueOf(idx));

          if (bv != null) {
            xMinus = bv.getValue();
            if (LaUtil.isAlmostZero(xMinus, this.almostZeroThreshold)) {
              xMinus = 0.;
            }
          }
          else {
            xMinus = 0.;
          }
        }

        // The net trade is buy minus sell; it is added to the held quantity and rounded with
        // roundUnitLong, and only the rounded change is traded. Example: 200 held, net 37.6 and
        // lot 10 under LOT give 230, so 30 are bought and 30 times the price leaves cash.
        double x = xPlus - xMinus;
        BigDecimal xBd = BigDecimal.valueOf(x);

        BigDecimal oldQty = pos.getQuantity();
        BigDecimal newQty = oldQty.add(xBd);

        BigDecimal newQtyRd = roundQuantity(newQty, this.roundUnitLong, lot);

        if (oldQty.compareTo(newQtyRd) < 0) {
          BigDecimal qtyDiff = newQtyRd.subtract(oldQty);
          BigDecimal amtDiff = qtyDiff.multiply(mktPrc);

          pos.deposit(qtyDiff, mktPrc);
          cashPosition.withdraw(amtDiff);
        }
        else if (oldQty.compareTo(newQtyRd) > 0) {
          BigDecimal qtyDiff = oldQty.subtract(newQtyRd);
          BigDecimal amtDiff = qtyDiff.multiply(mktPrc);

          pos.withdraw(qtyDiff);
          cashPosition.deposit(amtDiff, BigDecimal.ONE);
        }
      }

      // Short positions
      for (Position pos : this.resultPortfolio.getShortPositions()) {
        String sym = pos.getSymbol();
        Security sec = this.securities.getSecurity(sym);

        // A position without a security or lot is left as it is, as rebalanceRB does, and its
        // two columns are passed over.
        if (sec == null || sec.getLot() == null) {
          Logger.logger.warn(String.format("Security or lot size for %s not found. Skipping %s", sym, pos));
          idx += 2;
          continue;
        }

        Long lot = sec.getLot();
        BigDecimal mktPrc = pos.getMarketPrice();

        double yPlus;
        {
          idx += 1;
          LpProblem.BasicVariable bv = solution.get(Integer.valueOf(idx));

          if (bv != null) {
            yPlus = bv.getValue();
            if (LaUtil.isAlmostZero(yPlus, this.almostZeroThreshold)) {
              yPlus = 0.;
            }
          }
          else {
            yPlus = 0.;
          }
        }

        double yMinus;
        {
          idx += 1;
          LpProblem.BasicVariable bv = solution.get(Integer.valueOf(idx));

          if (bv != null) {
            yMinus = bv.getValue();
            if (LaUtil.isAlmostZero(yMinus, this.almostZeroThreshold)) {
              yMinus = 0.;
            }
          }
          else {
            yMinus = 0.;
          }
        }

        // The short side uses the same net-and-round step, with roundUnitShort.
        double y = yPlus - yMinus;
        BigDecimal yBd = BigDecimal.valueOf(y);

        BigDecimal oldQty = pos.getQuantity();
        BigDecimal newQty = oldQty.add(yBd);

        BigDecimal newQtyRd = roundQuantity(newQty, this.roundUnitShort, lot);

        if (oldQty.compareTo(newQtyRd) < 0) {
          BigDecimal qtyDiff = newQtyRd.subtract(oldQty);
          BigDecimal amtDiff = qtyDiff.multiply(mktPrc);

          // Raising a short costs cash equal to its traded value and adds twice that value to
          // collateral, the factor 2 used in C7: 10 at 20 costs 200 cash and adds 400 collateral.
          // Lowering a short only takes the traded value out of collateral and leaves cash alone,
          // matching the zero in C4.
          cashPosition.withdraw(amtDiff);
          pos.deposit(qtyDiff, mktPrc);
          collateralPosition.deposit(amtDiff.add(amtDiff), BigDecimal.ONE);
        }
        else if (oldQty.compareTo(newQtyRd) > 0) {
          BigDecimal qtyDiff = oldQty.subtract(newQtyRd);
          BigDecimal amtDiff = qtyDiff.multiply(mktPrc);

          pos.withdraw(qtyDiff);
          collateralPosition.withdraw(amtDiff);
        }
      }

      // Cash to collateral
      {
        // This is the first transfer column, the one with +1 in C4, which moves cash into
        // collateral. The amount is scaled to AMOUNT_SCALE with HALF_UP and, unless short
        // quantities are unrounded, truncated to whole units, so 1234.567 becomes 1234.
        idx += 1;
        LpProblem.BasicVariable bv = solution.get(Integer.valueOf(idx));

        if (bv != null) {
          double cashToColl = bv.getValue();
          if (LaUtil.isAlmostZero(cashToColl, this.almostZeroThreshold)) {
            cashToColl = 0.;
          }

          if (cashToColl > 0.) {
            BigDecimal cashToCollateral = BigDecimal.valueOf(cashToColl).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);

            switch (this.roundUnitShort) {
            case LOT:
            case TO10TH:
            case TO100TH:
              // Control falls through into default's break, so the truncation is the only extra
              // step for the rounding units.
              cashToCollateral = cashToCollateral.divideToIntegralValue(BigDecimal.ONE);
            default:
              // Do nothing
              break;
            }

            cashPosition.withdraw(cashToCollateral);
            collateralPosition.deposit(cashToCollateral, BigDecimal.ONE);
          }
        }
      }

      // Collateral to cash
      {
        // The last column mirrors the block above, moving collateral back into cash with the same
        // scaling and truncation.
        idx += 1;
        LpProblem.BasicVariable bv = solution.get(Integer.valueOf(idx));

        if (bv != null) {
          double collToCash = bv.getValue();
          if (LaUtil.isAlmostZero(collToCash, this.almostZeroThreshold)) {
            collToCash = 0.;
          }

          if (collToCash > 0.) {
            BigDecimal collateralToCash = BigDecimal.valueOf(collToCash).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);

            switch (this.roundUnitShort) {
            case LOT:
            case TO10TH:
            case TO100TH:
              collateralToCash = collateralToCash.divideToIntegralValue(BigDecimal.ONE);
            default:
              // Do nothing
              break;
            }

            collateralPosition.withdraw(collateralToCash);
            cashPosition.deposit(collateralToCash, BigDecimal.ONE);
          }
        }
      }

      break;
    }

    // Any status other than LP_OPTIMAL leaves the result portfolio cleared rather than holding a
    // copy of the source.
    default: {
      Logger.logger.info("Unable to solve with LP.");
      this.resultPortfolio.clear();
      break;
    }
    }

    lpProb.clear();

    return rc;
  }


  /**
   * Rebuilds every position straight from target rates. The asset value is split into a target
   * cash amount and a position amount, and each position is resized to its share of the position
   * amount. Cash and collateral are then recomputed from the new market values rather than from
   * individual trades.
   */
  private int rebalanceRB(Component parent) {
    int rc = RC_UNKNOWN_ERROR;

    BigDecimal targetCashRatio;

    if (this.cashRatioUpper != null) {
      if (this.cashRatioLower != null) {
        // With both bounds set the target is their midpoint, otherwise the one bound that is set;
        // 0.1 and 0.3 give 0.2. Halving is exact for any decimal, so the unbounded divide never
        // throws.
        targetCashRatio = this.cashRatioUpper.add(this.cashRatioLower).divide(BigDecimal.valueOf(2.0));
      }
      else {
        targetCashRatio = this.cashRatioUpper;
      }
    }
    else if (this.cashRatioLower != null) {
        targetCashRatio = this.cashRatioLower;
    }
    else {
      // With neither bound set, the method shows an error dialog and stops before touching
      // resultPortfolio.
      rc = RC_INVALID_CASH_RATIO;
      Logger.logger.warn("Cash ratio not specified.");

      String title = Rebalancer.messagesBundle.getString("noCashRatioSpecifiedTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("noCashRatioSpecifiedMsg");

      JOptionPane.showMessageDialog(
          parent,
          String.format(msgPtn),
          title,
          JOptionPane.ERROR_MESSAGE);

      return rc;
    }

    BigDecimal assetValue = this.sourcePortfolio.getAssetValue();
    // Example: asset value 10000 and ratio 0.2 give a cash target of 2000, leaving 8000 to spread
    // over positions by target rate.
    BigDecimal targetCashAmount = assetValue.multiply(targetCashRatio);
    BigDecimal positionAmount = assetValue.subtract(targetCashAmount);

    // Cash starts at the whole asset value, and each position's market value is subtracted. A
    // skipped position keeps its copied quantity, and its value leaves cash all the same.
    BigDecimal cashAmount = assetValue;
    BigDecimal collateralAmount = BigDecimal.ZERO;

    this.resultPortfolio.deepCopy(this.sourcePortfolio);

    for (Position pos : this.resultPortfolio.getLongPositions()) {
      String sym = pos.getSymbol();
      Security sec = this.securities.getSecurity(sym);
      if (sec == null) {
        Logger.logger.warn(String.format("Security for %s not found. Skipping %s", sym, pos));
        cashAmount = cashAmount.subtract(pos.getMarketValue());
        continue;
      }

      Long lot = sec.getLot();
      if (lot == null) {
        Logger.logger.warn(String.format("Lot size for %s not found. Skipping %s", sym, pos));
        cashAmount = cashAmount.subtract(pos.getMarketValue());
        continue;
      }

      BigDecimal targetRate = pos.getTargetRate();
      BigDecimal targetAmount = positionAmount.multiply(targetRate);

      BigDecimal marketPrice = pos.getMarketPrice();
      BigDecimal oldQty = pos.getQuantity();
      // The new quantity is the share divided by price under Portfolio.MATH_CONTEXT, then rounded
      // down to the lot step. Rate 0.25 of 8000 at price 30 is about 66.67, which becomes 60 with
      // lot 10. A zero market price makes the division throw.
      BigDecimal newQty = targetAmount.divide(marketPrice, Portfolio.MATH_CONTEXT);

      newQty = roundQuantity(newQty, this.roundUnitLong, lot);

      if (oldQty.compareTo(newQty) < 0) {
        BigDecimal oldBookVal = pos.getBookValue();
        // When a position grows, its book price becomes the weighted average of the old book value
        // and the added quantity at market price: 100 held with book value 900, grown to 150 at
        // price 12, gives (50*12 + 900) / 150 = 10. A shrinking position keeps its book price.
        BigDecimal newBookPrice = newQty.subtract(oldQty).multiply(marketPrice).add(oldBookVal).divide(newQty, Portfolio.MATH_CONTEXT);

        pos.setBookPrice(newBookPrice);
      }

      pos.setQuantity(newQty);

      // Cash is reduced by the new market value, so whatever remains after all positions becomes
      // the result's cash.
      cashAmount = cashAmount.subtract(pos.getMarketValue());
    }

    for (Position pos : this.resultPortfolio.getShortPositions()) {
      String sym = pos.getSymbol();
      Security sec = this.securities.getSecurity(sym);
      if (sec == null) {
        Logger.logger.warn(String.format("Security for %s not found. Skipping %s", sym, pos));
        cashAmount = cashAmount.subtract(pos.getMarketValue());
        collateralAmount = collateralAmount.add(pos.getMarketValue().add(pos.getMarketValue()));
        continue;
      }

      Long lot = sec.getLot();
      if (lot == null) {
        Logger.logger.warn(String.format("Lot size for %s not found. Skipping %s", sym, pos));
        cashAmount = cashAmount.subtract(pos.getMarketValue());
        collateralAmount = collateralAmount.add(pos.getMarketValue().add(pos.getMarketValue()));
        continue;
      }

      BigDecimal targetRate = pos.getTargetRate();
      BigDecimal targetAmount = positionAmount.multiply(targetRate);

      BigDecimal marketPrice = pos.getMarketPrice();
      BigDecimal oldQty = pos.getQuantity();
      BigDecimal newQty = targetAmount.divide(marketPrice, Portfolio.MATH_CONTEXT);

      newQty = roundQuantity(newQty, this.roundUnitShort, lot);

      if (oldQty.compareTo(newQty) < 0) {
        BigDecimal oldBookVal = pos.getBookValue();
        BigDecimal newBookPrice = newQty.subtract(oldQty).multiply(marketPrice).add(oldBookVal).divide(newQty, Portfolio.MATH_CONTEXT);

        pos.setBookPrice(newBookPrice);
      }

      pos.setQuantity(newQty);

      BigDecimal mktVal = pos.getMarketValue();
      cashAmount = cashAmount.subtract(mktVal);
      // Besides leaving cash, each short adds twice its new market value to collateral, which
      // starts from zero here rather than from the source's collateral.
      collateralAmount = collateralAmount.add(mktVal.add(mktVal));
    }

    // Both totals replace the copied cash and collateral outright.
    this.resultPortfolio.setCash(cashAmount);
    this.resultPortfolio.setCollateral(collateralAmount);

    rc = RC_OK;

    return rc;
  }


  /**
   * The NO_REBALANCE path only deep-copies the source into the result and returns RC_OK.
   */
  private int duplicate() {
    int rc;

    this.resultPortfolio.deepCopy(this.sourcePortfolio);
    rc = RC_OK;

    return rc;
  }


  /**
   * Requires long plus short target rates to equal exactly one by compareTo, so 1.00 passes but
   * 0.999 fails. The dialog shows the values as percentages through movePointRight(2), so 0.7 and
   * 0.25 appear as 70 and 25 against 100.
   */
  protected boolean checkTargetRateSum(Component parent)
  {
    boolean rc;

    BigDecimal longRates = this.sourcePortfolio.getLongTargetRateSum();
    BigDecimal shortRates = this.sourcePortfolio.getShortTargetRateSum();
    BigDecimal sum = longRates.add(shortRates);

    if (sum.compareTo(BigDecimal.ONE) != 0) {
      String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("sumOfTargetRatesMsg");

      JOptionPane.showMessageDialog(
          parent,
          String.format(msgPtn, BigDecimal.ONE.movePointRight(2), longRates.movePointRight(2), shortRates.movePointRight(2)),
          title,
          JOptionPane.ERROR_MESSAGE);

      rc = false;
    }
    else {
      rc = true;
    }

    return rc;
  }


  /**
   * Returns true only when the short book value is above zero; zero or a negative value shows an
   * LP error dialog with that value and returns false.
   */
  protected boolean checkShortBookValue(Component parent)
  {
    boolean rv;

    BigDecimal bv = this.sourcePortfolio.getShortBookValue();

    if (bv.compareTo(BigDecimal.ZERO) > 0) {
      rv = true;
    }
    else {
      String title = Rebalancer.messagesBundle.getString("cannotApplyLpTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("cannotApplyLpShortBookValMsg");

      JOptionPane.showMessageDialog(
          parent,
          String.format(msgPtn, bv),
          title,
          JOptionPane.ERROR_MESSAGE);

      rv = false;
    }

    return rv;
  }


  /**
   * Checks run in order and return at the first failure, so at most one dialog appears. The market
   * value must be above zero, else RC_MARKET_VALUE_IS_ZERO is returned. A lower cash ratio, if
   * set, must be below one, else RC_INVALID_CASH_RATIO is returned and the dialog shows it as a
   * percentage, so 1.2 appears as 120. An unset lower ratio passes, since rebalanceLP then uses
   * CASH_RATIO_MIN.
   */
  protected int canUseLp(Component parent) {
    int rc = RC_OK;

    BigDecimal mv = this.sourcePortfolio.getMarketValue();

    if (mv.compareTo(BigDecimal.ZERO) <= 0) {
      String title = Rebalancer.messagesBundle.getString("useRebuildTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("useRebuildMarketValueMsg");

      JOptionPane.showMessageDialog(
          parent,
          String.format(msgPtn, mv),
          title,
          JOptionPane.ERROR_MESSAGE);

      rc = RC_MARKET_VALUE_IS_ZERO;

      return rc;
    }

    if ((this.cashRatioLower != null) && (this.cashRatioLower.compareTo(BigDecimal.ONE) >= 0)) {
      String title = Rebalancer.messagesBundle.getString("useRebuildTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("useRebuildCashRatioMsg");

      JOptionPane.showMessageDialog(
          parent,
          String.format(msgPtn, this.cashRatioLower.movePointRight(2)),
          title,
          JOptionPane.ERROR_MESSAGE);

      rc = RC_INVALID_CASH_RATIO;

      return rc;
    }

    return rc;
  }


  /**
   * 
   * @return Return code
   */
  public int rebalance(Component parent)
  {
    int rc;

    {
      // The target-rate check runs first for every method, including NO_REBALANCE, and a failure
      // returns RC_INVAILD_TARGET_RATE without touching resultPortfolio. rebalanceMethod must be
      // set, because switching on a null enum throws NullPointerException.
      boolean b = checkTargetRateSum(parent);

      if (b == false) {
        rc = RC_INVAILD_TARGET_RATE;
        return rc;
      }
    }

    switch (this.rebalanceMethod) {
    case LP:
      rc = canUseLp(parent);
      if (rc != RC_OK) {
        return rc;
      }

      LpConstants.LpStatus lpStat = rebalanceLP(parent, this.lpIterLimit);
      switch (lpStat) {
      case LP_OPTIMAL:
        rc = RC_OK;
        break;

      default:
        String title = Rebalancer.messagesBundle.getString("lpCannotSolveTitle");
        String msgPtn = Rebalancer.messagesBundle.getString("lpCannotSolveMsg");

        JOptionPane.showMessageDialog(
            parent,
            String.format(msgPtn),
            title,
            JOptionPane.ERROR_MESSAGE);

        // After showing an error dialog, a failed solve returns the ordinal of its LpStatus
        // instead of an RC_ constant; rebalanceLP has already cleared the result portfolio.
        rc = lpStat.ordinal();
        break;
      }

      break;

    case REBUILD:
      rc = rebalanceRB(parent);
      break;

    case NO_REBALANCE:
      rc = duplicate();
      break;

    default:
      // An unrecognised method only logs a warning and returns RC_UNKNOWN_METHOD, leaving
      // resultPortfolio as it was.
      Logger.logger.warn(String.format("Unknown rebalance method %s", this.rebalanceMethod));
      rc = RC_UNKNOWN_METHOD;
    }

    return rc;
  }
}
