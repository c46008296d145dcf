/*
 * A Swing JTable that shows a caller-owned list of Position objects, one row each, with columns
 * driven by the static columnDefs table. The inner PositionTableModel reads and writes that list
 * directly, and the targetRate column appears only when includesTargetRate is set. prepareEditor
 * and setValueAt work as a pair: values are shown as plain text for editing and turned back into
 * BigDecimal on commit, with the target rate edited as a percent but stored as a fraction. Setup
 * order matters: construct, call setParentFrame, then call initColumnAttrs, because both exposure
 * rates and the target rate editor read parentFrame's portfolio. Stripes are painted per view row
 * in prepareRenderer.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.rebalance.component.BookPriceTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.CenterTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.MarketPriceTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.PercentTextField;
import com.torvoto.fe.portfolio.rebalance.component.PriceTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.QuantityTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.QuantityTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.RangeInputVerifier;
import com.torvoto.fe.portfolio.rebalance.component.RateTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.TargetRateTableCellEditor;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/***
 * 現在のポートフォリオをテーブル形式で表示するクラスです。
 *
 */
public class PositionTable extends JTable implements RebalancerConstants {
	private static final long serialVersionUID = 924659166527850231L;
	/**
	 * Each row holds, in order: the title key looked up in Rebalancer.titlesBundle, the column
	 * class, a prototype value rendered to size the column, the renderer class, the editor class
	 * or null, and the editable flag. Row order is the column index used by every switch in this
	 * class. targetRate must stay last, because leaving out the target rate column simply drops
	 * the final row.
	 */
	protected static Object[][] columnDefs;

	/**
	 * The caller's list, held by reference rather than copied, so model reads follow the caller's
	 * changes and edits write into the shared Position objects.
	 */
	private ArrayList<Position> positions;
	private boolean includesTargetRate = false;
	/**
	 * Null until setParentFrame is called; getValueAt for column 8 and initColumnAttrs for column
	 * 9 dereference it.
	 */
	private PortfolioFrame parentFrame;
	private Color bgColorEven;
	private Color bgColorOdd;
	/**
	 * Starts false, so no cell is editable until setEditable(true); isCellEditable reads it on
	 * every query, so a change applies from the next edit attempt.
	 */
	private boolean editable;
	protected static Color BG_COLOR_EVEN_DEF = new Color(0xE0, 0xE0, 0xE0);
	protected static Color BG_COLOR_ODD_DEF = Color.WHITE;

	static {
		// Short.MAX_VALUE and the large BigDecimal prototypes are only used to measure column
		// widths in initColumnAttrs; for example, the quantity column is made wide enough to
		// render 100000000.
		columnDefs = new Object[][] {
			{ "rowNumChar", Integer.class, Short.MAX_VALUE, CenterTableCellRenderer.class, null, false },
			{ "symbol", String.class, "銘柄コード", CenterTableCellRenderer.class, null, false },
			{ "secName", String.class, "最長・銘柄名", CenterTableCellRenderer.class, null, false },
			{ "quantity", BigDecimal.class, new BigDecimal(100000000, Portfolio.MATH_CONTEXT), QuantityTableCellRenderer.class, QuantityTableCellEditor.class, true },
			{ "bookPrice", BigDecimal.class, new BigDecimal(100000000, Portfolio.MATH_CONTEXT), BookPriceTableCellRenderer.class, PriceTableCellEditor.class, true },
			{ "marketPrice", BigDecimal.class, new BigDecimal(100000000, Portfolio.MATH_CONTEXT), MarketPriceTableCellRenderer.class, PriceTableCellEditor.class, false },
			{ "amount", BigDecimal.class, new BigDecimal(1000000000000L, Portfolio.MATH_CONTEXT), QuantityTableCellRenderer.class, QuantityTableCellEditor.class, false },
			{ "profitLoss", BigDecimal.class, new BigDecimal(10000000000L, Portfolio.MATH_CONTEXT), QuantityTableCellRenderer.class, QuantityTableCellEditor.class, false },
			{ "exposureRate", BigDecimal.class, new BigDecimal(1.0, Portfolio.MATH_CONTEXT), RateTableCellRenderer.class, null, false },
			{ "targetRate", BigDecimal.class, new BigDecimal(1.0, Portfolio.MATH_CONTEXT), RateTableCellRenderer.class, TargetRateTableCellEditor.class, true },
		};
	}

	public ArrayList<Position> getPositions(){
		return positions;
	}

	public void setParentFrame(PortfolioFrame frame) {
		parentFrame = frame;
	}

