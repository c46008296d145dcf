/*
 * Keeps one account's cash, short-sale collateral and two lists of stock positions, and works out
 * its totals by summing over those lists. Asset value takes long market value, subtracts short
 * market value, and adds cash and collateral; book value combines the book values the same way,
 * and the gap between the two is the profit or loss. applyExecutions walks each position list
 * together with a list of filled executions as a merge sorted by symbol. Each match changes the
 * position quantity and moves the trade amount through the shared cash and collateral holdings.
 * Both inputs must be sorted in the order String.compareTo gives. deepCopy replaces this
 * portfolio's contents with clones taken from another portfolio.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A model of portfolio, which consists of a list of positions and a cash,
 * combined with a reference to the securities database.
 */
public class Portfolio implements PortfolioConstants {

    /**
     * Set by the constructor and reset to "Unnamed" by clear; deepCopy leaves it unchanged.
     */
    private String        name;

    /**
     * A cash fund.
     */
    private CashPosition  cash;

    /**
     * Long positions.
     */
    private ArrayList<Position> longPositions;

    /**
     * Short positions.
     */
    private ArrayList<Position> shortPositions;

    /**
     * A money deposited as collateral for short selling.
     */
    private CollateralPosition  collateral;

    /**
     * The long and short targets are stored, returned and copied here but no calculation in this
     * class reads them; they stay null until a setter or deepCopy assigns them.
     */
    private BigDecimal longTarget;
    private BigDecimal shortTarget;

    /**
     * Fixed at construction; deepCopy keeps this portfolio's own reference.
     */
    private final Securities securities;

    /**
     * Drops the references only, without clearing the lists: a caller may still hold them from
     * the getters.
     */
    @Override
    protected void finalize() {
        longPositions = null;
        shortPositions = null;
    }

    /**
     * The result is always 0. Positions are cloned so the two portfolios do not share position
     * objects. A clone that throws CloneNotSupportedException is left out without any report, so
     * the copy can hold fewer positions than the source.
     */
    public int deepCopy(Portfolio fromPf) {
        int rc = 0;

        longPositions.clear();
        for (Position pos : fromPf.getLongPositions()) {
            Position newPos;
            try {
                newPos = (Position) pos.clone();
            } catch (CloneNotSupportedException ex) {
                newPos = null;
            }
            if (newPos != null) {
                longPositions.add(newPos);
            }
        }

        shortPositions.clear();
        for (Position pos : fromPf.getShortPositions()) {
            Position newPos;
            try {
                newPos = (Position) pos.clone();
            } catch (CloneNotSupportedException ex) {
                newPos = null;
            }
            if (newPos != null) {
                shortPositions.add(newPos);
            }
        }

        // Only the amounts are copied into this portfolio's own cash and collateral objects, so
        // the two portfolios do not share them.
        setCash(fromPf.getCash());
        setCollateral(fromPf.getCollateral());
        setLongTarget(fromPf.getLongTarget());
        setShortTarget(fromPf.getShortTarget());

        return rc;
    }


    public String getName() {
        return name;
    }

    /**
     * Returns the live object, so changes made through it change this portfolio's cash.
     */
    public CashPosition getCashAsPosition() {
        return cash;
    }

    public BigDecimal getCash() {
        return cash.getMarketValue();
    }

    /**
     * The amount becomes the quantity of the cash position, whose prices are one.
     */
    public void setCash(BigDecimal bd) {
        cash.setQuantity(bd);
    }

    public CollateralPosition getCollateralAsPosition() {
          return collateral;
    }

    public BigDecimal getCollateral() {
          return collateral.getMarketValue();
    }

    public void setCollateral(BigDecimal bd) {
        collateral.setQuantity(bd);
    }

    /**
     * Returns the live list, not a copy; anything added to it must keep the symbol order that
     * applyExecutions depends on.
     */
    public ArrayList<Position> getLongPositions() {
        return longPositions;
    }

    public ArrayList<Position> getShortPositions() {
        return shortPositions;
    }

    public BigDecimal getLongTarget() {
        return longTarget;
    }

    public void setLongTarget(BigDecimal bd) {
        longTarget = bd;
    }

    public BigDecimal getShortTarget() {
        return shortTarget;
    }

    public void setShortTarget(BigDecimal bd) {
        shortTarget = bd;
    }


    public Securities getSecurities() {
        return securities;
    }

    /**
     * Unlike the profit-loss sums, there is no null check here, so a position with a null book
     * value makes add throw NullPointerException.
     */
    public BigDecimal getLongBookValue() {
        BigDecimal rv = BigDecimal.ZERO;
        for (Position lpos : longPositions) {
            BigDecimal bv = lpos.getBookValue();
            rv = rv.add(bv);
        }
        return rv;
    }

