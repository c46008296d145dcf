/*
 * Renders Date cells centred, formatted by one DateFormat shared by every cell this renderer
 * paints; other values use toString and null gives an empty cell.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 日付表示用のテーブル・セルレンダラー
 */
public class DateTableCellRenderer  extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 593423809367567530L;
  private static final String FMT_PTN = "yyyy/MM/dd";
  private DateFormat fmt;


  /**
   * コンストラクター
   * @param dtFmt 日時のフォーマット
   */
  public DateTableCellRenderer( DateFormat dtFmt) {
    super();
    this.fmt = dtFmt;
    this.setHorizontalAlignment(JLabel.CENTER);
  }

  /**
   * コンストラクター（デフォルト）
   */
  public DateTableCellRenderer() {
    // The default pattern yields a four-digit year and a zero-padded two-digit month and day,
    // separated by slashes.
    this(new SimpleDateFormat(FMT_PTN));
  }

  /**
   * チェック付きの値設定
   * @param value 設定する値
   */
  @Override
  public void setValue(Object value) {
    Logger.logger.trace(String.format("setValue(%s(%s))",
        value,
        value!=null ? value.getClass().getSimpleName() : ""));

    if (value != null) {
      // Any Date subclass takes this branch, including FormattedDate, whose own toString format is
      // bypassed in favour of the renderer's.
      if (value instanceof Date) {
        Date dt = (Date) value;
        String str = fmt.format(dt);
        this.setText(str);
      }else {
        String str = value.toString();
        this.setText(str);
      }
    }else {
      this.setText("");
    }
  }
}
