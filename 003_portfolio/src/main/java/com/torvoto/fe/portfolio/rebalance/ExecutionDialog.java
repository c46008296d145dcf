package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.Execution;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.fe.portfolio.rebalance.component.DecimalTextField;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog for editing a single execution.
 */
public class ExecutionDialog extends TradeDialog {

	/**
	 * Serial version ID.
	 */
	private static final long serialVersionUID = 5575798617974803080L;

	/**
	 * Constructor.
	 */
	public ExecutionDialog(Frame owner, String title) {
		// Modal, so the setup methods return only after the dialog is hidden.
		super(owner, title, true);
	}

	/**
	 * The ExecutionTable to edit.
	 */
	private ExecutionTable executionTable;

	/**
	 * getter for executionTable.
	 * 
	 * @return the executionTable.
	 */
	public ExecutionTable getExecutionTable() {
		return executionTable;
	}

	/**
	 * setter for executionTable.
	 * 
	 * @param tbl
	 *            the executionTable to set
	 */
	public void setExecutionTable(ExecutionTable tbl) {
		executionTable = tbl;
	}

	/**
	 * This property is set when changing an existing Execution to the index of
	 * the Execution in the table.
	 */
	private int tableRowIndex;

	/**
	 * setter for tableRowIndex.
	 * 
	 * @param idx
	 *            the tableRowIndex to set
	 */
	public void setTableRowIndex(int idx) {
		tableRowIndex = idx;
	}

