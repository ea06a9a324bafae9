/*
 * JUnit checks of MathUtil's conversions between ratios, cents and frequencies, of note and octave
 * labels, of number formatting and of removing one array entry.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

	@Test
	public void centsRatiosAndFrequencies() {
		assertEquals(1200.0, MathUtil.ratioToCents(2.0), 1e-9);
		// 1200 * log2(442/440) is about 7.85 cents.
		assertEquals(7.85, MathUtil.ratioToCents(442.0 / 440.0), 0.01);
		assertEquals(1.5, MathUtil.centsToRatio(MathUtil.ratioToCents(1.5)), 1e-12);
		assertEquals(880.0, MathUtil.centsToFrequency(1200.0, 440.0), 1e-9);
	}

	@Test
	public void noteNamesOfNoteNumbersAndPitchClasses() {
		assertEquals("A4", MathUtil.noteName(69) + MathUtil.octaveLabel(69));
		// 60.6 is named after the nearest note, 61, C#, while its octave label stays 4; note 11
		// lies in octave -1.
		assertEquals("C#4", MathUtil.noteName(60.6) + MathUtil.octaveLabel(60.6));
		assertEquals("B-1", MathUtil.noteName(11) + MathUtil.octaveLabel(11));
		assertEquals("A", MathUtil.noteName(9));
	}

	@Test
	public void formatsWithTheGivenDecimals() {
		assertEquals("442.0", MathUtil.formatNumber(442.0, 1.0));
		assertEquals("-50", MathUtil.formatNumber(-50.0, 0.0));
		// -0.04 rounds to zero and prints without a minus sign.
		assertEquals("0.0", MathUtil.formatNumber(-0.04, 1.0));
		assertEquals("12", MathUtil.formatSignificant(12.3, 2));
		assertEquals("0.57", MathUtil.formatSignificant(0.567, 2));
	}

	@Test
	public void removesOneProtocolEntry() {
		assertArrayEquals(new double[] { 60, 64 }, MathUtil.removeAt(new double[] { 60, 62, 64 }, 1), 0.0);
	}
}
