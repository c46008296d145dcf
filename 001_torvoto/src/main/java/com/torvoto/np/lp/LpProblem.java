/*
 * Holds a linear program in dense form (coefficient matrix, right-hand sides, costs and a relation
 * type per row) and solves it with a two-phase simplex method built on SimplexTableau. Callers
 * fill the data through the setters, call one of the solve overloads, then read getSolution, which
 * holds entries only when solve returned LP_OPTIMAL. solve first builds and solves an artificial
 * phase-one tableau, then copies its feasible basis into a second tableau carrying the real costs
 * and solves that. solve rewrites the stored rows (sign normalisation), numOfRows and the slack
 * and artificial counts, which canExcludeArtificialVariables and checkResultOfArtificialProblem
 * read back, so those helpers only make sense inside a solve call.
 */
package com.torvoto.np.lp;

import com.torvoto.la.LaUtil;
import com.torvoto.la.matrix.Matrix;
import com.torvoto.util.Logger;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implementing LpConstants supplies the default iteration cap and zero threshold used by the
 * shorter constructor.
 */
public class LpProblem implements LpConstants {

	protected ObjectiveType type;
	protected int numOfRows;
	protected int numOfCols;
	/**
	 * Sized numOfRows by numOfCols at construction; no setter resizes it, so bulk setters copy
	 * only that many rows and columns.
	 */
	protected double[][] matrix;
	protected double[] rhs;
	protected double[] cost;
	protected ConstraintType[] types;
	/**
	 * Keyed by tableau column index, so TreeMap iteration yields basic variables in column order;
	 * column 0 stands for the objective row.
	 */
	protected SortedMap<Integer, BasicVariable> solution;
	/**
	 * Both counts are recomputed at the start of every solve and describe the column layout of the
	 * tableaus built there.
	 */
	protected int numOfSlackVars;
	protected int numOfArtVars;
	protected int maxIterCount;
	protected double isZeroThreshold;
	/**
	 * Tolerance used only when judging the phase-one result, separate from isZeroThreshold, which
	 * governs pivoting and clean-up.
	 */
	protected double isZeroThresholdArtificialProblem;

	/**
	 * The arrays start zero-filled, but every entry of types stays null until setT assigns it, and
	 * solve needs every row typed.
	 */
	public LpProblem(ObjectiveType objType, int rows, int cols, int maxIter,
			double zeroThreshold, double zeroThresholdArt) {
		this.type = objType;
		this.numOfRows = rows;
		this.numOfCols = cols;
		this.matrix = new double[rows][cols];
		this.rhs = new double[rows];
		this.cost = new double[cols];
		this.types = new ConstraintType[rows];
		this.solution = new TreeMap<Integer, BasicVariable>();
		this.maxIterCount = maxIter;
		this.isZeroThreshold = zeroThreshold;
		this.isZeroThresholdArtificialProblem = zeroThresholdArt;
	}

	public LpProblem(ObjectiveType objType, int rows, int cols) {
		// Both tolerances receive the same default here; setIsZeroThresholdArtificialProblem can
		// loosen the phase-one test afterwards.
		this(objType, rows, cols, LP_MAX_ITER_COUNT, LP_IS_ZERO_THRESHOLD, LP_IS_ZERO_THRESHOLD);
	}

	@Override
	protected void finalize() {
		this.clear();
	}

	/**
	 * After clear the arrays and solution are null, so any later accessor, print or solve call
	 * throws NullPointerException.
	 */
	public void clear() {
		matrix = null;
		rhs = null;
		cost = null;
		types = null;
		if (solution != null) {
			solution.clear();
			solution = null;
		}
	}

