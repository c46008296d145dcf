/*
 * Renders cells exactly like DefaultTableCellRenderer, except that the constructor sets the
 * horizontal alignment to centre once.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * テキストを中央揃えでテーブルセルに表示するためのセル・レンダラー
 */
public class CenterTableCellRenderer extends DefaultTableCellRenderer {

  private static final long serialVersionUID = -5759512063238549058L;

  /**
   * コンストラクター
   */
  public CenterTableCellRenderer() {
    super();
    this.setHorizontalAlignment(SwingConstants.CENTER);
  }
}
