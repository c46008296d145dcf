/*
 * Builds and runs the main window of a portfolio rebalancer: a long and a short position table
 * stacked in a split pane, a summary grid of totals with editable cash and collateral, File and
 * Edit menus, per-table popup menus and a button row. The frame is the listener for its own
 * widgets: actionPerformed handles clicks, propertyChange applies edits to the cash, collateral
 * and target-rate fields, valueChanged keeps the selection to one table, and tableChanged
 * recomputes totals after table edits. All figures come from the shared Portfolio, whose long and
 * short lists are handed to the tables. Callers construct the frame, supply the dongle manager and
 * position dialog through setters, and then call init before the frame is used; load and save move
 * the portfolio to and from a text file with one record per line.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.CashPosition;
import com.torvoto.fe.portfolio.CollateralPosition;
import com.torvoto.fe.portfolio.LongPosition;
import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.fe.portfolio.ShortPosition;
import com.torvoto.fe.portfolio.rebalance.component.DecimalTextField;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.fe.portfolio.rebalance.component.PercentTextField;
import com.torvoto.license.rockey2.DongleManager;
import com.torvoto.util.KStringTokenizer;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Implementing RebalancerConstants lets the class use its constants unqualified, such as LONG_BG,
 * SHORT_BG, DATE_FMT_PTN, RATE_SCALE, COMMENT_MARK and the buffer sizes.
 */