	/**
	 * 制約式の係数の入出力を行うメソッド群。
	 * 
	 * @param row
	 *            制約式の式番号
	 * @param col
	 *            未知変数の変数番号
	 * @return row番目の制約式のcol番目の変数に対応する係数 {@value Double.NaN} : 指定された式番号が制約式の
	 *         行数以外の場合
	 */
	public double getA(int row, int col) {
		double rv;
		// Only the upper bounds are checked; a negative row or column still reaches the array and
		// throws ArrayIndexOutOfBoundsException.
		if (row < this.numOfRows && col < this.numOfCols) {
			rv = this.matrix[row][col];
		} else {
			rv = Double.NaN;
		}
		return rv;
	}

	/**
	 * Out-of-range indices are ignored silently, so a mistyped index leaves the coefficient at its
	 * previous value.
	 */
	public void setA(int row, int col, double x) {
		if (row < this.numOfRows && col < this.numOfCols) {
			this.matrix[row][col] = x;
		}
	}

	public double[][] getA() {
		// The backing array is returned itself, so writing into it changes the problem, and
		// solve's sign flips show through it.
		return this.matrix;
	}

	public void setA(double[][] newMatrix) {
		// The source must have at least numOfRows rows and its first row at least numOfCols
		// entries, otherwise nothing is copied; only row 0's length is checked, and surplus rows
		// or columns are ignored.
		if (newMatrix == null
				|| this.numOfRows > newMatrix.length
				|| newMatrix[0] == null
				|| this.numOfCols > newMatrix[0].length) {
			return;
		}
		for (int i = 0; i < this.numOfRows; i++) {
			for (int j = 0; j < this.numOfCols; j++) {
				this.matrix[i][j] = newMatrix[i][j];
			}
		}
	}

	/**
	 * 右辺値ベクトルの入出力を行うメソッド群。
	 * 
	 * @param row
	 *            右辺値ベクトルの第row要素
	 * @return 右辺値ベクトルの第row要素。 row番目の制約式に対応する右辺値。
	 */
	public double getB(int row) {
		double rv;
		if (row < this.numOfRows) {
			rv = this.rhs[row];
		} else {
			rv = Double.NaN;
		}
		return rv;
	}

	public void setB(int row, double x) {
		if (row < this.numOfRows) {
			this.rhs[row] = x;
		}
	}

	public double[] getB() {
		return this.rhs;
	}

	public void setB(double[] x) {
		// A shorter array is rejected as a whole rather than copied in part.
		if (x == null || this.numOfRows > x.length) {
			return;
		}
		for (int i = 0; i < this.numOfRows; i++) {
			this.rhs[i] = x[i];
		}
	}

	/**
	 * 目的関数のコスト・ベクトルの入出力を行うメソッド群。
	 * 
	 * @param col
	 *            目的関数のコスト・ベクトルの第col要素
	 * @return 目的関数のコスト・ベクトルの第col要素{@value Double.NaN} : 指定された変数番号が不適切である場合
	 */
	public double getC(int col) {
		double rv;
		if (col < this.numOfCols) {
			rv = this.cost[col];
		} else {
			rv = Double.NaN;
		}
		return rv;
	}

	public void setC(int col, double x) {
		if (col < this.numOfCols) {
			this.cost[col] = x;
		}
	}

	public double[] getC() {
		return this.cost;
	}

	public void setC(double[] x) {
		if (x == null || this.numOfCols > x.length) {
			return;
		}
		for (int j = 0; j < this.numOfCols; j++) {
			this.cost[j] = x[j];
		}
	}

	/**
	 * 制約式の関係式タイプの入出力を行うメソッド群。関係式タイプが {@code ConstraintType.EQ} の場合は
	 * 等式制約式、 {@code ConstraintType.GE} の場合は大なりイコール（≧）制約式、 {@code ConstraintType.LE} の場合は 小なりイコール（≦）制約式。
	 * 
	 * @param row
	 *            制約式の式番号
	 * @return row番目の制約式に対応する関係式タイプ。
	 */
	public ConstraintType getT(int row) {
		ConstraintType rv;
		// Returns null for an out-of-range row and also for a row never assigned, so callers
		// cannot tell the two apart.
		if (row < this.numOfRows) {
			rv = this.types[row];
		} else {
			rv = null;
		}
		return rv;
	}

