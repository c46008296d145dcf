/*
 * Checks SquareMatrix.getDeterminant against hand-computed values for two nonsingular and two
 * singular matrices. The setup fills each matrix row by row before every test, and the teardown
 * drops them afterwards.
 */
package com.torvoto.la.matrix.junit;

import com.torvoto.la.matrix.SquareMatrix;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * TestMatrixDeterminant
 *
 */
public class TestMatrixDeterminant {
    /* square matrix to test */
    SquareMatrix m1, m2, m3, m4;
    
    /* matrix elements */
    double[] m1row0 = { 3, 2 };
    /**
     * The determinant of m1 is 3*4 - 2*5 = 2, which is the value test01 expects.
     */
    double[] m1row1 = { 5, 4 };
    double[] m2row0 = { 1, 3, 2 };
    double[] m2row1 = { 5, 4, 6 };
    /**
     * Expanding m2 along row 0 gives 1*(28-54) - 3*(35-48) + 2*(45-32) = -26 + 39 + 26 = 39.
     */
    double[] m2row2 = { 8, 9, 7 };
    double[] m3row0 = { 3, 2 };
    /**
     * Row 1 of m3 is twice row 0, so its determinant is 0.
     */
    double[] m3row1 = { 6, 4 };
    double[] m4row0 = { 1, 3, 2 };
    double[] m4row1 = { 5, 4, 6 };
    /**
     * Row 2 of m4 equals row 0 plus row 1, so the rows are dependent and the determinant is 0.
     */
    double[] m4row2 = { 6, 7, 8 };

    @Before public void setup() {
        this.m1 = new SquareMatrix(2);
        this.m1.setRow(this.m1row0, 0);
        this.m1.setRow(this.m1row1, 1);
        this.m2 = new SquareMatrix(3);
        this.m2.setRow(this.m2row0, 0);
        this.m2.setRow(this.m2row1, 1);
        this.m2.setRow(this.m2row2, 2);
        this.m3 = new SquareMatrix(2);
        this.m3.setRow(this.m3row0, 0);
        this.m3.setRow(this.m3row1, 1);
        this.m4 = new SquareMatrix(3);
        this.m4.setRow(this.m4row0, 0);
        this.m4.setRow(this.m4row1, 1);
        this.m4.setRow(this.m4row2, 2);
    }

    @After public void tearDown() {
        this.m1 = null;
        this.m2 = null;
        this.m3 = null;
        this.m4 = null;
    }

    @Test public void test01() {
        this.m1.print();
        double x = this.m1.getDeterminant();
        Assert.assertEquals(2d, x, 1e-14);
    }

    @Test public void test02() {
        this.m2.print();
        double x = this.m2.getDeterminant();
        Assert.assertEquals(39d, x, 1e-14);
    }

    @Test public void test03() {
        this.m3.print();
        double x = this.m3.getDeterminant();
        Assert.assertEquals(0, x, 1e-14);
    }

    @Test public void test04() {
        this.m4.print();
        double x = this.m4.getDeterminant();
        Assert.assertEquals(0, x, 1e-14);
    }
}
