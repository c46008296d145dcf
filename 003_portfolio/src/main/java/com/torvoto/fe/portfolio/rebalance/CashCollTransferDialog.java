/*
 * A modal dialog that moves an amount between the portfolio's cash position and its collateral
 * position. init builds the quantity field and the OK and Cancel buttons once. Then setup clears
 * the quantity, sets the title, direction and location, and shows the dialog. Pressing OK, or
 * Enter in the quantity field, reads the amount and withdraws it from one position. It then
 * deposits the amount into the other at a unit price of one, hides the dialog and refreshes the
 * parent frame. Cancel only hides the dialog.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.CashPosition;
import com.torvoto.fe.portfolio.CollateralPosition;
import com.torvoto.fe.portfolio.rebalance.component.DecimalTextField;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Cash/collateral transfer adjust dialog.
 */
public class CashCollTransferDialog
extends JDialog
implements ActionListener, FocusListener,
	   RebalancerConstants {
    /**
     * Version identifier for Serializable version compatibility management.
     */
    private static final long serialVersionUID = -77486142006423100L;

    /**
     * Every grid cell in the center panel uses these shared insets.
     */
    protected static final Insets insets = new Insets(5, 5, 5, 5);
    
    protected DecimalTextField quantityTF;
    /**
     * setup sets this direction. actionPerformed moves money only for CASH_TO_COLLATERAL or
     * COLLATERAL_TO_CASH.
     */
    protected BuySellIndicator direction;

    protected JButton okButton;
    protected JButton cancelButton;
    
    protected JPanel centerPanel;
    
    /**
     * This must be set before a confirm reaches actionPerformed. It is used there, without a
     * check, to get the portfolio and to refresh.
     */
    protected PortfolioFrame parentFrame;

    public PortfolioFrame getParentFrame() {
        return parentFrame;
    }

    public void setParentFrame(PortfolioFrame p) {
        this.parentFrame = p;
    }

    public BuySellIndicator getDirection() {
        return direction;
    }

    public void setDirection(BuySellIndicator i) {
        this.direction = i;
    }
    
    /**
     * A Long is converted exactly. Any other Number goes through double, so an Integer 5 becomes
     * 5.0. A null or non-numeric value gives null, which actionPerformed rejects as an invalid
     * quantity.
     */
    public BigDecimal getQuantity() {
	Object obj = quantityTF.getValue();
	BigDecimal rv;
	if (obj instanceof BigDecimal) {
	    rv = (BigDecimal)obj;
	} else if (obj instanceof Long) {
	    Long l = (Long)obj;
	    rv = BigDecimal.valueOf(l.longValue());
	} else if (obj instanceof Number) {
	    Number nmb = (Number)obj;
	    rv = BigDecimal.valueOf(nmb.doubleValue());
	} else {
	    rv = null;
	}
	return rv;
    }
    
    /**
     * Every numeric input is stored as a BigDecimal, so getQuantity usually reads back a
     * BigDecimal. null clears the field.
     */
    public void setQuantity(Number q) {
	if (q != null) {
	    if (q instanceof BigDecimal) {
		quantityTF.setValue(q);
	    } else if (q instanceof Long) {
		Long l = (Long)q;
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
     * Because the dialog is modal, setVisible(true) blocks the caller until the dialog is hidden.
     * No components exist yet, so call init before setup or getQuantity.
     */
    public CashCollTransferDialog(Frame owner, String title) {
	super(owner, title, true);
    }

    protected JPanel createCenterPanel() {
	JPanel panel = new JPanel();
	panel.setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = insets;

	quantityTF = new DecimalTextField(4, 10);
	// The dialog listens to the field, so pressing Enter there confirms just like OK.
	quantityTF.addActionListener(this);
	quantityTF.addFocusListener(this);
	quantityTF.setHorizontalAlignment(SwingConstants.RIGHT);

	JLabel quantityLbl = new JLabel(Rebalancer.titlesBundle.getString("quantity"));
	quantityLbl.setLabelFor(quantityTF);

	// The label and the field share row 3. The field takes all the extra width because its weightx
	// is 1.0.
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
	panel.add(quantityTF, gbc);

	return panel;
    }

    protected JPanel createSouthPanel() {
	JPanel panel = new JPanel();
	panel.setLayout(new FlowLayout());
	
	okButton = new JButton(Rebalancer.labelsBundle.getString("ok"));
	okButton.setMnemonic(KeyEvent.VK_O);
	okButton.addActionListener(this);
	okButton.setEnabled(true);
	panel.add(okButton);

	cancelButton = new JButton(Rebalancer.labelsBundle.getString("cancel"));
	cancelButton.setMnemonic(KeyEvent.VK_C);
	cancelButton.addActionListener(this);
	cancelButton.setEnabled(true);
	panel.add(cancelButton);
	
	return panel;
    }
    
    /**
     * Call this once, after construction and before the first setup.
     */
    public void init() {
	Container contentPane = getContentPane();
	contentPane.setLayout(new BorderLayout());

	/* center panel */
	centerPanel = createCenterPanel();
	contentPane.add(centerPanel, BorderLayout.CENTER);

	/* south panel */
	contentPane.add(createSouthPanel(), BorderLayout.SOUTH);
    }

    public void term() {
    }
    
    public void clear() {
	setQuantity(null);
    }

    public void setup(final String title,
		      final BuySellIndicator direction,
		      final Point location) {
	// Clearing first means each opening starts with an empty quantity.
	clear();

	// title is a key into the titles bundle, not the text that is displayed.
	setTitle(Rebalancer.titlesBundle.getString(title));
	setDirection(direction);
	setLocation(location);
	setVisible(true);
    }

    /* FocusListener implementation */
    public void focusGained(FocusEvent evt) {
	Logger.logger.debug(String.format("focusGained(%s).", evt));
    }

    public void focusLost(FocusEvent evt) {
	Logger.logger.debug(String.format("focusLost(%s).", evt));
    }

    /* ActionListener implementation */
    public void actionPerformed(ActionEvent evt) {
	Logger.logger.debug(String.format("actionPerformed(%s).", evt));
	Object source = evt.getSource();
	// A confirm can come from either the OK button or Enter in the quantity field.
	if ((source == okButton) || (source == quantityTF)) {
	    BigDecimal qty = getQuantity();
	    if (qty == null) {
		/* invalid quantity */
		String title = Rebalancer.messagesBundle.getString("invalidQuantityTitle");
		String msgPtn = Rebalancer.messagesBundle.getString("invalidQuantityMsg");
		JOptionPane.showConfirmDialog(this,
					      String.format(msgPtn, quantityTF.getValue()),
					      title,
					      JOptionPane.DEFAULT_OPTION,
					      JOptionPane.WARNING_MESSAGE);
		// The dialog stays open and no position is touched, so the user can correct the entry.
		setVisible(true);
		return;
	    }
	    
	    // Both positions are fetched fresh from the portfolio on every confirm.
	    CashPosition cashPosition = parentFrame.getPortfolio().getCashAsPosition();
	    CollateralPosition collateralPosition = parentFrame.getPortfolio().getCollateralAsPosition();
	    switch (direction) {
	    case CASH_TO_COLLATERAL:
		/* move the amount from cash to collateral */
		cashPosition.withdraw(qty);
		// Depositing at a unit price of one makes the quantity equal the amount. Moving 500
		// withdraws 500 of cash and adds 500 of collateral.
		collateralPosition.deposit(qty, BigDecimal.ONE);
		// The dialog is hidden first, which returns control to the setup caller, and then the
		// parent redraws with the new balances.
		setVisible(false);
		parentFrame.refresh();
		break;
	    case COLLATERAL_TO_CASH:
		/* move the amount from collateral to cash */
		collateralPosition.withdraw(qty);
		cashPosition.deposit(qty, BigDecimal.ONE);
		setVisible(false);
		parentFrame.refresh();
		break;
	    default:
		// For any other direction nothing is moved and the dialog stays shown.
		Logger.logger.warn(String.format("Unknown direction %s.", direction));
		break;
	    }
	} else if (source == cancelButton) {
	    setVisible(false);
	} else {
	    Logger.logger.warn(String.format("Unknown event source %s.", source));
	}
	return;
    }
}
