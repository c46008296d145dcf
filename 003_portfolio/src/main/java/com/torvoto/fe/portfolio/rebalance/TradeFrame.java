/*
 * Builds the shared Swing shell for a trade-entry window: a File/Edit menu bar, popup menus for
 * the long and short trade lists, a row of load/save/clear buttons, and read-only decimal fields
 * that show running totals. init must run once after construction. It creates the file chooser,
 * installs the menu bar, asks the subclass for the center panel and adds the button panel at the
 * bottom. Every menu item and button reports to this frame as its ActionListener, so subclasses
 * decide what each one does. refreshTradeAmount feeds both trade lists through
 * accumTradAmountCashCollateral into a fresh Amounts and writes five totals into the fields that
 * the panel factory methods built.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Trade;
import com.torvoto.fe.portfolio.rebalance.component.DecimalTextField;
import com.torvoto.license.rockey2.DongleManager;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionListener;

/**
 * Subclasses supply the center panel and handle actions and list selection. The enable/disable
 * methods at the end touch both the menu bar items and the items of both popup menus, so
 * createMenuBar, createPopupMenuLong and createPopupMenuShort must all have run before any of them
 * is called, or a NullPointerException follows.
 */
public abstract class TradeFrame extends JFrame implements ActionListener, ListSelectionListener, RebalancerConstants {

	private static final long serialVersionUID = -1792144032715038332L;

	/**
	 * Width in pixels of the strut placed after the total field in the summary panel.
	 */
	protected static final int edgePadding = 1;

	/**
	 * Gap in pixels between the two label/field pairs in the long and short south panels.
	 */
	protected static final int internalPadding = 20;

	protected static final int DIALOG_TRANSLATE_DISTANCE_X = 50;
	protected static final int DIALOG_TRANSLATE_DISTANCE_Y = 50;

	protected static final Insets insets = new Insets(5, 5, 5, 5);

	/**
	 * Created in init and null before it runs.
	 */
	protected JFileChooser fileChooser;

	/**
	 * Assigned by createMenuBar and null until it runs; subclasses can compare an event's source
	 * against these fields to tell the items apart.
	 */
	protected JMenuItem loadMenuItem;
	protected JMenuItem saveMenuItem;
	protected JMenuItem clearMenuItem;
	protected JMenuItem addLongMenuItem;
	protected JMenuItem addShortMenuItem;
	protected JMenuItem modifyMenuItem;
	protected JMenuItem deleteMenuItem;

	/**
	 * Assigned by createPopupMenuLong and createPopupMenuShort. Their modify and delete items
	 * start disabled.
	 */
	protected JPopupMenu popupMenuLong;
	protected JMenuItem addLongMenuItemPopup;
	protected JMenuItem modifyLongMenuItemPopup;
	protected JMenuItem deleteLongMenuItemPopup;

	protected JPopupMenu popupMenuShort;
	protected JMenuItem addShortMenuItemPopup;
	protected JMenuItem modifyShortMenuItemPopup;
	protected JMenuItem deleteShortMenuItemPopup;

	/**
	 * Each field is created by one of createLongSouthPanel, createShortSouthPanel or
	 * createSummaryPanel. refreshTradeAmount writes to five of them, so all three panels must be
	 * built first.
	 */
	protected DecimalTextField longTradeAmountTF;
	protected DecimalTextField cashFluctuationTF;
	protected DecimalTextField shortTradeAmountTF;
	protected DecimalTextField collateralFluctuationTF;
	protected DecimalTextField totalTradeAmountTF;
	protected DecimalTextField fromCashToCollateralTF;
	protected DecimalTextField fromCollateralToCashTF;

	/**
	 * Set by the constructor and handed out unchanged by getSecurities.
	 */
	protected Securities securities;

	protected JButton loadButton;
	protected JButton saveButton;
	protected JButton clearButton;

	protected DongleManager dongleManager;

	public void setDongleManager(DongleManager dglMgr) {
		dongleManager = dglMgr;
	}

	public Securities getSecurities() {
		return securities;
	}

	/**
	 * Only stores the title and the securities. No component exists until init is called.
	 */
	public TradeFrame(String title, Securities secs) {
		super(title);
		this.securities = secs;
	}