	public void setBgColorEven(Color color) {
		bgColorEven = color;
	}

	public void setBgColorOdd(Color color) {
		bgColorOdd = color;
	}

	public void setEditable(boolean enabled) {
		editable = enabled;
	}

	/***
	 * 現在のポートフォリオを表すテーブルモデルです。
	 */
	public class PositionTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 335244237687834819L;

		/***
		 * 行数を返します。
		 * @return 行数。
		 */
		public int getRowCount() {
			// A null list is reported as an empty table rather than throwing.
			int result;
			if(PositionTable.this.positions != null) {
				result = PositionTable.this.positions.size();
			} else {
				result = 0;
			}
			return result;
		}

		/***
		 * 列数を返します。
		 * @return 列数。
		 */
		public int getColumnCount() {
			// columnDefs has ten rows, so this returns 10 with the target rate column and 9
			// without it.
			int result;
			if(PositionTable.this.includesTargetRate) {
				result = columnDefs.length;
			} else {
				result = columnDefs.length - 1;
			}
			return result;
		}

		/***
		 * 列のタイトルを返します。
		 * @param col 列番号。
		 * @return タイトル。
		 */
		public String getColumnName(int col) {
			int colCnt;
			if(PositionTable.this.includesTargetRate) {
				colCnt = columnDefs.length;
			} else {
				colCnt = columnDefs.length - 1;
			}
			// An index past the visible columns gets the placeholder title "?" instead of an array
			// index error.
			if(col < colCnt) {
				return Rebalancer.titlesBundle.getString((String)columnDefs[col][0]);
			} else {
				return "?";
			}
		}

		/***
		 * 列の型を返します。
		 * @param col 列番号。
		 * @return 列の型。
		 */
		public Class<?> getColumnClass(int col) {
			int colCnt;
			if(PositionTable.this.includesTargetRate) {
				colCnt = columnDefs.length;
			} else {
				colCnt = columnDefs.length - 1;
			}
			if(col < colCnt) {
				return (Class<?>)columnDefs[col][1];
			} else {
				return Object.class;
			}
		}

