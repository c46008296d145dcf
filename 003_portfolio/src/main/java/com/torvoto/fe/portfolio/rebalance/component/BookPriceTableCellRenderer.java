/*
 * Price renderer whose scale argument is the BOOK_PRICE_SCALE constant; all rendering behaviour
 * comes from PriceTableCellRenderer.
 */
package com.torvoto.fe.portfolio.rebalance.component;

/**
 * 簿価単価表示のためのセル・レンダラー
 */
public class BookPriceTableCellRenderer extends PriceTableCellRenderer {

  private static final long serialVersionUID = 1839771543332961413L;


  /**
   * コンストラクター
   */
  public BookPriceTableCellRenderer() {
    super(BOOK_PRICE_SCALE);
  }
}
