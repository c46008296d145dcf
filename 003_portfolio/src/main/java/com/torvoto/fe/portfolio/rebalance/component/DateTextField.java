/*
 * A JFormattedTextField whose value is converted to and from a Date by a DateFormatter; the three
 * constructors chain from no argument to a pattern string to a DateFormat.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * 日付入力のためのテキストフィールド
 */
public class DateTextField extends JFormattedTextField implements RebalancerConstants {

  private static final long serialVersionUID = -1713781018533633627L;


  /**
   * コンストラクター
   * @param fmt DateFormat形式のフォーマッター
   */
  public DateTextField(DateFormat fmt) {
    super();
    DateFormatter fmtr = new DateFormatter(fmt);
    // With a single formatter, the factory uses it for the display, edit and null states alike, so
    // the same pattern applies while typing.
    this.setFormatterFactory(new DefaultFormatterFactory(fmtr));
  }


  /**
   * コンストラクター
   * @param ptn SimpleDateFormat形式のパターン文字列
   */
  public DateTextField(String ptn) {
    this( new SimpleDateFormat(ptn));
  }


  /**
   * コンストラクター（デフォルト:"yyyy/MM/dd"）
   */
  public DateTextField() {
    this( "yyyy/MM/dd" );
  }


  /**
   * ファイナライザー
   */
  @Override
  protected void finalize() {
  }

}
