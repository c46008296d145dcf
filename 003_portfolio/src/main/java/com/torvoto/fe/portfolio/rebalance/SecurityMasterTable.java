/*
 * Shows a Securities collection in a JTable, one row per Security in its array list, with the
 * columns laid out by the static columnDefs table. The inner model reads Security fields by column
 * index and, on edit, converts the incoming value to the type the Security setter takes before
 * firing a cell update. The constructor installs the model. After that, initColumnAttrs attaches
 * each column's renderer and editor and sizes the column. prepareRenderer stripes unselected rows.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.fe.portfolio.rebalance.component.CenterTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.DateTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.DateTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.fe.portfolio.rebalance.component.MarketPriceTableCellRenderer;
import com.torvoto.fe.portfolio.rebalance.component.PriceTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.QuantityTableCellEditor;
import com.torvoto.fe.portfolio.rebalance.component.QuantityTableCellRenderer;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * 銘柄マスターを表示するためのテーブルクラス。
 */
public class SecurityMasterTable extends JTable implements RebalancerConstants {
	private static final long serialVersionUID = 1270065556105919643L;

	/**
	 * One row per model column, in the same order as the switch cases in getValueAt and
	 * setValueAt. The entries are: a key into titlesBundle for the header, the column class, a
	 * sample value whose rendered width sizes the column, a renderer class, an editor class, and
	 * the editable flag.
	 */
	private static final Object[][] columnDefs = {
		{
			"rowNumChar", // プロパティ名
			Integer.class, // データ型
			Short.MAX_VALUE, // 列の幅
			CenterTableCellRenderer.class, // 値の表示用レンダラ
			null, // 値編集用エディタ
			false // 編集可フラグ
		},
		{
			"asOfDate", // プロパティ名
			FormattedDate.class, // データ型
			new FormattedDate(new Date()), // 列の幅
			DateTableCellRenderer.class, // 値の表示用レンダラ
			DateTableCellEditor.class, // 値編集用エディタ
			true // 編集可フラグ
		},
		{
			"symbol", // プロパティ名
			String.class, // データ型
			"銘柄コード", // 列の幅
			CenterTableCellRenderer.class, // 値の表示用レンダラ
			null, // 値編集用エディタ
			false // 編集可フラグ
		},
		{
			"secName", // プロパティ名
			String.class, // データ型
			"最長・銘柄名", // 列の幅
			CenterTableCellRenderer.class, // 値の表示用レンダラ
			null, // 値編集用エディタ
			false // 編集可フラグ
		},
		{
			"lot", // プロパティ名
			Long.class, // データ型
			new Long(10000), // 列の幅
			QuantityTableCellRenderer.class, // 値の表示用レンダラ
			QuantityTableCellEditor.class, // 値編集用エディタ
			false // 編集可フラグ
		},
		{
			"price", // プロパティ名
			BigDecimal.class,
			new BigDecimal(1000000., Portfolio.MATH_CONTEXT), // 列の幅
			MarketPriceTableCellRenderer.class, // 値の表示用レンダラ
			PriceTableCellEditor.class, // 値編集用エディタ
			true // 編集可フラグ
		},
	};

	// テーブルの行毎に背景色を変えるための color array
	private static Color[] colors = {Color.WHITE, new Color(0xe0, 0xe0, 0xe0)};

	// DateFormat for AsOfDate column editor.
	private DateFormat dateFmt = new SimpleDateFormat("yyyy/MM/dd");

	// Securities Object related to the SecurityMasterTable object.
	private Securities securities;

	public Securities getSecurities() {
		return securities;
	}

	/**
	 * SecurityMasterTableModel クラス
	 * 
	 * 銘柄マスターテーブル用のデータモデルクラス。
	 */
	public class SecurityMasterTableModel extends AbstractTableModel {
		private static final long serialVersionUID = -2525512802438360322L;

		@Override
		public int getRowCount() {
			// Zero rows when either the Securities object or its list is null.
			int result = 0;
			
			if (securities != null) {
				ArrayList<Security> securityList = securities.getSecurityArrayList();
				if (securityList != null)
					result = securityList.size();
			}
			
			return result;
		}

