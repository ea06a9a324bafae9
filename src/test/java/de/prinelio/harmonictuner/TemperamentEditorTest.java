/*
 * Runs the app under Robolectric and tests the temperament editor at page 12 with helpers from
 * ProtocolPagesTest. Each test calls start, which opens the page with a silent tone and hands back
 * the app through a one-element array. The tests drive the spinners, seek bar, menus and dialogs,
 * then check the chart series, MainActivity.temperament, AppSettings and the values read back
 * through TunerAudioDsp.getValUInt. The saved temperaments are kept across a restart of the app.
 * resetTuning runs after each test, because AppSettings.temperament is static and saving changes
 * it.
 */
package de.prinelio.harmonictuner;

import static de.prinelio.harmonictuner.ProtocolPagesTest.confirm;
import static de.prinelio.harmonictuner.ProtocolPagesTest.dialog;
import static de.prinelio.harmonictuner.ProtocolPagesTest.open;
import static de.prinelio.harmonictuner.ProtocolPagesTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.tuner.ui.AppSettings;
import app.tuner.ui.TemperamentLibrary;
import app.tuner.ui.TemperamentEditor;
import app.tuner.ui.Tuning;
import de.prinelio.harmonictuner.free.R;

/** Temperament editor (free variant: used within the page's unrestricted time). */
@RunWith(RobolectricTestRunner.class)
public class TemperamentEditorTest {

    /**
     * The array works as an out parameter: the caller gets the app in app[0] and the page as the
     * return value.
     */
    static TemperamentEditor start(TunerApp[] app) {
        Tone.install(440.0).silence();
        app[0] = TunerApp.start().run(0.5);
        return (TemperamentEditor) open(app[0], 12);
    }

    static double[] chart(TemperamentEditor page) {
        // Series list 1 holds the 12 cent values of the temperament being edited.
        return page.chartView.data.ySeriesLists.get(1).get(0);
    }

    static void select(TemperamentEditor page, int temperament, int root) {
        // Calls the listeners directly with the same number for position and id, as a user
        // selection would.
        page.temperamentSpinner.getOnItemSelectedListener().onItemSelected(page.temperamentSpinner, null, temperament, temperament);
        page.rootSpinner.getOnItemSelectedListener().onItemSelected(page.rootSpinner, null, root, root);
    }

    static void menu(TemperamentEditor page, int button, int itemId) {
        page.rootView.findViewById(button).performClick();
        pick(itemId);
    }

    static String helpText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @After
    public void resetTuning() {
        AppSettings.temperament = new Tuning();
    }

