/*
 * A modal Swing dialog for typing a new security or editing one row of the security master table.
 * init must run first, because it builds every text field and button that the other methods use.
 * setupForAddNew or setupForModify clears or fills the fields, enables the matching action button
 * and shows the dialog. actionPerformed turns the typed values into Long, BigDecimal and
 * FormattedDate values. On add it inserts a new Security into the parent frame's sorted list and
 * map at its binary-search insertion point; on modify it updates the Security at the remembered
 * row; in both cases it then tells the table model which row changed. setParentFrame must be
 * called before either action button is pressed, and the row index stored by setupForModify is
 * read only by the modify branch.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.fe.portfolio.rebalance.component.DateTextField;
import com.torvoto.fe.portfolio.rebalance.component.DecimalTextField;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * This is the Data Entry/Edit dialog for the security master table.  The
 * user uses this to manually change the data in the security master data
 * table.
 * @see Rebalancer
 */
public class SecurityDialog
   extends JDialog
   implements ActionListener, RebalancerConstants
{
   private static final long serialVersionUID = 3156743328933530981L;

   /**
    * One static instance is shared by every dialog; it puts 5 pixels of padding on each side of
    * every grid cell.
    */
   private static final Insets insets = new Insets(5,5,5,5);
   /**
    * Source of the Securities collection and of the table whose model is notified; actionPerformed
    * dereferences it in the add and modify branches.
    */
   private SecurityMasterFrame parentFrame;
   private JTextField  symbolTF;
   protected JTextField  nameTF;
   private DecimalTextField lotTF;
   private DecimalTextField priceTF;
   private DateTextField asOfDateTF;
   private JButton addNewButton;
   private JButton modifyButton;
   private JButton cancelButton;
   /**
    * Position in the securities list of the row being edited; setupForModify sets it and the
    * modify branch reads it both as a list index and as a table row.
    */
   private int tableRowIndex;
   
   /**
    * The third argument makes the dialog modal, so setVisible(true) blocks its caller until the
    * dialog is hidden. Every field and button stays null until init runs.
    */
   public SecurityDialog(Frame owner, String title)
   {
      super(owner, title, true);
   }
   
   @Override
   @SuppressWarnings({"all"})
   protected void finalize()
   {
      // Leave JButton references.
      // Leave Frame reference.
      // Leave JTextField references.
   }
   
   public JButton getAddNewButton()
   {
      return addNewButton;
   }
   
   public JButton getModifyButton()
   {
      return modifyButton;
   }
   
   public JButton getCancelButton()
   {
      return cancelButton;
   }
   
   public SecurityMasterFrame getParentFrame()
   {
      return parentFrame;
   }
   
   public void setParentFrame(SecurityMasterFrame p)
   {
      this.parentFrame = p;
   }
   
   public void setTableRowIndex(int idx)
   {
      this.tableRowIndex = idx;
   }
   
   public JTextField getSymbolTF()
   {
      return symbolTF;
   }
   
   /**
    * Surrounding blanks are dropped, so "  ABC " is returned as "ABC".
    */
   public String getSymbol()
   {
      return symbolTF.getText().trim();
   }
   
   /**
    * sym must not be null because trim is called on it; clear passes "" to empty the field.
    */
   public void setSymbol(String sym)
   {
      symbolTF.setText(sym.trim());
   }
   
   public JTextField getNameTF()
   {
      return nameTF;
   }

   /**
    * This overrides Component.getName, so any caller that asks this dialog for its name gets the
    * trimmed security name text instead of a component name.
    */
   @Override
   public String getName()
   {
      return nameTF.getText().trim();
   }
   
   @Override
   public void setName(String nm)
   {
      nameTF.setText(nm.trim());
   }

   /**
    * A BigDecimal value is returned unchanged; any other Number goes through double, so a Long 100
    * becomes 100.0. An empty field or a value of another type gives null.
    */
   public BigDecimal getLot()
   {
      Object obj = lotTF.getValue();
      BigDecimal rv;
      if (obj instanceof BigDecimal)
      {
         rv = (BigDecimal)obj;
      }
      else if (obj instanceof Number)
      {
         Number nmb = (Number)obj;
         rv = BigDecimal.valueOf(nmb.doubleValue());
      }
      else
      {
         rv = null;
      }
      return rv;
   }
   
   /**
    * A null argument empties the field; clear relies on this.
    */
   public void setLot(Long l)
   {
      lotTF.setValue(l);
   }
   
   /**
    * The conversion is the same as getLot: BigDecimal kept, other numbers via double, anything
    * else null.
    */
   public BigDecimal getPrice()
   {
      Object obj = priceTF.getValue();
      BigDecimal rv;
      if (obj instanceof BigDecimal)
      {
         rv = (BigDecimal)obj;
      }
      else if (obj instanceof Number)
      {
         Number nmb = (Number)obj;
         rv = BigDecimal.valueOf(nmb.doubleValue());
      }
      else
      {
         rv = null;
      }
      return rv;
   }
   
   public void setPrice(BigDecimal bd)
   {
      priceTF.setValue(bd);
   }
   
   public void setAsOfDate(Date dt)
   {
      asOfDateTF.setValue(dt);
   }

   /**
    * sec and its symbol and name must be non-null, since both setters trim their argument.
    */
   public void copyValues(Security sec)
   {
      setSymbol(sec.getSymbol());
      setName(sec.getName());
      setLot(sec.getLot());
      setPrice(sec.getPrice());
      setAsOfDate(sec.getAsOfDate());
   }
   
   /**
    * Builds a five-row, two-column grid: each label sits right-aligned in column 0 and its field
    * left-aligned in column 1. Column 1 has weightx 1.0, so it takes any extra width. Label texts
    * come from titlesBundle.
    */
   @SuppressWarnings({"all"})
   private JPanel createCenterPanel()
   {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = insets;
      
      // The fields are created here, so getters and setters only work after init has called this
      // method.
      symbolTF = new JTextField(SYMBOL_FIELD_LEN);
      symbolTF.setHorizontalAlignment(JTextField.LEFT);
      JLabel symbolLbl = new JLabel(Rebalancer.titlesBundle.getString("symbol"));
      symbolLbl.setLabelFor(symbolTF);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_END;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(symbolLbl, gbc);
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_START;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      panel.add(symbolTF, gbc);
      
      nameTF = new JTextField(SEC_NAME_FIELD_LEN);
      nameTF.setHorizontalAlignment(JTextField.LEFT);
      JLabel secNameLbl = new JLabel(Rebalancer.titlesBundle.getString("secName"));
      secNameLbl.setLabelFor(nameTF);
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_END;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(secNameLbl, gbc);
      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_START;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      panel.add(nameTF, gbc);
      
      // LOT_SCALE is passed as the decimal-scale argument of the lot field.
      lotTF = new DecimalTextField(LOT_SCALE,LOT_FIELD_LEN);
      lotTF.setHorizontalAlignment(JTextField.RIGHT);
      JLabel lotLbl = new JLabel(Rebalancer.titlesBundle.getString("lot"));
      lotLbl.setLabelFor(lotTF);
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_END;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(lotLbl, gbc);
      gbc.gridx = 1;
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_START;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      panel.add(lotTF, gbc);
      
      priceTF = new DecimalTextField(MARKET_PRICE_SCALE,PRICE_FIELD_LEN);
      priceTF.setHorizontalAlignment(JTextField.RIGHT);
      JLabel priceLbl = new JLabel(Rebalancer.titlesBundle.getString("price"));
      priceLbl.setLabelFor(priceTF);
      gbc.gridx = 0;
      gbc.gridy = 3;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_END;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(priceLbl, gbc);
      gbc.gridx = 1;
      gbc.gridy = 3;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_START;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      panel.add(priceTF, gbc);
      
      // Dates are typed and shown as a four-digit year, month and day separated by slashes.
      asOfDateTF = new DateTextField("yyyy/MM/dd");
      asOfDateTF.setColumns(DATE_FIELD_LEN);
      asOfDateTF.setHorizontalAlignment(JTextField.RIGHT);
      JLabel dateLbl = new JLabel(Rebalancer.titlesBundle.getString("asOfDate"));
      dateLbl.setLabelFor(asOfDateTF);
      gbc.gridx = 0;
      gbc.gridy = 4;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_END;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(dateLbl, gbc);
      gbc.gridx = 1;
      gbc.gridy = 4;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.LINE_START;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      panel.add(asOfDateTF, gbc);

      return panel;
   }
   
   /**
    * Only Cancel starts enabled; the setup methods decide whether Add New or Modify is enabled.
    * All three buttons send their events to actionPerformed on this dialog.
    */
   private JPanel createSouthPanel()
   {
      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout());
      
      addNewButton = new JButton(Rebalancer.labelsBundle.getString("addNew"));
      // Mnemonics make Alt+N, Alt+M and Alt+C press the three buttons.
      addNewButton.setMnemonic(KeyEvent.VK_N);
      addNewButton.addActionListener(this);
      addNewButton.setEnabled(false);
      panel.add(addNewButton);
      
      modifyButton = new JButton(Rebalancer.labelsBundle.getString("modify"));
      modifyButton.setMnemonic(KeyEvent.VK_M);
      modifyButton.addActionListener(this);
      modifyButton.setEnabled(false);
      panel.add(modifyButton);
      
      cancelButton = new JButton(Rebalancer.labelsBundle.getString("cancel"));
      cancelButton.setMnemonic(KeyEvent.VK_C);
      cancelButton.addActionListener(this);
      cancelButton.setEnabled(true);
      panel.add(cancelButton);
      
      return panel;
   }
   
   /**
    * The center panel holds the entry grid and the south panel holds the buttons; call this once
    * after construction and before any setup method.
    */
   @SuppressWarnings({"all"})
   public void init()
   {
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(createCenterPanel(), BorderLayout.CENTER);
      contentPane.add(createSouthPanel(), BorderLayout.SOUTH);
   }

   public void term()
   {
   }

   /**
    * Each field is reset: the two text fields to empty and the three formatted fields to null.
    */
   public void clear()
   {
      setSymbol("");
      setName("");
      setLot(null);
      setPrice(null);
      setAsOfDate(null);
   }
   
   /**
    * The symbol is editable only in this mode. The focus request comes before setVisible because
    * the modal show blocks until a button hides the dialog.
    */
   public void setupForAddNew()
   {
      clear();
      symbolTF.setEditable(true);
      addNewButton.setEnabled(true);
      modifyButton.setEnabled(false);
      cancelButton.setEnabled(true);
      symbolTF.requestFocusInWindow();
      setVisible(true);
   }
   
   /**
    * modelIdx must index getSecurityArrayList in the same order as the table rows, because it is
    * later used for both. The symbol field is made read-only, so the modify branch writes back the
    * same symbol it loaded.
    */
   public void setupForModify(int modelIdx, Security sec)
   {
      setTableRowIndex(modelIdx);
      copyValues(sec);
      symbolTF.setEditable(false);
      addNewButton.setEnabled(false);
      modifyButton.setEnabled(true);
      cancelButton.setEnabled(true);
      nameTF.requestFocusInWindow();
      setVisible(true);
   }
   
   @Override
   public void actionPerformed(ActionEvent evt)
   {
      Logger.logger.debug(String.format("actionPerformed(%s).", evt));
      
      Object source = evt.getSource();
      
      // Buttons are matched by identity with the event source.
      if(source == addNewButton) // Add New button.
      {
         String sym = symbolTF.getText().trim();
         String nm = nameTF.getText().trim();
         Long lot;
         Object obj = lotTF.getValue();
         // A Long is kept, other numbers are truncated by longValue, so 12.7 becomes 12, and any
         // other value gives a null lot.
         if (obj instanceof Long)
         {
            lot = (Long)obj;
         }
         else if (obj instanceof Number)
         {
            Number nmb = (Number)obj;
            lot = nmb.longValue();
         }
         else
         {
            lot = null;
         }

         BigDecimal price;
         obj = priceTF.getValue();
         // A BigDecimal is kept at its own scale. Other numbers are rounded half-even to two
         // places: 12.345 becomes 12.34 and 12.355 becomes 12.36.
         if (obj instanceof BigDecimal)
         {
            price = (BigDecimal)obj;
         }
         else if (obj instanceof Number)
         {
            Number nmb = (Number)obj;
            price = BigDecimal.valueOf(nmb.doubleValue());
            price = price.setScale(2, BigDecimal.ROUND_HALF_EVEN);
         }
         else
         {
            price = null;
         }

         FormattedDate asOfDate;
         obj = asOfDateTF.getValue();
         // Only a Date value is wrapped in a FormattedDate; anything else leaves the as-of date
         // null.
         if (obj instanceof Date)
         {
            asOfDate = new FormattedDate((Date)obj);
         }
         else
         {
            asOfDate = null;
         }
         
         // Rebalancer.today is passed as the first constructor argument, ahead of the as-of date.
         Security security =
            new Security(Rebalancer.today, asOfDate, sym, nm, lot, price);
         Securities securities = parentFrame.getSecurities();
         ArrayList<Security> securityList = securities.getSecurityArrayList();
         @SuppressWarnings({"unchecked"})
         Security[] array = new Security[0];
         // The list is copied into an array for Arrays.binarySearch, which needs the list sorted
         // in the order Security instances compare; otherwise the index is undefined.
         array = securityList.toArray(array);
         int idx = Arrays.binarySearch(array, security);
         // A non-negative index means an existing Security compares equal to the new one, and no
         // insert is made.
         if (idx >= 0)
         {
            // Duplicate symbol.  Add not allowed.
            String title = Rebalancer.messagesBundle.getString("duplicateSymbolTitle");
            String msgPtn = Rebalancer.messagesBundle.getString("duplicateSymbolMsg");
            // DEFAULT_OPTION shows a single button, and the returned choice is ignored; the format
            // pattern receives the symbol.
            JOptionPane.showConfirmDialog(this, String.format(msgPtn,sym),
               title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
            // Keeps the dialog up with the typed values so the user can change the symbol and try
            // again.
            setVisible(true);
         }
         else
         {
            // Insert new Security data into array and map.
            int insertionPoint = -idx-1;
            // The list and the map both receive the new Security, so later lookups through either
            // one find it.
            securities.addSecurityToArray(security, insertionPoint);
            securities.addSecurityToMap(security);
            // Set the dialog box visibility to false.
            setVisible(false);
            // This call lets the security master table know new data has been added.
            AbstractTableModel tableModel =
               (AbstractTableModel)parentFrame.getSecurityMasterTable().getModel();
            // The list position is passed as the table row, so the model's rows must follow list
            // order one to one.
            tableModel.fireTableRowsInserted(insertionPoint, insertionPoint);
         }
      }
      else if(source == modifyButton) // Modify button.
      {
         // This branch repeats the same conversions as the add branch: lot truncated to a Long,
         // price rounded to two places, date wrapped or null.
         String sym = symbolTF.getText().trim();
         String nm = nameTF.getText().trim();
         Long lot;
         Object obj = lotTF.getValue();
         if (obj instanceof Long)
         {
            lot = (Long)obj;
         }
         else if (obj instanceof Number)
         {
            Number nmb = (Number)obj;
            lot = nmb.longValue();
         }
         else
         {
            lot = null;
         }

         BigDecimal price;
         obj = priceTF.getValue();
         if (obj instanceof BigDecimal)
         {
            price = (BigDecimal)obj;
         }
         else if (obj instanceof Number)
         {
            Number nmb = (Number)obj;
            price = BigDecimal.valueOf(nmb.doubleValue());
            price = price.setScale(2, BigDecimal.ROUND_HALF_EVEN);
         }
         else
         {
            price = null;
         }

         FormattedDate asOfDate;
         obj = asOfDateTF.getValue();
         // Any Date is kept as a FormattedDate; any other value leaves the as-of date null.
         if (obj instanceof Date)
         {
            asOfDate = new FormattedDate((Date)obj);
         }
         else
         {
            asOfDate = null;
         }
         
         // Update the corresponding security data.
         Security security =
            parentFrame.getSecurities().getSecurityArrayList().get(tableRowIndex);
         security.setSymbol(sym);
         security.setName(nm);
         security.setLot(lot);
         security.setPrice(price);
         security.setAsOfDate(asOfDate);
         // Set the dialog box visibility to false.
         setVisible(false);
         // This call lets the security master table know data has changed.
         AbstractTableModel tableModel =
            (AbstractTableModel)parentFrame.getSecurityMasterTable().getModel();
         // Only the edited row is repainted, using the same index that was used to fetch it from
         // the list.
         tableModel.fireTableRowsUpdated(tableRowIndex, tableRowIndex);
      }
      else if (source == cancelButton)
      {
         // Cancel changes no security data; clearing first means the next add starts from empty
         // fields.
         clear();
         setVisible(false);
      }
      else
      {
         // Any other source is only logged as a warning, using its class name.
         Logger.logger.warn(String.format("Unexpected event source. %s",
            source.getClass().getSimpleName()));
      }
   }
}
