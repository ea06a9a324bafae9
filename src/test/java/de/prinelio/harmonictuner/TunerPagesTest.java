package de.prinelio.harmonictuner;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tuner.ui.Page;
import app.tuner.ui.SimplePage;

/** Pages P1..P7 (JOBS.md) show what they compute from the tone, inside their unrestricted window. */
@RunWith(RobolectricTestRunner.class)
public class TunerPagesTest {
    private static final double CENTS_442 = 1200 * Math.log(442.0 / 440.0) / Math.log(2); // 7.85 c

    private Tone tone;
    private TunerApp app;

    @Before
    public void start() {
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
        return (T) app.activity.pageFragment.pages.get(index);
    }

    @Test
    public void simpleTunerShowsNoteHzCentsOfTheTone() {
        SimplePage page = open(4, 2);
        assertEquals(69, page.noteText.noteIndex); // A4
        assertEquals(442.0, page.detuneBarText.frequency, 0.3);
        assertEquals(CENTS_442, page.detuneBarText.centsOff, 0.5);
        assertEquals(CENTS_442, page.detuneBar.detune, 0.5);
    }
}