		@Override
		public int getColumnCount() {
			return columnDefs.length;
		}

		@Override
		public String getColumnName(int col) {
			// The header text is looked up in titlesBundle with the column's property key. An
			// index past columnDefs yields "?".
			if (col < columnDefs.length)
				return Rebalancer.titlesBundle.getString((String)columnDefs[col][0]);
			else
				return "?";
		}

		@Override
		public Class<?> getColumnClass(int col) {
			if (col < columnDefs.length)
				return (Class<?>)columnDefs[col][1];
			else
				return Object.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			boolean editable = false;

			if (col < columnDefs.length) {
				Boolean b = (Boolean)columnDefs[col][5];
				// A null flag counts as not editable, so only columns whose flag is true can be
				// edited.
				editable = b != null ? b : false;
			}

			return editable;
		}

		@Override
		public Object getValueAt(int rowIdx, int colIdx) {
			Object result;

			// A missing Securities object or list yields null, while a row past the end of the
			// list yields an empty string.
			if (securities != null) {
				ArrayList<Security> securityList = securities.getSecurityArrayList();
				if (securityList != null) {
					if (rowIdx < securityList.size()) {
						Security sec = securityList.get(rowIdx);
			
						switch (colIdx) {
							case 0: // rowNumChar
								// Shows the row's view position counting from one, so with no
								// sorter the first Security shows 1.
								result = convertRowIndexToView(rowIdx) + 1;
								break;
							case 1: // asOfDate
								result = sec.getAsOfDate();
								break;
							case 2: // symbol
								result = sec.getSymbol();
								break;
							case 3: // secName
								result = sec.getName();
								break;
							case 4: // Lot
								result = sec.getLot();
								break;
							case 5: // Price
								result = sec.getPrice();
								break;
							default:
								result = "";
								break;
						}
					} else {
						result = "";
					}
				} else {
					result = null;
				}
			} else {
				result = null;
			}
	
			return result;
		}

		@Override
		public void setValueAt(Object val, int rowIdx, int colIdx) {
			Logger.logger.trace(String.format("setValueAt(%s(%s),%d,%d).",
					val, ((val != null) ? val.getClass().getSimpleName() : ""),
					rowIdx, colIdx));
			// A null value is logged and ignored, so no Security field can be cleared by passing
			// null.
			if (val != null) {
				ArrayList<Security> securityList = securities.getSecurityArrayList();
				if (rowIdx < securityList.size()) {
					Security sec = securityList.get(rowIdx);
					switch (colIdx) {
						case 1: { // asOfDate
							FormattedDate dt;
							// Accepts a FormattedDate as is, wraps a Date, or parses a String as
							// yyyy/MM/dd. An unparseable string or any other type stores a null
							// date.
							if (val instanceof FormattedDate) {
								dt = (FormattedDate)val;
							} else if (val instanceof Date) {
								dt = new FormattedDate((Date)val);
							} else if (val instanceof String) {
								String str = (String)val;
								try {
									Date d = dateFmt.parse(str);
									dt = new FormattedDate(d);
								} catch (ParseException ex) {
									dt = null;
								}
							} else {
								dt = null;
							}
							sec.setAsOfDate(dt);
							break;
						}
						case 2: // symbol
							sec.setSymbol((String)val);
							break;
						case 3: { // secName
							sec.setName((String)val);
							break;
						}
						case 4: { // Lot
							Long l;
							// Other Number types are truncated through longValue. A String that is
							// not a whole number makes Long.valueOf throw NumberFormatException,
							// which is not caught here.
							if (val instanceof Long) {
								l = (Long)val;
							} else if (val instanceof Number) {
								Number nmb = (Number)val;
								l = nmb.longValue();
							} else if (val instanceof String) {
								l = Long.valueOf((String)val);
							} else {
								l = null;
							}
							sec.setLot(l);
							break;
						}
						case 5: { // Price
							BigDecimal bd;
							if (val instanceof BigDecimal) {
								bd = (BigDecimal)val;
							} else if (val instanceof Number) {
								Number nmb = (Number)val;
								bd = BigDecimal.valueOf(nmb.doubleValue());
							} else if (val instanceof String) {
								String str = (String)val;
								Double dbl = Double.valueOf(str);
								bd = BigDecimal.valueOf(dbl.doubleValue());
							} else {
								bd = null;
							}
							if (bd != null) {
								// Prices are kept at two decimals with half-even rounding, so
								// 10.125 becomes 10.12 and 10.135 becomes 10.14.
								bd = bd.setScale(2, RoundingMode.HALF_EVEN);
							}
							sec.setPrice(bd);
							break;
						}
						default:
							// unexpected column index.
							Logger.logger.debug(String.format("Unexpected colIdx(%d).", colIdx));
							break;
					}
					// Tells the table to repaint the edited cell. This also runs after an
					// unexpected column index, where nothing was changed.
					fireTableCellUpdated(rowIdx, colIdx);
				} else {
					// should never happen.
					Logger.logger.warn(String.format("rowIdx(%d) >= array size(%d).", rowIdx, securityList.size()));
				}
			} else {
				// should never happen
				Logger.logger.warn(String.format("row=%d, col=%d, value is null. Skipping.", rowIdx, colIdx));
			}
		}
	}