	public void setT(int row, ConstraintType cnstr) {
		if (row < this.numOfRows) {
			this.types[row] = cnstr;
		}
	}

	public ConstraintType[] getT() {
		return this.types;
	}

	public void setT(ConstraintType[] cArray) {
		if (cArray == null || this.numOfRows > cArray.length) {
			return;
		}
		for (int j = 0; j < this.numOfRows; j++) {
			this.types[j] = cArray[j];
		}
	}

	/**
	 * 閾値に関連するメソッド群。
	 * 
	 */
	public int getMaxIterCount() {
		return maxIterCount;
	}

	public void setMaxIterCount(int count) {
		this.maxIterCount = count;
	}

	public double getIsZeroThreshold() {
		return isZeroThreshold;
	}

	public void setIsZeroThreshold(double threshold) {
		this.isZeroThreshold = threshold;
	}

	public double getIsZeroThresholdArtificialProblem() {
		return isZeroThresholdArtificialProblem;
	}

	public void setIsZeroThresholdArtificialProblem(double threshold) {
		this.isZeroThresholdArtificialProblem = threshold;
	}

	/**
	 * LP問題の最適解となる基底解を得るメソッド。 本メソッドは, {@code solve()} でLP問題を解いた後に呼び出される。
	 * 本メソッドで得られる結果は, 同メソッドが返すLPステータスが ,{@code LP_OPTIMAL} の場合にのみ有効である。
	 * 
	 * @return LP問題の基底解
	 */
	public SortedMap<Integer, BasicVariable> getSolution() {
		return solution;
	}

	/**
	 * 人工変数を LP問題から除去できるか検査するメソッド。このメソッドは、
	 * {@code solve()} で人工問題を解いた後に呼び出される。
	 * 
	 * @param artificialTableau
	 *            人工問題の解計算結果が格納されたシンプレックス表
	 * @return true : 人工変数を除去できる、 false : 人工変数を除去できない
	 */
	protected boolean canExcludeArtificialVariables(
			SimplexTableau artificialTableau) {
		// basis holds one column index per constraint row, and each row's value sits in the last
		// column, index cols+slack+art+1, which is 7 in the solve example.
		int[] basis = artificialTableau.getBasis();
		double[][] tableau = artificialTableau.getTableau();
		boolean rv = true;
		for (int i = 0; i < basis.length; i++) {
			int idx = basis[i];
			// Only columns after the slacks are artificial. In the example in solve that is index 5,
			// since 5 > 2 + 2.
			if (idx > this.numOfCols + this.numOfSlackVars) {
				// index is artificial variable.
				double val = tableau[i][this.numOfCols + this.numOfSlackVars
						+ this.numOfArtVars + 1];
				if (LaUtil.isAlmostZero(val, this.isZeroThresholdArtificialProblem)) {
					// value of the artificial variable is zero.
				} else {
					// value of the artificial variable is non-zero.
					rv = false;
					break; // on the index-based for clause
				}
			}
		}
		return rv;
	}

	protected LpArtStatus checkResultOfArtificialProblem(
			SimplexTableau simplexTableau) {
		double[][] tableau = simplexTableau.getTableau();
		// The phase-one objective value is the last column of the objective row, at index
		// numOfRows; the objective row built in solve puts -1 only under artificial columns.
		double objVal = tableau[this.numOfRows][this.numOfCols
				+ this.numOfSlackVars + this.numOfArtVars + 1];
		Logger.logger.debug(String.format("objective=%15.12e.", objVal));
		LpArtStatus rc;
		// A non-zero objective is reported before basic artificials are inspected, so
		// LP_NON_ZERO_ART_VAR only arises when the objective is already within tolerance.
		if (LaUtil.isAlmostZero(objVal, this.isZeroThresholdArtificialProblem)) {
			// objective value is zero.
			if (canExcludeArtificialVariables(simplexTableau)) {
				// all val of artificial variables are zero.
				rc = LpArtStatus.LP_ART_PROB_SOLVED;
			} else {
				// some val of artificial variables are non-zero.
				rc = LpArtStatus.LP_NON_ZERO_ART_VAR;
			}
		} else {
			// objective value is non-zero.
			rc = LpArtStatus.LP_NON_ZERO_OBJ_VAL;
		}
		return rc;
	}

