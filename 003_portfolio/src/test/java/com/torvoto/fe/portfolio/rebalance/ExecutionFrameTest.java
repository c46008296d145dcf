/*
 * Drives the execution window of a started Rebalancer through a TradeWindowDriver and checks both
 * tables and the totals under them after each user action. All tests of the class share one
 * program and one driver. start writes the sample file, launches the program and binds the driver
 * to the "execution" window, and exit closes the program after the last test. Each test therefore
 * begins by loading a file or clearing the window, and dialogs left open are hidden after it.
 */
package com.torvoto.fe.portfolio.rebalance;

import static com.torvoto.fe.portfolio.rebalance.RebalancerFixture.label;
import static com.torvoto.fe.portfolio.rebalance.TradeWindowDriver.column;
import static com.torvoto.fe.portfolio.rebalance.TradeWindowDriver.message;
import static com.torvoto.fe.portfolio.rebalance.TradeWindowDriver.record;
import static com.torvoto.fe.portfolio.rebalance.TradeWindowDriver.records;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.swing.data.TableCell.row;

import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The execution window: load, save, clear, add and modify through the dialog, delete, edit in the
 * table, and the totals under the tables, in the running program (trial mode). How each buy/sell
 * indicator moves the totals is checked once, in OrderFrameTest; here the totals must follow
 * every change.
 */
public class ExecutionFrameTest {
	/**
	 * Titles keys of the five total fields under the tables, read through w.total.
	 */
	private static final String CASH = "cashFluctuation";
	private static final String LONG = "longTradeAmount";
	private static final String COLLATERAL = "collateralFluctuation";
	private static final String SHORT = "shortTradeAmount";
	private static final String TOTAL = "totalTradeAmount";

	/** Amounts: 620,900 + 955,200 long; 1,007,600 + 896,000 short. */
	private static final List<String> EXECUTIONS = List.of(
			record("9001", "Sample Railway", "SELL_SHORT", "400", "2519"),
			record("7001", "Sample Motors", "SELL", "300", "3184"),
			record("5001", "Sample Steel", "BUY_BACK", "500", "1792"),
			record("6501", "Sample Electric", "BUY", "100", "6209"));

	/**
	 * One folder for the whole class, removed after the last test; newFile fails on a name already
	 * used, so each test writes under its own name.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static RebalancerFixture app;
	private static TradeWindowDriver w;
	private static File executions;

	@BeforeClass
	public static void start() throws Exception {
		executions = TradeWindowDriver.write(tmp.newFile("executions.txt"), EXECUTIONS);
		app = RebalancerFixture.start();
		w = new TradeWindowDriver(app, "execution");
	}

	@AfterClass
	public static void exit() throws Exception {
		app.exit();
	}

	@After
	public void hideLeftDialogs() {
		// Runs after every test, a failed one too, so a message or dialog left open cannot cover
		// the frame for the next test.
		w.hideDialogs();
	}

	/**
	 * isEqualByComparingTo ignores scale, so an expected "500000" matches a shown 500000.0000.
	 */
	private static BigDecimal bd(String s) {
		return new BigDecimal(s);
	}

	@Test
	public void loadShowsTheExecutionsWithTheirTotals() {
		// Loading replaces whatever an earlier test left in the shared window, which the exact row
		// lists below rely on.
		w.load(executions);

		w.frame.requireTitle(Rebalancer.titlesBundle.getString("execution") + " - executions.txt");
		// Column 1 holds the symbol. The file lists 7001 before 6501, so the rows come out sorted
		// by symbol; column 3 shows the indicator's label.
		assertThat(column(w.longTable(), 1)).containsExactly("6501", "7001");
		assertThat(column(w.shortTable(), 1)).containsExactly("5001", "9001");
		assertThat(column(w.shortTable(), 3)).containsExactly(label("BUY_BACK"), label("SELL_SHORT"));
		// 100 x 6,209 + 300 x 3,184 = 1,576,100; the short side is 400 x 2,519 + 500 x 1,792 =
		// 1,903,600; the total adds both, 3,479,700.
		assertThat(w.total(LONG)).isEqualByComparingTo("1576100");
		assertThat(w.total(SHORT)).isEqualByComparingTo("1903600");
		assertThat(w.total(TOTAL)).isEqualByComparingTo("3479700");
	}

