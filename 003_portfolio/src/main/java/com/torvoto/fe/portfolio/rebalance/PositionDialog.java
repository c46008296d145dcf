/*
 * Modal Swing dialog that either adds a new long or short position to a position table or changes
 * the quantity and book price of the selected row. The caller sets the parent frame and
 * securities, calls init once to build the widgets, then calls setupForAddNew or setupForModify.
 * Each setup method fills the fields, enables one of the two action buttons and shows the dialog.
 * A single actionPerformed handles every button and the Enter key in the symbol field. Adding
 * checks the symbol against the portfolio's securities, builds the position, inserts it at its
 * sorted place in the table's list and notifies the table model; modifying writes back to the
 * model row remembered at setup. Pressing Enter in the symbol field or leaving it looks up the
 * security's name.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.LongPosition;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.fe.portfolio.ShortPosition;
import com.torvoto.fe.portfolio.rebalance.component.DecimalTextField;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * The dialog is its own listener: it registers itself on its buttons and on the symbol field, so
 * every event goes through actionPerformed or the focus methods below. RebalancerConstants
 * supplies the field widths and decimal scales used when the fields are built.
 */
public class PositionDialog extends JDialog implements ActionListener, FocusListener, RebalancerConstants {

    private static final long serialVersionUID = 8963933449978954253L;

    /**
     * One padding value shared by every grid cell, giving five pixels on each side of each label
     * and field.
     */
    private static final Insets insets = new Insets(5, 5, 5, 5);

    /**
     * Gives the add handler the portfolio whose securities validate the symbol, and has its
     * summary panel refreshed after a position is inserted.
     */
    private PortfolioFrame parentFrame;
    /**
     * Chooses whether the add handler builds a LongPosition or a ShortPosition; it is set by both
     * setup methods.
     */
    private PositionType positionType;
    private PositionTable positionTable;
    /**
     * Model row (not view row) of the position being modified; setupForModify sets it and the
     * modify handler reads it.
     */
    private int tableRowIndex;

    private JTextField symbolTF;
    private JTextField nameTF;
    private DecimalTextField quantityTF;
    private DecimalTextField bookPriceTF;

    private JButton addNewButton;
    private JButton modifyButton;
    private JButton cancelButton;

    private JPanel centerPanel;

    /**
     * Used only by updateNameTF for the name lookup, so it must be set before the symbol field can
     * fire an action or lose focus.
     */
    private Securities securities;

    public PositionDialog(Frame owner, String title) {
        // Passing true makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is hidden again.
        super(owner, title, true); // modal
    }

    /**
     * @return the parentFrame
     */
    public PortfolioFrame getParentFrame() {
        return parentFrame;
    }

    /**
     * @param p the parentFrame to set
     */
    public void setParentFrame(PortfolioFrame p) {
        parentFrame=p;
    }

    public void setSecurities(Securities secs) {
        securities=secs;
    }
    /**
     * @return the positionType
     */
    public PositionType getPositionType() {
        return positionType;
    }

    /**
     * @param t the positionType to set
     */
    public void setPositionType(PositionType t) {
        positionType = t;
    }

    /**
     * @return the positionTable
     */
    public PositionTable getPositionTable() {
        return positionTable;
    }

    /**
     * @param tbl the positionTable to set
     */
    public void setPositionTable(PositionTable tbl) {
        positionTable = tbl;
    }

    public void setTableRowIndex(int i) {
        tableRowIndex = i;
    }

    /**
     * @return the addNewButton
     */
    public JButton getAddNewButton() {
        return addNewButton;
    }

    /**
     * @return the modifyButton
     */
    public JButton getModifyButton() {
        return modifyButton;
    }

