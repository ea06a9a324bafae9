/*
 * Shows one detune bar with a fade filter for each harmonic and updates them from every tuner
 * state. The constructor inflates the bars into the harmonics container. When isAvailable() is
 * true, only two bars are built and later harmonics are shown as zero.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.DetuneBarView;
import de.prinelio.harmonictuner.FadeFilterView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

public class DetuneBarsPanel extends SimplePage {
    public ArrayList<DetuneBarView> detuneBars;
    public ArrayList<FadeFilterView> fadeFilters;

    public DetuneBarsPanel(MainActivity activity, Activity fragment,
                           ViewGroup parentView, int[] layoutIds) {

        super(activity, fragment, parentView, layoutIds);

        LayoutInflater inflater = fragment.getLayoutInflater();
        ViewGroup hbLayout = rootView.findViewById(R.id.harmsDetuneBars);
        detuneBars = new ArrayList<>(0);
        fadeFilters = new ArrayList<>(0);

        int nHarms = !isAvailable() ? AppSettings.nHarms : 2;
        for (int h = 0; h < nHarms; h++) {
            View detuneBarFrame = inflater.inflate(R.layout.detunebar_layout, null);
            DetuneBarView detuneBar = detuneBarFrame.findViewById(R.id.detuneBarH);
            detuneBar.setDetune(0.001, 0.001, 0.0);
            // Harmonics are numbered from 1, while the list index h starts at 0.
            detuneBar.setHarm(h + 1);
            detuneBars.add(detuneBar);
            FadeFilterView fadeFilter = detuneBarFrame.findViewById(R.id.fadeFilter);
            fadeFilter.setInvisible(false);
            fadeFilters.add(fadeFilter);
            // The frame is inflated without a parent, so it is attached here at position h with
            // full-size layout params.
            hbLayout.addView(detuneBarFrame, h, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onDataChanged(TunerState data) {
        double centsOffset;

        this.data = data;
        super.onDataChanged(data);
        // The loop runs up to AppSettings.nHarms but skips any index beyond the bars actually
        // built, which matters when only two exist.
        for (int h = 0; h < AppSettings.nHarms; h++) {
            if (this.fadeFilters == null) {
                continue;
            }
            if (this.detuneBars == null || h >= this.detuneBars.size()) {
                continue;
            }

            // With relative harmonics, each bar gets no shared offset; otherwise it gets the
            // note's overall cents offset.
            centsOffset = AppSettings.relativeHarmonics ? 0.0 : data.centsOffset;
            // When isAvailable() is true, the third harmonic and above are held at zero detune and
            // a level of -100 dB.
            if (isAvailable() && h >= 2) {
                this.detuneBars.get(h).setDetune(0, 0, 0);
                this.fadeFilters.get(h).setLevel(-100.0);
            } else if (h < AppSettings.nHarms) {
                this.detuneBars.get(h).setDetune(data.strobeValues[h], centsOffset, data.harmonicInharmonicity[h]);
                // A strobe value of exactly 0.0 counts as no reading for that harmonic, so its
                // level is left unset.
                if (data.strobeValues[h] != 0.0) {
                    this.fadeFilters.get(h).setLevel(data.harmonicLevelsDb[h]);
                } else {
                    this.fadeFilters.get(h).setInvisible(false);
                }
            } else {
                this.detuneBars.get(h).setDetune(0, 0, 0);
                this.fadeFilters.get(h).setLevel(-100.0);
            }
        }
    }
}
