/*
 * Checks Matrix.getRank with a tolerance of 1e-14. It uses one square full-rank matrix and two 3 x
 * 2 matrices whose rank is capped at 2 by their column count.
 */
package com.torvoto.la.matrix.junit;

import com.torvoto.la.matrix.Matrix;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * TestMatrixRank
 *
 */
public class TestMatrixRank {
    /* matrix to test */
    Matrix m1, m2;
    /* matrix elements */
    double[] m1row0 = { 1, 2 };
    /**
     * The determinant of m1 is 1*4 - 2*3 = -2, which is nonzero, so its rank is 2.
     */
    double[] m1row1 = { 3, 4 };
    double[] m2row0 = { 1, 2 };
    double[] m2row1 = { 3, 4 };
    /**
     * m2 has only two columns, so its rank is at most 2, and its independent rows 0 and 1 make it
     * exactly 2.
     */
    double[] m2row2 = { 2, 3 };

    @Before public void setup() {
        this.m1 = new Matrix(2, 2);
        this.m1.setRow(this.m1row0, 0);
        this.m1.setRow(this.m1row1, 1);
        this.m2 = new Matrix(3, 2);
        this.m2.setRow(this.m2row0, 0);
        this.m2.setRow(this.m2row1, 1);
        this.m2.setRow(this.m2row2, 2);
    }

    @After public void tearDown() {
        this.m1 = null;
        this.m2 = null;
    }

    @Test public void test01() {
        this.m1.print();
        int rank = this.m1.getRank(1e-14);
        Assert.assertEquals(2, rank);
    }

    @Test public void test02() {
        this.m2.print();
        int rank = this.m2.getRank(1e-14);
        Assert.assertEquals(2, rank);
    }

    /**
     * The pivot of column 1 lies in row 2, below the leading 2 x 2 block.
     */
    @Test public void test03() {
        Matrix m3 = new Matrix(3, 2);
        m3.setRow(new double[] { 1, 0 }, 0);
        m3.setRow(new double[] { 1, 0 }, 1);
        // Rows 0 and 1 are identical, so only rows 0 and 2 contribute independent directions.
        m3.setRow(new double[] { 0, 1 }, 2);
        Assert.assertEquals(2, m3.getRank(1e-14));
    }
}
