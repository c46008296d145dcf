/*
 * Displays quantity cells right-aligned with a fixed number of decimals, colouring negatives red
 * and zero or positives black. The no-argument constructor takes the decimal count from
 * QUANTITY_FLOATING_SCALE.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 数量(小数点以下４桁)専用レンダラ。
 */
public class QuantityTableCellRenderer extends DefaultTableCellRenderer implements RebalancerConstants {

	private static final long serialVersionUID = -2304427398133390805L;

	private static final Color POSITIVE_FG_COLOR = Color.BLACK;
	private static final Color NEGATIVE_FG_COLOR = Color.RED;

    /**
     * The formatter is built once in the constructor and reused for every cell this renderer
     * paints.
     */
    NumberFormat fmt;

	public QuantityTableCellRenderer(int fDigits) {
		super();
		this.fmt = NumberFormat.getNumberInstance();
		this.fmt.setMaximumFractionDigits(fDigits);
		this.fmt.setMinimumFractionDigits(fDigits);
		this.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public QuantityTableCellRenderer() {
		this(QUANTITY_FLOATING_SCALE);
	}

	@Override
	public void setValue(Object value) {
		Logger.logger.trace(String.format("setValue(%s(%s))", value, (value != null) ? value.getClass().getSimpleName() : ""));
		if (value != null) {
			if (value instanceof Number) {
				Number numb = (Number) value;
				// Zero counts as non-negative and shows black. Null gives an empty cell, and a
				// non-number gives its toString text unformatted.
				if (numb.floatValue() < 0) {
					this.setForeground(NEGATIVE_FG_COLOR);
				} else {
					this.setForeground(POSITIVE_FG_COLOR);
				}
				this.setText(this.fmt.format(value));
			} else {
				this.setText(value.toString());
			}
		} else {
			this.setText("");
		}
	}

}
