/*
 * Shows a list of orders in a Swing table. Quantity and price can be edited, and an amount column
 * is computed from them. Each column's heading key, value class, display-width value, renderer,
 * editor and editable flag come from one row of columnDefs. initColumnAttrs passes those rows to
 * TradeTable. The inner model has no copy of its own: it reads and writes the orders list that the
 * table holds. Edits change the Order objects in place, so anything else holding the same list
 * sees the new values.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Order;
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

/**
 * 注文テーブル
 */
public class OrderTable extends TradeTable
{
	/** serialVersionUID */
	private static final long serialVersionUID = 1868214209502071651L;

	/** カラム定義 ({@link Rebalancer#titlesBundle}のキー,カラム値クラス,表示幅,セル描画クラス,セル編集クラス,編集可否) */
	protected static Object[][] columnDefs = {
		{ "rowNumChar", Integer.class, Short.MAX_VALUE, CenterTableCellRenderer.class, null, false },
		{ "symbol",     String.class,  "銘柄コード", CenterTableCellRenderer.class, null, false },
		{ "secName",    String.class,  "最長・銘柄名", CenterTableCellRenderer.class, null, false },
		{ "buySellIndicator",String.class,  "売買区分", BuySellTableCellRenderer.class, null, false },
		{ "quantity",   BigDecimal.class, new BigDecimal(100000000,Portfolio.MATH_CONTEXT), QuantityTableCellRenderer.class, QuantityTableCellEditor.class, true },
		{ "assumedPrice",     BigDecimal.class,  new BigDecimal(100000000,Portfolio.MATH_CONTEXT), MarketPriceTableCellRenderer.class,PriceTableCellEditor.class, true },
		{ "assumedAmount", BigDecimal.class,  new BigDecimal(100000000,Portfolio.MATH_CONTEXT), AmountTableCellRenderer.class,null, false },
	};

	/** 親フレーム */
	private OrderFrame parentFrame;
	/** 注文 */
	private ArrayList<Order> orders;

	/**
	 * デストラクタ
	 */
	protected void finalize()
	{
		// This is the list passed to the constructor and returned by getOrders, so only the
		// reference is dropped; the other holders keep their orders.
		orders = null;
	}

	/**
	 * 注文のgetter
	 * @return 注文
	 */
	public ArrayList<Order> getOrders() { return orders; }

	/**
	 * 親フレームのsetter
	 * @param frame
	 */
	public void setParentFrame(OrderFrame frame) { parentFrame = frame; }

	/**
	 * 注文テーブルのモデル
	 */
	public class OrderTableModel extends AbstractTableModel
	{
		/** serialVersionUID */
		private static final long serialVersionUID = 335244237687834819L;