    /**
     * Builds a two-column grid with labels in column 0 and fields in column 1, one row per field.
     * The shared constraints object is reused, so every property is set again before each add.
     * Labels are right-aligned and get no extra width; fields fill horizontally with weightx 1.0,
     * so any extra dialog width goes to the fields.
     */
    private JPanel createCenterPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = insets;
        symbolTF = new JTextField(SYMBOL_FIELD_LEN);
        symbolTF.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel symbolLbl = new JLabel(Rebalancer.titlesBundle.getString("symbol"));
        // Both listeners lead to updateNameTF: the action fires on Enter and the focus listener
        // fires when the field is left.
        symbolTF.addActionListener(this);
        symbolTF.addFocusListener(this);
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
        gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(symbolTF, gbc);
        nameTF = new JTextField(SEC_NAME_FIELD_LEN);
        nameTF.setHorizontalAlignment(SwingConstants.LEFT);
        // The name is display only and is filled by the lookup; making it non-focusable also makes
        // Tab skip it.
        nameTF.setEditable(false);
        nameTF.setFocusable(false);
        JLabel nameLbl = new JLabel(Rebalancer.titlesBundle.getString("secName"));
        nameLbl.setLabelFor(nameTF);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(nameLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(nameTF, gbc);
        // The quantity field takes its decimal scale from the constants; its value is later read
        // back as an Object and converted in the getters and handlers.
        quantityTF = new DecimalTextField(QUANTITY_INTEGRAL_SCALE, QUANTITY_FIELD_LEN);
        quantityTF.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel quantityLbl = new JLabel(Rebalancer.titlesBundle.getString("quantity"));
        quantityLbl.setLabelFor(quantityTF);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(quantityLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(quantityTF, gbc);
        bookPriceTF = new DecimalTextField(BOOK_PRICE_SCALE, PRICE_FIELD_LEN);
        bookPriceTF.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel bookPriceLbl = new JLabel(Rebalancer.titlesBundle.getString("bookPrice"));
        bookPriceLbl.setLabelFor(bookPriceTF);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(bookPriceLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(bookPriceTF, gbc);
        return panel;
    }

    /**
     * Add and modify start disabled; each setup method enables just the one that matches its mode.
     * Cancel is always enabled. Each button has a keyboard mnemonic: N, M and C.
     */
    private JPanel createSouthPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout());
        addNewButton = new JButton(Rebalancer.labelsBundle.getString("addNew"));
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
     * Must run once before any setter, getter or setup method, since it creates the fields and the
     * centre panel that those methods use.
     */
    public void init() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        centerPanel = createCenterPanel();
        contentPane.add(centerPanel, BorderLayout.CENTER);
        contentPane.add(createSouthPanel(), BorderLayout.SOUTH);

    }

    public void term() {

    }

    public String getSymbol() {
        // The text is trimmed, so a symbol typed with spaces is returned without them.
        return symbolTF.getText().trim();
    }

    public void setSymbol(String sym) {
        // The argument must be non-null because it is trimmed before it is stored; clear passes an
        // empty string for this reason.
        symbolTF.setText(sym.trim());
    }

    public void setSecurityName(String nm) {
        nameTF.setText(nm.trim());
    }

    /**
     * A BigDecimal is returned as it is. Any other Number goes through its double value, so a Long
     * 100 becomes BigDecimal 100.0 with scale 1, because BigDecimal.valueOf(double) uses the
     * double's string form. Anything else, such as an empty field, gives null.
     */
    public BigDecimal getQuantity() {
        Object obj = quantityTF.getValue();
        BigDecimal rv;
        if (obj instanceof BigDecimal) {
            rv = (BigDecimal)obj;
        } else if (obj instanceof Number) {
            Number nmb = (Number)obj;
            rv = BigDecimal.valueOf(nmb.doubleValue());
        } else {
            rv = null;
        }
        return rv;
    }

