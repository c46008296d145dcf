/*
 * Shows each cell value's toString centred in its column, logging every value and its type at
 * trace level; a null value clears the text.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.util.Logger;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 売買区分を表す文字列を表示するためのテーブルセル・レンダラー。
 */
public class BuySellTableCellRenderer  extends DefaultTableCellRenderer  {

  private static final long serialVersionUID = 3447821438450969398L;

  /**
   * コンストラクター
   */
  public BuySellTableCellRenderer() {
    super();
    this.setHorizontalAlignment(SwingConstants.CENTER);
  }

  /**
   * チェック付きの値設定
   * @param value 設定する値
   */
  @Override
  public void setValue(Object value) {
    Logger.logger.trace(String.format("setValue(%s(%s))",
        value,
        value!=null? value.getClass().getSimpleName() : ""));
    if (value != null) {
      String str = value.toString();
      this.setText( str );
    }else {
      // Null gives null text, which the label shows as an empty cell; the toString branch never
      // receives null.
      this.setText( null );
    }
  }
}
