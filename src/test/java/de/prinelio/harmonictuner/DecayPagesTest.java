/*
 * Robolectric tests that play a synthetic 440 Hz note whose two partials decay at different rates,
 * then check what the decay chart (page 9) and the decay bars (page 10) measure after three
 * seconds. Each test installs the tone silent, starts the app, opens its page and only then starts
 * the note, so the measurement covers the decay alone.
 */
package de.prinelio.harmonictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tuner.ui.AppSettings;
import app.tuner.ui.HarmonicsPage;
import app.tuner.ui.LevelPage;
import app.tuner.ui.Page;

/** Decay pages: a note whose partials fall by 6 and 12 dB/s (T60 10 s and 5 s). */
@RunWith(RobolectricTestRunner.class)
public class DecayPagesTest {
    private Tone tone;
    private TunerApp app;

    @Before
    public void start() {
        tone = Tone.install(440.0);
        tone.levels = new double[] {1, 0.5};
        tone.decay = new double[] {6, 12};
        // Silent until openAndPlay starts the note, so nothing is analysed while the page opens.
        tone.silence();
        app = TunerApp.start();
    }

    @After
    public void stop() {
        app.controller.pause().stop().destroy();
    }

    // opens page [index], then a note starts and decays for the given seconds
    @SuppressWarnings("unchecked")
    private <T extends Page> T openAndPlay(int index, double seconds) {
        app.activity.pageFragment.selectPage(index);
        // Half a second on the page before the note begins.
        app.run(0.5);
        tone.amplitude = 0.3;
        tone.play(440.0);
        app.run(seconds);
        return (T) app.activity.pageFragment.pages.get(index);
    }

    @Test
    public void decayChartShowsRatesTimesAndLevelCurves() {
        HarmonicsPage page = openAndPlay(9, 3);
        assertEquals(-6.0, page.strobeSecondary.values[0], 1.0);  // dB/s
        assertEquals(-12.0, page.strobeSecondary.values[1], 1.5);
        // T60 is 60 dB divided by the rate: 60/6 = 10 s and 60/12 = 5 s, each within the given
        // tolerance.
        assertEquals(10.0, page.strobeMain.values[0], 2.0);       // T60 s
        assertEquals(5.0, page.strobeMain.values[1], 1.0);
        double[] level = page.curvePlot.ySeries.get(0), time = page.curvePlot.xSeries.get(0);
        assertTrue(time.length > 5 && level.length == time.length);
        int half = level.length / 2, last = level.length - 1;
        // The slope of the first level curve over its second half must match the first partial's
        // fall of 6 dB/s.
        assertEquals(-6.0, (level[last] - level[half]) / (time[last] - time[half]), 1.0);
        assertEquals(-6.5, page.dbpsBar.db, 1.5); // the whole note
    }

    @Test
    public void decayBarsShowTheRateOfEachHarmonic() {
        LevelPage page = openAndPlay(10, 3);
        assertEquals(-6.0, page.levelBars.get(0).db, 1.0);
        assertEquals(-12.0, page.levelBars.get(1).db, 1.5);
        assertEquals(AppSettings.decayInDb, page.levelBars.get(0).modeSec);
        assertEquals(-6.5, page.dbpsBar.db, 1.5); // the whole note
    }
}