    public BigDecimal getLongMarketValue() {
        BigDecimal rv = BigDecimal.ZERO;
        for (Position lpos : longPositions) {
            BigDecimal mv = lpos.getMarketValue();
            rv = rv.add(mv);
        }
        return rv;
    }

    /**
     * Positions whose profit or loss is null are skipped, so they count as zero.
     */
    public BigDecimal getLongProfitLoss() {
        BigDecimal rv = BigDecimal.ZERO;
        for (Position lpos : longPositions) {
            BigDecimal pl = lpos.getProfitLoss();
            if (pl != null) {
                rv = rv.add(pl);
            }
        }
        return rv;
    }

    public BigDecimal getShortBookValue() {
        BigDecimal rv = BigDecimal.ZERO;
        for (Position spos : shortPositions) {
            BigDecimal bv = spos.getBookValue();
            rv = rv.add(bv);
        }
        return rv;
    }

    public BigDecimal getShortMarketValue() {
        BigDecimal rv = BigDecimal.ZERO;
        for (Position spos : shortPositions) {
            BigDecimal mv = spos.getMarketValue();
            rv = rv.add(mv);
        }
        return rv;
    }

    public BigDecimal getShortProfitLoss() {
        BigDecimal rv = BigDecimal.ZERO;
        for (Position spos : shortPositions) {
            BigDecimal pl = spos.getProfitLoss();
            if (pl != null) {
                rv = rv.add(pl);
            }
        }
        return rv;
    }

    /**
     * Short positions count against the total. For example, long 1000, short 300, cash 200 and
     * collateral 600 give 1000 - 300 + 200 + 600 = 1500.
     */
    public BigDecimal getAssetValue() {
        BigDecimal lmv = getLongMarketValue();
        BigDecimal smv = getShortMarketValue();
        BigDecimal av = lmv.subtract(smv).add(cash.getMarketValue()).add(collateral.getMarketValue());
        return av;
    }

    /**
     * The denominator uses the gross market value from getMarketValue, which adds short positions
     * to long ones.
     */
    public BigDecimal getCashRatio() {
        BigDecimal cash = getCash();
        BigDecimal xv = getMarketValue();
        BigDecimal rv;

        // Zero cash gives 0 before any division is tried; when cash is nonzero but there are no
        // positions the result is 1.
        if (cash == null || cash.compareTo(BigDecimal.ZERO) == 0) {
            rv = BigDecimal.ZERO;
        } else if (xv == null || xv.compareTo(BigDecimal.ZERO) == 0) {
            rv = BigDecimal.ONE;
        } else {
            // For example, cash 200 against a market value of 800 gives 200 / 1000 = 0.2.
            rv = cash.divide(cash.add(xv), MATH_CONTEXT);
        }

        return rv;
    }

    /**
     * Returns null when there are no short positions, or when their book value adds up to zero,
     * because the book value is the divisor.
     */
    public BigDecimal getCollateralRatio() {
        BigDecimal collateral = getCollateral();
        BigDecimal bv = getShortBookValue();
        BigDecimal mv = getShortMarketValue();
        BigDecimal rv;

        if (bv == null || bv.compareTo(BigDecimal.ZERO) == 0) {
            rv = null;
        } else {
            if (collateral == null) {
                collateral = BigDecimal.ZERO;
            }
            if (mv == null) {
                mv = BigDecimal.ZERO;
            }
            // Short price rises lower the ratio. For example, collateral 600, short book 300 and
            // short market 250 give 650 / 300 = 2.166666666666667 under DECIMAL64.
            rv = collateral.add(bv).subtract(mv).divide(bv, MATH_CONTEXT);
        }

        return rv;
    }

    /**
     * This is a gross exposure that adds short value to long value, unlike getAssetValue, which
     * subtracts it: long 1000 and short 300 give 1300 here.
     */
    public BigDecimal getMarketValue() {
        BigDecimal lmv = getLongMarketValue();
        BigDecimal smv = getShortMarketValue();
        BigDecimal rv = lmv.add(smv);
        return rv;
    }

