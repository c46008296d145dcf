/*
 * Edits quantity cells with a plain JTextField, relying on DefaultCellEditor's text-field
 * behaviour with no parsing or range check of its own.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * 数量専用エディタ。
 */
public class QuantityTableCellEditor extends DefaultCellEditor implements RebalancerConstants {

	private static final long serialVersionUID = -6601199771151415636L;

	public QuantityTableCellEditor() {
		super(new JTextField());
	}

}
