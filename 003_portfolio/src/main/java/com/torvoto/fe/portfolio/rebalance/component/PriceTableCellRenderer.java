/*
 * Renders numeric table cells right-aligned with a fixed number of decimals. Negative numbers are
 * painted red and all other numbers black. Being abstract, the class is used through a subclass
 * that passes the decimal count to the constructor.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 価格専用レンダラ。
 */
public abstract class PriceTableCellRenderer extends DefaultTableCellRenderer implements RebalancerConstants {

	private static final long serialVersionUID = -5759512063238549058L;

	private static final Color POSITIVE_FG_COLOR = Color.BLACK;
	private static final Color NEGATIVE_FG_COLOR = Color.RED;

	private NumberFormat fmt;

	public PriceTableCellRenderer(int n) {
		super();
		this.fmt = NumberFormat.getNumberInstance();
		// Setting both the minimum and the maximum to n pads and rounds, so with n=2 the value 3.5
		// shows as 3.50 and 3.456 shows as 3.46.
		this.fmt.setMaximumFractionDigits(n);
		this.fmt.setMinimumFractionDigits(n);
		this.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	public void setValue(Object value) {
		Logger.logger.trace(String.format("setValue(%s(%s))", value, (value != null) ? value.getClass().getSimpleName() : ""));
		if (value != null) {
			if (value instanceof Number) {
				Number numb = (Number) value;
				// Only numbers get a colour here. Other objects show their toString text in the
				// colour already set, and null shows an empty cell.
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
