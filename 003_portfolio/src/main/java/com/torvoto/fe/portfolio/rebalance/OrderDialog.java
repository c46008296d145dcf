/*
 * A dialog for entering one order (buy/sell indicator, symbol, quantity, assumed price) and
 * writing it into the order list held by an OrderTable. setupForAddNew blanks the fields and
 * unlocks the indicator and symbol. setupForModify copies the selected row's Order into the
 * fields, locks those two, and remembers its model row index. actionPerformed then either checks
 * the input and inserts a new Order at its sorted place, or updates the remembered Order in place;
 * either way it hides the dialog and fires a table-model event so the table redraws. Enter or
 * focus loss in the symbol field looks up the security and fills the read-only name field.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.Order;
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
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class OrderDialog extends TradeDialog {

    private static final long serialVersionUID = 8321384538419420455L;

    /**
     * The add handler casts this combo's selection straight to BuySellIndicator; the modify
     * handler reads it through getBuySell.
     */
    protected JComboBox<BuySellIndicator> buySellCB;
    private JTextField symbolTF;
    private JTextField nameTF;
    private DecimalTextField quantityTF;
    private DecimalTextField priceTF;
    /**
     * The handlers change this table's getOrders list directly and then notify its model, so the
     * list and the model must describe the same rows.
     */
    private OrderTable orderTable;
    /**
     * Model index, not view index, of the order being modified; only setupForModify sets it, and
     * the modify handler reads it.
     */
    private int tableRowIndex;

    /**
     * The third argument, true, is passed on unchanged to the TradeDialog constructor.
     */
    public OrderDialog(Frame owner, String title) {
        super(owner, title, true);
    }

    public OrderTable getOrderTable() {
        return orderTable;
    }

    public void setOrderTable(OrderTable tbl) {
        this.orderTable = tbl;
    }

    public void setTableRowIndex(int i) {
        this.tableRowIndex = i;
    }

    /**
     * Builds a two-column GridBag form with rows 0 to 4: buy/sell, symbol, name, quantity, price.
     * Labels sit in column 0, right-aligned, with weightx 0. Editors sit in column 1, fill
     * horizontally and take all extra width through weightx 1.0. Each block resets every
     * constraint because one gbc object is reused.
     */
    private JPanel createCenterPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = insets;

        // Buy/Sell
        this.buySellCBModel = new BuySellCBModel();
        this.buySellCB = new JComboBox<BuySellIndicator>(this.buySellCBModel);
        JLabel buySellLbl = new JLabel(Rebalancer.titlesBundle.getString("buySell"));
        buySellLbl.setLabelFor(this.buySellCB);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(buySellLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(this.buySellCB, gbc);

        // Symbol 
        this.symbolTF = new JTextField(SYMBOL_FIELD_LEN);
        this.symbolTF.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel symbolLbl = new JLabel(Rebalancer.titlesBundle.getString("symbol"));
        // Both Enter and focus loss come back to this dialog, and both lead to updateNameTF.
        symbolTF.addActionListener(this);
        symbolTF.addFocusListener(this);
        symbolLbl.setLabelFor(symbolTF);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(symbolLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(symbolTF, gbc);

        // Name
        this.nameTF = new JTextField(SEC_NAME_FIELD_LEN);
        this.nameTF.setHorizontalAlignment(SwingConstants.LEFT);
        // Display only: it cannot be edited and cannot take focus, so Tab skips it and only the
        // symbol lookup writes it.
        this.nameTF.setEditable(false);
        this.nameTF.setFocusable(false);
        JLabel nameLbl = new JLabel(Rebalancer.titlesBundle.getString("secName"));
        nameLbl.setLabelFor(this.nameTF);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(nameLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(this.nameTF, gbc);

        // Quantity
        this.quantityTF = new DecimalTextField(QUANTITY_FLOATING_SCALE, QUANTITY_FIELD_LEN);
        this.quantityTF.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel quantityLbl = new JLabel(Rebalancer.titlesBundle.getString("quantity"));
        quantityLbl.setLabelFor(this.quantityTF);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(quantityLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(this.quantityTF, gbc);

        // Assumed Price 
        this.priceTF = new DecimalTextField(MARKET_PRICE_SCALE, PRICE_FIELD_LEN);
        this.priceTF.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel priceLbl = new JLabel(Rebalancer.titlesBundle.getString("assumedPrice"));
        priceLbl.setLabelFor(this.priceTF);
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(priceLbl, gbc);
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(this.priceTF, gbc);

        return (panel);
    }

    @Override
    public void init() {
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        this.centerPanel = this.createCenterPanel();
        contentPane.add(this.centerPanel, BorderLayout.CENTER);

        contentPane.add(this.createSouthPanel(), BorderLayout.SOUTH);
    }

    @Override
    public void term() {
    }

    /**
     * Returns null when nothing is selected, as after clear, or when the selection is not a
     * BuySellIndicator.
     */
    public BuySellIndicator getBuySell() {
        BuySellIndicator rv;

        Object obj = this.buySellCB.getSelectedItem();
        if (obj instanceof BuySellIndicator) {
            rv = (BuySellIndicator) obj;
        } else {
            rv = null;
        }

        return (rv);
    }
    
    public void setBuySell(BuySellIndicator i) {
        this.buySellCB.setSelectedItem(i);
    }

    public String getSymbol() {
        return (this.symbolTF.getText().trim());
    }

    /**
     * The argument must not be null, since it is trimmed; clear passes an empty string.
     */
    public void setSymbol(String sym) {
        this.symbolTF.setText(sym.trim());
    }

    public void setSecurityName(String nm) {
        this.nameTF.setText(nm.trim());
    }

    /**
     * Turns whatever the field holds into a BigDecimal. A Long converts exactly through
     * valueOf(long). Any other Number goes through its double, so an Integer 3 becomes 3.0, with
     * scale 1. Anything else, including an empty field, gives null, which both button handlers
     * refuse as an invalid quantity.
     */
    public BigDecimal getQuantity() {
        BigDecimal rv;

        Object obj = this.quantityTF.getValue();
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

        return (rv);
    }

    /**
     * Mirrors getQuantity: Long and other Numbers become a BigDecimal before reaching the field.
     * Null is passed through unchanged, which is how clear blanks the field.
     */
    public void setQuantity(Number q) {
        if (null != q) {
            if (q instanceof BigDecimal) {
                this.quantityTF.setValue(q);
            } else if (q instanceof Long) {
                Long l = (Long) q;
                BigDecimal bd = BigDecimal.valueOf(l.longValue());
                this.quantityTF.setValue(bd);
            } else if (q instanceof Number) {
                BigDecimal bd = BigDecimal.valueOf(q.doubleValue());
                this.quantityTF.setValue(bd);
            } else {
                this.quantityTF.setValue(q);
            }
        } else {
            this.quantityTF.setValue(q);
        }
    }

    /**
     * Same conversion as getQuantity, applied to the price field; null means the price is missing
     * or not a number.
     */
    public BigDecimal getPrice() {
        BigDecimal rv;

        Object obj = this.priceTF.getValue();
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

        return (rv);
    }

    /**
     * Same conversion as setQuantity; null blanks the price field.
     */
    public void setPrice(Number p) {
        if (null != p) {
            if (p instanceof BigDecimal) {
                this.priceTF.setValue(p);
            } else if (p instanceof Long) {
                Long l = (Long) p;
                BigDecimal bd = BigDecimal.valueOf(l.longValue());
                this.priceTF.setValue(bd);
            } else if (p instanceof Number) {
                BigDecimal bd = BigDecimal.valueOf(p.doubleValue());
                this.priceTF.setValue(bd);
            } else {
                this.priceTF.setValue(p);
            }
        } else {
            this.priceTF.setValue(p);
        }
    }

    /**
     * ord must not be null, and its symbol and name must not be null, because the setters trim
     * them.
     */
    public void copyValues(Order ord) {
        this.setBuySell(ord.getBuySell());
        this.setSymbol(ord.getSymbol());
        this.setSecurityName(ord.getSecurityName());
        this.setQuantity(ord.getQuantity());
        this.setPrice(ord.getPrice());
    }

    /**
     * Resets the indicator to no selection, so getBuySell returns null until the user picks one.
     */
    public void clear() {
        this.setBuySell(null);
        this.setSymbol("");
        this.setSecurityName("");
        this.setQuantity(null);
        this.setPrice(null);
    }

    /**
     * The clear comes first so values left from an earlier modify do not carry into a new order.
     * The title argument is a resource-bundle key, not display text.
     */
    public void setupForAddNew(PositionType type, OrderTable table, String title, Color bgColor, Point location) {
        this.clear();

        this.setPositionType(type);
        this.setOrderTable(table);

        this.setTitle(Rebalancer.titlesBundle.getString(title));

        this.setBgColor(bgColor);
        this.setLocation(location);

        this.buySellCB.setEnabled(true);
        this.symbolTF.setEditable(true);

        this.addNewButton.setEnabled(true);
        this.modifyButton.setEnabled(false);

        // Focus is requested before the dialog is shown, so the indicator is the first field the
        // user meets.
        this.buySellCB.requestFocusInWindow();

        // Shown last, once the position type, table, buttons and field locks are all set for add
        // mode.
        this.setVisible(true);
    }

    /**
     * The selected view row is mapped to the model because the table may be sorted; view row 0 can
     * be model row 3, and getOrders is indexed by model row. A row must be selected: with none,
     * getSelectedRow gives -1 and the lookup fails.
     */
    public void setupForModify(PositionType type, OrderTable table, String title, Color bgColor, Point location) {
        int viewIdx = table.getSelectedRow();
        int modelIdx = table.convertRowIndexToModel(viewIdx);

        ArrayList<Order> orders = table.getOrders();
        Order ord = orders.get(modelIdx);
        this.copyValues(ord);

        this.setPositionType(type);
        this.setOrderTable(table);
        this.setTableRowIndex(modelIdx);

        this.setTitle(Rebalancer.titlesBundle.getString(title));

        this.setBgColor(bgColor);
        this.setLocation(location);

        // Indicator and symbol are locked because the modify handler never writes the symbol back,
        // and it writes back the indicator the locked combo still holds.
        this.buySellCB.setEnabled(false);
        this.symbolTF.setEditable(false);

        this.addNewButton.setEnabled(false);
        this.modifyButton.setEnabled(true);

        this.quantityTF.requestFocusInWindow();

        this.setVisible(true);
    }

    /**
     * Fills the name field from the inherited securities lookup. An unknown symbol shows a warning
     * and leaves the name blank.
     */
    protected void updateNameTF() {
        // The symbol is trimmed, as the add handler trims it, and an empty one is not looked up.
        String sym = this.symbolTF.getText();
        String name;

        if (null != sym && !sym.trim().isEmpty()) {
            Security sec = this.securities.getSecurity(sym.trim());
            if (null != sec) {
                name = sec.getName();
            } else {
                String title = Rebalancer.messagesBundle.getString("symbolNotFoundTitle");
                String msgPtn = Rebalancer.messagesBundle.getString("symbolNotFoundMsg");
                // A confirm dialog with DEFAULT_OPTION, used here as a single-button warning; its
                // return value is ignored.
                JOptionPane.showConfirmDialog(this,
                        String.format(msgPtn, sym),
                        title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                name = "";
            }
        } else {
            name = "";
        }

        this.nameTF.setText(name);
    }

    @Override
    public void focusGained(FocusEvent evt) {
        Logger.logger.debug(String.format("focusGained(%s).", evt));
    }

    @Override
    public void focusLost(FocusEvent evt) {
        Logger.logger.debug(String.format("focusLost(%s).", evt));

        // Lookups run only while the dialog is on screen, so focus changes while it hides or
        // closes do not trigger them.
        if (this.isVisible()) {
            Object source = evt.getSource();
            if (source == this.symbolTF) {
                this.updateNameTF();
            } else {
                Logger.logger.debug(String.format("Unexpected FocusEvent source=%s.", source));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Logger.logger.debug(String.format("actionPerformed(%s).", evt));

        Object source = evt.getSource();

        // Checks in this order: position type, indicator, indicator allowed for the position (LONG
        // takes BUY or SELL; SHORT takes SELL_SHORT or BUY_BACK), known symbol, quantity, price.
        // The first failure logs or warns and returns, leaving the dialog open and the table
        // untouched.
        if (source == this.addNewButton) {
            if (null == positionType) {
                Logger.logger.warn("Position type is null");
                return;
            }

            Object obj = this.buySellCB.getSelectedItem();
            BuySellIndicator buySell = (BuySellIndicator) obj;
            if (null == buySell) {
                Logger.logger.warn("Buy sell indicator is null");
                return;
            }
            switch (positionType) {
                case LONG:
                    switch (buySell) {
                        case SELL:
                        case BUY:
                            // Acceptable
                            break;
                        default:
                            Logger.logger.warn(String.format("Unexpected buySell %s", buySell));
                            return;
                    }
                    break;
                case SHORT:
                    switch (buySell) {
                        case BUY_BACK:
                        case SELL_SHORT:
                            // Acceptable
                            break;
                        default:
                            Logger.logger.warn(String.format("Unexpected buySell %s", buySell));
                            return;
                    }
                    break;
                default:
                    Logger.logger.warn(String.format("Unexpected positionType %s", positionType));
                    return;
            }

            String sym = this.symbolTF.getText().trim();
            // This lookup goes through parentFrame's Securities, while updateNameTF uses the
            // inherited securities field.
            Securities securities = this.parentFrame.getSecurities();
            Security security = securities.getSecurity(sym);
            if (null == security) {
                String title = Rebalancer.messagesBundle.getString("symbolNotFoundTitle");
                String msgPtn = Rebalancer.messagesBundle.getString("symbolNotFoundMsg");
                JOptionPane.showConfirmDialog(this,
                        String.format(msgPtn, sym),
                        title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                // Keeps the dialog on screen so the user can correct the symbol.
                this.setVisible(true);
                return;
            }

            BigDecimal qty = this.getQuantity();
            if (null == qty) {
                String title = Rebalancer.messagesBundle.getString("invalidQuantityTitle");
                String msgPtn = Rebalancer.messagesBundle.getString("invalidQuantityMsg");
                JOptionPane.showConfirmDialog(this,
                        String.format(msgPtn, this.quantityTF.getValue()),
                        title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                this.setVisible(true);
                return;
            }

            BigDecimal pr = this.getPrice();
            if (null == pr) {
                String title = Rebalancer.messagesBundle.getString("invalidPriceTitle");
                String msgPtn = Rebalancer.messagesBundle.getString("invalidPriceMsg");
                JOptionPane.showConfirmDialog(this,
                        String.format(msgPtn, this.priceTF.getValue()),
                        title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                this.setVisible(true);
                return;
            }
            
            String name = security.getName();

            // The new order is dated Rebalancer.today, and its name comes from the looked-up
            // security, not from the name field.
            Order ord = new Order(Rebalancer.today, sym, name, buySell, qty, pr);

            // Insert the new order to the correct position in the table
            Order[] array = new Order[0];
            array = this.orderTable.getOrders().toArray(array);
            // binarySearch relies on the list already being sorted by Order's natural ordering,
            // and inserting at the search result keeps it sorted. A miss returns minus the
            // insertion point minus one, so -3 gives 2. A match inserts at the found index, ahead
            // of the equal order.
            int idx = Arrays.binarySearch(array, ord);
            final int insertionPoint;
            if (idx >= 0) {
                insertionPoint = idx;
            } else {
                insertionPoint = -idx - 1;
            }
            // The index is a model index; where the row appears in the view depends on the table's
            // sorter.
            this.orderTable.getOrders().add(insertionPoint, ord);

            // The dialog is hidden before the event is fired; the event uses the same model index
            // as the insert, so the model reports exactly one new row.
            this.setVisible(false);
            AbstractTableModel tableModel = (AbstractTableModel) this.orderTable.getModel();
            tableModel.fireTableRowsInserted(insertionPoint, insertionPoint);
        } else if (source == this.modifyButton) {
            // The combo is disabled in modify mode, so this is the order's existing indicator,
            // unchanged.
            BuySellIndicator buySell = this.getBuySell();
            BigDecimal qty = this.getQuantity();
            BigDecimal pr = this.getPrice();
            // A blank quantity or price is refused as in the add handler, and the dialog stays.
            if (null == qty || null == pr) {
                String key = (null == qty) ? "invalidQuantity" : "invalidPrice";
                JOptionPane.showConfirmDialog(this,
                        String.format(Rebalancer.messagesBundle.getString(key + "Msg"),
                                (null == qty) ? this.quantityTF.getValue() : this.priceTF.getValue()),
                        Rebalancer.messagesBundle.getString(key + "Title"),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            ArrayList<Order> orders = this.orderTable.getOrders();
            // Writes only when the remembered index is inside the list; the dialog is still hidden
            // and the update event still fired.
            if ((null != orders) && (orders.size() > this.tableRowIndex)) {
                Order ord = orders.get(this.tableRowIndex);
                ord.setBuySell(buySell);
                ord.setQuantity(qty);
                ord.setPrice(pr);
            }

            this.setVisible(false);
            AbstractTableModel tableModel = (AbstractTableModel) this.orderTable.getModel();
            // Reports the one changed model row so the table redraws its quantity and price.
            tableModel.fireTableRowsUpdated(tableRowIndex, tableRowIndex);
        } else if (source == this.cancelButton) {
            // Cancel blanks the fields so the next use starts empty, and leaves the order list
            // alone.
            this.clear();
            this.setVisible(false);
        } else if (source == this.symbolTF) {
            // Enter in the symbol field runs the same name lookup as leaving the field.
            this.updateNameTF();
        } else {
            Logger.logger.warn(String.format("Unknown event source %s.", source));
        }
    }

}
