/*
 * Swing window for editing two order lists side by side: long orders (BUY, SELL) and short orders
 * (SELL_SHORT, BUY_BACK and the cash/collateral transfers), stacked in a vertical split above a
 * total trade amount summary. The lists come from the caller and are changed in place by load and
 * clear, while each OrderTable is constructed from its list. actionPerformed dispatches the
 * buttons and menu items for loading a delimited text file, saving, clearing, adding, modifying
 * and deleting. tableChanged recomputes the trade totals after every model event. Selecting rows
 * in one table clears the other, so modify and delete work on one side at a time.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.Order;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.util.KStringTokenizer;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Frame for editing long and short orders.
 */
public class OrderFrame extends TradeFrame implements TableModelListener
{

	private static final long serialVersionUID = 6553094153658167904L;

	/* order dialog */
	private OrderDialog orderDialog;

	/* Long Orders */
	private ArrayList<Order> longOrders;
	private OrderTable longOrderTable;
	/**
	 * Kept so tableChanged can tell which table an event came from by comparing the event source
	 * with this reference.
	 */
	private AbstractTableModel longOrderTableModel;

	/* Short Orders */
	private ArrayList<Order> shortOrders;
	private OrderTable shortOrderTable;
	private AbstractTableModel shortOrderTableModel;

	/**
	 * Constructor: positions are NOT loaded.
	 *
	 * @param title
	 *            - title for this frame
	 * @param lo
	 *            - long order list
	 * @param so
	 *            - short order list
	 * @param secs
	 *            - security prices
	 */
	public OrderFrame(String title, ArrayList<Order> lo, ArrayList<Order> so, Securities secs)
	{
		// The lists are kept by reference, not copied, so clearOrders and loadOrders change the
		// caller's lists. The tables do not exist yet; they are built in createCenterPanel, and
		// methods that touch longOrderTable or shortOrderTable need that to have run.
		super(title, secs);
		this.longOrders = lo;
		this.shortOrders = so;
	}

	/**
	 * Drop the references to the order lists.
	 */
	@Override
	protected void finalize()
	{
		// These lists are the caller's own, so only the references are dropped; the caller keeps
		// its orders.
		this.longOrders = null;
		this.shortOrders = null;
	}

	/**
	 * Return order dialog.
	 *
	 * @return order dialog
	 */
	public OrderDialog getOrderDialog()
	{
		return this.orderDialog;
	}

	/**
	 * Set order dialog
	 *
	 * @param dlg
	 *            - the order dialog
	 */
	public void setOrderDialog(OrderDialog dlg)
	{
		// This must be set before any add or modify event reaches actionPerformed, which calls
		// orderDialog without a null check.
		this.orderDialog = dlg;
	}

	/**
	 * Return long orders.
	 *
	 * @return long orders
	 */
	public ArrayList<Order> getLongOrders()
	{
		// Returns the live list, which loading and clearing change in place.
		return this.longOrders;
	}

	/**
	 * Return short orders.
	 *
	 * @return short orders
	 */
	public ArrayList<Order> getShortOrders()
	{
		return this.shortOrders;
	}

	/**
	 * Create long order panel.
	 *
	 * @return JPanel
	 * @throws Exception
	 */
	private JPanel createLongOrderPanel() throws Exception
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		String title = Rebalancer.titlesBundle.getString("longOrder");
		panel.setBorder(BorderFactory.createTitledBorder(title));

		// The table is constructed from the same list that loadOrders appends to and clearOrders
		// empties.
		this.longOrderTable = new OrderTable(this.longOrders);

		/* initialize table */
		this.longOrderTableModel = (AbstractTableModel) this.longOrderTable.getModel();
		this.longOrderTable.setParentFrame(this);
		this.longOrderTable.setBgColorEven(LONG_BG);
		// With a row sorter, view row indices can differ from model indices once the user sorts a
		// column, which is why deleteSelectedOrders converts them with convertRowIndexToModel.
		this.longOrderTable.setAutoCreateRowSorter(true);
		this.longOrderTable.initColumnAttrs();

		/* listeners */
		this.longOrderTable.getSelectionModel().addListSelectionListener(this);
		// Model events come back to tableChanged, which updates the trade amounts after every
		// change.
		this.longOrderTableModel.addTableModelListener(this);