    @Test
    public void noteDotsStandOutFromTheLightBackground() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        float background = Color.luminance(app[0].activity.getColor(R.color.bgA1));
        // Luminance runs from 0 to 1, so each dot must differ from the background by more than
        // half of that range.
        for (int color : page.chartView.data.colors) assertTrue(Math.abs(Color.luminance(color) - background) > 0.5);
    }

    @Test
    public void chartFollowsTemperamentRootRatioZoomAndEqual() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        TemperamentLibrary t = MainActivity.temperament;
        select(page, 1, 0);
        // Root 0 shows the built-in values unchanged, and root 2 shows them shifted.
        assertArrayEquals(t.builtInTemperaments.get(1), chart(page), 1e-9);
        select(page, 1, 2);
        assertArrayEquals(t.temperamentCentsAt(1, 2, 1.0), chart(page), 1e-9);
        // Index 9 is A, which stays at 0 c in the shifted set.
        assertEquals(0.0, chart(page)[9], 1e-9);
        // Progress 9 shows as 50% and scales the cents by 0.5.
        page.ratioSeekBar.setProgress(9);
        assertEquals("50%", page.ratioText.getText().toString());
        assertArrayEquals(t.temperamentCentsAt(1, 2, 0.5), chart(page), 1e-9);

        menu(page, R.id.buttonZoom, R.id.menuZoom0);
        assertEquals(0, AppSettings.zoomCt);
        // Picks from the same popup again, leaving the zoom at 2 for the later steps.
        pick(R.id.menuZoom2);

        page.rootView.findViewById(R.id.buttonEqual).performClick();
        // Equal sets all 12 values to 0 c and puts the ratio back to 100%.
        assertArrayEquals(new double[12], chart(page), 1e-9);
        assertEquals("Equal", page.temperamentSpinner.getSelectedItem());
        assertEquals("100%", page.ratioText.getText().toString());
    }

    @Test
    public void tappedNoteMenuSetsTheNote() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        TemperamentLibrary t = MainActivity.temperament;
        select(page, 1, 0); // Werckmeister III: C 11.73 ... E 1.955 ... A 0
        page.chartView.dotSelectedListener.onDotSelected(1, 1, 4);
        // E at 1.955 c is shown rounded as 2.0c.
        assertEquals("E (2.0c)", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(998).getTitle().toString());
        pick(R.id.temperamentEditorSet0);
        assertEquals(0.0, t.shiftedCents()[4], 1e-9);
        // Any change to a note leaves the built-in temperament, so the index becomes -1 and the
        // spinner shows "Custom".
        assertEquals(-1, t.selectedIndex);
        assertEquals("Custom", page.temperamentSpinner.getSelectedItem());
        pick(R.id.temperamentEditorSetPerfect4); // E a just major third above C
        // A just major third lies 13.686 c below the equal one, so E = 11.73 - 13.686 ≈ -1.96 c.
        assertEquals(11.73 - 13.686, t.shiftedCents()[4], 0.01);
        pick(R.id.temperamentEditorSetPerfect7); // E a just fifth above A
        // A just fifth lies 1.955 c above the equal one and A is at 0, so E = 1.955 c.
        assertEquals(1.955, t.shiftedCents()[4], 0.01);
        pick(R.id.temperamentEditorSetAvg);
        double[] cents = t.shiftedCents();
        // Avg puts E at the mean of the 12 values: 58.65 / 12 ≈ 4.89 c.
        assertEquals(58.65 / 12.0, cents[4], 0.01); // mean of the 12, E at 1.955

        pick(999); // Set ...: a value, then one out of range
        AlertDialog set = (AlertDialog) dialog(app[0]);
        ((EditText) shadowOf(set).getView()).setText("7.5");
        confirm(app[0], set);
        assertEquals(7.5, t.shiftedCents()[4], 1e-9);
        pick(999);
        set = (AlertDialog) dialog(app[0]);
        ((EditText) shadowOf(set).getView()).setText("60");
        confirm(app[0], set);
        assertEquals("Error: Out of range", ShadowToast.getTextOfLatestToast());
        assertEquals(7.5, t.shiftedCents()[4], 1e-9);

        pick(997);
        assertTrue(helpText().startsWith("E: 7.5 c"));
        // Item 997 opens a text that starts with the note and its cents and also lists the fifths.
        assertTrue(helpText().contains("Fifths") && helpText().contains("C-G  "));
    }

    @Test
    public void editMenuNormalizesFindsTemperamentsAndTakesTwelveValues() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        TemperamentLibrary t = MainActivity.temperament;
        select(page, 1, 2);
        menu(page, R.id.buttonEdit, R.id.temperamentEditorNormA);
        assertEquals(-1, t.selectedIndex);
        // NormA makes the temperament custom, with the same cents as Werckmeister III on root 2.
        assertArrayEquals(t.temperamentCentsAt(1, 2, 1.0), t.shiftedCents(), 1e-9);
        menu(page, R.id.buttonEdit, R.id.temperamentEditorUseNearest);
        assertEquals("Werckmeister III D ", ShadowToast.getTextOfLatestToast());
        // Use Nearest finds Werckmeister III again, with a shift of 2 that names root D in the
        // toast.
        assertEquals(1, t.selectedIndex);
        assertEquals(2, t.shift);
        menu(page, R.id.buttonEdit, R.id.temperamentEditorUseTunerSetting);
        assertEquals(0, t.selectedIndex);

        // Edit ...: the 12 values of the temperament; Set takes changed values
        menu(page, R.id.buttonEdit, R.id.temperamentEditorEditTemp);
        Dialog input = dialog(app[0]);
        EditText text = input.findViewById(R.id.txtInput);
        // Edit fills the field with the 12 current values separated by spaces.
        assertEquals(12, text.getText().toString().trim().split(" ").length);
        assertTrue(input.findViewById(R.id.buttonSet).isEnabled());
        // The comma after 3 is still accepted as a separator.
        text.setText("1 2 3, 4 5 6 7 8 9 0 -1 -2");
        input.findViewById(R.id.buttonSet).performClick();
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, -1, -2}, t.shiftedCents(), 1e-9);
        assertFalse(input.isShowing());

        // Input ...: Set only for 12 values within +-50 c
        menu(page, R.id.buttonEdit, R.id.temperamentEditorInputTemp);
        input = dialog(app[0]);
        text = input.findViewById(R.id.txtInput);
        // Input opens with an empty field, so Set stays disabled until 12 valid numbers are given.
        assertFalse(input.findViewById(R.id.buttonSet).isEnabled());
        text.setText("1 2 3");
        assertFalse(input.findViewById(R.id.buttonSet).isEnabled());
        text.setText("1 2 3 4 5 6 7 8 9 0 -1 60");
        assertFalse(input.findViewById(R.id.buttonSet).isEnabled());
        text.setText("0 0 0 0 0 0 0 0 0 0 0 x");
        // A value that is not a number also keeps Set disabled.
        assertFalse(input.findViewById(R.id.buttonSet).isEnabled());
        input.findViewById(R.id.buttonClear).performClick();
        assertEquals("", text.getText().toString());
        input.findViewById(R.id.buttonCancel).performClick();
        assertFalse(input.isShowing());
        // Cancel leaves the temperament as the earlier Set left it, with D at 2 c.
        assertEquals(2.0, t.shiftedCents()[1], 1e-9);
    }

    @Test
    public void overlayMenuDrawsDeviationsAndTemperaments() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        TemperamentLibrary t = MainActivity.temperament;
        select(page, 1, 0);
        // Slot 0 shows the deviations of the fifths by default.
        assertArrayEquals(t.intervalDeviations(7), t.workingSet.ratioOverlay.get(0), 1e-9);
        menu(page, R.id.buttonProtocolOverlay, R.id.temperamentEditorShowJust7);
        // Switching an overlay off leaves an empty array in its slot, so slot 1 keeps its place.
        assertEquals(0, t.workingSet.ratioOverlay.get(0).length);
        menu(page, R.id.buttonProtocolOverlay, R.id.temperamentEditorShowJust4);
        assertArrayEquals(t.intervalDeviations(4), t.workingSet.ratioOverlay.get(1), 1e-9);
        // C-E deviates from a just third by E - C + 13.686 = 1.955 - 11.73 + 13.686 ≈ 3.91 c.
        assertEquals(1.955 - 11.73 + 13.686, t.workingSet.ratioOverlay.get(1)[0], 0.01); // C-E of Werckmeister III
        menu(page, R.id.buttonProtocolOverlay, R.id.temperamentEditorShowJust4);
        // Both clicks toggle their overlays back, so the fifths and thirds show again.
        menu(page, R.id.buttonProtocolOverlay, R.id.temperamentEditorShowJust7);

        menu(page, R.id.buttonProtocolOverlay, 103);
        assertEquals("Neidhardt I", ShadowToast.getTextOfLatestToast());
        // Item 103 shows temperament 3 of the full list in slot 1 of the overlay cache and names
        // it in a toast.
        assertArrayEquals(t.allTemperaments.get(3), t.workingSet.overlayCache.get(1), 1e-9);
        menu(page, R.id.buttonProtocolOverlay, R.id.menuIntonationOverlayAdd); // Current
        assertArrayEquals(t.shiftedCents(), t.workingSet.overlayCache.get(1), 1e-9);
        menu(page, R.id.buttonProtocolOverlay, R.id.temperamentEditorShowSimilar);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Werckmeister III"));
        assertArrayEquals(t.temperamentCentsAt(1, 0, 1), t.workingSet.overlayCache.get(1), 1e-9);
        // The chart draws series list 2 straight from the overlay cache, as the same object.
        assertTrue(page.chartView.data.ySeriesLists.get(2) == t.workingSet.overlayCache);
        menu(page, R.id.buttonProtocolOverlay, R.id.menuIntonationOverlayClear); // Off
        assertEquals(0, t.workingSet.overlayCache.get(1).length);
    }

    @Test
    public void saveMenuStoresActivatesRenamesReplacesAndDeletesAcrossARestart() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        TemperamentLibrary t = MainActivity.temperament;
        select(page, 1, 0);
        menu(page, R.id.buttonSave, R.id.temperamentEditorSave);
        Dialog save = dialog(app[0]);
        // Replace is disabled while no temperament is stored.
        assertFalse(save.findViewById(R.id.buttonReplace).isEnabled());
        ((EditText) save.findViewById(R.id.txtInput)).setText("My Temp");
        save.findViewById(R.id.buttonSet).performClick();
        assertEquals("My Temp", t.customNames.get(0));
        assertEquals(16, AppSettings.temperament.temperamentIndex);
        // The analysis value read through getValUInt(83) goes from 16 to 17 with one stored
        // temperament, and back to 16 after the delete below.
        assertEquals(17, TunerAudioDsp.getValUInt(83));

        menu(page, R.id.buttonSave, 100); // Rename
        Dialog rename = dialog(app[0]);
        ((EditText) rename.findViewById(R.id.txtInput)).setText("Renamed");
        rename.findViewById(R.id.buttonSet).performClick();
        // The first stored temperament sits at index 16 of all names, after the built-in ones.
        assertEquals("Renamed", t.allNames.get(16));

        menu(page, R.id.buttonSave, R.id.temperamentEditorExport);
        assertTrue(helpText().contains("1. Renamed:\n11.7 2.0 3.9"));

        // Save as with Replace: the stored temperament is overwritten after confirmation
        page.rootView.findViewById(R.id.buttonEqual).performClick();
        menu(page, R.id.buttonSave, R.id.temperamentEditorSave);
        dialog(app[0]).findViewById(R.id.buttonReplace).performClick();
        pick(600);
        assertEquals("Overwrite \"Renamed\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(app[0]);
        // Saving the Equal temperament over the stored one leaves 12 zeros.
        assertArrayEquals(new double[12], t.customTemperaments.get(0), 1e-9);

        // kept across a restart, and handed to the analysis again
        app[0].controller.pause().stop().destroy();
        page = start(app);
        t = MainActivity.temperament;
        assertEquals("Renamed", t.customNames.get(0));
        assertEquals(17, TunerAudioDsp.getValUInt(83));
        assertEquals(16, AppSettings.temperament.temperamentIndex);

        menu(page, R.id.buttonSave, 200); // Delete, confirmed
        assertEquals("Delete \"Renamed\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(app[0]);
        assertEquals(0, t.customNames.size());
        assertEquals(16, TunerAudioDsp.getValUInt(83));
        // Deleting the active temperament puts the tuning back to index 0.
        assertEquals(0, AppSettings.temperament.temperamentIndex);
    }

    @Test
    public void exportListsEachStoredTemperamentOnItsOwnLinesUnderTheTwelveNotes() {
        TunerApp[] app = new TunerApp[1];
        TemperamentEditor page = start(app);
        select(page, 1, 0);
        for (String name : new String[] {"Sorge D+3", "Flat"}) {
            menu(page, R.id.buttonSave, R.id.temperamentEditorSave);
            Dialog save = dialog(app[0]);
            ((EditText) save.findViewById(R.id.txtInput)).setText(name);
            save.findViewById(R.id.buttonSet).performClick();
            // Equal after each save gives the second temperament all zeros.
            page.rootView.findViewById(R.id.buttonEqual).performClick();
        }
        menu(page, R.id.buttonSave, R.id.temperamentEditorExport);
        // Each entry is a numbered name line and a line of 12 values with one decimal, e.g. 11.73
        // as 11.7 and 1.955 as 2.0, each followed by a blank line.
        assertEquals("Export via Copy & Paste\n\nCent values:\n(C  C#  D  D#  E  F  F#  G  G#  A  A#  B)\n\n"
                + "1. Sorge D+3:\n11.7 2.0 3.9 5.9 2.0 9.8 0.0 7.8 3.9 0.0 7.8 3.9\n\n"
                + "2. Flat:\n0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0\n\n\n\n", helpText());
    }
}
