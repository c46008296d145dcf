/*
 * Checks that submatrix drops the given row and column indices. Setup rebuilds three matrices
 * before every test, and each test compares the result against an expected array through
 * assertMatrix.
 */
package com.torvoto.la.matrix.junit;

import com.torvoto.la.matrix.Matrix;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * TestMatrixSubmatrix
 *
 */
public class TestMatrixSubmatrix {
    /**
     * Each test checks the size and every entry of the submatrix it prints.
     */
    Matrix m1, m2, m3;
    double[] m1row0 = { 1, 2 };
    double[] m1row1 = { 3, 4 };
    double[] m2row0 = { 1, 2, 3 };
    double[] m2row1 = { 3, 4, 5 };
    double[] m2row2 = { 2, 3, 4 };
    /**
     * m3 has 3 rows and 4 columns, so test04 runs submatrix on a non-square matrix.
     */
    double[] m3row0 = { 1, 2, 3, 4 };
    double[] m3row1 = { 3, 4, 5, 6 };
    double[] m3row2 = { 2, 3, 4, 5 };

    @Before public void setup() {
        this.m1 = new Matrix(2, 2);
        this.m1.setRow(this.m1row0, 0);
        this.m1.setRow(this.m1row1, 1);
        this.m2 = new Matrix(3, 3);
        this.m2.setRow(this.m2row0, 0);
        this.m2.setRow(this.m2row1, 1);
        this.m2.setRow(this.m2row2, 2);
        this.m3 = new Matrix(3, 4);
        this.m3.setRow(this.m3row0, 0);
        this.m3.setRow(this.m3row1, 1);
        this.m3.setRow(this.m3row2, 2);
    }

    @After public void tearDown() {
        this.m1 = null;
        this.m2 = null;
        this.m3 = null;
    }

    /**
     * Entries are compared with a delta of 0.0, so they must match exactly; the column count is
     * read from expected[0], so expected needs at least one row.
     */
    private static void assertMatrix(double[][] expected, Matrix m) {
        Assert.assertNotNull(m);
        Assert.assertEquals(expected.length, m.getNumOfRows());
        Assert.assertEquals(expected[0].length, m.getNumOfCols());
        for (int i = 0; i < expected.length; i++) {
            for (int j = 0; j < expected[i].length; j++) {
                Assert.assertEquals(expected[i][j], m.getVal(i, j), 0.0);
            }
        }
    }

    @Test public void test01() {
        this.m1.print();
        // Dropping row 0 and column 0 of [[1,2],[3,4]] leaves only entry (1,1), which is 4.
        Matrix m = this.m1.submatrix(0,0);
        m.print();
        assertMatrix(new double[][] { { 4 } }, m);
    }
    
    @Test public void test02() {
        this.m1.print();
        // The first argument is the row: dropping row 1 and column 0 leaves entry (0,1), which is
        // 2.
        Matrix m = this.m1.submatrix(1,0);
        m.print();
        assertMatrix(new double[][] { { 2 } }, m);
    }
    
    @Test public void test03() {
        this.m2.print();
        // Removing the middle row and column of m2 keeps its four corners, 1, 3, 2 and 4.
        Matrix m = this.m2.submatrix(1,1);
        m.print();
        assertMatrix(new double[][] { { 1, 3 }, { 2, 4 } }, m);
    }
    
    @Test public void test04() {
        // The two index arrays need not be the same length: one row index, two column indices.
        int[] rows = { 2 };
        int[] cols = { 1, 2 };
        this.m3.print();
        // The arrays list indices to remove: dropping row 2 keeps rows 0 and 1, and dropping
        // columns 1 and 2 keeps columns 0 and 3, giving [[1,4],[3,6]].
        Matrix m = this.m3.submatrix(rows, cols);
        m.print();
        assertMatrix(new double[][] { { 1, 4 }, { 3, 6 } }, m);
    }
}