	/**
	 * LP問題を解くメソッド。
	 * 
	 * @param iterLimit
	 *            反復(ピボッティング操作)の上限回数
	 * @return {@code LP_OPTIMAL} : 最適解（ =実行可能解）が得られた場合, {@code LP_INFEASIBLE} :
	 *         実行可能解が得られなかった場合, {@code LP_UNBOUND} : 実行可能解は存在するが最適解が存在しない場合,
	 *         {@code LP_FEASIBLE} : 実行可能解および最適性未確定、折り返し回数が上限回数に達したため、処理を打ち切った場合,
	 *         {@code LP_UNKNOWN} : 不定
	 */
	public LpStatus solve(int iterLimit, double almostZeroThreshold) {
		// Cleared first, so a solve that fails leaves no result from an earlier call.
		this.solution.clear();
		LpStatus rc = LpStatus.LP_INFEASIBLE;
		// Rows with a negative right-hand side are negated in place so every rhs is non-negative
		// before slacks and artificials are placed, e.g. 3x - y ≥ -6 stored as GE becomes -3x + y
		// ≤ 6 stored as LE; the change persists in matrix, rhs and types.
		for (int i = 0; i < this.numOfRows; i++) {
			if (this.rhs[i] < 0.0) {
				for (int j = 0; j < this.numOfCols; j++) {
					// Skipping exact zeros keeps them as 0.0 instead of turning them into -0.0.
					if (this.matrix[i][j] != 0.0) {
						this.matrix[i][j] = -this.matrix[i][j];
					}
				}
				this.rhs[i] = -this.rhs[i];
				// A switch on a null enum throws NullPointerException, so an untyped row fails
				// here if its rhs is negative.
				switch (this.types[i]) {
				case LE: // ≦ --> ≧
					this.types[i] = ConstraintType.GE;
					break;

				case GE: // ≧ --> ≦
					this.types[i] = ConstraintType.LE;
					break;

				default: // = --> =
					break;
				}
			}
		}
		this.numOfSlackVars = 0;
		this.numOfArtVars = 0;
		// This loop visits every row regardless of sign, so any row left untyped throws here.
		for (ConstraintType cnstr : this.types) {
			switch (cnstr) {
			case EQ: // = --> a + x = b
				this.numOfArtVars++;
				break;

			case LE: // ≦ --> a + s = b
				this.numOfSlackVars++;
				break;

			case GE: // ≧ --> a - s + x = b
				this.numOfSlackVars++;
				this.numOfArtVars++;
				break;

			default:
				break;
			}
		}
		// Slack columns follow the original ones and artificial columns follow the slacks; for two
		// variables with rows LE, GE, EQ there are 2 slacks and 2 artificials, slacks start at 3
		// and artificials at 5.
		int slackVarIdx = this.numOfCols + 1;
		int artVarIdx = this.numOfCols + this.numOfSlackVars + 1;
		// One extra row holds the objective, and the two extra columns are column 0 for the
		// objective and the last column for the rhs; the example gives 4 rows and 8 columns, with
		// rhs at index 7.
		SimplexTableau artificialTableau = new SimplexTableau(
				ObjectiveType.LP_MINIMIZE, this.numOfRows + 1, this.numOfCols
						+ this.numOfSlackVars + this.numOfArtVars + 2,
				this.isZeroThreshold);
		int[] artBasis = artificialTableau.getBasis();
		double[][] artTableau = artificialTableau.getTableau();
		// Column 0 stays 0 in constraint rows and original coefficients shift right by one, so
		// variable j lives in column j+1.
		for (int i = 0; i < this.numOfRows; i++) {
			for (int j = 0; j <= this.numOfCols + this.numOfSlackVars
					+ this.numOfArtVars; j++) {
				// original variable
				if (j == 0) {
					artTableau[i][j] = 0.0;
				} else {
					if (j <= this.numOfCols) {
						artTableau[i][j] = this.matrix[i][j - 1];
					} else {
						artTableau[i][j] = 0.0;
					}
				}
			}
			artTableau[i][this.numOfCols + this.numOfSlackVars
					+ this.numOfArtVars + 1] = this.rhs[i];
			ConstraintType cnstr = this.types[i];
			switch (cnstr) {
			case EQ: // = --> a + x = b
				// In the example the EQ row takes column 6 as its artificial and makes it basic.
				artTableau[i][artVarIdx] = 1.0;
				artBasis[i] = artVarIdx;
				artVarIdx++;
				break;

			case LE: // ≦ --> a + s = b
				// An LE row's slack column starts as an identity column, so the slack itself is
				// basic; in the example that is column 3.
				artTableau[i][slackVarIdx] = 1.0;
				artBasis[i] = slackVarIdx;
				slackVarIdx++;
				break;

			case GE: // ≧ --> a - s + x = b
				// A GE row gets surplus column 4 at -1, which cannot start basic, so artificial
				// column 5 is made basic instead.
				artTableau[i][slackVarIdx] = -1.0;
				artTableau[i][artVarIdx] = 1.0;
				artBasis[i] = artVarIdx;
				slackVarIdx++;
				artVarIdx++;
				break;

			default:
				Logger.logger.warn(String.format("Unknown constraint type %s", cnstr));
				break;
			}
		}
		// set objective row.
		for (int j = 0; j <= this.numOfCols + this.numOfSlackVars
				+ this.numOfArtVars + 1; j++) {
			// original variable
			if (j == 0) {
				// In the example the objective row becomes [1, 0, 0, 0, 0, -1, -1, 0]: -1 under
				// each artificial and 0 elsewhere.
				artTableau[this.numOfRows][j] = 1.0;
			} else {
				if (j <= this.numOfCols + this.numOfSlackVars) {
					artTableau[this.numOfRows][j] = 0.0;
				} else if (j <= this.numOfCols + this.numOfSlackVars
						+ this.numOfArtVars) {
					artTableau[this.numOfRows][j] = -1.0;
				} else {
					artTableau[this.numOfRows][j] = 0.0;
				}
			}
		}
		Logger.logger.debug("Artificial problem created.");
		artificialTableau.print();
		// sweep out to cancel basic variables in the objective.
		for (int i = 0; i < this.numOfRows; i++) {
			// Each row is pivoted on its own basis column so the -1 entries under basic
			// artificials are cleared before the simplex starts; skipping this would give solve a
			// tableau whose objective row disagrees with the basis.
			int pivotRow = i;
			int pivotCol = artBasis[i];
			Matrix.sweepOut(artTableau, pivotRow, pivotCol,
					this.isZeroThreshold);
		}
		Logger.logger.debug("Swept out.");
		artificialTableau.print();
		rc = artificialTableau.solve(iterLimit);
		// check result of artificial problem.
		Logger.logger.debug("Result of artificial problem.");
		// When phase one ends in any status other than LP_OPTIMAL, that status is returned
		// unchanged through the else branch below.
		if (rc == LpStatus.LP_OPTIMAL) {
			artificialTableau.print();
			LpArtStatus artStatus = checkResultOfArtificialProblem(artificialTableau);
			switch (artStatus) {
			case LP_ART_PROB_SOLVED:
				// Original problem may be solved.
				Logger.logger.debug("Artificial problem is solved.");
				// get basic variables and their values.
				SortedMap<Integer, BasicVariable> basicVars = new TreeMap<Integer, BasicVariable>();
				// These values come from the phase-one tableau and only feed the debug lines
				// below; the returned solution is built later from phase two.
				for (int i = 0; i < this.numOfRows; i++) {
					int idx = artBasis[i];
					double val = artTableau[i][this.numOfCols
							+ this.numOfSlackVars + this.numOfArtVars + 1];
					basicVars.put(idx, new BasicVariable(idx, val));
				}
				// print basic solutions.
				for (BasicVariable bv : basicVars.values()) {
					Logger.logger.debug(String.format(
							"basis=%d,value=%15.12e.",
							bv.getIndex(), bv.getValue()));
				}
				// check for objective value.
				double objVal = artTableau[this.numOfRows][this.numOfCols
						+ this.numOfSlackVars + this.numOfArtVars + 1];
				Logger.logger.debug(String.format("objective=%15.12e.", objVal));
				// The bound passed is cols+slack, 4 in the example, so columns above it are
				// artificial; any positive count left over is reported as infeasible.
				int excludeResult = artificialTableau
						.excludeArtificialVars(this.numOfCols
								+ this.numOfSlackVars, almostZeroThreshold);
				if (excludeResult > 0) {
					// there are artificial variables in the basis.
					Logger.logger.debug(String.format(
							"excludeArtificialVars() returns %d.",
							excludeResult));
					return LpStatus.LP_INFEASIBLE;
				}
				// Row count is re-read from the artificial tableau after the exclusion step, less
				// its objective row, and later loops and later calls use this value.
				this.numOfRows = artificialTableau.numOfRows - 1;
				// Phase two drops the artificial columns, giving cols+slack+2 columns; the example
				// has 6, with rhs at index 5.
				SimplexTableau originalTableau = new SimplexTableau(this.type,
						this.numOfRows + 1, this.numOfCols + this.numOfSlackVars
								+ 2, this.isZeroThreshold);
				int[] orgBasis = originalTableau.getBasis();
				double[][] orgTableau = originalTableau.getTableau();
				// copy artificial tableau.
				// set elements corresponding to original variables.
				for (int i = 0; i < this.numOfRows; i++) {
					orgBasis[i] = artBasis[i];
					for (int j = 0; j <= this.numOfCols + this.numOfSlackVars; j++) {
						double x = artTableau[i][j];
						// Entries within isZeroThreshold are stored as exact 0.0 so rounding noise
						// from phase one cannot drive phase-two pivot choices.
						if (LaUtil.isAlmostZero(x, this.isZeroThreshold)) {
							orgTableau[i][j] = 0.0;
						} else {
							orgTableau[i][j] = x;
						}
					}
					double x = artTableau[i][this.numOfCols
							+ this.numOfSlackVars + this.numOfArtVars + 1];
					if (LaUtil.isAlmostZero(x, this.isZeroThreshold)) {
						orgTableau[i][this.numOfCols + this.numOfSlackVars + 1] = 0.0;
					} else {
						orgTableau[i][this.numOfCols + this.numOfSlackVars + 1] = x;
					}
				}
				// The slot after the constraint rows marks the objective row with basis 0,
				// matching column 0.
				orgBasis[this.numOfRows] = 0;
				// set objective function.
				for (int j = 0; j <= this.numOfCols + this.numOfSlackVars + 1; j++) {
					// Costs are stored negated in the objective row, e.g. c = (c1, c2) yields [1,
					// -c1, -c2, 0, 0, 0] in the example.
					if (j == 0) {
						orgTableau[this.numOfRows][j] = 1.0;
					} else {
						// original variable
						if (j < this.numOfCols + 1) {
							// The exact-zero test again avoids writing -0.0.
							if (this.cost[j - 1] == 0.0) {
								orgTableau[this.numOfRows][j] = 0.0;
							} else {
								orgTableau[this.numOfRows][j] = -this.cost[j - 1];
							}
						} else {
							orgTableau[this.numOfRows][j] = 0.0;
						}
					}
				}
				Logger.logger.debug("Replaced objective row.");
				originalTableau.print();
				// sweepout.
				for (int i = 0; i < this.numOfRows; i++) {
					int pivotRow = i;
					int pivotCol = orgBasis[i];
					// Slack columns already hold 0 in the new objective row, so only basic
					// original variables need their costs cleared by pivoting.
					if (pivotCol <= this.numOfCols) { // an original variable is
														// in the basis.
						Matrix.sweepOut(orgTableau, pivotRow, pivotCol,
								this.isZeroThreshold);
					}
				}
				// try to solve original problem.
				Logger.logger.debug("Trying to solve original problem.");
				// Phase two uses the same iteration limit as phase one; each phase counts its own
				// pivots.
				rc = originalTableau.solve(iterLimit);
				Logger.logger.debug("Result of original problem.");
				// Cleared again so that a non-optimal phase-two result leaves solution empty.
				this.solution.clear();
				if (rc == LpStatus.LP_OPTIMAL) {
					// Optimal solution found.
					for (int i = 0; i < this.numOfRows; i++) {
						Logger.logger.debug(String.format("basis=%d,value=%15.12e.",
								orgBasis[i], orgTableau[i][this.numOfCols
										+ this.numOfSlackVars + 1]));

					}
					double orgObjVal = orgTableau[this.numOfRows][this.numOfCols
							+ this.numOfSlackVars + 1];
					Logger.logger.debug(String.format("objective=%15.12e.", orgObjVal));
					// Walks the whole basis array, including the slot set to 0, so key 0 maps to
					// the objective row's last-column value alongside the basic variables.
					for (int i = 0; i < orgBasis.length; i++) {
						int idx = orgBasis[i];
						double val = orgTableau[i][this.numOfCols
								+ this.numOfSlackVars + 1];
						BasicVariable bv = new BasicVariable(idx, val);
						this.solution.put(idx, bv);
					}
				} else {
					// Original problem is not solved.
					Logger.logger.debug(String.format(
							"Original problem is not solved (%s).", rc));
				}
				break;

			case LP_NON_ZERO_OBJ_VAL:
				Logger.logger.debug("Objective value is not zero.");
				rc = LpStatus.LP_INFEASIBLE;
				break;

			case LP_NON_ZERO_ART_VAR:
				Logger.logger.debug("Unable to exclude artificial variables.");
				rc = LpStatus.LP_INFEASIBLE;
				break;

			default:
				Logger.logger.debug(String.format(
						"Artificial problem is not solved. lpStatus=%s.", rc));
				rc = LpStatus.LP_INFEASIBLE;
				break;
			}
		} else {
			Logger.logger.debug(String.format(
					"Artificial problem is not solved. lpStatus=%s.", rc));
		}

		return rc;
	}

