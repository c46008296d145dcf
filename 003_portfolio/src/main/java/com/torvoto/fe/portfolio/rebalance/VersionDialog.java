/*
 * Builds a read-only version panel inside a JDialog. setup() lays out a title row, an icon,
 * labelled value fields and a close button on a GridBagLayout, and the five setters later
 * overwrite the value fields that setup() created. The constructors only forward to JDialog, so
 * setup() must run before any setter, or the setter dereferences a null field. The grid has three
 * columns: column 0 holds the icon (rows 1 to 4) and the close button (rows 5 and 6), column 1 the
 * right-aligned captions and column 2 the left-aligned values, with row 0 carrying the title
 * across columns 0 and 1. setup() neither packs nor shows the dialog.
 */
package com.torvoto.fe.portfolio.rebalance;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Rebalancerのバージョンダイアログ
 */
public class VersionDialog extends JDialog implements RebalancerConstants {

  private static final long serialVersionUID = 2353651762207570544L;
  /**
   * Class.getResource resolves this path relative to this class's package because it has no
   * leading slash; a missing file makes setup fall back to a text label.
   */
  private static String VERSION_ICON_PATH = "images/Icon002.png";
  /**
   * Outer insets go on the sides of a cell that face the dialog border, and INSET_INTNL goes on
   * sides that face another cell; e.g. the mode field gets 10 on its top and right but 2 on its
   * left and bottom.
   */
  private static int INSET_TOP = 10;
  private static int INSET_LEFT = 10;
  private static int INSET_BOTTOM = 10;
  private static int INSET_RIGHT = 10;
  private static int INSET_INTNL = 2;
  /**
   * The five value fields are kept so the setters can replace their text after setup; all are null
   * until setup runs.
   */
  private JTextField modeTF;
  private JTextField hidTF;
  private JTextField serialNumberTF;
  private JTextField licenseeTF;
  private JTextField organizationTF;

  /**
   * コンストラクター
   */
  public VersionDialog() {
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Dialog owner) {
    // Every constructor only forwards to the matching JDialog constructor and builds no content.
    super(owner);
  }


  /**
   * コンストラクター
   */
  public VersionDialog(Dialog owner, boolean modal) {
    super(owner, modal);
  }


  /**
   * コンストラクター
   */
  public VersionDialog(Dialog owner, String title) {
    super(owner, title);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Dialog owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Frame owner) {
    super(owner);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Frame owner, String title) {
    super(owner, title);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
    super(owner, title, modal, gc);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Window owner) {
    super(owner);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Window owner, ModalityType type) {
    super(owner, type);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Window owner, String title) {
    super(owner, title);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Window owner, String title, ModalityType type) {
    super(owner, title, type);
  }

  /**
   * コンストラクター
   */
  public VersionDialog(Window owner, String title, ModalityType type, GraphicsConfiguration gc) {
    super(owner, title, type, gc);
  }

  /**
   * セットアップ
   */
  public void setup() {
    // Serves both as the icon's description and as the label text when the image cannot be loaded.
    String description = "Rebalancer";

    // アイコン・イメージ作成
    URL imgURL = this.getClass().getResource(VERSION_ICON_PATH);
    ImageIcon icon;
    if (imgURL != null) {
      icon = new ImageIcon(imgURL, description);
    } else {
      icon = null;
    }

    Container contentPane = getContentPane();
    // Replaces the content pane's default layout; every add below relies on GridBagConstraints.
    contentPane.setLayout(new GridBagLayout());

    // Closing from the window frame disposes the dialog, the same as the close button.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // As a top-level window, this location is in screen coordinates.
    setLocation(30, 30);

    // ---------------------------------------------------------------
    // 「アイコン・イメージ」運用中設定
    // ---------------------------------------------------------------
    GridBagConstraints gbc = new GridBagConstraints();
    // One constraints object is reused for every add. GridBagLayout stores a clone, insets
    // included, on each add, so later changes don't move cells already placed. Each block
    // therefore resets whatever it needs, and whatever it skips carries over from the previous
    // block.
    gbc.insets = new Insets(0, 0, 0, 0);
    JLabel imgLbl = new JLabel();
    imgLbl.setAlignmentY(0.0f);
    imgLbl.setOpaque(false);
    // The label is filled now but placed only after the title row, at grid position (0,1).
    if (icon != null) {
      imgLbl.setIcon(icon);
      imgLbl.setText(null);
    } else {
      imgLbl.setIcon(null);
      imgLbl.setText(description);
    }

    // ---------------------------------------------------------------
    // 項目コラム見出し作成
    // ---------------------------------------------------------------
    JLabel label = new JLabel("Rebalancer v.1.0.0a");
    // Logical font Dialog, bold, 16 point; the other captions keep the look-and-feel default.
    label.setFont(new Font("Dialog", Font.BOLD, 16));
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Spanning columns 0 and 1 puts the title over both the icon column and the caption column,
    // leaving column 2 for the mode field.
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    // Top and left outer insets put the title in the upper-left corner.
    gbc.insets.set(INSET_TOP, INSET_LEFT, INSET_INTNL, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値コラム見出し作成
    // ---------------------------------------------------------------
    modeTF = new JTextField("Trial Version");
    // Non-editable and borderless, the field reads like a label, but its text can still be
    // selected and copied.
    modeTF.setEditable(false);
    modeTF.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    // Top and right insets are the outer ones because this cell is the dialog's upper-right
    // corner.
    gbc.insets.set(INSET_TOP, INSET_INTNL, INSET_INTNL, INSET_RIGHT);
    contentPane.add(modeTF, gbc);

    // ---------------------------------------------------------------
    // 「アイコン・イメージ」作成
    // ---------------------------------------------------------------
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    // Four rows tall, so the icon sits beside the HID, serial number, licensee and organization
    // rows.
    gbc.gridheight = 4;
    gbc.fill = GridBagConstraints.NONE;
    // anchor is not reset here and stays CENTER from the mode field block.
    gbc.insets.set(INSET_INTNL, INSET_LEFT, INSET_INTNL, INSET_INTNL);
    contentPane.add(imgLbl, gbc);

    // ---------------------------------------------------------------
    // 項目「HID」作成
    // ---------------------------------------------------------------
    label = new JLabel("HID :");
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    // LINE_END pushes each caption against the value column in left-to-right orientation; the
    // values use LINE_START to meet it.
    gbc.anchor = GridBagConstraints.LINE_END;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値「HID」作成
    // ---------------------------------------------------------------
    hidTF = new JTextField("n/a");
    hidTF.setEditable(false);
    hidTF.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_RIGHT);
    contentPane.add(hidTF, gbc);

    // ---------------------------------------------------------------
    // 項目「シリアル番号」作成
    // ---------------------------------------------------------------
    label = new JLabel("Serial Number :");
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_END;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値「シリアル番号」作成
    // ---------------------------------------------------------------
    serialNumberTF = new JTextField("n/a");
    serialNumberTF.setEditable(false);
    serialNumberTF.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_RIGHT);
    contentPane.add(serialNumberTF, gbc);

