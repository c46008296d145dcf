/*
 * Rounds a portfolio's positions down to a lot-based unit and adjusts cash and collateral by the
 * differences the rounding reports. Callers set the source portfolio, the result portfolio and the
 * round unit, then call round. round deep-copies the source into the result and rounds the
 * result's long and short lists against the matching source lists. It then sets the result's cash
 * and collateral to the source amounts plus the totals that roundPositions returns. The Securities
 * given to the constructor supply each symbol's lot.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.util.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

public class Rounder implements RebalancerConstants {
    public final static int RC_OK = 0;
    public final static int RC_UNKNOWN_ERROR = 1;
    public final static int RC_UNEXPECTED_ROUND_UNIT = 2;

    /**
     * round needs all four fields set; with a null roundUnit, its switch throws
     * NullPointerException.
     */
    private Portfolio sourcePortfolio;
    private Portfolio resultPortfolio;
    private Securities securities;
    private RoundUnit roundUnit;

    public Rounder(Securities secs) {
        securities = secs;
    }

    public Portfolio getSourcePortfolio() {
        return sourcePortfolio;
    }

    public void setSourcePortfolio(Portfolio pf) {
        sourcePortfolio = pf;
        return;
    }

    public Portfolio getResultPortfolio() {
        return resultPortfolio;
    }

    public void setResultPortfolio(Portfolio pf) {
        resultPortfolio = pf;
        return;
    }

    public RoundUnit getRoundUnit() {
        return roundUnit;
    }

    public void setRoundUnit(RoundUnit u) {
        roundUnit = u;
    }

    /**
     * Returns null once the iterator is exhausted, so roundPositions can use null as its end
     * marker for both lists.
     */
    protected Position nextPosition(Iterator<Position> itr) {
        Position pos;
        if (itr.hasNext() == true) {
            pos = itr.next();
        } else {
            pos = null;
        }
        return pos;
    }

    // Walks both symbol-ordered lists in step and returns {cash fluctuation, collateral fluctuation}.
    protected BigDecimal[] roundPositions(ArrayList<Position> positions,
        ArrayList<Position> orgPositions) {
        BigDecimal cashFluc = BigDecimal.ZERO;
        BigDecimal collFluc = BigDecimal.ZERO;
        Iterator<Position> posItr = positions.iterator();
        Iterator<Position> orgItr = orgPositions.iterator();
        Position pos = nextPosition(posItr);
        Position orgPos = nextPosition(orgItr);
        posLoop:
        while (pos != null) {
            String posSym = pos.getSymbol();
            // A position with no symbol cannot be matched or looked up, so it stays as copied and
            // contributes nothing.
            if (posSym == null) {
                pos = nextPosition(posItr);
                continue;
            }
            String orgSym = null;
            // cmp stays -1 when the original list is exhausted, so the position is rounded with no
            // original.
            int cmp = -1;
            // Skip original positions whose symbol sorts before the current one
            while (orgPos != null) {
                orgSym = orgPos.getSymbol();
                if (orgSym == null) {
                    orgPos = nextPosition(orgItr);
                    continue;
                }
                // This merge requires both lists to be sorted ascending by symbol. A negative cmp
                // leaves the original in place for a later position.
                cmp = posSym.compareTo(orgSym);
                if (cmp > 0) {
                    orgPos = nextPosition(orgItr);
                    continue;
                }
                break;
            }
            // A missing security or lot leaves the position unrounded and adds nothing to either
            // total.
            Security sec = securities.getSecurity(posSym);
            if (sec == null) {
                Logger.logger.warn(String.format("Security for %s not found."
                    + " Skipping %s.", posSym, pos));
                pos = nextPosition(posItr);
                continue;
            }
            Long lot = sec.getLot();
            if (lot == null) {
                Logger.logger.warn(String.format("Security(%s) does not have lot."
                    + " Skipping %s.", posSym, pos));
                pos = nextPosition(posItr);
                continue;
            }
            // With lot 100, the divisor is 100 for LOT, 10 for TO10TH and 1 for TO100TH. With lot
            // 50, TO100TH gives 5, because the second division is skipped once 5 is not a multiple
            // of ten.
            BigDecimal lotBd = BigDecimal.valueOf(lot);
            BigDecimal divisor = lotBd;
            BigDecimal[] quotientAndRemainder;
            // TO100TH falls through to TO10TH to divide the lot by ten twice
            switch (roundUnit) {
            case TO100TH:
                quotientAndRemainder = divisor.divideAndRemainder(BigDecimal.TEN);
                if (quotientAndRemainder[1].compareTo(BigDecimal.ZERO) == 0) {
                    divisor = divisor.movePointLeft(1).setScale(0);
                } else {
                    // A lot that is not divisible by ten is used whole, and the TO10TH division is
                    // also skipped.
                    break;
                }
            case TO10TH:
                quotientAndRemainder = divisor.divideAndRemainder(BigDecimal.TEN);
                if (quotientAndRemainder[1].compareTo(BigDecimal.ZERO) == 0) {
                    divisor = divisor.movePointLeft(1).setScale(0);
                }
            case LOT:
                break;
            // DONT_ROUND lands here, and the position is skipped unchanged.
            default:
                divisor = null;
                Logger.logger.warn(String.format("Unknown round unit %s."
                    + " Skipping %s.", roundUnit, pos));
                pos = nextPosition(posItr);
                continue posLoop;
            }
            BigDecimal posMvDiff;
            // Only an exact symbol match passes the original to roundDown and advances the
            // original iterator, so each original is paired with at most one position.
            if (cmp == 0) {
                posMvDiff = pos.roundDown(divisor, orgPos);
                orgPos = nextPosition(orgItr);
            } else {
                posMvDiff = pos.roundDown(divisor, null);
            }
            // Routing follows the position's own type rather than the list it came from, so either
            // call to this method can contribute to both totals.
            switch (pos.getType()) {
            case LONG:
                cashFluc = cashFluc.add(posMvDiff);
                break;
            case SHORT:
                collFluc = collFluc.subtract(posMvDiff);
                break;
            default:
                break;
            }
            pos = nextPosition(posItr);
        }
        // Index 0 holds the cash total and index 1 the collateral total; round relies on this
        // order.
        BigDecimal[] rv = new BigDecimal[2];
        rv[0] = cashFluc;
        rv[1] = collFluc;
        return rv;
    }

    /**
     * Returns RC_OK after filling the result. For DONT_ROUND it returns RC_UNEXPECTED_ROUND_UNIT
     * and leaves the result portfolio untouched.
     */
    public int round() {
        int rc;
        switch (roundUnit) {
        case LOT:
        case TO10TH:
        case TO100TH:
            // Rounding changes only the copy. The source lists serve as originals for matching,
            // and the source cash and collateral are the base for the new amounts.
            resultPortfolio.deepCopy(sourcePortfolio);
            ArrayList<Position> resultLongPositions = resultPortfolio.getLongPositions();
            ArrayList<Position> resultShortPositions = resultPortfolio.getShortPositions();
            ArrayList<Position> sourceLongPositions = sourcePortfolio.getLongPositions();
            ArrayList<Position> sourceShortPositions = sourcePortfolio.getShortPositions();
            BigDecimal[] flucLong = roundPositions(resultLongPositions, sourceLongPositions);
            BigDecimal[] flucShort = roundPositions(resultShortPositions, sourceShortPositions);
            BigDecimal cashFlucLong = flucLong[0];
            BigDecimal collFlucLong = flucLong[1];
            BigDecimal cashFlucShort = flucShort[0];
            BigDecimal collFlucShort = flucShort[1];
            BigDecimal cashAmountBeforeRounding = sourcePortfolio.getCash();
            // For example, with source cash 1000, a long-list cash total of 30 and a short-list
            // cash total of 0, the result cash is 1030. Collateral adds both lists' collateral
            // totals to the source collateral in the same way.
            BigDecimal
                cashAmountAfterRounding = cashAmountBeforeRounding.add(cashFlucLong).add(cashFlucShort);
            BigDecimal
                collAmountBeforeRounding = sourcePortfolio.getCollateral();
            BigDecimal collAmountAfterRounding = collAmountBeforeRounding.add(collFlucShort).add(collFlucLong);
            resultPortfolio.setCash(cashAmountAfterRounding);
            resultPortfolio.setCollateral(collAmountAfterRounding);
            rc = RC_OK;
            break;
        default:
            Logger.logger.warn(String.format("Unexpected RoundUnit %s.", roundUnit));
            rc = RC_UNEXPECTED_ROUND_UNIT;
            break;
        }
        return rc;
    }
}