    /**
     * The null checks treat any missing part as zero.
     */
    public BigDecimal getBookValue() {
        BigDecimal lbv = getLongBookValue();
        if (lbv == null) {
            lbv = BigDecimal.ZERO;
        }
        BigDecimal sbv = getShortBookValue();
        if (sbv == null) {
            sbv = BigDecimal.ZERO;
        }

        BigDecimal cash = getCash();
        if (cash == null) {
            cash = BigDecimal.ZERO;
        }

        BigDecimal collateral = getCollateral();
        if (collateral == null) {
            collateral = BigDecimal.ZERO;
        }

        // This matches the sign pattern of getAssetValue, so subtracting one from the other leaves
        // only the price movement.
        BigDecimal rv = cash.add(lbv).add(collateral).subtract(sbv);
        return rv;
    }

    /**
     * For example, an asset value of 1500 against a book value of 1450 gives a profit of 50.
     */
    public BigDecimal getProfitLoss() {
        BigDecimal bv = getBookValue();
        BigDecimal av = getAssetValue();
        return av.subtract(bv);
    }

    /**
     * Positions with no target rate add nothing; an empty list gives zero.
     */
    protected BigDecimal getTargetRateSum(ArrayList<Position> positions) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Position pos : positions) {
            BigDecimal rate = pos.getTargetRate();
            if (rate != null) {
                sum = sum.add(rate);
            }
        }
        return sum;
    }

    public BigDecimal getLongTargetRateSum() {
        return getTargetRateSum(this.longPositions);
    }

    public BigDecimal getShortTargetRateSum() {
        return getTargetRateSum(this.shortPositions);
    }

    /**
     * Adds the long and short rates together.
     */
    public BigDecimal getTargetRateSum() {
        BigDecimal longTargetRateSum = getLongTargetRateSum();
        BigDecimal shortTargetRateSum = getShortTargetRateSum();
        BigDecimal rv = longTargetRateSum.add(shortTargetRateSum);
        return rv;
    }

    /**
     * Cash and collateral start at zero, and both position lists start empty.
     */
    public Portfolio(String n, Securities secs) {
        name = n;
        cash = new CashPosition();
        collateral = new CollateralPosition();
        longPositions = new ArrayList<>();
        shortPositions  = new ArrayList<>();
        securities = secs;
    }

    public Portfolio(Securities secs) {
        this("Unnamed", secs);
    }

    /**
     * Keeps the same cash, collateral and list objects, so references handed out earlier stay
     * valid. The targets and securities are not reset.
     */
    public void clear() {
        name = "Unnamed";
        cash.setQuantity(BigDecimal.ZERO);
        longPositions.clear();
        shortPositions.clear();
        collateral.setQuantity(BigDecimal.ZERO);
    }

    @Override
    public String toString() {
        // Values are formatted with no decimal places, so 1234.56 prints as 1235.
        return String.format("name=%s,av=%.0f,long=%.0f,short=%.0f,coll=%.0f,cash=%.0f.", name, getAssetValue(), getLongMarketValue(), getShortMarketValue(), getCollateral(), getCash());
    }

    /**
     * Returns null at the end of the sequence; the merge loop in applyExecutionsOnPositions treats
     * that null as its stop signal.
     */
    protected Position nextPosition(Iterator<Position> itr) {
        Position pos;
        if (itr.hasNext()) {
            pos = itr.next();
        } else {
            pos = null;
        }
        return pos;
    }

    protected Execution nextExecution(Iterator<Execution> itr) {
        Execution exe;
        if (itr.hasNext()) {
            exe = itr.next();
        } else {
            exe = null;
        }
        return exe;
    }

    /**
     * Apply executions on positions.
     *
     * @param positions positions in this portfolio for an execution to be deposited.
     * @param executions completed executions must be supplied in a symbol-sorted order.
     */
    private void applyExecutionsOnPositions(ArrayList<Position> positions, ArrayList<Execution> executions) {
        // Execute as in a symbol-sorted merge.

        Iterator<Position> posItr = positions.iterator();
        Iterator<Execution> exeItr = executions.iterator();

        // The loop stops as soon as either side runs out. Any executions left over after the last
        // position, or after the last matching symbol, are not applied or reported.
        Position pos = nextPosition(posItr);
        Execution exe = nextExecution(exeItr);

        while (pos != null && exe != null) {
            String posSym = pos.getSymbol();
            String exeSym = exe.getSymbol();

            // A position with no symbol is skipped, and an execution with no symbol is skipped as
            // well, so that neither can stall the merge.
            if (posSym == null) {
                pos = nextPosition(posItr);
                if (exeSym == null) {
                    exe = nextExecution(exeItr);
                }
                continue;
            }
            if (exeSym == null) {
                exe = nextExecution(exeItr);
                continue;
            }

            // Example: position "AAA" against execution "BBB" gives cmp < 0, so the position
            // advances. Position "CCC" against "BBB" gives cmp > 0, so the execution has no
            // matching position; it is reported and skipped.
            int cmp = posSym.compareTo(exeSym);
            if (cmp == 0) {
                // Prices round half-up to two places, e.g. 12.345 becomes 12.35. A missing price
                // stays null.
                BigDecimal executionPrice = (exe.getPrice() != null) ? exe.getPrice().setScale(MARKET_PRICE_SCALE, RoundingMode.HALF_UP) : null;
                // An execution whose side does not fit the position type, such as BUY on a short
                // position, is only logged and changes nothing.
                if (executionPrice != null) {
                    PositionType type = pos.getType();
                    BuySellIndicator buySell = exe.getBuySell();
                    switch (type) {
                    case LONG:
                        switch (buySell) {
                        case SELL:
                            {
                                // Quantities round half-up to four places, so 10.00005 becomes
                                // 10.0001.
                                BigDecimal exeQty = exe.getQuantity().setScale(QUANTITY_SCALE, RoundingMode.HALF_UP);
                                pos.withdraw(exeQty);
                                // For example, 100 shares at 12.35 deposit 1235 into cash.
                                BigDecimal changeAmount = exeQty.multiply(executionPrice);
                                cash.deposit(changeAmount, BigDecimal.ONE);
                            }
                            break;
                        case BUY:
                            {
                                BigDecimal exeQty = exe.getQuantity().setScale(QUANTITY_SCALE, RoundingMode.HALF_UP);
                                // The execution price is passed along with the quantity when
                                // shares are added to the position.
                                pos.deposit(exeQty, executionPrice);
                                BigDecimal changeAmount = exeQty.multiply(executionPrice);
                                cash.withdraw(changeAmount);
                            }
                            break;
                        default:
                            System.err.println(String.format("Unexpected buySell %s.", buySell));
                            break;
                        }
                        break;
                    case SHORT:
                        switch (buySell) {
                        case BUY_BACK:
                            {
                                BigDecimal exeQty = exe.getQuantity().setScale(QUANTITY_SCALE, RoundingMode.HALF_UP);
                                // The cost of buying back comes out of collateral, not cash.
                                pos.withdraw(exeQty);
                                BigDecimal changeAmount = exeQty.multiply(executionPrice);
                                collateral.withdraw(changeAmount);
                            }
                            break;
                        case SELL_SHORT:
                            {
                                BigDecimal exeQty = exe.getQuantity().setScale(QUANTITY_SCALE, RoundingMode.HALF_UP);
                                pos.deposit(exeQty, executionPrice);
                                BigDecimal changeAmount = exeQty.multiply(executionPrice);
                                // Example: 100 shares sold short at 10 take 1000 from cash and put
                                // 2000 into collateral.
                                cash.withdraw(changeAmount);
                                // Sale proceeds plus a 100% margin go to collateral.
                                collateral.deposit(changeAmount.add(changeAmount), BigDecimal.ONE);
                            }
                            break;
                        default:
                            System.err.println(String.format("Unexpected buySell %s.", buySell));
                            break;
                        }
                        break;
                    default:
                        System.err.println(String.format("Unexpected position type %s.", type));
                        break;
                    }
                } else {
                    // The execution is skipped but still consumed.
                    System.err.println(String.format("Execution price for %s is null.", posSym));
                }
                // Only the execution advances after a match, so several executions on one symbol
                // are all applied to the same position.
                exe = nextExecution(exeItr);
            } else if (cmp < 0) {
                pos = nextPosition(posItr);
            } else if (cmp > 0) {
                // Happens when the execution's symbol sorts before the current position's symbol,
                // which means no position holds that symbol.
                System.err.println(String.format("No corresponding position for %s", exe));
                exe = nextExecution(exeItr);
            } else {
                System.err.println(String.format("Unexpected comparison %d", cmp));
                pos = nextPosition(posItr);
                exe = nextExecution(exeItr);
            }
        }
    }

    /**
     * Apply executions on positions.
     *
     * @param longExecutions completed executions on long sides must be supplied in a symbol-sorted order.
     * @param shortExecutions completed executions on short sides must be supplied in a symbol-sorted order.
     */
    public void applyExecutions(ArrayList<Execution> longExecutions, ArrayList<Execution> shortExecutions) {
        // The long list is merged only with the long executions and the short list only with the
        // short ones; an execution placed in the wrong list either finds no position with that
        // symbol or hits the wrong-side log message.
        applyExecutionsOnPositions(longPositions, longExecutions);
        applyExecutionsOnPositions(shortPositions, shortExecutions);
    }

}
