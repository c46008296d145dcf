/*
 * Drives the security master window with securities.tsv loaded from the test resources. Each test
 * calls openWithTestFile first, because it starts the program, opens the window through the
 * commander's Window menu and sets the app and master fields that every helper uses. The tests
 * then edit through the Edit menu's dialog, table cells and the Save, Clear and Load buttons, and
 * end the program with File > Exit. Rows are compared as joined cell texts, so the expected
 * strings depend on how the table formats dates, lots and prices.
 */
package com.torvoto.fe.portfolio.rebalance;

import static com.torvoto.fe.portfolio.rebalance.RebalancerFixture.label;
import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torvoto.fe.portfolio.Security;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.data.TableCell;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Window > Security Master, with the four securities of securities.tsv loaded: 6758, 7203, 8306 and
 * 9984, in that order.
 */
public class SecurityMasterFrameTest {
	/**
	 * Each test gets a fresh folder for its saved file, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RebalancerFixture app;
	private FrameFixture master;

	private void openWithTestFile() throws Exception {
		app = RebalancerFixture.start();
		app.commander.menuItemWithPath(label("window"), label("securityMaster")).click();
		master = app.frame("securityMaster");
		// new File(URI) accepts only a file: URI, so the resource must lie in a folder on the
		// classpath and not inside a jar.
		chooseFile("load", new File(getClass().getResource("/securities.tsv").toURI()));
		// Checking row 1 confirms that the load has finished and that the file's order is kept
		// before a test acts on the table.
		assertEquals("2024/01/04|7203|Toyota Test|100.0000|2,500.50", row(1));
	}

	private void chooseFile(String buttonKey, File file) {
		master.button(withText(label(buttonKey))).click();
		JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().withTimeout(10000).using(app.robot);
		// The full path is typed into the name box, so the chooser's current folder does not
		// matter; the same helper serves both load and save.
		chooser.fileNameTextBox().setText(file.getPath());
		chooser.approve();
		// Waiting for idle lets the load or save finish before the table or the file is read.
		app.robot.waitForIdle();
	}

	/** The shown row without its row number: as-of date, symbol, name, lot and price. */
	private String row(int viewRow) {
		// Column 0 holds the row number and is dropped by subList; for example the cells 2,
		// 2024/01/04, 7203, ... give "2024/01/04|7203|...".
		String[] cells = master.table().contents()[viewRow];
		return String.join("|", List.of(cells).subList(1, cells.length));
	}

	private DialogFixture securityDialog(String menuKey) {
		master.menuItemWithPath(label("edit"), label(menuKey)).click();
		return WindowFinder.findDialog(SecurityDialog.class).withTimeout(10000).using(app.robot);
	}

	/** The text field that the dialog's label of that titles key is set for. */
	private JTextComponentFixture field(DialogFixture dialog, String titleKey) {
		// The field is found through the label's getLabelFor, so each label must be linked to its
		// field; the cast fails if the linked component is not a text component.
		JLabel lbl = dialog.label(JLabelMatcher.withText(Rebalancer.titlesBundle.getString(titleKey))).target();
		return new JTextComponentFixture(app.robot, (JTextComponent) lbl.getLabelFor());
	}

	@Test
	public void aSavedFileLoadsBackUnchanged() throws Exception {
		openWithTestFile();
		// The table is copied before saving so that the reloaded table can be compared cell by
		// cell, row numbers included.
		String[][] shown = master.table().contents();

		File saved = new File(tmp.getRoot(), "saved.tsv");
		chooseFile("save", saved);
		List<String> lines = Files.readAllLines(saved.toPath());
		assertEquals(Security.TITLE_RECORD, lines.get(0));
		// The header line and the four records give five lines.
		assertEquals(5, lines.size());

		master.button(withText(label("clear"))).click();
		master.table().requireRowCount(0);
		chooseFile("load", saved);
		assertArrayEquals(shown, master.table().contents());

		// File > Close only hides the window; it comes back with the same table.
		master.menuItemWithPath(label("file"), label("close")).click();
		master.requireNotVisible();
		// The master fixture is reused after the window is shown again, which works only because
		// the same frame object is shown again.
		app.commander.menuItemWithPath(label("window"), label("securityMaster")).click();
		master.requireVisible();
		assertArrayEquals(shown, master.table().contents());
		app.exit();
	}