	/**
	 * LP問題を解くメソッド。 本メソッドは、 {@code getSolution()}
	 * に先立って呼び出される必要がある。
	 * 
	 * @param iterLimit
	 *            反復(ピボッティング操作)の上限回数
	 * @return {@code LP_OPTIMAL} : 最適解（ =実行可能解）が得られた場合, {@code LP_INFEASIBLE} :
	 *         実行可能解が得られなかった場合, {@code LP_UNBOUND} : 実行可能解は存在するが最適解が存在しない場合,
	 *         {@code LP_FEASIBLE} : 実行可能解および最適性未確定、折り返し回数が上限回数に達したため、処理を打ち切った場合,
	 *         {@code LP_UNKNOWN} : 不定
	 */
	public LpStatus solve(int iterLimit) {
		// The tableau tolerance also serves as the threshold for excluding artificial variables.
		return solve(iterLimit, this.isZeroThreshold);
	}

	/**
	 * LP問題を解くメソッド。 {@code maxIterCount}
	 * の値が最大反復回数の上限として設定される。 本メソッドは、{@code getSolution()}
	 * に先立って呼び出される必要がある。
	 * 
	 * @return {@code LP_OPTIMAL} : 最適解（ =実行可能解）が得られた場合, {@code LP_INFEASIBLE} :
	 *         実行可能解が得られなかった場合, {@code LP_UNBOUND} : 実行可能解は存在するが最適解が存在しない場合,
	 *         {@code LP_FEASIBLE} : 実行可能解および最適性未確定、折り返し回数が上限回数に達したため、処理を打ち切った場合,
	 *         {@code LP_UNKNOWN} : 不定
	 */
	public LpStatus solve() {
		// The limit is read at call time, so setMaxIterCount affects the next solve.
		return solve(this.maxIterCount);
	}

