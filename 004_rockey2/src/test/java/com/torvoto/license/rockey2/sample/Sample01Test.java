/*
 * Launches Sample01 in a child JVM on the test's own class path and checks what it prints for a
 * numeric uid, for no argument and for a non-numeric argument. Every case goes through run, which
 * also asserts exit status 0, so the usage and parse-failure paths must end normally too.
 */
package com.torvoto.license.rockey2.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Sample01Test {

	/** Runs Sample01 as a user does, in its own JVM, and returns what it prints. */
	private static String run(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Four fixed slots (java binary, -cp, class path, main class) come first, and arraycopy
		// appends the caller's arguments from index 4.
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = Sample01.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Merging stderr into stdout lets one read capture all output and keeps the child from
		// blocking on an unread error pipe.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void reportsNoDongleAndNotLicensed() throws Exception {
		String out = run("12345");
		assertTrue(out, out.contains("Failed to find a dongle (uid=12345)."));
		assertTrue(out, out.contains("isLicensed(12345) returns false."));
		assertTrue(out, out.contains("Sample01 ends."));
	}

	@Test
	public void withoutArgumentPrintsUsage() throws Exception {
		String out = run();
		assertTrue(out, out.startsWith("Usage : com.torvoto.license.rockey2.sample.Sample01 uid"));
		assertTrue(out, !out.contains("begins"));
	}

	@Test
	public void reportsAnArgumentThatIsNoNumber() throws Exception {
		String out = run("abc");
		assertEquals("Failed to parse abc.", out.trim());
	}
}