    // ---------------------------------------------------------------
    // 項目「ライセンス表示」作成
    // ---------------------------------------------------------------
    label = new JLabel("Licensee :");
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_END;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値「ライセンス表示」作成
    // ---------------------------------------------------------------
    licenseeTF = new JTextField("n/a");
    licenseeTF.setEditable(false);
    licenseeTF.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 3;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_RIGHT);
    contentPane.add(licenseeTF, gbc);

    // ---------------------------------------------------------------
    // 項目「所属表示」作成
    // ---------------------------------------------------------------
    label = new JLabel("Organization :");
    gbc.gridx = 1;
    gbc.gridy = 4;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_END;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値「所属表示」作成
    // ---------------------------------------------------------------
    organizationTF = new JTextField("n/a");
    organizationTF.setEditable(false);
    organizationTF.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 4;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_RIGHT);
    contentPane.add(organizationTF, gbc);

    // ---------------------------------------------------------------
    // 「閉じる」ボタン作成
    // ---------------------------------------------------------------
    JButton closeButton = new JButton();
    // Button text comes from Rebalancer.labelsBundle under the key close rather than being fixed
    // here.
    closeButton.setText(Rebalancer.labelsBundle.getString("close"));
    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        dispose();
      }
    });
    gbc.gridx = 0;
    gbc.gridy = 5;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    // INSET_BOTTOM because the button touches the dialog's lower edge.
    gbc.insets.set(INSET_INTNL, INSET_LEFT, INSET_BOTTOM, INSET_INTNL);
    contentPane.add(closeButton, gbc);

    // ---------------------------------------------------------------
    // 項目「著作権表示」作成
    // ---------------------------------------------------------------
    label = new JLabel("Copyright :");
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_END;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値「著作権表示」作成
    // ---------------------------------------------------------------
    JTextField textField = new JTextField("Taro Yamada 2020");
    textField.setEditable(false);
    textField.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 5;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_INTNL, INSET_RIGHT);
    contentPane.add(textField, gbc);

    // ---------------------------------------------------------------
    // 項目「連絡先表示」作成
    // ---------------------------------------------------------------
    label = new JLabel("Contact :");
    gbc.gridx = 1;
    gbc.gridy = 6;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_END;
    gbc.fill = GridBagConstraints.NONE;
    // The contact row is the last one, so both its caption and its value take the outer bottom
    // inset.
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_BOTTOM, INSET_INTNL);
    contentPane.add(label, gbc);

    // ---------------------------------------------------------------
    // 項目値「連絡先表示」作成
    // ---------------------------------------------------------------
    textField = new JTextField("contact@vendor.example");
    textField.setEditable(false);
    textField.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridx = 2;
    gbc.gridy = 6;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.set(INSET_INTNL, INSET_INTNL, INSET_BOTTOM, INSET_RIGHT);
    contentPane.add(textField, gbc);

  }

  /**
   * モード・テキストを設定する
   * @param s 設定する文字列
   */
  public void setModeText(String s) {
    // Each setter needs setup to have created its field first, otherwise it throws
    // NullPointerException.
    modeTF.setText(s);
  }

  /**
   * HIDテキストを設定する
   * @param s 設定する文字列
   */
  public void setHidText(String s) {
    // Replaces the n/a placeholder that setup put in.
    hidTF.setText(s);
  }

  /**
   * シリアル番号テキストを設定する
   * @param s 設定する文字列
   */
  public void setSerialNumberText(String s) {
    // Same precondition as the other setters; the text replaces the serial number placeholder.
    serialNumberTF.setText(s);
  }

  /**
   * ライセンス表示テキストを設定する
   * @param s 設定する文字列
   */
  public void setLicenseeText(String s) {
    licenseeTF.setText(s);
  }

  /**
   * 所属表示テキストを設定する
   * @param s 設定する文字列
   */
  public void setOrganizationText(String s) {
    organizationTF.setText(s);
  }
}
