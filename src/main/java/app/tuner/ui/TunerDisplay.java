/*
 * Tuner page that turns each TunerState update into a display. It picks the current deviation in
 * cents by reference mode, converts it to hertz, and feeds the histograms, protocol chart, strobe,
 * labels and key and temperament suggestion. Buttons restart analysis, open the
 * overlay-temperament menu, switch to temperament 0 or apply the suggestion. The overlay choice
 * lives in AppSettings, with its cents fetched from TunerAudioDsp, and onDataChanged reapplies it
 * on every update. refresh sends the activity a reference frequency built from TunerState's static
 * reference cents.
 */
package app.tuner.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.MathUtil;
import app.tuner.chart.ChartStyle;
import de.prinelio.harmonictuner.CtHistogramView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.NoteHistogramView;
import de.prinelio.harmonictuner.ProtocolChartView;
import de.prinelio.harmonictuner.StrobeViewText;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

public class TunerDisplay extends Page {
    public PlotState harmonicSeries = new PlotState();
    public PlotState fundamentalSeries = new PlotState();
    /**
     * Passed to setValues with the measured pitch-class cents, while fundamentalSeries styles the
     * working set's overlay series that is added after it.
     */
    public PlotState referenceSeries = new PlotState();
    public double currentHz;
    public double currentCt;
    public NoteHistogramView noteHistogram;
    public CtHistogramView ctHistogram;
    public ProtocolChartView protocolChart;
    public TextView ctText;
    public TextView hzText;
    public StrobeViewText strobeText;
    public TextView keyText;
    public TextView suggestedTempText;

