package com.torvoto.fe.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules behind the summary figures of the portfolio windows. */
public class PortfolioTest {

	private static void assertValue(String expected, BigDecimal actual) {
		assertEquals(expected + " vs " + actual, 0, new BigDecimal(expected).compareTo(actual));
	}

	@Test
	public void figuresNetShortsAndRatiosAtTheirEdges() {
		Portfolio pf = new Portfolio(null);
		// No positions: cash alone is all of it, no cash is none, and without shorts there is no
		// collateral ratio.
		assertValue("0", pf.getCashRatio());
		pf.setCash(new BigDecimal("500"));
		assertValue("1", pf.getCashRatio());
		assertNull(pf.getCollateralRatio());

		pf.getLongPositions().add(new LongPosition("A", "a", 100, 10.0, 12.0));
		pf.getShortPositions().add(new ShortPosition("B", "b", 50, 20.0, 18.0));
		pf.setCollateral(new BigDecimal("1500"));
		assertValue("200", pf.getLongProfitLoss());
		assertValue("100", pf.getShortProfitLoss());
		// The short market value is owed: 1200 - 900 + 500 + 1500.
		assertValue("2300", pf.getAssetValue());
		assertValue("2000", pf.getBookValue());
		assertValue("300", pf.getProfitLoss());
		// Cash over cash plus gross market value: 500 / (500 + 1200 + 900).
		assertEquals(0.1923077, pf.getCashRatio().doubleValue(), 1e-7);
		// (1500 + 1000 - 900) / 1000.
		assertValue("1.6", pf.getCollateralRatio());
	}

	/** An execution without a price is passed over, and the executions after it still apply. */
	@Test
	public void anExecutionWithoutAPriceIsPassedOver() {
		Portfolio pf = new Portfolio(null);
		pf.getLongPositions().add(new LongPosition("A", "a", 100, 10.0, 12.0));
		pf.getLongPositions().add(new LongPosition("B", "b", 100, 10.0, 12.0));
		pf.setCash(new BigDecimal("5000"));
		pf.applyExecutions(new ArrayList<>(List.of(new Execution(null, "A", "a", BuySellIndicator.BUY, BigDecimal.TEN, null),
				new Execution(null, "B", "b", BuySellIndicator.BUY, BigDecimal.TEN, new BigDecimal("20")))), new ArrayList<>());
		assertValue("100", pf.getLongPositions().get(0).getQuantity());
		assertValue("110", pf.getLongPositions().get(1).getQuantity());
		assertValue("4800", pf.getCash());
	}
}
