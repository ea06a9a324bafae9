package de.prinelio.harmonictuner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.tuner.ui.SimplePage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ScratchMainTest {
    @Test
    public void debug() {
        ShadowChoreographer.setPaused(true);
        Tone tone = Tone.install(523.25);
        TunerApp app = TunerApp.start();
        app.activity.setFRef440(null);
        app.activity.showFRefDialog(null);
        System.out.println("DBG queue idle? " + shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG dialog " + ShadowDialog.getLatestDialog());
        app.activity.showMenuTempSelect(app.activity.fRefButton);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG popup " + ShadowPopupMenu.getLatestPopupMenu());
        for (int i = 0; i < 6; i++) {
            app.run(0.5);
            System.out.println("DBG note " + TunerAudioDsp.tunerData.signalStrength + " shown " + ((SimplePage) app.activity.pageFragment.pages.get(4)).noteText.noteIndex);
        }
        app.controller.pause().stop().destroy();
    }
}