	public void print() {
		Logger.logger.debug(String.format(
				"type=%s,rows=%d,cols=%d", this.type,
				this.numOfRows, this.numOfCols));
		for (int i = 0; i < this.numOfRows; i++) {
			StringBuffer sbufR = new StringBuffer();
			if (i == 0) {
				Logger.logger.debug("A=[");
			}
			for (int j = 0; j < this.numOfCols; j++) {
				if (j == 0) {
					sbufR.append(String.format("% g", this.matrix[i][j]));
				} else {
					sbufR.append(String.format(", % g", this.matrix[i][j]));
				}
			}
			if (i < this.numOfRows - 1) {
				sbufR.append(" ");
			} else {
				sbufR.append(" ].");
			}
			Logger.logger.debug(String.format(" %s", sbufR.toString()));
		}
		StringBuffer sbufT = new StringBuffer();
		for (int i = 0; i < this.numOfRows; i++) {
			if (i == 0) {
				// name() is called on each row type, so print throws NullPointerException while
				// any row is untyped.
				sbufT.append(String.format("t=[ %s", this.types[i].name()));
			} else {
				sbufT.append(String.format(", %s", this.types[i].name()));
			}
		}
		sbufT.append(" ].");
		Logger.logger.debug(String.format("%s%n", sbufT.toString()));
		StringBuffer sbufB = new StringBuffer();
		for (int i = 0; i < this.numOfRows; i++) {
			if (i == 0) {
				sbufB.append(String.format("b=[% g", this.rhs[i]));
			} else {
				sbufB.append(String.format(", % g", this.rhs[i]));
			}
		}
		sbufB.append(" ].");
		Logger.logger.debug(String.format("%s%n", sbufB.toString()));
		StringBuffer sbufC = new StringBuffer();
		for (int j = 0; j < this.numOfCols; j++) {
			if (j == 0) {
				sbufC.append(String.format("c=[% g", this.cost[j]));
			} else {
				sbufC.append(String.format(", % g", this.cost[j]));
			}
		}
		sbufC.append(" ].");
		Logger.logger.debug(String.format("%s%n", sbufC.toString()));
	}

