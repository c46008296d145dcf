package com.torvoto.fe.portfolio.rebalance;

import static com.torvoto.fe.portfolio.rebalance.RebalancerFixture.label;
import static org.assertj.swing.core.matcher.JButtonMatcher.withText;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.assertj.swing.fixture.JTextComponentFixture;

/**
 * Drives the order or the execution window of a running Rebalancer as a user does: its buttons,
 * its Edit menu, its add/modify dialog, file choosers and message boxes. Shared by OrderFrameTest
 * and ExecutionFrameTest.
 */
class TradeWindowDriver {
	static final String HEADER = "#recDate\tsymbol\tname\tbuySell\tquantity\tprice";

	final RebalancerFixture app;
	final FrameFixture frame;

	TradeWindowDriver(RebalancerFixture app, String titleKey) {
		this.app = app;
		this.frame = app.frame(titleKey);
		frame.moveToFront();
	}

	static String record(String symbol, String name, String buySell, String quantity, String price) {
		return String.join("\t", "2026/12/16", symbol, name, buySell, quantity, price);
	}

	/** n records of one security, with the quantities 100, 200, ... */
	static List<String> records(int n, String symbol, String name, String buySell, String price) {
		List<String> records = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			records.add(record(symbol, name, buySell, String.valueOf(i * 100), price));
		}
		return records;
	}

	/** Writes a trade file: the header line, then the records. */
	static File write(File file, List<String> records) throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add(HEADER);
		lines.addAll(records);
		Files.write(file.toPath(), lines);
		return file;
	}

	static String message(String key, Object... args) {
		return String.format(Rebalancer.messagesBundle.getString(key), args);
	}

	void load(File file) {
		frame.button(withText(label("load"))).click();
		JFileChooserFinder.findFileChooser().withTimeout(10000).using(app.robot).selectFile(file).approve();
		app.robot.waitForIdle();
	}

	/** Saves under the name typed into the file chooser, in the folder of that file. */
	void save(File file) {
		frame.button(withText(label("save"))).click();
		JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().withTimeout(10000).using(app.robot);
		chooser.setCurrentDirectory(file.getParentFile());
		chooser.fileNameTextBox().enterText(file.getName());
		chooser.approve();
		app.robot.waitForIdle();
	}

	void clear() {
		frame.button(withText(label("clear"))).click();
	}

	JTableFixture longTable() {
		return tables().get(0);
	}

	JTableFixture shortTable() {
		return tables().get(1);
	}

	/** The two tables of the window, the long one (upper) first. */
	private List<JTableFixture> tables() {
		List<TradeTable> found = new ArrayList<>();
		GenericTypeMatcher<TradeTable> showing = new GenericTypeMatcher<TradeTable>(TradeTable.class) {
			@Override
			protected boolean isMatching(TradeTable t) {
				return t.isShowing();
			}
		};
		for (Component c : app.robot.finder().findAll(frame.target(), showing)) {
			found.add((TradeTable) c);
		}
		found.sort(Comparator.comparingInt(t -> GuiActionRunner.execute(() -> t.getLocationOnScreen().y)));
		List<JTableFixture> fixtures = new ArrayList<>();
		for (TradeTable t : found) {
			fixtures.add(new JTableFixture(app.robot, t));
		}
		return fixtures;
	}

	/** The texts shown in one column of the table, top to bottom. */
	static List<String> column(JTableFixture table, int col) {
		List<String> values = new ArrayList<>();
		for (String[] row : table.contents()) {
			values.add(row[col]);
		}
		return values;
	}

	/** The value shown in the total field next to the label of that titles key. */
	BigDecimal total(String titleKey) {
		JFormattedTextField tf = (JFormattedTextField) labelled(frame.target(), titleKey);
		return GuiActionRunner.execute(() -> (BigDecimal) tf.getValue());
	}

	private Component labelled(Container in, String titleKey) {
		String text = Rebalancer.titlesBundle.getString(titleKey);
		JLabel lbl = app.robot.finder().find(in, new GenericTypeMatcher<JLabel>(JLabel.class) {
			@Override
			protected boolean isMatching(JLabel l) {
				return l.isShowing() && text.equals(l.getText());
			}
		});
		return lbl.getLabelFor();
	}

	/** Clicks Edit > the item of that labels key and finds the dialog it opens. */
	DialogFixture openDialog(String menuKey) {
		frame.menuItemWithPath(label("edit"), label(menuKey)).click();
		return WindowFinder.findDialog(new GenericTypeMatcher<TradeDialog>(TradeDialog.class) {
			@Override
			protected boolean isMatching(TradeDialog d) {
				return d.isShowing();
			}
		}).withTimeout(10000).using(app.robot);
	}

	JTextComponentFixture field(DialogFixture dialog, String titleKey) {
		return new JTextComponentFixture(app.robot, (JTextComponent) labelled(dialog.target(), titleKey));
	}

	void press(DialogFixture dialog, String labelKey) {
		dialog.button(withText(label(labelKey))).click();
		app.robot.waitForIdle();
	}

	/**
	 * Types into a number field of the dialog and leaves it with Tab, which commits what was
	 * typed before a button is pressed.
	 */
	void enterNumber(DialogFixture dialog, String titleKey, String number) {
		field(dialog, titleKey).click().deleteText().enterText(number).pressAndReleaseKeys(KeyEvent.VK_TAB);
	}

	/** Adds a trade through Edit > Add Long or Add Short and the dialog. */
	void add(String menuKey, String buySell, String symbol, String quantity, String price) {
		DialogFixture dialog = openDialog(menuKey);
		dialog.comboBox().selectItem(label(buySell));
		field(dialog, "symbol").enterText(symbol);
		enterNumber(dialog, "quantity", quantity);
		enterNumber(dialog, priceKey(), price);
		press(dialog, "addNew");
		dialog.requireNotVisible();
	}

	/** Changes the quantity of the selected trade through Edit > Modify and the dialog. */
	void modifyQuantity(String quantity) {
		DialogFixture dialog = openDialog("modify");
		enterNumber(dialog, "quantity", quantity);
		press(dialog, "modify");
		dialog.requireNotVisible();
	}

	/** The order dialog asks for an assumed price, the execution dialog for a price. */
	String priceKey() {
		return frame.target() instanceof OrderFrame ? "assumedPrice" : "price";
	}

	/** Finds the message box that shows now and checks its title and text. */
	JOptionPaneFixture expectMessage(String titleKey, String text) {
		JOptionPaneFixture pane = JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
		pane.requireTitle(Rebalancer.messagesBundle.getString(titleKey));
		pane.requireMessage(text);
		return pane;
	}

	/** Hides any dialog a failed test left open, so the next test and the exit can go on. */
	void hideDialogs() {
		GuiActionRunner.execute(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.setVisible(false);
				}
			}
		});
		app.robot.waitForIdle();
	}
}