	/**
	 * Builds two menus. File holds load, save and clear, and Edit holds add long, add short,
	 * modify and delete. Texts come from Rebalancer.labelsBundle, and every item reports to this
	 * frame. Unlike the popup items, modify and delete start enabled here. The mnemonics L and S
	 * appear in both menus, but each applies only inside its own menu.
	 */
	protected JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu menu;
		String menuItemName;

		menu = new JMenu(Rebalancer.labelsBundle.getString("file"));
		menu.setMnemonic(KeyEvent.VK_F);

		// The same string serves as the bundle key for the item's text.
		menuItemName = "load";
		loadMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		loadMenuItem.setMnemonic(KeyEvent.VK_L);
		loadMenuItem.addActionListener(this);
		menu.add(loadMenuItem);

		menuItemName = "save";
		saveMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		saveMenuItem.setMnemonic(KeyEvent.VK_S);
		saveMenuItem.addActionListener(this);
		menu.add(saveMenuItem);

		menuItemName = "clear";
		clearMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		clearMenuItem.setMnemonic(KeyEvent.VK_C);
		clearMenuItem.addActionListener(this);
		menu.add(clearMenuItem);
		menuBar.add(menu);

		menu = new JMenu(Rebalancer.labelsBundle.getString("edit"));
		menu.setMnemonic(KeyEvent.VK_E);

		menuItemName = "addLong";
		addLongMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addLongMenuItem.setMnemonic(KeyEvent.VK_L);
		addLongMenuItem.addActionListener(this);
		menu.add(addLongMenuItem);

		menuItemName = "addShort";
		addShortMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addShortMenuItem.setMnemonic(KeyEvent.VK_S);
		addShortMenuItem.addActionListener(this);
		menu.add(addShortMenuItem);

		menuItemName = "modify";
		modifyMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		modifyMenuItem.setMnemonic(KeyEvent.VK_M);
		modifyMenuItem.addActionListener(this);
		menu.add(modifyMenuItem);

		menuItemName = "delete";
		deleteMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		deleteMenuItem.setMnemonic(KeyEvent.VK_D);
		deleteMenuItem.addActionListener(this);
		menu.add(deleteMenuItem);

		menuBar.add(menu);