	@Test
	public void addNewKeepsATypedAsOfDateAndRefusesASymbolThatExists() throws Exception {
		openWithTestFile();
		DialogFixture dialog = securityDialog("addNew");
		// 4502 is not among the loaded symbols, so the add succeeds.
		field(dialog, "symbol").enterText("4502");
		field(dialog, "secName").enterText("Takeda Test");
		field(dialog, "lot").enterText("100");
		field(dialog, "price").enterText("4321.5");
		// Tab leaves the field, as a user does before clicking: the robot's click is quicker than the
		// field's commit of its text when it loses the focus.
		field(dialog, "asOfDate").enterText("2024/02/15").pressAndReleaseKeys(KeyEvent.VK_TAB);
		dialog.button(withText(label("addNew"))).click();
		dialog.requireNotVisible();
		// The new security shows at view row 0 and moves 7203 from row 1 to row 2; 4321.5 shows as
		// 4,321.50 and the lot 100 as 100.0000.
		assertEquals("2024/02/15|4502|Takeda Test|100.0000|4,321.50", row(0));

		dialog = securityDialog("addNew");
		// 7203 is already loaded, so the add must be refused with a warning whose message has the
		// symbol filled in.
		field(dialog, "symbol").enterText("7203");
		field(dialog, "secName").enterText("Another Name");
		dialog.button(withText(label("addNew"))).click();
		JOptionPaneFixture warning = JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
		warning.requireWarningMessage()
				.requireMessage(String.format(Rebalancer.messagesBundle.getString("duplicateSymbolMsg"), "7203"));
		warning.okButton().click();
		// After OK the dialog stays open with the typed name, and Cancel leaves the table at the
		// four loaded securities plus 4502.
		dialog.requireVisible();
		field(dialog, "secName").requireText("Another Name");
		dialog.button(withText(label("cancel"))).click();
		master.table().requireRowCount(5);
		assertEquals("2024/01/04|7203|Toyota Test|100.0000|2,500.50", row(2));
		app.exit();
	}

	@Test
	public void modifyKeepsATypedPriceAndAsOfDate() throws Exception {
		openWithTestFile();
		master.table().selectRows(0);
		DialogFixture dialog = securityDialog("modify");
		// Modify shows the selected security's symbol but does not let it be edited.
		field(dialog, "symbol").requireText("6758").requireNotEditable();
		// Focus and select-all make the typed price replace the shown one instead of being added
		// to it.
		field(dialog, "price").focus().selectAll().enterText("13100.5");
		field(dialog, "asOfDate").requireText("2024/01/04").focus().selectAll().enterText("2024/02/21")
				.pressAndReleaseKeys(KeyEvent.VK_TAB);
		dialog.button(withText(label("modify"))).click();
		dialog.requireNotVisible();
		assertEquals("2024/02/21|6758|Sony Test|100.0000|13,100.50", row(0));
		app.exit();
	}

	@Test
	public void editsPriceAndAsOfDateInTheTable() throws Exception {
		openWithTestFile();
		// Table columns count the row-number column, so column 5 is the price and column 1 the
		// as-of date; 2600 shows as 2,600.00.
		master.table().enterValue(TableCell.row(1).column(5), "2600");
		master.table().enterValue(TableCell.row(1).column(1), "2024/02/22");
		assertEquals("2024/02/22|7203|Toyota Test|100.0000|2,600.00", row(1));
		app.exit();
	}

	@Test
	public void deletesTheSelectedSecuritiesOnlyAfterYes() throws Exception {
		openWithTestFile();
		// Rows 1 and 3 hold 7203 and 9984, so the confirmation must name two securities.
		master.table().selectRows(1, 3);
		String message = String.format(Rebalancer.messagesBundle.getString("deleteSecuritiesMsg"), 2);
		master.menuItemWithPath(label("edit"), label("delete")).click();
		JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot).requireMessage(message)
				.noButton().click();
		// No deletes nothing: all four rows stay.
		master.table().requireRowCount(4);

		master.menuItemWithPath(label("edit"), label("delete")).click();
		JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot).requireMessage(message)
				.yesButton().click();
		// Yes deletes both selected rows, leaving 6758 and 8306 in their loaded order.
		master.table().requireRowCount(2);
		assertEquals("2024/01/04|6758|Sony Test|100.0000|13,000.00", row(0));
		assertEquals("2024/01/04|8306|MUFG Test|1.0000|1,200.00", row(1));
		app.exit();
	}
}
