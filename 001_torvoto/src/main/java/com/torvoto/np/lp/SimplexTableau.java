package com.torvoto.np.lp;

import com.torvoto.la.matrix.Matrix;
import com.torvoto.util.Logger;

import java.util.Arrays;

/**
 * Simplex tableau stored as tableau[row][col]. The last row is the objective row, read as
 * z + Σ d_j x_j = z0, and its basis entry is 0. Column 0 is the objective variable z and the last
 * column is the right-hand side.
 */
public class SimplexTableau implements LpConstants {

	protected ObjectiveType type;
	protected int numOfRows;
	protected int numOfCols;
	protected double[][] tableau;
	protected int[] basis;
	protected double isZeroThreshold;

	/**
	 * Entries and basis start at zero; the caller fills them through getTableau and getBasis.
	 */
	public SimplexTableau(ObjectiveType objType, int rows, int cols,
			double zeroThreshold) {
		this.type = objType;
		this.numOfRows = rows;
		this.numOfCols = cols;
		this.tableau = new double[rows][cols];
		this.basis = new int[rows];
		this.isZeroThreshold = zeroThreshold;
	}

	/**
	 * Returns the internal array itself, so changes made through it alter the tableau.
	 */
	public int[] getBasis() {
		return this.basis;
	}

	/**
	 * Returns the internal array itself, so changes made through it alter the tableau.
	 */
	public double[][] getTableau() {
		return this.tableau;
	}

	/**
	 * Primal simplex from the feasible basis already in the tableau: the objective row must be
	 * swept out on the basic columns and every right-hand side must be non-negative.
	 * 
	 * @param iterLimit
	 *            upper limit of pivots
	 * @return {@code LP_OPTIMAL} : no column improves, {@code LP_UNBOUND} : an improving column has
	 *         no positive entry, {@code LP_FEASIBLE} : iterLimit pivots were spent before optimality
	 */
	public LpStatus solve(int iterLimit) {
		int objRow = this.numOfRows - 1;
		int rhsCol = this.numOfCols - 1;
		int iterCount = 0;
		while (true) {
			// Entering column: the largest improvement. z = z0 - Σ d_j x_j, so a positive d_j
			// lowers z and a negative d_j raises it. Column 0 and the rhs never enter.
			int pivotCol = -1;
			double best = this.isZeroThreshold;
			for (int j = 1; j < rhsCol; j++) {
				double d = this.tableau[objRow][j];
				if (this.type == ObjectiveType.LP_MAXIMIZE) {
					d = -d;
				}
				if (d > best) {
					best = d;
					pivotCol = j;
				}
			}
			if (pivotCol < 0) {
				return LpStatus.LP_OPTIMAL;
			}
			// Leaving row: the minimum ratio over positive entries. Ties go to the row whose basic
			// column is lowest.
			int pivotRow = -1;
			double minRatio = 0.0;
			for (int i = 0; i < objRow; i++) {
				double x = this.tableau[i][pivotCol];
				if (x > this.isZeroThreshold) {
					double ratio = this.tableau[i][rhsCol] / x;
					if (pivotRow < 0 || ratio < minRatio
							|| (ratio == minRatio && this.basis[i] < this.basis[pivotRow])) {
						minRatio = ratio;
						pivotRow = i;
					}
				}
			}
			if (pivotRow < 0) {
				return LpStatus.LP_UNBOUND;
			}
			if (iterCount >= iterLimit) {
				return LpStatus.LP_FEASIBLE;
			}
			Matrix.sweepOut(this.tableau, pivotRow, pivotCol, this.isZeroThreshold);
			this.basis[pivotRow] = pivotCol;
			iterCount++;
			Logger.logger.debug(String.format("pivot %d: row=%d,col=%d.", iterCount,
					pivotRow, pivotCol));
		}
	}

	/**
	 * Drives artificial variables out of the basis after phase one. A row whose artificial is basic
	 * is pivoted on its largest entry in columns 1..lastNonArtificialCol. A row with no entry
	 * exceeding threshold in size is redundant and is removed: the later rows, the objective row
	 * included, move up one place and numOfRows drops by one.
	 * 
	 * @param lastNonArtificialCol
	 *            the last column that is not an artificial variable
	 * @param threshold
	 *            entries this small or smaller in size count as zero
	 * @return the number of artificial variables still basic
	 */
	public int excludeArtificialVars(int lastNonArtificialCol, double threshold) {
		int i = 0;
		while (i < this.numOfRows - 1) {
			if (this.basis[i] <= lastNonArtificialCol) {
				i++;
				continue;
			}
			int pivotCol = -1;
			double best = Math.abs(threshold);
			for (int j = 1; j <= lastNonArtificialCol; j++) {
				double x = Math.abs(this.tableau[i][j]);
				if (x > best) {
					best = x;
					pivotCol = j;
				}
			}
			if (pivotCol > 0) {
				// The artificial is zero here, so this pivot keeps every rhs as it was.
				if (Matrix.sweepOut(this.tableau, i, pivotCol, threshold) == RC_OK) {
					this.basis[i] = pivotCol;
				}
				i++;
			} else {
				// Redundant row. The removed row is zeroed and parked at the end, since
				// Matrix.sweepOut still walks every row of the array.
				Logger.logger.debug(String.format("Removed redundant row %d.", i));
				double[] removed = this.tableau[i];
				for (int k = i; k < this.numOfRows - 1; k++) {
					this.tableau[k] = this.tableau[k + 1];
					this.basis[k] = this.basis[k + 1];
				}
				Arrays.fill(removed, 0.0);
				this.tableau[this.numOfRows - 1] = removed;
				this.basis[this.numOfRows - 1] = 0;
				this.numOfRows--;
			}
		}
		int rv = 0;
		for (i = 0; i < this.numOfRows - 1; i++) {
			if (this.basis[i] > lastNonArtificialCol) {
				rv++;
			}
		}
		return rv;
	}

	public void print() {
		Logger.logger.debug(String.format("type=%s,rows=%d,cols=%d.", this.type,
				this.numOfRows, this.numOfCols));
		for (int i = 0; i < this.numOfRows; i++) {
			Logger.logger.debug(String.format("basis=%d: %s", this.basis[i],
					Matrix.createRowString(this.tableau, i)));
		}
	}
}
