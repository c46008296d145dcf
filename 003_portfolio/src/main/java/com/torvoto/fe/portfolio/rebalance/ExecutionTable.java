/*
 * Shows a list of trade executions in a Swing table and lets the user edit their quantity and
 * price. ExecutionTable passes its column definitions to the inherited initColumnAttrs and
 * installs an inner model that reads and writes the same list the table holds. Model rows are list
 * indexes. Edits are converted to BigDecimal and stored back into the Execution. The amount column
 * is recomputed from quantity and price on every read, so it follows edits without being stored.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Execution;
import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.rebalance.component.AmountTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.BuySellTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.CenterTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.MarketPriceTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.PriceTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.QuantityTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.QuantityTableCellRenderer;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ExecutionTable extends TradeTable {
	/**
	 * One row per column, in display order, and that order must match the case numbers in
	 * getValueAt and setValueAt. Index 0 is the resource key for the header title, index 1 the
	 * column class, index 3 the renderer class, index 4 the editor class or null, and index 5 the
	 * editable flag.
	 */
	protected static Object[][] columnDefs = {
		{ "rowNumChar",
				Integer.class,
				Short.MAX_VALUE,
				CenterTableCellRenderer.class,
				null,
				false,
		},
		{ "symbol",
				String.class,
				"銘柄コード",
				CenterTableCellRenderer.class,
				null,
				false,
		},
		{ "secName",
				String.class,
				"最長・銘柄名",
				CenterTableCellRenderer.class,
				null,
				false,
		},
		{ "buySellIndicator",
				String.class,
				"売買区分",
				BuySellTableCellRenderer.class,
				null,
				false,
		},
		{ "quantity",
				BigDecimal.class,
				new BigDecimal(1.0E+8d, Portfolio.MATH_CONTEXT),
				QuantityTableCellRenderer.class,
				QuantityTableCellEditor.class,
				true,
		},
		{ "price",
				BigDecimal.class,
				new BigDecimal(1.0E+8d, Portfolio.MATH_CONTEXT),
				MarketPriceTableCellRenderer.class,
				PriceTableCellEditor.class,
				true,
		},
		{ "amount",
				BigDecimal.class,
				new BigDecimal(1.0E+8d, Portfolio.MATH_CONTEXT),
				AmountTableCellRenderer.class,
				null,
				false,
		},
	};
	@Override
	protected void initColumnAttrs() throws Exception {
		initColumnAttrs(columnDefs);
	}

	private static final long serialVersionUID = 6366381142526975989L;

	/**
	 * executions is the list passed to the constructor, not a copy, so only the reference is
	 * dropped; the creator and getExecutions callers keep their executions.
	 */
	@Override
	protected void finalize() {
		executions = null;
	}

	private ArrayList<Execution> executions;

	public ArrayList<Execution> getExecutions() {
		return executions;
	}

	private ExecutionFrame parentFrame;
	public void setParentFrame(ExecutionFrame frame) {
		parentFrame = frame;
	}

	/**
	 * Non-static so that it can read the enclosing table's executions list and call its
	 * convertRowIndexToView.
	 */
	public class ExecutionTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 4966151818723265176L;

		@Override
		public int getRowCount() {
			final int result = executions != null ? executions.size(): 0;
			return result;
		}

		@Override
		public int getColumnCount() {
			final int result = columnDefs.length;
			return result;
		}

		@Override
		public String getColumnName(int col) {
			// The title comes from Rebalancer.titlesBundle under the key at index 0; an index past
			// the definitions gets "?".
			final String result = (col < columnDefs.length) ? Rebalancer.titlesBundle
					.getString((String) columnDefs[col][0]) : "?";
			return result;
		}
		@Override
		public Class<?> getColumnClass(int col) {
			final Class<?> result = (col < columnDefs.length) ? (Class<?>) columnDefs[col][1] : Object.class;
			return result;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			final boolean result;
			// Only quantity and price are marked true; a missing flag or an out-of-range column
			// counts as read-only.
			if (col < columnDefs.length) {
				final Boolean flag = (Boolean) columnDefs[col][5];
				result = (flag != null) ? flag.booleanValue() : false;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		public Object getValueAt(int rowIdx, int colIdx) {
			final Object result;
			// A null list yields null, while a row past the end of a non-null list yields an empty
			// string.
			if (executions != null) {
				if (rowIdx < executions.size()) {
					final Execution exe = executions.get(rowIdx);
					switch (colIdx) {
					case 0:
						// Converts to the view index of the outer JTable, so numbering follows any
						// sorting: model row 0 shown third displays 3.
						result = convertRowIndexToView(rowIdx) + 1;
						break;
					case 1:
						result = exe.getSymbol();
						break;
					case 2:
						result = exe.getSecurityName();
						break;
					case 3:
						result = exe.getBuySell();
						break;
					case 4:
						result = exe.getQuantity();
						break;
					case 5:
						result = exe.getPrice();
						break;
					case 6:
					{
						// amount = quantity * price
						final BigDecimal qty = exe.getQuantity();
						final BigDecimal price = exe.getPrice();
						// Computed on each call, e.g. quantity 100 and price 250.5 give 25050.0.
						result = qty.multiply(price);
						break;
					}
					default:
						result = "";
					}
				} else {
					result = "";
				}
			} else {
				result = null;
			}
			Logger.logger.trace(String.format("getValueAt(%d,%d) returns %s(%s)", rowIdx, colIdx, result, result != null ? result.getClass().getSimpleName() : ""));
			return result;
		}

		@Override
		public void setValueAt(Object val, int rowIdx, int colIdx) {
			Logger.logger.trace(String.format("setValueAt(%s(%s),%d,%d)", val, val != null ? val.getClass().getSimpleName() : "", rowIdx, colIdx));
			// A null value is logged and ignored, so the execution keeps its current value.
			if (val != null) {
				if (rowIdx < executions.size()) {
					final Execution exe = executions.get(rowIdx);
					switch (colIdx) {
					case 4:
					{
						BigDecimal bd;

						// Long converts exactly. Other Numbers and Strings go through double, so
						// "1500" becomes 1500.0. A String that fails to parse, or any other type,
						// leaves the quantity unchanged.
						if (val instanceof BigDecimal) {
							bd = (BigDecimal) val;
						} else if (val instanceof Long) {
							final Long longVal = (Long) val;
							bd = BigDecimal.valueOf(longVal.longValue());
						} else if (val instanceof Number) {
							final Number number = (Number) val;
							bd = BigDecimal.valueOf(number.doubleValue());
						} else if (val instanceof String) {
							String str = (String) val;
							try {
								final Double doubleVal = Double.valueOf(str);
								bd = BigDecimal.valueOf(doubleVal.doubleValue());
							} catch (NumberFormatException ex) {
								bd = null;
							}
						} else {
							Logger.logger.warn(String.format("Cannot set %s(%s) at (%d,%d).",
									val, val != null ? val.getClass().getSimpleName() : "", rowIdx, colIdx));
							bd = null;
						}

						if (bd != null) {
							exe.setQuantity(bd);
						}
						break;
					}
					case 5:
					{
						BigDecimal bd;

						// Same conversion as the quantity column, applied to the price.
						if (val instanceof BigDecimal) {
							bd = (BigDecimal) val;
						} else if (val instanceof Long) {
							final Long longVal = (Long) val;
							bd = BigDecimal.valueOf(longVal.longValue());
						} else if (val instanceof Number) {
							final Number number = (Number) val;
							bd = BigDecimal.valueOf(number.doubleValue());
						} else if (val instanceof String) {
							String str = (String) val;
							try {
								final Double doubleVal = Double.valueOf(str);
								bd = BigDecimal.valueOf(doubleVal.doubleValue());
							} catch (NumberFormatException ex) {
								bd = null;
							}
						} else {
							Logger.logger.warn(String.format("Cannot set %s(%s) at (%d,%d).",
									val, val != null ? val.getClass().getSimpleName() : "", rowIdx, colIdx));
							bd = null;
						}

						if (bd != null) {
							exe.setPrice(bd);
						}
						break;
					}
					default:
						Logger.logger.warn(String.format("Unexpected colIdx(%d).", colIdx));
					}

					// Fires for the edited cell even when the value was rejected or the column was
					// unexpected.
					fireTableCellUpdated(rowIdx, colIdx);
				}
			} else {
				Logger.logger.warn(String.format("Skip setting %s(%s) at (%d,%d).",
						val, val != null ? val.getClass().getSimpleName() : "", rowIdx, colIdx));
			}
		}
	}

	public ExecutionTable(ArrayList<Execution> exes, Color even, Color odd) {
		super();

		// Assigned before setModel, because the model reads executions as soon as the table
		// queries it.
		executions = exes;
		bgColorEven = even;
		bgColorOdd = odd;

		setModel(new ExecutionTableModel());
	}

	public ExecutionTable(ArrayList<Execution> exes) {
		// Uses the default even and odd row background colors defined in TradeTable.
		this(exes, BG_COLOR_EVEN_DEF, BG_COLOR_ODD_DEF);
	}
}
