/*
 * Dense double matrix stored as array[row][col], with its row and column counts held alongside.
 * Setters, swaps and elimination report problems with LaConstants return codes instead of
 * exceptions, and check indices only against the upper bounds. The static sweepOut does one
 * Gauss-Jordan pivot step on a raw array. The instance sweepOut and getRank run it on this
 * matrix's own array, so getRank changes the matrix. submatrix builds a reduced copy, typed
 * SquareMatrix when the result is square, which SquareMatrix uses for its determinant, and the
 * print helpers format rows as text for a stream or the debug logger.
 */
package com.torvoto.la.matrix;

import com.torvoto.la.LaConstants;
import com.torvoto.la.LaUtil;
import com.torvoto.util.Logger;

import java.io.PrintStream;
import java.util.Arrays;

public class Matrix implements LaConstants {

    /**
     * The counts are set once in the constructor to match the array's shape. Every bounds check
     * reads them, and subclasses use them directly.
     */
    protected int numOfRows, numOfCols;
    protected double[][] array;

    /**
     * create row string to print matrix values.
     * 
     * @param m matrix values
     * @param i target row index
     * @return row string
     */
    public static String createRowString(double[][] m, int i) {
        StringBuffer sbuf = new StringBuffer();

        // %g picks fixed or scientific notation by magnitude; entries are joined by a comma and a
        // space, with no separator before the first.
        for (int j = 0; j < m[i].length; j++) {
            if (j == 0) {
                sbuf.append(String.format("%g", m[i][j]));
            } else {
                sbuf.append(String.format(", %g", m[i][j]));
            }
        }

        return sbuf.toString();
    }

    /**
     * Each row goes to the debug logger with a trailing line separator, in the same %g layout that
     * printMatrix uses.
     */
    public static void logMatrix(double[][] m) {
        for (int i = 0; i < m.length; i++) {
            String rowString = createRowString(m, i);
            Logger.logger.debug(String.format("%s%n", rowString));
        }
    }

    public static void printMatrix(double[][] m, PrintStream ps) {
        for (int i = 0; i < m.length; i++) {
            String rowString = createRowString(m, i);
            ps.println(rowString);
        }
    }

    public static void printMatrix(double[][] m) {
        printMatrix(m, System.out);
    }

    /**
     * sweep out procedure.
     * 
     * @param array source matrix array.
     * @param pivotRow pivot row index.
     * @param pivotCol pivot column index.
     * @param zth threshold value of zero.
     * @return return code.
     */
    public static int sweepOut(double[][] array, int pivotRow, int pivotCol, double zth) {
        // The column count is read from row 0, so the array needs at least one row, and every row
        // is treated as having this length.
        int numOfRows = array.length;
        int numOfCols = array[0].length;

        int rc;

        // Only upper bounds are tested, and the row test comes first, so a call with both indices
        // too large returns the row code.
        if (pivotRow < numOfRows) {
            if (pivotCol < numOfCols) {
                double pivotVal = array[pivotRow][pivotCol];

                // A pivot whose magnitude is within |zth| returns RC_DIV_BY_ZERO and leaves the
                // array untouched.
                if (!LaUtil.isAlmostZero(pivotVal, zth)) {
                    // The pivot row is divided through, skipping the pivot column, which is then
                    // set to exactly 1.0 instead of being divided by itself; e.g. [2, 4, 6] with
                    // pivot column 0 becomes [1, 2, 3].
                    for (int j = 0; j < pivotCol; j++) {
                        array[pivotRow][j] /= pivotVal;
                    }

                    array[pivotRow][pivotCol] = 1.0;

                    for (int j = pivotCol + 1; j < numOfCols; j++) {
                        array[pivotRow][j] /= pivotVal;
                    }

                    // Rows above and below the pivot row go through two identical loops. Each
                    // subtracts factor times the pivot row, and because the pivot is now 1.0,
                    // factor is just that row's pivot-column entry. Continuing the example, a row
                    // [3, 5, 7] gets factor 3 and becomes [0, -1, -2].
                    for (int i = 0; i < pivotRow; i++) {
                        double factor = array[i][pivotCol] / array[pivotRow][pivotCol];

                        for (int j = 0; j < pivotCol; j++) {
                            array[i][j] -= (array[pivotRow][j] * factor);
                        }

                        for (int j = pivotCol + 1; j < numOfCols; j++) {
                            array[i][j] -= (array[pivotRow][j] * factor);
                        }

                        // Writing 0.0 directly keeps the pivot column exactly zero instead of
                        // leaving rounding residue from the subtraction.
                        array[i][pivotCol] = 0.0;
                    }

                    for (int i = pivotRow + 1; i < numOfRows; i++) {
                        double factor = array[i][pivotCol] / array[pivotRow][pivotCol];

                        for (int j = 0; j < pivotCol; j++) {
                            array[i][j] -= (array[pivotRow][j] * factor);
                        }

                        for (int j = pivotCol + 1; j < numOfCols; j++) {
                            array[i][j] -= (array[pivotRow][j] * factor);
                        }

                        array[i][pivotCol] = 0.0;
                    }

                    rc = RC_OK;
                } else {
                    rc = RC_DIV_BY_ZERO;
                }
            } else {
                rc = RC_COL_IDX_OUT_OF_BOUNDS;
            }
        } else {
            rc = RC_ROW_IDX_OUT_OF_BOUNDS;
        }

        return rc;
    }

