/*
 * Builds the Swing window where the user sets optional upper and lower cash and collateral ratio
 * limits, the rounding unit for long and for short positions, and the rebalance method, and offers
 * three command buttons. The constructor only sets the title; init() creates every component and
 * default selection, so it must run before any getter is used. The frame listens to its own
 * widgets: radio-button actions update rebalanceMethod, roundUnitLong and roundUnitShort; checkbox
 * item events enable or disable the matching percent field; committed field values are
 * range-checked and compared with the opposite bound, and a failed check shows an error dialog and
 * clears the field. Callers read the settings through the getters, where an unchecked limit yields
 * null and the buttons get their action listeners from outside.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.rebalance.component.PercentTextField;
import com.torvoto.util.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * パラメータ設定等、ユーザによる操作を受け付ける画面
 */
public class CommanderFrame extends JFrame implements ActionListener,
                                                      ItemListener,
                                                      PropertyChangeListener,
                                                      RebalancerConstants
{

    /**
     * Fixed stream version for this Serializable frame; changing it makes frames serialized under
     * the old value unreadable.
     */
    private static final long serialVersionUID = 4525609107907211972L;

    /** insets between GUI components. */
    private final static Insets insets = new Insets(5, 5, 5, 5);

    /** check box for the cash ratio upper limit */
    private JCheckBox cashRatioUpperCheckBox;
    /** text field for the cash ratio upper limit */
    private PercentTextField cashRatioUpperTF;

    /** check box for the cash ratio lower limit */
    private JCheckBox cashRatioLowerCheckBox;
    /** text field for the cash ratio lower limit */
    private PercentTextField cashRatioLowerTF;

    /** check box for the collateral ratio upper limit */
    private JCheckBox collateralRatioUpperCheckBox;
    /** text field for the collateral ratio upper limit */
    private PercentTextField collateralRatioUpperTF;

    /** check box for the collateral ratio lower limit */
    private JCheckBox collateralRatioLowerCheckBox;
    /** text field for the collateral ratio lower limit */
    private PercentTextField collateralRatioLowerTF;

    /**
     * Created in createSouthPanel without any action listener of their own; whoever drives the
     * rebalance attaches listeners through the getters below.
     */
    private JButton rebalanceButton;
    private JButton generateOrdersButton;
    private JButton applyExecutionsButton;

    /**
     * Placed in one ButtonGroup in createCenterPanel; actionPerformed maps them to RebalanceMethod
     * LP, REBUILD and NO_REBALANCE in that order.
     */
    private JRadioButton linearProgrammingRadioButton;
    private JRadioButton rebuildRadioButton;
    private JRadioButton asIsRadioButton;

    /**
     * Grouped so one is selected at a time; actionPerformed maps them to RoundUnit LOT, TO10TH,
     * TO100TH and DONT_ROUND, stored in roundUnitLong.
     */
    private JRadioButton roundLotRadioButtonLong;
    private JRadioButton round10RadioButtonLong;
    private JRadioButton round100RadioButtonLong;
    private JRadioButton dontRoundRadioButtonLong;

    /**
     * Same four choices as the long set, but written to roundUnitShort, so long and short
     * positions can be rounded differently.
     */
    private JRadioButton roundLotRadioButtonShort;
    private JRadioButton round10RadioButtonShort;
    private JRadioButton round100RadioButtonShort;
    private JRadioButton dontRoundRadioButtonShort;

    /** リバランス手法。デフォルトは線形計画法の LP */
    private RebalanceMethod rebalanceMethod;

    /** 端数の丸め単位。ロング銘柄向け。デフォルトは銘柄毎の売買単位。 */
    private RoundUnit roundUnitLong;

    /** 端数の丸め単位。ショート銘柄向け。デフォルトは銘柄毎の売買単位。 */
    private RoundUnit roundUnitShort;

    /**
     * Returns null until init() has run, because the button is only created in createSouthPanel.
     */
    public JButton getRebalanceButton()
    {
        return rebalanceButton;
    }

    public JButton getGenerateOrdersButton()
    {
        return generateOrdersButton;
    }

    public JButton getApplyExecutionsButton()
    {
        return applyExecutionsButton;
    }

    /**
     * The LP default is assigned inside createCenterPanel, not in the constructor, so this returns
     * null before init(); afterwards it holds the method of the radio button clicked last.
     */
    public RebalanceMethod getRebalanceMethod()
    {
        return rebalanceMethod;
    }

    /**
     * Starts as LOT once createCenterPanel has run and then follows the last long rounding button
     * clicked; the short getter below works the same way for roundUnitShort.
     */
    public RoundUnit getRoundUnitLong()
    {
        return roundUnitLong;
    }

    public RoundUnit getRoundUnitShort()
    {
        return roundUnitShort;
    }

    /**
     * 指定された text field の値を取得する.
     */
    protected BigDecimal getValueFromFTF(JFormattedTextField ftf)
    {
            /*
             * TODO setValue() に渡された値は、value-object に応じた
             * AbstractFormatter のメソッドを介して、text field に表示
             * される。
             * AbstractFormatter の value-to-text conversion を利用して
             * text を取得し、BigDecimal オブジェクトを再生成しても良い。
             */

        final BigDecimal rv;
        // A field disabled through its checkbox keeps its editable flag, so this test alone does
        // not hide unused bounds; the checkbox test in the limit getters is what returns null for
        // those.
        if (ftf.isEditable())
        {
            // getValue gives the last committed value, not text still being typed, so an edit not
            // yet committed is not seen here.
            final Object obj = ftf.getValue();
            if (obj instanceof BigDecimal)
            {
                // A BigDecimal is returned as is, keeping the scale set when it was stored, for
                // example 0.05 stays 0.05.
                rv = (BigDecimal) obj;
            }
            else if (obj instanceof Number)
            {
                final Number nmb = (Number) obj;
                // BigDecimal.valueOf(double) goes through Double.toString, so a Double 0.05
                // becomes 0.05 rather than its long binary expansion.
                rv = BigDecimal.valueOf(nmb.doubleValue());
            }
            else if (obj instanceof String)
            {
                final String str = (String) obj;
                // A String value is parsed as a double; text that is not a number makes
                // Double.valueOf throw NumberFormatException, which leaves this method unhandled.
                rv = BigDecimal.valueOf(Double.valueOf(str).doubleValue());
            }
            else
            {
                // Any other value type, including null, gives null, which callers cannot tell
                // apart from an unchecked limit.
                rv = null;
            }
        }
        else
        {
            rv = null;
        }

        return rv;
    }

    /**
     * 現金比率の上限値を返す.
     */
    public BigDecimal getCashRatioUpperLimit()
    {
        final BigDecimal rv;
        // Null whenever the upper checkbox is cleared, whatever the field still holds; the field
        // keeps its value while disabled, so ticking the box again brings that value back into
        // effect.
        if (cashRatioUpperCheckBox.isSelected())
        {
            rv = getValueFromFTF(cashRatioUpperTF);
        }
        else
        {
            rv = null;
        }

        return rv;
    }

    /**
     * 現金比率の下限値を返す.
     */
    public BigDecimal getCashRatioLowerLimit()
    {
        final BigDecimal rv;
        // Same rule as the upper limit: the lower cash ratio only counts while its checkbox is
        // selected.
        if (cashRatioLowerCheckBox.isSelected())
        {
            rv = getValueFromFTF(cashRatioLowerTF);
        }
        else
        {
            rv = null;
        }

        return rv;
    }

    /**
     * 委託証拠金比率の上限値を返す.
     */
    public BigDecimal getCollateralRatioUpperLimit()
    {
        final BigDecimal rv;
        // Null while the checkbox is cleared; otherwise the committed value of the collateral
        // upper field, which propertyChange has kept at or above COLL_RATIO_MIN.
        if (collateralRatioUpperCheckBox.isSelected())
        {
            rv = getValueFromFTF(collateralRatioUpperTF);
        }
        else
        {
            rv = null;
        }

        return rv;
    }

    /**
     * 委託証拠金比率の下限値を返す.
     */
    public BigDecimal getCollateralRatioLowerLimit()
    {
        final BigDecimal rv;
        // Null while the checkbox is cleared; otherwise the committed collateral lower value as
        // converted by getValueFromFTF.
        if (collateralRatioLowerCheckBox.isSelected())
        {
            rv = getValueFromFTF(collateralRatioLowerTF);
        }
        else
        {
            rv = null;
        }

        return rv;
    }

    /**
     * constructor.
     */
    public CommanderFrame(String title)
    {
        // Only sets the title; no component exists and every field is null until init() is called.
        super(title);
    }

    /**
     * Does nothing; no resource is released when the frame is collected.
     */
    @Override
    protected void finalize()
    {

    }

    /**
     * Create center panel.
     */
    private JComponent createCenterPanel()
    {
        // Lays out five titled sub-panels on a two-column grid: cash and collateral limits in row
        // 0, long and short rounding in row 1, and the rebalance method across both columns in row
        // 2.
        final JPanel panel;
        final GridBagLayout centerLayout;
        final GridBagConstraints gbc2;

        panel = new JPanel();
        centerLayout = new GridBagLayout();
        panel.setLayout(centerLayout);

        gbc2 = new GridBagConstraints();
        // gbc2 is reused for all five sub-panels; GridBagLayout copies the constraints when a
        // component is added, so resetting gbc2 afterwards does not move panels already placed.
        gbc2.insets = insets;

        // ---------------------------------------------------------------------------------------
        // cash ratio panel

        final JPanel cashRatioPanel;
        cashRatioPanel = new JPanel();
        cashRatioPanel.setBorder(
            BorderFactory.createTitledBorder(Rebalancer.titlesBundle.getString("cashRatio"))
        );
        // Inner grid of two rows: checkbox in column 0 and its percent field in column 1, upper
        // bound on row 0, lower bound on row 1.
        cashRatioPanel.setLayout(new GridBagLayout());

        {
            final GridBagConstraints gbc;
            gbc = new GridBagConstraints();
            // Each sub-panel gets its own constraints object, and every field of it is set again
            // before each add, so no setting leaks from one cell into the next.
            gbc.insets = insets;

            this.cashRatioUpperCheckBox = new JCheckBox(
                Rebalancer.titlesBundle.getString("upperBound")
            );
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            cashRatioPanel.add(this.cashRatioUpperCheckBox, gbc);

            // Starts disabled to match the unchecked checkbox; itemStateChanged enables it when
            // the box is ticked.
            this.cashRatioUpperTF = new PercentTextField(RATE_PERCENT_SCALE, RATE_FIELD_LEN);
            this.cashRatioUpperTF.setEnabled(false);
            this.cashRatioUpperTF.setHorizontalAlignment(JTextField.RIGHT);
            // Listening to the "value" property means propertyChange runs when a value is
            // committed, not on each keystroke.
            this.cashRatioUpperTF.addPropertyChangeListener("value", this);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;
            // weightx 1.0 on the field and 0.0 on the checkbox gives all extra width to the field
            // while the checkbox keeps its preferred size.
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            cashRatioPanel.add(this.cashRatioUpperTF, gbc);

            this.cashRatioLowerCheckBox = new JCheckBox(
                Rebalancer.titlesBundle.getString("lowerBound")
            );
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            cashRatioPanel.add(this.cashRatioLowerCheckBox, gbc);

            // Same setup as the upper field: disabled at first, right-aligned, and checked by
            // propertyChange on each committed value.
            this.cashRatioLowerTF = new PercentTextField(RATE_PERCENT_SCALE, RATE_FIELD_LEN);
            this.cashRatioLowerTF.setEnabled(false);
            this.cashRatioLowerTF.setHorizontalAlignment(JTextField.RIGHT);
            this.cashRatioLowerTF.addPropertyChangeListener("value", this);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            cashRatioPanel.add(this.cashRatioLowerTF, gbc);
        }

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.weightx = 0.5;
        // Row weights are 0.2, 0.4 and 0.4, so extra height is split one fifth to the limit panels
        // in row 0 and two fifths to each of the two rows below.
        gbc2.weighty = 0.2;
        panel.add(cashRatioPanel, gbc2);

        // ---------------------------------------------------------------------------------------
        // collateral ratio panel

        final JPanel collateralRatioPanel;
        collateralRatioPanel = new JPanel();
        collateralRatioPanel.setBorder(
            BorderFactory.createTitledBorder(
                Rebalancer.titlesBundle.getString("collateralRatio")
            )
        );
        collateralRatioPanel.setLayout(new GridBagLayout());

        {
            final GridBagConstraints gbc;
            gbc = new GridBagConstraints();
            gbc.insets = insets;

            this.collateralRatioUpperCheckBox = new JCheckBox(
                Rebalancer.titlesBundle.getString("upperBound")
            );
            // Columns 2 and 3 of this panel's own grid; columns 0 and 1 hold nothing and take no
            // width, so the result looks the same as the cash panel.
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            collateralRatioPanel.add(this.collateralRatioUpperCheckBox, gbc);

            this.collateralRatioUpperTF = new PercentTextField(RATE_PERCENT_SCALE, RATE_FIELD_LEN);
            this.collateralRatioUpperTF.setEnabled(false);
            this.collateralRatioUpperTF.setHorizontalAlignment(JTextField.RIGHT);
            // Same "value" listener as the cash fields; propertyChange tells the four fields apart
            // by comparing the event source.
            this.collateralRatioUpperTF.addPropertyChangeListener("value", this);
            gbc.gridx = 3;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            collateralRatioPanel.add(this.collateralRatioUpperTF, gbc);

            this.collateralRatioLowerCheckBox = new JCheckBox(
                Rebalancer.titlesBundle.getString("lowerBound")
            );
            gbc.gridx = 2;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            collateralRatioPanel.add(this.collateralRatioLowerCheckBox, gbc);

            this.collateralRatioLowerTF = new PercentTextField(RATE_PERCENT_SCALE, RATE_FIELD_LEN);
            this.collateralRatioLowerTF.setEnabled(false);
            this.collateralRatioLowerTF.setHorizontalAlignment(JTextField.RIGHT);
            this.collateralRatioLowerTF.addPropertyChangeListener("value", this);
            gbc.gridx = 3;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            collateralRatioPanel.add(this.collateralRatioLowerTF, gbc);
        }

        // Column 1 beside the cash panel; both have weightx 0.5, so extra width is split evenly
        // between the two columns.
        gbc2.gridx = 1;
        gbc2.gridy = 0;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.weightx = 0.5;
        gbc2.weighty = 0.2;
        panel.add(collateralRatioPanel, gbc2);

        // ---------------------------------------------------------------------------------------
        // roundUnitLong panel

        final JPanel roundUnitPanelLong;
        roundUnitPanelLong = new JPanel();
        roundUnitPanelLong.setBorder(
            BorderFactory.createTitledBorder(
                Rebalancer.titlesBundle.getString("roundUnitLong")
            )
        );
        roundUnitPanelLong.setLayout(new GridBagLayout());

        {
            final GridBagConstraints gbc;
            gbc = new GridBagConstraints();
            gbc.insets = insets;

            this.roundLotRadioButtonLong = new JRadioButton(
                Rebalancer.labelsBundle.getString("roundLot")
            );
            // setSelected does not fire an ActionEvent, so the matching default is written
            // directly to roundUnitLong on the next line; a new default must change both lines
            // together.
            this.roundLotRadioButtonLong.setSelected(true);
            this.roundUnitLong = RoundUnit.LOT;
            this.roundLotRadioButtonLong.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            // LINE_START aligns each radio button to the leading edge, so the four choices line up
            // in one column.
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelLong.add(this.roundLotRadioButtonLong, gbc);

            this.round10RadioButtonLong = new JRadioButton(
                Rebalancer.labelsBundle.getString("round10")
            );
            this.round10RadioButtonLong.setSelected(false);
            this.round10RadioButtonLong.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelLong.add(this.round10RadioButtonLong, gbc);

            this.round100RadioButtonLong = new JRadioButton(
                Rebalancer.labelsBundle.getString("round100")
            );
            this.round100RadioButtonLong.setSelected(false);
            this.round100RadioButtonLong.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelLong.add(this.round100RadioButtonLong, gbc);

            this.dontRoundRadioButtonLong = new JRadioButton(
                Rebalancer.labelsBundle.getString("dontRound")
            );
            this.dontRoundRadioButtonLong.setSelected(false);
            this.dontRoundRadioButtonLong.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelLong.add(this.dontRoundRadioButtonLong, gbc);

            // The group keeps one selection at a time; it is not stored in a field, but each
            // button's model keeps a reference to it.
            ButtonGroup roundUnitGroupLong;
            roundUnitGroupLong = new ButtonGroup();
            roundUnitGroupLong.add(this.roundLotRadioButtonLong);
            roundUnitGroupLong.add(this.round10RadioButtonLong);
            roundUnitGroupLong.add(this.round100RadioButtonLong);
            roundUnitGroupLong.add(this.dontRoundRadioButtonLong);
        }

        gbc2.gridx = 0;
        gbc2.gridy = 1;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.weightx = 0.5;
        gbc2.weighty = 0.4;
        // Row 1, column 0, under the cash panel, with the larger 0.4 height weight.
        panel.add(roundUnitPanelLong, gbc2);

        // ---------------------------------------------------------------------------------------
        // roundUnitShort

        final JPanel roundUnitPanelShort;
        roundUnitPanelShort = new JPanel();
        roundUnitPanelShort.setBorder(
            BorderFactory.createTitledBorder(
                Rebalancer.titlesBundle.getString("roundUnitShort")
            )
        );
        roundUnitPanelShort.setLayout(new GridBagLayout());

        {
            final GridBagConstraints gbc;
            gbc = new GridBagConstraints();
            gbc.insets = insets;

            this.roundLotRadioButtonShort = new JRadioButton(
                Rebalancer.labelsBundle.getString("roundLot")
            );
            // As for the long group, the selected button and roundUnitShort are set together
            // because setSelected fires no action.
            this.roundLotRadioButtonShort.setSelected(true);
            this.roundUnitShort = RoundUnit.LOT;
            this.roundLotRadioButtonShort.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelShort.add(this.roundLotRadioButtonShort, gbc);

            this.round10RadioButtonShort = new JRadioButton(
                Rebalancer.labelsBundle.getString("round10")
            );
            this.round10RadioButtonShort.setSelected(false);
            this.round10RadioButtonShort.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelShort.add(this.round10RadioButtonShort, gbc);

            this.round100RadioButtonShort = new JRadioButton(
                Rebalancer.labelsBundle.getString("round100")
            );
            this.round100RadioButtonShort.setSelected(false);
            this.round100RadioButtonShort.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelShort.add(this.round100RadioButtonShort, gbc);

            this.dontRoundRadioButtonShort = new JRadioButton(
                Rebalancer.labelsBundle.getString("dontRound")
            );
            this.dontRoundRadioButtonShort.setSelected(false);
            this.dontRoundRadioButtonShort.addActionListener(this);
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            roundUnitPanelShort.add(this.dontRoundRadioButtonShort, gbc);

            // Same grouping as the long buttons, kept separate so long and short choices are
            // independent of each other.
            ButtonGroup roundUnitGroupShort;
            roundUnitGroupShort = new ButtonGroup();
            roundUnitGroupShort.add(this.roundLotRadioButtonShort);
            roundUnitGroupShort.add(this.round10RadioButtonShort);
            roundUnitGroupShort.add(this.round100RadioButtonShort);
            roundUnitGroupShort.add(this.dontRoundRadioButtonShort);
        }

        gbc2.gridx = 1;
        gbc2.gridy = 1;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.weightx = 0.5;
        gbc2.weighty = 0.4;
        panel.add(roundUnitPanelShort, gbc2);

        // ---------------------------------------------------------------------------------------
        // rebalance panel

        final JPanel rebalancePanel;
        rebalancePanel = new JPanel();
        rebalancePanel.setBorder(
            BorderFactory.createTitledBorder(
                Rebalancer.titlesBundle.getString("rebalanceMethod")
            )
        );
        rebalancePanel.setLayout(new GridBagLayout());

        {
            final GridBagConstraints gbc;
            gbc = new GridBagConstraints();
            gbc.insets = insets;

            this.linearProgrammingRadioButton = new JRadioButton(
                Rebalancer.labelsBundle.getString("linearProgramming")
            );
            // LP is selected and stored by hand here; actionPerformed only updates rebalanceMethod
            // when the user clicks a button.
            this.linearProgrammingRadioButton.setSelected(true);
            this.rebalanceMethod = RebalanceMethod.LP;
            this.linearProgrammingRadioButton.addActionListener(this);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            rebalancePanel.add(this.linearProgrammingRadioButton, gbc);

            this.rebuildRadioButton = new JRadioButton(
                Rebalancer.labelsBundle.getString("rebuild")
            );
            this.rebuildRadioButton.setSelected(false);
            this.rebuildRadioButton.addActionListener(this);
            // The three method buttons sit side by side in columns 0, 1 and 2 of one row.
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            rebalancePanel.add(this.rebuildRadioButton, gbc);

            this.asIsRadioButton = new JRadioButton(
                Rebalancer.labelsBundle.getString("asIs")
            );
            this.asIsRadioButton.setSelected(false);
            this.asIsRadioButton.addActionListener(this);
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            rebalancePanel.add(this.asIsRadioButton, gbc);

            ButtonGroup rebalanceMethodGroup;
            rebalanceMethodGroup = new ButtonGroup();
            rebalanceMethodGroup.add(this.linearProgrammingRadioButton);
            rebalanceMethodGroup.add(this.rebuildRadioButton);
            rebalanceMethodGroup.add(this.asIsRadioButton);
        }

        gbc2.gridx = 0;
        gbc2.gridy = 2;
        // gridwidth 2 stretches the rebalance panel across both columns under the two rounding
        // panels.
        gbc2.gridwidth = 2;
        gbc2.gridheight = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.weightx = 0.5;
        gbc2.weighty = 0.4;
        panel.add(rebalancePanel, gbc2);

        // ---------------------------------------------------------------------------------------

        this.cashRatioUpperCheckBox.addItemListener(this);
        this.cashRatioLowerCheckBox.addItemListener(this);

        // These and the two cash checkbox listeners above are registered only after all four text
        // fields exist, because itemStateChanged dereferences the field it enables or disables.
        this.collateralRatioUpperCheckBox.addItemListener(this);
        this.collateralRatioLowerCheckBox.addItemListener(this);

        return panel;
    }

    /**
     * Create South Panel.
     */
    private JPanel createSouthPanel()
    {
        // JPanel's default FlowLayout lines the three buttons up in a centered row in the order
        // they are added.
        JPanel panel = new JPanel();

        this.rebalanceButton = new JButton(
            Rebalancer.labelsBundle.getString("rebalance")
        );
        // Mnemonics R, G and A let each button be pressed from the keyboard.
        this.rebalanceButton.setMnemonic(KeyEvent.VK_R);
        panel.add(this.rebalanceButton);

        this.generateOrdersButton = new JButton(
            Rebalancer.labelsBundle.getString("generateOrders")
        );
        this.generateOrdersButton.setMnemonic(KeyEvent.VK_G);
        panel.add(this.generateOrdersButton);

        this.applyExecutionsButton = new JButton(
            Rebalancer.labelsBundle.getString("applyExecutions")
        );
        this.applyExecutionsButton.setMnemonic(KeyEvent.VK_A);
        panel.add(this.applyExecutionsButton);

        return panel;
    }

    /**
     * Initializer.
     */
    protected void init()
    {
        // Creates all components, listeners and default selections; the center panel holds the
        // settings and the south panel the command buttons.
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createCenterPanel(), BorderLayout.CENTER);
        contentPane.add(createSouthPanel(), BorderLayout.SOUTH);
    }

    /**
     * terminator.
     */
    protected void term()
    {
        // Nothing to release; returns at once.
        return;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Each radio-button click is logged at debug level before being mapped.
        Logger.logger.debug(String.format("actionPerformed(%s).", evt));

        Object source = evt.getSource();

        // The source is compared by identity against the eleven radio buttons, the only components
        // in this class that register this listener; each match overwrites one of the three
        // setting fields.
        if (source == this.linearProgrammingRadioButton)
        {
            this.rebalanceMethod = RebalancerConstants.RebalanceMethod.LP;
        }
        else if (source == this.rebuildRadioButton)
        {
            this.rebalanceMethod = RebalancerConstants.RebalanceMethod.REBUILD;
        }
        else if (source == this.asIsRadioButton)
        {
            this.rebalanceMethod = RebalancerConstants.RebalanceMethod.NO_REBALANCE;
        }
        else if (source == this.roundLotRadioButtonLong)
        {
            // Re-clicking the selected button fires again and simply stores the same unit once
            // more.
            this.roundUnitLong = RoundUnit.LOT;
        }
        else if (source == this.round10RadioButtonLong)
        {
            this.roundUnitLong = RoundUnit.TO10TH;
        }
        else if (source == this.round100RadioButtonLong)
        {
            this.roundUnitLong = RoundUnit.TO100TH;
        }
        else if (source == this.dontRoundRadioButtonLong)
        {
            this.roundUnitLong = RoundUnit.DONT_ROUND;
        }
        else if (source == this.roundLotRadioButtonShort)
        {
            this.roundUnitShort = RoundUnit.LOT;
        }
        else if (source == this.round10RadioButtonShort)
        {
            this.roundUnitShort = RoundUnit.TO10TH;
        }
        else if (source == this.round100RadioButtonShort)
        {
            this.roundUnitShort = RoundUnit.TO100TH;
        }
        else if (source == this.dontRoundRadioButtonShort)
        {
            this.roundUnitShort = RoundUnit.DONT_ROUND;
        }
        else
        {
            // No component shown here reaches this branch; anything else is logged at warn level
            // and no setting changes.
            Logger.logger.warn(
                String.format("Unexpected event from %s.", source)
            );
        }
    }

    /**
     * property change listener.
     * <p>
     * 指定された text field の値の変化を受けて、その値の正常範囲をチェックする.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Handles committed values of the four percent fields; each branch follows the same steps
        // with its own bounds and partner field.
        Logger.logger.debug(String.format("propertyChange(%s).", evt));

        // A null new value is skipped; setValue(null) on a rejected value fires this method again,
        // and the guard stops that second call from reporting anything.
        Object newValue = evt.getNewValue();
        Object source = evt.getSource();
        if (source == this.cashRatioUpperTF)
        {
            if (newValue != null)
            {
                BigDecimal bd;
                if (newValue instanceof BigDecimal)
                {
                    // A BigDecimal is kept at the scale the formatter produced and is not
                    // rescaled.
                    bd = (BigDecimal) newValue;
                }
                else if (newValue instanceof Number)
                {
                    Number nmb = (Number) newValue;
                    // Other numbers are rescaled to RATE_SCALE with HALF_EVEN; for example, at a
                    // scale of 4 a Double 0.12345 becomes 0.1234, because the kept digit 4 is
                    // even.
                    bd = BigDecimal.valueOf(nmb.doubleValue())
                                   .setScale(RATE_SCALE, RoundingMode.HALF_EVEN);
                }
                else
                {
                    bd = null;
                }

                if (bd != null)
                {
                    // First check: the value must lie between CASH_RATIO_MIN and CASH_RATIO_MAX,
                    // with true passed beside each bound.
                    boolean b = RebalancerUtil.inRange(
                        bd, CASH_RATIO_MIN, true, CASH_RATIO_MAX, true
                    );
                    if (b)
                    {
                        final BigDecimal lower;
                        // The order check with the lower bound only happens when the lower
                        // checkbox is ticked and its field holds a value; otherwise any in-range
                        // upper value is accepted.
                        if (cashRatioLowerCheckBox.isSelected())
                        {
                            lower = (BigDecimal) cashRatioLowerTF.getValue();
                            if (lower != null)
                            {
                                // compareTo ignores scale, so an upper 0.1 against a lower 0.10
                                // counts as equal and is accepted because cmp is 0.
                                final int cmp = bd.compareTo(lower);
                                if (cmp >= 0)
                                {
                                    // Storing bd fires a new event only when it differs from the
                                    // current value: a Double rescaled to a BigDecimal triggers
                                    // one more pass, which then stores the same object and fires
                                    // nothing.
                                    this.cashRatioUpperTF.setValue(bd);
                                }
                                else
                                {
                                    String title = Rebalancer.messagesBundle.getString(
                                        "invalidCashRatioTitle"
                                    );
                                    String msgPtn = Rebalancer.messagesBundle.getString(
                                        "ratioHighLowMsg"
                                    );
                                    // Shows the rejected upper value and the current lower value
                                    // as percentages; movePointRight(2) turns 0.125 into 12.5.
                                    JOptionPane.showMessageDialog(
                                        this,
                                        String.format(
                                            msgPtn,
                                            bd.movePointRight(2),
                                            lower.movePointRight(2)
                                        ),
                                        title,
                                        JOptionPane.ERROR_MESSAGE
                                    );
                                    // The rejected value is cleared instead of being kept, so
                                    // getCashRatioUpperLimit returns null until a valid value is
                                    // entered.
                                    this.cashRatioUpperTF.setValue(null);
                                }
                            }
                            else
                            {
                                this.cashRatioUpperTF.setValue(bd);
                            }
                        }
                        else
                        {
                            this.cashRatioUpperTF.setValue(bd);
                        }
                    }
                    else
                    {
                        // Out-of-range message lists the value, minimum and maximum, each times
                        // 100, for example 1.5 shown as 150.
                        final String title = Rebalancer.messagesBundle.getString(
                            "invalidCashRatioTitle"
                        );
                        final String msgPtn = Rebalancer.messagesBundle.getString(
                            "cashRatioNotInRangeMsg"
                        );
                        JOptionPane.showMessageDialog(
                            this,
                            String.format(
                                msgPtn,
                                bd.movePointRight(2),
                                CASH_RATIO_MIN.movePointRight(2),
                                CASH_RATIO_MAX.movePointRight(2)
                            ),
                            title,
                            JOptionPane.ERROR_MESSAGE
                        );
                        // Clearing the field fires a null change, which the guard at the top of
                        // this branch ignores.
                        this.cashRatioUpperTF.setValue(null);
                    }
                }
            }
        }
        else if (source == this.cashRatioLowerTF)
        {
            // Mirrors the upper branch with the roles swapped: the lower cash ratio must not
            // exceed the upper one.
            if (newValue != null)
            {
                BigDecimal bd;
                if (newValue instanceof BigDecimal)
                {
                    bd = (BigDecimal) newValue;
                }
                else if (newValue instanceof Number)
                {
                    Number nmb = (Number) newValue;
                    bd = BigDecimal.valueOf(nmb.doubleValue())
                                   .setScale(RATE_SCALE, RoundingMode.HALF_EVEN);
                }
                else
                {
                    bd = null;
                }

                if (bd != null)
                {
                    boolean b = RebalancerUtil.inRange(
                        bd, CASH_RATIO_MIN, true, CASH_RATIO_MAX, true
                    );
                    if (b)
                    {
                        final BigDecimal higher;
                        if (this.cashRatioUpperCheckBox.isSelected())
                        {
                            higher = (BigDecimal) this.cashRatioUpperTF.getValue();
                            if (higher != null)
                            {
                                // cmp must be at most 0; a lower 0.30 against an upper 0.20 gives
                                // cmp 1, so the value is rejected and the field cleared.
                                final int cmp = bd.compareTo(higher);
                                if (cmp <= 0)
                                {
                                    this.cashRatioLowerTF.setValue(bd);
                                }
                                else
                                {
                                    final String title = Rebalancer.messagesBundle.getString(
                                        "invalidCashRatioTitle"
                                    );
                                    final String msgPtn = Rebalancer.messagesBundle.getString(
                                        "ratioHighLowMsg"
                                    );
                                    // The arguments are upper then lower, the same order as in the
                                    // upper branch, so ratioHighLowMsg always gets the higher
                                    // bound first.
                                    JOptionPane.showMessageDialog(
                                        this,
                                        String.format(
                                            msgPtn,
                                            higher.movePointRight(2),
                                            bd.movePointRight(2)
                                        ),
                                        title,
                                        JOptionPane.ERROR_MESSAGE
                                    );
                                    this.cashRatioLowerTF.setValue(null);
                                }
                            }
                            else
                            {
                                this.cashRatioLowerTF.setValue(bd);
                            }
                        }
                        else
                        {
                            this.cashRatioLowerTF.setValue(bd);
                        }
                    }
                    else
                    {
                        final String title = Rebalancer.messagesBundle.getString(
                            "invalidCashRatioTitle"
                        );
                        final String msgPtn = Rebalancer.messagesBundle.getString(
                            "cashRatioNotInRangeMsg"
                        );
                        JOptionPane.showMessageDialog(
                            this,
                            String.format(
                                msgPtn,
                                bd.movePointRight(2),
                                CASH_RATIO_MIN.movePointRight(2),
                                CASH_RATIO_MAX.movePointRight(2)
                            ),
                            title,
                            JOptionPane.ERROR_MESSAGE
                        );
                        // Clearing after an out-of-range value leaves the lower limit unset, so
                        // its getter yields null.
                        this.cashRatioLowerTF.setValue(null);
                    }
                }
            }
        }
        else if (source == this.collateralRatioUpperTF)
        {
            // Same steps as the cash branches, with collateral bounds and the collateral dialog
            // title.
            if (newValue != null)
            {
                BigDecimal bd;
                if (newValue instanceof BigDecimal)
                {
                    bd = (BigDecimal) newValue;
                }
                else if (newValue instanceof Number)
                {
                    final Number nmb = (Number) newValue;
                    bd = BigDecimal.valueOf(nmb.doubleValue())
                                   .setScale(RATE_SCALE, RoundingMode.HALF_EVEN);
                }
                else
                {
                    bd = null;
                }

                if (bd != null)
                {
                    // Only COLL_RATIO_MIN is supplied; null takes the place of the upper bound the
                    // cash checks pass.
                    boolean b = RebalancerUtil.inRange(
                        bd, COLL_RATIO_MIN, true, null, true
                    );
                    if (b)
                    {
                        BigDecimal lower;
                        if (this.collateralRatioLowerCheckBox.isSelected())
                        {
                            lower = (BigDecimal) this.collateralRatioLowerTF.getValue();
                            if (lower != null)
                            {
                                int cmp = bd.compareTo(lower);
                                // An upper collateral value equal to the lower one is accepted,
                                // just as for cash ratios.
                                if (cmp >= 0)
                                {
                                    this.collateralRatioUpperTF.setValue(bd);
                                }
                                else
                                {
                                    String title = Rebalancer.messagesBundle.getString(
                                        "invalidCollRatioTitle"
                                    );
                                    String msgPtn = Rebalancer.messagesBundle.getString(
                                        "ratioHighLowMsg"
                                    );
                                    JOptionPane.showMessageDialog(
                                        this,
                                        String.format(
                                            msgPtn,
                                            bd.movePointRight(2),
                                            lower.movePointRight(2)
                                        ),
                                        title,
                                        JOptionPane.ERROR_MESSAGE
                                    );
                                    this.collateralRatioUpperTF.setValue(null);
                                }
                            }
                            else
                            {
                                this.collateralRatioUpperTF.setValue(bd);
                            }
                        }
                        else
                        {
                            this.collateralRatioUpperTF.setValue(bd);
                        }
                    }
                    else
                    {
                        String title = Rebalancer.messagesBundle.getString(
                            "invalidCollRatioTitle"
                        );
                        String msgPtn = Rebalancer.messagesBundle.getString(
                            "collRatioNotInRangeMsg"
                        );
                        // This message gets two arguments, the value and the minimum, since no
                        // maximum is checked.
                        JOptionPane.showMessageDialog(
                            this,
                            String.format(
                                msgPtn,
                                bd.movePointRight(2),
                                COLL_RATIO_MIN.movePointRight(2)
                            ),
                            title,
                            JOptionPane.ERROR_MESSAGE
                        );
                        this.collateralRatioUpperTF.setValue(null);
                    }
                }
            }
        }

        else if (source == this.collateralRatioLowerTF)
        {
            // Lower collateral branch: minimum check first, then the value must not exceed the
            // upper collateral value when that box is ticked.
            if (newValue != null)
            {
                BigDecimal bd;
                if (newValue instanceof BigDecimal)
                {
                    bd = (BigDecimal) newValue;
                }
                else if (newValue instanceof Number)
                {
                    final Number nmb = (Number) newValue;
                    bd = BigDecimal.valueOf(nmb.doubleValue())
                                   .setScale(RATE_SCALE, RoundingMode.HALF_EVEN);
                }
                else
                {
                    bd = null;
                }

                if (bd != null)
                {
                    boolean b = RebalancerUtil.inRange(
                        bd, COLL_RATIO_MIN, true, null, true
                    );
                    if (b)
                    {
                        final BigDecimal higher;
                        if (this.collateralRatioUpperCheckBox.isSelected())
                        {
                            higher = (BigDecimal) this.collateralRatioUpperTF.getValue();
                            if (higher != null)
                            {
                                int cmp = bd.compareTo(higher);
                                // A lower value equal to the upper one passes; only a strictly
                                // greater lower value is rejected.
                                if (cmp <= 0)
                                {
                                    this.collateralRatioLowerTF.setValue(bd);
                                }
                                else
                                {
                                    String title = Rebalancer.messagesBundle.getString(
                                        "invalidCollRatioTitle"
                                    );
                                    String msgPtn = Rebalancer.messagesBundle.getString(
                                        "ratioHighLowMsg"
                                    );
                                    JOptionPane.showMessageDialog(
                                        this,
                                        String.format(
                                            msgPtn,
                                            higher.movePointRight(2),
                                            bd.movePointRight(2)
                                        ),
                                        title,
                                        JOptionPane.ERROR_MESSAGE
                                    );
                                    this.collateralRatioLowerTF.setValue(null);
                                }
                            }
                            else
                            {
                                this.collateralRatioLowerTF.setValue(bd);
                            }
                        }
                        else
                        {
                            this.collateralRatioLowerTF.setValue(bd);
                        }
                    }
                    else
                    {
                        final String title = Rebalancer.messagesBundle.getString(
                            "invalidCollRatioTitle"
                        );
                        final String msgPtn = Rebalancer.messagesBundle.getString(
                            "collRatioNotInRangeMsg"
                        );
                        // Same two-argument range message as the upper collateral branch.
                        JOptionPane.showMessageDialog(
                            this,
                            String.format(
                                msgPtn,
                                bd.movePointRight(2),
                                COLL_RATIO_MIN.movePointRight(2)
                            ),
                            title,
                            JOptionPane.ERROR_MESSAGE
                        );
                        this.collateralRatioLowerTF.setValue(null);
                    }
                }
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        Logger.logger.debug(String.format("itemStateChanged(%s).", evt));

        // Maps each of the four checkboxes to the percent field it controls.
        Object source = evt.getSource();
        PercentTextField targetTF;
        if (source == this.cashRatioUpperCheckBox)
        {
            targetTF = this.cashRatioUpperTF;
        }
        else if (source == this.cashRatioLowerCheckBox)
        {
            targetTF = this.cashRatioLowerTF;
        }
        else if (source == this.collateralRatioUpperCheckBox)
        {
            targetTF = this.collateralRatioUpperTF;
        }
        else if (source == this.collateralRatioLowerCheckBox)
        {
            targetTF = this.collateralRatioLowerTF;
        }
        else
        {
            Logger.logger.warn(String.format("Unexpected event source %s", source));
            targetTF = null;
        }

        // SELECTED enables the field and DESELECTED disables it; the value stays in the field
        // either way, and the limit getters ignore it while the box is cleared.
        int stateChange = evt.getStateChange();
        switch (stateChange)
        {
        case ItemEvent.SELECTED:
            targetTF.setEnabled(true);
            break;

        case ItemEvent.DESELECTED:
            targetTF.setEnabled(false);
            break;

        default:
            // Any other state change is only logged at warn level; the field is left as it is.
            Logger.logger.warn(
                String.format("Unexpected state %d", stateChange)
            );
            break;
        }
    }

}
