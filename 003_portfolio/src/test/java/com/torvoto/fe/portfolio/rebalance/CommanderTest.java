/*
 * End-to-end Swing tests driven through AssertJ Swing. A RebalancerFixture starts the program, and
 * the helpers find frames, buttons, radio buttons, check boxes, fields and tables by their shown
 * text, taken from Rebalancer's titles and messages bundles, and by the titled panel around them.
 * A test loads the current portfolio through File > Load and the file chooser, sets limits and
 * options in the commander, clicks a command, and reads the shown figures back as BigDecimal to
 * compare them. Message dialogs are found, checked against the formatted bundle text and closed
 * with OK before the next step.
 */
package com.torvoto.fe.portfolio.rebalance;

import static com.torvoto.fe.portfolio.rebalance.RebalancerFixture.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torvoto.fe.portfolio.BuySellIndicator;

/**
 * The commander's settings and its three commands, Rebalance, Generate Orders and Apply Executions, on a
 * current portfolio loaded from src/test/resources/commander-current.tsv: longs 4001, 6001, 7001, 8301 and a
 * short 1001, cash and collateral of 10,000,000 each, target rates 30/20/20/20 and 10 %.
 */
public class CommanderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by each test to the program it started, and closed with exit at the end of the test.
	 */
	private RebalancerFixture app;

	@Test
	public void rebalanceByLinearProgrammingRebuildAndAsIsFillsTheModifiedPortfolio() throws Exception {
		app = startWithCurrentCashRatio25To35AndTenthLots();
		FrameFixture currentFrame = app.frame("currentPortfolio");
		// Target rates by symbol, in percent as the current window shows them, over both the long
		// and the short table.
		Map<String, BigDecimal> targets = column(app, currentFrame, "targetRate");

		// Linear programming is the method the commander starts with.
		command(app, "rebalance");
		FrameFixture modified = app.frame("modifiedPortfolio");
		Map<String, BigDecimal> quantities = column(app, modified, "quantity");
		Map<String, BigDecimal> exposures = column(app, modified, "exposureRate");
		// The rebalance must keep every symbol of the current portfolio and add none.
		assertEquals(targets.keySet(), quantities.keySet());
		for (String symbol : quantities.keySet()) {
			// data/kabu-plus-data.csv: a tenth of the lot of 100 is 10; 8301's lot of 1 has no tenth and stays 1.
			BigDecimal step = BigDecimal.valueOf(symbol.equals("8301") ? 1 : 10);
			// A zero remainder means the quantity is a whole number of steps.
			assertEquals(symbol, 0, quantities.get(symbol).remainder(step).signum());
			// The exposure rate must lie within half a percentage point of the target, since
			// rounding to tenth lots moves it slightly.
			assertEquals(symbol, targets.get(symbol).doubleValue(), exposures.get(symbol).doubleValue(), 0.5);
		}
		BigDecimal cashRatio = num(field(app, modified, "cashRatio"));
		// The cash ratio, in percent, must lie within the 25 to 35 limits, both ends included.
		assertTrue(cashRatio.toString(), cashRatio.compareTo(new BigDecimal(25)) >= 0 && cashRatio.compareTo(new BigDecimal(35)) <= 0);
		// The asset value must be unchanged; the comparison is BigDecimal equals on the shown
		// text, so the shown scale must match too.
		assertEquals(num(field(app, currentFrame, "assetValue")), num(field(app, modified, "assetValue")));

		// Rebuild spends (1 - 30 %) of the asset value 69,610,400 by the target rates at market prices and
		// rounds each quantity down to whole lots: 0.3 * 48,727,280 / 5,489 = 2,663.2 gives 2,600.
		choose(app, "rebalanceMethod", "rebuild");
		choose(app, "roundUnitLong", "roundLot");
		choose(app, "roundUnitShort", "roundLot");
		command(app, "rebalance");
		Map<String, BigDecimal> expected = new LinkedHashMap<>();
		expected.put("4001", new BigDecimal(2600));
		expected.put("6001", new BigDecimal(1800));
		expected.put("7001", new BigDecimal(3000));
		expected.put("8301", new BigDecimal(9879));
		expected.put("1001", new BigDecimal(1200));
		assertQuantities(expected, column(app, modified, "quantity"));
		// After each quantity is rounded down to whole lots, the cash ratio shows 31.78 %.
		assertEquals(new BigDecimal("31.78"), num(field(app, modified, "cashRatio")));
		assertEquals(num(field(app, currentFrame, "assetValue")), num(field(app, modified, "assetValue")));

		// As is copies the current portfolio.
		choose(app, "rebalanceMethod", "asIs");
		command(app, "rebalance");
		// As is must give the same quantities as well as the same cash and collateral.
		assertQuantities(column(app, currentFrame, "quantity"), column(app, modified, "quantity"));
		assertEquals(num(field(app, currentFrame, "cash")), num(field(app, modified, "cash")));
		assertEquals(num(field(app, currentFrame, "collateral")), num(field(app, modified, "collateral")));

		app.exit();
	}

	@Test
	public void rebalanceRefusesTargetRatesOffHundredPercentAndRebuildWithoutCashRatio() throws Exception {
		// No cash ratio limit is set in this test, which the rebuild refusal below depends on.
		app = RebalancerFixture.start();
		File off = tmp.newFile("off.tsv");
		// Turning the one 30 % target into 25 % makes the long rates add up to 85 instead of 90
		// while the short stays at 10, the figures the message shows beside 100; it needs the rate
		// at the end of a line ending in \n.
		Files.writeString(off.toPath(), Files.readString(current().toPath()).replace("\t0.30\n", "\t0.25\n"));
		load(app, "currentPortfolio", off);
		command(app, "rebalance");
		JOptionPaneFixture pane = JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
		pane.requireTitle(message("invalidTargetRateTitle"));
		pane.requireMessage(String.format(message("sumOfTargetRatesMsg"), 100, 85, 10));
		pane.okButton().click();
		FrameFixture modified = app.frame("modifiedPortfolio");
		// The refused rebalance must leave the modified window without positions.
		assertTrue(column(app, modified, "quantity").isEmpty());

		// Reloading the unchanged file brings the rates back to 100 %, so the next refusal can
		// come only from a rebuild with no cash ratio.
		load(app, "currentPortfolio", current());
		choose(app, "rebalanceMethod", "rebuild");
		command(app, "rebalance");
		pane = JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
		pane.requireTitle(message("noCashRatioSpecifiedTitle"));
		pane.requireMessage(message("noCashRatioSpecifiedMsg"));
		pane.okButton().click();
		assertTrue(column(app, modified, "quantity").isEmpty());

		app.exit();
	}

	@Test
	public void generatedOrdersAddUpToTheRebalanceAndTheirExecutionsGiveItBack() throws Exception {
		app = startWithCurrentCashRatio25To35AndTenthLots();
		command(app, "rebalance");
		FrameFixture currentFrame = app.frame("currentPortfolio");
		FrameFixture modified = app.frame("modifiedPortfolio");
		BigDecimal currentCash = num(field(app, currentFrame, "cash"));
		BigDecimal currentCollateral = num(field(app, currentFrame, "collateral"));
		// The changes in cash and collateral from the rebalance, which the order window must show
		// as its assumed fluctuations.
		BigDecimal cashChange = num(field(app, modified, "cash")).subtract(currentCash);
		BigDecimal collateralChange = num(field(app, modified, "collateral")).subtract(currentCollateral);
		Map<String, BigDecimal> rebalanced = column(app, modified, "quantity");

		command(app, "generateOrders");
		FrameFixture orders = app.frame("order");
		// BigDecimal equals also compares scale, so the shown amounts must match digit for digit.
		assertEquals(cashChange, num(field(app, orders, "assumedCashFluctuation")));
		assertEquals(collateralChange, num(field(app, orders, "assumedCollateralFluctuation")));

		// The trade orders, entered as executions at their assumed prices.
		StringBuilder executions = new StringBuilder("#recDate\tsymbol\tname\tbuySell\tquantity\tprice\n");
		List<BuySellIndicator> kinds = new ArrayList<>();
		for (String panel : new String[] { "longOrder", "shortOrder" }) {
			for (Map<String, String> row : rows(app, orders, panel)) {
				BuySellIndicator buySell = buySell(row.get(title("buySellIndicator")));
				kinds.add(buySell);
				// A move between cash and collateral is not a trade, so it gets no execution line.
				if (buySell == BuySellIndicator.CASH_TO_COLLATERAL || buySell == BuySellIndicator.COLLATERAL_TO_CASH) {
					continue;
				}
				// One tab-separated line in the order of the header: a fixed record date, symbol,
				// name, the indicator's enum name, then the quantity and assumed price as plain
				// strings without commas.
				executions.append(String.join("\t", "2026/12/17", row.get(title("symbol")), row.get(title("secName")),
						buySell.name(), num(row.get(title("quantity"))).toPlainString(),
						num(row.get(title("assumedPrice"))).toPlainString())).append('\n');
			}
		}
		// The short grows from 1,000 to 1,330, so cash pays for a short sale.
		assertTrue(kinds.toString(), kinds.contains(BuySellIndicator.SELL_SHORT));
		File file = tmp.newFile("executions.tsv");
		Files.writeString(file.toPath(), executions);
		// Loading the executions fills the execution window, which shows the cash and collateral
		// fluctuations they cause.
		load(app, "execution", file);
		FrameFixture executionFrame = app.frame("execution");
		BigDecimal executedCash = num(field(app, executionFrame, "cashFluctuation"));
		BigDecimal executedCollateral = num(field(app, executionFrame, "collateralFluctuation"));

		command(app, "applyExecutions");
		// Applying the executions to the current portfolio must give the rebalanced quantities,
		// and cash and collateral must each equal the current amount plus the executed
		// fluctuation.
		assertQuantities(rebalanced, column(app, modified, "quantity"));
		assertEquals(currentCash.add(executedCash), num(field(app, modified, "cash")));
		assertEquals(currentCollateral.add(executedCollateral), num(field(app, modified, "collateral")));

		app.exit();
	}

	@Test
	public void commanderRejectsRatioLimitsOutOfRange() throws Exception {
		app = RebalancerFixture.start();

		// 120 lies outside 0 to 100, so the value is refused and the field is left empty.
		setLimit(app, "cashRatio", "upperBound", "120");
		rejected(app, "invalidCashRatioTitle", String.format(message("cashRatioNotInRangeMsg"), "120.0", 0, 100));
		assertEquals("", field(app, "cashRatio", "upperBound").text());

		// The upper limit is kept at 20; the lower limit of 30 entered after it lies above it and
		// is refused.
		setLimit(app, "cashRatio", "upperBound", "20");
		setLimit(app, "cashRatio", "lowerBound", "30");
		rejected(app, "invalidCashRatioTitle", String.format(message("ratioHighLowMsg"), "20.0", "30.0"));
		assertEquals("", field(app, "cashRatio", "lowerBound").text());
		assertEquals("20.00%", field(app, "cashRatio", "upperBound").text());

		// A collateral ratio lower limit under 100 % is refused.
		setLimit(app, "collateralRatio", "lowerBound", "80");
		rejected(app, "invalidCollRatioTitle", String.format(message("collRatioNotInRangeMsg"), "80.0", 100));
		assertEquals("", field(app, "collateralRatio", "lowerBound").text());

		// Here the lower limit of 200 comes first, so the upper limit of 150 is refused and the
		// lower one stays at 200.00%.
		setLimit(app, "collateralRatio", "lowerBound", "200");
		setLimit(app, "collateralRatio", "upperBound", "150");
		rejected(app, "invalidCollRatioTitle", String.format(message("ratioHighLowMsg"), "150.0", "200.0"));
		assertEquals("", field(app, "collateralRatio", "upperBound").text());
		assertEquals("200.00%", field(app, "collateralRatio", "lowerBound").text());

		app.exit();
	}

	/**
	 * Starts the program, loads the current portfolio, sets the cash ratio to 25-35 % and rounds both
	 * sides to a tenth of a lot.
	 */
	private static RebalancerFixture startWithCurrentCashRatio25To35AndTenthLots() throws Exception {
		RebalancerFixture app = RebalancerFixture.start();
		load(app, "currentPortfolio", current());
		setLimit(app, "cashRatio", "upperBound", "35");
		setLimit(app, "cashRatio", "lowerBound", "25");
		choose(app, "roundUnitLong", "round10");
		choose(app, "roundUnitShort", "round10");
		return app;
	}

	private static File current() throws Exception {
		// The file is a test resource on the classpath; going through toURI also copes with
		// encoded characters such as spaces in the path.
		return new File(CommanderTest.class.getResource("/commander-current.tsv").toURI());
	}

	private static String title(String key) {
		return Rebalancer.titlesBundle.getString(key);
	}

	private static String message(String key) {
		return Rebalancer.messagesBundle.getString(key);
	}

	private static BigDecimal num(String text) {
		// Strips thousands separators and the percent sign, so "69,610,400" gives 69610400 and
		// "31.78%" gives 31.78.
		return new BigDecimal(text.replace(",", "").replace("%", "").trim());
	}

	private static BuySellIndicator buySell(String text) {
		for (BuySellIndicator b : BuySellIndicator.values()) {
			// Matches the shown text from toString, not the enum name.
			if (b.toString().equals(text)) {
				return b;
			}
		}
		fail("no buy/sell indicator shows as " + text);
		// Never reached, since fail throws; the return satisfies the compiler.
		return null;
	}

	private static void assertQuantities(Map<String, BigDecimal> expected, Map<String, BigDecimal> actual) {
		assertEquals(expected.keySet(), actual.keySet());
		for (String symbol : expected.keySet()) {
			// compareTo ignores scale, so 2600 and 2600.00 count as equal.
			assertEquals(symbol, 0, expected.get(symbol).compareTo(actual.get(symbol)));
		}
	}

	/** Loads a file into the window of the titles key through its File > Load and file chooser. */
	private static void load(RebalancerFixture app, String frameKey, File file) {
		FrameFixture frame = app.frame(frameKey);
		frame.moveToFront();
		frame.menuItemWithPath(label("file"), label("load")).click();
		JFileChooserFinder.findFileChooser().withTimeout(10000).using(app.robot).selectFile(file).approve();
		// Waiting for idle lets the loaded file reach the window before the next step reads it.
		app.robot.waitForIdle();
	}

	/** Clicks the commander's button of the labels key. */
	private static void command(RebalancerFixture app, String labelKey) {
		app.commander.moveToFront();
		// The button is found by its label text from the bundle.
		app.commander.button(JButtonMatcher.withText(label(labelKey))).click();
		app.robot.waitForIdle();
	}

	private static <T extends Component> T find(RebalancerFixture app, Container root, Class<T> type, Predicate<T> p) {
		// The second argument limits the search to components that are showing.
		return app.robot.finder().find(root, new GenericTypeMatcher<T>(type, true) {
			@Override
			protected boolean isMatching(T c) {
				return p.test(c);
			}
		});
	}

	/** Whether the component lies in a panel whose titled border shows the titles key. */
	private static boolean inPanel(Component c, String titleKey) {
		String title = title(titleKey);
		// All ancestors are walked, so a component in nested panels matches when any enclosing
		// panel has the title.
		for (Container p = c.getParent(); p != null; p = p.getParent()) {
			if (p instanceof JComponent && ((JComponent) p).getBorder() instanceof TitledBorder
					&& title.equals(((TitledBorder) ((JComponent) p).getBorder()).getTitle())) {
				return true;
			}
		}
		return false;
	}

	/** Selects the commander's radio button of the labels key in the panel of the titles key. */
	private static void choose(RebalancerFixture app, String panelKey, String labelKey) {
		// The same label can appear in several panels, so the button is first found by label and
		// panel, and the fixture then picks it by identity.
		JRadioButton b = find(app, app.commander.target(), JRadioButton.class,
				c -> c.getText().equals(label(labelKey)) && inPanel(c, panelKey));
		app.commander.moveToFront();
		app.commander.radioButton(new GenericTypeMatcher<JRadioButton>(JRadioButton.class) {
			@Override
			protected boolean isMatching(JRadioButton c) {
				return c == b;
			}
		}).click();
	}

	private static JCheckBox checkBox(RebalancerFixture app, String panelKey, String boundKey) {
		return find(app, app.commander.target(), JCheckBox.class,
				c -> c.getText().equals(title(boundKey)) && inPanel(c, panelKey));
	}

	/** The percent field that follows the limit's check box. */
	private static JTextComponentFixture field(RebalancerFixture app, String panelKey, String boundKey) {
		AbstractButton box = checkBox(app, panelKey, boundKey);
		// Runs on the event dispatch thread and returns the component that follows the check box
		// in its parent, read as the percent field; null means the box was not found among its
		// parent's children.
		JTextComponent tf = GuiActionRunner.execute(() -> {
			Container parent = box.getParent();
			for (int i = 0; i < parent.getComponentCount(); i++) {
				if (parent.getComponent(i) == box) {
					return (JTextComponent) parent.getComponent(i + 1);
				}
			}
			return null;
		});
		return new JTextComponentFixture(app.robot, tf);
	}

	/** Checks the limit's box if needed and enters the percent into its field. */
	private static void setLimit(RebalancerFixture app, String panelKey, String boundKey, String percent) {
		JCheckBox box = checkBox(app, panelKey, boundKey);
		app.commander.moveToFront();
		// The state is read on the event dispatch thread, and the box is clicked only when
		// unchecked, so a second setLimit on the same limit does not clear it.
		if (!GuiActionRunner.execute(box::isSelected)) {
			app.robot.click(box);
		}
		JTextComponentFixture field = field(app, panelKey, boundKey);
		// A closed message leaves no window focused: a click gives the field its focus back.
		field.click();
		// Enter commits the new percent, which is when an out-of-range value brings up a message.
		field.deleteText().enterText(percent).pressAndReleaseKeys(KeyEvent.VK_ENTER);
		app.robot.waitForIdle();
	}

	private static void rejected(RebalancerFixture app, String titleKey, String text) {
		// Waits up to 10 seconds for the message, checks its title and text, then closes it with
		// OK.
		JOptionPaneFixture pane = JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
		pane.requireTitle(message(titleKey));
		pane.requireMessage(text);
		pane.okButton().click();
		app.robot.waitForIdle();
	}

	/** The text of the field that the label of the titles key names. */
	private static String field(RebalancerFixture app, FrameFixture frame, String titleKey) {
		JLabel l = find(app, frame.target(), JLabel.class, c -> title(titleKey).equals(c.getText()));
		// The label's labelFor target is read as a text component, on the event dispatch thread.
		return GuiActionRunner.execute(() -> ((JTextComponent) l.getLabelFor()).getText());
	}

	/** The rows of the table in the panel of the titles key, by column name. */
	private static List<Map<String, String>> rows(RebalancerFixture app, FrameFixture frame, String panelKey) {
		JTable table = find(app, frame.target(), JTable.class, c -> inPanel(c, panelKey));
		String[][] contents = new JTableFixture(app.robot, table).contents();
		List<Map<String, String>> rows = new ArrayList<>();
		for (String[] cells : contents) {
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < cells.length; i++) {
				// Copied into an effectively final variable so the lambda can use it.
				int col = i;
				// Column names are read on the event dispatch thread and used as the row's keys.
				row.put(GuiActionRunner.execute(() -> table.getColumnName(col)), cells[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/** A column of both position tables of a portfolio window, by symbol. */
	private static Map<String, BigDecimal> column(RebalancerFixture app, FrameFixture frame, String titleKey) {
		Map<String, BigDecimal> values = new LinkedHashMap<>();
		for (String panel : new String[] { "longPosition", "shortPosition" }) {
			for (Map<String, String> row : rows(app, frame, panel)) {
				// A symbol found in both tables keeps only the value from the short table, since
				// it is read last.
				values.put(row.get(title("symbol")), num(row.get(title(titleKey))));
			}
		}
		return values;
	}
}