	/** Each bad record of a file is reported and dropped, an empty line is skipped, and the rest loads. */
	@Test
	public void badRecordsAreReportedAndTheRestLoads() throws Exception {
		// Inserted after the first record: an unknown indicator HOLD, a quantity that is not a
		// number, a two-field line with no indicator, and an empty line.
		List<String> lines = new ArrayList<>(EXECUTIONS);
		lines.addAll(1, List.of(record("6501", "Sample Electric", "HOLD", "100", "6209"),
				record("6501", "Sample Electric", "BUY", "1OO", "6209"), "2026/12/16\t6501", ""));
		w.load(TradeWindowDriver.write(tmp.newFile("bad.txt"), lines));
		// One message per bad line, in file order; the two-field line reports its indicator as
		// null and the empty line reports nothing.
		w.expectMessage("unknownBuySellIndicatorTitle", message("unknownBuySellIndicatorMsg", "HOLD", "BUY", "SELL", "SELL_SHORT", "BUY_BACK")).okButton().click();
		w.expectMessage("invalidQuantityTitle", message("invalidQuantityMsg", "1OO")).okButton().click();
		w.expectMessage("unknownBuySellIndicatorTitle", message("unknownBuySellIndicatorMsg", null, "BUY", "SELL", "SELL_SHORT", "BUY_BACK")).okButton().click();
		assertThat(column(w.longTable(), 1)).containsExactly("6501", "7001");
		assertThat(column(w.shortTable(), 1)).containsExactly("5001", "9001");
		assertThat(w.total(TOTAL)).isEqualByComparingTo("3479700");
	}

	@Test
	public void savedExecutionsLoadBackAndAnExistingFileIsReplacedAfterYes() throws Exception {
		w.load(executions);
		String[][] longShown = w.longTable().contents();
		String[][] shortShown = w.shortTable().contents();
		File saved = new File(tmp.getRoot(), "saved.txt");

		// Save, clear and load must give back the shown tables cell for cell, so every column
		// survives the round trip.
		w.save(saved);
		w.clear();
		w.longTable().requireRowCount(0);
		assertThat(w.total(TOTAL)).isEqualByComparingTo("0");
		w.load(saved);
		w.longTable().requireContents(longShown);
		w.shortTable().requireContents(shortShown);
		assertThat(w.total(TOTAL)).isEqualByComparingTo("3479700");

		// Saving the cleared window over the file asks first; Yes leaves only the header in it.
		w.clear();
		w.save(saved);
		w.expectMessage("okToOverwriteTitle", message("okToOverwriteMsg", "saved.txt")).yesButton().click();
		// The file is written while the Yes click is handled, so the robot waits for the event
		// queue to drain before reading it.
		app.robot.waitForIdle();
		assertThat(Files.readAllLines(saved.toPath())).containsExactly(TradeWindowDriver.HEADER);
	}

	@Test
	public void addingAndModifyingThroughTheDialogChangeTheTotalsAtOnce() {
		w.load(executions);
		// Totals are taken after loading, so the checks below are changes from them.
		BigDecimal cash = w.total(CASH), longAmount = w.total(LONG), total = w.total(TOTAL);
		BigDecimal collateral = w.total(COLLATERAL), shortAmount = w.total(SHORT);

		// A SELL of 100 x 5,000 = 500,000 brings cash in and adds to the long and total amounts.
		w.add("addLong", "SELL", "8001", "100", "5000");
		assertThat(column(w.longTable(), 1)).containsExactly("6501", "7001", "8001");
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.add(bd("500000")));
		assertThat(w.total(LONG)).isEqualByComparingTo(longAmount.add(bd("500000")));
		assertThat(w.total(TOTAL)).isEqualByComparingTo(total.add(bd("500000")));

