/*
 * Edits rate cells with a plain JTextField, leaving parsing and commit to DefaultCellEditor
 * without any range check.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * 比率専用エディタ。
 */
public class RateTableCellEditor extends DefaultCellEditor implements RebalancerConstants {

	private static final long serialVersionUID = -3969507565377919338L;

	public RateTableCellEditor() {
		super(new JTextField());
	}

}
