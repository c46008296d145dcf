/*
 * Starts a fresh Rebalancer for each test and drives the current and modified portfolio windows as
 * a user does, through buttons, menus, file choosers, dialogs and option panes found by the robot.
 * The private helpers wrap these steps. They find fields by the text of their label from the
 * titles bundle and tables by their height on screen, so tests name only titles keys. Expected
 * figures are formatted with the default locale's number and percent formats, and saved files are
 * read back into a map of quantities by type and symbol.
 */
package com.torvoto.fe.portfolio.rebalance;

import static com.torvoto.fe.portfolio.rebalance.RebalancerFixture.label;
import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.assertj.swing.data.TableCell.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.AbstractWindowFixture;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the current and modified portfolio windows, run through the started Rebalancer on
 * src/test/resources/portfolio/sample.tsv (longs 6501, 1001, 2001; shorts 7001, 8301 and 9501 at
 * quantity zero; collateral 1,000,000; cash 500,000).
 */
public class PortfolioFrameTest {
	/**
	 * The sample securities in ascending order; portfolioFile takes longs from the front and
	 * shorts from the back, so the two sides share no symbol while they use thirteen or fewer.
	 */
	private static final String[] SYMBOLS = { "1001", "1002", "2001", "3001", "4001", "5001", "6001", "6501", "7001",
			"8001", "8301", "9001", "9501" };
	/**
	 * First line of each portfolio file; records skips it with every other line starting with #.
	 */
	private static final String HEADER = "#recDate\tasOfDate\tposType\tsymbol\tquantity\tbookPrice\ttargetRate";

