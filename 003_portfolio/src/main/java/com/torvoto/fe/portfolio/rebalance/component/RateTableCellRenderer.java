/*
 * Renders rate cells as right-aligned percentages with a fixed number of decimals, red for
 * negative values and black otherwise. The default decimal count comes from RATE_PERCENT_SCALE.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 比率(小数点以下２桁)専用レンダラ。
 */
public class RateTableCellRenderer extends DefaultTableCellRenderer implements RebalancerConstants {

	private static final long serialVersionUID = -5759512063238549058L;

	private static final Color POSITIVE_FG_COLOR = Color.BLACK;
	private static final Color NEGATIVE_FG_COLOR = Color.RED;

    NumberFormat fmt;

	public RateTableCellRenderer(int n) {
		super();
		// The percent instance multiplies by 100 before printing, so the cell value is a fraction:
		// with n=2, 0.125 shows as 12.50%.
		this.fmt = NumberFormat.getPercentInstance();
		this.fmt.setMaximumFractionDigits(n);
		this.fmt.setMinimumFractionDigits(n);
		this.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public RateTableCellRenderer() {
		this(RATE_PERCENT_SCALE);
	}

	@Override
	public void setValue(Object value) {
		Logger.logger.trace(String.format("setValue(%s(%s))", value, (value != null) ? value.getClass().getSimpleName() : ""));
		if (value != null) {
			if (value instanceof Number) {
				Number numb = (Number) value;
				// Only numbers get a colour. Null shows an empty cell, and any other object shows
				// its toString text without formatting.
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
