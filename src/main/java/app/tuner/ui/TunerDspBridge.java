package app.tuner.ui;

import de.prinelio.harmonictuner.TunerAudioDsp;

public class TunerDspBridge {

    public static boolean setFrequency(double firstValue, double secondValue, double extraValue) {
        return TunerAudioDsp.setValDouble2(13, firstValue, secondValue) && TunerAudioDsp.setValDouble(69, extraValue);
    }

    public static boolean setParam(double value) {
        return TunerAudioDsp.setValDouble(14, value);
    }
}
