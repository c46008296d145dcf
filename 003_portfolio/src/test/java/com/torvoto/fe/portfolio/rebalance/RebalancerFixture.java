package com.torvoto.fe.portfolio.rebalance;

import static org.junit.Assert.assertFalse;

import java.awt.Frame;

import javax.swing.JFrame;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;

/**
 * Starts the Rebalancer as its main method does, from the module folder where conf/rebalancer.xml
 * lies, and finds its windows for the window tests.
 */
public class RebalancerFixture {
	public final Robot robot;
	public final FrameFixture commander;
	private final Thread main;

	/** The robot of the last start; a test that failed part-way leaves it active, holding the screen lock. */
	private static Robot lastRobot;

	private RebalancerFixture(Robot robot, FrameFixture commander, Thread main) {
		this.robot = robot;
		this.commander = commander;
		this.main = main;
	}

	public static RebalancerFixture start() {
		if (lastRobot != null && lastRobot.isActive()) {
			lastRobot.cleanUp();
		}
		Thread main = new Thread(() -> Rebalancer.main(new String[0]), "Rebalancer.main");
		main.start();
		Robot robot = BasicRobot.robotWithCurrentAwtHierarchy();
		lastRobot = robot;
		robot.settings().delayBetweenEvents(20);
		FrameFixture commander = WindowFinder.findFrame(CommanderFrame.class).withTimeout(30000).using(robot);
		RebalancerFixture fixture = new RebalancerFixture(robot, commander, main);
		// The current portfolio window is the last one that Rebalancer opens.
		fixture.frame("currentPortfolio");
		return fixture;
	}

	/** Finds the showing frame whose title is that of the titles key, or starts with it and a file name. */
	public FrameFixture frame(String titleKey) {
		String title = Rebalancer.titlesBundle.getString(titleKey);
		return WindowFinder.findFrame(new GenericTypeMatcher<JFrame>(JFrame.class) {
			@Override
			protected boolean isMatching(JFrame f) {
				return f.isShowing() && (f.getTitle().equals(title) || f.getTitle().startsWith(title + " - "));
			}
		}).withTimeout(10000).using(robot);
	}

	public static String label(String key) {
		return Rebalancer.labelsBundle.getString(key);
	}

	/** Ends the program through File > Exit and waits until its main method returns. */
	public void exit() throws InterruptedException {
		commander.menuItemWithPath(label("file"), label("exit")).click();
		awaitEnd();
	}

	/** Waits until the main method returns and checks that no window still shows. */
	public void awaitEnd() throws InterruptedException {
		main.join(30000);
		try {
			assertFalse("Rebalancer.main still runs", main.isAlive());
			for (Frame f : Frame.getFrames()) {
				assertFalse(f.getTitle() + " still shows", f.isShowing());
			}
		} finally {
			robot.cleanUp();
		}
	}

	public boolean isRunning() {
		return main.isAlive();
	}
}
