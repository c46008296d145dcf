/*
 * Checks that ConfiguratorXML parses a file through whatever content and error handlers were set
 * on it, and how it reports a malformed file and a missing one. Each test writes its XML into a
 * JUnit temporary folder, and a Recorder handler turns the SAX events into strings so that the
 * whole element order and text can be compared in one assertion.
 */
package com.torvoto.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfiguratorXMLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records each element with its text, and each error reported to it. */
	static class Recorder extends DefaultHandler {
		final List<String> events = new ArrayList<>();
		final List<SAXParseException> errors = new ArrayList<>();
		private StringBuilder text;

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			// Text is reset at every start tag and again at every end tag, so a parent's record
			// holds only the text that follows its last child: the calculator element therefore
			// ends as an empty "</calculator>".
			text = new StringBuilder();
			// Only the first attribute is recorded, as name=value without quotes, for example
			// "<calculator type=lp>".
			events.add("<" + qName + (atts.getLength() > 0 ? " " + atts.getQName(0) + "=" + atts.getValue(0) : "") + ">");
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			events.add(text.toString().trim() + "</" + qName + ">");
			text = new StringBuilder();
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException {
			errors.add(ex);
			// Rethrowing stops the parse, so configure throws the very exception that was just
			// recorded in errors.
			throw ex;
		}
	}

	private ConfiguratorXML configurator(String xml, Recorder handler) throws Exception {
		File file = tmp.newFile("conf.xml");
		Files.writeString(file.toPath(), xml);
		ConfiguratorXML conf = new ConfiguratorXML(file);
		// Both handlers are the same Recorder, so one object sees the events and the errors of a
		// parse.
		conf.setContentHandler(handler);
		conf.setErrorHandler(handler);
		return conf;
	}

	@Test
	public void parsesThroughTheHandlersSetOnIt() throws Exception {
		Recorder handler = new Recorder();
		configurator("<configuration><license>7</license><calculator type=\"lp\"><lp.iter.limit>500</lp.iter.limit>"
				+ "</calculator></configuration>", handler).configure();
		assertEquals(List.of("<configuration>", "<license>", "7</license>", "<calculator type=lp>", "<lp.iter.limit>",
				"500</lp.iter.limit>", "</calculator>", "</configuration>"), handler.events);
	}

	@Test
	public void reportsAMalformedFileToTheErrorHandlerAndAMissingFileAsIOException() throws Exception {
		Recorder handler = new Recorder();
		try {
			configurator("<configuration><license>7</configuration>", handler).configure();
			fail("malformed XML parsed");
		} catch (SAXParseException ex) {
			// The caught exception must be the only error the handler saw, which shows that the
			// parser used the error handler set on the configurator.
			assertEquals(List.of(ex), handler.errors);
		}
		try {
			// No handlers are set here; a file that does not exist must come out as
			// FileNotFoundException and not as a parse error.
			new ConfiguratorXML(new File(tmp.getRoot(), "missing.xml")).configure();
			fail("missing file parsed");
		} catch (FileNotFoundException ex) {
			// expected
		}
	}
}
