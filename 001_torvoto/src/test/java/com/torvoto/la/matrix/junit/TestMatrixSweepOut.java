/*
 * Tests Matrix.sweepOut on small arrays: one checks that pivoting on a nonzero entry scales the
 * pivot row to 1 there and clears the rest of the pivot column, the other checks the return codes
 * for a zero pivot and for a row or column index past the end.
 */
package com.torvoto.la.matrix.junit;

import com.torvoto.la.LaConstants;
import com.torvoto.la.matrix.Matrix;

import org.junit.Assert;
import org.junit.Test;

/**
 * TestMatrixSweepOut
 *
 */
public class TestMatrixSweepOut {

    @Test public void testSweepOutMakesPivotColumnUnit() {
        double[][] a = { { 2, 4, 6 }, { 3, 1, 4 }, { 1, 1, 1 } };
        Assert.assertEquals(LaConstants.RC_OK, Matrix.sweepOut(a, 0, 0, 1e-10));
        // Row 0 divided by 2 gives 1 2 3, row 1 minus 3 times that row gives 0 -5 -5, and row 2
        // minus it once gives 0 -1 -2.
        double[][] expected = { { 1, 2, 3 }, { 0, -5, -5 }, { 0, -1, -2 } };
        for (int i = 0; i < expected.length; i++) {
            Assert.assertArrayEquals(expected[i], a[i], 1e-12);
        }
    }

    @Test public void testSweepOutRefusesZeroPivotAndBadIndexes() {
        double[][] a = { { 0, 1 }, { 1, 1 } };
        Assert.assertEquals(LaConstants.RC_DIV_BY_ZERO, Matrix.sweepOut(a, 0, 0, 1e-10));
        // A refused pivot must leave the pivot row exactly as it was, so the delta is 0.
        Assert.assertArrayEquals(new double[] { 0, 1 }, a[0], 0);
        Assert.assertEquals(LaConstants.RC_ROW_IDX_OUT_OF_BOUNDS, Matrix.sweepOut(a, 2, 0, 1e-10));
        Assert.assertEquals(LaConstants.RC_COL_IDX_OUT_OF_BOUNDS, Matrix.sweepOut(a, 0, 2, 1e-10));
    }
}