	/**
	 * Being an inner, non-static class, each instance needs an enclosing LpProblem, which is how
	 * solve creates them.
	 */
	public class BasicVariable implements Comparable<BasicVariable> {

		protected int index;
		protected double value;

		public int getIndex() {
			return index;
		}

		public void setIndex(int idx) {
			this.index = idx;
		}

		public double getValue() {
			return value;
		}

		public void setValue(double val) {
			this.value = val;
		}

		public void set(int idx, double val) {
			this.index = idx;
			this.value = val;
		}

		@Override
		public String toString() {
			return String.format("{index=%d,value=%15.12e}", this.index,
					this.value);
		}

		public BasicVariable(int idx, double val) {
			this.index = idx;
			this.value = val;
		}

		public BasicVariable() {
			// Index -1 and NaN mark an unset variable, since real tableau indices start at 0.
			this(-1, Double.NaN);
		}

		/**
		 * this < that, this = that, this > thatをそれぞれ -1,0,1 で返す。
		 */
		@Override
		public int compareTo(BasicVariable that) {
			// Ordering uses only index; two variables with the same index compare as equal
			// whatever their values, and a null argument sorts before this one.
			int rv;
			if (that != null) {
				if (this.index < that.index) {
					rv = -1;
				} else if (this.index == that.index) {
					rv = 0;
				} else { // this.index > that.index
					rv = 1;
				}
			} else {
				rv = 1;
			}
			return rv;
		}
	}

}
