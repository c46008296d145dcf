/*
 * Drives the order window of a started Rebalancer through a TradeWindowDriver and checks its
 * tables and assumed totals after each user action. One program and one driver serve every test of
 * the class, so each test first loads a file or clears the window. Dialogs left open are hidden
 * after each test. The flow is the same as in the execution window, but this window uses different
 * titles keys and a price field titled assumedPrice. Deletion goes through the Edit menu, and each
 * saved line carries the program's date.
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
 * The order window: load, save, clear, add and modify through the dialog, delete, edit in the
 * table, and the totals under the tables, in the running program (trial mode).
 */
public class OrderFrameTest {
	/**
	 * The order window shows assumed figures, so its total fields go by these titles keys.
	 */
	private static final String CASH = "assumedCashFluctuation";
	private static final String LONG = "assumedLongTradeAmount";
	private static final String COLLATERAL = "assumedCollateralFluctuation";
	private static final String SHORT = "assumedShortTradeAmount";
	private static final String TOTAL = "assumedTotalTradeAmount";

	/** Amounts: 376,800 + 636,800 + 295,920 long; 556,500 + 352,800 short. */
	private static final List<String> ORDERS = List.of(
			record("7001", "Sample Motors", "SELL", "200", "3184"),
			record("1001", "Sample Fisheries", "BUY", "100", "3768"),
			record("9501", "Sample Power", "SELL_SHORT", "1000", "556.5"),
			record("8301", "Sample Bank", "BUY", "300", "986.4"),
			record("2001", "Sample Foods", "BUY_BACK", "100", "3528"));

	/**
	 * One folder for the class; every file name passed to newFile is distinct because newFile
	 * fails on an existing one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static RebalancerFixture app;
	private static TradeWindowDriver w;
	private static File orders;

	@BeforeClass
	public static void start() throws Exception {
		orders = TradeWindowDriver.write(tmp.newFile("orders.txt"), ORDERS);
		app = RebalancerFixture.start();
		w = new TradeWindowDriver(app, "order");
	}

	@AfterClass
	public static void exit() throws Exception {
		app.exit();
	}

	@After
	public void hideLeftDialogs() {
		// Runs after every test, a failed one too, so a leftover message or dialog cannot block
		// the next test.
		w.hideDialogs();
	}

	private static BigDecimal bd(String s) {
		return new BigDecimal(s);
	}

	@Test
	public void loadShowsTheOrdersSortedWithTheirTradeAmounts() {
		// Loading replaces the rows an earlier test left in the shared window.
		w.load(orders);

		w.frame.requireTitle(Rebalancer.titlesBundle.getString("order") + " - orders.txt");
		// The file's order 7001, 1001, 8301 comes out sorted by symbol; column 3 shows each type's
		// label.
		assertThat(column(w.longTable(), 1)).containsExactly("1001", "7001", "8301");
		assertThat(column(w.longTable(), 3)).containsExactly(label("BUY"), label("SELL"), label("BUY"));
		assertThat(column(w.shortTable(), 1)).containsExactly("2001", "9501");
		assertThat(column(w.shortTable(), 3)).containsExactly(label("BUY_BACK"), label("SELL_SHORT"));
		// Each trade amount adds quantity x price whatever the direction.
		assertThat(w.total(LONG)).isEqualByComparingTo("1309520");
		assertThat(w.total(SHORT)).isEqualByComparingTo("909300");
		assertThat(w.total(TOTAL)).isEqualByComparingTo("2218820");
	}

	/** Each bad record of a file is reported and dropped, an empty line is skipped, and the rest loads. */
	@Test
	public void badRecordsAreReportedAndTheRestLoads() throws Exception {
		List<String> lines = new ArrayList<>(ORDERS);
		// Inserted after the first record: an unknown type HOLD, a price written with a comma, a
		// two-field line with no type, and an empty line.
		lines.addAll(1, List.of(record("1001", "Sample Fisheries", "HOLD", "100", "3768"),
				record("1001", "Sample Fisheries", "BUY", "100", "37,68"), "2026/12/16\t1001", ""));
		w.load(TradeWindowDriver.write(tmp.newFile("bad.txt"), lines));
		// One message per bad line, in file order; this window reports position types where the
		// execution window reports buy/sell indicators.
		w.expectMessage("unknownPositionTypeTitle", message("unknownPositionTypeMsg", "HOLD", "BUY", "SELL", "SELL_SHORT", "BUY_BACK")).okButton().click();
		w.expectMessage("invalidPriceTitle", message("invalidPriceMsg", "37,68")).okButton().click();
		w.expectMessage("unknownPositionTypeTitle", message("unknownPositionTypeMsg", null, "BUY", "SELL", "SELL_SHORT", "BUY_BACK")).okButton().click();
		assertThat(column(w.longTable(), 1)).containsExactly("1001", "7001", "8301");
		assertThat(column(w.shortTable(), 1)).containsExactly("2001", "9501");
	}

