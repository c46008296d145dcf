/*
 * Runs Examples in a child JVM whose default encoding is set to UTF-8 and checks what it prints.
 * The output is decoded as UTF-8 as well, so the Japanese strings asserted below can compare
 * equal. run also asserts exit status 0.
 */
package com.torvoto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ExamplesTest {

	/** Runs Examples as a user does, in its own JVM, and returns what it prints. */
	private static String run() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), Examples.class.getName());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void printsTheExamples() throws Exception {
		String out = run();
		// Matches a header of "-- " followed by two three-letter words, a two-digit number and an
		// hh:mm:ss time; exactly ten of these are expected.
		Matcher m = Pattern.compile("-- \\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} ").matcher(out);
		int dates = 0;
		while (m.find()) {
			dates++;
		}
		assertEquals(10, dates);
		assertTrue(out.contains("KStrings.trim(\"  ab c  de f   \") returns \"ab c  de f\"."));
		assertTrue(out.contains("returns \"あいうえお\"."));
		assertTrue(out.contains("  0:架空県 見本市 例区仮町一丁目\n  1:9-9"));
		assertTrue(out.contains("  0:架空県 見本市\n  1:例区仮町一丁目\n  2:9-9"));
		assertTrue(out.contains("returns \"123456.7890\"."));
		assertTrue(out.contains("index=1,token=bcd,,e,fg"));
		// Both parts must hold: the empty token between the two commas prints as "token=" followed
		// directly by a newline.
		assertTrue(out.contains("Input string is \"a,,c\".") && out.contains("index=1,token=\n"));
		assertTrue(out.contains("The number of tokens is 0."));
	}
}
