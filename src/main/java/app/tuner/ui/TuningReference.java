/*
 * Keeps the reference pitch in static fields shared by all instances: an absolute frequency, split
 * into a whole-semitone shift and a leftover cents deviation, both measured from 440 Hz.
 * updateFromFrequency derives shift and cents from the frequency, clamps them, and then recomputes
 * the frequency. updateFromCents only rebuilds the frequency. updateTemperament checks the current
 * temperament selection and shows a toast when it is out of range.
 */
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
    public static double semitoneShift;
    public static double temperamentRatio;
    public static double baseCents;
    public static int keyIndex;
    public static int temperamentIndex;
    public Context context;
    public Callback callback;

    public TuningReference(Context ctx, Callback cb) {
        this.context = ctx;
        this.callback = cb;
    }

    public boolean updateTemperament() {
        boolean ok = TemperamentLibrary.isWithinLimits(MainActivity.temperament.temperamentCentsAt(temperamentIndex, keyIndex, temperamentRatio));
        if (!ok) {
            Toast.makeText(this.context, "Error: Temperament is out of range.", Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    public final void updateFromFrequency() {
        /* round to one decimal place */
        frequency = Math.round(frequency * 10) / 10.0;

        cents = MathUtil.ratioToCents(frequency / 440.0d);
        semitoneShift = Math.round(cents / 100.0d);

        /* keep only the deviation from the nearest semitone */
        cents -= Math.round(cents / 100.0d) * 100.0d;

        // Shifts beyond ±5 semitones are pinned to ±5 with ±49.9 cents, which bounds the reference
        // to about 5.5 semitones either side of 440 Hz.
        if (semitoneShift > 5.0d) {
            semitoneShift = 5.0d;
            cents = 49.9d;
        }
        if (semitoneShift < -5.0d) {
            semitoneShift = -5.0d;
            cents = -49.9d;
        }
        // Rebuilds frequency so it matches any clamped values.
        updateFromCents();
    }

    public final void updateFromCents() {
        frequency = MathUtil.centsToRatio(semitoneShift * 100.0d + cents) * 440.0d;
    }
}
