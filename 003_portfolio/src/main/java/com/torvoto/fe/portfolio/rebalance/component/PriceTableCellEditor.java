/*
 * Edits price cells through DefaultCellEditor wrapped around a plain JTextField, so the value it
 * returns after editing is the typed text, with no numeric parsing here.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * 単価を編集できるようにするためのテーブル・セルエディター
 */
public class PriceTableCellEditor extends DefaultCellEditor implements RebalancerConstants{

  private static final long serialVersionUID = 6153655947208948507L;

  /**
   * コンストラクター
   */
  public PriceTableCellEditor() {
    super(new JTextField());
  }
}
