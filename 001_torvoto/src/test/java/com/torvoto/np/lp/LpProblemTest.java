package com.torvoto.np.lp;

import java.util.SortedMap;

import org.junit.Assert;
import org.junit.Test;

/**
 * Small problems with a known optimum, built and solved as Calculator does. Solution key k holds
 * variable k-1, key 0 holds the objective value, and a variable absent from the map is zero.
 */
public class LpProblemTest {

	private static final double EPS = 1e-9;

	private static LpProblem problem(LpConstants.ObjectiveType type, double[][] a, double[] b,
			double[] c, LpConstants.ConstraintType... t) {
		LpProblem lp = new LpProblem(type, a.length, c.length);
		lp.setA(a);
		lp.setB(b);
		lp.setC(c);
		lp.setT(t);
		return lp;
	}

	private static double value(LpProblem lp, int key) {
		SortedMap<Integer, LpProblem.BasicVariable> solution = lp.getSolution();
		LpProblem.BasicVariable bv = solution.get(Integer.valueOf(key));
		return bv == null ? 0.0 : bv.getValue();
	}

	@Test
	public void minimiseWithGeAndLeRows() {
		// min 2x + 3y, x + y >= 4, x <= 3: x takes all it may, so x = 3, y = 1, z = 9.
		LpProblem lp = problem(LpConstants.ObjectiveType.LP_MINIMIZE,
				new double[][] { { 1, 1 }, { 1, 0 } }, new double[] { 4, 3 },
				new double[] { 2, 3 }, LpConstants.ConstraintType.GE,
				LpConstants.ConstraintType.LE);
		Assert.assertEquals(LpConstants.LpStatus.LP_OPTIMAL, lp.solve());
		Assert.assertEquals(3.0, value(lp, 1), EPS);
		Assert.assertEquals(1.0, value(lp, 2), EPS);
		Assert.assertEquals(9.0, value(lp, 0), EPS);
	}

	@Test
	public void maximise() {
		// max 3x + 5y, x <= 4, 2y <= 12, 3x + 2y <= 18: the vertex x = 2, y = 6 gives z = 36.
		LpProblem lp = problem(LpConstants.ObjectiveType.LP_MAXIMIZE,
				new double[][] { { 1, 0 }, { 0, 2 }, { 3, 2 } }, new double[] { 4, 12, 18 },
				new double[] { 3, 5 }, LpConstants.ConstraintType.LE,
				LpConstants.ConstraintType.LE, LpConstants.ConstraintType.LE);
		Assert.assertEquals(LpConstants.LpStatus.LP_OPTIMAL, lp.solve());
		Assert.assertEquals(2.0, value(lp, 1), EPS);
		Assert.assertEquals(6.0, value(lp, 2), EPS);
		Assert.assertEquals(36.0, value(lp, 0), EPS);
	}

	@Test
	public void equalitiesWithRedundantRow() {
		// Row 2 is the sum of rows 1 and 3, so an artificial stays basic at zero unless a row is
		// removed; the LE row after it then moves up. min x + 3y + z with x = 2 - y, z = 3 - y
		// costs 5 + y: y = 0, x = 2, z = 3, and x <= 10 does not bind.
		LpProblem lp = problem(LpConstants.ObjectiveType.LP_MINIMIZE,
				new double[][] { { 1, 1, 0 }, { 1, 2, 1 }, { 0, 1, 1 }, { 1, 0, 0 } },
				new double[] { 2, 5, 3, 10 }, new double[] { 1, 3, 1 },
				LpConstants.ConstraintType.EQ, LpConstants.ConstraintType.EQ,
				LpConstants.ConstraintType.EQ, LpConstants.ConstraintType.LE);
		Assert.assertEquals(LpConstants.LpStatus.LP_OPTIMAL, lp.solve());
		Assert.assertEquals(2.0, value(lp, 1), EPS);
		Assert.assertEquals(0.0, value(lp, 2), EPS);
		Assert.assertEquals(3.0, value(lp, 3), EPS);
		Assert.assertEquals(5.0, value(lp, 0), EPS);
	}

	@Test
	public void infeasible() {
		// x + y <= 1 and x + y >= 3 cannot both hold.
		LpProblem lp = problem(LpConstants.ObjectiveType.LP_MINIMIZE,
				new double[][] { { 1, 1 }, { 1, 1 } }, new double[] { 1, 3 },
				new double[] { 1, 1 }, LpConstants.ConstraintType.LE,
				LpConstants.ConstraintType.GE);
		Assert.assertEquals(LpConstants.LpStatus.LP_INFEASIBLE, lp.solve());
		Assert.assertTrue(lp.getSolution().isEmpty());
	}

	@Test
	public void unbounded() {
		// max x + y, x - y <= 1, x + y >= 2: x = y = t is feasible for every t >= 1.
		LpProblem lp = problem(LpConstants.ObjectiveType.LP_MAXIMIZE,
				new double[][] { { 1, -1 }, { 1, 1 } }, new double[] { 1, 2 },
				new double[] { 1, 1 }, LpConstants.ConstraintType.LE,
				LpConstants.ConstraintType.GE);
		Assert.assertEquals(LpConstants.LpStatus.LP_UNBOUND, lp.solve());
	}
}
