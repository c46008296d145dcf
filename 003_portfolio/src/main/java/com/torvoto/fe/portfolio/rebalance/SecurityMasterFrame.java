/*
 * A Swing window that shows a Securities collection in a sortable table and lets the user load,
 * save, clear, add, modify and delete entries. init builds the menu bar, the table in a scroll
 * pane with a right-click popup, and a button row. Every menu item, popup item and button reports
 * to this frame's actionPerformed, which chooses an action by comparing the event source against
 * each component. Table selection changes reach valueChanged, which keeps the Modify and Delete
 * entries in the menu and the popup enabled or disabled together. Adding and modifying are handed
 * to a SecurityDialog, which must be supplied through setSecurityDialog before those actions or
 * term are used.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SecurityMasterFrame extends JFrame implements ActionListener, ListSelectionListener, RebalancerConstants
{

	private static final long serialVersionUID = -6316412017544826632L;

	/**
	 * Passed to the table in createCenterPanel; load, save and clear act on this reference, and
	 * refresh makes the table reread it.
	 */
	private Securities securities;
	private SecurityMasterTable securityMasterTable;
	private JMenuItem loadMenuItem;
	private JMenuItem saveMenuItem;
	private JMenuItem clearMenuItem;
	private JMenuItem closeMenuItem;
	private JMenuItem addNewMenuItem;
	private JMenuItem modifyMenuItem;
	private JMenuItem deleteMenuItem;
	private JPopupMenu popupMenu;
	/**
	 * The popup items mirror the Edit menu items and share their handlers; the enable and disable
	 * methods always set both copies.
	 */
	private JMenuItem addNewMenuItemPopup;
	private JMenuItem modifyMenuItemPopup;
	private JMenuItem deleteMenuItemPopup;
	private JButton loadButton;
	private JButton saveButton;
	private JButton clearButton;
	private JFileChooser fileChooser;
	/**
	 * Not created here; stays null until setSecurityDialog is called, and add, modify and term
	 * dereference it.
	 */
	private SecurityDialog securityDialog;

	public Securities getSecurities()
	{
		return securities;
	}

	public SecurityMasterTable getSecurityMasterTable()
	{
		return securityMasterTable;
	}

	public SecurityDialog getSecurityDialog()
	{
		return securityDialog;
	}

	public void setSecurityDialog(SecurityDialog dialog)
	{
		securityDialog = dialog;
	}

	/**
	 * Called on both press and release because, depending on the platform, isPopupTrigger is true
	 * on one or the other.
	 */
	private void showPopupMenu(MouseEvent evt)
	{
		if (evt.isPopupTrigger())
		{
			popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	private class PopupListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent evt)
		{
			showPopupMenu(evt);
		}

		public void mouseReleased(MouseEvent evt)
		{
			showPopupMenu(evt);
		}
	}

	/**
	 * Builds no components; init must run before the frame is shown. HIDE_ON_CLOSE keeps the frame
	 * and its data so it can be shown again, as the Close menu item also only hides it.
	 */
	public SecurityMasterFrame(String title, Securities secs)
	{
		super(title);
		securities = secs;
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu(Rebalancer.labelsBundle.getString("file"));
		menu.setMnemonic(KeyEvent.VK_F);
		String menuItemName = "close";
		closeMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		closeMenuItem.setMnemonic(KeyEvent.VK_C);
		closeMenuItem.addActionListener(this);
		menu.add(closeMenuItem);
		menu.addSeparator();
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
		clearMenuItem.setMnemonic(KeyEvent.VK_R);
		clearMenuItem.addActionListener(this);
		menu.add(clearMenuItem);
		menuBar.add(menu);

		menu = new JMenu(Rebalancer.labelsBundle.getString("edit"));
		menu.setMnemonic(KeyEvent.VK_E);
		menuItemName = "addNew";
		addNewMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addNewMenuItem.setMnemonic(KeyEvent.VK_N);
		addNewMenuItem.addActionListener(this);
		menu.add(addNewMenuItem);
		menuItemName = "modify";
		modifyMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		modifyMenuItem.setMnemonic(KeyEvent.VK_M);
		// Starts disabled because nothing is selected yet; valueChanged enables it once exactly
		// one row is selected.
		modifyMenuItem.setEnabled(false);
		modifyMenuItem.addActionListener(this);
		menu.add(modifyMenuItem);
		menuItemName = "delete";
		deleteMenuItem = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		deleteMenuItem.setMnemonic(KeyEvent.VK_D);
		// Starts disabled; valueChanged enables it when at least one row is selected.
		deleteMenuItem.setEnabled(false);
		deleteMenuItem.addActionListener(this);
		menu.add(deleteMenuItem);
		menuBar.add(menu);

		return menuBar;
	}

	private JScrollPane createCenterPanel()
	{
		securityMasterTable = new SecurityMasterTable(securities);
		securityMasterTable.getSelectionModel().addListSelectionListener(this);
		// With a row sorter the view order can differ from the model order, so the modify and
		// delete handlers convert view indices to model indices before touching the list.
		securityMasterTable.setAutoCreateRowSorter(true);

		securityMasterTable.initColumnAttrs();

		JScrollPane scrollPane = new JScrollPane(securityMasterTable);

		// The popup listener is attached to the table itself, so right-clicks in the empty
		// viewport area below the last row show no popup.
		popupMenu = createPopupMenu();
		PopupListener popupListener = new PopupListener();
		securityMasterTable.addMouseListener(popupListener);

		return scrollPane;
	}

	private JPanel createSouthPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		// The buttons reuse the File menu's labels and mnemonics and run the same branches of
		// actionPerformed.
		loadButton = new JButton(Rebalancer.labelsBundle.getString("load"));
		loadButton.setMnemonic(KeyEvent.VK_L);
		loadButton.addActionListener(this);
		panel.add(loadButton);

		saveButton = new JButton(Rebalancer.labelsBundle.getString("save"));
		saveButton.setMnemonic(KeyEvent.VK_S);
		saveButton.addActionListener(this);
		panel.add(saveButton);

		clearButton = new JButton(Rebalancer.labelsBundle.getString("clear"));
		clearButton.setMnemonic(KeyEvent.VK_R);
		clearButton.addActionListener(this);
		panel.add(clearButton);

		return panel;
	}

	private JPopupMenu createPopupMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		String menuItemName = "addNew";
		addNewMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		addNewMenuItemPopup.setMnemonic(KeyEvent.VK_N);
		addNewMenuItemPopup.addActionListener(this);
		popup.add(addNewMenuItemPopup);
		menuItemName = "modify";
		modifyMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		modifyMenuItemPopup.setMnemonic(KeyEvent.VK_M);
		modifyMenuItemPopup.setEnabled(false);
		modifyMenuItemPopup.addActionListener(this);
		popup.add(modifyMenuItemPopup);
		menuItemName = "delete";
		deleteMenuItemPopup = new JMenuItem(Rebalancer.labelsBundle.getString(menuItemName));
		deleteMenuItemPopup.setMnemonic(KeyEvent.VK_D);
		deleteMenuItemPopup.setEnabled(false);
		deleteMenuItemPopup.addActionListener(this);
		popup.add(deleteMenuItemPopup);

		return popup;
	}

	public void init()
	{
		fileChooser = new JFileChooser();

		getContentPane().setLayout(new BorderLayout());

		JMenuBar menuBar = createMenuBar();
		setJMenuBar(menuBar);

		Container c = createCenterPanel();
		getContentPane().add(c, BorderLayout.CENTER);

		c = createSouthPanel();
		getContentPane().add(c, BorderLayout.SOUTH);
	}

	public void term()
	{
		// Shuts down and disposes only the dialog; the frame itself is left to the caller.
		securityDialog.term();
		securityDialog.dispose();
	}

	private void refresh()
	{
		AbstractTableModel securityMasterTableModel =
				(AbstractTableModel) securityMasterTable.getModel();
		// Tells the table every row may have changed, needed after load or clear because those
		// change the securities without notifying the model.
		securityMasterTableModel.fireTableDataChanged();
	}

	private void loadSecurityMaster(File file)
	{
		this.securities.load(file);
	}

	private void saveSecurityMaster(File file)
	{
		this.securities.save(file);
	}

	private void clearSecurityMaster()
	{
		// Clearing the selection first, if rows were selected, fires valueChanged and disables
		// Modify and Delete before the rows they point at disappear.
		securityMasterTable.getSelectionModel().clearSelection();
		securities.clear();
	}

	public void enableModify()
	{
		modifyMenuItem.setEnabled(true);
		modifyMenuItemPopup.setEnabled(true);
	}

	public void disableModify()
	{
		modifyMenuItem.setEnabled(false);
		modifyMenuItemPopup.setEnabled(false);
	}

	public void enableDelete()
	{
		deleteMenuItem.setEnabled(true);
		deleteMenuItemPopup.setEnabled(true);
	}

	public void disableDelete()
	{
		deleteMenuItem.setEnabled(false);
		deleteMenuItemPopup.setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		Logger.logger.debug(String.format("actionPerformed(%s).", evt));

		Object source = evt.getSource();

		// Buttons and menu items are matched by identity, so a new component needs its own branch
		// here.
		if ((source == loadButton) || (source == loadMenuItem))
		{
			// Show open dialog; this method does not return until the dialog
			// is closed.
			int returnVal = fileChooser.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fileChooser.getSelectedFile();
				loadSecurityMaster(file);

				// Refresh only after an approved load; cancelling the dialog leaves both data and
				// table untouched.
				refresh();
			}
		}
		else if ((source == saveButton) || (source == saveMenuItem))
		{
			// Show save dialog; this method does not return until the dialog
			// is closed.
			int returnVal = fileChooser.showSaveDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fileChooser.getSelectedFile();

				// No refresh is needed because saving does not change the table's contents.
				this.saveSecurityMaster(file);
			}
		}
		else if ((source == clearButton) || (source == clearMenuItem))
		{
			clearSecurityMaster();

			refresh();
		}
		else if (source == closeMenuItem)
		{
			this.setVisible(false);
		}
		else if ((source == addNewMenuItem) || (source == addNewMenuItemPopup))
		{
			securityDialog.setupForAddNew();
		}
		else if ((source == modifyMenuItem) || (source == modifyMenuItemPopup))
		{
			// Rechecked here even though the Modify items are disabled otherwise, so a stray event
			// with zero or several rows selected does nothing.
			if (securityMasterTable.getSelectedRowCount() == 1)
			{
				int viewIdx = securityMasterTable.getSelectedRow();
				// For example, sorted by symbol descending, view row 0 may be model row 5; the
				// list is indexed by model position.
				int modelIdx = securityMasterTable.convertRowIndexToModel(viewIdx);

				Securities securities = securityMasterTable.getSecurities();
				ArrayList<Security> securityList = securities.getSecurityArrayList();

				Security sec = securityList.get(modelIdx);

				// The dialog gets the model index so it can write the edited security back to the
				// same list position.
				securityDialog.setupForModify(modelIdx, sec);
			}
		}
		else if ((source == deleteMenuItem) || (source == deleteMenuItemPopup))
		{
			Securities securities = securityMasterTable.getSecurities();
			ArrayList<Security> securityList = securities.getSecurityArrayList();
			SortedMap<String, Security> map = securities.getSecurityMap();

			// Used both in the confirmation text and as the size of the index array; it matches
			// the length of getSelectedRows.
			int selectedRowCount = securityMasterTable.getSelectedRowCount();

			String title = Rebalancer.messagesBundle.getString("deleteSecuritiesTitle");
			String msgPtn = Rebalancer.messagesBundle.getString("deleteSecuritiesMsg");
			// The message pattern is formatted with the row count, so deleting three rows shows 3
			// in the question.
			int rc = JOptionPane.showConfirmDialog(this,
					String.format(msgPtn, selectedRowCount),
					title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (rc == JOptionPane.YES_OPTION)
			{
				SecurityMasterTable.SecurityMasterTableModel tableModel =
						(SecurityMasterTable.SecurityMasterTableModel) securityMasterTable.getModel();

				// These are view indices; each is converted to a model index below.
				int selectedRows[] = securityMasterTable.getSelectedRows();

				int modelRowIndices[] = new int[selectedRowCount];
				int idx = 0;

				for (int viewRowIdx : selectedRows)
				{
					modelRowIndices[idx++] = securityMasterTable.convertRowIndexToModel(viewRowIdx);
				}

				// Sorting ascending lets the loop below walk from the end. With model rows {2, 5},
				// row 5 goes first; removing 2 first would shift old row 5 to index 4, so index 5
				// would hit another row or fail.
				Arrays.sort(modelRowIndices);

				// Remove from the highest model index down so earlier indices stay valid.
				for (int i = selectedRowCount - 1; i >= 0; i--)
				{
					int modelRowIdx = modelRowIndices[i];

					Security sec = securityList.get(modelRowIdx);

					// Entries that are null or have a null symbol are skipped and remain in both
					// the list and the map.
					if (sec != null)
					{
						String symbol = sec.getSymbol();

						if (symbol != null)
						{
							// Removed from the symbol map and the list together so the two stay
							// consistent.
							map.remove(symbol);
							securityList.remove(modelRowIdx);

							// One event per row, fired right after each removal, so the table and
							// its sorter drop exactly that model row while the list matches the
							// event.
							tableModel.fireTableRowsDeleted(modelRowIdx, modelRowIdx);
						}
					}

				}
			}
		}
	}

	// ListSelectionListener method
	public void valueChanged(ListSelectionEvent e)
	{
		Logger.logger.debug(String.format("valueChanged(%s).", e));

		// Intermediate events while the user drags a selection are ignored; only the final one
		// updates the menus.
		if (e.getValueIsAdjusting())
		{
			return;
		}

		int selectedRowCount = securityMasterTable.getSelectedRowCount();

		// Modify needs exactly one row because the dialog edits a single security.
		if (selectedRowCount == 1)
		{
			enableModify();
		}
		else
		{
			disableModify();
		}

		// Delete works on any number of selected rows, so one or more enables it.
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