		JScrollPane scrollPane = new JScrollPane(this.longOrderTable);
		panel.add(scrollPane);

		JPanel southPanel = createLongSouthPanel("assumedCashFluctuation", "assumedLongTradeAmount");
		panel.add(southPanel, BorderLayout.SOUTH);

		/* setup popup menu */
		this.popupMenuLong = createPopupMenuLong();

		// Items of this popup menu, such as addLongMenuItemPopup, are handled in actionPerformed.
		MouseListener popupListener = new PopupListener(this.popupMenuLong);
		this.longOrderTable.addMouseListener(popupListener);

		return panel;
	}

	/**
	 * Create short order panel.
	 *
	 * @return JPanel
	 * @throws Exception
	 */
	private JPanel createShortOrderPanel() throws Exception
	{
		// Mirrors createLongOrderPanel, using the short list, SHORT_BG and the short bundle keys.
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		String title = Rebalancer.titlesBundle.getString("shortOrder");
		panel.setBorder(BorderFactory.createTitledBorder(title));

		this.shortOrderTable = new OrderTable(this.shortOrders);

		this.shortOrderTableModel = (AbstractTableModel) this.shortOrderTable.getModel();
		this.shortOrderTable.setParentFrame(this);
		this.shortOrderTable.setBgColorEven(SHORT_BG);
		this.shortOrderTable.setAutoCreateRowSorter(true);
		this.shortOrderTable.initColumnAttrs();

		/* listeners */
		this.shortOrderTable.getSelectionModel().addListSelectionListener(this);
		// Short-table model events also go to tableChanged, so the totals follow edits on either
		// side.
		this.shortOrderTableModel.addTableModelListener(this);

		JScrollPane scrollPane = new JScrollPane(this.shortOrderTable);
		panel.add(scrollPane);

		JPanel southPanel = createShortSouthPanel("assumedCollateralFluctuation", "assumedShortTradeAmount");
		panel.add(southPanel, BorderLayout.SOUTH);

		/* setup popup menu */
		this.popupMenuShort = createPopupMenuShort();

		MouseListener popupListener = new PopupListener(this.popupMenuShort);
		this.shortOrderTable.addMouseListener(popupListener);

		return panel;
	}

	/**
	 * Create split panel
	 *
	 * @return JSplitPane
	 */
	private JSplitPane createOrderPanel() throws Exception
	{
		// Both calls fill fields (tables, models, popup menus) that the event handlers below use
		// without null checks.
		JPanel longOrderPanel = createLongOrderPanel();
		JPanel shortOrderPanel = createShortOrderPanel();

		// create a vertical split panel
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, longOrderPanel, shortOrderPanel);
		// A resize weight of 0.5 gives each panel half of any extra height when the split pane
		// grows or shrinks.
		splitPane.setResizeWeight(0.5);

		return splitPane;
	}

	/**
	 * @see TradeFrame#createCenterPanel()
	 */
	@Override
	protected JPanel createCenterPanel() throws Exception
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JSplitPane orderPanel = createOrderPanel();
		panel.add(orderPanel, BorderLayout.CENTER);

		// The total trade amount sits below both order panels and covers long and short together.
		JPanel summaryPanel = createSummaryPanel("assumedTotalTradeAmount");
		panel.add(summaryPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * @see com.torvoto.fe.portfolio.rebalance.TradeFrame#init()
	 */
	@Override
	public void init() throws Exception
	{
		super.init();
	}

	/**
	 * Terminate this frame; nothing to do.
	 */
	public void term()
	{
	}

	/**
	 * Refresh long order table.
	 */
	protected void refreshLongOrderTable()
	{
		AbstractTableModel longOrderTableModel = (AbstractTableModel) this.longOrderTable.getModel();
		// A full data-changed event makes the table reread every row after its list was changed
		// directly. It also reaches tableChanged with column -1, which refreshes the totals.
		longOrderTableModel.fireTableDataChanged();
	}

	/**
	 * Refresh short order table.
	 */
	protected void refreshShortOrderTable()
	{
		AbstractTableModel shortOrderTableModel = (AbstractTableModel) this.shortOrderTable.getModel();
		shortOrderTableModel.fireTableDataChanged();
	}

	public void refresh()
	{
		refreshLongOrderTable();

		refreshShortOrderTable();

		// Totals are recomputed from both lists after both tables have been told to reread them.
		refreshTradeAmount(this.longOrders, this.shortOrders);
	}

	/**
	 * Clear orders, and order tables.
	 */
	protected void clearOrders()
	{
		// Selections are cleared before the lists are emptied, so no selected index is left
		// pointing at a removed row. No model event is fired here; callers call refresh
		// afterwards.
		this.longOrderTable.getSelectionModel().clearSelection();
		this.shortOrderTable.getSelectionModel().clearSelection();

		this.longOrders.clear();
		this.shortOrders.clear();
	}

	/**
	 * Check number of orders. Returns true if and only if OK; shows an error message otherwise.
	 * <p>
	 * This method is used only when not licensed.
	 *
	 * @return true if and only if OK
	 */
	private boolean checkNumberOfOrders()
	{
		boolean rv;

		// The limit is 20 orders per list. The long list is checked first, so with 21 long and 25
		// short orders only the long message appears and false is returned. showConfirmDialog with
		// DEFAULT_OPTION serves as a plain error box.
		if (this.longOrders.size() > 20)
		{
			String title = Rebalancer.messagesBundle.getString("tooManyLongOrdersTitle");
			String msgPtn = Rebalancer.messagesBundle.getString("tooManyLongOrdersMsg");
			JOptionPane.showConfirmDialog(this, String.format(msgPtn, 20), title,
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);

			rv = false;
		}
		else if (this.shortOrders.size() > 20)
		{
			String title = Rebalancer.messagesBundle.getString("tooManyShortOrdersTitle");
			String msgPtn = Rebalancer.messagesBundle.getString("tooManyShortOrdersMsg");
			JOptionPane.showConfirmDialog(this, String.format(msgPtn, 20), title,
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);

			rv = false;
		}
		else
			rv = true;

		return rv;
	}

	/**
	 * Sort orders.
	 *
	 * @param list
	 *            - collection of Order, to be sorted.
	 */
	private void sortOrders(List<Order> list)
	{
		// Arrays.sort on objects uses Order's natural ordering through compareTo, and it is
		// stable, so equal orders keep their relative order. The list is refilled in place, so
		// every holder of the reference sees the sorted result.
		Order[] array = new Order[0];
		array = list.toArray(array);
		Arrays.sort(array);

		list.clear();
		list.addAll(Arrays.asList(array));
	}

	/**
	 * Sort orders.
	 */
	private void sortOrders()
	{
		sortOrders(this.longOrders);
		sortOrders(this.shortOrders);
	}

	/**
	 * Load orders.
	 *
	 * @param inputFile
	 */
	private void loadOrders(File inputFile)
	{
		DateFormat dfmt = new SimpleDateFormat(DATE_FMT_PTN);
		BufferedReader br = null;

		try
		{
			// InputStreamReader without a charset uses the platform default, the same as the
			// writer in saveOrders.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)), READ_BUF_SIZE);
			String line = br.readLine();

			while (line != null)
			{
				// Lines starting with "#" are skipped, including the header line written by
				// saveOrders, and so are empty lines.
				if (line.startsWith(COMMENT_MARK) == false && line.trim().isEmpty() == false)
				{
					KStringTokenizer stknz = new KStringTokenizer(line, DELIMITERS, QUOTE_CHARS);

					// parse line
					String recDateStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					String symbol = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					String securityName = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					String buySellStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					String quantityStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
					String priceStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;

					FormattedDate recDate;

					if (recDateStr != null)
					{
						try
						{
							// An unparseable date is only logged, and the order is still kept with
							// a null recDate.
							recDate = new FormattedDate(dfmt.parse(recDateStr));
						}
						catch (ParseException ex)
						{
							Logger.logger.warn(String.format("%s", ex));
							recDate = null;
						}
					}
					else
						recDate = null;

					BuySellIndicator buySell;

					// An unknown indicator name leaves buySell null, and a malformed number leaves
					// its value null.
					if (buySellStr != null)
					{
						try
						{
							// valueOf needs the exact constant name, so "BUY" parses but "buy"
							// throws IllegalArgumentException and gives null.
							buySell = BuySellIndicator.valueOf(buySellStr);
						}
						catch (IllegalArgumentException ex)
						{
							buySell = null;
						}
					}
					else
						buySell = null;

					BigDecimal quantity;
					if (quantityStr != null)
					{
						try
						{
							// BigDecimal accepts forms such as "100", "-2.5" or "1E3", but not
							// "1,000", which leaves quantity null and drops the record.
							quantity = new BigDecimal(quantityStr);
						}
						catch (NumberFormatException ex)
						{
							quantity = null;
						}
					}
					else
						quantity = BigDecimal.ZERO;

					BigDecimal price;
					if (priceStr != null)
					{
						try
						{
							price = new BigDecimal(priceStr);
						}
						catch (NumberFormatException ex)
						{
							price = null;
						}
					}
					else
						price = BigDecimal.ZERO;

					/* parsed order */
					Order ord = new Order(recDate, symbol, securityName, buySell, quantity, price);

					// A record with a malformed number, or with a missing or unknown indicator, is
					// dropped with a message, and loading goes on with the next line.
					if (quantity == null || price == null)
					{
						// When both numbers are malformed, only the quantity is reported: key
						// becomes "invalidQuantity" and the message shows quantityStr.
						String key = (quantity == null) ? "invalidQuantity" : "invalidPrice";
						JOptionPane.showMessageDialog(this, String.format(Rebalancer.messagesBundle.getString(key + "Msg"),
								(quantity == null) ? quantityStr : priceStr), Rebalancer.messagesBundle.getString(key
								+ "Title"), JOptionPane.ERROR_MESSAGE);
					}
					else if (buySell == null)
					{
						// The same message as the switch's default branch below.
						String title = Rebalancer.messagesBundle.getString("unknownPositionTypeTitle");
						String msgPtn = Rebalancer.messagesBundle.getString("unknownPositionTypeMsg");
						JOptionPane.showMessageDialog(this, String.format(msgPtn, buySellStr, BuySellIndicator.BUY
								.name(), BuySellIndicator.SELL.name(), BuySellIndicator.SELL_SHORT.name(),
								BuySellIndicator.BUY_BACK.name(), BuySellIndicator.CASH_TO_COLLATERAL.name(),
								BuySellIndicator.COLLATERAL_TO_CASH.name()), title, JOptionPane.ERROR_MESSAGE);
					}
					else
					switch (buySell)
					{
						case BUY:
							// fall through
						case SELL:
							/* long order */
							this.longOrders.add(ord);
							break;

						case CASH_TO_COLLATERAL:
							// fall through
						case COLLATERAL_TO_CASH:
							// fall through
						case SELL_SHORT:
							// fall through
						case BUY_BACK:
							/* short order */
							this.shortOrders.add(ord);
							break;

						default:
							String title = Rebalancer.messagesBundle.getString("unknownPositionTypeTitle");
							String msgPtn = Rebalancer.messagesBundle.getString("unknownPositionTypeMsg");
							JOptionPane.showMessageDialog(this, String.format(msgPtn, buySellStr, BuySellIndicator.BUY
									.name(), BuySellIndicator.SELL.name(), BuySellIndicator.SELL_SHORT.name(),
									BuySellIndicator.BUY_BACK.name(), BuySellIndicator.CASH_TO_COLLATERAL.name(),
									BuySellIndicator.COLLATERAL_TO_CASH.name()), title, JOptionPane.ERROR_MESSAGE);
							break;
					}
				}

				line = br.readLine();
			}
		}
		catch (IOException e)
		{
			// Records read before the error stay in the lists, and the license check and sort
			// after the finally block still run.
			e.printStackTrace();

			String title = "IOException";
			JOptionPane.showMessageDialog(this, String.format("%s (%s).", e.getMessage(), inputFile.getName()), title,
					JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (IOException e)
			{
				Logger.logger.warn(String.format("%s", e));
				e.printStackTrace();
			}
		}

		// too many positions?
		if (this.dongleManager.isLicensed(Rebalancer.licenseNo) == false)
		{
			/* Not licensed */
			if (!checkNumberOfOrders())
			{
				// More than 20 in either list discards everything read, not just the excess. The
				// user has already seen the reason in checkNumberOfOrders.
				clearOrders();
				return;
			}
		}

		sortOrders();
	}

	/**
	 * Save orders.
	 *
	 * @param outputFile
	 */
	private void saveOrders(File outputFile)
	{
		// The count check comes before any file check, so nothing is touched when the limit is
		// exceeded.
		if (this.dongleManager.isLicensed(Rebalancer.licenseNo) == false)
		{
			/* Not licensed */
			if (!checkNumberOfOrders())
				return;
		}

		// An existing path that is not a regular file, such as a directory, is refused. An
		// existing file is overwritten only after Yes, and a new file is written without asking.
		if (outputFile.exists())
		{
			if (!outputFile.isFile())
			{
				String title = Rebalancer.messagesBundle.getString("notFileTitle");
				String msgPtn = Rebalancer.messagesBundle.getString("notFileMsg");
				JOptionPane.showConfirmDialog(this, String.format(msgPtn, outputFile.getName()), title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}
			else
			{
				String title = Rebalancer.messagesBundle.getString("okToOverwriteTitle");
				String message = Rebalancer.messagesBundle.getString("okToOverwriteMsg");

				int rc = JOptionPane.showConfirmDialog(this, String.format(message, outputFile.getName()), title,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (rc != JOptionPane.YES_OPTION)
					return;
			}
		}

		BufferedWriter bw = null;

		try
		{
			// FileOutputStream truncates an existing file. The writer uses the platform default
			// charset, matching loadOrders.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)), WRITE_BUF_SIZE);

			// header
			bw.write("#recDate\tsymbol\tname\tbuySell\tquantity\tprice");
			bw.newLine();

			// long orders
			for (Order ord : this.longOrders)
			{
				// record date is set to today
				ord.setRecDate(Rebalancer.today);

				bw.write(ord.toRecord());
				bw.newLine();
			}

			// short orders
			for (Order ord : this.shortOrders)
			{
				// record date is set to today
				ord.setRecDate(Rebalancer.today);

				bw.write(ord.toRecord());
				bw.newLine();
			}
		}
		catch (IOException e)
		{
			// The file can be left holding only the records written before the failure.
			Logger.logger.warn(String.format("%s", e));
			e.printStackTrace();

			String title = "IOException";
			JOptionPane.showMessageDialog(this, String.format("%s (%s).", e.getMessage(), outputFile.getName()), title,
					JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try
			{
				if (bw != null)
				{
					// The file is closed even when flush fails.
					try
					{
						bw.flush();
					}
					finally
					{
						bw.close();
					}
				}
			}
			catch (IOException e)
			{
				Logger.logger.warn(String.format("%s", e));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delete orders from the table.
	 * <p/>
	 * If any rows are selected, confirm delete.
	 */
	private void deleteSelectedOrders(OrderTable table, String ttl, String msg)
	{
		// The table's model must be an OrderTable.OrderTableModel, or the cast below throws. With
		// nothing selected, no dialog is shown and nothing changes.
		int selectedRowCount = table.getSelectedRowCount();

		if (selectedRowCount > 0)
		{
			String title = Rebalancer.messagesBundle.getString(ttl);
			String message = Rebalancer.messagesBundle.getString(msg);

			int rc = JOptionPane.showConfirmDialog(this, String.format(message, selectedRowCount), title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (rc == JOptionPane.YES_OPTION)
			{
				ArrayList<Order> arrayList = table.getOrders();
				OrderTable.OrderTableModel tableModel = (OrderTable.OrderTableModel) table.getModel();

				// get the selected rows
				int[] selectedRows = table.getSelectedRows();

				// map into row indices of data model (i.e. model of the table)
				int[] modelRowIndices = new int[selectedRowCount];
				int idx = 0;

				for (int viewRowIdx : selectedRows)
				{
					int modelRowIdx = table.convertRowIndexToModel(viewRowIdx);
					modelRowIndices[idx++] = modelRowIdx;
				}

				// sort row indices in the data model
				Arrays.sort(modelRowIndices);

				// delete rows
				for (int i = selectedRowCount - 1; i >= 0; i--)
				{
					int modelRowIdx = modelRowIndices[i];

					// delete from array in the memory
					arrayList.remove(modelRowIdx);

					// delete the corresponding row
					tableModel.fireTableRowsDeleted(modelRowIdx, modelRowIdx);
				}
			}
		}
	}

	/**
	 * @see com.torvoto.fe.portfolio.rebalance.TradeFrame#actionPerformed(ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		Logger.logger.debug(String.format("actionPerformed(%s).", evt));

		// Components are matched by identity against the buttons and menu items held by
		// TradeFrame; any other source is logged and ignored.
		Object source = evt.getSource();

		if ((source == this.loadButton) || (source == this.loadMenuItem))
		{
			int returnVal = this.fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = this.fileChooser.getSelectedFile();

				// Loading appends, so both lists are emptied first. The title and refresh below
				// run even if loading failed or the license limit cleared everything.
				clearOrders();

				// load orders
				loadOrders(file);

				// sort orders
				sortOrders();

				// setup frame title
				String title = String.format("%s - %s", Rebalancer.titlesBundle.getString(ORDER_FRAME_TTL), file.getName());
				setTitle(title);

				refresh();
			}
		}
		else if ((source == this.saveButton) || (source == this.saveMenuItem))
		{
			int returnVal = this.fileChooser.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = this.fileChooser.getSelectedFile();

				// sort orders
				sortOrders();

				// save orders
				saveOrders(file);

				// setup frame title
				String title = String.format("%s - %s", Rebalancer.titlesBundle.getString(ORDER_FRAME_TTL), file.getName());
				setTitle(title);
			}
		}
		else if ((source == this.clearButton) || (source == this.clearMenuItem))
		{
			// Clearing leaves both lists empty; refresh then redraws the tables and the totals,
			// which become those of no orders.
			clearOrders();

			// restore title
			setTitle(Rebalancer.titlesBundle.getString(ORDER_FRAME_TTL));

			refresh();
		}
		else if ((source == this.addLongMenuItem) || (source == this.addLongMenuItemPopup))
		{
			// Component.getLocation returns a new Point, so translating it offsets the dialog from
			// the frame's top-left without moving the frame.
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);

			this.orderDialog.setPositionType(PositionType.LONG);
			this.orderDialog.setupForAddNew(PositionType.LONG, this.longOrderTable, "longOrder", LONG_BG, location);
		}
		else if ((source == this.addShortMenuItem) || (source == this.addShortMenuItemPopup))
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);

			this.orderDialog.setPositionType(PositionType.SHORT);
			this.orderDialog.setupForAddNew(PositionType.SHORT, this.shortOrderTable, "shortOrder", SHORT_BG, location);
		}
		else if (source == this.modifyMenuItem)
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);

			// valueChanged keeps rows selected in only one table at a time, so normally at most
			// one of these branches runs. With two or more rows selected, neither runs.
			if (this.longOrderTable.getSelectedRowCount() == 1)
			{
				this.orderDialog.setPositionType(PositionType.LONG);
				this.orderDialog.setupForModify(PositionType.LONG, this.longOrderTable, "longOrder", LONG_BG, location);
			}

			if (this.shortOrderTable.getSelectedRowCount() == 1)
			{
				this.orderDialog.setPositionType(PositionType.SHORT);
				this.orderDialog.setupForModify(PositionType.SHORT, this.shortOrderTable, "shortOrder", SHORT_BG,
						location);
			}
		}
		else if (source == this.modifyLongMenuItemPopup)
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);

			if (this.longOrderTable.getSelectedRowCount() == 1)
			{
				this.orderDialog.setPositionType(PositionType.LONG);
				this.orderDialog.setupForModify(PositionType.LONG, this.longOrderTable, "longOrder", LONG_BG, location);
			}
		}
		else if (source == this.modifyShortMenuItemPopup)
		{
			Point location = getLocation();
			location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);

			if (this.shortOrderTable.getSelectedRowCount() == 1)
			{
				this.orderDialog.setPositionType(PositionType.SHORT);
				this.orderDialog.setupForModify(PositionType.SHORT, this.shortOrderTable, "shortOrder", SHORT_BG,
						location);
			}
		}
		else if (source == this.deleteMenuItem)
		{
			// Both are called, but deleteSelectedOrders does nothing for a table with no
			// selection, so only the selected side asks for confirmation.
			deleteSelectedOrders(this.longOrderTable, "deleteLongOrdersTitle", "deleteLongOrdersMsg");
			deleteSelectedOrders(this.shortOrderTable, "deleteShortOrdersTitle", "deleteShortOrdersMsg");
		}
		else if (source == this.deleteLongMenuItemPopup)
		{
			deleteSelectedOrders(this.longOrderTable, "deleteLongOrdersTitle", "deleteLongOrdersMsg");
		}
		else if (source == this.deleteShortMenuItemPopup)
		{
			deleteSelectedOrders(this.shortOrderTable, "deleteShortOrdersTitle", "deleteShortOrdersMsg");
		}
		else
		{
			Logger.logger.warn(String.format("Unknown event source %s.", source));
		}
	}

	/**
	 * @see com.torvoto.fe.portfolio.rebalance.TradeFrame#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		// Intermediate events, for example during a mouse drag, are skipped, and only the final
		// selection is handled.
		if (evt.getValueIsAdjusting())
			return;

		Logger.logger.debug(String.format("valueChanged(%s).", evt));

		Object source = evt.getSource();

		if (source == this.longOrderTable.getSelectionModel())
		{
			int selectedRowCount = this.longOrderTable.getSelectedRowCount();

			if (selectedRowCount > 0)
			{
				// Clearing the other table fires valueChanged for it with a count of 0, which
				// changes nothing, so the two tables do not keep clearing each other.
				this.shortOrderTable.getSelectionModel().clearSelection();

				if (selectedRowCount == 1)
				{
					enableModify();
				}
				else
				{
					disableModify();
				}

				if (selectedRowCount > 0)
				{
					enableDelete();
				}
				else
				{
					disableDelete();
				}
			}
		}
		else if (source == this.shortOrderTable.getSelectionModel())
		{
			int selectedRowCount = this.shortOrderTable.getSelectedRowCount();

			if (selectedRowCount > 0)
			{
				this.longOrderTable.getSelectionModel().clearSelection();

				if (selectedRowCount == 1)
				{
					enableModify();
				}
				else
				{
					disableModify();
				}

				if (selectedRowCount > 0)
				{
					enableDelete();
				}
				else
				{
					disableDelete();
				}
			}
		}
		else
		{
			Logger.logger.warn(String.format("Unexpected event source %s", source));
		}
	}

	/**
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(TableModelEvent evt)
	{
		Object source = evt.getSource();
		int type = evt.getType();
		int firstRow = evt.getFirstRow();
		int lastRow = evt.getLastRow();
		int col = evt.getColumn();

		Logger.logger.debug(String.format("tableChanged(), source=%s, type=%d,  row=(%d,%d), col=%d.", source, type,
				firstRow, lastRow, col));

		// Cell edits arrive with a column of 0 or more. Data-changed, inserted and deleted events
		// have column -1, and a data-changed event has lastRow Integer.MAX_VALUE, so the column
		// check keeps the logging loop off those events.
		if (source == this.longOrderTableModel)
		{
			if (col >= 0)
			{
				for (int row = firstRow; row <= lastRow; row++)
				{
					Object obj = this.longOrderTableModel.getValueAt(row, col);
					Logger.logger.debug(String.format("Long Position Table:valueAt(%d, %d) is %s.", row, col, obj));
				}

				// The re-fired rows-updated event carries column -1, so its nested call to
				// tableChanged skips this block and only refreshes the totals. This is what stops
				// the recursion. Editing row 2, column 4 logs that cell, fires (2, 2, -1), and
				// refreshTradeAmount then runs once in the nested call and once here.
				this.longOrderTableModel.fireTableRowsUpdated(firstRow, lastRow);
			}
			// Every event type refreshes the totals, including rows inserted, updated or deleted.
			refreshTradeAmount(this.longOrders, this.shortOrders);
		}
		else if (source == this.shortOrderTableModel)
		{
			if (col >= 0)
			{
				for (int row = firstRow; row <= lastRow; row++)
				{
					Object obj = this.shortOrderTableModel.getValueAt(row, col);
					Logger.logger.debug(String.format("Short Position Table:valueAt(%d, %d) is %s.", row, col, obj));
				}

				// Same handling as the long table: the nested event has column -1 and only
				// refreshes the totals.
				this.shortOrderTableModel.fireTableRowsUpdated(firstRow, lastRow);
			}
			refreshTradeAmount(this.longOrders, this.shortOrders);
		}
		else
		{
			Logger.logger.warn(String.format("Unexpected event source %s", source));
		}
	}
}