	/**
	 * A new folder per test, since each test also starts its own program.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RebalancerFixture app;
	private FrameFixture current;

	@Before
	public void start() {
		// A fresh program per test, so no loaded portfolio or modified window carries over; exit
		// closes it afterwards.
		app = RebalancerFixture.start();
		current = app.frame("currentPortfolio");
	}

	@After
	public void exit() throws Exception {
		app.exit();
	}

	@Test
	public void loadShowsFiguresSaveLoadsBackAndClearEmpties() throws Exception {
		load(current, sample());
		assertTrue(GuiActionRunner.execute(() -> current.target().getTitle()).endsWith(" - sample.tsv"));
		String[][] longRows = table(current, 0).contents();
		assertEquals(3, longRows.length);
		// Row 0 is 1001: market value 200 x 3,768 = 753,600; profit 753,600 - 200 x 3,500 =
		// 53,600; rate 753,600 / (1,727,300 + 1,304,800) = 0.248541; target 20 %. subList skips
		// column 0 and any column after 9.
		assertEquals(List.of("1001", "Sample Fisheries", amount("200"), amount("3500"), number("3768", 2),
				amount("753600"), amount("53600"), percent("0.248541"), percent("0.2")),
				Arrays.asList(longRows[0]).subList(1, 10));
		assertEquals("6501", longRows[2][1]);
		String[][] shortRows = table(current, 1).contents();
		assertEquals(3, shortRows.length);
		// Asset value 1,727,300 - 1,304,800 + 1,000,000 + 500,000 = 1,922,500; profit 67,300 +
		// 25,200, as the shorts' market value lies 25,200 under their book value.
		requireFigures(current, "longMarketValue", "1727300", "longBookValue", "1660000", "longProfitLoss", "67300",
				"shortMarketValue", "1304800", "shortBookValue", "1330000", "shortProfitLoss", "25200",
				"collateral", "1000000", "collateralRatio", "0.770827", "cash", "500000", "cashRatio", "0.141559",
				"profitLoss", "92500", "assetValue", "1922500");

		// Save asks whether to write the zero position; Yes writes all eight records.
		File saved = new File(tmp.getRoot(), "saved.tsv");
		save(current, saved);
		answer("includeZeroPositionsTitle", true);
		assertEquals(HEADER, Files.readAllLines(saved.toPath()).get(0));
		Map<String, BigDecimal> written = records(saved);
		// Three longs, three shorts with 9501 at zero, cash and collateral.
		assertEquals(8, written.size());
		// Keys join type and symbol, so the collateral line is "COLL COLL".
		assertEquals(0, new BigDecimal("1000000").compareTo(written.get("COLL COLL")));
		assertEquals(0, BigDecimal.ZERO.compareTo(written.get("SHORT 9501")));

		current.button(withText(label("clear"))).click();
		table(current, 0).requireRowCount(0);
		table(current, 1).requireRowCount(0);
		requireFigures(current, "longMarketValue", "0", "cash", "0", "collateral", "0", "assetValue", "0");
		// Clear drops the file name from the title.
		assertEquals(Rebalancer.titlesBundle.getString("currentPortfolio"),
				GuiActionRunner.execute(() -> current.target().getTitle()));

		load(current, saved);
		assertArrayEquals(longRows, table(current, 0).contents());
		assertArrayEquals(shortRows, table(current, 1).contents());
		requireFigures(current, "collateral", "1000000", "cash", "500000", "assetValue", "1922500", "profitLoss",
				"92500");

		// Saving over it asks first; then No to the zero position leaves it out.
		save(current, saved);
		// The overwrite question comes before the zero-position question.
		pane().requireTitle(Rebalancer.messagesBundle.getString("okToOverwriteTitle"))
				.requireMessage("saved.tsv already exists. Overwrite it?").yesButton().click();
		answer("includeZeroPositionsTitle", false);
		written = records(saved);
		assertEquals(7, written.size());
		assertFalse(written.containsKey("SHORT 9501"));
	}

	@Test
	public void positionDialogAddsModifiesAndDeletes() throws Exception {
		load(current, sample());

		menu(current, "edit", "addLong");
		DialogFixture dialog = dialog("longPosition");
		// TAB leaves the symbol field, which looks the symbol up before Add New.
		enter(dialog, "symbol", "9999", KeyEvent.VK_TAB);
		pane().requireMessage("Symbol 9999 is not in the security master.").okButton().click();
		enter(dialog, "symbol", "4001", KeyEvent.VK_TAB);
		// A known symbol fills in the name from the security master.
		field(dialog, "secName").requireText("Sample Chemicals");
		enter(dialog, "bookPrice", "5000", KeyEvent.VK_TAB);
		dialog.button(withText(label("addNew"))).click();
		pane().requireMessage("The quantity (null) is not valid. Enter a number.").okButton().click();
		enter(dialog, "quantity", "300", KeyEvent.VK_TAB);
		dialog.button(withText(label("addNew"))).click();
		dialog.requireNotVisible();
		// 4001 sorts into row 2, between 2001 and 6501.
		assertEquals("4001", table(current, 0).valueAt(row(2).column(1)));
		// Book 1,660,000 + 300 x 5,000 = 3,160,000; market value rises by 1,646,700; profit
		// 3,374,000 - 3,160,000 = 214,000.
		requireFigures(current, "longMarketValue", "3374000", "longBookValue", "3160000", "longProfitLoss", "214000");

		// A second position in the same symbol is refused.
		menu(current, "edit", "addLong");
		dialog = dialog("longPosition");
		fillPosition(dialog, "1001", "10", "3000");
		dialog.button(withText(label("addNew"))).click();
		pane().requireMessage("There is already a position in 1001.").okButton().click();
		dialog.button(withText(label("cancel"))).click();
		// The refused 1001 leaves four rows: the three loaded plus 4001.
		table(current, 0).requireRowCount(4);

		menu(current, "edit", "addShort");
		dialog = dialog("shortPosition");
		fillPosition(dialog, "5001", "500", "1800");
		dialog.button(withText(label("addNew"))).click();
		table(current, 1).requireRowCount(4);
		// Book 1,330,000 + 500 x 1,800 = 2,230,000; market value rises by 500 x 1,792 = 896,000,
		// leaving the side 29,200 in profit.
		requireFigures(current, "shortMarketValue", "2200800", "shortBookValue", "2230000", "shortProfitLoss", "29200");

		// A closed dialog may leave another window over the current frame before its table is
		// clicked.
		current.moveToFront();
		table(current, 0).selectRows(1);
		menu(current, "edit", "modify");
		dialog = dialog("longPosition");
		// Row 1 is 2001; Modify shows it with the symbol locked.
		field(dialog, "symbol").requireText("2001").requireNotEditable();
		field(dialog, "quantity").requireText("100");
		enter(dialog, "quantity", "150", KeyEvent.VK_TAB);
		enter(dialog, "bookPrice", "3550", KeyEvent.VK_TAB);
		dialog.button(withText(label("modify"))).click();
		assertEquals(amount("150"), table(current, 0).valueAt(row(1).column(3)));
		// Market value rises by 50 x 3,528 = 176,400; 2001's book value becomes 150 x 3,550 =
		// 532,500.
		requireFigures(current, "longMarketValue", "3550400", "longBookValue", "3332500", "longProfitLoss", "217900");

		// Delete asks first: No keeps the position, Yes removes it.
		JTableFixture shorts = table(current, 1);
		shorts.selectRows(1);
		menu(current, "edit", "delete");
		pane().requireMessage("Delete the selected short positions (1)?").noButton().click();
		shorts.requireRowCount(4);
		menu(current, "edit", "delete");
		pane().yesButton().click();
		shorts.requireRowCount(3);
		// Row 1 was 7001, of 5001, 7001, 8301 and 9501, so 8301 moves up into its place.
		assertEquals("8301", shorts.valueAt(row(1).column(1)));
		// Asset value 3,550,400 - 1,882,400 + 1,000,000 + 500,000 = 3,168,000.
		requireFigures(current, "shortMarketValue", "1882400", "shortBookValue", "1900000", "assetValue", "3168000");
	}

	@Test
	public void tableEditsCashCollateralTargetsAndTransfers() throws Exception {
		load(current, sample());
		JTableFixture longs = table(current, 0);
		// Columns 3, 4 and 9 are quantity, book price and target rate; the rate is typed in
		// percent.
		longs.enterValue(row(0).column(3), "250");
		longs.enterValue(row(0).column(4), "3400");
		longs.enterValue(row(0).column(9), "25");
		assertEquals(percent("0.25"), longs.valueAt(row(0).column(9)));
		// 1001 at 250 x 3,768 = 942,200 adds 188,400; its book 250 x 3,400 = 850,000 replaces
		// 700,000.
		requireFigures(current, "longMarketValue", "1915700", "longBookValue", "1810000", "longProfitLoss", "105700");

		// The long/short split: the short side takes the rest; it may not fall below the long
		// positions' own rates (55 %).
		enter(current, "longTargetRate", "60", KeyEvent.VK_ENTER);
		// 100 % - 60 % gives the short side 40 %.
		field(current, "shortTargetRate").requireText(percent("0.4"));
		enter(current, "longTargetRate", "50", KeyEvent.VK_ENTER);
		pane().requireTitle(Rebalancer.messagesBundle.getString("invalidTargetRateTitle"))
				.requireMessage(Pattern.compile("Long: the target rate cannot be lower than 55.*")).okButton().click();
		// The refused value leaves the short rate as it was.
		field(current, "shortTargetRate").requireText(percent("0.4"));

		enter(current, "cash", "800000", KeyEvent.VK_ENTER);
		// 1,915,700 - 1,304,800 + 1,000,000 + 800,000 = 2,410,900.
		requireFigures(current, "cash", "800000", "cashRatio", "0.198980", "assetValue", "2410900");
		enter(current, "collateral", "2500000", KeyEvent.VK_ENTER);
		// 1,500,000 more collateral gives 3,910,900.
		requireFigures(current, "collateral", "2500000", "collateralRatio", "1.898647", "assetValue", "3910900");

		current.button(withText(label("cashToCollateral"))).click();
		DialogFixture transfer = dialog("cashToCollateral");
		transfer.button(withText(label("ok"))).click();
		// OK with the quantity empty reports null and keeps the dialog open.
		pane().requireMessage("The quantity (null) is not valid. Enter a number.").okButton().click();
		// ENTER in the quantity field confirms the transfer and closes the dialog.
		enter(transfer, "quantity", "300000", KeyEvent.VK_ENTER);
		transfer.requireNotVisible();
		// Moving 300,000 from cash to collateral leaves the asset value unchanged.
		requireFigures(current, "cash", "500000", "collateral", "2800000", "cashRatio", "0.134391", "collateralRatio",
				"2.124211", "assetValue", "3910900");

		current.button(withText(label("collateralToCash"))).click();
		transfer = dialog("collateralToCash");
		// TAB only leaves the field here; OK confirms.
		enter(transfer, "quantity", "100000", KeyEvent.VK_TAB);
		transfer.button(withText(label("ok"))).click();
		requireFigures(current, "cash", "600000", "collateral", "2700000", "assetValue", "3910900");
	}

	@Test
	public void trialModeRefusesMoreThanTenPositionsASide() throws Exception {
		// The eleven-long file is refused whole.
		load(current, portfolioFile("long11.tsv", 11, 0));
		pane().requireMessage("The trial version cannot load or save more than 10 long positions.").okButton()
				.click();
		table(current, 0).requireRowCount(0);
		load(current, portfolioFile("short11.tsv", 0, 11));
		pane().requireMessage("The trial version cannot load or save more than 10 short positions.").okButton()
				.click();
		table(current, 1).requireRowCount(0);

		// Exactly ten loads and saves; an unknown symbol, an unknown or missing type and a bad number
		// in the file are each reported and skipped, and so is an empty line.
		File ten = portfolioFile("ten.tsv", 10, 1);
		// Appended after the ten longs (1001 to 8001) and the one short, 9501.
		Files.write(ten.toPath(), List.of("2026/12/15\t2026/12/15\tSHORT\t9999\t100\t1000\t0",
				"2026/12/15\t2026/12/15\tFUTURE\t9001\t100\t1000\t0", "2026/12/15\t2026/12/15\tLONG\t9001\tabc\t1000\t0",
				"2026/12/15", ""), StandardOpenOption.APPEND);
		load(current, ten);
		// One message per bad line, in file order.
		pane().requireMessage("Symbol 9999 is not in the security master.").okButton().click();
		pane().requireMessage("Unknown type FUTURE. Use LONG, SHORT, CASH or COLL.").okButton().click();
		pane().requireMessage("The quantity (abc) is not valid. Enter a number.").okButton().click();
		pane().requireMessage("Unknown type null. Use LONG, SHORT, CASH or COLL.").okButton().click();
		table(current, 0).requireRowCount(10);
		table(current, 1).requireRowCount(1);
		File saved = new File(tmp.getRoot(), "saved10.tsv");
		save(current, saved);
		// Ten longs and one short, read back by type and symbol.
		assertEquals(11, records(saved).size());

		menu(current, "edit", "addLong");
		DialogFixture dialog = dialog("longPosition");
		fillPosition(dialog, "9001", "100", "2500");
		dialog.button(withText(label("addNew"))).click();
		// The dialog adds an eleventh long; only save checks the limit.
		table(current, 0).requireRowCount(11);
		File eleven = new File(tmp.getRoot(), "saved11.tsv");
		save(current, eleven);
		pane().requireMessage("The trial version cannot load or save more than 10 long positions.").okButton()
				.click();
		// The refused save writes no file.
		assertFalse(eleven.exists());
	}

	@Test
	public void modifiedPortfolioShowsResultsAndOnlySavesAndTransfers() throws Exception {
		load(current, sample());
		// Applying no executions makes the modified portfolio a copy of the current one.
		menu(app.commander, "command", "applyExecutions");
		FrameFixture modified = app.frame("modifiedPortfolio");
		modified.moveToFront();
		String[][] currentLongs = table(current, 0).contents();
		String[][] modifiedLongs = table(modified, 0).contents();
		assertEquals(currentLongs.length, modifiedLongs.length);
		for (int i = 0; i < currentLongs.length; i++) {
			// The modified table shows nine columns and the current one more, so only the first
			// nine of each current row are compared.
			assertArrayEquals(Arrays.copyOf(currentLongs[i], 9), modifiedLongs[i]);
		}
		requireFigures(modified, "shortMarketValue", "1304800", "collateral", "1000000", "cash", "500000",
				"assetValue", "1922500");

		// The modified window lets the user save and transfer only: loading, adding, cash,
		// collateral and table cells are locked.
		modified.button(withText(label("load"))).requireDisabled();
		modified.menuItemWithPath(label("edit"), label("addLong")).requireDisabled();
		modified.menuItemWithPath(label("edit"), label("addShort")).requireDisabled();
		field(modified, "cash").requireNotEditable();
		field(modified, "collateral").requireNotEditable();
		table(modified, 0).requireNotEditable(row(0).column(3));

		modified.button(withText(label("cashToCollateral"))).click();
		DialogFixture transfer = dialog("cashToCollateral");
		enter(transfer, "quantity", "200000", KeyEvent.VK_ENTER);
		// The 200,000 moves between cash and collateral, so the asset value stays the same.
		requireFigures(modified, "cash", "300000", "collateral", "1200000", "assetValue", "1922500");
		// The current window keeps its own cash and collateral.
		requireFigures(current, "cash", "500000", "collateral", "1000000");

		File saved = new File(tmp.getRoot(), "modified.tsv");
		save(modified, saved);
		answer("includeZeroPositionsTitle", true);
		Map<String, BigDecimal> written = records(saved);
		assertEquals(0, new BigDecimal("1200000").compareTo(written.get("COLL COLL")));
		assertEquals(0, new BigDecimal("300000").compareTo(written.get("CASH CASH")));
		assertEquals(0, new BigDecimal("200").compareTo(written.get("LONG 1001")));
	}

	private File sample() throws Exception {
		// Read from the test classpath.
		return new File(getClass().getResource("/portfolio/sample.tsv").toURI());
	}

	/** Writes a portfolio of the first longs and shorts of the sample securities, 100 each. */
	private File portfolioFile(String name, int longs, int shorts) throws Exception {
		// The header, then longs from the front of SYMBOLS and shorts from the back, each with
		// quantity 100, book price 1,000 and target 0.
		List<String> lines = new ArrayList<>(List.of(HEADER));
		for (int i = 0; i < longs; i++) {
			lines.add("2026/12/15\t2026/12/15\tLONG\t" + SYMBOLS[i] + "\t100\t1000\t0");
		}
		for (int i = 0; i < shorts; i++) {
			lines.add("2026/12/15\t2026/12/15\tSHORT\t" + SYMBOLS[SYMBOLS.length - 1 - i] + "\t100\t1000\t0");
		}
		File f = tmp.newFile(name);
		Files.write(f.toPath(), lines);
		return f;
	}

