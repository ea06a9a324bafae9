/*
 * Robolectric tests of the overflow menu's items, of the error screen and of the settings saved
 * across a stop and a restart. ShadowSpeaker is registered through @Config and passes 16-bit
 * samples written to an AudioTrack on to ShadowAudioTrack's listeners. This lets the signal
 * generator test record what is played and measure its pitch with frequency(). Menu items are
 * chosen by calling the popup's click listener and idling the main looper, and the @After method
 * hands the app to TunerApp.leave.
 */
package de.prinelio.harmonictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.tuner.ui.AppSettings;
import app.tuner.ui.OverlayProtocol;
import de.prinelio.harmonictuner.free.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The overflow menu, the error screen and the saved settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.ShadowSpeaker.class)
public class MenuTest {
    /** Host stand-in, the speaker: hands what AudioTrack.write(short[]) plays on to ShadowAudioTrack's listeners. */
    @Implements(AudioTrack.class)
    public static class ShadowSpeaker extends ShadowAudioTrack {
        /**
         * Packs the shorts as little-endian bytes, two per sample, and passes them to the byte
         * write so its listeners receive them; the returned count is halved to turn bytes back
         * into samples.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(2 * size).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes.array(), 0, 2 * size, format, blocking) / 2;
        }
    }

    private TunerApp app;

    @After
    public void leave() {
        TunerApp.leave(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PopupMenu menu() {
        // Shows the main menu anchored at the reference button and returns the popup Robolectric
        // recorded last.
        app.activity.showMenuMain(app.activity.fRefButton);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    // opens the overflow menu and chooses the item
    private void choose(int itemId) {
        PopupMenu popup = menu();
        // Looks the item up by its id, not by position, and calls the listener directly.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static String shownText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Button button(View view, String text) {
        // Searches the view tree depth first for the first Button with exactly this text, and
        // returns null if none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // frequency of 16-bit mono PCM from its rising zero crossings
    private static double frequency(byte[] pcm, int rate) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int first = -1, last = -1, crossings = 0;
        // Skips the first tenth of a second of samples and stops one sample before the end, so the
        // following sample can always be read; a rising crossing is a negative sample followed by
        // a non-negative one.
        for (int i = rate / 10; i + 1 < pcm.length / 2; i++) {
            if (samples.getShort(2 * i) < 0 && samples.getShort(2 * i + 2) >= 0) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        }
        // Crossings minus one give the number of full periods between the first and last crossing:
        // 11 crossings 1091 samples apart at 48000 Hz give 10 * 48000 / 1091, about 440.0 Hz.
        return (crossings - 1) * (double) rate / (last - first);
    }

    @Test
    public void signalGeneratorPlaysTheReferenceNote() throws Exception {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // The listener runs on the audio thread, so the buffer is guarded by its own lock; 96000
        // bytes are one second of 16-bit mono at 48000 Hz, though a whole chunk is still appended
        // while the size is below that.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (heard) {
                if (heard.size() < 96000) heard.write(data, 0, data.length);
            }
        });
        app = TunerApp.start();
        app.activity.setFRef440(null);
        choose(R.id.menuSigGen);
        // Waits at most 40 * 50 ms = 2 s of real time for that second of audio.
        for (int i = 0; i < 40 && heard.size() < 96000; i++) Thread.sleep(50);
        synchronized (heard) {
            assertEquals(440.0, frequency(heard.toByteArray(), 48000), 0.5);
        }
        assertTrue(menu().getMenu().findItem(R.id.menuSigGen).isChecked());
        View dialog = app.activity.signalGen.dialog.getWindow().getDecorView();
        assertEquals("A4   440.0 Hz", app.activity.signalGen.dialog.noteText.getText().toString());
        // ">" steps one semitone up: 440 * 2^(1/12) is about 466.16 Hz, named Bb4.
        button(dialog, ">").performClick();
        assertEquals("Bb4   466.2 Hz", app.activity.signalGen.dialog.noteText.getText().toString());
        assertEquals(466.16, app.activity.signalGen.generator.frequency[0], 0.01);
        // The track is kept before Stop, so its state can still be checked after the generator
        // lets it go.
        AudioTrack track = app.activity.signalGen.generator.sink.track;
        button(dialog, "Stop").performClick();
        assertFalse(app.activity.signalGen.playing);
        assertFalse(app.activity.signalGen.generator.running);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState()); // released
    }

    @Test
    public void settingsTakeEffectWhenTheTunerComesBack() {
        app = TunerApp.start();
        choose(R.id.menuSettings);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the settings activity from the intent the menu started, then checks that its
        // fragment offers the expected keys.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        PreferenceFragment screens = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(screens.findPreference("nHarms_pref_key"));
        assertNotNull(screens.findPreference("tuningperiod_pref_key"));
        // Written behind the settings screen; the tuner must pick it up only after it stops and
        // starts again.
        screens.getPreferenceManager().getSharedPreferences().edit().putBoolean("keepScreenOn_pref_key", true).commit();
        app.controller.pause().stop();
        // A short run while the tuner is stopped, before the restart and resume.
        app.run(0.3);
        app.controller.restart().resume();
        assertTrue(AppSettings.keepScreenOn);
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(app.activity.audioDsp.running);
        // Static, so it is reset to let later tests start with the screen allowed to turn off.
        AppSettings.keepScreenOn = false;
    }

    @Test
    public void defaultSettingsRestoreThePreferenceDefaults() {
        app = TunerApp.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.activity);
        prefs.edit().putString("nHarms_pref_key", "4").commit();
        choose(R.id.menuSettingsDefault);
        // The default restores both the stored preference and the static value.
        assertEquals("8", prefs.getString("nHarms_pref_key", null));
        assertEquals(8, AppSettings.nHarms);
    }

    @Test
    public void helpAboutHelpForThisPageAndAudioStatus() {
        app = TunerApp.start();
        choose(R.id.menuHelp);
        assertEquals(app.activity.getString(R.string.MsgHelpTitle), shownText(R.id.header2));
        choose(R.id.menuAbout);
        assertTrue(shownText(R.id.text).contains("Version: 1.19-free\nBuild: 2020-09-16-104204"));
        choose(R.id.menuHelpThis);
        assertEquals(app.activity.getString(R.string.MsgHelpSimpleTitle), shownText(R.id.header2));
        assertEquals(app.activity.getString(R.string.MsgHelpSimpleText), shownText(R.id.text));
        app.activity.pageFragment.selectPage(3);
        choose(R.id.menuHelpThis);
        assertEquals(app.activity.getString(R.string.MsgHelpStrobeTitle), shownText(R.id.header2));
        assertTrue(shownText(R.id.text).startsWith("(Feature is unrestricted in Harmonic Tuner app variants: "));
        // Lets audio run briefly before the audio status dialog reports the sample rate and buffer
        // size.
        app.run(0.5);
        choose(R.id.menuAudio);
        assertTrue(shownText(R.id.text).contains("Sample Rate (Hz): 48000\n"));
        assertTrue(shownText(R.id.text).contains("Buffer Size: 256\n"));
    }

    @Test
    public void upgradeAndWebsiteOpenTheirAddressesQuitFinishes() {
        app = TunerApp.start();
        choose(R.id.menuUpgrade);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Each link opens as an ACTION_VIEW intent; Quit then finishes the activity.
        assertEquals("http://play.google.com/store/apps/dev?id=DEVELOPER_ID", intent.getDataString());
        choose(R.id.menuWWW);
        assertEquals("http://app-site.example/?ref=app&name=Harmonic+Tuner", shadowOf(app.activity).getNextStartedActivity().getDataString());
        choose(R.id.menuQuit);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void errorScreenShowsTheCodeSubmitsAndQuits() {
        // The code contains a space and an ampersand, so its encoding can be checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorDlgActivity.class).putExtra("errcodestr", "E 42&x");
        ErrorDlgActivity screen = Robolectric.buildActivity(ErrorDlgActivity.class, intent).setup().get();
        assertEquals("Error Code:\nE 42&x", ((TextView) screen.findViewById(R.id.txtErrCode)).getText().toString());
        screen.findViewById(R.id.buttonSubmit).performClick();
        // In the submitted address the code is form-encoded, the space becoming + and & becoming
        // %26, and the screen finishes.
        assertEquals("http://app.example/error.html?ref=app&error=E+42%26x", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
        // A new screen is built because the first has finished; Quit finishes it without starting
        // anything.
        screen = Robolectric.buildActivity(ErrorDlgActivity.class, intent).setup().get();
        screen.findViewById(R.id.buttonQuit).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void stopSavesWhatTheNextStartRestores() {
        app = TunerApp.start();
        app.activity.setReferenceFreq(442);
        // By the rule seen on the main screen, where progress minus 80 gives the threshold, 35
        // gives -45 dB.
        app.activity.audioLevelSeekBar.setProgress(35); // -45 dB
        AppSettings.zoomModeTune = 3;
        AppSettings.protocolOrder = 1;
        AppSettings.protocolOverlayInharmonicity = 1;
        MainActivity.protocolDatabase.add(new OverlayProtocol());
        MainActivity.temperament.customTemperaments.add(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        MainActivity.temperament.customNames.add("Mine");
        app.activity.pageFragment.selectPage(2);
        app.controller.pause().stop().destroy();
        // The saved page is 4, not the 2 selected before stopping.
        assertEquals(4, app.activity.getSharedPreferences("HarmonicTuner.cfg", 0).getInt("screenPage", -1));

        // Overwrites the statics, so the values asserted below can only come from what the stop
        // saved.
        AppSettings.temperament.referencePitch = 440;
        AppSettings.rmsDbThreshold = -50;
        AppSettings.zoomModeTune = 2;
        AppSettings.protocolOrder = 0;
        AppSettings.protocolOverlayInharmonicity = 0;
        app = TunerApp.start();
        assertEquals(442.0, AppSettings.temperament.referencePitch, 0.01);
        assertEquals(-45.0, AppSettings.rmsDbThreshold, 0.01);
        assertEquals(3, AppSettings.zoomModeTune);
        assertEquals(1, AppSettings.protocolOrder);
        assertEquals(1, AppSettings.protocolOverlayInharmonicity);
        assertEquals(1, MainActivity.protocolDatabase.size());
        assertTrue(MainActivity.temperament.allNames.contains("Mine"));
        assertEquals(4, app.activity.pageFragment.getCurrentIndex());
        // Resets the statics shared with later tests to the values they had before the test
        // changed them.
        AppSettings.zoomModeTune = 2;
        AppSettings.protocolOrder = 0;
        AppSettings.protocolOverlayInharmonicity = 0;
    }
}
