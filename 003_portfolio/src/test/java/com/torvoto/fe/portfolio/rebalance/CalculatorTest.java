/*
 * Tests Calculator's linear-programming rebalance. The securities come from the sample CSV files
 * under data/, the current portfolio is built by hand, and an empty modified portfolio is filled
 * by each rebalance. Rounding is off, so the results can be checked against the exact targets.
 * Each test has a 60-second timeout, so a rebalance that never returns fails the test rather than
 * hanging the run.
 */
package com.torvoto.fe.portfolio.rebalance;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import com.torvoto.fe.portfolio.LongPosition;
import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.fe.portfolio.ShortPosition;
import com.torvoto.fe.portfolio.rebalance.RebalancerConstants.RebalanceMethod;
import com.torvoto.fe.portfolio.rebalance.RebalancerConstants.RoundUnit;

/**
 * Calculator's linear programme as Rebalancer builds it from conf/rebalancer.xml, on the sample securities.
 */
public class CalculatorTest {

	/**
	 * An upper cash ratio limit not above the lower one makes a single equality row at the midpoint; its right
	 * side must use the midpoint too, or the cash ratio lands elsewhere.
	 */
	@Test(timeout = 60000)
	public void linearProgrammingHoldsTheCashRatioAtTheMidpointWhenTheLimitsCross() {
		Securities securities = sampleSecurities();
		Portfolio current = new Portfolio("CurrentPortfolio", securities);
		// position() takes the book and market price from the master price, so every hand-built
		// position starts at the security's current price.
		current.getLongPositions().add(position(new LongPosition("4001", null), securities, 4000, "0.30"));
		current.getLongPositions().add(position(new LongPosition("6001", null), securities, 4000, "0.20"));
		current.getLongPositions().add(position(new LongPosition("7001", null), securities, 3000, "0.20"));
		current.getLongPositions().add(position(new LongPosition("8301", null), securities, 1000, "0.20"));
		current.getShortPositions().add(position(new ShortPosition("1001", null), securities, 1000, "0.10"));
		// Cash and collateral are 10,000,000 each.
		current.setCash(new BigDecimal(10000000));
		current.setCollateral(new BigDecimal(10000000));
		Portfolio modified = new Portfolio("ModifiedPortfolio", securities);
		Calculator calculator = calculator(securities, current, modified);

		// Each triple is the upper limit, the lower limit and the expected cash ratio: with 0.20
		// above 0.30 the limits cross, so the midpoint 0.25 is expected, and with 0.40 and 0.40
		// the midpoint is 0.40 itself.
		for (String[] limits : new String[][] { { "0.20", "0.30", "0.25" }, { "0.40", "0.40", "0.40" } }) {
			calculator.setCashRatioUpper(new BigDecimal(limits[0]));
			calculator.setCashRatioLower(new BigDecimal(limits[1]));
			// The same calculator and modified portfolio serve both triples, so the second check
			// reads the result of the second rebalance.
			assertEquals(Calculator.RC_OK, calculator.rebalance(null));
			// The cash ratio is a fraction compared within 1e-6, and the failure message names the
			// two limits.
			assertEquals(limits[0] + " " + limits[1], Double.parseDouble(limits[2]), modified.getCashRatio().doubleValue(), 1.0E-6);
		}
	}