	/**
	 * Creates center panel.
	 */
	private JPanel createCenterPanel() {

		JPanel panel = new JPanel();

		panel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.insets = insets;

		/*
		 * "Buy/Sell" row
		 */
		buySellCBModel = new BuySellCBModel();
		buySellCB = new JComboBox<BuySellIndicator>(buySellCBModel);
		JLabel buySellLbl = new JLabel(
				Rebalancer.titlesBundle.getString("buySell"));
		buySellLbl.setLabelFor(buySellCB);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		panel.add(buySellLbl, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.weighty = 0;
		panel.add(buySellCB, gbc);

		/*
		 * "Symbol" row
		 */
		symbolTF = new JTextField(SYMBOL_FIELD_LEN);
		symbolTF.setHorizontalAlignment(JTextField.LEFT);
		JLabel symbolLbl = new JLabel(
				Rebalancer.titlesBundle.getString("symbol"));
		// Pressing Enter or leaving the field both look up the security name.
		symbolTF.addActionListener(this);
		symbolTF.addFocusListener(this);
		symbolLbl.setLabelFor(symbolTF);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		panel.add(symbolLbl, gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.weighty = 0;
		panel.add(symbolTF, gbc);

		/*
		 * "Security Name" row
		 */
		nameTF = new JTextField(SEC_NAME_FIELD_LEN);
		nameTF.setHorizontalAlignment(JTextField.LEFT);
		// The name is filled only by the symbol lookup and cannot be typed.
		nameTF.setEditable(false);
		nameTF.setFocusable(false);
		JLabel nameLbl = new JLabel(
				Rebalancer.titlesBundle.getString("secName"));
		nameLbl.setLabelFor(nameTF);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		panel.add(nameLbl, gbc);

		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.weighty = 0;
		panel.add(nameTF, gbc);

		/*
		 * "Quantity" row
		 */
		quantityTF = new DecimalTextField(QUANTITY_FLOATING_SCALE, QUANTITY_FIELD_LEN);
		quantityTF.setHorizontalAlignment(JTextField.RIGHT);
		JLabel quantityLbl = new JLabel(
				Rebalancer.titlesBundle.getString("quantity"));
		quantityLbl.setLabelFor(quantityTF);

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		panel.add(quantityLbl, gbc);

		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.weighty = 0;
		panel.add(quantityTF, gbc);

		priceTF = new DecimalTextField(MARKET_PRICE_SCALE, PRICE_FIELD_LEN);
		priceTF.setHorizontalAlignment(JTextField.RIGHT);
		JLabel priceLbl = new JLabel(
				Rebalancer.titlesBundle.getString("price"));
		priceLbl.setLabelFor(priceTF);

		/*
		 * "Price" row
		 */
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		panel.add(priceLbl, gbc);

		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.weighty = 0;
		panel.add(priceTF, gbc);

		return panel;

	}

	/* ***********************************************************************
	 * Dialog Lifecycle
	 * *********************************************************************** */

	/**
	 * Builds the dialog's content.
	 */
	public void init() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		centerPanel = createCenterPanel();
		contentPane.add(centerPanel, BorderLayout.CENTER);
		contentPane.add(createSouthPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Nothing to release.
	 */
	public void term() {
	}

	/* ***********************************************************************
	 * Methods used to manipulate displayed values
	 * *********************************************************************** */

	/**
	 * {@link JComboBox} used to select buy sell indicator.
	 */
	protected JComboBox<BuySellIndicator> buySellCB;

	/**
	 * query method for {@link #buySellCB}.
	 * 
	 * @return selected item
	 */
	public BuySellIndicator getBuySell() {
		Object obj = buySellCB.getSelectedItem();
		BuySellIndicator rv;
		if (obj instanceof BuySellIndicator) {
			rv = (BuySellIndicator) obj;
		} else {
			rv = null;
		}
		return rv;
	}

	/**
	 * update method for property {@link #buySellCB}.
	 * 
	 * @param buySell
	 *            the buySell to set
	 */
	public void setBuySell(BuySellIndicator buySell) {
		buySellCB.setSelectedItem(buySell);
	}

	/**
	 * {@link JTextField} used to enter symbol.
	 */
	private JTextField symbolTF;

	/**
	 * query method for {@link #symbolTF}.
	 * 
	 * @return symbol.
	 */
	public String getSymbol() {
		// Leading and trailing spaces are dropped before the symbol is used.
		return symbolTF.getText().trim();
	}

	/**
	 * update method for property {@link #symbolTF}.
	 * 
	 * @param sym
	 *            symbol to set.
	 */
	public void setSymbol(String sym) {
		// The argument must not be null, since it is trimmed.
		symbolTF.setText(sym.trim());
	}

	/**
	 * {@link JTextField} to display (but not edit) name.
	 */
	private JTextField nameTF;

	/**
	 * update method for property {@link #nameTF}.
	 * 
	 * @param nm
	 *            name to set.
	 */
	public void setSecurityName(String nm) {
		// The argument must not be null, since it is trimmed.
		nameTF.setText(nm.trim());
	}

	/**
	 * quantity {@link JTextField}.
	 */
	private DecimalTextField quantityTF;

	/**
	 * gets quantity.
	 * 
	 * @return quantity.
	 */
	public BigDecimal getQuantity() {
		// The value is converted to BigDecimal, and null or a non-number gives null. A Long
		// converts exactly. Other Numbers go through their double decimal string, so Double 0.1
		// becomes 0.1, not its binary expansion.
		Object obj = quantityTF.getValue();
		BigDecimal rv;
		if (obj instanceof BigDecimal) {
			rv = (BigDecimal) obj;
		} else if (obj instanceof Long) {
			Long l = (Long) obj;
			rv = BigDecimal.valueOf(l.longValue());
		} else if (obj instanceof Number) {
			Number nmb = (Number) obj;
			rv = BigDecimal.valueOf(nmb.doubleValue());
		} else {
			rv = null;
		}
		return rv;
	}

	/**
	 * update method for property {@link #quantityTF}.
	 * 
	 * @param q
	 *            quantity to set.
	 */
	public void setQuantity(Number q) {
		if (q != null) {
			if (q instanceof BigDecimal) {
				quantityTF.setValue(q);
			} else if (q instanceof Long) {
				Long l = (Long) q;
				BigDecimal bd = BigDecimal.valueOf(l.longValue());
				quantityTF.setValue(bd);
			} else if (q instanceof Number) {
				BigDecimal bd = BigDecimal.valueOf(q.doubleValue());
				quantityTF.setValue(bd);
			} else {
				quantityTF.setValue(q);
			}
		} else {
			quantityTF.setValue(q);
		}
	}

	/**
	 * price {@link JTextField}.
	 */
	private DecimalTextField priceTF;

	/**
	 * query method for {@link #priceTF}.
	 * 
	 * @return price.
	 */
	public BigDecimal getPrice() {
		// Same conversion as getQuantity: null or a non-number gives null, which actionPerformed
		// reports as an invalid price.
		Object obj = priceTF.getValue();
		BigDecimal rv;
		if (obj instanceof BigDecimal) {
			rv = (BigDecimal) obj;
		} else if (obj instanceof Long) {
			Long l = (Long) obj;
			rv = BigDecimal.valueOf(l.longValue());
		} else if (obj instanceof Number) {
			Number nmb = (Number) obj;
			rv = BigDecimal.valueOf(nmb.doubleValue());
		} else {
			rv = null;
		}
		return rv;
	}

	/**
	 * update method for {@link #priceTF}.
	 * 
	 * @param p
	 *            price to set.
	 */
	public void setPrice(Number p) {
		if (p != null) {
			if (p instanceof BigDecimal) {
				priceTF.setValue(p);
			} else if (p instanceof Long) {
				Long l = (Long) p;
				BigDecimal bd = BigDecimal.valueOf(l.longValue());
				priceTF.setValue(bd);
			} else if (p instanceof Number) {
				BigDecimal bd = BigDecimal.valueOf(p.doubleValue());
				priceTF.setValue(bd);
			} else {
				priceTF.setValue(p);
			}
		} else {
			priceTF.setValue(p);
		}
	}

	/* ***********************************************************************
	 * Methods used for initialization and maintenance of dialog box
	 * *********************************************************************** */

	/**
	 * Copy field values to display from a supplied Execution.
	 * 
	 * @param exe
	 *            Execution to use to populate fields.
	 */
	public void copyValues(Execution exe) {
		setBuySell(exe.getBuySell());
		setSymbol(exe.getSymbol());
		setSecurityName(exe.getSecurityName());
		setQuantity(exe.getQuantity());
		setPrice(exe.getPrice());
	}

	/**
	 * Sets all of the displayed values to be nulls or empty strings.
	 */
	public void clear() {
		setBuySell(null);
		setSymbol("");
		setSecurityName("");
		setQuantity(null);
		setPrice(null);
	}

	/**
	 * Prepares and shows the dialog for adding a new Execution to the
	 * ExecutionTable.
	 *
	 * @param type
	 *            position type
	 * @param exeTable
	 *            table to which a new row will be added.
	 * @param title
	 *            title of dialog.
	 * @param bgColor
	 *            background color.
	 * @param location
	 *            left/top corner location.
	 */
	public void setupForAddNew(PositionType type, ExecutionTable exeTable,
			String title, Color bgColor, Point location) {
		// Values from a previous use are cleared before the dialog is shown.
		clear();
		setPositionType(type);
		setExecutionTable(exeTable);
		setTitle(Rebalancer.titlesBundle.getString(title));
		setBgColor(bgColor);
		setLocation(location);
		buySellCB.setEnabled(true);
		symbolTF.setEditable(true);
		addNewButton.setEnabled(true);
		modifyButton.setEnabled(false);
		buySellCB.requestFocusInWindow();
		// A modal dialog's setVisible(true) blocks until a button hides it, so it must be the last
		// step.
		setVisible(true);
	}

	/**
	 * Prepares and shows the dialog for modifying the Execution selected in
	 * the ExecutionTable.
	 * 
	 * @param type
	 *            position type
	 * @param exeTable
	 *            table containing the selected row.
	 * @param title
	 *            title of dialog.
	 * @param bgColor
	 *            background color.
	 * @param location
	 *            left/top corner location.
	 */
	public void setupForModify(PositionType type, ExecutionTable exeTable,
			String title, Color bgColor, Point location) {
		// A row must be selected. With none, getSelectedRow returns -1 and the lookup below fails.
		int viewIdx = exeTable.getSelectedRow();
		// The table view may be sorted, so the view index is converted before indexing the
		// execution list.
		int modelIdx = exeTable.convertRowIndexToModel(viewIdx);
		ArrayList<Execution> executions = exeTable.getExecutions();
		Execution exe = executions.get(modelIdx);
		copyValues(exe);
		setPositionType(type);
		setExecutionTable(exeTable);
		// A model index is stored, which is what fireTableRowsUpdated expects.
		setTableRowIndex(modelIdx);
		setTitle(Rebalancer.titlesBundle.getString(title));
		setBgColor(bgColor);
		setLocation(location);
		// In modify mode only quantity and price can change; buy/sell and symbol stay as loaded.
		buySellCB.setEnabled(false);
		symbolTF.setEditable(false);
		addNewButton.setEnabled(false);
		modifyButton.setEnabled(true);
		// Focus goes to quantity because it is the first editable field in this mode.
		quantityTF.requestFocusInWindow();
		// Blocks until modify or cancel hides the dialog.
		setVisible(true);
	}

	/**
	 * Updates ExecutionDialog fields with name associated with symbolTF.
	 */
	protected void updateNameTF() {
		// Warns when the typed symbol is unknown and then shows an empty name. The symbol is
		// trimmed, as the add handler trims it, and an empty one is not looked up.
		String name;
		String sym = symbolTF.getText();
		if (sym != null && !sym.trim().isEmpty()) {
			Security sec = securities.getSecurity(sym.trim());
			if (sec != null) {
				name = sec.getName();
			} else {
				String title = Rebalancer.messagesBundle
						.getString("symbolNotFoundTitle");
				String msgPtn = Rebalancer.messagesBundle
						.getString("symbolNotFoundMsg");
				JOptionPane.showConfirmDialog(ExecutionDialog.this,
						String.format(msgPtn, sym), title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
				name = "";
			}
		} else {
			name = "";
		}
		nameTF.setText(name);
	}

	@Override
	public void focusGained(FocusEvent evt) {
		Logger.logger.debug(String.format("focusGained(%s).", evt));
	}

	@Override
	public void focusLost(FocusEvent evt) {
		Logger.logger.debug(String.format("focusLost(%s).", evt));
		// The lookup runs only while the dialog is showing, so focus lost while hiding it does not
		// raise the symbol-not-found warning.
		if (isVisible()) {
			Object source = evt.getSource();
			if (source == symbolTF) {
				updateNameTF();
			} else {
				Logger.logger.debug(String.format(
						"Unexpected FocusEvent source=%s.", source));
			}
		}
	}

	/* ***********************************************************************
	 * Event handling
	 * *********************************************************************** */

	@Override
	public void actionPerformed(ActionEvent evt) {
		Logger.logger.debug(String.format("actionPerformed(%s).", evt));
		Object source = evt.getSource();

		if (source == addNewButton) {
			if (positionType == null) {
				Logger.logger.warn("Position type is null");
				return;
			}
			Object obj = buySellCB.getSelectedItem();
			BuySellIndicator buySell = (BuySellIndicator) obj;
			if (buySell == null) {
				Logger.logger.warn("Buy sell indicator is null");
				return;
			}
			// LONG positions accept only BUY or SELL, and SHORT positions only BUY_BACK or
			// SELL_SHORT. Any other pairing is logged and ignored, and the dialog stays open.
			switch (positionType) {
			case LONG:
				switch (buySell) {
				case SELL:
				case BUY:
					break;
				default:
					Logger.logger.warn(String.format(
							"Unexpected buySell %s", buySell));
					return;
				}
				break;
			case SHORT:
				switch (buySell) {
				case BUY_BACK:
				case SELL_SHORT:
					break;
				default:
					Logger.logger.warn(String.format(
							"Unexpected buySell %s", buySell));
					return;
				}
				break;
			default:
				Logger.logger.warn(String.format(
						"Unexpected positionType %s", positionType));
				return;
			}

			String sym = symbolTF.getText().trim();

			Securities securities = parentFrame.getSecurities();
			Security security = securities.getSecurity(sym);
			if (security == null) {
				String title = Rebalancer.messagesBundle
						.getString("symbolNotFoundTitle");
				String msgPtn = Rebalancer.messagesBundle
						.getString("symbolNotFoundMsg");
				JOptionPane.showConfirmDialog(ExecutionDialog.this,
						String.format(msgPtn, sym), title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
				// Keeps the dialog showing so the symbol can be corrected.
				setVisible(true);
			} else {
				BigDecimal qty = getQuantity();
				// A blank or non-numeric field reads as null here.
				if (qty == null) {
					String title = Rebalancer.messagesBundle
							.getString("invalidQuantityTitle");
					String msgPtn = Rebalancer.messagesBundle
							.getString("invalidQuantityMsg");
					JOptionPane.showConfirmDialog(ExecutionDialog.this,
							String.format(msgPtn, quantityTF.getValue()),
							title, JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE);
					// Keeps the dialog open with the entered values so the quantity can be
					// re-entered.
					ExecutionDialog.this.setVisible(true);
					return;
				}
				BigDecimal pr = getPrice();
				if (pr == null) {
					String title = Rebalancer.messagesBundle
							.getString("invalidPriceTitle");
					String msgPtn = Rebalancer.messagesBundle
							.getString("invalidPriceMsg");
					JOptionPane.showConfirmDialog(ExecutionDialog.this,
							String.format(msgPtn, priceTF.getValue()), title,
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE);
					ExecutionDialog.this.setVisible(true);
					return;
				}
				String name = security.getName();

				// New executions are dated Rebalancer.today.
				Execution exe = new Execution(Rebalancer.today, sym, name,
						buySell, qty, pr);
				Execution[] array = new Execution[0];
				array = executionTable.getExecutions().toArray(array);
				// The list must already be sorted by Execution's natural ordering, or binarySearch
				// gives no meaningful position. A negative result encodes the insertion point as
				// -(point) - 1, so idx = -3 gives insertion point 2. When an equal execution
				// exists, the new one goes at the index found, which is any one of the equal
				// entries.
				int idx = Arrays.binarySearch(array, exe);
				int insertionPoint;
				if (idx >= 0) {
					insertionPoint = idx;
				} else {
					insertionPoint = -idx - 1;
				}
				// Inserting at the search position keeps the list sorted for the next binary
				// search. The same index is reported to the table model below.
				executionTable.getExecutions().add(insertionPoint, exe);
				// The dialog is hidden before the model is notified, which ends the modal wait in
				// setupForAddNew.
				setVisible(false);
				AbstractTableModel tableModel = (AbstractTableModel) executionTable
						.getModel();
				tableModel.fireTableRowsInserted(insertionPoint,
						insertionPoint);
			}
		} else if (source == modifyButton) {
			BuySellIndicator buySell = getBuySell();
			BigDecimal qty = getQuantity();
			BigDecimal pr = getPrice();
			// A blank quantity or price is refused as in the add handler, and the dialog stays.
			if (qty == null || pr == null) {
				String key = (qty == null) ? "invalidQuantity" : "invalidPrice";
				JOptionPane.showConfirmDialog(ExecutionDialog.this,
						String.format(Rebalancer.messagesBundle.getString(key + "Msg"),
								(qty == null) ? quantityTF.getValue() : priceTF.getValue()),
						Rebalancer.messagesBundle.getString(key + "Title"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
				return;
			}
			ArrayList<Execution> executions = executionTable
					.getExecutions();
			// Changes are applied only while the stored index is still inside the list.
			if (executions != null && executions.size() > tableRowIndex) {
				Execution exe = executions.get(tableRowIndex);
				// The buy/sell combo is disabled in modify mode, so this writes back the value
				// loaded by copyValues.
				exe.setBuySell(buySell);
				exe.setQuantity(qty);
				exe.setPrice(pr);
			}
			setVisible(false);
			AbstractTableModel tableModel = (AbstractTableModel) executionTable
					.getModel();
			tableModel.fireTableRowsUpdated(tableRowIndex, tableRowIndex);
		} else if (source == cancelButton) {
			// Clears entered values so nothing carries over to the next use.
			clear();
			setVisible(false);
		} else if (source == symbolTF) {
			updateNameTF();
		} else {
			Logger.logger.warn(String.format(
					"Unknown event source %s.", source));
		}
	}
}