		return menuBar;
	}

	/**
	 * Builds the row of long-side totals, cash change and then trade amount, with label texts
	 * looked up in Rebalancer.titlesBundle. The fields are read-only and not focusable, so tabbing
	 * skips them. Each call replaces cashFluctuationTF and longTradeAmountTF, so
	 * refreshTradeAmount updates only the panel built most recently.
	 */
	protected JPanel createLongSouthPanel(String cashLabel, String amountLabel) {
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

		cashFluctuationTF = new DecimalTextField(AMOUNT_SCALE, AMOUNT_FIELD_LEN);
		cashFluctuationTF.setHorizontalAlignment(DecimalTextField.RIGHT);
		cashFluctuationTF.setEditable(false);
		cashFluctuationTF.setFocusable(false);
		JLabel cashFluctuationLbl = new JLabel(Rebalancer.titlesBundle.getString(cashLabel));
		cashFluctuationLbl.setHorizontalAlignment(JLabel.RIGHT);
		cashFluctuationLbl.setLabelFor(cashFluctuationTF);
		southPanel.add(cashFluctuationLbl);
		southPanel.add(cashFluctuationTF);

		southPanel.add(Box.createHorizontalStrut(internalPadding));

		longTradeAmountTF = new DecimalTextField(AMOUNT_SCALE, AMOUNT_FIELD_LEN);
		longTradeAmountTF.setHorizontalAlignment(DecimalTextField.RIGHT);
		longTradeAmountTF.setEditable(false);
		longTradeAmountTF.setFocusable(false);
		JLabel longTradeAmountLbl = new JLabel(Rebalancer.titlesBundle.getString(amountLabel));
		longTradeAmountLbl.setHorizontalAlignment(JLabel.RIGHT);
		longTradeAmountLbl.setLabelFor(longTradeAmountTF);
		southPanel.add(longTradeAmountLbl);
		southPanel.add(longTradeAmountTF);
		return southPanel;
	}

	/**
	 * Mirrors createLongSouthPanel for the short side. It replaces collateralFluctuationTF and
	 * shortTradeAmountTF on each call.
	 */
	protected JPanel createShortSouthPanel(String collateralLabel, String amountLabel) {
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

		collateralFluctuationTF = new DecimalTextField(AMOUNT_SCALE, AMOUNT_FIELD_LEN);
		collateralFluctuationTF.setHorizontalAlignment(DecimalTextField.RIGHT);
		collateralFluctuationTF.setEditable(false);
		collateralFluctuationTF.setFocusable(false);
		JLabel collateralFluctuationLbl = new JLabel(Rebalancer.titlesBundle.getString(collateralLabel));
		collateralFluctuationLbl.setHorizontalAlignment(JLabel.RIGHT);
		collateralFluctuationLbl.setLabelFor(collateralFluctuationTF);
		southPanel.add(collateralFluctuationLbl);
		southPanel.add(collateralFluctuationTF);

		southPanel.add(Box.createHorizontalStrut(internalPadding));

		shortTradeAmountTF = new DecimalTextField(AMOUNT_SCALE, AMOUNT_FIELD_LEN);
		shortTradeAmountTF.setHorizontalAlignment(DecimalTextField.RIGHT);
		shortTradeAmountTF.setEditable(false);
		shortTradeAmountTF.setFocusable(false);
		JLabel shortTradeAmountLbl = new JLabel(Rebalancer.titlesBundle.getString(amountLabel));
		shortTradeAmountLbl.setHorizontalAlignment(JLabel.RIGHT);
		shortTradeAmountLbl.setLabelFor(shortTradeAmountTF);
		southPanel.add(shortTradeAmountLbl);
		southPanel.add(shortTradeAmountTF);
		return southPanel;
	}

	/**
	 * Builds the row holding the grand total, which is the long plus the short trade amount,
	 * followed by a strut of edgePadding pixels at the right edge.
	 */
	protected JPanel createSummaryPanel(String amountLabel) {

		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		totalTradeAmountTF = new DecimalTextField(AMOUNT_SCALE, AMOUNT_FIELD_LEN);
		totalTradeAmountTF.setHorizontalAlignment(DecimalTextField.RIGHT);
		totalTradeAmountTF.setEditable(false);
		totalTradeAmountTF.setFocusable(false);
		JLabel totalTradeAmountLbl = new JLabel(Rebalancer.titlesBundle.getString(amountLabel));
		totalTradeAmountLbl.setLabelFor(totalTradeAmountTF);
		panel.add(totalTradeAmountLbl);
		panel.add(totalTradeAmountTF);
		panel.add(Box.createHorizontalStrut(edgePadding));

		return panel;
	}

	/**
	 * Called once from init. Any exception it throws leaves init without the south panel and
	 * propagates to init's caller.
	 */
	protected abstract JPanel createCenterPanel() throws Exception;

	/**
	 * Builds the centered load, save and clear buttons. They report to the same actionPerformed as
	 * the File menu items with matching names.
	 */
	protected JPanel createSouthPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));

		loadButton = new JButton(Rebalancer.labelsBundle.getString("load"));
		loadButton.setMnemonic(KeyEvent.VK_L);
		loadButton.addActionListener(this);
		panel.add(loadButton);

		saveButton = new JButton(Rebalancer.labelsBundle.getString("save"));
		saveButton.setMnemonic(KeyEvent.VK_S);
		saveButton.addActionListener(this);
		panel.add(saveButton);

		clearButton = new JButton(Rebalancer.labelsBundle.getString("clear"));
		clearButton.setMnemonic(KeyEvent.VK_C);
		clearButton.addActionListener(this);
		panel.add(clearButton);

		return panel;
	}

	/**
	 * The add item starts enabled, while modify and delete stay disabled until enableModify or
	 * enableDelete is called.
	 */
	protected JPopupMenu createPopupMenuLong() {
		JPopupMenu popup = new JPopupMenu();

		String menuItemName = "addLong";
		addLongMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addLongMenuItemPopup.setMnemonic(KeyEvent.VK_L);
		addLongMenuItemPopup.addActionListener(this);
		popup.add(addLongMenuItemPopup);

		menuItemName = "modify";
		modifyLongMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		modifyLongMenuItemPopup.setMnemonic(KeyEvent.VK_M);
		modifyLongMenuItemPopup.setEnabled(false);
		modifyLongMenuItemPopup.addActionListener(this);
		popup.add(modifyLongMenuItemPopup);

		menuItemName = "delete";
		deleteLongMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		deleteLongMenuItemPopup.setMnemonic(KeyEvent.VK_D);
		deleteLongMenuItemPopup.setEnabled(false);
		deleteLongMenuItemPopup.addActionListener(this);
		popup.add(deleteLongMenuItemPopup);

		return popup;
	}

	/**
	 * Mirrors createPopupMenuLong for the short list, with addShort in place of addLong.
	 */
	protected JPopupMenu createPopupMenuShort() {
		JPopupMenu popup = new JPopupMenu();

		String menuItemName = "addShort";
		addShortMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addShortMenuItemPopup.setMnemonic(KeyEvent.VK_S);
		addShortMenuItemPopup.addActionListener(this);
		popup.add(addShortMenuItemPopup);

		menuItemName = "modify";
		modifyShortMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		modifyShortMenuItemPopup.setMnemonic(KeyEvent.VK_M);
		modifyShortMenuItemPopup.setEnabled(false);
		modifyShortMenuItemPopup.addActionListener(this);
		popup.add(modifyShortMenuItemPopup);

		menuItemName = "delete";
		deleteShortMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		deleteShortMenuItemPopup.setMnemonic(KeyEvent.VK_D);
		deleteShortMenuItemPopup.setEnabled(false);
		deleteShortMenuItemPopup.addActionListener(this);
		popup.add(deleteShortMenuItemPopup);

		return popup;
	}

	/**
	 * Running totals that start at zero. The constructor and mutators are private, so only code in
	 * TradeFrame can create or change one, and accumTradAmountCashCollateral is the path that
	 * fills it.
	 */
	protected class Amounts {
		BigDecimal longTradeAmount = BigDecimal.ZERO;
		BigDecimal cashFluctuation = BigDecimal.ZERO;
		BigDecimal shortTradeAmount = BigDecimal.ZERO;
		BigDecimal collateralFluctuation = BigDecimal.ZERO;

		BigDecimal getLongTradeAmount() {
			return longTradeAmount;
		}

		BigDecimal getCashFluctuation() {
			return cashFluctuation;
		}

		BigDecimal getShortTradeAmount() {
			return shortTradeAmount;
		}

		BigDecimal getCollateralFluctuation() {
			return collateralFluctuation;
		}

		private Amounts() {
		}

		/**
		 * Sums only the two trade amounts, leaving out the cash and collateral changes. Example:
		 * long 1250 and short 800 give 2050.
		 */
		private BigDecimal getTotalTradeAmount() {
			return longTradeAmount.add(shortTradeAmount);
		}

		private void addLongTradeAmount(BigDecimal bd) {
			longTradeAmount = longTradeAmount.add(bd);
		}

		private void addCashFluctuation(BigDecimal bd) {
			cashFluctuation = cashFluctuation.add(bd);
		}

		private void subtractCashFluctuation(BigDecimal bd) {
			cashFluctuation = cashFluctuation.subtract(bd);
		}

		private void addShortTradeAmount(BigDecimal bd) {
			shortTradeAmount = shortTradeAmount.add(bd);
		}

		private void addCollateralFluctuation(BigDecimal bd) {
			collateralFluctuation = collateralFluctuation.add(bd);
		}

		private void subtractCollateralFluctuation(BigDecimal bd) {
			collateralFluctuation = collateralFluctuation.subtract(bd);
		}
	}

	/**
	 * Computes the amount as quantity times price, for example 100 × 12.5 = 1250, and posts it
	 * according to the indicator. SELL and BUY both add 1250 to the long trade amount, but cash
	 * rises by 1250 on a sell and falls by 1250 on a buy. BUY_BACK adds to the short trade amount
	 * and lowers collateral. A null indicator makes the switch throw NullPointerException.
	 */
	protected void accumTradAmountCashCollateral(Trade trd, Amounts amounts) {
		BigDecimal qty = trd.getQuantity();
		BigDecimal price = trd.getPrice();
		BigDecimal amt = qty.multiply(price);
		BuySellIndicator buySell = trd.getBuySell();
		switch (buySell) {
		case SELL:
			amounts.addLongTradeAmount(amt);
			amounts.addCashFluctuation(amt);
			break;
		case BUY:
			amounts.addLongTradeAmount(amt);
			amounts.subtractCashFluctuation(amt);
			break;
		case BUY_BACK:
			amounts.addShortTradeAmount(amt);
			amounts.subtractCollateralFluctuation(amt);
			break;
		case SELL_SHORT:
			amounts.addShortTradeAmount(amt);
			// Selling short takes the amount out of cash and raises collateral by twice the
			// amount. Example: 1250 of proceeds takes 1250 from cash and adds 2500 to collateral.
			amounts.subtractCashFluctuation(amt);
			amounts.addCollateralFluctuation(amt.add(amt));
			break;
		// Transfers move the amount between cash and collateral and add nothing to either trade
		// amount.
		case CASH_TO_COLLATERAL:
			amounts.subtractCashFluctuation(amt);
			amounts.addCollateralFluctuation(amt);
			break;
		case COLLATERAL_TO_CASH:
			amounts.subtractCollateralFluctuation(amt);
			amounts.addCashFluctuation(amt);
			break;
		// An indicator with no case is logged, and the totals are left as they were.
		default:
			Logger.logger.warn(String.format("Unexpected BuySellIndicator %s.", buySell));
		}
	}

	/**
	 * Both lists go through the same method, so a trade's indicator decides which totals it
	 * touches, not the list that holds it. Empty lists show zero in every field. Every field
	 * written below must already exist.
	 */
	protected <T extends Trade> void refreshTradeAmount(ArrayList<T> longTrades, ArrayList<T> shortTrades) {
		Amounts amounts = new Amounts();

		for (T trd : longTrades) {
			accumTradAmountCashCollateral(trd, amounts);
		}

		for (T trd : shortTrades) {
			accumTradAmountCashCollateral(trd, amounts);
		}

		longTradeAmountTF.setValue(amounts.getLongTradeAmount());
		cashFluctuationTF.setValue(amounts.getCashFluctuation());
		shortTradeAmountTF.setValue(amounts.getShortTradeAmount());
		collateralFluctuationTF.setValue(amounts.getCollateralFluctuation());
		totalTradeAmountTF.setValue(amounts.getTotalTradeAmount());
	}

	/**
	 * Shows its menu on the press or the release, whichever the platform reports as the popup
	 * trigger, so the menu opens wherever right-click handling differs.
	 */
	protected class PopupListener extends MouseAdapter {

		JPopupMenu popupMenu;

		public PopupListener(JPopupMenu p) {
			this.popupMenu = p;
		}

		private void showPopupMenu(MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		}

		@Override
		public void mousePressed(MouseEvent evt) {
			showPopupMenu(evt);
		}

		@Override
		public void mouseReleased(MouseEvent evt) {
			showPopupMenu(evt);
		}
	}

	/**
	 * The order of steps matters: the menu bar exists before createCenterPanel runs, and the south
	 * buttons are added last.
	 */
	public void init() throws Exception {
		fileChooser = new JFileChooser();

		JMenuBar menuBar = createMenuBar();
		this.setJMenuBar(menuBar);

		Container centerPanel = createCenterPanel();
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);

		Container southPanel = createSouthPanel();
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Each enable/disable pair switches the menu bar item and its popup copy together so they stay
	 * in step.
	 */
	public void enableAddLong() {
		addLongMenuItem.setEnabled(true);
		addLongMenuItemPopup.setEnabled(true);
	}

	public void disableAddLong() {
		addLongMenuItem.setEnabled(false);
		addLongMenuItemPopup.setEnabled(false);
	}

	public void enableAddShort() {
		addShortMenuItem.setEnabled(true);
		addShortMenuItemPopup.setEnabled(true);
	}

	public void disableAddShort() {
		addShortMenuItem.setEnabled(false);
		addShortMenuItemPopup.setEnabled(false);
	}

	/**
	 * Modify and delete switch the items in both popups at once, since one selection state drives
	 * them.
	 */
	public void enableModify() {
		modifyMenuItem.setEnabled(true);
		modifyLongMenuItemPopup.setEnabled(true);
		modifyShortMenuItemPopup.setEnabled(true);
	}

	public void disableModify() {
		modifyMenuItem.setEnabled(false);
		modifyLongMenuItemPopup.setEnabled(false);
		modifyShortMenuItemPopup.setEnabled(false);
	}

	public void enableDelete() {
		deleteMenuItem.setEnabled(true);
		deleteLongMenuItemPopup.setEnabled(true);
		deleteShortMenuItemPopup.setEnabled(true);
	}

	public void disableDelete() {
		deleteMenuItem.setEnabled(false);
		deleteLongMenuItemPopup.setEnabled(false);
		deleteShortMenuItemPopup.setEnabled(false);
	}
}