	@Test
	public void savedOrdersLoadBackAfterClearAndAnExistingFileIsKeptUnlessConfirmed() throws Exception {
		w.load(orders);
		String[][] longShown = w.longTable().contents();
		String[][] shortShown = w.shortTable().contents();
		File saved = new File(tmp.getRoot(), "saved.txt");

		w.save(saved);
		List<String> lines = Files.readAllLines(saved.toPath());
		// The header and one line per order, five in all.
		assertThat(lines).hasSize(6).startsWith(TradeWindowDriver.HEADER);
		// %<t reuses the same argument for month and day, giving Rebalancer.today as yyyy/MM/dd;
		// every saved line must begin with it and a tab.
		String today = String.format("%tY/%<tm/%<td", Rebalancer.today);
		assertThat(lines.subList(1, 6)).allMatch(l -> l.startsWith(today + "\t"));

		w.clear();
		w.longTable().requireRowCount(0);
		w.shortTable().requireRowCount(0);
		assertThat(w.total(TOTAL)).isEqualByComparingTo("0");

		// Saving the empty window over the file asks first; No leaves the orders in the file.
		w.save(saved);
		w.expectMessage("okToOverwriteTitle", message("okToOverwriteMsg", "saved.txt")).noButton().click();
		// After No the five orders written before are still in the file, so the load below gets
		// them back.
		assertThat(Files.readAllLines(saved.toPath())).isEqualTo(lines);

		w.load(saved);
		w.longTable().requireContents(longShown);
		w.shortTable().requireContents(shortShown);
		assertThat(w.total(TOTAL)).isEqualByComparingTo("2218820");
	}

	@Test
	public void addingAndModifyingThroughTheDialogChangeTheTotalsAtOnce() {
		w.load(orders);
		// Totals are taken after loading, so the checks below are changes from them.
		BigDecimal cash = w.total(CASH), longAmount = w.total(LONG), total = w.total(TOTAL);
		BigDecimal collateral = w.total(COLLATERAL), shortAmount = w.total(SHORT);

		// A BUY of 600,000 takes it out of cash.
		w.add("addLong", "BUY", "6501", "100", "6000");
		JTableFixture longTable = w.longTable();
		// Sorting puts 6501 at index 1 among 1001, 7001 and 8301, so the row is found by its
		// symbol.
		int row = column(longTable, 1).indexOf("6501");
		// Only the symbol was entered; the name comes from the security master.
		assertThat(longTable.contents()[row][2]).isEqualTo("Sample Electric");
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.subtract(bd("600000")));
		assertThat(w.total(LONG)).isEqualByComparingTo(longAmount.add(bd("600000")));
		assertThat(w.total(TOTAL)).isEqualByComparingTo(total.add(bd("600000")));

