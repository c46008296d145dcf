/*
 * A JFormattedTextField that shows its numeric value as a percentage with n fraction digits and
 * switches to a different formatter while the field is being edited.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * パーセント表示のテキストフィールドを提供する。
 */
public class PercentTextField extends JFormattedTextField {

  private static final long serialVersionUID = 8362924057867856840L;
  private int numOfFractionDigits;

  /**
   * コンストラクター
   * @param n パーセント表示した際の小数点以下の桁数
   */
  public PercentTextField(int n) {
    super();
    this.numOfFractionDigits = n;
    this.setHorizontalAlignment(SwingConstants.RIGHT);
    NumberFormat dispFmt = NumberFormat.getPercentInstance();
    dispFmt.setMinimumFractionDigits(this.numOfFractionDigits);
    dispFmt.setMaximumFractionDigits(this.numOfFractionDigits);
    NumberFormat editFmt = NumberFormat.getNumberInstance();
    editFmt.setMinimumFractionDigits(this.numOfFractionDigits);
    editFmt.setMaximumFractionDigits(this.numOfFractionDigits);
    // DefaultFormatterFactory takes the default, display and edit formatters in that order.
    // Outside editing, a value of 0.1234 with n = 2 shows as 12.34% in a typical locale, while
    // editing uses a ShiftedNumberFormatter built with 2 and the plain number format.
    DefaultFormatterFactory factory = new DefaultFormatterFactory(
        new NumberFormatter(dispFmt),
        new NumberFormatter(dispFmt),
        new ShiftedNumberFormatter(2, editFmt));
    this.setFormatterFactory(factory);
  }

  /**
   * コンストラクター
   * @param n パーセント表示した際の小数点以下の桁数
   * @param c カラム数
   */
  public PercentTextField(int n, int c) {
    this(n);
    this.setColumns(c);
  }
}