    /**
     * Entries start at 0.0.
     */
    public Matrix(int row, int col) {

        array = new double[row][col];

        numOfRows = row;
        numOfCols = col;
    }

    public int getNumOfRows() {
        return numOfRows;
    }

    public int getNumOfCols() {
        return numOfCols;
    }

    /**
     * There is no bounds check here, so a bad index throws ArrayIndexOutOfBoundsException.
     */
    public double getVal(int row, int col) {
        return array[row][col];
    }

    /**
     * Only row < numOfRows and col < numOfCols are tested, and nothing is written when the result
     * is not RC_OK.
     */
    public int setVal(double x, int row, int col) {
        int rc;

        if (row < numOfRows) {
            if (col < numOfCols) {
                this.array[row][col] = x;

                rc = RC_OK;
            } else {
                rc = RC_COL_IDX_OUT_OF_BOUNDS;
            }
        } else {
            rc = RC_ROW_IDX_OUT_OF_BOUNDS;
        }

        return rc;
    }

    public int setRow(double[] x, int row) {
        int rc;

        // Only the length of x is validated, and row indexes the array directly. Values are copied
        // one by one, so later changes to x do not reach the matrix.
        if (x.length == numOfCols) {
            for (int j = 0; j < numOfCols; j++) {
                array[row][j] = x[j];
            }

            rc = RC_OK;
        } else {
            rc = RC_INVALID_SIZE;
        }

        return rc;
    }

    public int setCol(double[] x, int col) {
        int rc;

        // Column counterpart of setRow: only x's length is checked against numOfRows.
        if (x.length == numOfRows) {
            for (int i = 0; i < numOfRows; i++) {
                array[i][col] = x[i];
            }

            rc = RC_OK;
        } else {
            rc = RC_INVALID_SIZE;
        }

        return rc;
    }

    public boolean isRowAlmostZero(int row, double threshold) {
        boolean rc;

        // rc becomes true after each entry that passes, so the result is true only when every
        // entry is within the threshold. An out-of-range row gives false, not a return code.
        if (row < numOfRows) {
            // an empty row is not reported as zero
            rc = false;

            for (int j = 0; j < numOfCols; j++) {
                if (!LaUtil.isAlmostZero(array[row][j], threshold)) {
                    rc = false;
                    return rc;
                }

                rc = true;
            }
        } else {
            rc = false;
        }

        return rc;
    }

