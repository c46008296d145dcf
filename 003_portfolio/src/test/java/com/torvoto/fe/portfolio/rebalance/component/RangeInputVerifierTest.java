package com.torvoto.fe.portfolio.rebalance.component;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import javax.swing.JTextField;

import org.junit.Test;

/** The check of a quantity typed into a position table: zero or more, at most twelve decimals. */
public class RangeInputVerifierTest {

	@Test
	public void rejectsTextOutsideTheRangeOrNotANumberWithoutThrowing() {
		RangeInputVerifier verifier = new RangeInputVerifier(BigDecimal.ZERO, null, 12);
		String[] texts = { "100", "0", "-1", "abc", "0.1234567890123", "" };
		boolean[] accepted = { true, true, false, false, false, false };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], accepted[i], verifier.verify(new JTextField(texts[i])));
		}
	}
}
