package de.prinelio.harmonictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.tuner.ui.AppSettings;
import app.tuner.ui.HarmonicsPage;
import app.tuner.ui.LevelPage;
import app.tuner.ui.Page;

/** Decay pages P10 and P11 (JOBS.md): a note whose partials fall by 6 and 12 dB/s (T60 10 s and 5 s). */
@RunWith(RobolectricTestRunner.class)
public class DecayPagesTest {
    private Tone tone;
    private TunerApp app;

    @Before
    public void start() {
        ShadowChoreographer.setPaused(true);
        tone = Tone.install(440.0);
        tone.levels = new double[] {1, 0.5, 0.33};
        tone.decay = new double[] {6, 12, 0};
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
        app.run(0.5);
        tone.amplitude = 0.3;
        tone.play(440.0);
        app.run(seconds);
        return (T) app.activity.pageFragment.pages.get(index);
    }

    @Test
    public void decayChartShowsRatesTimesAndLevelCurves() {
        HarmonicsPage page = openAndPlay(9, 3);
        System.err.println("DBG " + java.util.Arrays.toString(page.strobeSecondary.values) + " main " + java.util.Arrays.toString(page.strobeMain.values) + " data " + java.util.Arrays.toString(page.data.levelsDb) + " tunerData " + java.util.Arrays.toString(TunerAudioDsp.tunerData.levelsDb) + " same " + (page.data == TunerAudioDsp.tunerData) + " cur " + app.activity.pageFragment.getCurrentIndex() + " " + AppSettings.nHarmsDecayGraphs + " peak " + TunerAudioDsp.tunerData.lastPeakDb);
        assertEquals(-6.0, page.strobeSecondary.values[0], 1.0);  // dB/s
        assertEquals(-12.0, page.strobeSecondary.values[1], 1.5);
        assertEquals(10.0, page.strobeMain.values[0], 2.0);       // T60 s
        assertEquals(5.0, page.strobeMain.values[1], 1.0);
        double[] level = page.curvePlot.xSeries.get(0), time = page.curvePlot.ySeries.get(0);
        assertTrue(time.length > 5 && level.length == time.length);
        double rate = (level[level.length - 1] - level[1]) / (time[time.length - 1] - time[1]);
        assertEquals(-6.0, rate, 1.5);
        assertTrue(page.dbpsBar.db < -3.0);
    }

    @Test
    public void decayBarsShowTheRateOfEachHarmonic() {
        LevelPage page = openAndPlay(10, 3);
        assertEquals(-6.0, page.levelBars.get(0).db, 1.0);
        assertEquals(-12.0, page.levelBars.get(1).db, 1.5);
        assertEquals(0.0, page.levelBars.get(2).db, 1.0);
        assertEquals(AppSettings.decayInDb, page.levelBars.get(0).modeSec);
        assertTrue(page.dbpsBar.db < -3.0);
    }
}
