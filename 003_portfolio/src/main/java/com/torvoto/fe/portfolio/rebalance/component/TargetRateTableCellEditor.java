/*
 * Edits a position's target rate in a table and narrows the accepted upper limit each time editing
 * starts, so the new value cannot exceed the room left. It reads the portfolio's long and short
 * target sums, the positions' target rates and an optional overall target from a percent field. On
 * commit it rejects out-of-range text with an error dialog before letting DefaultCellEditor
 * finish. setPortfolio and setPositions must be called before the first edit, since both are
 * dereferenced when editing starts.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.rebalance.Rebalancer;
import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;
import com.torvoto.util.Logger;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class TargetRateTableCellEditor extends DefaultCellEditor implements RebalancerConstants {
	private static final long serialVersionUID = -3969507565377919338L;

	public static final BigDecimal RANGE_FROM_DEF = BigDecimal.ZERO;
	/**
	 * The default range is 0 to 100, in the same percent units as the text typed into the cell.
	 */
	public static final BigDecimal RANGE_TO_DEF = BigDecimal.ONE.movePointRight(2);

	/**
	 * rangeTo is overwritten every time editing starts, so the constructor's upper limit matters
	 * only before the first edit; rangeFrom stays fixed.
	 */
	protected BigDecimal rangeFrom;
	protected BigDecimal rangeTo;

	protected Portfolio portfolio;
	protected PercentTextField targetEntry;
	protected ArrayList<Position> positions;

	public TargetRateTableCellEditor(BigDecimal from, BigDecimal to) {
		super(new JTextField());
		this.rangeFrom = from;
		this.rangeTo = to;
	}

	public TargetRateTableCellEditor() {
		this(RANGE_FROM_DEF, RANGE_TO_DEF);
	}

	public void setPortfolio(Portfolio pf) {
		this.portfolio = pf;
	}

	public void setTargetEntry(PercentTextField ptf) {
		this.targetEntry = ptf;
	}

	public void setPositions(ArrayList<Position> poss) {
		this.positions = poss;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Logger.logger.debug(String.format("getTableCellEditorComponent() invoked." + "table=%s,value=%s,isSelected=%s,row=%d,column=%d.", table, value, isSelected, row, column));

		// ポートフォリオの両建て合計値を取得
		BigDecimal longTargetSum = this.portfolio.getLongTargetRateSum();
		BigDecimal shortTargetSum = this.portfolio.getShortTargetRateSum();

		// 自身の値を取得
		BigDecimal myself;
		if (value instanceof BigDecimal) {
			myself = (BigDecimal) value;
		} else if (value instanceof Number) {
			Number nmb = (Number) value;
			myself = BigDecimal.valueOf(nmb.doubleValue());
		} else if (value instanceof String) {
			String str = (String) value;
			// A String value must parse as a number, otherwise Double.valueOf throws
			// NumberFormatException here.
			myself = BigDecimal.valueOf(Double.valueOf(str));
		} else {
			myself = BigDecimal.ZERO;
		}

		// 採用可能な値の範囲の上端を計算
		BigDecimal rangeTo01 = BigDecimal.ONE.subtract(longTargetSum).subtract(shortTargetSum).add(myself).movePointRight(2);
		// 目標比率の合計値を算出
		BigDecimal targetSum = BigDecimal.ZERO;
		// Each position's target rate is added, including this cell's own, which is why myself is
		// added back below.
		for (Position pos : positions) {
			BigDecimal rate = pos.getTargetRate();
			targetSum = targetSum.add(rate);
		}
		// 入力域の画面表示値を取得
		BigDecimal bd;
		// Without a target field, or with a null or unrecognised value in it, only the
		// portfolio-wide limit applies.
		if (this.targetEntry != null) {
			Object obj = this.targetEntry.getValue();
			if (obj != null) {
				if (obj instanceof BigDecimal) {
					bd = (BigDecimal) obj;
				} else if (obj instanceof Number) {
					Number nmb = (Number) obj;
					bd = BigDecimal.valueOf(nmb.doubleValue());
				} else if (obj instanceof String) {
					String str = (String) obj;
					bd = BigDecimal.valueOf(Double.valueOf(str));
				} else {
					bd = null;
				}
			} else {
				bd = null;
			}
		} else {
			bd = null;
		}
		// 採用可能な値の範囲の上端を計算
		BigDecimal rangeTo02;
		if (bd != null) {
			// The same idea applies against the field's total. A target of 0.5, positions summing
			// to 0.4 and this cell at 0.1 give (0.5-0.4+0.1)*100 = 20.
			rangeTo02 = bd.subtract(targetSum).add(myself).movePointRight(2);
		} else {
			rangeTo02 = null;
		}

		// The smaller limit wins, so the entry must satisfy both.
		if ((rangeTo02 != null) && (rangeTo02.compareTo(rangeTo01) < 0)) {
			rangeTo = rangeTo02;
		} else {
			rangeTo = rangeTo01;
		}

		Component cmpnt = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		return cmpnt;
	}

	@Override
	public boolean stopCellEditing() {
		Logger.logger.debug(String.format("stopCellEditing() invoked." + " this=%s.", this));

		// getComponent returns the JTextField given to the superclass constructor, so this cast
		// holds.
		JTextField tf = (JTextField) this.getComponent();
		String txt = tf.getText();
		Logger.logger.debug(String.format("getText() returns %s.", txt));

		boolean rc;

		try {
			// Text is read in percent units: typing 15 against a limit of 20 passes.
			double valDbl = Double.valueOf(txt);
			BigDecimal valBd = BigDecimal.valueOf(valDbl);
			if (valBd != null) {
				if (valBd.compareTo(this.rangeFrom) < 0) {
					// 目標比率が範囲の下端未満
					String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
					String msgPtn = Rebalancer.messagesBundle.getString("rateNotInRangeMsg");
					// The message pattern receives the value, an opening bracket, both limits and
					// a closing bracket, in that order.
					JOptionPane.showMessageDialog(null, String.format(msgPtn, valBd, '[', this.rangeFrom, this.rangeTo, ']'), title, JOptionPane.ERROR_MESSAGE);
					rc = false;
				} else if (valBd.compareTo(this.rangeTo) > 0) {
					// 目標比率が範囲の上端を超過
					String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
					String msgPtn = Rebalancer.messagesBundle.getString("rateNotInRangeMsg");
					JOptionPane.showMessageDialog(null, String.format(msgPtn, valBd, '[', this.rangeFrom, this.rangeTo, ']'), title, JOptionPane.ERROR_MESSAGE);
					rc = false;
				} else {
					// 正常入力
					rc = true;
				}
			} else {
				rc = false;
			}
		} catch (NumberFormatException ex) {
			// 数値に変換出来ない場合は入力無効
			rc = false;
		}

		if (rc) {
			// Only valid input reaches the superclass, which ends editing. A false return keeps
			// the editor open so the user can correct the text.
			rc = super.stopCellEditing();
		}

		return rc;
	}

}
