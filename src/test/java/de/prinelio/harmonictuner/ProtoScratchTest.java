package de.prinelio.harmonictuner;

import static org.junit.Assert.*;

import android.widget.TextView;
import app.tuner.ui.*;
import de.prinelio.harmonictuner.free.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoScratchTest {
    @Test
    public void explore() {
        Tone tone = Tone.install(440.0);
        TunerApp app = TunerApp.start().run(0.5);
        app.activity.pageFragment.selectPage(7);
        app.run(0.3);
        Page page = app.activity.pageFragment.pages.get(7);
        System.out.println("page: " + page + " unlocked " + Arrays.toString(app.activity.pageFragment.pageUnlocked));
        for (int i = 0; i < 10; i++) {
            app.run(0.5);
            TunerState d = TunerAudioDsp.tunerData;
            System.out.println("t=" + i + " note " + d.signalStrength + " ct " + d.centsOffset + " notes " + Arrays.toString(d.levelHistory) + " cents " + Arrays.toString(d.phaseSpectrum)
                + " ct: " + ((TextView) page.rootView.findViewById(R.id.noteCtTextView)).getText()
                + " | " + ((TextView) page.rootView.findViewById(R.id.protocolAvgCt)).getText()
                + " | " + ((TextView) page.rootView.findViewById(R.id.protocolStretchCt)).getText()
                + " | " + ((TextView) page.rootView.findViewById(R.id.noteInharmTextView)).getText());
            if (i == 4) tone.play(261.63 * Math.pow(2, 5 / 1200.0));
        }
        System.out.println("unlocked " + Arrays.toString(app.activity.pageFragment.pageUnlocked));
    }
}
