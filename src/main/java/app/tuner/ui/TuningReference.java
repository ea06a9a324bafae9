package app.tuner.ui;

import android.content.Context;
import android.widget.Toast;

import de.prinelio.harmonictuner.MainActivity;
import app.util.MathUtil;

public class TuningReference implements TuningReferenceDialog.DialogHost {

    public interface Callback {
    }

    public static double frequency;
    public static double cents;
    public static double octave;
    public static double stretch;
    public static double detune;
    public static int keyIndex;
    public static int temperamentIndex;
    public Context context;
    public Callback callback;

    public TuningReference(Context ctx, Callback cb) {
        this.context = ctx;
        this.callback = cb;
    }

    public boolean updateTemperament() {
        boolean ok = TemperamentLibrary.isWithinLimits(MainActivity.temperament.temperamentCentsAt(temperamentIndex, keyIndex, stretch));
        if (!ok) {
            Toast.makeText(this.context, "Error: Temperament is out of range.", 0).show();
        }
        return ok;
    }

    public final void updateFromFrequency() {
        /* round to one decimal place */
        frequency = ((double) Math.round(frequency * 10)) / 10.0;

        cents = MathUtil.ratioToCents(frequency / 440.0d);
        octave = (double) Math.round(cents / 100.0d);

        /* keep only the deviation from the nearest semitone */
        cents -= ((double) Math.round(cents / 100.0d)) * 100.0d;

        if (octave > 5.0d) {
            octave = 5.0d;
            cents = 49.9d;
        }
        if (octave < -5.0d) {
            octave = -5.0d;
            cents = -49.9d;
        }
        updateFromCents();
    }

    public final void updateFromCents() {
        frequency = MathUtil.centsToRatio(octave * 100.0d + cents) * 440.0d;
    }
}
