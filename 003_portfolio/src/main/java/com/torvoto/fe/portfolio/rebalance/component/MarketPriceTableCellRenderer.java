/*
 * Price renderer whose scale argument is the MARKET_PRICE_SCALE constant; all rendering behaviour
 * comes from PriceTableCellRenderer.
 */
package com.torvoto.fe.portfolio.rebalance.component;

/**
 * 市場価格を表すテーブルセルレンダラー
 */
public class MarketPriceTableCellRenderer extends PriceTableCellRenderer {

  private static final long serialVersionUID = -3305028789562244169L;

  /**
   * コンストラクター
   */
  public MarketPriceTableCellRenderer() {
    super(MARKET_PRICE_SCALE);
  }
}
