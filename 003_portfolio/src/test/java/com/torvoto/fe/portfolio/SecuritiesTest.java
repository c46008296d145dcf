/*
 * Round-trip tests for Securities. Saving to a tab-separated file and loading it back must give
 * the same records, compared through Security.toRecord. Importing from a data CSV and a price CSV
 * must skip empty lines, and a security saved without a lot must load back with a null lot. The
 * input and output files live in a JUnit temporary folder.
 */
package com.torvoto.fe.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecuritiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects toRecord of each security in the order that getSecurityArrayList returns them.
	 */
	private static List<String> records(Securities secs) {
		List<String> rv = new ArrayList<>();
		for (Security sec : secs.getSecurityArrayList()) {
			rv.add(sec.toRecord());
		}
		return rv;
	}

	/** Save writes its title line and one tab-separated record each; load skips the title and reads the rest back. */
	@Test
	public void loadReadsBackWhatSaveWrote() throws Exception {
		FormattedDate asOf = new FormattedDate(new SimpleDateFormat("yyyy/MM/dd").parse("2024/02/15"));
		Securities secs = new Securities();
		// The name holds a comma, which a tab-separated record must keep whole; the second
		// security has neither an as-of date nor a price, so the round trip also covers null
		// fields.
		secs.addSecurityToMap(new Security(null, asOf, "7203", "Toyota, Motor", 100L, new BigDecimal("2500.50")));
		secs.addSecurityToMap(new Security(null, null, "6758", "Sony Group", 1L, null));
		File file = tmp.newFile("securities.tsv");
		secs.save(file);
		List<String> written = new ArrayList<>();
		// The expected records follow the iteration order of getSecurityMap, so load must give
		// them back in that same order.
		for (Security sec : secs.getSecurityMap().values()) {
			written.add(sec.toRecord());
		}

		Securities loaded = new Securities();
		loaded.load(file);
		assertEquals(written, records(loaded));
		assertEquals("Toyota, Motor", loaded.getSecurity("7203").getName());
		// The date is compared with equals, so it must come back as an equal FormattedDate and not
		// merely as the same text.
		assertEquals(asOf, loaded.getSecurity("7203").getAsOfDate());
	}

	/** Empty lines, such as the last line of a hand-edited file, hold no security; a security saved without a lot loads back. */
	@Test
	public void emptyLinesAreSkippedAndAnEmptyLotLoadsBack() throws Exception {
		File data = tmp.newFile("data.csv");
		// Each file starts with a header row; the data file also holds an empty line before the
		// record and one after it, and only the 7203 row describes a security.
		Files.write(data.toPath(), List.of("SC,Name", "", "7203,Toyota,Prime,Cars,1,2,3,4,5,6,7,8,9,100", ""));
		File price = tmp.newFile("price.csv");
		Files.write(price.toPath(), List.of("SC,Name", "7203,Toyota,Prime,Cars,2026/12/16 15:00,2500,1,2,2499", ""));
		Securities secs = new Securities();
		secs.loadKabuPlus(data, price);
		assertEquals(1, secs.getSecurityArrayList().size());
		// The price must equal 2500 from the price row under BigDecimal.equals, so a different
		// scale such as 2500.0 would fail.
		assertEquals(new BigDecimal("2500"), secs.getSecurity("7203").getPrice());

		// Clearing the lot makes save write an empty lot field, which load must read back as null.
		secs.getSecurity("7203").setLot(null);
		File file = tmp.newFile("securities.tsv");
		secs.save(file);
		// Appending an empty line gives the saved file a blank last line, as a hand-edited file
		// may have.
		Files.write(file.toPath(), List.of(""), StandardOpenOption.APPEND);
		Securities loaded = new Securities();
		loaded.load(file);
		assertEquals(records(secs), records(loaded));
		assertNull(loaded.getSecurity("7203").getLot());
	}
}
