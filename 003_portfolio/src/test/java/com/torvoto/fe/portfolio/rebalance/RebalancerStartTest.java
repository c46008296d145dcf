/*
 * Starts the Rebalancer through RebalancerFixture and checks what a user first meets: the
 * commander's menus, which windows show, the Window menu bringing each window back, the sample
 * securities, the version dialog and the exit confirmation. Each test starts its own program and
 * ends it, either through File > Exit or through Yes in the confirmation, so that the next start
 * finds no running instance.
 */
package com.torvoto.fe.portfolio.rebalance;

import static com.torvoto.fe.portfolio.rebalance.RebalancerFixture.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.junit.Test;

public class RebalancerStartTest {

	@Test
	public void startsWithItsWindowsMenusAndTrialVersion() throws Exception {
		RebalancerFixture app = RebalancerFixture.start();
		// The menu bar is read straight from the commander frame so that the order of its
		// top-level menus can be compared as plain texts.
		JMenuBar bar = ((CommanderFrame) app.commander.target()).getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			menus.add(bar.getMenu(i).getText());
		}
		assertEquals(List.of(label("file"), label("command"), label("window"), label("help")), menus);
		for (String key : new String[] { "modifiedPortfolio", "order", "execution", "currentPortfolio" }) {
			app.frame(key).requireVisible();
		}
		String secMastTitle = Rebalancer.titlesBundle.getString("securityMaster");
		// Frame.getFrames also returns hidden frames, so a security master frame that exists but
		// is hidden passes this check.
		for (Frame f : Frame.getFrames()) {
			assertFalse("security master shows at start", f.isShowing() && f.getTitle().equals(secMastTitle));
		}

		// Every Window menu item brings its window back to the front, after it was closed or iconified.
		for (String key : new String[] { "securityMaster", "currentPortfolio", "modifiedPortfolio", "order", "execution" }) {
			// The first click makes the window show before it is closed; the security master needs
			// it because it starts hidden.
			app.commander.menuItemWithPath(label("window"), label(key)).click();
			FrameFixture frame = app.frame(key);
			frame.close();
			// Waiting for idle lets the close be handled before requireNotVisible looks at the
			// frame.
			app.robot.waitForIdle();
			frame.requireNotVisible();
			app.commander.menuItemWithPath(label("window"), label(key)).click();
			frame.requireVisible();
			// Iconifying checks that the menu item restores the window's normal state, not only
			// its visibility; the key is the assertion message, so a failure names the window.
			frame.iconify();
			app.commander.menuItemWithPath(label("window"), label(key)).click();
			app.robot.waitForIdle();
			assertEquals(key, Frame.NORMAL, frame.target().getExtendedState());
		}

		// The security master shows the sample securities with their prices.
		JTableFixture table = app.frame("securityMaster").table();
		assertEquals(13, table.rowCount());
		String[][] contents = table.contents();
		String row = String.join("|", contents[0]);
		assertTrue(row, row.contains("1001") && row.contains("Sample Fisheries") && row.contains("3,768"));

		// Help > Version shows the trial version: no dongle is found.
		app.commander.menuItemWithPath(label("help"), label("version")).click();
		// The dialog is found as any JDialog, so no other dialog may be showing at this point.
		DialogFixture version = WindowFinder.findDialog(JDialog.class).withTimeout(10000).using(app.robot);
		List<String> texts = new ArrayList<>();
		// The matcher accepts every text field, so all fields of the dialog are collected in
		// finder order; the first one must hold the edition text.
		for (JTextField tf : app.robot.finder().findAll(version.target(),
				new GenericTypeMatcher<JTextField>(JTextField.class) {
					@Override
					protected boolean isMatching(JTextField c) {
						return true;
					}
				})) {
			// The text is read on the event dispatch thread through GuiActionRunner.
			texts.add(GuiActionRunner.execute(() -> tf.getText()));
		}
		assertEquals("Trial Version", texts.get(0));
		assertTrue(texts.toString(), texts.contains("0x0") && texts.contains("n/a"));
		version.close();

		// Closing the commander window asks first; No keeps the program running.
		app.commander.close();
		JOptionPaneFixture pane = JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot);
		pane.requireMessage(Rebalancer.messagesBundle.getString("okToExitMsg"));
		pane.noButton().click();
		app.robot.waitForIdle();
		assertTrue(app.isRunning());
		app.commander.requireVisible();

		// Ending the program here also lets awaitEnd release the robot; a test that fails earlier
		// leaves the robot active until the next start cleans it up.
		app.exit();
	}

	@Test
	public void closingTheCommanderWithYesEndsTheProgram() throws Exception {
		RebalancerFixture app = RebalancerFixture.start();
		app.commander.close();
		// Yes must end the program: awaitEnd checks that main returns and that no frame still
		// shows.
		JOptionPaneFinder.findOptionPane().withTimeout(10000).using(app.robot).yesButton().click();
		app.awaitEnd();
	}
}