	/**
	 * row 毎に異なる背景色を使えるようにする。
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		// super applies the renderer and sets selection colors. Only unselected cells are
		// overridden, so selection highlighting still shows.
		Component c = super.prepareRenderer(renderer, row, col);

		if (!isCellSelected(row, col)) {
			// Alternates by view row: even rows are white and odd rows light gray.
			int idx = row % colors.length;
			c.setBackground(colors[idx]);
		}

		return c;
	}

	/**
	 * Must run after the model is installed, because it walks the table's columns. It indexes
	 * columnDefs by column position i. A renderer or editor that fails to instantiate is logged,
	 * and the column keeps the table default.
	 */
	public void initColumnAttrs() {
		TableModel model = getModel();
		TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();

		int columnCount = getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			TableColumn column = getColumnModel().getColumn(i);

			// renderer
			Object rndr = columnDefs[i][3];
			if (rndr != null && rndr instanceof Class<?>) {
				Class<?> classObj = (Class<?>)rndr;
				try {
					// newInstance needs an accessible no-argument constructor. An object that is
					// not a TableCellRenderer is silently ignored.
					Object rndr2 = classObj.newInstance();
					if (rndr2 instanceof TableCellRenderer) {
						TableCellRenderer renderer = (TableCellRenderer)rndr2;
						column.setCellRenderer(renderer);
					}
				} catch (IllegalAccessException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
				} catch (InstantiationException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
				}
			}

			// editor
			Object edtr = columnDefs[i][4];
			if (edtr != null && edtr instanceof Class<?>) {
				Class<?> classObj = (Class<?>)edtr;
				try {
					// Same reflective creation as for renderers. Columns whose editor entry is
					// null keep the table's default editor.
					Object edtr2 = classObj.newInstance();
					if (edtr2 instanceof TableCellEditor) {
						TableCellEditor editor = (TableCellEditor)edtr2;
						column.setCellEditor(editor);
					}
				} catch (IllegalAccessException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
				} catch (InstantiationException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
				}
			}

			// Measures the header text with the header's own default renderer at row zero.
			Component comp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(),
					false, false, 0, i);
			int headerWidth = comp.getPreferredSize().width;
			Class<?> classObj = model.getColumnClass(i);
			// The sample value is measured with the table's default renderer for the column class,
			// not the custom renderer set above. For example, Short.MAX_VALUE sizes the row-number
			// column for five-digit numbers.
			TableCellRenderer rd = this.getDefaultRenderer(classObj);
			comp = rd.getTableCellRendererComponent(this, columnDefs[i][2],
					false, false, 0, i);
			int cellWidth = comp.getPreferredSize().width;
			// The column gets whichever width is larger, header or sample cell.
			column.setPreferredWidth(Math.max(headerWidth, cellWidth));
		}
	}


	/**
	 * 
	 * @param secs Securities collection
	 */
	public SecurityMasterTable(Securities secs) {
		// The model reads the outer securities field directly, so it is set before the model is
		// installed and the rows are available at once.
		securities = secs;

		// テーブルデータモデルのセット
		setModel(new SecurityMasterTableModel());
	}
}
