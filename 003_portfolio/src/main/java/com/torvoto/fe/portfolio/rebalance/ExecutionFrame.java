/*
 * Shows two sortable execution tables, long and short, stacked in a split pane over lists shared
 * with whoever built the frame, and edits those lists in place. Executions are loaded from and
 * saved to a delimited text file, where each record's buy/sell indicator decides its list: BUY and
 * SELL go long, SELL_SHORT and BUY_BACK go short. Button, menu and popup actions arrive in
 * actionPerformed, which loads, saves, clears, deletes, or hands a table to the shared
 * ExecutionDialog. Every model event comes back through tableChanged to recompute trade amounts,
 * and selecting rows in one table clears the other's selection.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.Execution;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.util.KStringTokenizer;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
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
 * Registers itself as the model listener and the selection listener of both tables, so one
 * tableChanged and one valueChanged serve both sides and tell them apart by comparing the event
 * source.
 */
public class ExecutionFrame extends TradeFrame implements TableModelListener
{
  private static final long serialVersionUID = -1064254007757262588L;

  /**
   * Shared add/modify dialog; actionPerformed calls it without a null check, so setExecutionDialog
   * must run before any add or modify item is used.
   */
  private ExecutionDialog executionDialog;

  /**
   * Held by reference from the constructor and changed in place by load, clear, sort and delete,
   * so the caller sees every change; it is also handed to the long table when its panel is built.
   */
  private ArrayList<Execution> longExecutions;
  private ExecutionTable longExecutionTable;
  /**
   * Cast once when the panel is built; tableChanged compares event sources against this reference
   * to tell long events from short ones.
   */
  private AbstractTableModel longExecutionTableModel;

  /**
   * Same roles as the long fields, for the SELL_SHORT and BUY_BACK side.
   */
  private ArrayList<Execution> shortExecutions;
  private ExecutionTable shortExecutionTable;
  private AbstractTableModel shortExecutionTableModel;

  
  /**
   * 
   * @param title
   * @param le
   * @param se
   * @param secs
   */
  public ExecutionFrame(String title, ArrayList<Execution> le, ArrayList<Execution> se, Securities secs)
  {
    // Only stores the lists; the tables and models stay null until createCenterPanel builds them,
    // so refresh, clearExecutions and the listener methods depend on that having run.
    super(title, secs);
    longExecutions = le;
    shortExecutions = se;
  }

  /**
   * Drops the references to the shared lists; the lists passed to the constructor are left as
   * they are.
   */
  protected void finalize()
  {
    // The lists are the caller's own, so only the references are dropped.
    longExecutions = null;
    shortExecutions = null;
  }

  /**
   * @return the executionDialog
   */
  public ExecutionDialog getExecutionDialog()
  {
    return executionDialog;
  }

  /**
   * @param dlg the executionDialog to set
   */
  public void setExecutionDialog(ExecutionDialog dlg)
  {
    this.executionDialog = dlg;
  }

  /**
   * @return the longExecutions
   */
  public ArrayList<Execution> getLongExecutions()
  {
    // Returns the shared list itself, the one the long table was built over.
    return longExecutions;
  }