		longTable.selectRows(row);
		// 300 x 6,000 = 1,800,000 replaces the 600,000, so cash now stands 1,800,000 below the
		// loaded figure.
		w.modifyQuantity("300");
		assertThat(longTable.contents()[row][1]).isEqualTo("6501");
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.subtract(bd("1800000")));
		assertThat(w.total(LONG)).isEqualByComparingTo(longAmount.add(bd("1800000")));

		// A BUY_BACK of 370,000 takes it out of collateral.
		w.add("addShort", "BUY_BACK", "1001", "100", "3700");
		// 1001 sorts before the short rows already there.
		assertThat(column(w.shortTable(), 1)).containsExactly("1001", "2001", "9501");
		assertThat(w.total(COLLATERAL)).isEqualByComparingTo(collateral.subtract(bd("370000")));
		assertThat(w.total(SHORT)).isEqualByComparingTo(shortAmount.add(bd("370000")));
		// The total was taken after loading: 1,800,000 on the long side plus 370,000 on the short
		// side.
		assertThat(w.total(TOTAL)).isEqualByComparingTo(total.add(bd("2170000")));
	}

	@Test
	public void deletingAfterConfirmingAndEditingInTheTableChangeTheTotalsAtOnce() {
		w.load(orders);
		BigDecimal cash = w.total(CASH), longAmount = w.total(LONG);
		BigDecimal collateral = w.total(COLLATERAL), shortAmount = w.total(SHORT);
		JTableFixture longTable = w.longTable();

		longTable.selectRows(1);
		// Row 1 is 7001, a SELL of 200 x 3,184 = 636,800. The first answer, No, must keep all
		// three rows, so the menu is clicked again for Yes.
		w.frame.menuItemWithPath(label("edit"), label("delete")).click();
		w.expectMessage("deleteLongOrdersTitle", message("deleteLongOrdersMsg", 1)).noButton().click();
		longTable.requireRowCount(3);
		w.frame.menuItemWithPath(label("edit"), label("delete")).click();
		w.expectMessage("deleteLongOrdersTitle", message("deleteLongOrdersMsg", 1)).yesButton().click();
		// The SELL of 636,800 no longer brings cash in.
		assertThat(column(longTable, 1)).containsExactly("1001", "8301");
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.subtract(bd("636800")));
		assertThat(w.total(LONG)).isEqualByComparingTo(longAmount.subtract(bd("636800")));

		// BUY 1001: 100 -> 200 at 3,768 takes another 376,800 out of cash.
		longTable.enterValue(row(0).column(4), "200");
		// 636,800 for the deleted SELL plus 376,800 for the extra BUY.
		assertThat(w.total(CASH)).isEqualByComparingTo(cash.subtract(bd("1013600")));
		// BUY_BACK 2001: 3,528 -> 3,600 for 100 takes another 7,200 out of collateral.
		w.shortTable().enterValue(row(0).column(5), "3600");
		assertThat(w.total(COLLATERAL)).isEqualByComparingTo(collateral.subtract(bd("7200")));
		assertThat(w.total(SHORT)).isEqualByComparingTo(shortAmount.add(bd("7200")));
	}

	@Test
	public void theDialogRejectsAnEmptyQuantityAndAnUnknownSymbol() {
		// Clearing first leaves the long table empty, so the final row count shows nothing was
		// added.
		w.clear();
		DialogFixture dialog = w.openDialog("addLong");
		dialog.comboBox().selectItem(label("BUY"));
		w.field(dialog, "symbol").enterText("1001");
		// The order dialog's price field is titled assumedPrice.
		w.enterNumber(dialog, "assumedPrice", "3768");
		w.press(dialog, "addNew");
		// Add New with the quantity left empty reports the quantity as null.
		w.expectMessage("invalidQuantityTitle", message("invalidQuantityMsg", (Object) null)).okButton().click();

		// Leaving the symbol field looks the symbol up, and Add New looks it up again.
		w.field(dialog, "symbol").click().deleteText().enterText("9999").pressAndReleaseKeys(KeyEvent.VK_TAB);
		w.expectMessage("symbolNotFoundTitle", message("symbolNotFoundMsg", "9999")).okButton().click();
		w.enterNumber(dialog, "quantity", "100");
		// With a valid quantity, Add New still refuses 9999, so the dialog stays open until
		// Cancel.
		w.press(dialog, "addNew");
		w.expectMessage("symbolNotFoundTitle", message("symbolNotFoundMsg", "9999")).okButton().click();

		dialog.requireVisible();
		w.press(dialog, "cancel");
		w.longTable().requireRowCount(0);
	}

	@Test
	public void trialModeRefusesToLoadOrSaveMoreThanTwentyOrdersASide() throws Exception {
		w.load(TradeWindowDriver.write(tmp.newFile("21long.txt"),
				records(21, "1001", "Sample Fisheries", "BUY", "3768")));
		// The 21-row file is refused whole: neither table gets a row.
		w.expectMessage("tooManyLongOrdersTitle", message("tooManyLongOrdersMsg", 20)).okButton().click();
		w.longTable().requireRowCount(0);
		w.shortTable().requireRowCount(0);

		w.load(TradeWindowDriver.write(tmp.newFile("20short.txt"),
				records(20, "9501", "Sample Power", "SELL_SHORT", "556.5")));
		w.shortTable().requireRowCount(20);
		// Adding through the dialog has no limit, so the table reaches 21 rows; only save refuses.
		w.add("addShort", "SELL_SHORT", "9501", "5000", "556.5");
		w.shortTable().requireRowCount(21);
		File refused = new File(tmp.getRoot(), "21short.txt");
		w.save(refused);
		w.expectMessage("tooManyShortOrdersTitle", message("tooManyShortOrdersMsg", 20)).okButton().click();
		// The refused save writes no file.
		assertThat(refused).doesNotExist();
	}
}
