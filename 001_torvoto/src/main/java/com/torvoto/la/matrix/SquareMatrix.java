/*
 * Square matrix whose determinant is found by cofactor expansion down column 0, recursing through
 * submatrix until it reaches 1x1.
 */
package com.torvoto.la.matrix;

public class SquareMatrix extends Matrix {

	public SquareMatrix(int n) {
		super(n, n);
	}

	public double getDeterminant() {
		double rv;

		if (numOfRows == 1 && numOfCols == 1) {
			rv = array[0][0];
		} else {
			// NaN marks that no term has been added yet, and it is also what a 0x0 matrix returns.
			// For [[a, b], [c, d]] the terms are a·d and -c·b.
			rv = Double.NaN;

			for (int i = 0; i < numOfRows; i++) {
				double sign;

				if (i % 2 == 0) {
					sign = 1.0;
				} else {
					sign = -1.0;
				}

				Matrix m = submatrix(i, 0);

				if (!(m instanceof SquareMatrix)) {
					rv = Double.NaN;
					return rv;
				}

				SquareMatrix sm = (SquareMatrix) m;

				double x = sign * array[i][0] * sm.getDeterminant();

				if (Double.isNaN(rv)) {
					rv = x;
				} else {
					rv = rv + x;
				}
			}
		}

		return rv;
	}
}
