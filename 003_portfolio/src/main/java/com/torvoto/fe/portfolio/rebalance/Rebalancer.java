/*
 * Runs a Swing desktop tool that rebalances a portfolio and turns the result into orders. go()
 * runs init(), then start(), then blocks on a shared monitor until told to quit, then runs stop()
 * and term(). init() reads an XML configuration through the nested SAX handler, which fills the
 * securities, calculator and license number fields. It then loads the resource bundles and icon
 * and schedules building the frames on the Swing event thread. Menu items and buttons all route to
 * actionPerformed, which passes portfolios between the current and modified portfolio frames, the
 * calculator and the order generator. The exit menu item, a confirmed window close and the
 * shutdown hook each end the wait by notifying the same monitor.
 */
package com.torvoto.fe.portfolio.rebalance;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import com.torvoto.conf.ConfiguratorXML;
import com.torvoto.conf.XmlNode;
import com.torvoto.fe.portfolio.Execution;
import com.torvoto.fe.portfolio.Order;
import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.license.rockey2.DongleManager;
import com.torvoto.util.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Rebalancer implements ActionListener, WindowListener, RebalancerConstants {

	/**
	 * Registered as a JVM shutdown hook in init(). When the JVM begins shutting down, it wakes the
	 * thread blocked in go() by notifying the monitor it was given, which must be the same object
	 * go() waits on.
	 */
	private class SignalHandler extends Thread {
		private Object monitor;

		SignalHandler(final Object m) {
			super();
			monitor = m;
		}

		@Override
		public void run() {
			Logger.logger.info("Shutdown requested.");
			// notify() must be called while holding the monitor's lock, hence the synchronized
			// block; without it the call throws IllegalMonitorStateException.
			synchronized (monitor) {
				monitor.notify();
			}
		}
	}

	public static int ROCKEY_USER_DATA_LEN = 512;

	/**
	 * Loaded in init() after configure() and read for frame titles, menu labels and messages, so
	 * no GUI code may run before init() assigns them.
	 */
	public static ResourceBundle titlesBundle;
	public static ResourceBundle labelsBundle;
	public static ResourceBundle messagesBundle;

	/**
	 * Set from the configuration's license element. -1 stands for no valid number and is also
	 * stored when that text fails to parse; the value is passed to the dongle manager when the
	 * version dialog opens.
	 */
	public static int licenseNo = -1;

	/**
	 * Captured once when the class loads, so it keeps the launch date for the whole run.
	 */
	public static final FormattedDate today = new FormattedDate(new Date());

	private static String frameIconPath = "images/Icon002.png";
	/**
	 * Loaded relative to this class in init() and left null when the resource is missing, which is
	 * why each frame checks it before setting an icon.
	 */
	protected static ImageIcon frameIcon;

	/**
	 * Lock and wake-up signal shared by go(), which waits on it, and by the exit menu item, the
	 * confirmed window close and the shutdown hook, which notify it.
	 */
	private Object monitor;
	private SignalHandler signalHandler;

	/**
	 * Assigned when the configuration's securities element ends, then shared by the calculator,
	 * the order generator and every frame and dialog that is given it.
	 */
	private Securities securities;

	private JMenuItem exitMenuItem;
	private JMenuItem rebalanceMenuItem;
	private JMenuItem generateOrdersMenuItem;
	private JMenuItem applyExecutionsMenuItem;
	private JMenuItem currentPortfolioMenuItem;
	private JMenuItem modifiedPortfolioMenuItem;
	private JMenuItem executionMenuItem;
	private JMenuItem orderMenuItem;
	private JMenuItem secMastMenuItem;
	private JMenuItem versionMenuItem;

	private PortfolioFrame currentPortfolioFrame;
	private PortfolioFrame modifiedPortfolioFrame;
	private OrderFrame orderFrame;
	private ExecutionFrame executionFrame;
	private SecurityMasterFrame securityMasterFrame;
	private CommanderFrame commanderFrame;

	private JButton rebalanceButton;
	private JButton generateOrdersButton;
	private JButton applyExecutionsButton;

	private VersionDialog versionDialog;

	/**
	 * Created by the XML handler when the calculator element starts; stays null if the
	 * configuration has no such element.
	 */
	private Calculator calculator;
	private OrderGenerator orderGenerator;
	private DongleManager dongleManager;

	/**
	 * The monitor is created before the hook so both the hook and go() use one lock object; the
	 * hook is only registered later, in init().
	 */
	public Rebalancer() {
		monitor = new Object();
		signalHandler = new SignalHandler(monitor);
	}

	@Override
	protected void finalize() throws Throwable {
		monitor = null;
		signalHandler = null;

		commanderFrame = null;
		versionDialog = null;

		currentPortfolioFrame = null;
		modifiedPortfolioFrame = null;
		orderFrame = null;
		executionFrame = null;
	}

	/**
	 * Single listener for every menu item and command button. Identity comparison against the
	 * stored components picks the branch, so the compared fields must already be assigned by
	 * createMenuBar() and createFrames().
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {

		Logger.logger.debug(String.format("actionPerformed(%s)", evt));

		Object source = evt.getSource();
		if (source == exitMenuItem) {
			// Unlike windowClosing, the exit item asks for no confirmation and wakes go()
			// directly, which then runs stop() and term().
			synchronized (monitor) {
				monitor.notify();
			}

		} else if (source == versionMenuItem) {

			// A non-negative handle means a dongle for licenseNo was opened. Its details are read
			// while it is open, and it is closed before the dialog shows. A failed open sends the
			// dialog to the trial branch.
			int handle = dongleManager.open(licenseNo);
			if (handle >= 0) {
				int hid = dongleManager.getHid();
				String sn = dongleManager.getSerialNumber();
				String dt = dongleManager.getLicenseDate();
				String lic = dongleManager.getLicensee();
				String organization = dongleManager.getOrganization();

				versionDialog.setModeText("Licensed Version");
				// The hardware id is shown in hex, so 255 is displayed as 0xff.
				versionDialog.setHidText(String.format("0x%x", hid));
				versionDialog.setSerialNumberText(String.format("%s (%s)", sn, dt));
				versionDialog.setLicenseeText(lic);
				versionDialog.setOrganizationText(organization);

				dongleManager.close();
			} else {
				int hid = dongleManager.getFirstHid();
				versionDialog.setModeText("Trial Version");
				versionDialog.setHidText(String.format("0x%x", hid));
				versionDialog.setSerialNumberText("n/a");
				versionDialog.setLicenseeText("n/a");
				versionDialog.setOrganizationText("n/a");
			}

			// pack() runs after the texts are set so the dialog is sized to the new field
			// contents.
			versionDialog.pack();
			versionDialog.setVisible(true);

		} else if (source == currentPortfolioMenuItem) {
			// Each window item restores its frame: setVisible reshows it if hidden,
			// setState(NORMAL) de-iconifies it and toFront raises it above the others.
			currentPortfolioFrame.setVisible(true);
			currentPortfolioFrame.setState(JFrame.NORMAL);
			currentPortfolioFrame.toFront();
		} else if (source == modifiedPortfolioMenuItem) {
			modifiedPortfolioFrame.setVisible(true);
			modifiedPortfolioFrame.setState(JFrame.NORMAL);
			modifiedPortfolioFrame.toFront();
		} else if (source == executionMenuItem) {
			executionFrame.setVisible(true);
			executionFrame.setState(JFrame.NORMAL);
			executionFrame.toFront();
		} else if (source == orderMenuItem) {
			orderFrame.setVisible(true);
			orderFrame.setState(JFrame.NORMAL);
			orderFrame.toFront();
		} else if (source == secMastMenuItem) {
			securityMasterFrame.setVisible(true);
			securityMasterFrame.setState(JFrame.NORMAL);
			securityMasterFrame.toFront();
		} else if (source == rebalanceButton || source == rebalanceMenuItem) {
			// Limits, method and rounding units are copied from the commander frame into the
			// calculator on every press, so edits made there take effect at the next rebalance.
			BigDecimal cashRatioUpper = commanderFrame.getCashRatioUpperLimit();
			calculator.setCashRatioUpper(cashRatioUpper);
			BigDecimal cashRatioLower = commanderFrame.getCashRatioLowerLimit();
			calculator.setCashRatioLower(cashRatioLower);
			BigDecimal collateralRatioUpper = commanderFrame.getCollateralRatioUpperLimit();
			calculator.setCollateralRatioUpper(collateralRatioUpper);
			BigDecimal collateralRatioLower = commanderFrame.getCollateralRatioLowerLimit();
			calculator.setCollateralRatioLower(collateralRatioLower);

			calculator.setRebalanceMethod(commanderFrame.getRebalanceMethod());

			Portfolio currentPortfolio = currentPortfolioFrame.getPortfolio();
			Portfolio modifiedPortfolio = modifiedPortfolioFrame.getPortfolio();
			RoundUnit roundUnitLong = commanderFrame.getRoundUnitLong();
			RoundUnit roundUnitShort = commanderFrame.getRoundUnitShort();
			// The current portfolio is the input, and the modified frame's own portfolio object is
			// handed over as the result; that frame is refreshed afterwards to redisplay it.
			calculator.setSourcePortfolio(currentPortfolio);
			calculator.setResultPortfolio(modifiedPortfolio);
			calculator.setRoundUnitLong(roundUnitLong);
			calculator.setRoundUnitShort(roundUnitShort);
			calculator.rebalance(commanderFrame);

			modifiedPortfolioFrame.refresh();

		} else if (source == generateOrdersButton || source == generateOrdersMenuItem) {

			// The generator gets the current portfolio as the starting point and the modified one
			// as the target. The modified frame only holds a target after rebalance or apply
			// executions has written to it.
			Portfolio currentPortfolio = currentPortfolioFrame.getPortfolio();
			orderGenerator.setCurrentPortfolio(currentPortfolio);
			Portfolio targetPortfolio = modifiedPortfolioFrame.getPortfolio();
			orderGenerator.setTargetPortfolio(targetPortfolio);
			// Orders from the previous run are cleared and the title is reset before the frame's
			// own long and short lists go to the generator. refresh() then shows what those lists
			// hold after generation.
			orderFrame.clearOrders();
			orderFrame.setTitle(titlesBundle.getString(ORDER_FRAME_TTL));
			ArrayList<Order> longOrders = orderFrame.getLongOrders();
			orderGenerator.setLongOrders(longOrders);
			ArrayList<Order> shortOrders = orderFrame.getShortOrders();
			orderGenerator.setShortOrders(shortOrders);
			orderGenerator.generateOrders();
			orderFrame.refresh();

		} else if (source == applyExecutionsButton || source == applyExecutionsMenuItem) {

			Portfolio currentPortfolio = currentPortfolioFrame.getPortfolio();
			Portfolio modifiedPortfolio = modifiedPortfolioFrame.getPortfolio();
			ArrayList<Execution> longExecutions = executionFrame.getLongExecutions();
			ArrayList<Execution> shortExecutions = executionFrame.getShortExecutions();
			// deepCopy from the current portfolio runs before applyExecutions, so the executions
			// start from the current holdings rather than from a rebalance result or an earlier
			// apply.
			modifiedPortfolio.deepCopy(currentPortfolio);
			modifiedPortfolio.applyExecutions(longExecutions, shortExecutions);
			modifiedPortfolioFrame.refresh();
		} else {
			// Reached only for sources not handled above; every addActionListener(this) in this
			// class targets one of the compared components.
			Logger.logger.warn(String.format("Unexpected event %s.", evt));
		}
	}

	@Override
	public void windowOpened(final WindowEvent e) {
		Logger.logger.debug(String.format("windowOpened() invoked. event=%s.", e));
	}

	/**
	 * The commander frame uses DO_NOTHING_ON_CLOSE, so this handler decides what closing does:
	 * only a Yes in the confirmation wakes go(), and No leaves every window open.
	 */
	@Override
	public void windowClosing(final WindowEvent e) {
		Logger.logger.debug(String.format("windowClosing() invoked. event=%s.", e));

		String title = messagesBundle.getString("okToExitTitle");
		String message = messagesBundle.getString("okToExitMsg");
		// The message text passes through String.format with no arguments, so format escapes in
		// the bundle text, such as %n for a line break, are expanded.
		int rc = JOptionPane.showConfirmDialog(commanderFrame, String.format(message), title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (rc == JOptionPane.YES_OPTION) {
			synchronized (monitor) {
				monitor.notify();
			}
		}
	}

	@Override
	public void windowClosed(final WindowEvent e) {
		Logger.logger.debug(String.format("windowClosed() invoked. event=%s.", e));
	}

	@Override
	public void windowIconified(final WindowEvent e) {
		Logger.logger.debug(String.format("windowIconified() invoked. event=%s.", e));
	}

	@Override
	public void windowDeiconified(final WindowEvent e) {
		Logger.logger.debug(String.format("windowDeiconified() invoked. event=%s.", e));
	}

	@Override
	public void windowActivated(final WindowEvent e) {
		Logger.logger.debug(String.format("windowActivated() invoked. event=%s.", e));
	}

	@Override
	public void windowDeactivated(final WindowEvent e) {
		Logger.logger.debug(String.format("windowDeactivated() invoked. event=%s.", e));
	}

	/**
	 * Builds the File, Command, Window and Help menus. Each item takes its label from labelsBundle
	 * by key and gets a mnemonic, and storing the items in fields is what lets actionPerformed
	 * recognise them. It must run after init() has loaded the bundles.
	 */
	private JMenuBar createMenuBar() {

		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu(labelsBundle.getString("file"));
		menu.setMnemonic(KeyEvent.VK_F);

		String menuItemName = "exit";
		exitMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		exitMenuItem.setMnemonic(KeyEvent.VK_X);
		exitMenuItem.addActionListener(this);
		menu.add(exitMenuItem);
		menuBar.add(menu);

		menu = new JMenu(labelsBundle.getString("command"));
		menu.setMnemonic(KeyEvent.VK_C);

		menuItemName = "rebalance";
		rebalanceMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		rebalanceMenuItem.setMnemonic(KeyEvent.VK_R);
		rebalanceMenuItem.addActionListener(this);
		menu.add(rebalanceMenuItem);

		menuItemName = "generateOrders";
		generateOrdersMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		generateOrdersMenuItem.setMnemonic(KeyEvent.VK_G);
		generateOrdersMenuItem.addActionListener(this);
		menu.add(generateOrdersMenuItem);

		menuItemName = "applyExecutions";
		applyExecutionsMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		applyExecutionsMenuItem.setMnemonic(KeyEvent.VK_A);
		applyExecutionsMenuItem.addActionListener(this);
		menu.add(applyExecutionsMenuItem);

		menuBar.add(menu);

		menu = new JMenu(labelsBundle.getString("window"));
		menu.setMnemonic(KeyEvent.VK_W);

		menuItemName = "currentPortfolio";
		currentPortfolioMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		// C is also the Command menu's mnemonic, but item mnemonics only act inside their open
		// menu, so the two do not collide.
		currentPortfolioMenuItem.setMnemonic(KeyEvent.VK_C);
		currentPortfolioMenuItem.addActionListener(this);
		menu.add(currentPortfolioMenuItem);

		menuItemName = "modifiedPortfolio";
		modifiedPortfolioMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		modifiedPortfolioMenuItem.setMnemonic(KeyEvent.VK_M);
		modifiedPortfolioMenuItem.addActionListener(this);
		menu.add(modifiedPortfolioMenuItem);

		menuItemName = "order";
		orderMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		orderMenuItem.setMnemonic(KeyEvent.VK_O);
		orderMenuItem.addActionListener(this);
		menu.add(orderMenuItem);

		menuItemName = "execution";
		executionMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		executionMenuItem.setMnemonic(KeyEvent.VK_E);
		executionMenuItem.addActionListener(this);
		menu.add(executionMenuItem);

		menuItemName = "securityMaster";
		secMastMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		secMastMenuItem.setMnemonic(KeyEvent.VK_S);
		secMastMenuItem.addActionListener(this);
		menu.add(secMastMenuItem);

		menuBar.add(menu);

		menu = new JMenu(labelsBundle.getString("help"));
		menu.setMnemonic(KeyEvent.VK_H);

		menuItemName = "version";
		versionMenuItem = new JMenuItem(labelsBundle.getString(menuItemName));
		versionMenuItem.setMnemonic(KeyEvent.VK_V);
		versionMenuItem.addActionListener(this);
		menu.add(versionMenuItem);

		menuBar.add(menu);

		return menuBar;
	}

	/**
	 * Builds and shows the commander window first, then the security master, execution, order,
	 * modified and current portfolio frames, each with its own edit dialog created hidden. Each
	 * dialog takes its frame as owner, so the frame is constructed first. Each frame gets its
	 * dialog and, where used, the dongle manager before its init() call.
	 */
	private void createFrames() throws Exception {

		commanderFrame = new CommanderFrame(titlesBundle.getString(COMMANDER_FRAME_TTL));
		if (frameIcon != null) {
			commanderFrame.setIconImage(frameIcon.getImage());
		}
		// Closing the commander window does nothing by itself; windowClosing, registered just
		// below, asks for confirmation and signals go().
		commanderFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		commanderFrame.setJMenuBar(createMenuBar());
		commanderFrame.init();
		commanderFrame.addWindowListener(this);

		// The buttons are fetched from the commander frame after its init() and wired to this
		// listener, so they share the menu items' branches in actionPerformed.
		rebalanceButton = commanderFrame.getRebalanceButton();
		rebalanceButton.addActionListener(this);
		generateOrdersButton = commanderFrame.getGenerateOrdersButton();
		generateOrdersButton.addActionListener(this);
		applyExecutionsButton = commanderFrame.getApplyExecutionsButton();
		applyExecutionsButton.addActionListener(this);

		commanderFrame.pack();
		commanderFrame.setVisible(true);

		// The security master frame and its dialog start hidden; the Window menu's security master
		// item shows them.
		securityMasterFrame = new SecurityMasterFrame(titlesBundle.getString(SECMAST_FRAME_TTL), securities);
		if (frameIcon != null) {
			securityMasterFrame.setIconImage(frameIcon.getImage());
		}
		SecurityDialog securityDialog = new SecurityDialog(securityMasterFrame, titlesBundle.getString("security"));
		securityDialog.setParentFrame(securityMasterFrame);
		securityDialog.init();
		securityDialog.pack();
		securityDialog.setVisible(false);

		securityMasterFrame.init();
		securityMasterFrame.setSecurityDialog(securityDialog);
		securityMasterFrame.pack();
		securityMasterFrame.setVisible(false);

		// The execution and order frames start with empty long and short lists. Apply executions
		// reads the execution frame's lists, and generate orders clears and refills the order
		// frame's lists.
		executionFrame = new ExecutionFrame(titlesBundle.getString(EXECUTION_FRAME_TTL), new ArrayList<Execution>(),
				new ArrayList<Execution>(), securities);
		if (frameIcon != null) {
			executionFrame.setIconImage(frameIcon.getImage());
		}
		ExecutionDialog executionDialog = new ExecutionDialog(executionFrame, titlesBundle.getString("execution"));
		executionDialog.setSecurities(securities);
		executionDialog.init();
		executionDialog.pack();
		executionDialog.setVisible(false);
		executionDialog.setParentFrame(executionFrame);
		executionFrame.setExecutionDialog(executionDialog);
		executionFrame.setDongleManager(dongleManager);
		executionFrame.init();
		executionFrame.disableModify();
		executionFrame.disableDelete();
		executionFrame.setVisible(true);
		executionFrame.pack();

		orderFrame = new OrderFrame(titlesBundle.getString(ORDER_FRAME_TTL), new ArrayList<Order>(), new ArrayList<Order>(),
				securities);
		if (frameIcon != null) {
			orderFrame.setIconImage(frameIcon.getImage());
		}
		OrderDialog orderDialog = new OrderDialog(orderFrame, titlesBundle.getString("order"));
		orderDialog.setSecurities(securities);
		orderDialog.init();
		orderDialog.pack();
		orderDialog.setVisible(false);
		orderDialog.setParentFrame(orderFrame);
		orderFrame.setOrderDialog(orderDialog);
		orderFrame.setDongleManager(dongleManager);
		orderFrame.init();
		orderFrame.disableModify();
		orderFrame.disableDelete();
		orderFrame.setVisible(true);
		orderFrame.pack();

		// The modified portfolio frame is made read-only: loading, adding, editing, modifying,
		// deleting, target rate entry and cash or collateral entry are all disabled. Within this
		// class, its portfolio is written only by the rebalance and apply executions branches of
		// actionPerformed.
		modifiedPortfolioFrame = new PortfolioFrame(titlesBundle.getString(MODIFIED_PF_FRAME_TTL), new Portfolio(
				"ModifiedPortfolio", securities), false);
		if (frameIcon != null) {
			modifiedPortfolioFrame.setIconImage(frameIcon.getImage());
		}
		PositionDialog positionDialog4Modified = new PositionDialog(modifiedPortfolioFrame,
				titlesBundle.getString("position"));
		positionDialog4Modified.setSecurities(securities);
		positionDialog4Modified.setParentFrame(modifiedPortfolioFrame);
		positionDialog4Modified.init();
		positionDialog4Modified.pack();
		positionDialog4Modified.setVisible(false);
		modifiedPortfolioFrame.setDongleManager(dongleManager);
		modifiedPortfolioFrame.init();
		modifiedPortfolioFrame.disableEdit();
		modifiedPortfolioFrame.disableLoad();
		modifiedPortfolioFrame.disableAddLong();
		modifiedPortfolioFrame.disableAddShort();
		modifiedPortfolioFrame.disableModify();
		modifiedPortfolioFrame.disableDelete();
		modifiedPortfolioFrame.disableTargetRateEntry();
		modifiedPortfolioFrame.disableCashTF();
		modifiedPortfolioFrame.disableCollateralTF();
		modifiedPortfolioFrame.setPositionDialog(positionDialog4Modified);
		modifiedPortfolioFrame.pack();
		modifiedPortfolioFrame.setVisible(true);
		modifiedPortfolioFrame.refresh();

		// The current portfolio frame keeps editing enabled; its portfolio is the input to
		// rebalance, order generation and apply executions.
		currentPortfolioFrame = new PortfolioFrame(titlesBundle.getString(CURRENT_PF_FRAME_TTL), new Portfolio(
				"CurrentPortfolio", securities), true);
		if (frameIcon != null) {
			currentPortfolioFrame.setIconImage(frameIcon.getImage());
		}
		PositionDialog positionDialog4Current = new PositionDialog(currentPortfolioFrame,
				titlesBundle.getString("position"));
		positionDialog4Current.setSecurities(securities);
		positionDialog4Current.setParentFrame(currentPortfolioFrame);
		positionDialog4Current.init();
		positionDialog4Current.pack();
		positionDialog4Current.setVisible(false);
		currentPortfolioFrame.setDongleManager(dongleManager);
		currentPortfolioFrame.init();
		currentPortfolioFrame.enableEdit();
		currentPortfolioFrame.disableModify();
		currentPortfolioFrame.disableDelete();
		currentPortfolioFrame.setPositionDialog(positionDialog4Current);
		currentPortfolioFrame.pack();
		currentPortfolioFrame.setVisible(true);
		currentPortfolioFrame.refresh();
	}

	/**
	 * Owned by the commander frame, so it is created after createFrames(); its fields are filled
	 * each time the version menu item is chosen.
	 */
	private void createVersionDialog() {
		versionDialog = new VersionDialog(commanderFrame, titlesBundle.getString("version"), true);
		versionDialog.setup();
		versionDialog.pack();
		versionDialog.setVisible(false);
	}

	/**
	 * Cascades the five secondary windows from the top-left corner, adding CASCADE_SPAN to both x
	 * and y at each step. With a span of s, the security master sits at (0,0), execution at (s,s),
	 * order at (2s,2s), modified portfolio at (3s,3s) and current portfolio at (4s,4s). The
	 * commander frame is not moved here.
	 */
	public void alignFrames() {
		int x = 0;
		int y = 0;

		securityMasterFrame.setBounds(x, y, SECMAST_FRAME_SZ_INI.width, SECMAST_FRAME_SZ_INI.height);

		executionFrame.setBounds(x += CASCADE_SPAN, y += CASCADE_SPAN, EXECUTION_FRAME_SZ_INI.width, EXECUTION_FRAME_SZ_INI.height);

		orderFrame.setBounds(x += CASCADE_SPAN, y += CASCADE_SPAN, ORDER_FRAME_SZ_INI.width, ORDER_FRAME_SZ_INI.height);

		modifiedPortfolioFrame.setBounds(x += CASCADE_SPAN, y += CASCADE_SPAN, PORTFOLIO_FRAME_SZ_INI.width, PORTFOLIO_FRAME_SZ_INI.height);

		currentPortfolioFrame.setBounds(x += CASCADE_SPAN, y += CASCADE_SPAN, PORTFOLIO_FRAME_SZ_INI.width, PORTFOLIO_FRAME_SZ_INI.height);
	}

	/**
	 * Runs on the event dispatch thread. The decoration flags only affect frames and dialogs
	 * created afterwards, so they are set before createFrames().
	 */
	private void createAndShowGUI() throws Exception {
		// Let the look and feel decorate frames and dialogs.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);

		createFrames();
		createVersionDialog();

		alignFrames();
	}

	/**
	 * Called from term() after the wait in go() ends, and releases each window, including hidden
	 * ones. Every field is dereferenced, so createAndShowGUI() must have completed.
	 */
	private void disposeGUI() {
		securityMasterFrame.dispose();
		executionFrame.dispose();
		orderFrame.dispose();
		modifiedPortfolioFrame.dispose();
		currentPortfolioFrame.dispose();
		commanderFrame.dispose();
		versionDialog.dispose();
	}

	/**
	 * SAX handler that turns the configuration into objects. Each start tag pushes an XmlNode, and
	 * text is collected into the node on top. Each end tag pops its node and either stores its
	 * object in a Rebalancer field or applies its text to the object of the enclosing node.
	 * Element names are matched ignoring case.
	 */
	class MyXmlHandler extends DefaultHandler {

		protected Stack<XmlNode> xmlNodeStack;

		@Override
		public void startDocument() {

			Logger.logger.debug("startDocument");
			// A fresh stack is made for each parse; endDocument clears and drops it.
			xmlNodeStack = new Stack<XmlNode>();
		}

		@Override
		public void endDocument() {

			Logger.logger.debug("endDocument");
			xmlNodeStack.clear();
			xmlNodeStack = null;
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {

			// Trimming only decides whether to log; the untrimmed text is appended, so whitespace
			// and newlines around a value become part of its pcData. SAX may deliver one element's
			// text in several calls, which is why text is appended rather than assigned.
			String str = new String(ch, start, length).trim();
			if (str.length() > 0) {
				Logger.logger.debug(String.format("characters:%s(%d).", str, length));
			}

			XmlNode topOfStack = xmlNodeStack.peek();
			StringBuffer pcData = topOfStack.getPcData();
			pcData.append(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(final char[] ch, final int start, final int length) {

			String str = new String(ch, start, length);
			Logger.logger.debug(String.format("ignorableWhitespace:%s(%d).", str, length));
		}

		@Override
		public void startElement(final String uri, final String name, final String qName, final Attributes atts) {

			Logger.logger.debug(String.format("startElement:uri=%s,name=%s,qName=%s.", uri, name, qName));

			for (int i = 0; i < atts.getLength(); i++) {
				Logger.logger.debug(String.format("Attribute:%s=%s.", atts.getLocalName(i), atts.getValue(i)));
			}

			// Without a namespace URI the qualified name is used, otherwise the local name, so
			// namespaced elements are matched by local name alone.
			String type = uri.isEmpty() ? qName : name;

			XmlNode xmlNode = new XmlNode(type);
			xmlNodeStack.push(xmlNode);

			// Only the securities and calculator elements carry an object. The other known
			// elements carry text read at their end tag, and the root and license elements need
			// nothing at the start.
			if (type.equalsIgnoreCase(TAG_CONFIGURATION) || type.equalsIgnoreCase("license")) {
			} else if (type.equalsIgnoreCase(TAG_SECURITIES)) {
				xmlNode.setInstanceObject(new Securities());
			} else if (type.equalsIgnoreCase(TAG_KABU_PLUS_DATA) || type.equalsIgnoreCase(TAG_KABU_PLUS_PRICE)) {
			} else if (type.equalsIgnoreCase(TAG_CALCULATOR)) {
				// The calculator is built with whatever securities holds at this moment. That
				// field is set only when the securities element ends, so that element must close
				// before the calculator element opens.
				xmlNode.setInstanceObject(new Calculator(securities));
			} else if (type.equalsIgnoreCase(TAG_ALMOST_ZERO_THRESHOLD)
					|| type.equalsIgnoreCase(TAG_ALMOST_ZERO_THRESHOLD_ART_PROB)
					|| type.equalsIgnoreCase(TAG_LP_ITER_LIMIT)) {
			} else {
				Logger.logger.warn(String.format("Unknown element name %s.", type));
			}
		}

		@Override
		public void endElement(final String uri, final String name, final String qName) {

			Logger.logger.debug(String.format("endElement:uri=%s,name=%s,qName=%s.", uri, name, qName));

			String type = uri.isEmpty() ? qName : name;

			XmlNode xmlNode = xmlNodeStack.pop();
			// The parent node, or null when the root's end tag pops the last node.
			XmlNode topOfStack = xmlNodeStack.isEmpty() ? null : xmlNodeStack.peek();

			if (type.equalsIgnoreCase(TAG_CONFIGURATION)) {
			} else if (type.equalsIgnoreCase("license")) {
				// pcData is not trimmed, so the license text must be digits only. Text "7" gives
				// 7, while "7" with a newline around it fails to parse and leaves licenseNo at -1.
				String s = xmlNode.getPcData().toString();
				try {
					Rebalancer.licenseNo = Integer.parseInt(s);
				} catch (NumberFormatException ex) {
					Logger.logger.debug(String.format("Invalid license number %s.", s));
					Rebalancer.licenseNo = -1;
				}
			} else if (type.equalsIgnoreCase(TAG_SECURITIES)) {
				// By now the child elements have set any data and price files on this object, so
				// init() runs after them.
				securities = (Securities) xmlNode.getInstanceObject();
				securities.init();
			} else if (type.equalsIgnoreCase(TAG_KABU_PLUS_DATA)) {
				Object obj = topOfStack.getInstanceObject();
				if (obj instanceof Securities) {
					Securities secs = (Securities) obj;
					String nm = xmlNode.getPcData().toString();
					// The untrimmed element text is used as the path, so any whitespace inside the
					// element becomes part of the file name.
					secs.setKabuPlusDataFile(new File(nm));
				} else {
					Logger.logger.warn(String.format("Unexpected object of %s", obj.getClass().getSimpleName()));
				}
			} else if (type.equalsIgnoreCase(TAG_KABU_PLUS_PRICE)) {
				Object obj = topOfStack.getInstanceObject();
				if (obj instanceof Securities) {
					Securities secs = (Securities) obj;
					String nm = xmlNode.getPcData().toString();
					secs.setKabuPlusPriceFile(new File(nm));
				} else {
					Logger.logger.warn(String.format("Unexpected object of %s", obj.getClass().getSimpleName()));
				}
			} else if (type.equalsIgnoreCase(TAG_CALCULATOR)) {
				// By the time it is stored, the calculator has already received any threshold and
				// iteration settings from its child elements.
				calculator = (Calculator) xmlNode.getInstanceObject();
			} else if (type.equalsIgnoreCase(TAG_ALMOST_ZERO_THRESHOLD)) {
				Object obj = topOfStack.getInstanceObject();
				if (obj instanceof Calculator) {
					Calculator calc = (Calculator) obj;
					String s = xmlNode.getPcData().toString();
					try {
						// Double.parseDouble ignores leading and trailing whitespace, unlike the
						// integer elements. An unparseable value is logged, and the calculator
						// keeps its previous setting.
						double x = Double.parseDouble(s);
						calc.setAlmostZeroThreshold(x);
					} catch (NumberFormatException ex) {
						Logger.logger.warn(String.format("Cannot parse %s as double.", s));
					}
				} else {
					Logger.logger.warn(String.format("Unexpected object of %s", obj.getClass().getSimpleName()));
				}
			} else if (type.equalsIgnoreCase(TAG_ALMOST_ZERO_THRESHOLD_ART_PROB)) {
				Object obj = topOfStack.getInstanceObject();
				if (obj instanceof Calculator) {
					Calculator calc = (Calculator) obj;
					String s = xmlNode.getPcData().toString();
					try {
						double x = Double.parseDouble(s);
						calc.setAlmostZeroThresholdArtProb(x);
					} catch (NumberFormatException ex) {
						Logger.logger.warn(String.format("Cannot parse %s as double.", s));
					}
				} else {
					Logger.logger.warn(String.format("Unexpected object of %s", obj.getClass().getSimpleName()));
				}
			} else if (type.equalsIgnoreCase(TAG_LP_ITER_LIMIT)) {
				Object obj = topOfStack.getInstanceObject();
				if (obj instanceof Calculator) {
					Calculator calc = (Calculator) obj;
					String s = xmlNode.getPcData().toString();
					try {
						// Integer.parseInt does not trim, so the iteration limit must be digits
						// only; otherwise a warning is logged and the calculator's limit is left
						// unchanged.
						int n = Integer.parseInt(s);
						calc.setLpIterLimit(n);
					} catch (NumberFormatException ex) {
						Logger.logger.warn(String.format("Cannot parse %s as integer.", s));
					}
				} else {
					Logger.logger.warn(String.format("Unexpected object of %s", obj.getClass().getSimpleName()));
				}
			} else {
				Logger.logger.warn(String.format("Unknown element name %s.", type));
			}
		}
	}

	/**
	 * Runs the handler over the given file through ConfiguratorXML. SAX and I/O errors are logged
	 * and printed but not rethrown, so startup continues with whatever fields the handler set
	 * before the failure, possibly none.
	 */
	protected void configure(final String configFileName) {
		File configFile = new File(configFileName);
		ConfiguratorXML configurator = new ConfiguratorXML(configFile);
		MyXmlHandler xh = new MyXmlHandler();
		try {
			configurator.setContentHandler(xh);
			configurator.setDtdHandler(xh);
			configurator.setEntityResolver(xh);
			configurator.setErrorHandler(xh);
			configurator.configure();
		} catch (SAXException ex) {
			Logger.logger.error(String.format("%s", ex.getMessage()));
			ex.printStackTrace();
		} catch (IOException ex) {
			Logger.logger.error(String.format("%s", ex.getMessage()));
			ex.printStackTrace();
		}
	}

	private void procArgs(final String[] args) {
	}

	/**
	 * Order matters here. The shutdown hook is registered first, so a later shutdown request still
	 * wakes go(). configure() precedes the OrderGenerator, which takes the securities it sets. The
	 * bundles and icon are loaded before the GUI job is queued.
	 */
	protected void init() {

		Logger.logger.info("Begins.");

		Logger.logger.info(String.format("setting %s as signal handler.", signalHandler));
		Runtime.getRuntime().addShutdownHook(signalHandler);

		// The configuration path comes from a system property, falling back to the default name
		// when the property is not set.
		String configFileName = System.getProperty(REBALANCER_CONF, REBALANCER_CONF_DEF);
		configure(configFileName);

		titlesBundle = ResourceBundle.getBundle("titles");
		labelsBundle = ResourceBundle.getBundle("labels");
		messagesBundle = ResourceBundle.getBundle("messages");

		URL imgURL = getClass().getResource(frameIconPath);
		if (imgURL != null) {
			frameIcon = new ImageIcon(imgURL, frameIconPath);
		} else {
			frameIcon = null;
		}

		dongleManager = new DongleManager();
		orderGenerator = new OrderGenerator(securities);

		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Frames are built on the event dispatch thread while the main thread returns to
				// go() and waits on the monitor. Any exception while building prints a message and
				// exits the process with status 1.
				try {
					createAndShowGUI();
				} catch (Exception ex) {
					System.err.println("Exception occured while createing GUI.");
					System.err.println(String.format("%s", ex));
					ex.printStackTrace();
					System.exit(1);
				}
			}
		});
	}

	/**
	 * Runs in go()'s finally after the wait ends, even if start() or the wait threw, and disposes
	 * all windows before dropping the generator and dongle manager.
	 */
	protected void term() {

		disposeGUI();

		orderGenerator = null;
		dongleManager = null;

		Logger.logger.info("Ends.");
	}

	protected void start() {
		Logger.logger.info("Starts.");
	}

	protected void stop() {

		Logger.logger.info("Stops.");
	}

	/**
	 * Prints Logback's status first, then runs init(), start() and a block on the monitor. Nested
	 * finally blocks pair each step with its undo: stop() runs whenever start() was entered, and
	 * term() whenever init() returned. The Logback context is stopped in every case.
	 */
	protected void go(final String args[]) {

		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		StatusPrinter.print(lc);

		procArgs(args);

		try {
			init();
			try {
				start();
				try {
					// Blocks the main thread until one of the three notify() calls; wait()
					// requires holding the monitor's lock.
					synchronized (monitor) {
						monitor.wait();
					}
				} catch (Exception ex) {
					Logger.logger.error(ex.getMessage());
					ex.printStackTrace();
				} finally {
					stop();
				}
			} catch (Exception ex) {
				Logger.logger.error(ex.getMessage());
				ex.printStackTrace();
			} finally {
				term();
			}
		} catch (Exception ex) {
			Logger.logger.error(ex.getMessage());
			ex.printStackTrace();
		} finally {
			lc.stop();
		}
	}

	/**
	 * Entry point that runs the whole lifecycle on the main thread and prints any escaping
	 * exception to standard error.
	 */
	public static void main(final String[] args) {
		Rebalancer me = new Rebalancer();
		try {
			me.go(args);
			me = null;
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
			me = null;
		} finally {
			me = null;
		}
	}
}
