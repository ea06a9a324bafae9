/*
 * Runs the whole app under Robolectric with the synthesised tone as its microphone and checks what
 * each tuner page shows. Before each test a 442 Hz Tone is installed and the app is started. open
 * selects a page through the pager, lets real time pass so audio is analysed, and returns that
 * page so its fields can be read. After each test the activity is paused, stopped and destroyed.
 */
package de.prinelio.harmonictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import app.tuner.ui.AppSettings;
import app.tuner.ui.CtHistPage;
import app.tuner.ui.DetuneBarsPanel;
import app.tuner.ui.HistPage;
import app.tuner.ui.LevelBarsPanel;
import app.tuner.ui.Page;
import app.tuner.ui.SimplePage;
import app.tuner.ui.StrobePage;
import app.tuner.ui.TunerDisplay;
import de.prinelio.harmonictuner.free.R;

/** The tuner pages show what the analysis computes from the tone, inside their unrestricted window. */
@RunWith(RobolectricTestRunner.class)
public class TunerPagesTest {
    private static final double CENTS_442 = 1200 * Math.log(442.0 / 440.0) / Math.log(2); // 7.85 c

    private Tone tone;
    private TunerApp app;

    @Before
    public void start() {
        // Installed before the app starts, so the provider is in place before any recorder reads.
        tone = Tone.install(442.0);
        app = TunerApp.start();
    }

    @After
    public void stop() {
        app.controller.pause().stop().destroy();
    }

    // opens page [index] of PageLayouts.layoutIds through the pager and lets the tone sound
    @SuppressWarnings("unchecked")
    private <T extends Page> T open(int index, double seconds) {
        app.activity.pageFragment.selectPage(index);
        app.run(seconds);
        // Unchecked: the caller's type must match the page at that index, or the assignment throws
        // ClassCastException.
        return (T) app.activity.pageFragment.pages.get(index);
    }

    // a 440 Hz tone whose 3rd partial is 5 c sharp
    private void sharpThirdPartial() {
        tone.frequency = 440.0;
        // Set while the tone may already be sounding: the fields are volatile and take effect from
        // the next sample, and partials past the third keep 0 c.
        tone.cents = new double[] {0, 0, 5};
    }

    private static int peak(double[] values) {
        int at = 0;
        // The first maximum wins ties; an empty array gives 0.
        for (int i = 1; i < values.length; i++) if (values[i] > values[at]) at = i;
        return at;
    }

    @Test
    public void simpleTunerShowsNoteHzCentsOfTheTone() {
        SimplePage page = open(4, 2);
        assertEquals(69, page.noteText.noteIndex); // A4
        assertEquals(442.0, page.detuneBarText.frequency, 0.3);
        assertEquals(CENTS_442, page.detuneBarText.centsOff, 0.5);
        assertEquals(CENTS_442, page.detuneBar.detune, 0.5);
    }

    @Test
    public void strobeShowsEachHarmonicAndTheInTuneColour() {
        sharpThirdPartial();
        StrobePage page = open(3, 2);
        assertEquals(AppSettings.nHarmsStrobe, page.strobeText.harmonicCount);
        // values is indexed from 0, so [2] is the third partial and [1] the second.
        assertEquals(5.0, page.strobeText.values[2], 0.7);
        assertEquals(0.0, page.strobeText.values[1], 0.7);
        assertTrue(page.noteCtText.getText().toString().endsWith(" c"));
        assertEquals(0.0, Double.parseDouble(page.noteCtText.getText().toString().replace(" c", "")), 0.5);
        assertEquals(page.bgColor, page.noteCtText.getCurrentTextColor()); // in tune: inverted
    }

    @Test
    public void detuneBarsShowTheCentsOfEachHarmonic() {
        sharpThirdPartial();
        DetuneBarsPanel page = open(5, 2);
        assertEquals(AppSettings.nHarms, page.detuneBars.size());
        assertEquals(5.0, page.detuneBars.get(2).detune, 0.7);
        assertEquals(0.0, page.detuneBars.get(1).detune, 0.7);
    }

    @Test
    public void levelBarsShowTheLevelOfEachHarmonic() {
        LevelBarsPanel page = open(6, 2);
        // Tone's levels 1, 0.5 and 0.25 give 0, about −6.0 and about −12.0 dB relative to the
        // first partial.
        assertEquals(0.0, page.levelBars.get(0).db, 1.0);
        assertEquals(20 * Math.log10(0.5), page.levelBars.get(1).db, 1.0);
        assertEquals(20 * Math.log10(0.25), page.levelBars.get(3).db, 1.0);
    }

    @Test
    public void centHistogramPageShowsTheDeviation() {
        HistPage page = open(2, 3);
        assertEquals(CENTS_442, page.detuneBar.detune, 0.7);
        // 7.85 c lands in bin 58, with one bin of slack either side.
        assertEquals(50 + 8, peak(page.ctHistView.histograms.get(0)), 1); // bin i = i - 50 c
        assertEquals(9, peak(page.noteHistView.targetValues)); // A
    }

    @Test
    public void longTimeHistogramPageShowsCentsHzAndKey() {
        CtHistPage page = open(1, 4);
        // The text shows the deviation rounded to whole cents and the frequency to one decimal.
        assertEquals("8 c", page.ctText.getText().toString());
        assertEquals("442.0 Hz", page.hzText.getText().toString());
        assertEquals("A major\n3 #", page.keyText.getText().toString());
        assertEquals(50 + 8, peak(page.ctHistView.histograms.get(0)), 1);
    }

    @Test
    public void temperamentPageShowsPitchClassDeviationsAndOverlay() {
        TunerDisplay page = open(0, 4);
        // Here values is indexed by pitch class from C.
        assertEquals(CENTS_442, page.strobeText.values[9], 0.7); // A
        assertEquals("8 c", page.ctText.getText().toString());
        assertEquals("442.0 Hz", page.hzText.getText().toString());
        assertEquals(50 + 8, peak(page.ctHistogram.histograms.get(9)), 1);

        page.rootView.findViewById(R.id.textButtonOverlayTemp).performClick();
        // Gives the popup time to be shown before its menu is read.
        app.run(0.1);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0); // "Detected"
        // One overlay value per pitch class.
        assertEquals(12, page.ctHistogram.overlay.length);

        app.activity.setTemperament(1, 1.0, 0); // Werckmeister III
        // The equal-temperament button undoes the Werckmeister choice, leaving index 0.
        page.rootView.findViewById(R.id.textButtonTempEqual).performClick();
        assertEquals(0, AppSettings.temperament.temperamentIndex);
    }
}
