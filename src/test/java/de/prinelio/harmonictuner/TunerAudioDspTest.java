/*
 * Drives the native tuner directly, with no app around it. createTuner creates and configures it
 * before each test. play synthesises a six-partial tone into 256-frame PCM buffers and pushes each
 * one. value runs an analysis pass before reading one result. Tests feed tones, sometimes with
 * silences between them, then compare the readings with note numbers, cents and levels worked out
 * from the synthesis.
 */
package de.prinelio.harmonictuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

import app.tuner.ui.TemperamentLibrary;
import app.tuner.ui.Tuning;

/** The native analysis library (tuneraudiodsp) on tones synthesised here and fed as 16-bit PCM buffers. */
public class TunerAudioDspTest {
    static final int RATE = 48000;
    static final double[] LEVELS = {1, .5, .33, .25, .2, .17};
    final double[] phases = new double[LEVELS.length];
    /**
     * Seconds fed since the test began; the decay factor uses this running total, not the time
     * within one play call, and phases likewise carry over so successive tones join without a
     * phase jump.
     */
    double time;

    @Before
    public void createTuner() {
        TunerAudioDsp.createTuner(RATE);
        TunerAudioDsp.configure(2, 1, 0, true, RATE);
        TunerAudioDsp.setValDouble2(13, 440.0, 0.0);
        TunerAudioDsp.setValDouble(14, -50.0);
        TunerAudioDsp.setValDouble2(23, 25.0, 5000.0);
        TunerAudioDsp.setValDouble3(74, 0, 1.0, 0);
        TunerAudioDsp.setValDouble(33, 0.4);
        TunerAudioDsp.setProtocolOrder(0);
    }

    /**
     * Plays seconds of a tone: partial n at n f0 detuned by inharmonicity (n^2 - 1) cents, peak amplitude
     * amplitude, falling by decay dB/s; stereo puts it on the right channel only.
     */
    void play(double seconds, double f0, double amplitude, double inharmonicity, double decay, boolean stereo) {
        int channels = stereo ? 2 : 1, frames = 256;
        byte[] buffer = new byte[frames * channels * 2];
        // Whole buffers only, so the length rounds up: 1.5 s is 72000 frames, sent as 282 buffers
        // or 72192 frames.
        for (int done = 0; done < seconds * RATE; done += frames) {
            for (int j = 0; j < frames; j++, time += 1.0 / RATE) {
                double sample = 0;
                for (int p = 0; p < LEVELS.length; p++) {
                    int n = p + 1;
                    // With inharmonicity 0.5, partial 2 is 1.5 c sharp and partial 4 is 7.5 c
                    // sharp; the fundamental is never shifted.
                    phases[p] += 2 * Math.PI * n * f0 * Math.pow(2, inharmonicity * (n * n - 1) / 1200) / RATE;
                    sample += LEVELS[p] * Math.sin(phases[p]);
                }
                // 2.45 is the sum of LEVELS, so the peak stays within amplitude; decay is a growth
                // in dB/s, so a falling tone passes a negative value.
                short v = (short) Math.round(32767 * amplitude / 2.45 * Math.pow(10, decay * time / 20) * sample);
                // Mono writes frame j at byte 2j; stereo writes only the right sample at byte 4j +
                // 2, leaving the left sample at zero.
                int at = (j * channels + channels - 1) * 2;
                buffer[at] = (byte) v;
                buffer[at + 1] = (byte) (v >> 8);
            }
            TunerAudioDsp.setArrayByte(94, buffer);
        }
    }

    /**
     * Sounds a note at amplitude 0.3, then 0.2 s of silence that ends it before the next one
     * starts.
     */
    void note(double seconds, double f0) {
        play(seconds, f0, 0.3, 0, 0, false);
        play(0.2, f0, 0, 0, 0, false);
    }

    static double value(int op) {
        // The analysis pass runs first, so the reading covers every buffer fed so far.
        TunerAudioDsp.tunerTune();
        return TunerAudioDsp.getValDouble(op);
    }