    /**
     * Any view may be missing from the layout, so each one looked up here is null-checked both
     * here and on every update.
     */
    public TunerDisplay(final MainActivity activity, Activity tmpActivity, ViewGroup parent, int[] children) {
        super(activity,tmpActivity,parent,children);
        harmonicSeries.params = new ChartStyle(10, 0.0, 1.0, 0.6, 0.6, 0.82, 0.82);
        harmonicSeries.mode = 0;
        fundamentalSeries.params = new ChartStyle(3, 0.0, 1.0, 0.6, 0.6, 0.9, 0.9);
        fundamentalSeries.mode = 0;
        referenceSeries.params = new ChartStyle(3, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0);
        referenceSeries.mode = 0;

        protocolChart = (ProtocolChartView) rootView.findViewById(R.id.protocolChartView);
        ctText = (TextView) rootView.findViewById(R.id.textCt);
        hzText = (TextView) rootView.findViewById(R.id.textHz);
        keyText = (TextView) rootView.findViewById(R.id.textKey);
        suggestedTempText = (TextView) rootView.findViewById(R.id.textSuggestedTemperature);

        strobeText = (StrobeViewText) rootView.findViewById(R.id.strobeViewText);
        if (strobeText != null)
            strobeText.setNHarms(12);

        ctHistogram = (CtHistogramView) rootView.findViewById(R.id.ctHist);
        noteHistogram = (NoteHistogramView) rootView.findViewById(R.id.noteHist);

        TextView restartButton = (TextView) rootView.findViewById(R.id.textButtonRestart);
        if (restartButton != null)
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Command 80 is sent to the audio engine first, and then the activity redraws
                    // the tuner display.
                    TunerAudioDsp.triggerCommand(80);
                    TunerDisplay.this.activity.updateTunerDisplay();
                }
            });

        TextView overlayTempButton = (TextView) rootView.findViewById(R.id.textButtonOverlayTemp);
        if (overlayTempButton != null)
            overlayTempButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted to a new Handler on this thread's looper, so the menu is built after
                    // this click callback has returned.
                    new Handler().post(new ShowPageMenu(TunerDisplay.this, v));
                }
            });

        TextView tempEqualButton = (TextView) rootView.findViewById(R.id.textButtonTempEqual);
        if (tempEqualButton != null)
            tempEqualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TunerDisplay.this.activity.setTemperament(0, 1.0, 0);
                }
            });

        TextView suggestedTempView = (TextView) rootView.findViewById(R.id.textSuggestedTemperature);
        if (suggestedTempView != null)
            suggestedTempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing while the page is restricted. Otherwise it applies the
                    // activity's suggested temperament and key at ratio 1.0.
                    if (isRestricted()) return;
                    MainActivity mainActivity = TunerDisplay.this.activity;
                    mainActivity.setTemperament(mainActivity.suggestedTemperament, 1.0, mainActivity.suggestedKey);
                }
            });

        if (protocolChart != null)
            protocolChart.setZoomCt(AppSettings.zoomModeTemphist);
    }

    /**
     * Stores the update, derives currentCt and currentHz, and fills the detail views only when
     * isAvailable() is false. It ends by reapplying the overlay temperament.
     */
    @Override
    public void onDataChanged(TunerState data) {
        this.data = data;
        double temperamentPitch = AppSettings.temperament.referencePitch;
        MathUtil.centsToFrequency(data.centsDeviation, temperamentPitch);
        // Mode 0 and any unknown mode take the weighted mean of the pitch-class deviations. Mode 1
        // uses index 9 and mode 2 index 0, the same modes refresh maps to refCentsA and refCentsC.
        switch (AppSettings.temperamentRefMode) {
            case 0:
                currentCt = MathUtil.weightedMean(data.pitchClassCents, data.pitchClassWeights);
                break;
            case 1:
                currentCt = data.pitchClassCents[9];
                break;
            case 2:
                currentCt = data.pitchClassCents[0];
                break;
            default:
                currentCt = MathUtil.weightedMean(data.pitchClassCents, data.pitchClassWeights);
        }
        // The chosen cents are converted to hertz against the temperament's reference pitch.
        currentHz = MathUtil.centsToFrequency(currentCt, temperamentPitch);
        if (noteHistogram != null)
            noteHistogram.setHistdata(this.data.noteLevels);
        if (!isAvailable()) {
            if (ctHistogram != null)
                ctHistogram.setHistdata(this.data.noteHistograms);

            if (protocolChart != null) {
                // One x position for each of the twelve pitch-class steps, plotted against the
                // measured deviations.
                double[] stepCents = new double[]{0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0};
                protocolChart.setValues(stepCents, this.data.pitchClassCents, referenceSeries, -1);
                protocolChart.addSeries(MainActivity.temperament.workingSet.stretchOverlay, MainActivity.temperament.workingSet.ratioOverlay, 0, fundamentalSeries);
                // Dots are laid out only after both series are set, so the layout covers both.
                protocolChart.layoutDots();
            }

            if (ctText != null) {
                // Rounded to whole cents, so 3.6 shows as "4 c" and -2.5 as "-2 c".
                ctText.setText(new StringBuilder().append((int) Math.round(currentCt)).append(" c").toString());
            }

            if (hzText != null) {
                hzText.setText("" + MathUtil.formatNumber(currentHz, 1.0) + " Hz");
            }

            if (strobeText != null)
                strobeText.setValues(this.data.pitchClassCents, 0.00001);

            String[] keyNames = activity.getResources().getStringArray(R.array.keynamesShort);
            String[] keySignatures = activity.getResources().getStringArray(R.array.keysignatures);
            // Only keyNames' length is checked, so keySignatures must be at least as long for the
            // same index to be valid.
            if (this.data.key >= 0 && this.data.key < keyNames.length && keyText != null) {
                MathUtil.highlightText(keyText, this.data.keyChangeTime, 3.0, accentColor, fgColor);
                keyText.setText(keyNames[this.data.key] + "\n" + keySignatures[this.data.key]);
            }
            // An even blend of the foreground and highlight colours, used as one end of the
            // suggestion's highlight.
            int highlightColor2 = MathUtil.blendColors(fgColor, highlightColor, 0.5);
            if (suggestedTempText != null) {
                MathUtil.highlightText(suggestedTempText, this.data.lastUpdateTime, 3.0, highlightColor2, highlightColor);
                // The suggestion shows when it differs from the current temperament or key, or
                // when the current temperament is applied at a ratio below 1.0. Otherwise the
                // label is cleared.
                if (this.data.suggestedTemperament != AppSettings.temperament.temperamentIndex
                        || this.data.suggestedRoot != AppSettings.temperament.keyIndex
                        || AppSettings.temperament.temperamentRatio < 1.0) {
                    suggestedTempText.setText("" + activity.getString(R.string.labTempSuggestionPrefix) + " " + MainActivity.temperament.getLabel(this.data.suggestedTemperament, this.data.suggestedRoot));
                } else {
                    suggestedTempText.setText("");
                }
            }
        }
        // Runs on every update, so the detected overlay (-1) is fetched again from the engine each
        // time.
        setOverlayTemperament(AppSettings.overlayTemperament);
    }

    /**
     * Reads the overlay cents for the current setting before the engine is reset, then sends
     * command 39.
     */
    @Override
    public void resetAudio() {
        super.resetAudio();
        AppSettings.overlayCents = TunerAudioDsp.getArrayDoubleIdx(81, AppSettings.overlayTemperament);
        TunerAudioDsp.reset();
        TunerAudioDsp.triggerCommand(39);
    }

    /**
     * Stores the selection and resolves its cents. Any value of -2 or lower gives an empty array,
     * and -1 reads array 81 whole. An index below the temperament count reads entry index of array
     * 81, and anything above gives an empty array. For example, with 5 temperaments, 4 fetches
     * entry 4 while 5 gives no overlay.
     */
    public void setOverlayTemperament(int number) {
        AppSettings.overlayTemperament = number;
        if (number <= -2) {
            AppSettings.overlayCents = new double[0];
        } else if (number == -1) {
            AppSettings.overlayCents = TunerAudioDsp.getArrayDouble(81);
        } else {
            if (number >= MainActivity.temperament.allTemperaments.size()) {
                AppSettings.overlayCents = new double[0];
            } else {
                AppSettings.overlayCents = TunerAudioDsp.getArrayDoubleIdx(81, AppSettings.overlayTemperament);
            }
        }

        // The histogram is updated under the same isAvailable() condition as onDataChanged.
        if (!isAvailable()) {
            if (ctHistogram != null)
                ctHistogram.setOverlayData(AppSettings.overlayCents);
        }
    }

    /**
     * When not restricted, converts the static reference cents that match the reference mode
     * (mean, A, C, or refCentsDeviation for any other mode) to a frequency and sets it on the
     * activity.
     */
    @Override
    public void refresh() {
        if (!isRestricted())
            switch (AppSettings.temperamentRefMode) {
                case 0:
                    activity.setReferenceFreq(MathUtil.centsToFrequency(TunerState.refCentsMean, AppSettings.temperament.referencePitch));
                    break;
                case 1:
                    activity.setReferenceFreq(MathUtil.centsToFrequency(TunerState.refCentsA, AppSettings.temperament.referencePitch));
                    break;
                case 2:
                    activity.setReferenceFreq(MathUtil.centsToFrequency(TunerState.refCentsC, AppSettings.temperament.referencePitch));
                    break;
                default:
                    activity.setReferenceFreq(MathUtil.centsToFrequency(TunerState.refCentsDeviation, AppSettings.temperament.referencePitch));
            }
    }

}