	/** Quantities of the records written, keyed by type and symbol. */
	private static Map<String, BigDecimal> records(File f) throws Exception {
		// Sorted by "type symbol" key; a later record with the same key replaces an earlier one.
		Map<String, BigDecimal> map = new TreeMap<>();
		for (String line : Files.readAllLines(f.toPath())) {
			if (!line.startsWith("#")) {
				String[] fields = line.split("\t");
				// Fields 2, 3 and 4 are posType, symbol and quantity, as the header names them.
				map.put(fields[2] + " " + fields[3], new BigDecimal(fields[4]));
			}
		}
		return map;
	}

	private void load(FrameFixture frame, File file) {
		frame.moveToFront();
		frame.button(withText(label("load"))).click();
		// Waits up to ten seconds for the chooser; waitForIdle lets the load and any message it
		// raises be posted before the test goes on.
		JFileChooserFinder.findFileChooser().withTimeout(10000).using(app.robot).selectFile(file).approve();
		app.robot.waitForIdle();
	}

	private void save(FrameFixture frame, File file) {
		frame.moveToFront();
		frame.button(withText(label("save"))).click();
		JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().withTimeout(10000).using(app.robot);
		// The folder is set and the name typed, so the file need not exist yet.
		chooser.setCurrentDirectory(file.getParentFile()).fileNameTextBox().setText(file.getName());
		chooser.approve();
		app.robot.waitForIdle();
	}

