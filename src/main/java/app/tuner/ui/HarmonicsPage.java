/*
 * Shows decay measurements from a TunerState on up to four views: per-harmonic levels and derived
 * decay times on two strobe text views, the overall decay rate on a level bar, and per-harmonic
 * level histories as curves in a plot. The constructor looks the views up in rootView and
 * configures them. onDataChanged stores the state, lets the superclass update first, then fills
 * each view it found. Curve series are replaced only while isAvailable() is false, and resetAudio
 * resets the DSP only in that same case.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.CurvePlotView;
import de.prinelio.harmonictuner.LevelBarView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.NoteTextView;
import de.prinelio.harmonictuner.StrobeViewText;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;
import app.util.MathUtil;
import app.tuner.chart.ChartStyle;

public class HarmonicsPage extends SimplePage {

    public LevelBarView dbpsBar;
    public StrobeViewText strobeMain;
    public StrobeViewText strobeSecondary;
    public CurvePlotView curvePlot;
    /**
     * Handed to curvePlot as its palette in the constructor, so changing this object affects how
     * the plot is drawn.
     */
    public ChartStyle model = new ChartStyle(4, 0.089, 0.0, 0.9, 0.6, 0.99, 0.55);

    public HarmonicsPage(MainActivity mainActivity, Activity act, ViewGroup vg, int[] drawingMap) {
        super(mainActivity, act, vg, drawingMap);
        this.curvePlot = (CurvePlotView) this.rootView.findViewById(R.id.curvePlotView);
        this.curvePlot.strokeScale = 1.0;
        this.curvePlot.palette = this.model;
        this.dbpsBar = (LevelBarView) this.rootView.findViewById(R.id.dbpsBar);
        this.strobeMain = (StrobeViewText) this.rootView.findViewById(R.id.strobeViewText);
        this.strobeSecondary = (StrobeViewText) this.rootView.findViewById(R.id.strobeViewText2);
        if (this.strobeMain != null) {
            this.strobeMain.setNSignDigits(2);
        }
        // Decay times above 100 are stored as 101 in onDataChanged, just past this limit.
        if (this.strobeMain != null) {
            this.strobeMain.setInfLimit(100.0d);
        }
        if (this.strobeSecondary != null) {
            this.strobeSecondary.setNSignDigits(2);
        }
    }

    @Override
    public void resetAudio() {
        super.resetAudio();
        if (!isAvailable()) {
            activity.setAnimationDuration(AppSettings.decayTuningPeriod);
            TunerAudioDsp.reset();
        }
    }

    @Override
    public void onDataChanged(TunerState tunerState) {
        int i;
        // Assigned before the superclass call, so this.data already holds the new state while
        // super.onDataChanged runs.
        this.data = tunerState;
        super.onDataChanged(tunerState);
        NoteTextView noteText = this.noteText;
        if (noteText != null) {
            noteText.setNote(this.data.decayNote);
        }
        double start = 0.0d;
        if (this.strobeMain != null) {
            this.strobeMain.setNHarms(AppSettings.nHarmsDecayGraphs);
            this.strobeSecondary.setNHarms(AppSettings.nHarmsDecayGraphs);
            double[] levels = new double[tunerState.decayRates.length];
            double[] decayTimes = new double[tunerState.decayRates.length];
            for (i = 0; i < AppSettings.nHarmsDecayGraphs; i++) {
                double decay;
                double shownDecay;
                // Rates at or below -100 are shown as a level of 0.
                levels[i] = tunerState.decayRates[i] <= -100.0d ? 0.0d : tunerState.decayRates[i];
                // Decay time is -60 divided by the rate; the tiny offset keeps a rate of 0 from
                // dividing by zero. Example: rate -20 gives about 3.0, and rate 0 gives about 6e7,
                // which is capped to 101 below.
                decay = -60.0d / (tunerState.decayRates[i] - 1e-06);
                if (decay > 100.0d) {
                    decay = 101.0d;
                }
                // This test is strict, unlike the level test above: a rate of exactly -100 still
                // shows a decay time of 0.6.
                if (tunerState.decayRates[i] < -100.0d) {
                    shownDecay = 0.0d;
                } else {
                    shownDecay = decay;
                }
                decayTimes[i] = shownDecay;
            }
            this.strobeSecondary.centsOffset = 0.001d;
            // Copies harmonicCount entries, so that count must not exceed decayRates.length.
            System.arraycopy(levels, 0, this.strobeSecondary.values, 0, this.strobeSecondary.harmonicCount);
            this.strobeSecondary.invalidate();
            this.strobeMain.centsOffset = 0.0d;
            System.arraycopy(decayTimes, 0, this.strobeMain.values, 0, this.strobeMain.harmonicCount);
            this.strobeMain.invalidate();
        }
        if (this.dbpsBar != null) {
            this.dbpsBar.setDb(this.data.decayRate);
        }
        if (this.curvePlot != null) {
            // The curve window starts at the first decay timestamp, or at 0 when there are none.
            if (!(this.data.decayTimes == null || this.data.decayTimes.length <= 0)) {
                start = this.data.decayTimes[0];
            }

            double offs = start;
            // Shared scale with x from 0 to 5 (grid every 1) and y from -101 to 1 (grid every 10).
            Quad sclRange = new Quad(0.0d, 5.0d, -101.0d, 1.0d);
            this.curvePlot.xGridValues = MathUtil.gridSteps(sclRange.xMin, sclRange.xMax, 1.0d);
            this.curvePlot.yGridValues = MathUtil.gridSteps(sclRange.yMin, sclRange.yMax, 10.0d);
            this.curvePlot.scale = sclRange;
            this.curvePlot.updateMarkers();
            this.curvePlot.setNColors(AppSettings.nHarmsDecayGraphs);
            for (i = 0; i < AppSettings.nHarmsDecayGraphs; i++) {
                if (i < this.data.historyLevels.size()) {
                    if (!isAvailable()) {
                        CurvePlotView plot = this.curvePlot;
                        double[] times = this.data.decayTimes;
                        double[] history = this.data.historyLevels.get(i);
                        // Each curve gets its own window of the same 5-unit width, starting at the
                        // first timestamp.
                        Quad curveRange = new Quad(offs, offs + 5.0d, -101.0d, 2.0d);
                        // grow the curve lists so that index i exists
                        int size = plot.ySeries.size();
                        // Adds i + 1 - size placeholder entries to all three lists at once.
                        // Example: with size 1 and i = 3, three entries are added, so indices 1 to
                        // 3 exist before set() is called.
                        for (int k = 0; k < i + 1 - size; k++) {
                            plot.ySeries.add(new double[0]);
                            plot.xSeries.add(new double[0]);
                            plot.scales.add(new Quad());
                        }
                        plot.ySeries.set(i, history);
                        plot.xSeries.set(i, times);
                        plot.scales.set(i, curveRange);
                    }
                }
            }
            // Paths are rebuilt only after every series and scale has been set.
            this.curvePlot.rebuildPaths();
            this.curvePlot.invalidate();
        }
    }
}
