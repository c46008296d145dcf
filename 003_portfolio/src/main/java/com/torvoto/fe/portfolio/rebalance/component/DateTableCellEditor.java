/*
 * Edits a table cell in a plain JTextField through DefaultCellEditor, so the edited value comes
 * back as the field's text, not a parsed date.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * 日付読み込み用のテーブルセル・エディター
 */
public class DateTableCellEditor extends DefaultCellEditor {

  private static final long serialVersionUID = 3384450368569991828L;

  /**
   * コンストラクター
   */
  public DateTableCellEditor() {
    super(new JTextField());
  }

}