    /**
     * A null argument is passed on and empties the field. A non-BigDecimal number is turned into a
     * BigDecimal via its double value before it is stored.
     */
    public void setQuantity(Number q) {
        if (q != null) {
            if (q instanceof BigDecimal) {
                quantityTF.setValue(q);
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
     * Unlike getQuantity, only a BigDecimal value counts; any other type, or no value, gives null.
     */
    public BigDecimal getBookPrice() {
        Object obj = bookPriceTF.getValue();
        BigDecimal rv;
        if (obj instanceof BigDecimal) {
            rv = (BigDecimal)obj;
        } else {
            rv = null;
        }
        return rv;
    }

    public void setBookPrice(BigDecimal bd) {
        bookPriceTF.setValue(bd);
    }

    /**
     * Fills the fields from an existing position. Its symbol and security name must be non-null
     * because both setters trim them.
     */
    public void copyValues(Position pos) {
        // Position
        setSymbol(pos.getSymbol());
        setSecurityName(pos.getSecurityName());
        setQuantity(pos.getQuantity());
        setBookPrice(pos.getBookPrice());
    }

    public void clear() {
        setSymbol("");
        setSecurityName("");
        setQuantity(null);
        setBookPrice(null);
    }

    /**
     * Only the centre panel with the fields is tinted; the button row keeps its default
     * background.
     */
    public void setBgColor(Color c) {
        centerPanel.setBackground(c);
    }

    /**
     * Every field and flag is set before setVisible(true), because that call blocks until the
     * dialog is hidden. The symbol is editable here because the add handler looks it up.
     */
    public void setupForAddNew(PositionType type, PositionTable table, String title, Color bgColor, Point location) {
        clear();
        setPositionType(type);
        setPositionTable(table);
        setTitle(Rebalancer.titlesBundle.getString(title));
        setBgColor(bgColor);
        setLocation(location);
        symbolTF.setEditable(true);
        symbolTF.requestFocusInWindow();
        addNewButton.setEnabled(true);
        modifyButton.setEnabled(false);
        setVisible(true);
    }

    /**
     * A row must be selected in the table. The view index is converted to a model index because
     * the table may be sorted, and the list is indexed by model row. The symbol is locked and
     * focus goes to quantity, since the modify handler changes only quantity and book price.
     */
    public void setupForModify(PositionType type, PositionTable table, String title, Color bgColor, Point location) {
        int viewIdx = table.getSelectedRow();
        int modelIdx = table.convertRowIndexToModel(viewIdx);
        ArrayList<Position> positions = table.getPositions();
        Position pos = positions.get(modelIdx);
        copyValues(pos);
        setPositionType(type);
        setPositionTable(table);
        setTableRowIndex(modelIdx);
        setTitle(Rebalancer.titlesBundle.getString(title));
        setBgColor(bgColor);
        setLocation(location);
        symbolTF.setEditable(false);
        quantityTF.requestFocusInWindow();
        addNewButton.setEnabled(false);
        modifyButton.setEnabled(true);
        setVisible(true);
    }

    protected void updateNameTF() {
        // update Name; the symbol is trimmed, as the add handler trims it, and an empty one is not
        // looked up.
        String sym = symbolTF.getText();
        String name;
        if (sym != null && !sym.trim().isEmpty()) {
            Security sec = securities.getSecurity(sym.trim());
            if (sec != null) {
                name = sec.getName();
            } else {
                String title = Rebalancer.messagesBundle.getString("symbolNotFoundTitle");
                String msgPtn = Rebalancer.messagesBundle.getString("symbolNotFoundMsg");
                // The warning shows the symbol text as typed, before trimming.
                JOptionPane.showConfirmDialog(this, String.format(msgPtn, sym), title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                name = "";
            }
        } else {
            name = "";
        }
        nameTF.setText(name);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Logger.logger.debug(String.format("actionPerformed(%s).", evt));
        Object source = evt.getSource();
        if (source == addNewButton) {
            // The add path looks up the symbol in the parent frame's portfolio securities, not in
            // the securities field used by updateNameTF.
            String sym = symbolTF.getText().trim();
            Securities securities = parentFrame.getPortfolio().getSecurities();
            Security security = securities.getSecurity(sym);
            if (security != null) {
                // A blank or unparsed quantity is refused with a warning and an early return, so
                // nothing is added and the dialog stays open.
                Object qtyVal = quantityTF.getValue();
                BigDecimal qty;
                if (qtyVal instanceof BigDecimal) {
                    qty = (BigDecimal)qtyVal;
                } else if (qtyVal instanceof Number) {
                    Number nmb = (Number)qtyVal;
                    qty = BigDecimal.valueOf(nmb.doubleValue());
                } else {
                    String title = Rebalancer.messagesBundle.getString("invalidQuantityTitle");
                    String msgPtn = Rebalancer.messagesBundle.getString("invalidQuantityMsg");
                    JOptionPane.showConfirmDialog(this, String.format(msgPtn, qtyVal), title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                    setVisible(true);
                    return;
                }
                Object bpVal = bookPriceTF.getValue();
                BigDecimal bookPrice;
                if (bpVal instanceof BigDecimal) {
                    bookPrice = (BigDecimal)bpVal;
                } else if (bpVal instanceof Number) {
                    Number nmb = (Number)bpVal;
                    bookPrice = BigDecimal.valueOf(nmb.doubleValue());
                } else {
                    String title = Rebalancer.messagesBundle.getString("invalidBookPriceTitle");
                    String msgPtn = Rebalancer.messagesBundle.getString("invalidBookPriceMsg");
                    JOptionPane.showConfirmDialog(this, String.format(msgPtn, bpVal), title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                    setVisible(true);
                    return;
                }
                String name = security.getName();
                BigDecimal marketPrice = security.getPrice();
                FormattedDate asOfDate = security.getAsOfDate();
                Position pos;
                // Both kinds of position get today's date as record date, the security's as-of
                // date, and a target rate of zero; any other type is logged and dropped.
                switch(positionType) {
                    case LONG:
                        pos = new LongPosition(sym, name, qty, bookPrice, marketPrice);
                        pos.setRecDate(Rebalancer.today);
                        pos.setAsOfDate(asOfDate);
                        pos.setTargetRate(BigDecimal.ZERO);
                        break;
                    case SHORT:
                        pos = new ShortPosition(sym, name, qty, bookPrice, marketPrice);
                        pos.setRecDate(Rebalancer.today);
                        pos.setAsOfDate(asOfDate);
                        pos.setTargetRate(BigDecimal.ZERO);
                        break;
                    default:
                        Logger.logger.warn(String.format("Unexpected position type %s", positionType));
                        return;
                }
                Position[] array = new Position[0];
                // Arrays.binarySearch needs the list to be sorted already in Position's natural
                // order; inserting at the returned point keeps that order for the next add. A
                // result of zero or more means a position that compares equal is already there.
                array = positionTable.getPositions().toArray(array);
                int idx = Arrays.binarySearch(array, pos);
                if (idx >= 0) {
                    String title = Rebalancer.messagesBundle.getString("duplicatePositionTitle");
                    String msgPtn = Rebalancer.messagesBundle.getString("duplicatePositionMsg");
                    JOptionPane.showConfirmDialog(this, String.format(msgPtn, pos.getSymbol()), title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                    setVisible(true);
                } else {
                    // returned idx=-insertion_point-1
                    int insertionPoint = -idx-1;
                    // locate the insertPoint modelIdx
                    positionTable.getPositions().add(insertionPoint, pos);
                    // The list is changed before the model event fires, so the table reads the new
                    // row when it handles fireTableRowsInserted.
                    setVisible(false);
                    // inform the table model
                    AbstractTableModel tableModel = (AbstractTableModel) positionTable.getModel();
                    tableModel.fireTableRowsInserted(insertionPoint, insertionPoint);
                    // update the parent frame
                    parentFrame.refreshSummaryPanel();
                }
            } else {
                String title = Rebalancer.messagesBundle.getString("symbolNotFoundTitle");
                String msgPtn = Rebalancer.messagesBundle.getString("symbolNotFoundMsg");
                JOptionPane.showConfirmDialog(this, String.format(msgPtn, sym), title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                setVisible(true);
            }
        } else if (source == modifyButton) {
            // quantity
            Object obj = quantityTF.getValue();
            BigDecimal qty;
            if (obj instanceof BigDecimal) {
                qty = (BigDecimal)obj;
            } else if (obj instanceof Long) {
                Long l=(Long)obj;
                qty = BigDecimal.valueOf(l.longValue());
            } else if (obj instanceof Number) {
                Number nmb = (Number)obj;
                qty = BigDecimal.valueOf(nmb.doubleValue());
            } else {
                qty = null;
            }
            // bookPrice
            obj = bookPriceTF.getValue();
            BigDecimal price;
            if (obj instanceof BigDecimal) {
                price = (BigDecimal)obj;
            } else if (obj instanceof Number) {
                Number nmb = (Number)obj;
                price = BigDecimal.valueOf(nmb.doubleValue());
            } else {
                price = null;
            }
            // A blank quantity or book price is refused as in the add handler, and the dialog stays.
            if (qty == null || price == null) {
                String key = (qty == null) ? "invalidQuantity" : "invalidBookPrice";
                String msgPtn = Rebalancer.messagesBundle.getString(key + "Msg");
                // The quantity is checked first, so if both fields are blank only the quantity
                // warning is shown.
                JOptionPane.showConfirmDialog(this, String.format(msgPtn, (qty == null) ? quantityTF.getValue() : bookPriceTF.getValue()), Rebalancer.messagesBundle.getString(key + "Title"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                return;
            }
            // where we've got quantity and bookprice
            ArrayList<Position> positions = positionTable.getPositions();
            // The remembered model index is checked against the list size before the row is
            // touched.
            if (positions!=null&&positions.size()>tableRowIndex) {
                Position pos = positions.get(tableRowIndex);
                // Only the whole-number part of the quantity is stored: 12.75 becomes 12. The book
                // price is stored as entered.
                pos.setQuantity(BigDecimal.valueOf(qty.longValue()));
                pos.setBookPrice(price);
            }
            setVisible(false);
            // inform the table model
            AbstractTableModel tableModel = (AbstractTableModel) positionTable.getModel();
            // Tells the table that this one model row changed, so the view repaints it with the
            // new values.
            tableModel.fireTableRowsUpdated(tableRowIndex, tableRowIndex);

        } else if (source == cancelButton) {
            // Cancel empties all fields before hiding, so the next setup starts from blank fields.
            clear();
            setVisible(false);
        } else if (source == symbolTF) {
            // update Name
            updateNameTF();
        } else {
            Logger.logger.warn(String.format("Unexpected event source. %s", source));
        }

    }

    @Override
    public void focusGained(FocusEvent evt) {
        Logger.logger.debug(String.format("focusGained(%s).", evt));
    }

    @Override
    public void focusLost(FocusEvent evt) {
        Logger.logger.debug(String.format("focusLost(%s).", evt));
        // The lookup runs only while the dialog is shown, so focus lost during hiding, for example
        // after Cancel, neither looks the symbol up nor shows a warning.
        if (isVisible()) {
            Object source = evt.getSource();
            if (source == symbolTF) {
                updateNameTF();
            } else {
                Logger.logger.debug(String.format("Unexpected FocusEvent source=%s.", source));
            }
        }
    }

}