		/***
		 * 当該セルはエディタブルか否かを返します。
		 * @param row 行番号。
		 * @param col 列番号。
		 */
		public boolean isCellEditable(int row, int col) {
			boolean result;
			// Only columns whose sixth entry is true can be edited, namely quantity, bookPrice and
			// targetRate, and only while the table-wide editable flag is on.
			if(PositionTable.this.editable) {
				if(col < columnDefs.length) {
					Boolean flag = (Boolean)columnDefs[col][5];
					if(flag != null) {
						result = flag;
					} else {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
			return result;
		}

		/***
		 * 指定位置のセルの値を返します。
		 * @param rowIdx 行位置。
		 * @param colIdx 列位置。
		 * @return セルの値。
		 */
		public Object getValueAt(int rowIdx, int colIdx) {
			Object result;
			if(PositionTable.this.positions != null) {
				if(rowIdx < PositionTable.this.positions.size()) {
					Position pos = PositionTable.this.positions.get(rowIdx);
					switch(colIdx) {
					case 0:/*rowNumChar*/
						// Shows the view position, so the numbers stay 1, 2, 3… after sorting; for
						// example, a model row 4 sorted to the top displays 1.
						result = Integer.valueOf(PositionTable.this.convertRowIndexToView(rowIdx) + 1);
						break;
					case 1:/*symbol*/
						result = pos.getSymbol();
						break;
					case 2:/*secName*/
						result = pos.getSecurityName();
						break;
					case 3:/*quantity*/
						result = pos.getQuantity();
						break;
					case 4:/*bookPrice*/
						result = pos.getBookPrice();
						break;
					case 5:/*marketPrice*/
						result = pos.getMarketPrice();
						break;
					case 6:/*amount*/
						result = pos.getMarketValue();
						break;
					case 7:/*profitLoss*/
						result = pos.getProfitLoss();
						break;
					case 8:/*exposureRate*/
						{
							// The exposure rate is the position's market value divided by the
							// portfolio total under Portfolio.MATH_CONTEXT; for example, 300,000 /
							// 1,200,000 gives 0.25. A null or zero total yields an empty string,
							// which avoids BigDecimal's division-by-zero ArithmeticException.
							BigDecimal mv = PositionTable.this.parentFrame.getPortfolio().getMarketValue();
							if(mv != null && mv.compareTo(BigDecimal.ZERO) != 0) {
								result = pos.getMarketValue().divide(mv, Portfolio.MATH_CONTEXT);
							} else {
								result = "";
							}
						}
						break;
					case 9:/*targetRate*/
						result = pos.getTargetRate();
						break;
					default:
						result = "";
					}
				} else {
					// A row index past the list end gives an empty string, while a null list gives
					// null.
					result = "";
				}
			} else {
				result = null;
			}
			Logger.logger.trace(String.format("getValueAt(%d,%d) returns %s(%s)", rowIdx, colIdx, result, result != null ? result.getClass().getSimpleName() : ""));
			return result;
		}

		/***
		 * 指定位置のセルの値を設定します。
		 * @param value 値。
		 * @param rowIdx 行位置。
		 * @param colIdx 列位置。
		 */
		public void setValueAt(Object value, int rowIdx, int colIdx) {
			Logger.logger.trace(String.format("setValueAt(%s(%s),%d,%d)", value, value != null ? value.getClass().getSimpleName() : "", rowIdx, colIdx));
			// A null value is logged and dropped, and no update event is fired.
			if(value != null) {
				// An out-of-range row is ignored silently, with no event.
				if(rowIdx < PositionTable.this.positions.size()) {
					Position pos = PositionTable.this.positions.get(rowIdx);
					switch(colIdx) {
					case 3:/*quantity*/
						{
							BigDecimal bd;
							// Conversion by type: a BigDecimal is used as is, a Long converts
							// exactly, other Numbers go through double, and a String is parsed as
							// a double (for example, "150" becomes 150.0). An unparsable string or
							// an unsupported type leaves the quantity unchanged.
							if(value instanceof BigDecimal) {
								bd = (BigDecimal)value;
							} else if(value instanceof Long) {
								Long longVal = (Long)value;
								bd = BigDecimal.valueOf(longVal);
							} else if(value instanceof Number) {
								Number nmb = (Number)value;
								bd = BigDecimal.valueOf(nmb.doubleValue());
							} else if(value instanceof String) {
								String str = (String)value;
								try {
									Double dbl = Double.valueOf(str);
									bd = BigDecimal.valueOf(dbl);
								} catch(NumberFormatException ex) {
									bd = null;
								}
							} else {
								Logger.logger.warn(String.format("Cannot set %s(%s) at (%d,%d).", value, value != null ? value.getClass().getSimpleName() : "", rowIdx, colIdx));
								bd = null;
							}
							if(bd != null) {
								pos.setQuantity(bd);
							}
						}
						break;
					case 4:/*bookPrice*/
						{
							BigDecimal bd;
							// Same conversions as quantity except there is no separate Long case,
							// so a Long converts via its double value.
							if(value instanceof BigDecimal) {
								bd = (BigDecimal)value;
							} else if(value instanceof Number) {
								Number nmb = (Number)value;
								bd = BigDecimal.valueOf(nmb.doubleValue());
							} else if(value instanceof String) {
								String str = (String)value;
								Double dbl = Double.valueOf(str);
								bd = BigDecimal.valueOf(dbl);
							} else {
								Logger.logger.warn(String.format("Cannot set %s(%s) at (%d,%d).", value, value != null ? value.getClass().getSimpleName() : "", rowIdx, colIdx));
								bd = null;
							}
							if(bd != null) {
								pos.setBookPrice(bd);
							}
						}
						break;
					case 9:/*targetRate*/
						{
							BigDecimal bd;
							// Strings are treated as percents, while BigDecimal and other Numbers
							// are taken as fractions already.
							if(value instanceof BigDecimal) {
								bd = (BigDecimal)value;
							} else if(value instanceof Number) {
								Number nmb = (Number)value;
								bd = BigDecimal.valueOf(nmb.doubleValue());
							} else if(value instanceof String) {
								String str = (String)value;
								Double dbl = Double.valueOf(str);
								bd = BigDecimal.valueOf(dbl);
								// For example, typing "12.5" stores 0.125; this is the inverse of
								// the scaling in prepareEditor.
								bd = bd.movePointLeft(2); // * 0.01		converts to % to rate value.
							} else {
								Logger.logger.warn(String.format("Cannot set %s(%s) at (%d,%d).", value, value != null ? value.getClass().getSimpleName() : "", rowIdx, colIdx));
								bd = null;
							}
							// Unlike the other two columns, this is called even when bd is null,
							// so an unsupported value type sets the target rate to null.
							pos.setTargetRate(bd);
						}
						break;
					default:
						Logger.logger.warn(String.format("Unexpected colIdx(%d).", colIdx));
						break;
					}
					// Fired for this one cell only, including when the default branch changed
					// nothing; other rows' exposure rates get no event from here.
					fireTableCellUpdated(rowIdx, colIdx);
				}
			} else {
				Logger.logger.warn(String.format("Skip setting %s(%s) at (%d,%d).", value, value != null ? value.getClass().getSimpleName() : "", rowIdx, colIdx));
			}
		}
	}

	/***
	 * テーブルセルの背景色を奇数・偶数行で変更します。
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		Logger.logger.trace(String.format("prepareRenderer(%s,%d,%d).", renderer, row, col));
		// super applies the renderer and its selection colours; the stripe is applied only to
		// unselected cells, so selection highlighting is kept.
		Component c = super.prepareRenderer(renderer, row, col);
		if(!isCellSelected(row, col)) {
	        // Parity uses the view row, so stripes stay alternating after sorting: rows 0 and 2
	        // get bgColorEven, and row 1 gets bgColorOdd.
	        if((row % 2) == 0) {
	            c.setBackground(this.bgColorEven);
	        } else {
	            c.setBackground(this.bgColorOdd);
	        }
		}
		return c;
	}

	/***
	 * テーブルセルの値をエディタに設定します。
	 */
	public Component prepareEditor(TableCellEditor editor, int row, int col) {
		Logger.logger.trace(String.format("prepareEditor(%s,%d,%d).", editor, row, col));
		// After super has loaded the editor, the field text is replaced with a plain form of the
		// model value. stripTrailingZeros followed by toPlainString avoids exponent notation; for
		// example, 1.50E+3 becomes "1500".
		Component c = super.prepareEditor(editor, row, col);
		switch(col) {
		case 0:/*rowNumChar*/
		case 1:/*symbol*/
		case 2:/*secName*/
			break;
		case 3:/*quantity*/
			if(c instanceof JTextField) {
				JTextField tf = (JTextField)c;
				TableModel model = this.getModel();
				Object value = model.getValueAt(row, col);
				if(value instanceof BigDecimal) {
					BigDecimal bd = (BigDecimal)value;
					tf.setText(bd.stripTrailingZeros().toPlainString());
				} else if(value instanceof Long) {
					Long l = (Long)value;
					tf.setText(l.toString());
				} else if(value instanceof Number) {
					Number nmb = (Number)value;
					// A non-Long Number is truncated to a whole number for display here.
					Long l = nmb.longValue();
					tf.setText(l.toString());
				} else if(value instanceof String) {
					String s = (String)value;
					tf.setText(s);
				}
			}
			break;
		case 4:/*bookPrice*/
			if(c instanceof JTextField) {
				JTextField tf = (JTextField)c;
				TableModel model = this.getModel();
				Object value = model.getValueAt(row, col);
				if(value instanceof BigDecimal) {
					BigDecimal bd = (BigDecimal)value;
					tf.setText(bd.stripTrailingZeros().toPlainString());
				} else if(value instanceof Long) {
					Long l = (Long)value;
					tf.setText(l.toString());
				} else if(value instanceof Number) {
					Number nmb = (Number)value;
					Long l = nmb.longValue();
					tf.setText(l.toString());
				} else if(value instanceof String) {
					String s = (String)value;
					tf.setText(s);
				}
			}
			break;
		case 5:/*marketPrice*/
		case 6:/*amount*/
		case 7:/*profitLoss*/
		case 8:/*exposureRate*/
			break;
		case 9:/*targetRate*/
			if(c instanceof JTextComponent) {
				JTextComponent tc = (JTextComponent)c;
				TableModel model = this.getModel();
				Object value = model.getValueAt(row, col);
				if(value instanceof BigDecimal) {
					BigDecimal bd = (BigDecimal)value;
					// Stored fractions are shown as percents, so 0.125 becomes "12.5";
					// setValueAt's string branch divides by 100 again on commit.
					bd = bd.movePointRight(2); // value -> %
					tc.setText(bd.stripTrailingZeros().toPlainString());
				} else if(value instanceof Number) {
					Number nmb = (Number)value;
					BigDecimal bd = BigDecimal.valueOf(nmb.doubleValue());
					bd = bd.movePointRight(2); // value -> %
					tc.setText(bd.stripTrailingZeros().toPlainString());
				} else if(value instanceof String) {
					String s = (String)value;
					BigDecimal bd = BigDecimal.valueOf(Double.valueOf(s));
					bd = bd.movePointRight(2); // value -> %
					tc.setText(bd.stripTrailingZeros().toPlainString());
				}
			}
			break;
		default:
			Logger.logger.trace(String.format("Unexpected colIdx %d.", col));
			break;
		}
		return c;
	}

	/***
	 * 列ごとの属性を設定します。
	 */
	void initColumnAttrs(PercentTextField targetEntry) {
		// For each visible column, the renderer and editor classes are created through their
		// no-argument constructors. A failure is logged and the column keeps JTable's default.
		// Column i is matched to columnDefs[i], so this assumes the columns have not been
		// reordered yet.
		TableModel model = this.getModel();
		TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
		// Uses the table's column count, so the targetRate row is configured only when that column
		// is shown.
		final int columnCount = this.getColumnCount();
		for(int i = 0; i < columnCount; i++) {
			final TableColumn column = this.getColumnModel().getColumn(i);
			Object attr = columnDefs[i][3];
			if(attr != null && attr instanceof Class) {
				Class<?> classObj = (Class<?>)attr;
				try {
					final Object instance = classObj.newInstance();
					if(instance instanceof TableCellRenderer) {
						TableCellRenderer renderer = (TableCellRenderer)instance;
						column.setCellRenderer(renderer);
					}
				} catch (IllegalAccessException | InstantiationException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
					Logger.logger.warn(String.format("%s", ex));
				}

			}

			attr = columnDefs[i][4];
			if(attr != null && attr instanceof Class) {
				Class<?> classObj = (Class<?>)attr;
				try {
					final Object instance = classObj.newInstance();
					if(instance instanceof TableCellEditor) {
						TableCellEditor edtr = (TableCellEditor)instance;
						column.setCellEditor(edtr);
						if(i == 3 && edtr instanceof DefaultCellEditor) {
							DefaultCellEditor defEdtr = (DefaultCellEditor)edtr;
							Component c = defEdtr.getComponent();
							if(c instanceof JTextComponent) {
								JTextComponent tc = (JTextComponent)c;
								// The quantity editor's text field gets a RangeInputVerifier built
								// from zero, null and MAXIMUM_FRACTION_DIGITS; Swing consults an
								// InputVerifier when focus tries to leave the field.
								RangeInputVerifier verifier = new RangeInputVerifier(BigDecimal.ZERO, null, MAXIMUM_FRACTION_DIGITS);
								tc.setInputVerifier(verifier);
							}
						}
						if(i == 9 && edtr instanceof TargetRateTableCellEditor) {
							TargetRateTableCellEditor trEdtr = (TargetRateTableCellEditor)edtr;
							// The target rate editor gets the portfolio, the percent entry field
							// and the same shared positions list; this needs parentFrame to be set
							// first.
							trEdtr.setPortfolio(this.parentFrame.getPortfolio());
							trEdtr.setTargetEntry(targetEntry);
							trEdtr.setPositions(this.positions);
						}
					}
				} catch (IllegalAccessException | InstantiationException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
					Logger.logger.warn(String.format("%s", ex));
				}
			}

			Component comp;
			// The header width is measured with the header's default renderer on the column's
			// title.
			comp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, i);
			int headerWidth = comp.getPreferredSize().width;

			final Class<?> classObj = model.getColumnClass(i);
			// Uses the default renderer for the column class, not the custom renderer set above,
			// to measure the prototype; the preferred width is the larger of header and cell.
			final TableCellRenderer rd = this.getDefaultRenderer(classObj);
			comp = rd.getTableCellRendererComponent(this, columnDefs[i][2], false, false, 0, i);
			int cellWidth = comp.getPreferredSize().width;
			column.setPreferredWidth(Math.max(headerWidth, cellWidth));
		}
	}

	/***
	 * PositionTableクラスのコンストラクタです。
	 * @param pos -	銘柄リストへのリンク。
	 * @param even - 偶数行テーブルセルの背景色。
	 * @param odd - 奇数行テーブルセルの背景色。
	 */
	public PositionTable(ArrayList<Position> pos, boolean targetRate, Color even, Color odd) {
		// Stores the list reference without copying it; editable stays false and parentFrame null
		// until their setters are called.
		this.positions = pos;
		this.includesTargetRate = targetRate;
		this.bgColorEven = even;
		this.bgColorOdd = odd;
		// Set last because installing a model makes JTable build columns from getColumnCount,
		// which reads includesTargetRate.
		this.setModel(new PositionTableModel());
	}

	/***
	 * PositionTableクラスのコンストラクタです。
	 * @param pos -	銘柄リストへのリンク。
	 */
	public PositionTable(ArrayList<Position> pos, boolean targetRate) {
		// Uses the light grey and white default stripe colours.
		this(pos, targetRate, BG_COLOR_EVEN_DEF, BG_COLOR_ODD_DEF);
	}
}