public class PortfolioFrame extends JFrame
				implements
						ActionListener, ListSelectionListener,
						PropertyChangeListener, TableModelListener,
						RebalancerConstants
{
	private static final long serialVersionUID = 8854471600294702537L;

	/**
	 * Width in pixels of the gap between the target-rate entry and the allocated field in each
	 * table's footer.
	 */
	private static final int targetRateStrut = 20;
	/**
	 * The same 5-pixel padding is applied on all four sides of every cell in the summary grid.
	 */
	private static final int inset = 5;
	private static final Insets insets = new Insets(inset, inset, inset, inset);

	/**
	 * Offset from the frame's top-left corner at which the position and transfer dialogs open. A
	 * frame at (100, 80) places them at (150, 130).
	 */
	private static final int DIALOG_TRANSLATE_DISTANCE_X = 50;
	private static final int DIALOG_TRANSLATE_DISTANCE_Y = 50;

	/**
	 * Created once in init and reused by both load and save, so each chooser opens in the
	 * directory used last.
	 */
	private JFileChooser fileChooser;

	/**
	 * Menu items, popup items and buttons are held in fields because actionPerformed identifies
	 * the clicked control by comparing the event source with each field.
	 */
	private JMenuItem loadMenuItem;

	private JMenuItem saveMenuItem;

	private JMenuItem clearMenuItem;

	private JMenuItem cashToCollateralMenuItem;

	private JMenuItem collateralToCashMenuItem;

	private JMenuItem addLongMenuItem;

	private JMenuItem addShortMenuItem;

	private JMenuItem modifyMenuItem;

	private JMenuItem deleteMenuItem;

	/**
	 * Shown by a PopupListener on the long table. Its modify and delete items start disabled and
	 * are switched on by valueChanged once rows are selected.
	 */
	private JPopupMenu popupMenuLong;

	private JMenuItem addLongMenuItemPopup;

	private JMenuItem modifyLongMenuItemPopup;

	private JMenuItem deleteLongMenuItemPopup;

	/**
	 * Counterpart of popupMenuLong for the short table.
	 */
	private JPopupMenu popupMenuShort;

	private JMenuItem addShortMenuItemPopup;

	private JMenuItem modifyShortMenuItemPopup;

	private JMenuItem deleteShortMenuItemPopup;

	/**
	 * Set through setPositionDialog and not created in init. Both actionPerformed and term use it
	 * without a null check, so it must be set before either runs.
	 */
	private PositionDialog positionDialog;

	/**
	 * Built and hidden in init. One dialog serves both transfer directions, and actionPerformed
	 * chooses the direction each time it calls setup.
	 */
	private CashCollTransferDialog cashCollTransferDialog;

	/**
	 * May be null at construction. The table panels then start with empty lists, but load, save,
	 * the refresh methods and the event handlers all dereference it.
	 */
	private Portfolio portfolio;

	/**
	 * The target-rate entry and its allocated and unallocated read-outs exist only when
	 * includesTargetRate is true. Otherwise they stay null, and the methods that read or write
	 * them check that flag first.
	 */
	private PercentTextField longTargetEntry;

	private PercentTextField longTargetAllocated;

	private PercentTextField longTargetUnallocated;

	private PercentTextField shortTargetEntry;

	private PercentTextField shortTargetAllocated;

	private PercentTextField shortTargetUnallocated;

	/**
	 * The model is cached so that tableChanged can tell which table fired an event by comparing
	 * references.
	 */
	private PositionTable longPositionTable;

	private AbstractTableModel longPositionTableModel;

	private PositionTable shortPositionTable;

	private AbstractTableModel shortPositionTableModel;

	/**
	 * Fixed at construction. It decides whether the target-rate footers are built, and it is
	 * passed on to both PositionTable instances.
	 */
	private boolean includesTargetRate;

	/**
	 * Read-only summary fields that only refreshSummaryPanel writes.
	 */
	private DecimalTextField longMarketValueTF;

	private DecimalTextField longBookValueTF;

	private DecimalTextField longProfitLossTF;

	private DecimalTextField shortMarketValueTF;

	private DecimalTextField shortBookValueTF;

	private DecimalTextField shortProfitLossTF;

	/**
	 * Ratio shown in a percent field. The value comes from portfolio.getCollateralRatio.
	 */
	private PercentTextField collateralRatioTF;

	/**
	 * Unlike the other summary fields, collateralTF and cashPositionTF are left editable, and the
	 * frame listens to their value property. A typed amount therefore reaches propertyChange and
	 * is written into the portfolio.
	 */
	private DecimalTextField collateralTF;

	private DecimalTextField profitLossTF;

	private DecimalTextField assetValueTF;

	private PercentTextField cashRatioTF;

	private DecimalTextField cashPositionTF;

	/**
	 * Each button has a menu-item twin that takes the same branch in actionPerformed.
	 */
	private JButton cashToCollateralButton;

	private JButton collateralToCashButton;

	private JButton loadButton;

	private JButton saveButton;

	private JButton clearButton;

	/**
	 * Base title kept so that load and save can append the file name and clear can restore the
	 * plain title.
	 */
	private String frameTitle;

	/**
	 * Set by setDongleManager. loadPortfolio and savePortfolio call it without a check, so it must
	 * be set before the first load or save.
	 */
	private DongleManager dongleManager;

	public void setDongleManager(DongleManager dglMgr)
	{
		dongleManager = dglMgr;
	}

	/**
	 * Only stores its arguments; no widget exists until init runs.
	 */
	public PortfolioFrame(String title, Portfolio pf, boolean targetRate)
	{
		super(title);
		portfolio = pf;
		includesTargetRate = targetRate;
		frameTitle = title;

		return;
	}

	/**
	 * Disposes both dialogs through term when the frame is finalized.
	 */
	@Override
	protected void finalize()
	{
		term();

		return;
	}

	/**
	 * Builds the File menu (load, save, clear and the two cash/collateral transfers) and the Edit
	 * menu (add long, add short, modify, delete). Each label is looked up in the labels bundle
	 * under the key held in menuItemName, and every item reports to actionPerformed.
	 */
	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu(Rebalancer.labelsBundle.getString("file"));
		menu.setMnemonic(KeyEvent.VK_F);

		// menuItemName is reused as the bundle key for each item in turn.
		String menuItemName = "load";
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

		menuItemName = "cashToCollateral";
		cashToCollateralMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		cashToCollateralMenuItem.setMnemonic(KeyEvent.VK_A);
		cashToCollateralMenuItem.addActionListener(this);
		menu.add(cashToCollateralMenuItem);

		menuItemName = "collateralToCash";
		collateralToCashMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		collateralToCashMenuItem.setMnemonic(KeyEvent.VK_O);
		collateralToCashMenuItem.addActionListener(this);
		menu.add(collateralToCashMenuItem);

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
	 * Context menu for the long table. Its items are separate objects from the Edit menu items,
	 * which is why actionPerformed and the enable and disable helpers deal with both.
	 */
	private JPopupMenu createPopupMenuLong()
	{
		JPopupMenu popup = new JPopupMenu();
		String menuItemName = "addLong";
		addLongMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addLongMenuItemPopup.setMnemonic(KeyEvent.VK_L);
		addLongMenuItemPopup.addActionListener(this);
		popup.add(addLongMenuItemPopup);

		menuItemName = "modify";
		modifyLongMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		modifyLongMenuItemPopup.setMnemonic(KeyEvent.VK_M);
		// Disabled at start because no row is selected yet. valueChanged enables it when exactly
		// one row is selected.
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
	 * Mirror of createPopupMenuLong for the short table, with its own item objects.
	 */
	private JPopupMenu createPopupMenuShort()
	{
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
	 * Builds the titled long panel: the table in a scroll pane at the centre and, when target
	 * rates are included, a footer holding the editable long target rate plus read-only allocated
	 * and unallocated rates. The footer is built before the table because initColumnAttrs receives
	 * longTargetEntry, which is still null when target rates are excluded.
	 */
	private JPanel createLongPositionPanel()
	{
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		String title = Rebalancer.titlesBundle.getString("longPosition");
		outerPanel.setBorder(BorderFactory.createTitledBorder(title));

		if (includesTargetRate)
		{
			JPanel southPanel = new JPanel();
			southPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
			longTargetEntry = new PercentTextField(2, 10);
			longTargetEntry.setHorizontalAlignment(JTextField.RIGHT);
			// Every new value of this field goes to propertyChange, which validates it and derives
			// the short target from it.
			longTargetEntry.addPropertyChangeListener("value", this);
			JLabel lbl = new JLabel(Rebalancer.titlesBundle.getString("longTargetRate"));
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setLabelFor(longTargetEntry);
			southPanel.add(lbl);
			southPanel.add(longTargetEntry);
			southPanel.add(Box.createHorizontalStrut(targetRateStrut));

			longTargetAllocated = new PercentTextField(2, 10);
			longTargetAllocated.setHorizontalAlignment(JTextField.RIGHT);
			longTargetAllocated.setEditable(false);
			longTargetAllocated.setFocusable(false);
			lbl = new JLabel(Rebalancer.titlesBundle.getString("allocated"));
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setLabelFor(longTargetAllocated);
			southPanel.add(lbl);
			southPanel.add(longTargetAllocated);

			longTargetUnallocated = new PercentTextField(2, 10);
			longTargetUnallocated.setHorizontalAlignment(JTextField.RIGHT);
			longTargetUnallocated.setEditable(false);
			longTargetUnallocated.setFocusable(false);
			lbl = new JLabel(Rebalancer.titlesBundle.getString("unallocated"));
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setLabelFor(longTargetUnallocated);
			southPanel.add(lbl);
			southPanel.add(longTargetUnallocated);

			outerPanel.add(southPanel, BorderLayout.SOUTH);
		}

		ArrayList<Position> positions;
		// Without a portfolio the table is given an empty list of its own.
		if (portfolio != null)
			positions = portfolio.getLongPositions();
		else
			positions = new ArrayList<Position>();
		longPositionTable = new PositionTable(positions, includesTargetRate);
		longPositionTableModel = (AbstractTableModel) longPositionTable.getModel();
		longPositionTable.setParentFrame(this);
		longPositionTable.setBgColorEven(LONG_BG);
		// Row sorting is on, so view and model row indices can differ. deleteSelectedPositions
		// converts view indices to model indices before removing anything.
		longPositionTable.setAutoCreateRowSorter(true);
		longPositionTable.initColumnAttrs(longTargetEntry);
		// The frame listens to selection changes, which switch modify and delete on and off, and
		// to model changes, which recompute the footer and summary.
		longPositionTable.getSelectionModel().addListSelectionListener(this);
		longPositionTableModel.addTableModelListener(this);

		JScrollPane scrollPane = new JScrollPane(longPositionTable);
		outerPanel.add(scrollPane, BorderLayout.CENTER);

		popupMenuLong = createPopupMenuLong();
		// add mouse listener to longPositionTable
		longPositionTable.addMouseListener(new PopupListener(popupMenuLong));

		return outerPanel;
	}

	/**
	 * Same construction as createLongPositionPanel, using the short target fields, the short list
	 * and SHORT_BG.
	 */
	private JPanel createShortPositionPanel()
	{
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		String title = Rebalancer.titlesBundle.getString("shortPosition");
		outerPanel.setBorder(BorderFactory.createTitledBorder(title));

		if (includesTargetRate)
		{
			JPanel southPanel = new JPanel();
			southPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
			shortTargetEntry = new PercentTextField(2, 10);
			shortTargetEntry.setHorizontalAlignment(JTextField.RIGHT);
			shortTargetEntry.addPropertyChangeListener("value", this);
			JLabel lbl = new JLabel(Rebalancer.titlesBundle.getString("shortTargetRate"));
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setLabelFor(shortTargetEntry);
			southPanel.add(lbl);
			southPanel.add(shortTargetEntry);

			southPanel.add(Box.createHorizontalStrut(targetRateStrut));

			shortTargetAllocated = new PercentTextField(2, 10);
			shortTargetAllocated.setHorizontalAlignment(JTextField.RIGHT);
			shortTargetAllocated.setEditable(false);
			shortTargetAllocated.setFocusable(false);
			lbl = new JLabel(Rebalancer.titlesBundle.getString("allocated"));
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setLabelFor(shortTargetAllocated);
			southPanel.add(lbl);
			southPanel.add(shortTargetAllocated);

			shortTargetUnallocated = new PercentTextField(2, 10);
			shortTargetUnallocated.setHorizontalAlignment(JTextField.RIGHT);
			shortTargetUnallocated.setEditable(false);
			shortTargetUnallocated.setFocusable(false);
			lbl = new JLabel(Rebalancer.titlesBundle.getString("unallocated"));
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setLabelFor(shortTargetUnallocated);
			southPanel.add(lbl);
			southPanel.add(shortTargetUnallocated);

			outerPanel.add(southPanel, BorderLayout.SOUTH);
		}

		ArrayList<Position> positions;
		if (portfolio != null)
			positions = portfolio.getShortPositions();
		else
			positions = new ArrayList<Position>();
		shortPositionTable = new PositionTable(positions, includesTargetRate);
		shortPositionTableModel = (AbstractTableModel) shortPositionTable.getModel();
		shortPositionTable.setParentFrame(this);
		shortPositionTable.setBgColorEven(SHORT_BG);
		shortPositionTable.setAutoCreateRowSorter(true);
		shortPositionTable.initColumnAttrs(shortTargetEntry);
		shortPositionTable.getSelectionModel().addListSelectionListener(this);
		shortPositionTableModel.addTableModelListener(this);

		JScrollPane scrollPane = new JScrollPane(shortPositionTable);
		outerPanel.add(scrollPane, BorderLayout.CENTER);

		popupMenuShort = createPopupMenuShort();
		// add mouse listener to shortPositionTable
		shortPositionTable.addMouseListener(new PopupListener(popupMenuShort));

		return outerPanel;
	}

	/**
	 * Stacks the long panel above the short one in a vertical split pane.
	 */
	private JSplitPane createPositionPanel()
	{
		JComponent longPositionPanel = createLongPositionPanel();
		JComponent shortPositionPanel = createShortPositionPanel();

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
						longPositionPanel,
						shortPositionPanel);
		splitPane.setResizeWeight(0.5); // Allocate splitter to 50/50.

		return splitPane;
	}

	/**
	 * Fills a GridBagLayout with three rows of label and field pairs: long totals in columns 0–1,
	 * short totals in 2–3, collateral, collateral ratio and overall profit/loss in 4–5, and cash,
	 * cash ratio and asset value in 8–9. Nothing is placed in columns 6 and 7, so they take no
	 * width and the cash group sits right after the collateral group.
	 */
	private JPanel createSummaryPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		// One constraints object is reused for every cell. Each add resets grid position, span,
		// fill, anchor and weights first, so only the shared insets carry over from the previous
		// cell.
		gbc.insets = insets;
		panel.setLayout(layout);

		// long

		longMarketValueTF = new DecimalTextField(4, 10);
		// Read-only and unfocusable because only refreshSummaryPanel writes it; this also lets Tab
		// skip straight to the editable fields.
		longMarketValueTF.setHorizontalAlignment(JTextField.RIGHT);
		longMarketValueTF.setEditable(false);
		longMarketValueTF.setFocusable(false);
		JLabel longMarketLbl = new JLabel(Rebalancer.titlesBundle.getString("longMarketValue"));
		longMarketLbl.setLabelFor(longMarketValueTF);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		// Labels sit against the right edge of their cell and fields against the left, so each
		// label stays next to its value.
		gbc.anchor = GridBagConstraints.LINE_END;
		// Label columns get weight 0.05 and field columns 0.2, so spare width goes to field
		// columns about four times as much as to label columns.
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(longMarketLbl, gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(longMarketValueTF, gbc);

		longBookValueTF = new DecimalTextField(4, 10);
		longBookValueTF.setHorizontalAlignment(JTextField.RIGHT);
		longBookValueTF.setEditable(false);
		longBookValueTF.setFocusable(false);
		JLabel longBookLbl = new JLabel(Rebalancer.titlesBundle.getString("longBookValue"));
		longBookLbl.setLabelFor(longBookValueTF);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(longBookLbl, gbc);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(longBookValueTF, gbc);

		longProfitLossTF = new DecimalTextField(4, 10);
		longProfitLossTF.setHorizontalAlignment(JTextField.RIGHT);
		longProfitLossTF.setEditable(false);
		longProfitLossTF.setFocusable(false);
		JLabel longProfitLossLbl = new JLabel(Rebalancer.titlesBundle.getString("longProfitLoss"));
		longProfitLossLbl.setLabelFor(longProfitLossTF);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(longProfitLossLbl, gbc);
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(longProfitLossTF, gbc);

		// short

		shortMarketValueTF = new DecimalTextField(4, 10);
		shortMarketValueTF.setHorizontalAlignment(JTextField.RIGHT);
		shortMarketValueTF.setEditable(false);
		shortMarketValueTF.setFocusable(false);
		JLabel shortMarketLbl = new JLabel(Rebalancer.titlesBundle.getString("shortMarketValue"));
		shortMarketLbl.setLabelFor(shortMarketValueTF);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(shortMarketLbl, gbc);
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(shortMarketValueTF, gbc);

		shortBookValueTF = new DecimalTextField(4, 10);
		shortBookValueTF.setHorizontalAlignment(JTextField.RIGHT);
		shortBookValueTF.setEditable(false);
		shortBookValueTF.setFocusable(false);
		JLabel shortBookLbl = new JLabel(Rebalancer.titlesBundle.getString("shortBookValue"));
		shortBookLbl.setLabelFor(shortBookValueTF);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(shortBookLbl, gbc);
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(shortBookValueTF, gbc);

		shortProfitLossTF = new DecimalTextField(4, 10);
		shortProfitLossTF.setHorizontalAlignment(JTextField.RIGHT);
		shortProfitLossTF.setEditable(false);
		shortProfitLossTF.setFocusable(false);
		JLabel shortProfitLossLbl = new JLabel(Rebalancer.titlesBundle.getString("shortProfitLoss"));
		shortProfitLossLbl.setLabelFor(shortProfitLossTF);
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(shortProfitLossLbl, gbc);
		gbc.gridx = 3;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(shortProfitLossTF, gbc);

		// collateral

		collateralTF = new DecimalTextField(4, 10);
		// This field stays editable and focusable, and its value changes are routed to
		// propertyChange.
		collateralTF.setHorizontalAlignment(JTextField.RIGHT);
		JLabel collateralLbl = new JLabel(Rebalancer.titlesBundle.getString("collateral"));
		collateralLbl.setLabelFor(collateralTF);
		collateralTF.addPropertyChangeListener("value", this);
		gbc.gridx = 4;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(collateralLbl, gbc);
		gbc.gridx = 5;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(collateralTF, gbc);

		// Derived ratio, so it is read-only like the totals.
		collateralRatioTF = new PercentTextField(2, 10);
		collateralRatioTF.setHorizontalAlignment(JTextField.RIGHT);
		collateralRatioTF.setEditable(false);
		collateralRatioTF.setFocusable(false);
		JLabel collateralRatioLbl = new JLabel(Rebalancer.titlesBundle.getString("collateralRatio"));
		collateralRatioLbl.setLabelFor(collateralRatioTF);
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(collateralRatioLbl, gbc);
		gbc.gridx = 5;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(collateralRatioTF, gbc);

		profitLossTF = new DecimalTextField(4, 10);
		profitLossTF.setHorizontalAlignment(JTextField.RIGHT);
		profitLossTF.setEditable(false);
		profitLossTF.setFocusable(false);
		JLabel profitLossLbl = new JLabel(Rebalancer.titlesBundle.getString("profitLoss"));
		profitLossLbl.setLabelFor(profitLossTF);
		gbc.gridx = 4;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(profitLossLbl, gbc);
		gbc.gridx = 5;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(profitLossTF, gbc);

		// cash

		cashPositionTF = new DecimalTextField(4, 10);
		// Editable like collateralTF. propertyChange writes a changed amount to portfolio.setCash
		// and redraws the frame.
		cashPositionTF.setHorizontalAlignment(JTextField.RIGHT);
		JLabel cashPositionLbl = new JLabel(Rebalancer.titlesBundle.getString("cash"));
		cashPositionLbl.setLabelFor(cashPositionTF);
		cashPositionTF.addPropertyChangeListener("value", this);
		gbc.gridx = 8;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(cashPositionLbl, gbc);
		gbc.gridx = 9;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(cashPositionTF, gbc);

		cashRatioTF = new PercentTextField(2, 10);
		cashRatioTF.setHorizontalAlignment(JTextField.RIGHT);
		cashRatioTF.setEditable(false);
		cashRatioTF.setFocusable(false);
		JLabel cashRatioLbl = new JLabel(Rebalancer.titlesBundle.getString("cashRatio"));
		cashRatioLbl.setLabelFor(cashRatioTF);
		gbc.gridx = 8;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(cashRatioLbl, gbc);
		gbc.gridx = 9;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(cashRatioTF, gbc);

		assetValueTF = new DecimalTextField(4, 10);
		assetValueTF.setHorizontalAlignment(JTextField.RIGHT);
		assetValueTF.setEditable(false);
		assetValueTF.setFocusable(false);
		JLabel assetValueLbl = new JLabel(Rebalancer.titlesBundle.getString("assetValue"));
		assetValueLbl.setLabelFor(assetValueTF);
		gbc.gridx = 8;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0.05;
		gbc.weighty = 0.0;
		panel.add(assetValueLbl, gbc);
		gbc.gridx = 9;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 0.2;
		gbc.weighty = 0.0;
		panel.add(assetValueTF, gbc);

		return panel;
	}

	/**
	 * The position split pane takes the centre of a BorderLayout, so it receives all spare height,
	 * and the summary grid stays at its preferred height below it.
	 */
	private JPanel createCenterPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JSplitPane positionPanel = createPositionPanel();
		panel.add(positionPanel, BorderLayout.CENTER);

		JPanel summaryPanel = createSummaryPanel();
		panel.add(summaryPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * One horizontal box holds load, save and clear, then a stretchable gap, then the two transfer
	 * buttons, and finally glue that absorbs any remaining width.
	 */
	private JPanel createSouthPanel()
	{
		JPanel panel = new JPanel();
		Box box = Box.createHorizontalBox();

		// Fixed 5-pixel gaps between neighbouring buttons.
		Dimension rigidAreaSize = new Dimension(5, 0);


		// The gap between the file buttons and the transfer buttons is at least 10 pixels, prefers
		// 50 and may stretch almost without limit.
		Dimension fillerMin = new Dimension(10, 0);
		Dimension fillerPrf = new Dimension(50, 0);
		Dimension fillerMax = new Dimension(32767, 0);

		loadButton = new JButton(Rebalancer.labelsBundle.getString("load"));
		loadButton.setMnemonic(KeyEvent.VK_L);
		loadButton.addActionListener(this);
		box.add(loadButton);

		box.add(Box.createRigidArea(rigidAreaSize));

		saveButton = new JButton(Rebalancer.labelsBundle.getString("save"));
		saveButton.setMnemonic(KeyEvent.VK_S);
		saveButton.addActionListener(this);
		box.add(saveButton);

		box.add(Box.createRigidArea(rigidAreaSize));

		clearButton = new JButton(Rebalancer.labelsBundle.getString("clear"));
		clearButton.setMnemonic(KeyEvent.VK_C);
		clearButton.addActionListener(this);
		box.add(clearButton);

		box.add(new Box.Filler(fillerMin, fillerPrf, fillerMax));

		cashToCollateralButton = new JButton(Rebalancer.labelsBundle.getString("cashToCollateral"));
		cashToCollateralButton.setMnemonic(KeyEvent.VK_A);
		cashToCollateralButton.addActionListener(this);
		box.add(cashToCollateralButton);

		box.add(Box.createRigidArea(rigidAreaSize));

		collateralToCashButton = new JButton(Rebalancer.labelsBundle.getString("collateralToCash"));
		collateralToCashButton.setMnemonic(KeyEvent.VK_O);
		collateralToCashButton.addActionListener(this);
		box.add(collateralToCashButton);

		box.add(Box.createHorizontalGlue());

		panel.add(box);

		return panel;
	}

	/**
	 * Switches row editing on both tables together. The disable counterpart below switches it off
	 * for both.
	 */
	public void enableEdit()
	{
		longPositionTable.setEditable(true);
		shortPositionTable.setEditable(true);

		return;
	}

	public void disableEdit()
	{
		longPositionTable.setEditable(false);
		shortPositionTable.setEditable(false);

		return;
	}

	/**
	 * Must run once, after construction and before the frame is used. It creates the file chooser,
	 * the menu bar, the transfer dialog and both content panels. The popup menus are created
	 * inside the panels, so the enable and disable helpers only work after this call.
	 */
	public void init()
	{
		fileChooser = new JFileChooser();

		JMenuBar menuBar = createMenuBar();
		setJMenuBar(menuBar);


		// Packed once and kept hidden. actionPerformed later passes a direction and a location to
		// its setup method.
		cashCollTransferDialog = new CashCollTransferDialog(this, "CashColl");
		cashCollTransferDialog.init();
		cashCollTransferDialog.pack();
		cashCollTransferDialog.setVisible(false);
		cashCollTransferDialog.setParentFrame(this);


		Container centerPanel = createCenterPanel();
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		Container southPanel = createSouthPanel();
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		return;
	}

	/**
	 * Ends and disposes both dialogs. positionDialog must have been set, because it is used
	 * without a check.
	 */
	public void term()
	{
		positionDialog.term();
		positionDialog.dispose();

		cashCollTransferDialog.term();
		cashCollTransferDialog.dispose();

		return;
	}

	public Portfolio getPortfolio()
	{
		return portfolio;
	}

	public PositionDialog getPositionDialog()
	{
		return positionDialog;
	}

	public void setPositionDialog(PositionDialog d)
	{
		positionDialog = d;

		return;
	}

	/**
	 * Sorts each list in place by Position's natural ordering. The sort goes through an array, and
	 * the result is put back into the same list object rather than a new one, so any reference to
	 * these lists taken earlier from the portfolio sees the new order.
	 */
	private void sortPositions()
	{
		ArrayList<Position> longPositions = portfolio.getLongPositions();
		ArrayList<Position> shortPositions = portfolio.getShortPositions();

		Position[] positionArray;

		// A zero-length array lets toArray allocate an array of the right size and element type.
		positionArray = new Position[0];
		positionArray = longPositions.toArray(positionArray);
		// Arrays.sort on objects is stable, so positions that compare equal keep their relative
		// order.
		Arrays.sort(positionArray);
		longPositions.clear();
		longPositions.addAll(Arrays.asList(positionArray));

		positionArray = new Position[0];
		positionArray = shortPositions.toArray(positionArray);
		Arrays.sort(positionArray);
		shortPositions.clear();
		shortPositions.addAll(Arrays.asList(positionArray));

		return;
	}

	/**
	 * Returns false after a warning when either list holds more than 10 positions. The long list
	 * is checked first, so when both are over the limit only the long warning appears. For
	 * example, 11 long and 3 short gives false with the long message, while exactly 10 of each
	 * returns true.
	 */
	private boolean checkNumberOfPositions()
	{
		ArrayList<Position> longPositions = portfolio.getLongPositions();
		ArrayList<Position> shortPositions = portfolio.getShortPositions();
		boolean rv;

		if (longPositions.size() > 10)
		{
			String title = Rebalancer.messagesBundle.getString("tooManyLongPositionsTitle");
			String msgPtn = Rebalancer.messagesBundle.getString("tooManyLongPositionsMsg");
			// The limit is passed as the format argument so the message shows the same 10 that is
			// tested; the dialog's return value is not used.
			JOptionPane.showConfirmDialog(this,
							String.format(msgPtn, 10),
							title,
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);

			rv = false;
		} else if (shortPositions.size() > 10)
		{
			String title = Rebalancer.messagesBundle.getString("tooManyShortPositionsTitle");
			String msgPtn = Rebalancer.messagesBundle.getString("tooManyShortPositionsMsg");
			JOptionPane.showConfirmDialog(this,
							String.format(msgPtn, 10),
							title,
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
			rv = false;
		} else
		{
			rv = true;
		}

		return rv;
	}

	/**
	 * Replaces the portfolio's contents with the records in inputFile. The fields are read in this
	 * order: record date, as-of date, type, symbol, quantity, book price and target rate. Long and
	 * short records take their name, market price and as-of date from the portfolio's Securities.
	 * COLL and CASH records overwrite the single collateral and cash positions, so when a file has
	 * several of them the last one wins. Each bad record is reported in its own dialog and
	 * skipped. Afterwards the lists are sorted, or the portfolio is cleared if the position limit
	 * applies and is exceeded.
	 */
	private void loadPortfolio(File inputFile)
	{
		String recDateStr;
		String asOfDateStr;
		String posTypeStr;
		String symbol;
		String quantityStr;
		String bookPriceStr;
		String targetRateStr;
		FormattedDate recDate;

		// The same formatter parses the record date of every line, using the pattern from
		// RebalancerConstants.
		DateFormat dfmt = new SimpleDateFormat(DATE_FMT_PTN);

		BufferedReader br = null;
		Securities securities = portfolio.getSecurities();
		ArrayList<Position> longPositions = portfolio.getLongPositions();
		ArrayList<Position> shortPositions = portfolio.getShortPositions();


		try
		{
			// Opening the file comes before clearPortfolio. A file that cannot be opened therefore
			// throws before anything is cleared, and the current portfolio stays as it was.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)), READ_BUF_SIZE);
			clearPortfolio();
			// Reads to end of file. An IOException part way through stops reading, but records
			// added before it stay in the portfolio.
			for (String line = br.readLine(); line != null; line = br.readLine())
			{
				// Lines starting with '#' are skipped, which is how the header written by
				// savePortfolio is ignored on reload. Empty lines are skipped too.
				if (!line.startsWith(COMMENT_MARK) && !line.trim().isEmpty())
				{
					// A field missing at the end of a line comes back as null. For example, a line
					// with only five fields has a null book price and target rate, and both then
					// count as zero below.
					KStringTokenizer stknz = new KStringTokenizer(line, DELIMITERS, QUOTE_CHARS);
					recDateStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					asOfDateStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					posTypeStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					symbol = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					quantityStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					bookPriceStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					targetRateStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;


					// A record date that cannot be parsed is logged and left null, but the record
					// is still loaded.
					if (recDateStr != null)
					{
						try
						{
							Date d = dfmt.parse(recDateStr);
							recDate = new FormattedDate(d);
						} catch (ParseException ex)
						{
							Logger.logger.warn(String.format("%s", ex));
							recDate = null;
						}
					} else
					{
						recDate = null;
					}
					// The type field must be present and match an enum name exactly; otherwise
					// posType is null.
					PositionType posType;
					try
					{
						posType = (posTypeStr != null) ? PositionType.valueOf(posTypeStr) : null;
					} catch (IllegalArgumentException ex)
					{
						posType = null;
					}
					BigDecimal quantity;
					if (quantityStr != null)
					{
						// A malformed number leaves its value null. A missing quantity, book
						// price or target rate counts as zero.
						try
						{
							quantity = new BigDecimal(quantityStr);
						} catch (NumberFormatException ex)
						{
							quantity = null;
						}
					} else
					{
						quantity = BigDecimal.ZERO;
					}
					BigDecimal bookPrice;
					if (bookPriceStr != null)
					{
						try
						{
							bookPrice = new BigDecimal(bookPriceStr);
						} catch (NumberFormatException ex)
						{
							bookPrice = null;
						}
					} else
					{
						bookPrice = BigDecimal.ZERO;
					}
					BigDecimal targetRate;
					if (targetRateStr != null)
					{
						try
						{
							targetRate = new BigDecimal(targetRateStr);
						} catch (NumberFormatException ex)
						{
							targetRate = null;
						}
					} else
					{
						targetRate = BigDecimal.ZERO;
					}


					// A record with a malformed number, or with a missing or unknown type, is
					// skipped with a message, and loading goes on with the next line.
					if (quantity == null || bookPrice == null || targetRate == null)
					{
						// Only the first bad number is reported, checked in the order quantity,
						// book price, target rate. For example, a line with both a bad quantity
						// and a bad price shows the invalidQuantity message quoting the quantity
						// text.
						String key = (quantity == null) ? "invalidQuantity"
										: (bookPrice == null) ? "invalidBookPrice" : "invalidTargetRate";
						// The message and title keys are the chosen prefix followed by Msg or
						// Title, so each prefix needs both entries in the messages bundle.
						JOptionPane.showMessageDialog(this,
										String.format(Rebalancer.messagesBundle.getString(key + "Msg"),
														(quantity == null) ? quantityStr
																		: (bookPrice == null) ? bookPriceStr : targetRateStr),
										Rebalancer.messagesBundle.getString(key + "Title"),
										JOptionPane.ERROR_MESSAGE);
					} else if (posType == null)
					{
						// The same message as the switch's default branch below.
						String title = Rebalancer.messagesBundle.getString("unknownPositionTypeTitle");
						String msgPtn = Rebalancer.messagesBundle.getString("unknownPositionTypeMsg");
						JOptionPane.showMessageDialog(this,
										String.format(msgPtn, posTypeStr,
														PositionType.LONG.name(),
														PositionType.SHORT.name(),
														PositionType.CASH.name(),
														PositionType.COLL.name()),
										title,
										JOptionPane.ERROR_MESSAGE);
					} else
					switch (posType)
					{
					// The symbol must exist in Securities. The security supplies the name, market
					// price and as-of date, and a symbol without an entry is reported and the
					// record dropped.
					case LONG:
						Security security = securities.getSecurity(symbol);
						if (security != null)
						{
							String name = security.getName();
							BigDecimal marketPrice = security.getPrice();
							FormattedDate asOfDate = security.getAsOfDate();
							// Only the record date, quantity, book price and target rate come from
							// the file.
							Position pos = new LongPosition(symbol, name);
							pos.setRecDate(recDate);
							pos.setAsOfDate(asOfDate);
							pos.setQuantity(quantity);
							pos.setBookPrice(bookPrice);
							pos.setMarketPrice(marketPrice);
							pos.setTargetRate(targetRate);
							longPositions.add(pos);
						} else
						{
							String title = Rebalancer.messagesBundle.getString("symbolNotFoundTitle");
							String msgPtn = Rebalancer.messagesBundle.getString("symbolNotFoundMsg");
							JOptionPane.showMessageDialog(this,
											String.format(msgPtn, symbol),
											title,
											JOptionPane.ERROR_MESSAGE);
						}
						break;
					// Same steps as LONG, but builds a ShortPosition and adds it to the short
					// list. The security variable declared in the LONG case is still in scope here
					// and is reassigned.
					case SHORT:
						security = securities.getSecurity(symbol);
						if (security != null)
						{
							String name = security.getName();
							BigDecimal marketPrice = security.getPrice();
							FormattedDate asOfDate = security.getAsOfDate();
							Position pos = new ShortPosition(symbol, name);
							pos.setRecDate(recDate);
							pos.setAsOfDate(asOfDate);
							pos.setQuantity(quantity);
							pos.setBookPrice(bookPrice);
							pos.setMarketPrice(marketPrice);
							pos.setTargetRate(targetRate);
							shortPositions.add(pos);
						} else
						{
							String title = Rebalancer.messagesBundle.getString("symbolNotFoundTitle");
							String msgPtn = Rebalancer.messagesBundle.getString("symbolNotFoundMsg");
							JOptionPane.showMessageDialog(this,
											String.format(msgPtn, symbol),
											title,
											JOptionPane.ERROR_MESSAGE);
						}
						break;
					// Collateral keeps only a date and a quantity. The record date also serves as
					// its as-of date, and the book price and target rate from the file are not
					// used.
					case COLL:
						portfolio.getCollateralAsPosition().setRecDate(recDate);
						portfolio.getCollateralAsPosition().setAsOfDate(recDate);
						portfolio.getCollateralAsPosition().setQuantity(quantity);

						break;
					// Cash is handled like collateral but also takes the target rate from the
					// file.
					case CASH:
						portfolio.getCashAsPosition().setRecDate(recDate);
						portfolio.getCashAsPosition().setAsOfDate(recDate);
						portfolio.getCashAsPosition().setQuantity(quantity);
						portfolio.getCashAsPosition().setTargetRate(targetRate);

						break;
					// Reached for any type other than LONG, SHORT, COLL and CASH. A null type
					// never gets here because the branch above catches it.
					default:
						String title = Rebalancer.messagesBundle.getString("unknownPositionTypeTitle");
						String msgPtn = Rebalancer.messagesBundle.getString("unknownPositionTypeMsg");
						JOptionPane.showMessageDialog(this,
										String.format(msgPtn, posTypeStr,
														PositionType.LONG.name(),
														PositionType.SHORT.name(),
														PositionType.CASH.name(),
														PositionType.COLL.name()),
										title,
										JOptionPane.ERROR_MESSAGE);
						break;
					}
				}
			}
		} catch (IOException e)
		{
			// Shows the error with the file name. Records already read stay loaded, and the
			// sorting or limit check below still runs.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
							String.format("%s (%s).", e.getMessage(), inputFile.getName()),
							"IOException",
							JOptionPane.ERROR_MESSAGE);
		} finally
		{
			// Closing always runs; a failure while closing is only logged.
			try
			{
				if (br != null)
				{
					br.close();
				}
			} catch (IOException e)
			{
				Logger.logger.warn(String.format("%s", e));
				e.printStackTrace();
			}
		}

		// When dongleManager reports no license, the portfolio is limited to 10 long and 10 short
		// positions. A load that goes over the limit clears the whole portfolio rather than
		// keeping the first 10. In both other cases the lists are sorted.
		if (dongleManager.isLicensed(Rebalancer.licenseNo))
		{
			sortPositions();
		} else if (checkNumberOfPositions())
		{
			sortPositions();
		} else
		{
			clearPortfolio();
		}

		return;
	}

	/**
	 * Writes a header line, then the sorted long positions, the short positions, the collateral
	 * and the cash, each as one toRecord line in the layout loadPortfolio reads. Before each
	 * position is written its record date is set to Rebalancer.today, so saving changes the
	 * positions in memory as well as the file.
	 */
	private void savePortfolio(File outputFile)
	{
		// Without a license, a portfolio over the position limit is not saved;
		// checkNumberOfPositions has already shown the warning.
		if (!dongleManager.isLicensed(Rebalancer.licenseNo) && !checkNumberOfPositions())
		{
			return;
		}

		// An existing regular file is overwritten only after the user answers Yes. An existing
		// path that is not a regular file, such as a directory, is refused with a warning.
		if (outputFile.exists())
		{
			if (outputFile.isFile())
			{
				String title = Rebalancer.messagesBundle.getString("okToOverwriteTitle");
				String message = Rebalancer.messagesBundle.getString("okToOverwriteMsg");
				int rc = JOptionPane.showConfirmDialog(this,
								String.format(message, outputFile.getName()),
								title,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
				if (rc != JOptionPane.YES_OPTION)
				{
					return;
				}
			} else
			{
				String title = Rebalancer.messagesBundle.getString("notFileTitle");
				String msgPtn = Rebalancer.messagesBundle.getString("notFileMsg");
				JOptionPane.showConfirmDialog(this,
								String.format(msgPtn, outputFile.getName()),
								title,
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE);
				return;
			}
		}


		// The answer to the zero-position question is asked once and applies to both long and short positions.
		boolean writeZeroPos = false;
		boolean writeZeroPosDecided = false;

		BufferedWriter bw = null;
		try
		{
			// FileOutputStream empties an existing file as it opens it, and only then are records
			// written.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)), WRITE_BUF_SIZE);
			// Sorts the portfolio's own lists in place before they are written.
			sortPositions();
			// The column names in the header follow the same field order that loadPortfolio reads.
			bw.write("#recDate\tasOfDate\tposType\tsymbol\tquantity\tbookPrice\ttargetRate");
			bw.newLine();
			for (Position pos : portfolio.getLongPositions())
			{
				BigDecimal qty = pos.getQuantity();
				boolean writeThisPos;

				// A position with no quantity is left out without any message.
				if (qty == null)
				{
					writeThisPos = false;
				} else
				{
					// A quantity of zero or below goes through the shared question below; a
					// positive quantity is always written.
					if (qty.compareTo(BigDecimal.ZERO) <= 0)
					{
						String title = Rebalancer.messagesBundle.getString("includeZeroPositionsTitle");
						String message = Rebalancer.messagesBundle.getString("includeZeroPositionsMsg");
						// Repeats until the user answers Yes or No. Closing the dialog leaves the
						// question undecided, so it is asked again. Once answered, the answer is
						// reused for every later non-positive position in both lists, so the
						// question is asked at most once per save.
						for (;;)
						{
							if (writeZeroPosDecided)
							{
								writeThisPos = writeZeroPos;
								break;
							} else
							{
								int rc = JOptionPane.showConfirmDialog(this,
												String.format(message, outputFile.getName()),
												title,
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE);
								if (rc == JOptionPane.YES_OPTION)
								{
									writeZeroPos = true;
									writeZeroPosDecided = true;
								} else if (rc == JOptionPane.NO_OPTION)
								{
									writeZeroPos = false;
									writeZeroPosDecided = true;
								} else
								{
									writeZeroPosDecided = false;
								}
							}
						}
					} else
					{
						writeThisPos = true;
					}
				}
				if (writeThisPos)
				{
					// The record date is set just before toRecord, so the written line carries
					// today's date.
					pos.setRecDate(Rebalancer.today);
					bw.write(pos.toRecord());
					bw.newLine();
				}
			}
			// Same rules as for the long positions; an answer already given for a long position
			// also applies here.
			for (Position pos : portfolio.getShortPositions())
			{
				BigDecimal qty = pos.getQuantity();
				boolean writeThisPos;

				if (qty == null)
				{
					writeThisPos = false;
				} else
				{
					if (qty.compareTo(BigDecimal.ZERO) <= 0)
					{
						String title = Rebalancer.messagesBundle.getString("includeZeroPositionsTitle");
						String message = Rebalancer.messagesBundle.getString("includeZeroPositionsMsg");
						for (;;)
						{
							if (writeZeroPosDecided)
							{
								writeThisPos = writeZeroPos;
								break;
							} else
							{
								int rc = JOptionPane.showConfirmDialog(this,
												String.format(message, outputFile.getName()),
												title,
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE);
								if (rc == JOptionPane.YES_OPTION)
								{
									writeZeroPos = true;
									writeZeroPosDecided = true;
								} else if (rc == JOptionPane.NO_OPTION)
								{
									writeZeroPos = false;
									writeZeroPosDecided = true;
								} else
								{
									writeZeroPosDecided = false;
								}
							}
						}
					} else
					{
						writeThisPos = true;
					}
				}
				if (writeThisPos)
				{
					pos.setRecDate(Rebalancer.today);
					bw.write(pos.toRecord());
					bw.newLine();
				}
			}
			// Collateral and cash are written only when their amount is above zero, and no
			// question is asked. A zero amount produces no record in the file.
			CollateralPosition collateral = portfolio.getCollateralAsPosition();
			if (collateral.getQuantity().compareTo(BigDecimal.ZERO) > 0)
			{
				collateral.setRecDate(Rebalancer.today);
				bw.write(collateral.toRecord());
				bw.newLine();
			}
			CashPosition cash = portfolio.getCashAsPosition();
			if (cash.getQuantity().compareTo(BigDecimal.ZERO) > 0)
			{
				cash.setRecDate(Rebalancer.today);
				bw.write(cash.toRecord());
				bw.newLine();
			}
		} catch (IOException e)
		{
			Logger.logger.warn(String.format("%s", e));
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
							String.format("%s (%s).", e.getMessage(), outputFile.getName()),
							"IOException",
							JOptionPane.ERROR_MESSAGE);
		} finally
		{
			try
			{
				if (bw != null)
				{
					// Flushes and closes the writer even after an error. A failure at this point
					// is only logged and not shown to the user.
					bw.flush();
					bw.close();
				}
			} catch (IOException e)
			{
				Logger.logger.warn(String.format("%s", e));
				e.printStackTrace();
			}
		}

		return;
	}

	/**
	 * Clears both table selections before emptying the portfolio, so no selection refers to rows
	 * that are about to disappear. It does not redraw anything; its callers call refresh
	 * afterwards.
	 */
	private void clearPortfolio()
	{
		longPositionTable.getSelectionModel().clearSelection();
		shortPositionTable.getSelectionModel().clearSelection();
		if (portfolio != null)
		{
			portfolio.clear();
		}

		return;
	}

	/**
	 * Shows the sum of the long positions' target rates as allocated. When a long target has been
	 * entered, it also shows that target minus the sum as unallocated. For example, a target of
	 * 0.60 with positions at 0.25 and 0.15 shows 0.40 allocated and 0.20 unallocated. With no
	 * target entered, the unallocated field keeps its previous value.
	 */
	public void refreshLongTargetRates()
	{
		if (includesTargetRate)
		{
			BigDecimal aloc = portfolio.getLongTargetRateSum();
			longTargetAllocated.setValue(aloc);
			Object obj = longTargetEntry.getValue();
			if (obj != null)
			{
				BigDecimal bd;

				// The field's value may be a BigDecimal, another Number or text. The last two are
				// converted through double, so a Float of 0.1 becomes 0.10000000149011612.
				if (obj instanceof BigDecimal)
				{
					bd = (BigDecimal) obj;
				} else if (obj instanceof Number)
				{
					Number nmb = (Number) obj;
					double dbl = nmb.doubleValue();
					bd = BigDecimal.valueOf(dbl);
				} else if (obj instanceof String)
				{
					String str = (String) obj;
					// Text that is not a number makes Double.parseDouble throw
					// NumberFormatException out of this method.
					double dbl = Double.parseDouble(str);
					bd = BigDecimal.valueOf(dbl);
				} else
				{
					bd = null;
				}
				if (bd != null)
				{
					BigDecimal unaloc = bd.subtract(aloc);
					longTargetUnallocated.setValue(unaloc);
				}
			}
		}

		return;
	}

	/**
	 * fireTableDataChanged makes the table read every row again. Because the frame also listens to
	 * this model, the event runs tableChanged, which recomputes the footer and summary as well.
	 */
	public void refreshLongPositionTable()
	{
		AbstractTableModel longPositionTableModel = (AbstractTableModel) longPositionTable.getModel();
		longPositionTableModel.fireTableDataChanged();

		refreshLongTargetRates();

		return;
	}

	/**
	 * Short-side counterpart of refreshLongTargetRates, using the short target-rate sum and
	 * fields.
	 */
	public void refreshShortTargetRates()
	{
		if (includesTargetRate)
		{
			BigDecimal aloc = portfolio.getShortTargetRateSum();
			shortTargetAllocated.setValue(aloc);
			Object obj = shortTargetEntry.getValue();
			if (obj != null)
			{
				BigDecimal bd;

				if (obj instanceof BigDecimal)
				{
					bd = (BigDecimal) obj;
				} else if (obj instanceof Number)
				{
					Number nmb = (Number) obj;
					double dbl = nmb.doubleValue();
					bd = BigDecimal.valueOf(dbl);
				} else if (obj instanceof String)
				{
					String str = (String) obj;
					double dbl = Double.parseDouble(str);
					bd = BigDecimal.valueOf(dbl);
				} else
				{
					bd = null;
				}
				if (bd != null)
				{
					BigDecimal unaloc = bd.subtract(aloc);
					shortTargetUnallocated.setValue(unaloc);
				}
			}
		}

		return;
	}

	/**
	 * Short-side counterpart of refreshLongPositionTable.
	 */
	public void refreshShortPositionTable()
	{
		AbstractTableModel shortPositionTableModel = (AbstractTableModel) shortPositionTable.getModel();
		shortPositionTableModel.fireTableDataChanged();

		refreshShortTargetRates();

		return;
	}

	/**
	 * Copies each total the portfolio computes into its field. If writing collateralTF or
	 * cashPositionTF notifies propertyChange, the value already equals the portfolio's, so that
	 * handler changes nothing and the refresh does not repeat.
	 */
	public void refreshSummaryPanel()
	{
		// long

		longMarketValueTF.setValue(portfolio.getLongMarketValue());
		longBookValueTF.setValue(portfolio.getLongBookValue());
		longProfitLossTF.setValue(portfolio.getLongProfitLoss());

		// short

		shortMarketValueTF.setValue(portfolio.getShortMarketValue());
		shortBookValueTF.setValue(portfolio.getShortBookValue());
		shortProfitLossTF.setValue(portfolio.getShortProfitLoss());

		// collateral
		BigDecimal collateralRatio = portfolio.getCollateralRatio();
		collateralRatioTF.setValue(collateralRatio);

		collateralTF.setValue(portfolio.getCollateral());

		assetValueTF.setValue(portfolio.getAssetValue());
		profitLossTF.setValue(portfolio.getProfitLoss());

		// cash
		BigDecimal cashRatio = portfolio.getCashRatio();
		cashRatioTF.setValue(cashRatio);

		cashPositionTF.setValue(portfolio.getCash());

		return;
	}

	/**
	 * Full redraw: both tables with their footers, then the summary. actionPerformed calls it
	 * after load and clear, and propertyChange after cash or collateral edits.
	 */
	public void refresh()
	{
		refreshLongPositionTable();
		refreshShortPositionTable();
		refreshSummaryPanel();

		return;
	}

	/**
	 * The button and the menu item are switched together, so both ways of loading stay in the same
	 * state.
	 */
	public void enableLoad()
	{
		loadButton.setEnabled(true);
		loadMenuItem.setEnabled(true);

		return;
	}

	public void disableLoad()
	{
		loadButton.setEnabled(false);
		loadMenuItem.setEnabled(false);

		return;
	}

	/**
	 * Each add action has an Edit menu item and a popup item, and they are switched as a pair.
	 */
	public void enableAddLong()
	{
		addLongMenuItem.setEnabled(true);
		addLongMenuItemPopup.setEnabled(true);

		return;
	}

	public void disableAddLong()
	{
		addLongMenuItem.setEnabled(false);
		addLongMenuItemPopup.setEnabled(false);

		return;
	}

	public void enableAddShort()
	{
		addShortMenuItem.setEnabled(true);
		addShortMenuItemPopup.setEnabled(true);

		return;
	}

	public void disableAddShort()
	{
		addShortMenuItem.setEnabled(false);
		addShortMenuItemPopup.setEnabled(false);

		return;
	}

	/**
	 * Modify and delete each cover three items: the Edit menu entry and one popup entry per table.
	 * valueChanged switches them according to how many rows are selected.
	 */
	public void enableModify()
	{
		modifyMenuItem.setEnabled(true);
		modifyLongMenuItemPopup.setEnabled(true);
		modifyShortMenuItemPopup.setEnabled(true);

		return;
	}

	public void disableModify()
	{
		modifyMenuItem.setEnabled(false);
		modifyLongMenuItemPopup.setEnabled(false);
		modifyShortMenuItemPopup.setEnabled(false);

		return;
	}

	public void enableDelete()
	{
		deleteMenuItem.setEnabled(true);
		deleteLongMenuItemPopup.setEnabled(true);
		deleteShortMenuItemPopup.setEnabled(true);

		return;
	}

	public void disableDelete()
	{
		deleteMenuItem.setEnabled(false);
		deleteLongMenuItemPopup.setEnabled(false);
		deleteShortMenuItemPopup.setEnabled(false);

		return;
	}

	/**
	 * Controls whether the cash field accepts typing; the collateral pair below works the same
	 * way.
	 */
	public void enableCashTF()
	{
		cashPositionTF.setEditable(true);

		return;
	}

	public void disableCashTF()
	{
		cashPositionTF.setEditable(false);

		return;
	}

	public void enableCollateralTF()
	{
		collateralTF.setEditable(true);

		return;
	}

	public void disableCollateralTF()
	{
		collateralTF.setEditable(false);

		return;
	}

	/**
	 * Has no effect on a frame built without target rates, because the entry fields do not exist
	 * then.
	 */
	public void enableTargetRateEntry()
	{
		if (includesTargetRate)
		{
			longTargetEntry.setEditable(true);
			shortTargetEntry.setEditable(true);
		}

		return;
	}

	public void disableTargetRateEntry()
	{
		if (includesTargetRate)
		{
			longTargetEntry.setEditable(false);
			shortTargetEntry.setEditable(false);
		}

		return;
	}

	/**
	 * Does nothing when no rows are selected. Otherwise it asks once, showing the number of
	 * selected rows, and on Yes removes each selected position from the table's list and reports
	 * each removal to the model. Any other answer leaves the list unchanged.
	 */
	private void deleteSelectedPositions(PositionTable table, String ttl, String msg)
	{
		int selectedRowCount = table.getSelectedRowCount();

		if (selectedRowCount > 0)
		{
			String title = Rebalancer.messagesBundle.getString(ttl);
			String message = Rebalancer.messagesBundle.getString(msg);
			int rc = JOptionPane.showConfirmDialog(this,
							String.format(message, selectedRowCount),
							title,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			if (rc == JOptionPane.YES_OPTION)
			{
				ArrayList<Position> arrayList = table.getPositions();
				PositionTable.PositionTableModel tableModel = (PositionTable.PositionTableModel) table.getModel();
				int[] selectedRows = table.getSelectedRows();
				// Selected rows are view indices, and with sorting on they must be converted to
				// model indices first. For example, if view rows 0 and 2 show model rows 4 and 1,
				// the list loses index 4 and then index 1.
				int[] modelRowIndices = new int[selectedRowCount];
				int idx = 0;
				for (int viewRowIdx : selectedRows)
				{
					modelRowIndices[idx++] = table.convertRowIndexToModel(viewRowIdx);
				}
				// Remove from the highest model index down so that earlier indices stay valid.
				Arrays.sort(modelRowIndices);
				for (int i = selectedRowCount - 1; i >= 0; i--)
				{
					int modelRowIdx = modelRowIndices[i];
					arrayList.remove(modelRowIdx);
					// One event per removed row keeps the model's row count matching the list
					// after every removal.
					tableModel.fireTableRowsDeleted(modelRowIdx, modelRowIdx);
				}
			}
		}

		return;
	}

	/**
	 * Delegates the test to RebalancerUtil.inRange and shows an error only when it fails. The
	 * value and bounds are shown as percentages through movePointRight(2), with the incLow and
	 * incHigh flags turned into interval brackets. For example, 1.25 checked against 0 and 1
	 * inclusive is shown as 125 with bounds 0 and 100 between '[' and ']'.
	 */
	private boolean inRange(BigDecimal val,
					BigDecimal low, boolean incLow,
					BigDecimal high, boolean incHigh)
	{
		boolean rc = RebalancerUtil.inRange(val, low, incLow, high, incHigh);

		if (!rc)
		{
			String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
			String msgPtn = Rebalancer.messagesBundle.getString("rateNotInRangeMsg");
			JOptionPane.showMessageDialog(this,
							String.format(msgPtn,
											val.movePointRight(2),
											incLow ? '[' : '(',
											low.movePointRight(2),
											high.movePointRight(2),
											incHigh ? ']' : ')'),
							title,
							JOptionPane.ERROR_MESSAGE);
		}

		return rc;
	}

	/**
	 * Accepts a long/short split only if both parts are present, they add up to exactly 1, and
	 * neither part is below the sum of target rates already set on its own positions. Each failed
	 * test shows its own message and returns false; a missing part returns false without a
	 * message. The callers in this class always derive one part as 1 minus the other, so the sum
	 * test passes for them and the position-sum tests decide.
	 */
	private boolean canChangeTarget(BigDecimal longRates, BigDecimal shortRates)
	{
		if ((longRates != null) && (shortRates != null))
		{
			BigDecimal sum = longRates.add(shortRates);
			if (sum.compareTo(BigDecimal.ONE) != 0)
			{
				String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
				String msgPtn = Rebalancer.messagesBundle.getString("sumOfTargetRatesMsg");
				JOptionPane.showMessageDialog(this,
								String.format(msgPtn,
												BigDecimal.ONE.movePointRight(2),
												longRates.movePointRight(2),
												shortRates.movePointRight(2)),
								title,
								JOptionPane.ERROR_MESSAGE);
				return false;
			}

			BigDecimal longTargetRateSum = BigDecimal.ZERO;
			for (Position pos : portfolio.getLongPositions())
			{
				BigDecimal targetRate = pos.getTargetRate();
				longTargetRateSum = longTargetRateSum.add(targetRate);
			}
			// compareTo ignores scale, so 0.5 and 0.50 count as equal. For example, a long part of
			// 0.70 is rejected when the long positions already hold 0.45 and 0.30, which add up to
			// 0.75.
			if (longRates.compareTo(longTargetRateSum) < 0)
			{
				String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
				String msgPtn = Rebalancer.messagesBundle.getString("cannotBeLowerThanSumMsg");
				String posType = Rebalancer.titlesBundle.getString("long");
				JOptionPane.showMessageDialog(this,
								String.format(msgPtn, posType, longTargetRateSum.movePointRight(2)),
								title,
								JOptionPane.ERROR_MESSAGE);
				return false;
			}

			BigDecimal shortTargetRateSum = BigDecimal.ZERO;
			for (Position pos : portfolio.getShortPositions())
			{
				BigDecimal targetRate = pos.getTargetRate();
				shortTargetRateSum = shortTargetRateSum.add(targetRate);
			}
			if (shortRates.compareTo(shortTargetRateSum) < 0)
			{
				String title = Rebalancer.messagesBundle.getString("invalidTargetRateTitle");
				String msgPtn = Rebalancer.messagesBundle.getString("cannotBeLowerThanSumMsg");
				String posType = Rebalancer.titlesBundle.getString("short");
				JOptionPane.showMessageDialog(this,
								String.format(msgPtn, posType, shortTargetRateSum.movePointRight(2)),
								title,
								JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Identifies the control by comparing the event source with each field, so a button and its
	 * menu twin take the same branch. Branches that open a dialog place it 50 pixels right of and
	 * below the frame's corner.
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		Logger.logger.debug(String.format("actionPerformed(%s).", evt));
		int returnVal;

		Object source = evt.getSource();
		// After loading, the title shows the file name and the whole view is redrawn, because
		// loadPortfolio itself does not refresh.
		if ((source == loadButton) || (source == loadMenuItem))
		{
			returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fileChooser.getSelectedFile();
				loadPortfolio(file);
				String title = String.format("%s - %s", frameTitle, file.getName());
				setTitle(title);
				refresh();
			}
		} else if ((source == saveButton) || (source == saveMenuItem))
		{
			// The title takes the chosen file name once the user approves it in the chooser.
			returnVal = fileChooser.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fileChooser.getSelectedFile();
				savePortfolio(file);
				String title = String.format("%s - %s", frameTitle, file.getName());
				setTitle(title);
			}
		} else if ((source == clearButton) || (source == clearMenuItem))
		{
			// Restores the plain title and redraws the emptied portfolio.
			clearPortfolio();
			setTitle(frameTitle);
			refresh();
		} else if ((source == cashToCollateralButton) || (source == cashToCollateralMenuItem))
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			cashCollTransferDialog.setup("cashToCollateral",
							BuySellIndicator.CASH_TO_COLLATERAL,
							location);
		} else if ((source == collateralToCashButton) || (source == collateralToCashMenuItem))
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			cashCollTransferDialog.setup("collateralToCash",
							BuySellIndicator.COLLATERAL_TO_CASH,
							location);
		} else if ((source == addLongMenuItem) || (source == addLongMenuItemPopup))
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			// The position type, the target table, its title key and its background colour are
			// passed to the dialog together with the location.
			positionDialog.setupForAddNew(PositionType.LONG,
							longPositionTable,
							"longPosition",
							LONG_BG,
							location);
		} else if ((source == addShortMenuItem) || (source == addShortMenuItemPopup))
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			positionDialog.setupForAddNew(PositionType.SHORT,
							shortPositionTable,
							"shortPosition",
							SHORT_BG,
							location);
		} else if (source == modifyMenuItem)
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			// The Edit menu's modify checks both tables. valueChanged clears one table's selection
			// whenever the other gains rows, so only one of these two checks normally passes.
			if (longPositionTable.getSelectedRowCount() == 1)
			{
				positionDialog.setupForModify(PositionType.LONG,
								longPositionTable,
								"longPosition",
								LONG_BG,
								location);
			}
			if (shortPositionTable.getSelectedRowCount() == 1)
			{
				positionDialog.setupForModify(PositionType.SHORT,
								shortPositionTable,
								"shortPosition",
								SHORT_BG,
								location);
			}
		} else if (source == modifyLongMenuItemPopup)
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			if (longPositionTable.getSelectedRowCount() == 1)
			{
				positionDialog.setupForModify(PositionType.LONG,
								longPositionTable,
								"longPosition",
								LONG_BG,
								location);
			}
		} else if (source == modifyShortMenuItemPopup)
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
			if (shortPositionTable.getSelectedRowCount() == 1)
			{
				positionDialog.setupForModify(PositionType.SHORT,
								shortPositionTable,
								"shortPosition",
								SHORT_BG,
								location);
			}
		} else if (source == deleteMenuItem)
		{
			// The Edit menu's delete tries both tables. A table with no selection returns at once,
			// so normally only one confirmation appears.
			deleteSelectedPositions(longPositionTable, "deleteLongPositionsTitle", "deleteLongPositionsMsg");
			deleteSelectedPositions(shortPositionTable, "deleteShortPositionsTitle", "deleteShortPositionsMsg");
			refreshSummaryPanel();
		} else if (source == deleteLongMenuItemPopup)
		{
			deleteSelectedPositions(longPositionTable, "deleteLongPositionsTitle", "deleteLongPositionsMsg");
			refreshSummaryPanel();
		} else if (source == deleteShortMenuItemPopup)
		{
			deleteSelectedPositions(shortPositionTable, "deleteShortPositionsTitle", "deleteShortPositionsMsg");
			refreshSummaryPanel();
		} else
		{
			// Any other source is logged and otherwise ignored.
			Logger.logger.warn(String.format("Unknown event source %s.", source));
		}

		return;
	}

	/**
	 * Handles new values from the cash and collateral fields and the two target-rate entries. Cash
	 * and collateral are written to the portfolio, and the view redrawn, only when the new amount
	 * differs from the portfolio's. A target-rate value is rounded to RATE_SCALE, must lie in [0,
	 * 1], and sets the other side to 1 minus itself; any rejection puts the field back to its old
	 * value.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		Logger.logger.debug(String.format("propertyChange(%s).", evt));
		Object source = evt.getSource();
		String propName = evt.getPropertyName();
		Object oldValue = evt.getOldValue();
		Object newValue = evt.getNewValue();
		if (source == cashPositionTF)
		{
			if (newValue != null)
			{
				BigDecimal bd;
				if (newValue instanceof BigDecimal)
				{
					bd = (BigDecimal) newValue;
				} else if (newValue instanceof Number)
				{
					Number nmb = (Number) newValue;
					bd = BigDecimal.valueOf(nmb.longValue());
				} else
				{
					bd = null;
				}
				// Uses compareTo, so 100 and 100.00 count as the same amount and trigger no
				// update.
				if ((bd != null) && (portfolio.getCash().compareTo(bd) != 0))
				{
					portfolio.setCash(bd);
					refresh();
				}
			}
		} else if (source == collateralTF)
		{
			if (newValue != null)
			{
				BigDecimal bd;
				if (newValue instanceof BigDecimal)
				{
					bd = (BigDecimal) newValue;
				} else if (newValue instanceof Number)
				{
					Number nmb = (Number) newValue;
					bd = BigDecimal.valueOf(nmb.longValue());
				} else
				{
					bd = null;
				}
				if ((bd != null) && (portfolio.getCollateral().compareTo(bd) != 0))
				{
					portfolio.setCollateral(bd);
					refresh();
				}
			}
		} else if (source == longTargetEntry)
		{
			if ((newValue != null) && (newValue instanceof Number))
			{
				Number nmb = (Number) newValue;
				// The number goes through double and is then rounded half-even to RATE_SCALE
				// places. With a scale of 4, for example, 0.62345 becomes 0.6234, because a
				// dropped exact half after an even digit rounds down.
				BigDecimal bd = BigDecimal.valueOf(nmb.doubleValue());
				BigDecimal longRates = bd.setScale(RATE_SCALE, RoundingMode.HALF_EVEN);
				if (inRange(longRates, BigDecimal.ZERO, true, BigDecimal.ONE, true))
				{
					// The short target is whatever remains: a long target of 0.6000 leaves 0.4000
					// for short.
					BigDecimal shortRates = BigDecimal.ONE.subtract(longRates);
					if (canChangeTarget(longRates, shortRates))
					{
						portfolio.setLongTarget(longRates);
						portfolio.setShortTarget(shortRates);
						longTargetEntry.setValue(longRates);
						shortTargetEntry.setValue(shortRates);
						refreshLongTargetRates();
						refreshShortTargetRates();
					} else
					{
						// Restores the field's previous value; the portfolio's targets are left
						// unchanged.
						longTargetEntry.setValue(oldValue);
					}
				} else
				{
					longTargetEntry.setValue(oldValue);
				}
			}
		} else if (source == shortTargetEntry)
		{
			// Mirror of the long branch, with the long target derived as 1 minus the short.
			if ((newValue != null) && (newValue instanceof Number))
			{
				Number nmb = (Number) newValue;
				BigDecimal bd = BigDecimal.valueOf(nmb.doubleValue());
				BigDecimal shortRates = bd.setScale(RATE_SCALE, RoundingMode.HALF_EVEN);
				if (inRange(shortRates, BigDecimal.ZERO, true, BigDecimal.ONE, true))
				{
					BigDecimal longRates = BigDecimal.ONE.subtract(shortRates);
					if (canChangeTarget(longRates, shortRates))
					{
						portfolio.setLongTarget(longRates);
						portfolio.setShortTarget(shortRates);
						longTargetEntry.setValue(longRates);
						shortTargetEntry.setValue(shortRates);
						refreshLongTargetRates();
						refreshShortTargetRates();
					} else
					{
						shortTargetEntry.setValue(oldValue);
					}
				} else
				{
					shortTargetEntry.setValue(oldValue);
				}
			}
		} else
		{
			// Logged at debug level only, with the full event details.
			Logger.logger.debug(String.format("Unexpected PropertyChangeEvent source=%s, prop=%s,oldValue=%s,newValue=%s.",
							source, propName, oldValue, newValue));
		}

		return;
	}

	/**
	 * Ignores intermediate events while a selection is still being adjusted. When one table gains
	 * selected rows, the other table's selection is cleared, so selection stays in one table at a
	 * time. Modify is then enabled for exactly one row and delete for any number. An event that
	 * leaves a table with no selection changes nothing, so the items keep their last state.
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		if (evt.getValueIsAdjusting())
		{
			return;
		}
		Logger.logger.debug(String.format("valueChanged(%s).", evt));
		Object source = evt.getSource();
		if (source == longPositionTable.getSelectionModel())
		{
			int selectedRowCount = longPositionTable.getSelectedRowCount();
			if (selectedRowCount > 0)
			{
				// Clearing the other table causes a valueChanged for it with no selected rows,
				// which this method ignores.
				shortPositionTable.getSelectionModel().clearSelection();
				if (selectedRowCount == 1)
				{
					enableModify();
				} else
				{
					disableModify();
				}
				if (selectedRowCount > 0)
				{
					enableDelete();
				} else
				{
					disableDelete();
				}
			}
		} else if (source == shortPositionTable.getSelectionModel())
		{
			int selectedRowCount = shortPositionTable.getSelectedRowCount();
			if (selectedRowCount > 0)
			{
				longPositionTable.getSelectionModel().clearSelection();
				if (selectedRowCount == 1)
				{
					enableModify();
				} else
				{
					disableModify();
				}
				if (selectedRowCount > 0)
				{
					enableDelete();
				} else
				{
					disableDelete();
				}
			}
		} else
		{
			Logger.logger.warn(String.format("Unexpected event source %s", source));
		}

		return;
	}

	/**
	 * Runs on every change to either model. An event naming a single column has each affected cell
	 * logged and its rows reported as updated again. The footer for that side and the summary are
	 * then recomputed.
	 */
	@Override
	public void tableChanged(TableModelEvent evt)
	{
		Object source = evt.getSource();
		int type = evt.getType();
		int firstRow = evt.getFirstRow();
		int lastRow = evt.getLastRow();
		int col = evt.getColumn();
		Logger.logger.debug(String.format("tableChanged(), source=%s, type=%d,  row=(%d,%d), col=%d.",
						source, type, firstRow, lastRow, col));
		if (source == longPositionTableModel)
		{
			// Events covering whole rows carry column -1 (TableModelEvent.ALL_COLUMNS).
			// fireTableRowsUpdated reports all columns, so the nested tableChanged it causes skips
			// this block and does not fire again.
			if (col >= 0)
			{
				for (int row = firstRow; row <= lastRow; row++)
				{
					Object obj = longPositionTableModel.getValueAt(row, col);
					Logger.logger.debug(String.format("Long Position Table:valueAt(%d, %d) is %s.",
									row, col, obj));
				}
				longPositionTableModel.fireTableRowsUpdated(firstRow, lastRow);
			}
			refreshLongTargetRates();
			refreshSummaryPanel();
		} else if (source == shortPositionTableModel)
		{
			if (col >= 0)
			{
				for (int row = firstRow; row <= lastRow; row++)
				{
					Object obj = shortPositionTableModel.getValueAt(row, col);
					Logger.logger.debug(String.format("Short Position Table:valueAt(%d, %d) is %s.",
									row, col, obj));
				}
				shortPositionTableModel.fireTableRowsUpdated(firstRow, lastRow);
			}
			refreshShortTargetRates();
			refreshSummaryPanel();
		} else
		{
			Logger.logger.warn(String.format("Unexpected event source %s", source));
		}

		return;
	}

	/**
	 * Shows its popup at the mouse position when either a press or a release is the popup trigger,
	 * since platforms differ in which of the two reports it.
	 */
	private class PopupListener extends MouseAdapter
	{
		/**
		 * The menu to show, fixed when the listener is created for one table.
		 */
		JPopupMenu popupMenu;

		public PopupListener(JPopupMenu p)
		{
			popupMenu = p;
		}

		private void showPopupMenu(MouseEvent evt)
		{
			if (evt.isPopupTrigger())
			{
				popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
			}

			return;
		}

		@Override
		public void mousePressed(MouseEvent evt)
		{
			showPopupMenu(evt);

			return;
		}

		@Override
		public void mouseReleased(MouseEvent evt)
		{
			showPopupMenu(evt);

			return;
		}
	}
}