	private JOptionPaneFixture pane() {
		// Waits up to ten seconds for the next option pane.
		return JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
	}

	private void answer(String titleKey, boolean yes) {
		// The title is checked before answering, so a different question fails the test instead of
		// being answered.
		JOptionPaneFixture pane = pane().requireTitle(Rebalancer.messagesBundle.getString(titleKey));
		(yes ? pane.yesButton() : pane.noButton()).click();
		app.robot.waitForIdle();
	}

	private DialogFixture dialog(String titleKey) {
		String title = Rebalancer.titlesBundle.getString(titleKey);
		return WindowFinder.findDialog(new GenericTypeMatcher<JDialog>(JDialog.class) {
			@Override
			protected boolean isMatching(JDialog d) {
				// Only a showing dialog with exactly this title matches, so a hidden dialog with
				// the same title is passed over.
				return d.isShowing() && d.getTitle().equals(title);
			}
		}).withTimeout(10000).using(app.robot);
	}

	private void fillPosition(DialogFixture dialog, String symbol, String quantity, String bookPrice) {
		enter(dialog, "symbol", symbol, KeyEvent.VK_TAB);
		enter(dialog, "quantity", quantity, KeyEvent.VK_TAB);
		enter(dialog, "bookPrice", bookPrice, KeyEvent.VK_TAB);
	}

