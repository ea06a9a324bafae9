/*
 * Draws one decibel bar per harmonic from each tuner state, using the bars and fade filters built
 * by the parent class. With isAvailable() true, only two bars are created and any later harmonic
 * reads -100 dB.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.MainActivity;

public class LevelBarsPanel extends LevelBarsPage {
    public LevelBarsPanel(MainActivity activity, Activity fragment,
                          ViewGroup parentView, int[] layoutIds) {

        super(activity, fragment, parentView, layoutIds);

        int nHarms = !isAvailable() ? AppSettings.nHarms : 2;
        createLevelBars(rootView, nHarms);
    }

    @Override
    public void onDataChanged(TunerState data) {
        this.data = data;
        super.onDataChanged(data);
        for (int h = 0; h < AppSettings.nHarms; h++) {
            // Indices past the bars actually created are skipped.
            if (this.levelBars == null || h >= this.levelBars.size()) {
                continue;
            }
            if (isAvailable() && h >= 2) {
                this.levelBars.get(h).setDb(-100.0);
                // The fade filter still follows the measured level even while the bar is held at
                // -100 dB.
                fadeFilters.get(h).setInvisible(data.harmonicLevelsDb[h] >= -100.0);
            } else if (h < AppSettings.nHarms) {
                this.levelBars.get(h).setDb(data.harmonicLevelsDb[h]);
                fadeFilters.get(h).setInvisible(data.harmonicLevelsDb[h] >= -100.0);
            } else {
                this.levelBars.get(h).setDb(-100.0);
                fadeFilters.get(h).setInvisible(data.harmonicLevelsDb[h] >= -100.0);
            }
        }
    }
}