	/**
	 * A position whose security has left the master, or has no lot, is left as it is. The linear programme still
	 * brings every other position to its target rate of the same total, and a rebuild keeps the asset value.
	 */
	@Test(timeout = 60000)
	public void positionsWithoutSecurityOrLotAreLeftAsTheyAre() {
		Securities securities = sampleSecurities();
		Portfolio current = new Portfolio("CurrentPortfolio", securities);
		// 9999 and 9998 skip the master lookup and carry their own quantity and prices, so only
		// their target rate is set.
		current.getLongPositions().add(rate(new LongPosition("9999", "Gone", 1000, 1000.0, 1000.0), "0.10"));
		current.getLongPositions().add(position(new LongPosition("4001", null), securities, 4000, "0.20"));
		current.getLongPositions().add(position(new LongPosition("6001", null), securities, 4000, "0.20"));
		current.getLongPositions().add(position(new LongPosition("7001", null), securities, 3000, "0.20"));
		current.getShortPositions().add(rate(new ShortPosition("9998", "Gone", 1000, 1000.0, 1000.0), "0.10"));
		current.getShortPositions().add(position(new ShortPosition("1001", null), securities, 1000, "0.20"));
		current.setCash(new BigDecimal(10000000));
		current.setCollateral(new BigDecimal(10000000));
		// Clearing 6001's lot after its position was built makes it the position without a lot.
		securities.getSecurity("6001").setLot(null);
		Portfolio modified = new Portfolio("ModifiedPortfolio", securities);
		Calculator calculator = calculator(securities, current, modified);
		calculator.setCashRatioUpper(new BigDecimal("0.30"));
		calculator.setCashRatioLower(new BigDecimal("0.20"));

		assertEquals(Calculator.RC_OK, calculator.rebalance(null));
		BigDecimal total = null;
		// Only long positions 1 and 3 (4001 and 7001) and short position 1 (1001) may move; the
		// others lack a security or a lot.
		for (Position pos : List.of(modified.getLongPositions().get(1), modified.getLongPositions().get(3), modified.getShortPositions().get(1))) {
			// Market value over target rate is the total the rates are taken from: a position at
			// rate 0.20 of a total T has value 0.2T, so every quotient must equal the first one
			// within a relative 1e-6.
			BigDecimal perRate = pos.getMarketValue().divide(pos.getTargetRate(), Portfolio.MATH_CONTEXT);
			// Only the first quotient is kept as the total; each later one is compared with it.
			total = (total == null) ? perRate : total;
			assertEquals(pos.getSymbol(), total.doubleValue(), perRate.doubleValue(), total.doubleValue() * 1.0E-6);
		}
		// Long positions 0 and 2 (9999 and 6001) must keep exactly the quantity they had.
		for (int i : new int[] { 0, 2 }) {
			assertEquals(0, current.getLongPositions().get(i).getQuantity().compareTo(modified.getLongPositions().get(i).getQuantity()));
		}

		// The same calculator then rebuilds the portfolio from scratch, which must keep the
		// current asset value within 1e-3.
		calculator.setRebalanceMethod(RebalanceMethod.REBUILD);
		assertEquals(Calculator.RC_OK, calculator.rebalance(null));
		assertEquals(current.getAssetValue().doubleValue(), modified.getAssetValue().doubleValue(), 1.0E-3);
	}

	private static Securities sampleSecurities() {
		Securities securities = new Securities();
		// Relative paths resolve against the working directory, so the tests must run from the
		// directory that holds data/.
		securities.setKabuPlusDataFile(new File("data/kabu-plus-data.csv"));
		securities.setKabuPlusPriceFile(new File("data/kabu-plus-price.csv"));
		securities.init();
		return securities;
	}

	/** A calculator set as conf/rebalancer.xml sets it, by linear programming without rounding. */
	private static Calculator calculator(Securities securities, Portfolio current, Portfolio modified) {
		Calculator calculator = new Calculator(securities);
		calculator.setAlmostZeroThreshold(1.0E-8);
		calculator.setAlmostZeroThresholdArtProb(1.0E-4);
		calculator.setLpIterLimit(500);
		calculator.setRebalanceMethod(RebalanceMethod.LP);
		calculator.setRoundUnitLong(RoundUnit.DONT_ROUND);
		calculator.setRoundUnitShort(RoundUnit.DONT_ROUND);
		calculator.setSourcePortfolio(current);
		calculator.setResultPortfolio(modified);
		return calculator;
	}

	/**
	 * Sets only the target rate; the quantity and prices stay as the constructor set them.
	 */
	private static Position rate(Position pos, String targetRate) {
		pos.setTargetRate(new BigDecimal(targetRate));
		return pos;
	}

	private static Position position(Position pos, Securities securities, int quantity, String targetRate) {
		// The symbol must be in the securities, or sec.getPrice() throws a NullPointerException.
		Security sec = securities.getSecurity(pos.getSymbol());
		pos.setQuantity(new BigDecimal(quantity));
		pos.setBookPrice(sec.getPrice());
		pos.setMarketPrice(sec.getPrice());
		pos.setTargetRate(new BigDecimal(targetRate));
		return pos;
	}
}
