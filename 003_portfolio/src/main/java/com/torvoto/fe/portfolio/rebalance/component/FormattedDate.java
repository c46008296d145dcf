package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日付データで指定したフォーマットをつけて表示するためのデータ形式
 */
public class FormattedDate extends Date implements RebalancerConstants {

  private static final long serialVersionUID = 1063094298635477070L;
  private DateFormat dtFmt;

  /**
   * コンストラクター
   * @param fmt 日付フォーマット
   */
  public FormattedDate(DateFormat fmt) {
    // With only a format given, the date is the current time, as with new Date().
    this.dtFmt = fmt;
  }


  /**
   * コンストラクター
   * @param dt 設定する日付
   * @param fmt 日付フォーマット
   */
  public FormattedDate(Date dt, DateFormat fmt) {
    this.dtFmt = fmt;
    // dt must not be null. Only its time value is taken, so later changes to dt do not affect this
    // object.
    this.setTime(dt.getTime());
  }

  /**
   * コンストラクター
   * @param ptn 日付パターン文字列
   */
  public FormattedDate(String ptn) {
    this(new SimpleDateFormat(ptn));
  }


  /**
   * コンストラクター
   * @param dt 設定する日付
   * @param ptn 日付パターン文字列
   */
  public FormattedDate(Date dt, String ptn) {
    this.dtFmt = new SimpleDateFormat(ptn);
    this.setTime(dt.getTime());
  }

  /**
   * コンストラクター（デフォルトのパターン文字列"yyyy/MM/dd"）
   * @param dt 設定する日付
   */
  public FormattedDate(Date dt) {
    this.dtFmt = new SimpleDateFormat("yyyy/MM/dd");
    this.setTime(dt.getTime());
  }

  /**
   * コンストラクター(デフォルトのパターン文字列"yyyy/MM/dd"）
   */
  public FormattedDate() {
    this("yyyy/MM/dd");
  }


  /**
   * フォーマットにより、日付データを文字列に変化する。
   * @return フォーマット後の日付文字列
   */
  @Override
  public String toString() {
    // Components that show values through toString() print the formatted date. equals and hashCode
    // still come from Date and ignore the format.
    String rv = dtFmt.format(this);
    return rv;
  }
}