		// BUY_BACK 5001: 500 -> 200 at 1,792 puts 537,600 back into collateral.
		JTableFixture shortTable = w.shortTable();
		shortTable.selectRows(0);
		w.modifyQuantity("200");
		assertThat(shortTable.contents()[0][1]).isEqualTo("5001");
		assertThat(w.total(COLLATERAL)).isEqualByComparingTo(collateral.add(bd("537600")));
		assertThat(w.total(SHORT)).isEqualByComparingTo(shortAmount.subtract(bd("537600")));
		// The total was taken before the add: +500,000 - 537,600 = -37,600.
		assertThat(w.total(TOTAL)).isEqualByComparingTo(total.subtract(bd("37600")));
	}

	@Test
	public void deletingAfterConfirmingAndEditingInTheTableChangeTheTotalsAtOnce() {
		w.load(executions);
		BigDecimal cash = w.total(CASH), longAmount = w.total(LONG);
		BigDecimal collateral = w.total(COLLATERAL), shortAmount = w.total(SHORT);
		JTableFixture longTable = w.longTable();

		// Delete through the table's popup menu.
		longTable.selectRows(1);
		// Row 1 of the sorted long table is 7001, a SELL of 300 x 3,184 = 955,200, so deleting it
		// takes that cash back out; the message counts the selected rows.
		longTable.showPopupMenuAt(row(1).column(1)).menuItemWithPath(label("delete")).click();
		w.expectMessage("deleteLongExecutionsTitle", message("deleteLongExecutionsMsg", 1)).yesButton().click();
		assertThat(column(longTable, 1)).containsExactly("6501");
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.subtract(bd("955200")));
		assertThat(w.total(LONG)).isEqualByComparingTo(longAmount.subtract(bd("955200")));

		// BUY 6501: 100 -> 200 at 6,209.
		longTable.enterValue(row(0).column(4), "200");
		// Both steps add up: 955,200 for the deleted SELL plus 100 x 6,209 = 620,900 for the extra
		// shares bought.
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.subtract(bd("1576100")));
		// BUY_BACK 5001: 1,792 -> 1,800 for 500.
		w.shortTable().enterValue(row(0).column(5), "1800");
		assertThat(w.total(COLLATERAL)).isEqualByComparingTo(collateral.subtract(bd("4000")));
		assertThat(w.total(SHORT)).isEqualByComparingTo(shortAmount.add(bd("4000")));
	}

	@Test
	public void theDialogRejectsAnEmptyQuantityAndAnUnknownSymbol() {
		w.clear();
		DialogFixture dialog = w.openDialog("addShort");
		dialog.comboBox().selectItem(label("SELL_SHORT"));
		w.field(dialog, "symbol").enterText("9001");
		w.enterNumber(dialog, "price", "2519");
		w.press(dialog, "addNew");
		// Add New with the quantity left empty reports the quantity as null and keeps the dialog
		// open.
		w.expectMessage("invalidQuantityTitle", message("invalidQuantityMsg", (Object) null)).okButton().click();

		// TAB moves focus out of the symbol field, which looks the symbol up at once.
		w.field(dialog, "symbol").click().deleteText().enterText("9999").pressAndReleaseKeys(KeyEvent.VK_TAB);
		w.expectMessage("symbolNotFoundTitle", message("symbolNotFoundMsg", "9999")).okButton().click();
		w.enterNumber(dialog, "quantity", "100");
		// With a valid quantity, Add New still refuses the unknown symbol, so the dialog stays
		// open until Cancel.
		w.press(dialog, "addNew");
		w.expectMessage("symbolNotFoundTitle", message("symbolNotFoundMsg", "9999")).okButton().click();

		dialog.requireVisible();
		w.press(dialog, "cancel");
		w.shortTable().requireRowCount(0);
	}

	@Test
	public void trialModeRefusesToLoadOrSaveMoreThanTwentyExecutionsASide() throws Exception {
		w.load(TradeWindowDriver.write(tmp.newFile("21short.txt"),
				records(21, "9001", "Sample Railway", "SELL_SHORT", "2519")));
		// The 21-row file is refused whole: neither table gets a row.
		w.expectMessage("tooManyShortExecutionsTitle", message("tooManyShortExecutionsMsg", 20)).okButton().click();
		w.longTable().requireRowCount(0);
		w.shortTable().requireRowCount(0);

		w.load(TradeWindowDriver.write(tmp.newFile("20long.txt"),
				records(20, "6501", "Sample Electric", "BUY", "6209")));
		w.longTable().requireRowCount(20);
		// Adding through the dialog has no limit, so the table reaches 21 rows; only save refuses.
		w.add("addLong", "SELL", "6501", "5000", "6209");
		w.longTable().requireRowCount(21);
		File refused = new File(tmp.getRoot(), "21long.txt");
		w.save(refused);
		w.expectMessage("tooManyLongExecutionsTitle", message("tooManyLongExecutionsMsg", 20)).okButton().click();
		assertThat(refused).doesNotExist();
	}
}
