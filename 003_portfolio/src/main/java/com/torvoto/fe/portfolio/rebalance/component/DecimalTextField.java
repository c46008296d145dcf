/*
 * A JFormattedTextField for decimal numbers with a fixed number of fraction digits, whose text
 * colour follows the sign of the value last passed to setValue. The constructors chain down to the
 * three-argument one, which stores the digit count and colours and installs a NumberFormatter.
 * setValue then turns any Number into a BigDecimal, picks the colour and hands the result to the
 * standard value handling.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.util.Logger;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * 指定した桁数の小数フィールドを作成するための、拡張版 JFormattedTextField。
 */
public class DecimalTextField extends JFormattedTextField {

  private static final long serialVersionUID = -2580879520735710495L;
  private static final Color POSITIVE_FG_COLOR_DEF = Color.BLACK;
  private static final Color NEGATIVE_FG_COLOR_DEF = Color.RED;
  private int numOfFractionalDigits;
  private Color positiveColor;
  private Color negativeColor;

  /**
   * コンストラクタ
   * @param fraction 小数点以下の桁数
   * @param positive 正の値を表す文字色
   * @param negative 負の値を表す文字色
   */
  public DecimalTextField(
      int fraction,
      Color positive,
      Color negative) {
    super();
    this.numOfFractionalDigits = fraction;
    this.positiveColor = positive;
    this.negativeColor = negative;
    NumberFormat fmt = NumberFormat.getNumberInstance();
    fmt.setMaximumFractionDigits(numOfFractionalDigits);
    // Equal minimum and maximum make every value show exactly this many digits: with 2, a value of
    // 3 appears as 3.00.
    fmt.setMinimumFractionDigits(numOfFractionalDigits);
    NumberFormatter fmtr = new NumberFormatter(fmt);
    DefaultFormatterFactory factory = new DefaultFormatterFactory(fmtr);
    this.setFormatterFactory(factory);
    this.setHorizontalAlignment(SwingConstants.RIGHT);
  }

  /**
   * コンストラクタ（横幅の指定付き）
   * @param fraction 小数点以下の桁数
   * @param positive 正の値を表す文字色
   * @param negative 負の値を表す文字色
   * @param cols　横幅の文字数
   */
  public DecimalTextField(
      int fraction,
      Color positive,
      Color negative,
      int cols) {
    this(fraction, positive, negative);
    this.setColumns(cols);
  }


  /**
   * コンストラクタ（表示色は、デフォルトの黒（正）、赤（負）になる。）
   * @param fraction 小数点以下の桁数
   */
  public DecimalTextField(
      int fraction) {
    this(fraction,
        POSITIVE_FG_COLOR_DEF,
        NEGATIVE_FG_COLOR_DEF);
  }


  /**
   * コンストラクタ（表示色は、デフォルトの黒（正）、赤（負）になる。ただし横幅を指定）
   * @param fraction 小数点以下の桁数
   * @param cols 横幅文字
   */
  public DecimalTextField(
      int fraction,
      int cols) {
    this(fraction);

    this.setColumns(cols);
  }

  /**
   * ファイナライザー
   */
  @Override
  protected void finalize() {
  }

  /**
   * テキストフィールド内の値を設定する。
   * @param value データ
   */
  @Override
  public void setValue(Object value) {
    Logger.logger.trace(String.format("setValue(%s(%s))",
        value,
        value!=null? value.getClass().getSimpleName() : ""));
    if (value != null) {
      BigDecimal bd;
      if (value instanceof BigDecimal) {
        bd = (BigDecimal)value;
        // Only the sign of a BigDecimal is inspected; the value itself is passed on unchanged,
        // with its scale intact.
        if (bd.compareTo(BigDecimal.ZERO) <0) {
          this.setForeground(this.negativeColor);
        }else {
          this.setForeground(this.positiveColor);
        }
      }else if (value instanceof Number) {
        Number nmb = (Number)value;
        double dblVal = nmb.doubleValue();
        if (dblVal < 0) {
          this.setForeground(this.negativeColor);
        }else {
          this.setForeground(this.positiveColor);
        }
        // Other Number types go through double, so an Integer -5 becomes the BigDecimal -5.0 and
        // is painted in the negative colour; BigDecimal.valueOf builds it from the double's
        // decimal string.
        bd = BigDecimal.valueOf(dblVal);

      }else {
        // A non-numeric value is replaced by null, which leaves the field without a value and its
        // colour unchanged.
        bd = null;
      }
      super.setValue(bd);
    }else {
      // Null also leaves the colour from the previous value in place.
      super.setValue(value);
    }


  }
}
