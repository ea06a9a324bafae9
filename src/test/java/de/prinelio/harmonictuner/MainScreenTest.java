/*
 * Robolectric tests of the tuner's start and main screen: microphone permission, dark mode, the
 * level threshold, hold, the reference dialog and setters, the page and temperament menus, and the
 * locking of restricted pages. Most tests install a Tone as the input and advance simulated time
 * through app.run or the main looper. The @After method hands the app to TunerApp.leave after each
 * test.
 */
package de.prinelio.harmonictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import app.tuner.ui.AppSettings;
import app.tuner.ui.PagerFragment;
import app.tuner.ui.SimplePage;
import app.tuner.ui.StrobePage;
import de.prinelio.harmonictuner.free.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The start and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private TunerApp app;

    @After
    public void leave() {
        TunerApp.leave(app);
    }

    // lets posted work run (it waits behind the next frame)
    private static void idle() {
        // Advances the main looper by 100 ms of simulated time, so runnables posted to it, such as
        // dialog and menu work, run before the test reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void choose(PopupMenu popup, int index) {
        // Calls the popup's click listener directly with the item at the given position instead of
        // tapping it, then idles so the chosen action completes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        idle();
    }

    private int shownNote() {
        // The note index shown by the simple tuner page at position 4; as the asserts show, 69 is
        // A4 and 67 is G4.
        return ((SimplePage) app.activity.pageFragment.pages.get(4)).noteText.noteIndex;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensTheSimpleTunerAndShowsTheNote() {
        Tone.install(440);
        app = TunerApp.start().run(3);
        assertEquals(4, app.activity.pageFragment.getCurrentIndex());
        assertTrue(app.activity.audioDsp.running);
        assertEquals(69, shownNote()); // A4
    }

    @Test
    public void darkModeGivesTheScreenTheDarkBackground() {
        // The preference is written before start, so the activity already reads dark mode while it
        // builds its views.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("darkMode_pref_key", true).commit();
        app = TunerApp.start();
        // AppSettings is static and would carry over into later tests, so it is reset as soon as
        // start has applied it.
        AppSettings.darkMode = false; // static: back to the default for the next test
        assertEquals(app.activity.getColor(R.color.bgB1), ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
        // Luminance above 0.5 means the status text was given a light colour for the dark
        // background.
        assertTrue(Color.luminance(((TextView) app.activity.findViewById(R.id.statusView)).getCurrentTextColor()) > 0.5); // light text
    }

    @Test
    public void startAsksForTheMicrophoneAndHandlesBothAnswers() {
        app = TunerApp.start(false);
        MainActivity activity = app.activity;
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Requesting Microphone Permission ...", activity.statusView.getText().toString());
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        // Answers the permission request directly: a denial leaves audio stopped and shows a
        // status text, and a later grant starts it.
        activity.onRequestPermissionsResult(0, microphone, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone access denied", activity.statusView.getText().toString());
        assertFalse(activity.audioDsp.running);
        activity.onRequestPermissionsResult(0, microphone, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.audioDsp.running);
    }

    @Test
    public void levelThresholdHidesQuieterTones() {
        Tone tone = Tone.install(440);
        // 20 * log10(0.01) = -40 dB, so the tone passes a -60 dB threshold but not a -10 dB one.
        tone.amplitude = 0.01; // about -40 dB
        app = TunerApp.start();
        SeekBar bar = app.activity.audioLevelSeekBar;
        // Progress and threshold differ by 80: 78 would mean -2 dB, but the bar is capped at 70,
        // which gives -10 dB; 20 gives -60 dB.
        bar.setProgress(78);
        assertEquals(-10.0, AppSettings.rmsDbThreshold, 0);
        assertEquals(70, bar.getProgress());
        assertEquals("-10 dB", app.activity.tuneLevelView.getText().toString());
        app.run(2);
        assertEquals(0, shownNote());
        bar.setProgress(20);
        assertEquals("-60 dB", app.activity.tuneLevelView.getText().toString());
        app.run(2);
        assertEquals(69, shownNote());
        // The secondary progress is nonzero once the quiet tone is analysed.
        assertTrue(bar.getSecondaryProgress() > 0);
    }

    @Test
    public void holdKeepsTheDisplay() {
        Tone tone = Tone.install(440);
        app = TunerApp.start().run(2);
        // The first toggle holds the display, so A4 (69) stays although the tone moves to G4; the
        // second toggle resumes, and 67 appears.
        app.activity.toggleStartStop(null);
        assertEquals("Status: Hold", ShadowToast.getTextOfLatestToast());
        tone.play(392);
        app.run(2);
        assertEquals(69, shownNote());
        app.activity.toggleStartStop(null);
        app.run(2);
        assertEquals(67, shownNote()); // G4
    }

    @Test
    public void referenceDialogStepsSetsResetsAndCancels() {
        app = TunerApp.start();
        app.activity.setFRef440(null);
        app.activity.showFRefDialog(null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("440.0 Hz", text(dialog, R.id.txtHz));
        assertFalse(dialog.findViewById(R.id.spinnerTemperament).isEnabled());
        assertFalse(dialog.findViewById(R.id.seekBarTempRatio).isEnabled());
        // 22 clicks on the cents text and two on the Hz text end at 442.0 Hz, shown as 7.9 c,
        // since 1200 * log2(442/440) is about 7.85.
        for (int i = 0; i < 22; i++) dialog.findViewById(R.id.txtCt).performClick();
        dialog.findViewById(R.id.txtHz).performClick();
        dialog.findViewById(R.id.txtHz).performClick();
        assertEquals("442.0 Hz", text(dialog, R.id.txtHz));
        assertEquals("7.9 c", text(dialog, R.id.txtCt));
        dialog.findViewById(R.id.buttonSet).performClick();
        assertEquals("Reference: 442.0 Hz (Stretch: 0.0 c/h)", ShadowToast.getTextOfLatestToast());
        assertEquals("442.0", app.activity.fRefButton.getText().toString());

        app.activity.showFRefDialog(null);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        SeekBar cents = dialog.findViewById(R.id.seekBar), shift = dialog.findViewById(R.id.seekBarShift);
        // Calls the listeners as if the user had moved the bars; 440 * 2^(110/1200) is about 468.9
        // Hz, so the cents here count from 440 and not from the 442 set before.
        shadowOf(cents).getOnSeekBarChangeListener().onProgressChanged(cents, 119, true); // +10 c
        shadowOf(shift).getOnSeekBarChangeListener().onProgressChanged(shift, 6, true); // one semitone up
        assertEquals("468.9 Hz", text(dialog, R.id.txtHz));
        dialog.findViewById(R.id.buttonReset).performClick();
        assertEquals("440.0 Hz", text(dialog, R.id.txtHz));
        // Cancel drops both the shift and the reset, so the 442 Hz set in the first dialog
        // remains.
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(442.0, AppSettings.temperament.referencePitch, 1e-9);
    }

    @Test
    public void reference440() {
        app = TunerApp.start();
        app.activity.setReferenceFreq(445);
        assertEquals("445.0", app.activity.fRefButton.getText().toString());
        app.activity.setFRef440(null);
        assertEquals(440.0, AppSettings.temperament.referencePitch, 1e-9);
        assertEquals("440.0", app.activity.fRefButton.getText().toString());
    }

    @Test
    public void referenceTakesHzOrCentsClampsTheStretchAndRefusesOtherValues() {
        app = TunerApp.start();
        MainActivity activity = app.activity;
        assertTrue(activity.setReferenceAndStretch(442, 35));
        // A stretch of 35 c/h is clamped to 20, and the button then shows the pitch with a star.
        assertEquals(20.0, AppSettings.temperament.baseCents, 0); // at most 20 c/h
        assertEquals("442.0*", activity.fRefButton.getText().toString());
        // The value 10 is read as cents above A 440, giving 440 * 2^(10/1200), about 442.55 Hz,
        // and the negative stretch ends at 0.
        assertTrue(activity.setReferenceAndStretch(10, -3)); // 10 c above A 440
        assertEquals(440 * Math.pow(2, 10 / 1200.0), AppSettings.temperament.referencePitch, 1e-6);
        assertEquals(0.0, AppSettings.temperament.baseCents, 0);
        // A frequency of 1000 is refused, and the previous 442.5 Hz stays.
        assertFalse(activity.setReferenceFreq(1000));
        assertEquals(442.5, AppSettings.temperament.referencePitch, 0.1);
    }

    @Test
    public void referenceFromThisPageAdoptsTheMeasuredDeviation() {
        Tone.install(442);
        app = TunerApp.start();
        app.activity.setFRef440(null);
        // Six seconds of a 442 Hz tone on the histogram page give the deviation that setFRefThis
        // turns into the new reference.
        app.activity.pageFragment.selectPage(1); // long-time cent histogram
        app.run(6);
        app.activity.setFRefThis(null);
        assertEquals(442.0, AppSettings.temperament.referencePitch, 0.5);
    }

    @Test
    public void pageMenuListsThePagesAndSwitches() {
        app = TunerApp.start();
        app.activity.showPageMenu(app.activity.fRefButton);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // 13 pages: only item 4, the simple tuner, is checked, and it is the only title without
        // the " (*)" mark.
        assertEquals(13, menu.size());
        assertEquals(app.activity.getString(R.string.MsgHelpSimpleTitle), menu.getItem(4).getTitle().toString());
        assertTrue(menu.getItem(4).isChecked());
        for (int i = 0; i < 13; i++) assertEquals(i != 4, menu.getItem(i).getTitle().toString().endsWith(" (*)"));
        choose(popup, 3);
        assertEquals(3, app.activity.pageFragment.getCurrentIndex());
        assertTrue(app.activity.pageFragment.pages.get(3) instanceof StrobePage);
        // After each selection the page's root view must be attached to the pager, so every page
        // can be built and shown.
        for (int i = 0; i < 13; i++) { // the pager shows each page of this variant
            app.activity.showPageMenu(app.activity.fRefButton);
            choose(ShadowPopupMenu.getLatestPopupMenu(), i);
            assertEquals(i, app.activity.pageFragment.getCurrentIndex());
            assertSame(app.activity.pageFragment.pager, app.activity.pageFragment.pages.get(i).rootView.getParent());
        }
    }

    @Test
    public void temperamentMenuIsRefusedInThisVariant() {
        app = TunerApp.start();
        app.activity.showMenuTempSelect(app.activity.fRefButton);
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu lists every temperament name, but choosing another one only shows the
        // restriction toast and leaves index 0.
        assertEquals(MainActivity.temperament.allNames.size(), popup.getMenu().size());
        choose(popup, 1);
        assertEquals(app.activity.getString(R.string.MsgPageIsRestricted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppSettings.temperament.temperamentIndex);
    }

    @Test
    public void restrictedPagesLockAfterTheirDelayTheSimpleTunerNever() {
        app = TunerApp.start();
        PagerFragment pager = app.activity.pageFragment;
        // Page 9 is usable when opened; 11 s of looper time passes its delay of about 10 s, after
        // which it is restricted and a toast says so, while page 4 stays open even after 30 s.
        pager.selectPage(9); // decay chart: 10.087 s
        idle();
        assertFalse(pager.pages.get(9).isRestricted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(pager.pages.get(9).isRestricted());
        assertEquals(app.activity.getString(R.string.MsgPageIsRestricted), ShadowToast.getTextOfLatestToast());
        pager.selectPage(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(pager.pages.get(4).isRestricted());
    }

    @Test
    public void intonationProtocolLocksAfterTwoNotes() {
        Tone tone = Tone.install(440);
        app = TunerApp.start();
        PagerFragment pager = app.activity.pageFragment;
        pager.selectPage(7); // intonation protocol
        // A4 and then B4 leave the page open; the third note, G4, locks it, and page 11's entry in
        // pageUnlocked stays false with it.
        app.run(1.5);
        tone.play(493.88);
        app.run(1.5);
        assertFalse(pager.pages.get(7).isRestricted());
        tone.play(392);
        app.run(1.5);
        assertTrue(pager.pages.get(7).isRestricted());
        assertFalse(pager.pageUnlocked[11]); // the inharmonicity protocol with it
    }
}