	/**
	 * Types into the labelled field as a user does: brings its window to the front (a closed
	 * message may leave another window over it), clicks the field, replaces its text, ends with the
	 * key.
	 */
	private void enter(AbstractWindowFixture<?, ?, ?> window, String titleKey, String text, int key) {
		window.moveToFront();
		JTextComponentFixture f = field(window, titleKey);
		f.click();
		f.deleteText();
		f.enterText(text);
		f.pressAndReleaseKeys(key);
	}

	private void menu(FrameFixture frame, String menuKey, String itemKey) {
		frame.moveToFront();
		frame.menuItemWithPath(label(menuKey), label(itemKey)).click();
	}

	/** The text field that the label of the titles key names. */
	private JTextComponentFixture field(AbstractWindowFixture<?, ?, ?> window, String titleKey) {
		String text = Rebalancer.titlesBundle.getString(titleKey);
		// findByLabel returns the component that the JLabel with this text labels; true asks for a
		// showing one.
		return new JTextComponentFixture(app.robot,
				app.robot.finder().findByLabel(window.target(), text, JTextComponent.class, true));
	}

	/** The long (0) or short (1) position table of the frame. */
	private JTableFixture table(FrameFixture frame, int index) {
		List<PositionTable> tables = new ArrayList<>(app.robot.finder().findAll(frame.target(),
				new GenericTypeMatcher<PositionTable>(PositionTable.class) {
					@Override
					protected boolean isMatching(PositionTable t) {
						return true;
					}
				}));
		// Sorted by screen height, top first, so index 0 is the upper table, the long positions;
		// the position is read on the event thread through GuiActionRunner.
		tables.sort(Comparator.comparingInt(t -> GuiActionRunner.execute(() -> t.getLocationOnScreen().y)));
		return new JTableFixture(app.robot, tables.get(index));
	}