		//-------------------- javax.swing.table.TableModel

		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			// A null list is treated as empty, so the table shows zero rows instead of failing.
			return ((orders != null)? orders.size(): 0);
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			// The column count follows columnDefs alone, so adding a definition row adds a column;
			// getValueAt and setValueAt also need a matching case for it.
			return columnDefs.length;
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		public String getColumnName(int col)
		{
			// Each column's heading is looked up in the titles bundle using the key in element 0
			// of its definition row; any column past the definitions gets "?".
			if (col < columnDefs.length)
				return Rebalancer.titlesBundle.getString((String)columnDefs[col][0]);
			else
				return "?";
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		@SuppressWarnings("unchecked")
		public Class<?> getColumnClass(int col)
		{
			// Element 1 is stored as Object, so it is cast back to Class; the JTable uses this
			// class to choose default renderers and editors.
			if (col < columnDefs.length)
				return (Class<?>)columnDefs[col][1];
			else
				return Object.class;
		}

		/**
		 * @see javax.swing.table.TableModel#isCellEditable(int,int)
		 */
		public boolean isCellEditable(int row, int col)
		{
			// The starting true is always replaced: element 5 decides the result, and a null flag
			// or a column with no definition gives false. As defined, only quantity (4) and price
			// (5) can be edited.
			boolean editable = true;
			if (col < columnDefs.length)
			{
				Boolean flag = (Boolean)columnDefs[col][5];
				if (flag != null)
					editable = flag.booleanValue();
				else
					editable = false;
			}
			else
				editable = false;
			return editable;
		}

		/**
		 * @see javax.swing.table.TableModel#getValueAt(int,int)
		 */
		public Object getValueAt(int rowIdx, int colIdx)
		{
			Object value;
			// There are three fallbacks: null when there is no list, "" for a row past the list's
			// end, and "" for an unknown column.
			if (orders != null)
				if (rowIdx < orders.size())
				{
					Order ord = orders.get(rowIdx);
					switch (colIdx)
					{
						// The row number counts view positions, not model positions, so it stays
						// 1, 2, 3… down the screen after sorting; for example, model row 3 sorted
						// to the top shows 1.
						case 0: value = convertRowIndexToView(rowIdx)+1; break;
						case 1: value = ord.getSymbol(); break;
						case 2: value = ord.getSecurityName(); break;
						case 3: value = ord.getBuySell(); break;
						case 4: value = ord.getQuantity(); break;
						case 5: value = ord.getPrice(); break;
						// The amount is recomputed on every read rather than stored. For example,
						// quantity 200 times price 1500.5 gives 300100.0, which takes the larger
						// scale of the two factors.
						case 6:
							{
								BigDecimal qty = ord.getQuantity();
								BigDecimal price = ord.getPrice();
								value = qty.multiply(price);
							}
							break;
						default: value = "";
					}
				}
				else
					value = "";
			else
				value = null;
			// Every cell read is logged at trace level with the value and its simple class name,
			// which helps track what renderers receive.
			Logger.logger.trace(String.format(
				"getValueAt(%d,%d) returns %s(%s)",
				rowIdx,
				colIdx,
				value,
				(value != null)? value.getClass().getSimpleName(): ""));
			return value;
		}

		/**
		 * @see javax.swing.table.TableModel#setValueAt(Object,int,int)
		 */
		public void setValueAt(Object val, int rowIdx, int colIdx)
		{
			Logger.logger.trace(String.format(
				"setValueAt(%s(%s),%d,%d)",
				val,
				(val != null)? val.getClass().getSimpleName(): "",
				rowIdx,
				colIdx));
			
			// A null value is only logged with a warning, so the order keeps its old value.
			if (val != null)
			{
				if (rowIdx < orders.size())
				{
					Order ord = orders.get(rowIdx);
					switch (colIdx)
					{
						case 4: // Quantity
							{
								BigDecimal bd;
								// A Long converts exactly; other Numbers pass through double, so
								// Integer 300 becomes 300.0 (scale 1). A String is parsed as a
								// double, so "1.5" becomes 1.5, and an unparseable String leaves
								// bd null.
								if (val instanceof BigDecimal)
									bd = (BigDecimal)val;
								else if (val instanceof Long)
									bd = BigDecimal.valueOf(((Long)val).longValue());
								else if (val instanceof Number)
									bd = BigDecimal.valueOf(((Number)val).doubleValue());
								else if (val instanceof String)
									try
									{
										Double dbl = Double.valueOf((String)val);
										bd = BigDecimal.valueOf(dbl.doubleValue());
									}
									catch (NumberFormatException exception)
									{
										bd = null;
									}
								else
								{	
									bd = null;
									Logger.logger.warn(String.format(
										"Cannot set %s(%s) at (%d,%d).",
										val,
										(val != null)? val.getClass().getSimpleName(): "",
										rowIdx,
										colIdx));
								}
								// The order is only updated when a conversion succeeded, so bad
								// input leaves the previous quantity unchanged.
								if (bd != null)
									ord.setQuantity(bd);
							}
							break;
						case 5: // Price
							{
								BigDecimal bd;
								// Price uses the same conversion chain as quantity, so both
								// columns accept the same input types.
								if (val instanceof BigDecimal)
									bd = (BigDecimal)val;
								else
								if (val instanceof Long)
									bd = BigDecimal.valueOf(((Long)val).longValue());
								else
								if (val instanceof Number)
									bd = BigDecimal.valueOf(((Number)val).doubleValue());
								else
								if (val instanceof String)
									try
									{
										Double dbl = Double.valueOf((String)val);
										bd = BigDecimal.valueOf(dbl.doubleValue());
									}
									catch (NumberFormatException exception)
									{
										bd = null;
									}
								else
								{
									bd = null;
									Logger.logger.warn(String.format(
										"Cannot set %s(%s) at (%d,%d).",
										val,
										(val != null)? val.getClass().getSimpleName(): "",
										rowIdx,
										colIdx));
								}
								// As with quantity, a failed conversion leaves the previous price
								// in place.
								if (bd != null)
									ord.setPrice(bd);
							}
							break;
						// Only columns 4 and 5 are written; a write to any other column changes
						// nothing and is logged as a warning.
						default:
							Logger.logger.warn(String.format(
								"Unexpected colIdx(%d).",
								colIdx));
					}
					// This event is fired for every non-null write within the list, even when no
					// conversion happened, so the view repaints only the cell that was edited.
					fireTableCellUpdated(rowIdx,colIdx);
				} 
			}
			else
				Logger.logger.warn(String.format(
					"Skip setting %s(%s) at (%d,%d).",
					val,
					(val != null)? val.getClass().getSimpleName(): "",
					rowIdx,
					colIdx));
		}
	}

    /**
     * カラム属性の初期化
     */
    protected void initColumnAttrs() throws Exception { initColumnAttrs(OrderTable.columnDefs); }
    
	/**
	 * コンストラクタ
	 */
	public OrderTable(ArrayList<Order> ords, Color even, Color odd)
	{
		// The caller's list is stored as it is, not copied, so it is shared with getOrders and
		// with the model.
		orders = ords;
		bgColorEven = even;
		bgColorOdd = odd;
		// The model is installed last, so it only starts reading after orders and the row colours
		// are set.
		setModel(new OrderTableModel());
	}
	/**
	 * Builds the table with TradeTable's default colours for even and odd rows.
	 */
	public OrderTable(ArrayList<Order> ord) { this(ord,BG_COLOR_EVEN_DEF,BG_COLOR_ODD_DEF); }
}
