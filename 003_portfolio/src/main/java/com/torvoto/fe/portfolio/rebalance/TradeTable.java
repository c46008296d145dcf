/*
 * A JTable base that stripes unselected rows with alternating background colors, puts numeric
 * values into text editors as plain strings, and sets each column's renderer, editor and preferred
 * width from a row of a column-definition table. Subclasses implement initColumnAttrs() and can
 * pass their definitions to initColumnAttrs(Object[][]).
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public abstract class TradeTable extends JTable implements RebalancerConstants {

	private static final long serialVersionUID = -5882261940769722117L;

	/**
	 * Nothing in this class assigns these defaults to bgColorEven or bgColorOdd; the stripes use
	 * whatever the setters store.
	 */
	protected static Color BG_COLOR_EVEN_DEF = new Color(224, 224, 224);
	protected static Color BG_COLOR_ODD_DEF = Color.WHITE;

	protected Color bgColorEven;
	protected Color bgColorOdd;

	public void setBgColorEven(Color c) {
		bgColorEven = c;
	}

	public void setBgColorOdd(Color c) {
		bgColorOdd = c;
	}

	/**
	 * Row 0 counts as even. Selected cells keep the renderer's selection color because the stripe
	 * is applied only to unselected ones.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		Logger.logger.trace(String.format("prepareRenderer(%s,%d,%d).", renderer, row, col));
		Component c = super.prepareRenderer(renderer, row, col);
		if (!isCellSelected(row, col)) {
			if (row % 2 == 0) {
				c.setBackground(bgColorEven);
			} else {
				c.setBackground(bgColorOdd);
			}
		}
		return c;
	}

	/**
	 * Replaces the editor's text with a plain form of the cell value. Example: BigDecimal 12.500
	 * becomes "12.5" and 1E+3 becomes "1000". Long is tested before the general Number case. Other
	 * value types leave the editor's text as it was, and editors that are not text components are
	 * returned untouched.
	 */
	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int col) {
		Component c = super.prepareEditor(editor, row, col);
        Component rv;
		if (col < getColumnCount() && isCellEditable(row, col)) {
			Object val = getValueAt(row, col);
			if (c instanceof JTextComponent) {
				JTextComponent tc = (JTextComponent) c;
				if (val instanceof BigDecimal) {
					BigDecimal bd = (BigDecimal) val;
					tc.setText(bd.stripTrailingZeros().toPlainString());
				} else if (val instanceof Long) {
					Long l = (Long) val;
					tc.setText(l.toString());
				} else if (val instanceof Number) {
					// A Double such as 1.5 keeps its fraction.
					Number nmb = (Number) val;
					tc.setText(BigDecimal.valueOf(nmb.doubleValue()).stripTrailingZeros().toPlainString());
				} else if (val instanceof String) {
					String s = (String) val;
					tc.setText(s);
				}
                rv = tc;
			} else {
                rv = c;
            }
		} else {
            rv = c;
        }
		return rv;
	}

	/**
	 * Row i of columnDefs describes column i. Entry 2 is a sample value used for width, entry 3 is
	 * a renderer class and entry 4 is an editor class. Each row needs at least five entries. A
	 * class must have an accessible no-argument constructor; a failure is logged and rethrown,
	 * which stops setup for the remaining columns. A class that is not a renderer or editor is
	 * ignored.
	 */
	protected void initColumnAttrs(Object[][] columnDefs) throws IllegalAccessException, InstantiationException {
		TableModel model = this.getModel();
		TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
		int columnCount = getColumnCount();
		for (int i = 0; i < columnCount; ++i) {
			TableColumn column = this.getColumnModel().getColumn(i);
			Object obj;
			obj = columnDefs[i][3];
			if (obj != null && obj instanceof java.lang.Class) {
				Class<?> classObj = (Class<?>) obj;
				try {
					Object obj2 = classObj.newInstance();
					if (obj2 instanceof TableCellRenderer) {
						TableCellRenderer renderer = (TableCellRenderer) obj2;
						column.setCellRenderer(renderer);
					}
				} catch (IllegalAccessException | InstantiationException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
					Logger.logger.warn(String.format("%s", ex));
					throw ex;
				}
			}

			obj = columnDefs[i][4];
			if (obj != null && obj instanceof java.lang.Class) {
				Class<?> classObj = (Class<?>) obj;
				try {
					Object obj2 = classObj.newInstance();
					if (obj2 instanceof TableCellEditor) {
						TableCellEditor edtr = (TableCellEditor) obj2;
						column.setCellEditor(edtr);
					}
				} catch (IllegalAccessException | InstantiationException ex) {
					Logger.logger.warn(String.format("Failed to create an instance of %s.", classObj.getSimpleName()));
					Logger.logger.warn(String.format("%s", ex));
					throw ex;
				}
			}

			Component comp;
			TableCellRenderer rd;

			// The preferred width is the larger of the header width and the width of the sample
			// value. For example, a header of 80 px and a sample of 120 px give 120. The sample is
			// measured with the default renderer for the model's column class, not with the custom
			// renderer set above.
			comp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, i);
			int headerWidth = comp.getPreferredSize().width;

			Class<?> classObj;
			classObj = model.getColumnClass(i);
			rd = this.getDefaultRenderer(classObj);
			comp = rd.getTableCellRendererComponent(this, columnDefs[i][2], false, false, 0, i);
			int cellWidth = comp.getPreferredSize().width;

			column.setPreferredWidth(Math.max(headerWidth, cellWidth));
		}
	}

	/**
	 * Sets up the renderers, editors and widths of the columns of the subclass.
	 */
	protected abstract void initColumnAttrs() throws Exception;
}
