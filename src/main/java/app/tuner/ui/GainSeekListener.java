/*
 * Turns the audio level slider position into the decibel threshold stored in shared AppSettings.
 * It caps that threshold below -10 and refreshes the activity's level display after every change.
 */
package app.tuner.ui;

import android.widget.SeekBar;

import de.prinelio.harmonictuner.MainActivity;

public class GainSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public GainSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        double new_thresh = MainActivity.diffAsDouble(activity, progress, 80.0);
        // At -10 or above, the threshold is pinned to -10 and the slider is moved back to the
        // matching position.
        if (new_thresh < -10.0) {
            AppSettings.rmsDbThreshold = new_thresh;
        } else {
            AppSettings.rmsDbThreshold = -10.0;
            activity.audioLevelSeekBar.setProgress(activity.toSeekProgress(-10.0, 80.0));
        }

        // Runs in both branches, so the display always shows the stored threshold.
        activity.updateLevelDisplay();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
