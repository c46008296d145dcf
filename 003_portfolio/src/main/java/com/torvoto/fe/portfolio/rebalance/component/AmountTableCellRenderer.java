/*
 * Renders numeric table cells right-aligned with a fixed number of fraction digits, painting
 * negatives red and other numbers black; non-numbers fall back to toString and null gives an empty
 * cell.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;
import com.torvoto.util.Logger;

import java.awt.Color;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 金額を表示するためのテーブル・セルレンダラー
 */
public class AmountTableCellRenderer  extends DefaultTableCellRenderer implements RebalancerConstants {

  private static final long serialVersionUID = -1012984864522865034L;
  private static final Color POSITIVE_FG_COLOR = Color.BLACK;
  private static final Color NEGATIVE_FG_COLOR = Color.RED;
  NumberFormat fmt;

  /**
   * コンストラクター
   * @param fDigits 小数点以下の桁数
   */
  public AmountTableCellRenderer(int fDigits) {
    super();
    // Minimum and maximum fraction digits are both fDigits, so every number shows exactly that
    // many: with 2, -1234.5 becomes -1,234.50 under a locale using comma grouping.
    fmt = NumberFormat.getNumberInstance();
    fmt.setMaximumFractionDigits(fDigits);
    fmt.setMinimumFractionDigits(fDigits);
    this.setHorizontalAlignment(SwingConstants.RIGHT);
  }

  /**
   * コンストラクター（デフォルト：小数点以下4桁）
   */
  public AmountTableCellRenderer() {
    // The no-argument form takes its digit count from the AMOUNT_SCALE constant.
    this(AMOUNT_SCALE);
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
      if (value instanceof Number) {
        Number numb = (Number) value;
        // The sign test uses floatValue, so zero counts as positive and is painted black.
        if (numb.floatValue() < 0) {
          this.setForeground(NEGATIVE_FG_COLOR);
        }else {
          this.setForeground(POSITIVE_FG_COLOR);
        }
        this.setText( fmt.format(value) );
      }else {
        this.setText( value.toString() );
      }
    }else {
      this.setText("");
    }
  }

}