  /**
   * @return the shortExecutions
   */
  public ArrayList<Execution> getShortExecutions()
  {
    return shortExecutions;
  }

  
  /**
   * 
   * @return
   * @throws Exception
   */
  private JPanel createLongExecutionPanel() throws Exception
  {
    JPanel panel = new JPanel();

    // Border layout
    panel.setLayout(new BorderLayout());
    String title = Rebalancer.titlesBundle.getString("longExecution");    
    panel.setBorder(BorderFactory.createTitledBorder(title));

    // Table
    longExecutionTable = new ExecutionTable(longExecutions);
    // Taken right after the table is built, so this is the model listened to below and matched in
    // tableChanged. The auto row sorter enabled below lets view order differ from model order,
    // which is why deletion converts indices.
    longExecutionTableModel = (AbstractTableModel) longExecutionTable.getModel();

    // pointer to the parent frame
    longExecutionTable.setParentFrame(this);

    // background color on even row
    longExecutionTable.setBgColorEven(LONG_BG);

    // automatic table sorting
    longExecutionTable.setAutoCreateRowSorter(true);
    
    // Initialize the visibility & width of columns
    longExecutionTable.initColumnAttrs();

    // add listener for selection changed
    longExecutionTable.getSelectionModel().addListSelectionListener(this);
    
    // add listener for table changed
    longExecutionTableModel.addTableModelListener(this);
    
    // scroll pane
    JScrollPane scrollPane = new JScrollPane(longExecutionTable);
    panel.add(scrollPane, BorderLayout.CENTER);
    
    // Panels at south of Execution Panel
    JPanel southPanel = createLongSouthPanel("cashFluctuation", "longTradeAmount");
    panel.add(southPanel, BorderLayout.SOUTH); 
    
    
    // Popup menu
    popupMenuLong = createPopupMenuLong();
    longExecutionTable.addMouseListener(new PopupListener(popupMenuLong));
    
    return panel;
  }

  /**
   * 
   * @return
   * @throws Exception
   */
  private JPanel createShortExecutionPanel() throws Exception
  {
    JPanel panel = new JPanel();

    // border layout
    panel.setLayout(new BorderLayout());
    String title = Rebalancer.titlesBundle.getString("shortExecution");
    panel.setBorder(BorderFactory.createTitledBorder(title));

    // Table
    shortExecutionTable = new ExecutionTable(shortExecutions);
    shortExecutionTableModel = (AbstractTableModel) shortExecutionTable.getModel();

    // pointer to the parent frame
    shortExecutionTable.setParentFrame(this);

    // background color on even row
    shortExecutionTable.setBgColorEven(SHORT_BG);

    // automatic table sorting
    shortExecutionTable.setAutoCreateRowSorter(true);
    
    // Initialize the visibility & width of columns
    shortExecutionTable.initColumnAttrs();

    // add listener for selection changed
    shortExecutionTable.getSelectionModel().addListSelectionListener(this);

    // add listener for table changed
    shortExecutionTableModel.addTableModelListener(this);

    // scroll pane
    JScrollPane scrollPane = new JScrollPane(shortExecutionTable);
    // With a BorderLayout, add without a constraint puts the scroll pane in CENTER, the same place
    // the long panel names explicitly.
    panel.add(scrollPane);

    // Panels at south of Execution Panel
    JPanel southPanel = createShortSouthPanel("collateralFluctuation", "shortTradeAmount");
    panel.add(southPanel, BorderLayout.SOUTH); 
    
    // Popup menu
    popupMenuShort = createPopupMenuShort();
    shortExecutionTable.addMouseListener(new PopupListener(popupMenuShort));

    return panel;
  }

  /**
   * 
   * @return
   * @throws Exception
   */
  private JSplitPane createExecutionPanel() throws Exception
  {
    // The long panel is built before the short one and sits on top of the vertical split.
    JPanel longPanel = createLongExecutionPanel();
    JPanel shortPanel = createShortExecutionPanel();
    JSplitPane splitPane =
      new JSplitPane(JSplitPane.VERTICAL_SPLIT, longPanel, shortPanel);
    // A weight of 0.5 splits any extra or lost height equally between the two halves when the
    // frame is resized.
    splitPane.setResizeWeight(0.5);
   
    return splitPane;
  }

  /**
   * Builds both tables through createExecutionPanel, with the summary panel below the split; every
   * method that touches the table fields relies on this having run first.
   */
  @Override
  protected JPanel createCenterPanel() throws Exception
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
  
    JSplitPane executionPanel = createExecutionPanel();
    panel.add(executionPanel, BorderLayout.CENTER);       

    JPanel summaryPanel = createSummaryPanel("totalTradeAmount");       
    panel.add(summaryPanel, BorderLayout.SOUTH);
    
