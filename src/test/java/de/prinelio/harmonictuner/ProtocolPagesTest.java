package de.prinelio.harmonictuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.tuner.ui.AppSettings;
import app.tuner.ui.Page;
import app.tuner.ui.ProtocolPage;
import app.tuner.ui.ScaleEditorPanel;
import app.tuner.ui.Tuning;
import de.prinelio.harmonictuner.free.R;

/** Intonation protocol, guitar setup and inharmonicity protocol (free variant: at most 2 notes, guitar 1). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolPagesTest {

    /**
     * Selects the page by index, then runs 0.3 s so the switch has taken effect before the page
     * object is taken from the fragment's list at the same index.
     */
    static Page open(TunerApp app, int index) {
        app.activity.pageFragment.selectPage(index);
        app.run(0.3);
        return app.activity.pageFragment.pages.get(index);
    }

    /** Clicks the item of the popup menu shown last. */
    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the menu's click listener directly with the item, so nothing depends on the
        // popup being laid out or tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static String text(View root, int id) {
        // Casts to TextView, so an id of any other kind of view fails with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first number in the text. */
    static double number(String text) {
        // Matches an optional minus, digits and an optional decimal part; "-3.5 c" gives -3.5,
        // while a "+" sign or an exponent is not part of the match.
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text);
        // Fails with the whole text as the message when it holds no number, rather than letting
        // group() throw.
        assertTrue(text, m.find());
        return Double.parseDouble(m.group());
    }

    static Dialog dialog(TunerApp app) {
        // Runs 0.1 s first, so a dialog posted to the looper exists before the latest one is
        // taken.
        app.run(0.1);
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks OK of the alert dialog (its listener runs from the looper). */
    static void confirm(TunerApp app, AlertDialog alert) {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(0.1);
    }

    static void confirm(TunerApp app) {
        confirm(app, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Plays the note until the protocol holds n notes. */
    static void record(TunerApp app, Tone tone, double frequency, int n) {
        tone.play(frequency);
        // Steps 0.2 s at most 50 times, i.e. 10 s of simulated time, and stops once the count
        // equals n; the assertion below then reports a count that never got there.
        for (int i = 0; i < 50 && TunerAudioDsp.tunerData.protocolNotes.length != n; i++) app.run(0.2);
        assertEquals(n, TunerAudioDsp.tunerData.protocolNotes.length);
    }

    static void overlay(Page page, int itemId) {
        // Opens the page's overlay popup menu so that pick can click one of its items.
        page.rootView.findViewById(R.id.buttonProtocolOverlay).performClick();
        pick(itemId);
    }

    @Test
    public void intonationProtocolRecordsNotesAndShowsStretch() {
        Tone tone = Tone.install(440.0);
        TunerApp app = TunerApp.start().run(0.5);
        ProtocolPage page = (ProtocolPage) open(app, 7);
        record(app, tone, 440.0, 1);
        // 2^(6/1200) raises 880 Hz by 6 cents, so the second note is A5 played 6 c sharp, and the
        // average over both notes is (0 + 6) / 2 = 3 c.
        record(app, tone, 880.0 * Math.pow(2, 6 / 1200.0), 2);
        app.run(0.5);
        // MIDI numbers 69 and 81 are A4 and A5.
        assertArrayEquals(new double[] {69, 81}, TunerAudioDsp.tunerData.protocolNotes, 0.01);
        assertEquals(6.0, number(text(page.rootView, R.id.noteCtTextView)), 1.0);
        assertEquals(3.0, number(text(page.rootView, R.id.protocolAvgCt)), 1.0);
        assertTrue(text(page.rootView, R.id.protocolStretchCt).startsWith("Stretch: 0.0 + "));
        assertEquals(0.0, number(text(page.rootView, R.id.noteInharmTextView)), 0.3);
        // Series list 1 of the chart holds one x value per recorded note.
        assertEquals(2, page.protocolChart.data.xSeriesLists.get(1).get(0).length);
        // Two notes are the limit given for the free variant, so the page stays unlocked.
        assertTrue(app.activity.pageFragment.pageUnlocked[7]); // 2 notes are within the free variant

        // tapping the stretch text adopts the measured stretch
        page.rootView.findViewById(R.id.protocolStretchCt).performClick();
        assertEquals(6.0, AppSettings.temperament.baseCents, 1.0);
        // Puts reference and stretch back to 440 Hz and 0, so the adopted stretch does not reach
        // later steps.
        app.activity.setReferenceAndStretch(440.0, 0.0);

        // order button: in the order played, and back
        page.rootView.findViewById(R.id.buttonProtocolOrder).performClick();
        assertEquals(1, AppSettings.protocolOrder);
        // The setting is also handed to the analysis, read back here through getValUInt(108).
        assertEquals(1, TunerAudioDsp.getValUInt(108));
        page.rootView.findViewById(R.id.buttonProtocolOrder).performClick();
        assertEquals(0, TunerAudioDsp.getValUInt(108));

        // zoom menu
        page.rootView.findViewById(R.id.buttonZoom).performClick();
        pick(R.id.menuZoom0);
        assertEquals(0, AppSettings.zoomModeTune);
        // The same popup is still the latest, so a second pick needs no new click on the zoom
        // button.
        pick(R.id.menuZoom2);
        assertEquals(2, AppSettings.zoomModeTune);

        // MR removes the last note, MC clears
        tone.silence();
        // The tone is silenced first, so that no new note is recorded while MR and MC work.
        page.rootView.findViewById(R.id.buttonMR).performClick();
        app.run(0.5);
        assertArrayEquals(new double[] {69}, TunerAudioDsp.tunerData.protocolNotes, 0.01);
        page.rootView.findViewById(R.id.buttonMC).performClick();
        app.run(0.5);
        assertEquals(0, TunerAudioDsp.tunerData.protocolNotes.length);
    }

    @Test
    public void tappedDotShowsValuesReportsDeletesAndGoesToTheTemperamentEditor() {
        // a stored overlay of 7 notes (C D E F G A B of octave 4) for "Use in Temperament Editor"
        RuntimeEnvironment.getApplication().getSharedPreferences("HarmonicTuner.cfg", 0).edit().putString("protocolData",
                "[\"GAHTProtocolOverlay\",1001,\"\",[\"notesBg\",[60,62,64,65,67,69,71]],"
                        + "[\"detuneBg\",[4,1,-2,3,2,1,-3]],[\"inharmBg\",[0,0,0,0,0,0,0]]]").commit();
        // The preference above is written before the app starts, so the stored overlay is loaded
        // at start.
        Tone tone = Tone.install(440.0);
        TunerApp app = TunerApp.start().run(0.5);
        ProtocolPage page = (ProtocolPage) open(app, 7);
        record(app, tone, 440.0, 1);
        // 659.26 Hz is E5 at A = 440 Hz, which the menu title below names as "E".
        record(app, tone, 659.26, 2);
        tone.silence();

        // Selects the second dot of the measured series, as the title then names Measurement 2.
        page.protocolChart.dotSelectedListener.onDotSelected(1, 0, 1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(998).getTitle().toString().startsWith("E:  "));
        assertTrue(popup.getMenu().findItem(998).getTitle().toString().endsWith("(Measurement 2)"));
        // Item 996, used below for an overlay dot, is disabled for a measured dot.
        assertFalse(popup.getMenu().findItem(996).isEnabled());
        pick(997);
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("Intonation Table", ((TextView) report.findViewById(R.id.header2)).getText().toString());
        String table = ((TextView) report.findViewById(R.id.text)).getText().toString();
        assertTrue(table, table.startsWith("Intonation Measurement: 2 notes") && table.contains("Overlay no. 1: 7 notes"));
        // The popup of the selected dot is still the latest; item 999 deletes that measurement,
        // leaving only 69.
        pick(999);
        app.run(0.5);
        assertArrayEquals(new double[] {69}, TunerAudioDsp.tunerData.protocolNotes, 0.01);

        // a dot of the overlay: its 7 notes go to the temperament editor, relative to A
        page.protocolChart.dotSelectedListener.onDotSelected(2, 0, 0);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(998).getTitle().toString().startsWith("C:  "));
        pick(996);
        app.run(0.3);
        // Page 12 is the temperament editor, and selectedIndex -1 marks a custom temperament
        // there.
        assertEquals(12, app.activity.pageFragment.getCurrentIndex());
        assertEquals(-1, MainActivity.temperament.selectedIndex);
        // The stored cents 4 1 -2 3 2 1 -3 for C D E F G A B minus A's 1 give 3 0 -3 2 1 0 -4,
        // which land on the indices 0 2 4 5 7 9 11 of the 12 notes, with 0 elsewhere.
        assertArrayEquals(new double[] {3, 0, 0, 0, -3, 2, 0, 1, 0, 0, 0, -4}, MainActivity.temperament.displayCents, 0.01);

        // with that temperament saved and active, using the overlay again leaves its cents as stored
        app.activity.pageFragment.pages.get(12).rootView.findViewById(R.id.buttonSave).performClick();
        pick(R.id.temperamentEditorSave);
        Dialog save = dialog(app);
        ((EditText) save.findViewById(R.id.txtInput)).setText("Measured");
        save.findViewById(R.id.buttonSet).performClick();
        // The first saved temperament takes index 16 of the tuning, as TemperamentEditorTest also
        // shows.
        assertEquals(16, AppSettings.temperament.temperamentIndex);
        page.protocolChart.dotSelectedListener.onDotSelected(2, 0, 0);
        pick(996);
        assertArrayEquals(new double[] {4, 1, -2, 3, 2, 1, -3}, MainActivity.protocols.detuneOverlay.get(0), 0.01);
        // AppSettings.temperament is static, so a fresh Tuning keeps the saved one out of later
        // tests.
        AppSettings.temperament = new Tuning();
    }

    @Test
    public void overlaySettingsTogetherKeepEachGroupInItsOwnSlots() {
        // inharmonicity, 2 harmonics and 2 harmonics as notes: 1 + 2 + 2 slots in that order
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HarmonicTuner.cfg", 0);
        prefs.edit().putInt("protocolOverlayInharmonicity", 1).putInt("protocolOverlayHarmonics", 2)
                .putInt("protocolOverlayHarmonicsAsNotes", 2).commit();
        Tone tone = Tone.install(440.0);
        TunerApp app = TunerApp.start().run(0.5);
        open(app, 7);
        record(app, tone, 440.0, 1);
        // 1 + 2 + 2 = 5 slots, in the order given in the comment above.
        assertEquals(5, MainActivity.protocols.ratioOverlay.size());
        // Slot 0 is the very array of the recorded inharmonicity, not a copy.
        assertSame(TunerAudioDsp.tunerData.protocolInharmonicity, MainActivity.protocols.ratioOverlay.get(0));
        // 81 is A5, the pitch of the 880 Hz second harmonic of the 440 Hz note, in the last slot
        // of the harmonics-as-notes group.
        assertArrayEquals(new double[] {81}, MainActivity.protocols.stretchOverlay.get(4), 0.01);
        // The app is left so that the next start reads the changed preferences.
        TunerApp.leave(app);

        // more overlays than the 16 partials: none is shown, and the analysis goes on
        prefs.edit().putInt("protocolOverlayInharmonicity", 0).putInt("protocolOverlayHarmonicsAsNotes", 15).commit();
        app = TunerApp.start().run(0.5);
        assertEquals(0, MainActivity.protocols.ratioOverlay.size());
        TunerApp.leave(app);
        // These static settings would otherwise keep overlays on in later tests.
        AppSettings.protocolOverlayHarmonics = AppSettings.protocolOverlayHarmonicsAsNotes = 0;
    }

    @Test
    public void overlayMenuSavesLoadsAppendsAndDeletesSets() {
        Tone tone = Tone.install(440.0);
        TunerApp app = TunerApp.start().run(0.5);
        ProtocolPage page = (ProtocolPage) open(app, 7);
        record(app, tone, 440.0, 1);
        tone.silence();

        // Add copies the current protocol, the single note 69, into the overlay list.
        overlay(page, R.id.menuIntonationOverlayAdd);
        assertEquals(1, MainActivity.protocols.notesOverlay.size());
        assertArrayEquals(new double[] {69}, MainActivity.protocols.notesOverlay.get(0), 0.01);

        // Save Set: name dialog
        overlay(page, R.id.menuIntonationOverlaySaveSet);
        Dialog save = dialog(app);
        ((EditText) save.findViewById(R.id.txtInput)).setText("Set A");
        save.findViewById(R.id.buttonSet).performClick();
        assertEquals(1, MainActivity.protocolDatabase.size());
        assertEquals("Set A", MainActivity.protocolDatabase.get(0).tempName);

        // Save Set with Replace: overwrites set 1 after confirmation, keeping its name
        overlay(page, R.id.menuIntonationOverlayAdd);
        overlay(page, R.id.menuIntonationOverlaySaveSet);
        // Replace leads to a menu of stored sets, and item 600 picks set 1 for the confirmation
        // below.
        dialog(app).findViewById(R.id.buttonReplace).performClick();
        pick(600);
        assertEquals("Overwrite Set 1 (Set A) ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(app);
        assertEquals(1, MainActivity.protocolDatabase.size());
        // Set 1 now holds the two overlays present at the time, under its old name.
        assertEquals(2, MainActivity.protocolDatabase.get(0).notesOverlay.size());
        assertEquals("Set A", MainActivity.protocolDatabase.get(0).tempName);

        overlay(page, 501); // Leave 2
        assertEquals(1, MainActivity.protocols.notesOverlay.size());
        overlay(page, 400); // Remove 1
        assertEquals(0, MainActivity.protocols.notesOverlay.size());
        overlay(page, 100); // Load set 1
        assertEquals(2, MainActivity.protocols.notesOverlay.size());
        overlay(page, 300); // Append set 1
        // Appending set 1's two overlays to the two loaded ones gives 4.
        assertEquals(4, MainActivity.protocols.detuneOverlay.size());
        assertSame(MainActivity.protocols.detuneOverlay, MainActivity.protocols.overlayCache);
        overlay(page, R.id.menuIntonationOverlayClear);
        assertEquals(0, MainActivity.protocols.notesOverlay.size());

        overlay(page, 200); // Delete set 1, confirmed
        assertEquals("Delete Set 1 (Set A)?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(app);
        assertEquals(0, MainActivity.protocolDatabase.size());

        overlay(page, R.id.menuIntonationOverlayInharmonicity);
        assertEquals(1, AppSettings.protocolOverlayInharmonicity);
        // Switching the inharmonicity overlay on adds one ratio overlay.
        assertEquals(1, MainActivity.protocols.ratioOverlay.size());
        overlay(page, 602); // Harmonics: first 2
        // The three overlay kinds exclude each other: choosing one sets the others back to 0.
        assertEquals(0, AppSettings.protocolOverlayInharmonicity);
        assertEquals(2, AppSettings.protocolOverlayHarmonics);
        overlay(page, 701); // Harmonics as Notes: first 1
        assertEquals(0, AppSettings.protocolOverlayHarmonics);
        assertEquals(1, AppSettings.protocolOverlayHarmonicsAsNotes);
        overlay(page, 700);
        assertEquals(0, AppSettings.protocolOverlayHarmonicsAsNotes);
    }

    @Test
    public void inharmonicityProtocolRecordsInharmonicity() {
        Tone tone = Tone.install(220.0);
        // The tone gets inharmonic partials, so the protocol has an inharmonicity to record.
        tone.inharmonicity = 0.0005;
        TunerApp app = TunerApp.start().run(0.5);
        ProtocolPage page = (ProtocolPage) open(app, 11);
        record(app, tone, 220.0, 1);
        app.run(0.5);
        double inharmonicity = TunerAudioDsp.tunerData.protocolInharmonicity[0];
        assertEquals(0.43, inharmonicity, 0.1);
        assertEquals(inharmonicity, number(text(page.rootView, R.id.noteInharmTextView)), 0.1);
        tone.silence();
        overlay(page, R.id.menuIntonationOverlayAdd);
        assertSame(MainActivity.protocols.inharmOverlay, MainActivity.protocols.overlayCache);
        assertEquals(inharmonicity, MainActivity.protocols.inharmOverlay.get(0)[0], 0.01);
        // Clears the overlay so that it does not stay in the shared static state.
        overlay(page, R.id.menuIntonationOverlayClear);
    }

    @Test
    public void guitarSetupShowsTheBridgeErrorOfTheTwelfthFret() {
        Tone tone = Tone.install(110.0);
        tone.silence();
        TunerApp app = TunerApp.start().run(0.5);
        ScaleEditorPanel page = (ScaleEditorPanel) open(app, 8);
        Spinner scales = page.scaleSpinner;
        // Position 1 of the scale spinner selects a scale of 648 mm.
        scales.getOnItemSelectedListener().onItemSelected(scales, null, 1, 1);
        assertEquals(648.0, page.scaleLength, 0.0);

        // Set Custom ...: refuses an empty and an out-of-range length, takes inches below 100
        String[] entries = {"", "3000", "25.5"};
        // An empty entry and 3000 keep 648 mm, while 25.5 is read as inches: 25.5 × 25.4 = 647.7
        // mm.
        double[] lengths = {648.0, 648.0, 647.7};
        for (int i = 0; i < 3; i++) {
            // Position 5 opens the dialog for a custom length.
            scales.getOnItemSelectedListener().onItemSelected(scales, null, 5, 5);
            AlertDialog lengthDialog = (AlertDialog) dialog(app);
            ((EditText) shadowOf(lengthDialog).getView()).setText(entries[i]);
            confirm(app, lengthDialog);
            assertEquals(lengths[i], page.scaleLength, 0.01);
        }
        // No other toast follows the accepted 25.5, so the latest still reports a refused entry.
        assertEquals("Not a good scale length.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, AppSettings.guitSetupScale);
        scales.getOnItemSelectedListener().onItemSelected(scales, null, 0, 0);
        // The static setting is reset as well, so that the custom entry does not carry over.
        AppSettings.guitSetupScale = 0;

        // Gibson scale 628 mm, saddle 3 mm too far: open string and 12th fret
        tone.amplitude = 0.3;
        record(app, tone, 110.0, 1);
        // With 631 mm of string and the 12th fret at 628 / 2 = 314 mm, 317 mm sound, so the fret
        // note is 110 × 631 / 317 ≈ 219 Hz rather than 220 Hz.
        record(app, tone, 110.0 * 631.0 / 317.0, 2);
        assertTrue(text(page.rootView, R.id.textBridge).endsWith(" mm too long"));
        assertEquals(3.0, number(text(page.rootView, R.id.textBridge)), 0.5);
        assertTrue(text(page.rootView, R.id.textBridgeInfo).startsWith("Error at Bridge: -"));
        // No nut result is shown for this measurement, only placeholders.
        assertEquals("- - ", text(page.rootView, R.id.textNut));

        // free variant: the guitar setup locks with its second note, and then refuses the scale spinner
        assertFalse(app.activity.pageFragment.pageUnlocked[8]);
        scales.getOnItemSelectedListener().onItemSelected(scales, null, 1, 1);
        // The refused spinner keeps the scale at 628 mm instead of 648 mm.
        assertEquals(628.0, page.scaleLength, 0.0);
    }
}