	/** Checks summary fields: pairs of titles key and value; ratios show as percents. */
	private void requireFigures(FrameFixture frame, String... keysAndValues) {
		// Waits for pending events, so the fields show the last change.
		app.robot.waitForIdle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = keysAndValues[i];
			String value = keysAndValues[i + 1];
			// Keys ending in Ratio compare as percents, e.g. 0.141559 with two decimals; all
			// others compare as amounts with four decimals.
			String expected = key.endsWith("Ratio") ? percent(value) : amount(value);
			JTextComponent tc = field(frame, key).target();
			// The key is the message of a failing assert, so it names the field.
			assertEquals(key, expected, GuiActionRunner.execute(() -> tc.getText()));
		}
	}

	private static String amount(String value) {
		return number(value, 4);
	}

	private static String number(String value, int digits) {
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMinimumFractionDigits(digits);
		f.setMaximumFractionDigits(digits);
		// Uses the default locale's grouping and decimal marks, with exactly the given number of
		// fraction digits.
		return f.format(new BigDecimal(value));
	}

	private static String percent(String value) {
		NumberFormat f = NumberFormat.getPercentInstance();
		f.setMinimumFractionDigits(2);
		f.setMaximumFractionDigits(2);
		// 0.248541 is shown as 24.85 percent with two fraction digits.
		return f.format(new BigDecimal(value));
	}
}