    @Test
    public void steadyToneGivesItsNoteDeviationAndFrequency() {
        play(1.5, 440.0, 0.3, 0, 0, false);
        assertEquals(69, value(4), 0);
        assertEquals(0.0, value(8), 0.5);
        assertEquals(440.0, TunerAudioDsp.getValDoubleIdx(5, 0), 0.1);
        assertEquals(0.0, TunerAudioDsp.getArrayDouble(11)[1], 0.5);
        // The second partial's level over the first's, matching LEVELS[1] / LEVELS[0].
        assertEquals(0.5, TunerAudioDsp.getArrayDouble(12)[1] / TunerAudioDsp.getArrayDouble(12)[0], 0.01);

        // 446 Hz on the right channel of stereo input (channel 1 chosen), after a pause
        TunerAudioDsp.configure(2, 2, 1, true, RATE);
        play(0.3, 440.0, 0, 0, 0, true);
        play(1.5, 446.0, 0.3, 0, 0, true);
        assertEquals(69, value(4), 0);
        // 1200 log2(446 / 440) is about 23.4 c.
        assertEquals(1200 * Math.log(446.0 / 440.0) / Math.log(2), value(8), 0.5);
    }

    @Test
    public void fundamentalShowsTheNoteDeviation() {
        // E4 12 c flat: the views add the note's cents to each partial's entry and read 0 as "no partial"
        play(1.5, 329.63 * Math.pow(2, -12 / 1200.0), 0.3, 0, 0, false);
        double cents = value(8), fundamental = TunerAudioDsp.getArrayDouble(11)[0];
        assertNotEquals(0.0, fundamental, 0);
        assertEquals(-12.0, cents + fundamental, 0.5);
    }

    @Test
    public void noteThatStopsAbruptlyLeavesTheCentHistogramAtItsCents() {
        // C4 at 0 c, then silence at once: the short histogram keeps no frame that held the end
        play(1.0, 261.63, 0.3, 0, 0, false);
        play(0.5, 261.63, 0, 0, 0, false);
        assertEquals(0.0, value(16), 1.0);
    }

    @Test
    public void everyNoteOfTheDefaultF0RangeGivesItsNumber() {
        // AppSettings' default range 25 .. 5000 Hz, each note a quarter semitone flat, one after the other
        for (int n = 20; n <= 111; n++) {
            // Note 20 gives about 25.6 Hz and note 111 about 4906 Hz, both inside the range; being
            // 25 c flat puts each tone 25 c from its note's centre and 25 c from the half-semitone
            // below it.
            play(0.5, 440.0 * Math.pow(2, (n - 69.25) / 12), 0.3, 0, 0, false);
            assertEquals("note " + n, n, value(4), 0);
        }
    }

    @Test
    public void toneBelowTheThresholdGivesNoNote() {
        play(1.0, 440.0, 0.001, 0, 0, false);
        assertEquals(0, value(4), 0);
        // The expected value is the RMS of the synthesis: sqrt(0.5 times the sum of squared
        // LEVELS), where 1.4903 is that sum, scaled by 0.001 / 2.45.
        assertEquals(0.001 / 2.45 * Math.sqrt(0.5 * 1.4903), value(70), 0.00003);
    }

    @Test
    public void inharmonicPartialsGiveTheirInharmonicity() {
        play(1.5, 220.0, 0.3, 0.5, 0, false);
        assertEquals(57, value(4), 0);
        assertEquals(0.5, value(9), 0.05);
        // Partial 2 at inharmonicity 0.5 is 0.5 × (4 − 1) = 1.5 c sharp.
        assertEquals(1.5, TunerAudioDsp.getArrayDouble(11)[1], 0.1);
        assertEquals(0.5, TunerAudioDsp.getArrayDouble(85)[3], 0.05);
    }

