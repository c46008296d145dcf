/*
 * Base class for trade entry dialogs that holds their shared state: the parent TradeFrame, the
 * Securities, the position type, and a combo model. The combo model offers BUY and SELL for a long
 * position, or SELL_SHORT and BUY_BACK for a short one. createSouthPanel builds Add, Modify and
 * Cancel buttons that all report to the dialog's own actionPerformed. Nothing here creates
 * buySellCBModel or centerPanel, so a subclass must build them before setPositionType or
 * setBgColor is called.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class TradeDialog
extends JDialog implements ActionListener, FocusListener, RebalancerConstants {
	private static final long serialVersionUID = -5498319819516638302L;

	/**
	 * Shared insets of five pixels on every side, available to subclasses for layout.
	 */
	protected static final Insets insets = new Insets(5, 5, 5, 5);

	//
	// ---------------- BuySellCBModel ----------------
	//
	protected class BuySellCBModel implements ComboBoxModel<BuySellIndicator> {
		private PositionType positionType;
		private BuySellIndicator[] buySellList;
		private Vector<ListDataListener> listeners = new Vector<ListDataListener>();
		private Object selectedItem;

		/**
		 * Runs only on collection.
		 */
		@Override
		protected void finalize() {
			// Drops the list and listener references when the model is collected.
			buySellList = null;

			listeners.clear();
			listeners = null;
		}
	
		public void setPositionType(PositionType t) {
			positionType = t;

			// A null type makes this switch throw NullPointerException. Any type other than LONG
			// or SHORT leaves the list empty.
			switch (positionType) {
			case LONG:
				buySellList = buySellListForLong;
				break;
			case SHORT:
				buySellList = buySellListForShort;
				break;
			default:
				buySellList = null;
				break;
			}

			// A selection that is not in the new list is dropped, and the combo box is told that
			// the whole list changed.
			if (buySellList == null || !Arrays.asList(buySellList).contains(selectedItem)) {
				selectedItem = null;
			}
			// Indices of -1 mark the change as covering the whole list rather than a range.
			ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
			for (ListDataListener l : listeners) {
				l.contentsChanged(evt);
			}
		}
	
		@Override
		public int getSize() {
			int result;
	
			if (buySellList != null) {
				result = buySellList.length;
			} else {
				result = 0;
			}
	
			return result;
		}
	
		@Override
		public BuySellIndicator getElementAt(int index) {
			BuySellIndicator result;
	
			// Only the upper bound is checked. A negative index reaches the array directly.
			if (buySellList != null && index < buySellList.length) {
				result = buySellList[index];
			} else {
				result = null;
			}
	
			return result;
		}
		
		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(l);
		}
	
		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}
	
		// ComboBoxModel interface
	
		@Override
		public void setSelectedItem(Object anItem) {
			// Stores any item without checking it is in the current list and without notifying
			// listeners.
			selectedItem = anItem;
		}
	
		@Override
		public Object getSelectedItem() {
			return selectedItem;
		}
	}

	/**
	 * The array order is the order in which the choices appear in the combo box.
	 */
	protected static final BuySellIndicator[] buySellListForLong = {
			BuySellIndicator.BUY, BuySellIndicator.SELL
	};
	protected static final BuySellIndicator[] buySellListForShort = {
			BuySellIndicator.SELL_SHORT, BuySellIndicator.BUY_BACK
	};

	protected TradeFrame parentFrame;

	protected BuySellCBModel buySellCBModel;

	protected JButton addNewButton;
	protected JButton modifyButton;
	protected JButton cancelButton;

	protected JPanel centerPanel;

	protected Securities securities;
	protected PositionType positionType;

	public TradeDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public TradeFrame getParentFrame() {
		return parentFrame;
	}

	public void setParentFrame(TradeFrame p) {
		parentFrame = p;
	}

	public void setSecurities(Securities secs) {
		securities = secs;
	}

	public JButton getAddNewButton() {
		return addNewButton;
	}
	
	public JButton getModifyButton() {
		return modifyButton;
	}

	public PositionType getPositionType() {
		return positionType;
	}
	
	public void setPositionType(PositionType t) {
		positionType = t;
		// Keeps the dialog and the combo model in step. It throws if the subclass has not yet
		// created buySellCBModel.
		buySellCBModel.setPositionType(t);
	}

	protected JPanel createSouthPanel() {
		JPanel panel;
	
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
	
		// Each button reports to this dialog's actionPerformed and gets an Alt-key mnemonic: N for
		// Add, M for Modify and C for Cancel.
		addNewButton = new JButton(Rebalancer.labelsBundle.getString("addNew")); //$NON-NLS-1$
		addNewButton.setMnemonic(KeyEvent.VK_N);
		addNewButton.addActionListener(this);
		// Add and Modify start disabled, and only Cancel is enabled from the start.
		addNewButton.setEnabled(false);
		panel.add(addNewButton);
	
		modifyButton = new JButton(Rebalancer.labelsBundle.getString("modify")); //$NON-NLS-1$
		modifyButton.setMnemonic(KeyEvent.VK_M);
		modifyButton.addActionListener(this);
		modifyButton.setEnabled(false);
		panel.add(modifyButton);
	
		cancelButton = new JButton(Rebalancer.labelsBundle.getString("cancel")); //$NON-NLS-1$
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(this);
		cancelButton.setEnabled(true);
		panel.add(cancelButton);
	
		return panel;
	}

	/**
	 * 中央パネルの背景色を設定する。
	 * @param c background panel の背景色用 color
	 */
	public void setBgColor(Color c) {
		// Requires centerPanel, which the subclass builds, to exist already.
		centerPanel.setBackground(c);
	}

	/**
	 * Builds the components of the dialog.
	 */
	public abstract void init();

	/**
	 * Releases what init() built.
	 */
	public abstract void term();
}
