/*
 * Passes reference pitch, stretch, extra cents and a level threshold to TunerAudioDsp, and reports
 * success as a boolean.
 */
package app.tuner.ui;

import de.prinelio.harmonictuner.TunerAudioDsp;

public class TunerDspBridge {

    public static boolean setFrequency(double referencePitch, double stretch, double extraCents) {
        // Because && short-circuits, extra cents are sent only when the pitch and stretch call
        // returns true.
        return TunerAudioDsp.setValDouble2(13, referencePitch, stretch) && TunerAudioDsp.setValDouble(69, extraCents);
    }

    public static boolean setLevelThreshold(double thresholdDb) {
        return TunerAudioDsp.setValDouble(14, thresholdDb);
    }
}