    @Test
    public void decayingToneGivesItsDecayRate() {
        // Amplitude 0.5 falling by 10 dB/s: after 2 s the tone is 20 dB down, a tenth of its
        // start.
        play(2.0, 330.0, 0.5, 0, -10, false);
        assertEquals(-10.0, value(89), 0.5);
        assertEquals(64, value(101), 0);
        assertEquals(-10.0, TunerAudioDsp.getArrayDouble(89)[1], 0.5);
        double[] times = TunerAudioDsp.getArrayDouble(90);
        assertEquals(times.length, TunerAudioDsp.getArrayDoubleIdx(12, 0).length);
        assertEquals(1.9, times[times.length - 1], 0.2);
    }

    @Test
    public void notesInWerckmeisterGiveThatTemperament() {
        TemperamentLibrary temperaments = new TemperamentLibrary();
        // as MainActivity.allTuningsApplied loads them
        TunerAudioDsp.setValUInt(83, 0);
        // Loaded one temperament per call after the count is cleared, so the count then matches
        // the library's list.
        for (double[] cents : temperaments.allTemperaments) TunerAudioDsp.setArrayDouble(83, cents);
        assertEquals(temperaments.allTemperaments.size(), TunerAudioDsp.getValUInt(83));
        TunerAudioDsp.setValUInt(82, 2);
        int werckmeister = temperaments.allNames.indexOf("Werckmeister III");
        // The cents of each pitch class of Werckmeister III at 440 Hz, to which the twelve notes
        // C4 to B4 below are tuned.
        Tuning tuning = new Tuning(440.0, 0.0, temperaments.temperamentCentsAt(werckmeister, 0, 1.0));
        // Each note lasts 0.8 s plus 0.2 s of silence, 12 s in all.
        for (int n = 60; n < 72; n++) note(0.8, tuning.noteFrequency(n));
        TunerAudioDsp.tunerTune();
        assertEquals(werckmeister, TunerAudioDsp.getValUInt(75));
        assertEquals(0, TunerAudioDsp.getValUInt(77));
        assertArrayEquals(tuning.semitoneCents, TunerAudioDsp.getArrayDouble(47), 0.3);
        assertArrayEquals(tuning.semitoneCents, TunerAudioDsp.getArrayDouble(81), 1e-9);
    }

    @Test
    public void restartClearsThePitchClassDeviations() {
        // C 4 c flat, Restart (80), then D 4 c flat: C is no longer measured
        note(0.8, 261.63 * Math.pow(2, -4 / 1200.0));
        TunerAudioDsp.triggerCommand(80);
        note(0.8, 293.66 * Math.pow(2, -4 / 1200.0));
        TunerAudioDsp.tunerTune();
        // After the restart only D's entry, index 2, is measured; C's stays 0.
        assertEquals(0.0, TunerAudioDsp.getArrayDouble(47)[0], 0);
        assertEquals(-4.0, TunerAudioDsp.getArrayDouble(47)[2], 0.5);
    }

    @Test
    public void steadyNotesAreRecordedInTheProtocol() {
        note(1.0, 440.0);
        note(1.0, 329.63);
        TunerAudioDsp.tunerTune();
        // Note 69 was played before 64, yet order 0 lists 64 first; order 1 reverses the list.
        assertArrayEquals(new double[] {64, 69}, TunerAudioDsp.getArrayDouble(31), 0);
        assertEquals(440.0, TunerAudioDsp.getArrayDouble(100)[1], 0.1);
        TunerAudioDsp.setProtocolOrder(1);
        assertArrayEquals(new double[] {69, 64}, TunerAudioDsp.getArrayDouble(31), 0);
        TunerAudioDsp.triggerCommand(28); // MR: the last entry
        assertArrayEquals(new double[] {69}, TunerAudioDsp.getArrayDouble(31), 0);
        TunerAudioDsp.setValUInt(28, 0);
        assertEquals(0, TunerAudioDsp.getArrayDouble(31).length);
    }
}