    public boolean isRowZero(int row) {
        boolean rc;

        // Same scan with an exact test: any entry other than 0.0 or -0.0, including NaN, makes the
        // row nonzero. getRank counts rows with this test.
        if (row < numOfRows) {
            rc = false;

            for (int j = 0; j < numOfCols; j++) {
                if (Math.abs(array[row][j]) != 0.0) {
                    rc = false;
                    return rc;
                }

                rc = true;
            }
        } else {
            rc = false;
        }

        return rc;
    }

    public boolean isColAlmostZero(int col, double threshold) {
        boolean rc;

        // Column counterpart of isRowAlmostZero, giving false the same way for an out-of-range
        // column or a matrix with zero rows.
        if (col < numOfCols) {
            rc = false;

            for (int i = 0; i < numOfRows; i++) {
                if (!LaUtil.isAlmostZero(array[i][col], threshold)) {
                    rc = false;
                    return rc;
                }

                rc = true;
            }
        } else {
            rc = false;
        }

        return rc;
    }

    public boolean isColZero(int col) {
        boolean rc;

        // Exact-zero column test, matching isRowZero's handling of -0.0 and NaN.
        if (col < numOfCols) {
            rc = false;

            for (int i = 0; i < numOfRows; i++) {
                if (Math.abs(array[i][col]) != 0.0) {
                    rc = false;
                    return rc;
                }

                rc = true;
            }
        } else {
            rc = false;
        }

        return rc;
    }

    public int switchRows(int r1, int r2) {
        int rc;

        // Swapping a row with itself does nothing but still returns RC_OK, and either index being
        // too large returns RC_ROW_IDX_OUT_OF_BOUNDS.
        if (r1 < numOfRows) {
            if (r2 < numOfRows) {
                if (r1 != r2) {
                    for (int j = 0; j < numOfCols; j++) {
                        double tmp = array[r1][j];

                        array[r1][j] = array[r2][j];
                        array[r2][j] = tmp;
                    }
                }

                rc = RC_OK;
            } else {
                rc = RC_ROW_IDX_OUT_OF_BOUNDS;
            }
        } else {
            rc = RC_ROW_IDX_OUT_OF_BOUNDS;
        }

        return rc;
    }

    public int switchCols(int c1, int c2) {
        int rc;

        // Same rules as switchRows, applied to columns with the column code.
        if (c1 < numOfCols) {
            if (c2 < numOfCols) {
                if (c1 != c2) {
                    for (int i = 0; i < numOfRows; i++) {
                        double tmp = array[i][c1];

                        array[i][c1] = array[i][c2];
                        array[i][c2] = tmp;
                    }
                }

                rc = RC_OK;
            } else {
                rc = RC_COL_IDX_OUT_OF_BOUNDS;
            }
        } else {
            rc = RC_COL_IDX_OUT_OF_BOUNDS;
        }

        return rc;
    }

    /**
     * Row-reduces this matrix in place, so its entries change on every call. For [[1, 2], [2, 4]],
     * step 0 swaps in row 1 and sweeps to [[1, 2], [0, 0]], step 1 finds a zero diagonal, and the
     * count gives rank 1.
     */
    public int getRank(double zth) {
        int l;

        // Only the first min(rows, cols) diagonal positions are pivoted, and only that many rows
        // are counted afterwards.
        if (numOfRows <= numOfCols) {
            l = numOfRows;
        } else {
            l = numOfCols;
        }

        for (int i = 0; i < l; i++) {
            // Swaps up the first later row, among all rows, whose column-i entry is exactly nonzero.
            // This happens even when the diagonal entry is already nonzero.
            for (int ii = i + 1; ii < numOfRows; ii++) {
                if (array[ii][i] != 0.0) {
                    switchRows(i, ii);
                    break;
                }
            }

            // This test is exact, while sweepOut applies zth; a diagonal within zth of zero makes
            // sweepOut return RC_DIV_BY_ZERO without changing anything, and that code is not read.
            if (array[i][i] != 0.0) {
                sweepOut(i, i, zth);
            }
        }

        int rv = 0;

        // The rank is the number of the first l rows that still hold any exactly nonzero entry.
        for (int i = 0; i < l; i++) {
            if (!isRowZero(i)) {
                rv++;
            }
        }

        return rv;
    }