    return panel;
  }

  /**
   * {@inheritDoc}.
   * 
   */
  public void init() throws Exception
  {
    // Adds no setup of its own beyond TradeFrame's.
    super.init();
  }
  
  /**
   * {@inheritDoc}.
   * 
   */
  public void term() 
  {
  } 

  
  /**
   * Tells the long table its whole list may have changed, which is needed after the list is
   * cleared or refilled outside the model.
   */
  protected void refreshLongExecutionTable()
  {
    AbstractTableModel longExecutionTableModel =
      (AbstractTableModel) longExecutionTable.getModel();
    // Events from fireTableDataChanged carry no column (-1); tableChanged only recomputes the
    // trade amounts for them.
    longExecutionTableModel.fireTableDataChanged();
  }

  protected void refreshShortExecutionTable()
  {
    AbstractTableModel shortExecutionTableModel =
      (AbstractTableModel) shortExecutionTable.getModel();
    shortExecutionTableModel.fireTableDataChanged();
  }

  /**
   * Each fire above comes back through tableChanged, which already recomputes the totals; the
   * final call recomputes them once more from both lists after both tables are redrawn.
   */
  public void refresh()
  {
    refreshLongExecutionTable();
    refreshShortExecutionTable();
    refreshTradeAmount(longExecutions, shortExecutions);
  }


  /**
   * Clear data on Execution Frame.
   */
  private void clearExecutions()
  {
    // Selection is cleared first, while the rows it points at still exist. The lists are emptied
    // in place and the tables are not told here, so callers follow with refresh, as the load and
    // clear actions do.
    longExecutionTable.getSelectionModel().clearSelection();
    shortExecutionTable.getSelectionModel().clearSelection();
    longExecutions.clear();
    shortExecutions.clear();
  }


  /**
   * Sort the given executions in their natural order.
   */
  private void sortExecutions(List<Execution> list)
  {
    // Copies to an array, sorts by Execution's natural ordering, and refills the same list object,
    // so the tables and the caller keep seeing it. Arrays.sort on objects is stable, so executions
    // that compare equal keep their loaded order.
    Execution[] array = new Execution[0];
    array = list.toArray(array);
    Arrays.sort(array);
    list.clear();
    list.addAll(Arrays.asList(array));   
  }
  
  /**
   * Sort long and short executions.
   */
  private void sortExecutions()
  {
    sortExecutions(longExecutions);
    sortExecutions(shortExecutions);
  }

  /**
   * Warn and return false if either side holds more than 20 executions.
   */
  private boolean checkNumberOfExecutions()
  {
    // The long side is checked first, so only one warning appears even when both sides are over.
    // The limit is inclusive: 20 passes, 21 fails. Example: 21 long and 3 short show the long
    // warning and return false.
    boolean rv;

    if (longExecutions.size() > 20)
    {
      String title = Rebalancer.messagesBundle.getString("tooManyLongExecutionsTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("tooManyLongExecutionsMsg");
      // The answer from this dialog is not used; it only informs.
      JOptionPane.showConfirmDialog(this,
                                    String.format(msgPtn, 20),
                                    title,
                                    JOptionPane.DEFAULT_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
      
      rv = false;
    }
    else if (shortExecutions.size() > 20)
    {
      String title = Rebalancer.messagesBundle.getString("tooManyShortExecutionsTitle");
      String msgPtn = Rebalancer.messagesBundle.getString("tooManyShortExecutionsMsg");
      JOptionPane.showConfirmDialog(this,
                                    String.format(msgPtn, 20),
                                    title,
                                    JOptionPane.DEFAULT_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
      rv = false;
    }
    else
    {
      rv = true;
    }
    
    return rv;
  }

  
  /**
   * 
   * @param inputFile
   */
  private void loadExecutions(File inputFile)
  {
    // Appends to the current lists without emptying them; actionPerformed clears before calling.
    // Records that fail validation are reported one dialog at a time and skipped, and the rest of
    // the file still loads.
    DateFormat dfmt = new SimpleDateFormat(DATE_FMT_PTN);
   
    BufferedReader br = null;
    try
    {
      // Reads with the platform's default charset, as saveExecutions writes with it, so a saved
      // file reads back the same on one platform.
      br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)), READ_BUF_SIZE);
      
      // The comment test uses startsWith, so a comment mark preceded by spaces is not treated as a
      // comment line.
      String line = br.readLine();
      while (line != null)
      {
        // skip line beginning with a '#', and empty lines.
        if (line.startsWith(COMMENT_MARK) || line.trim().isEmpty())
        {
          line = br.readLine();
          continue;
        }
        
        // Fields are taken in fixed order: date, symbol, name, indicator, quantity, price; tokens
        // past the sixth are ignored, and a short line leaves its missing fields null.
        KStringTokenizer stknz = new KStringTokenizer(line, DELIMITERS, QUOTE_CHARS);
          
        // recDate
        String recDateStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
        
        // symbol
        String symbol = stknz.hasMoreTokens() ? stknz.nextToken() : null;
        
        // security name
        String securityName = stknz.hasMoreTokens() ? stknz.nextToken() : null;
        
        // buy sell
        String buySellStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
        
        // quantity
        String quantityStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
        
        // price
        String priceStr = stknz.hasMoreTokens() ? stknz.nextToken() : null;
        
        // parse recDateStr
        FormattedDate recDate;
        // An unparsable date is logged and the record is kept with a null date, unlike a malformed
        // number, which drops the record.
        if (recDateStr != null)
        {
          try
          {
            recDate = new FormattedDate(dfmt.parse(recDateStr));
          }
          catch (ParseException ex)
          {
            Logger.logger.warn(String.format("%s", ex));
            recDate = null;
          }
        }
        else
        {
          recDate = null;
        }
        
        BuySellIndicator buySell;
        if (buySellStr != null)
        {
          // Enum valueOf accepts only an exact, case-sensitive constant name; any other name
          // leaves buySell null.
          try
          {
            buySell = BuySellIndicator.valueOf(buySellStr);
          }
          catch (IllegalArgumentException ex)
          {
            buySell = null;
          }
        }
        else
        {
          buySell = null;
        }
        
        // A missing quantity or price field becomes zero rather than null; a malformed one
        // becomes null.
        BigDecimal quantity;
        // Example: a line that ends after the quantity field gets a price of ZERO and is kept; a
        // price field of "1,000" makes BigDecimal throw NumberFormatException, so price becomes
        // null and the record is dropped.
        if (quantityStr != null)
        {
          try
          {
            quantity = new BigDecimal(quantityStr);
          }
          catch (NumberFormatException ex)
          {
            quantity = null;
          }
        }
        else
        {
          quantity = BigDecimal.ZERO;
        }
         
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
        {
          price = BigDecimal.ZERO;
        }
         
        // Built before validation, so it also exists for records that are then dropped; only the
        // switch below adds it to a list.
        Execution exe = new Execution(recDate,
                                        symbol,
                                        securityName,
                                        buySell,
                                        quantity,
                                        price);

        // A record with a malformed number, or with a missing or unknown indicator, is dropped
        // with a message, and loading goes on with the next line.
        if (quantity == null || price == null)
        {
          // Quantity is checked first: when both numbers are malformed, only the quantity message
          // is shown, with the raw quantity text as its argument.
          String key = (quantity == null) ? "invalidQuantity" : "invalidPrice";
          JOptionPane.showMessageDialog(this,
                                        String.format(Rebalancer.messagesBundle.getString(key + "Msg"), (quantity == null) ? quantityStr : priceStr),
                                        Rebalancer.messagesBundle.getString(key + "Title"),
                                        JOptionPane.ERROR_MESSAGE);
        }
        else if (buySell == null)
        {
          // The same message as the switch's default branch below.
          String title = Rebalancer.messagesBundle.getString("unknownBuySellIndicatorTitle");
          String msgPtn = Rebalancer.messagesBundle.getString("unknownBuySellIndicatorMsg");
          JOptionPane.showMessageDialog(this,
                                        String.format(msgPtn, buySellStr, BuySellIndicator.BUY.name(), BuySellIndicator.SELL.name(), BuySellIndicator.SELL_SHORT.name(), BuySellIndicator.BUY_BACK.name()),
                                        title,
                                        JOptionPane.ERROR_MESSAGE);
        }
        else
        // Allowed values for buySell are:
        // BUY, SELL, BUY_BACK and SELL_SHORT
        switch(buySell)
        {
        // The side comes from the indicator alone; quantity and price are not checked beyond
        // parsing, so zero or negative values are kept.
        case SELL:
        case BUY:
          // LONG
          longExecutions.add(exe);
          break;
          
        case SELL_SHORT:
        case BUY_BACK:
          // SHORT
          shortExecutions.add(exe);
          break;
          
        default:
          // Undefined value
          String title = Rebalancer.messagesBundle.getString("unknownBuySellIndicatorTitle");
          String msgPtn = Rebalancer.messagesBundle.getString("unknownBuySellIndicatorMsg");
          JOptionPane.showMessageDialog(this,
                                        String.format(msgPtn, buySellStr, BuySellIndicator.BUY.name(), BuySellIndicator.SELL.name(), BuySellIndicator.SELL_SHORT.name(), BuySellIndicator.BUY_BACK.name()),
                                        title,
                                        JOptionPane.ERROR_MESSAGE);        
          break;
        }

        // next line
        line = br.readLine();
      }
    }
    catch (IOException ex)
    {
      // A read failure stops reading but keeps the records already added; the license check and
      // sort after the finally block still run on them.
      ex.printStackTrace();

      String title = "IOException";
      String msgPtn = "%s (%s).";
      JOptionPane.showMessageDialog(this, 
                                    String.format(msgPtn, ex.getMessage(), inputFile.getName()),
                                    title,
                                    JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
      try
      {
        if (br != null)
        {
          // A failure on close is only logged and does not undo what was loaded.
          br.close();
        }
      }
      catch (IOException ex)
      {
        Logger.logger.warn(String.format("%s", ex));
  
        ex.printStackTrace();
      }
    }

    // check 20 kabu rule
		if (!dongleManager.isLicensed(Rebalancer.licenseNo))
		{
		  // Without a license, going over the limit on either side empties both lists, not just
		  // the excess, and the sort is skipped.
		  if (!checkNumberOfExecutions())
		  {
	      // clear executions
		    clearExecutions(); 
		    
	      return;
		  }
		}		  

    // sort executions
    sortExecutions();
  }
  
  

  /**
   * 
   * @param outputFile
   */
  private void saveExecutions(File outputFile)
  {
    // check 20 kabu rule
    if (!dongleManager.isLicensed(Rebalancer.licenseNo))
    {
      // Runs before any file check, so an unlicensed save with more than 20 executions on a side
      // never touches the file.
      if (!checkNumberOfExecutions())
      {
        return;
      }
    }      

    // check for duplicate file  
    if (outputFile.exists())
    {
      // An existing path that is not a regular file, such as a directory, is refused with a
      // warning; only regular files reach the overwrite prompt.
      if (!outputFile.isFile())
      {
        // not an output file
        String title = Rebalancer.messagesBundle.getString("notFileTitle");
        String msgPtn = Rebalancer.messagesBundle.getString("notFileMsg");
        JOptionPane.showConfirmDialog(this,
                                      String.format(msgPtn, outputFile.getName()),
                                      title,
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.WARNING_MESSAGE);
        return;
      }
      
      String title = Rebalancer.messagesBundle.getString("okToOverwriteTitle");
      String message = Rebalancer.messagesBundle.getString("okToOverwriteMsg");
      int rc = JOptionPane.showConfirmDialog(this,
                                             String.format(message, outputFile.getName()),
                                             title,
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
      // Answering No, or closing the prompt, leaves the file untouched.
      if (rc != JOptionPane.YES_OPTION)
      {
        return;
      }
    }
    
    BufferedWriter bw = null;
    try
    {
      // FileOutputStream truncates an existing file when it opens, so overwriting starts here, and
      // a failure partway through leaves only the records written so far.
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)), WRITE_BUF_SIZE);
      // write header
      bw.write("#recDate\tsymbol\tname\tbuySell\tquantity\tprice");
      // The header names the six fields in the order loadExecutions reads them back.
      bw.newLine();
      
      // write long position
      for (Execution exe :longExecutions)
      {
        // recDate
        exe.setRecDate(Rebalancer.today);

        // setRecDate above stamps each execution with Rebalancer.today before it is written, and
        // the stamp stays on the in-memory object, so every saved record carries that date instead
        // of the loaded one.
        String record = exe.toRecord(); 
        bw.write(record);
        bw.newLine();
      }
      
      // write short position
      for (Execution exe :shortExecutions)
      {
        // recDate
        exe.setRecDate(Rebalancer.today);

        // Short records follow the long ones; on loading, each record's indicator decides its
        // side, so position in the file does not.
        String record = exe.toRecord(); 
        bw.write(record);
        bw.newLine();
      }
    }
    catch (IOException ex)
    {
      Logger.logger.warn(String.format("%s", ex));
      ex.printStackTrace();
      
      String title = "IOException";
      String msgPtn = "%s (%s).";
      JOptionPane.showMessageDialog(this, 
                                    String.format(msgPtn, ex.getMessage(), outputFile.getName()),
                                    title,
                                    JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
      try
      {
        if (bw != null)
        {
          // Runs even after a failed write; a second IOException from flush or close is only
          // logged, and the file is closed even when flush fails.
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
      catch (IOException ex)
      {
        Logger.logger.warn(String.format("%s", ex));
  
        ex.printStackTrace();
      }
    }
  }


  /**
   * common procedure to delete executions
   * 
   * @param table
   * @param ttl
   * @param msg
   */
  private void deleteSelectedExecutions(ExecutionTable table, String ttl, String msg)
  {
    // Nothing happens, not even a prompt, when this table has no selection; the main delete item
    // relies on this to call it for both tables.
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
        // Rows are removed from the list the table returns, with one deleted event per row; each
        // event reaches tableChanged, which recomputes the totals.
        ArrayList<Execution> arrayList = table.getExecutions();
        ExecutionTable.ExecutionTableModel model = (ExecutionTable.ExecutionTableModel) table.getModel();
        int[] selectedRows = table.getSelectedRows();

        // translate selection
        int[] modelRowIndices = new int[selectedRowCount];
        int idx = 0;
        for (int viewRowIdx : selectedRows)
        {
          // The row sorter can reorder the view, so each selected view index is mapped to its
          // model index before anything is removed.
          modelRowIndices[idx++] = table.convertRowIndexToModel(viewRowIdx);
        }        
        
        // Sort in ascending order.
        Arrays.sort(modelRowIndices);

        // Removing from the highest index down keeps the lower indices valid. Example: model rows
        // 2 and 5 selected; removing 5 then 2 works, while removing 2 first would shift the old
        // row 5 to index 4.
        for (int i = selectedRowCount -1; i >= 0; i--)
        {
          // get the index value of selected row for model.
          int modelRowIdx = modelRowIndices[i];
          
          // remove data.
          arrayList.remove(modelRowIdx);
          
          // update the table.
          model.fireTableRowsDeleted(modelRowIdx,modelRowIdx);
        }
      }
    }
  }
  
  
  /**
   * {@inheritDoc}.
   * 
   */
  public void actionPerformed(ActionEvent evt)
  {
    Logger.logger.debug(String.format("actionPerformed(%s).", evt));
    
    Object source = evt.getSource();
    if (source == loadButton || source== loadMenuItem)
    {
      // Load replaces both lists: clear, load, sort, retitle, redraw. The title names the chosen
      // file even when reading it failed.
      int returnVal = fileChooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
        File file = fileChooser.getSelectedFile();
        
        // clear executions
        clearExecutions();
        
        // load executions
        loadExecutions(file);
        
        // sort executions
        sortExecutions();

        // Change the title of the window.
        String title = String.format("%s - %s",
                                     Rebalancer.titlesBundle.getString(EXECUTION_FRAME_TTL),
                                     file.getName());
        setTitle(title);
        
        // refresh
        refresh();
      }
    }
    else if (source == saveButton || source== saveMenuItem)
    {
      // Sorting first gives the file and both tables the same order; the frame is retitled after
      // saveExecutions returns, whether or not it wrote the file.
      int returnVal = fileChooser.showSaveDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
        File file = fileChooser.getSelectedFile();
        
        // sort executions
        sortExecutions();

        // save executions
        saveExecutions(file);

        // Change the title of the window.
        String title = String.format("%s - %s",
                                     Rebalancer.titlesBundle.getString(EXECUTION_FRAME_TTL),
                                     file.getName());
        setTitle(title);
      }
    }
    else if (source == clearButton || source == clearMenuItem)
    {
      // Clears with no confirmation, then redraws both empty tables and their totals.
      clearExecutions();
      
      // Change the title of the window.
      setTitle(Rebalancer.titlesBundle.getString(EXECUTION_FRAME_TTL));
      
      // refresh
      refresh();
    }
    else if (source == addLongMenuItem || source == addLongMenuItemPopup)
    {
      // getLocation returns a new Point, so translating it sets only where the dialog opens,
      // offset from the frame's corner, and does not move the frame.
      Point location = getLocation();
      location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
      
      executionDialog.setPositionType(PositionType.LONG);
      executionDialog.setupForAddNew(PositionType.LONG, longExecutionTable, "longExecution", LONG_BG, location);
    }
    else if (source == addShortMenuItem || source == addShortMenuItemPopup)
    {
      Point location = getLocation();
      location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
      
      executionDialog.setPositionType(PositionType.SHORT);
      executionDialog.setupForAddNew(PositionType.SHORT, shortExecutionTable, "shortExecution", SHORT_BG, location);
    }
    else if (source == modifyMenuItem)
    {
      Point location = getLocation();
      location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
      
      // Both tables are checked, but valueChanged clears one table's selection when the other
      // gains one, so normally at most one branch runs.
      if (longExecutionTable.getSelectedRowCount() == 1)
      {
        executionDialog.setPositionType(PositionType.LONG);
        executionDialog.setupForModify(PositionType.LONG, longExecutionTable, "longExecution", LONG_BG, location);
      }
      if (shortExecutionTable.getSelectedRowCount() == 1)
      {
        executionDialog.setPositionType(PositionType.SHORT);
        executionDialog.setupForModify(PositionType.SHORT, shortExecutionTable, "shortExecution", SHORT_BG, location);
      }
    }
    else if (source == modifyLongMenuItemPopup)
    {
      Point location = getLocation();
      location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
      
      if (longExecutionTable.getSelectedRowCount() == 1)
      {
        executionDialog.setPositionType(PositionType.LONG);
        executionDialog.setupForModify(PositionType.LONG, longExecutionTable, "longExecution", LONG_BG, location);
      }   
    }  
    else if (source == modifyShortMenuItemPopup)
    {
      Point location = getLocation();
      location.translate(DIALOG_TRANSLATE_DISTANCE_X, DIALOG_TRANSLATE_DISTANCE_Y);
      
      if (shortExecutionTable.getSelectedRowCount() == 1)
      {
        executionDialog.setPositionType(PositionType.SHORT);
        executionDialog.setupForModify(PositionType.SHORT, shortExecutionTable, "shortExecution", SHORT_BG, location);
      }   
    }  
    else if (source == deleteMenuItem)
    {
      // Each call prompts on its own and does nothing for a table with no selection.
      deleteSelectedExecutions(longExecutionTable, "deleteLongExecutionsTitle", "deleteLongExecutionsMsg");
      deleteSelectedExecutions(shortExecutionTable, "deleteShortExecutionsTitle", "deleteShortExecutionsMsg");
    }
    else if (source == deleteLongMenuItemPopup)
    {
      deleteSelectedExecutions(longExecutionTable, "deleteLongExecutionsTitle", "deleteLongExecutionsMsg");
    }
    else if (source == deleteShortMenuItemPopup)
    {
      deleteSelectedExecutions(shortExecutionTable, "deleteShortExecutionsTitle", "deleteShortExecutionsMsg");
    }
    else
    {
      Logger.logger.warn(String.format("Unknown event source %s.", source));
    }
  }
  

  /**
   * {@inheritDoc}.
   * 
   */
  public void valueChanged(ListSelectionEvent evt)
  {
    if (evt.getValueIsAdjusting()) 
    {
      // The selection is in motion.
      return;
    }
    
    Logger.logger.debug(String.format("valueChanged(%s).", evt));

    Object source = evt.getSource();
    if (source == longExecutionTable.getSelectionModel())
    {
      int selectedRowCount = longExecutionTable.getSelectedRowCount();
      if (selectedRowCount > 0)
      {
        // Clearing the other table fires valueChanged for it with zero rows selected, which fails
        // its count check and changes no buttons, so the two handlers do not bounce.
        shortExecutionTable.getSelectionModel().clearSelection();

        if (selectedRowCount == 1)
        {
          // enable modify button
          enableModify();
        }
        else
        {
          // disable
          disableModify();
        }

        if (selectedRowCount > 0)
        {
          // enable delete button
          enableDelete();
        }
        else
        {
          // disable
          disableDelete();
        }
      }
    }
    else if (source == shortExecutionTable.getSelectionModel())
    {
      // Mirrors the long branch, with the roles of the two tables swapped.
      int selectedRowCount = shortExecutionTable.getSelectedRowCount();
      if (selectedRowCount > 0)
      {
        longExecutionTable.getSelectionModel().clearSelection();

        if (selectedRowCount == 1)
        {
          // enable modify button
          enableModify();
        }
        else
        {
          // disable
          disableModify();
        }

        if (selectedRowCount > 0)
        {
          // enable delete button
          enableDelete();
        }
        else
        {
          // disable
          disableDelete();
        }
      }
     }
    else
    {
      Logger.logger.warn(String.format("Unexpected event source %s", source));
    }
  }

  
  public void tableChanged(TableModelEvent evt)
  {
    // Both models report here; the source picks the side, and either side recomputes totals from
    // both lists.
    Object source = evt.getSource();
    int type = evt.getType();
    int firstRow = evt.getFirstRow();
    int lastRow = evt.getLastRow();
    int col = evt.getColumn();

    Logger.logger.debug(String.format("tableChanged(), source=%s, type=%d,  row=(%d,%d), col=%d.",
                                      source, type, firstRow, lastRow, col));

    if (source == longExecutionTableModel)
    {
      // Only cell edits carry a column. Data-changed, row-deleted and row-updated events use -1
      // and skip this block.
      if (col >= 0)
      {
        // user changed content of a cell in Long Position Table
        for (int row = firstRow; row <= lastRow; row++)
        {
          // Values are read only for the debug log; nothing is changed.
          Object obj = longExecutionTableModel.getValueAt(row, col);
          Logger.logger.debug(String.format("Long Position Table:valueAt(%d, %d) is %s.", row, col, obj));
        }
        // This event has column -1, so its return trip through this method skips this block, and
        // the update does not loop.
        longExecutionTableModel.fireTableRowsUpdated(firstRow, lastRow);
      }
      // Every event type refreshes the totals, including rows inserted, updated or deleted.
      refreshTradeAmount(longExecutions, shortExecutions);
    } 
    else if (source == shortExecutionTableModel)
    {
      // Same handling as the long branch: only cell edits are fired again, as row updates with no
      // column.
      if (col >= 0)
      {
        // user changed content of a cell in Short Position Table
        for (int row = firstRow; row <= lastRow; row++)
        {
          Object obj = shortExecutionTableModel.getValueAt(row, col);
          Logger.logger.debug(String.format("Short Position Table:valueAt(%d, %d) is %s.", row, col, obj));
        }
        shortExecutionTableModel.fireTableRowsUpdated(firstRow, lastRow);
      }
      refreshTradeAmount(longExecutions, shortExecutions);
    }
    else
    {
      Logger.logger.warn(String.format("Unexpected event source %s", source));
    }
  }

}