    /**
     * Runs the static pivot step on this matrix's own array and returns its code.
     */
    public int sweepOut(int pivotRow, int pivotCol, double zth) {
        return sweepOut(array, pivotRow, pivotCol, zth);
    }

    public Matrix submatrix(int[] rows, int[] cols) {
        Matrix rv;

        // null is returned when the matrix has one row or column, a list is null or empty, or a
        // list is as long as the matching dimension.
        if (numOfRows <= 1 || numOfCols <= 1 || rows == null || cols == null || rows.length <= 0 || rows.length >= numOfRows
                || cols.length <= 0 || cols.length >= numOfCols) {
            rv = null;
        } else {
            // The caller's arrays are sorted in place; after sorting, equal neighbours mean a
            // repeated index, which also gives null.
            Arrays.sort(rows);

            for (int i = 0; i < rows.length - 1; i++) {
                if (rows[i] >= rows[i + 1]) {
                    rv = null;
                    return rv;
                }
            }

            Arrays.sort(cols);

            for (int j = 0; j < cols.length - 1; j++) {
                if (cols[j] >= cols[j + 1]) {
                    rv = null;
                    return rv;
                }
            }

            // Equal remaining counts yield a SquareMatrix, which getDeterminant depends on; e.g.
            // removing row 2 and column 0 of a 3x3 gives a 2x2 SquareMatrix.
            if ((numOfRows - rows.length) == (numOfCols - cols.length)) {
                rv = new SquareMatrix(numOfRows - rows.length);
            } else {
                rv = new Matrix(numOfRows - rows.length, numOfCols - cols.length);
            }

            // srcRow walks source rows and removedRowIdx the sorted removal list. For example,
            // removing rows {1, 2} of 4 maps result rows 0 and 1 to source rows 0 and 3.
            int srcRow = 0;
            int removedRowIdx = 0;

            for (int i = 0; i < rv.getNumOfRows(); i++) {
                while ((removedRowIdx < rows.length) && (srcRow == rows[removedRowIdx])) {
                    srcRow++;
                    removedRowIdx++;
                }

                // The column cursors restart for each result row, because the same columns are
                // skipped in every row.
                int srcCol = 0;
                int removedColIdx = 0;

                for (int j = 0; j < rv.getNumOfCols(); j++) {
                    while ((removedColIdx < cols.length) && (srcCol == cols[removedColIdx])) {
                        srcCol++;
                        removedColIdx++;
                    }

                    // rv.array is reachable here because the field is protected and rv belongs to
                    // this package.
                    rv.array[i][j] = array[srcRow][srcCol];

                    // Moving past the copied column makes the next pass start its skip check after
                    // it.
                    srcCol++;
                }

                srcRow++;
            }
        }

        return rv;
    }

    /**
     * One-element lists cannot repeat, so null here comes only from the size checks, such as a
     * matrix with a single row or column.
     */
    public Matrix submatrix(int row, int col) {
        int[] rows = new int[1];
        rows[0] = row;

        int[] cols = new int[1];
        cols[0] = col;

        return submatrix(rows, cols);
    }

    public void print() {
        // Logs a header with the counts, then each row at debug level with %f and bare commas,
        // unlike the %g layout of createRowString.
        Logger.logger.debug(String.format("rows=%d,cols=%d.", numOfRows, numOfCols));

        for (int i = 0; i < numOfRows; i++) {
            StringBuffer sbuf = new StringBuffer();

            for (int j = 0; j < numOfCols; j++) {
                if (j == 0) {
                    sbuf.append(String.format("%f", array[i][j]));
                } else {
                    sbuf.append(String.format(",%f", array[i][j]));
                }
            }

            Logger.logger.debug(sbuf.toString());
        }
    }
}
