/*
 * Drives the strobe display: a StrobeView and its text view for several harmonics, plus the cent
 * offset of the current note. When isAvailable() is false, each harmonic gets its own strobe value
 * and level. Otherwise the whole arrays are handed over at once. The harmonic count is fixed in
 * the constructor, so a change to nHarmsStrobe only applies to new pages.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.MathUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.StrobeView;
import de.prinelio.harmonictuner.StrobeViewText;
import de.prinelio.harmonictuner.free.R;

public class StrobePage extends SimplePage {
	public TextView noteCtText;
	public int harmonicCount = 4;
	public StrobeView strobe;
	public StrobeViewText strobeText;

	public StrobePage(MainActivity activity, Activity context, ViewGroup pager, int[] pageIds) {
		super(activity, context, pager, pageIds);
		// Two harmonics when isAvailable() holds, otherwise nHarmsStrobe.
		harmonicCount = (!isAvailable()?AppSettings.nHarmsStrobe:2);
		strobe = (StrobeView) rootView.findViewById(R.id.strobeView);
		strobeText = (StrobeViewText) rootView.findViewById(R.id.strobeViewText);
			noteCtText = ((TextView) rootView.findViewById(R.id.noteCtTextView));
		if (strobe != null) strobe.setNHarms(harmonicCount);
		if (strobeText != null) strobeText.setNHarms(harmonicCount);
	}

	@Override public void onDataChanged(TunerState analysis) {
		super.onDataChanged(analysis);
		if (strobeText != null) strobeText.invalidate();
		// Note 0 leaves the cent text unchanged.
		if (noteCtText != null && analysis.note!=0) {
			noteCtText.setText(MathUtil.formatNumber( analysis.centsOffset,1.0) + " c");
			// In tune inverts the text colours, e.g. with a threshold of 1.0 an offset of -0.8 c
			// counts as in tune.
			boolean inTune = (Math.abs(analysis.centsOffset) <= AppSettings.inTuneThreshold);
			noteCtText.setTextColor(inTune?bgColor:fgColor);
			noteCtText.setBackgroundColor(inTune?fgColor:bgColor);
		}
		if (!isAvailable()) {
			// Harmonics are limited to both harmonicCount and nHarmsStrobe.
			for (int index = 0; index < harmonicCount; index++) {
				if (index < AppSettings.nHarmsStrobe) {
				if ((isAvailable()&&(index >= 2))||(index >= AppSettings.nHarmsStrobe)) {
					if (strobe != null) strobe.updateHarmonic(index, 0.0, analysis.centsOffset, -100.0); 
						if (strobeText != null) {
							strobeText.setValue(index, 0.0, analysis.centsOffset);
							// The text view is redrawn once, after its last harmonic is set.
							if (index == strobeText.harmonicCount - 1)
								strobeText.invalidate();
						}
				} 
				else 
					{
					// Each harmonic's own strobe value and level in dB are passed on.
					if (strobe != null) strobe.updateHarmonic(index, analysis.strobeValues[index], analysis.centsOffset, analysis.harmonicLevelsDb[index]);
					if (strobeText != null) {
						strobeText.setValue(index, analysis.strobeValues[index], analysis.centsOffset);
						if (index == strobeText.harmonicCount - 1)
							strobeText.invalidate();
						}
					}
				}
			}
		}
		else {
				// Only the strobe null check guards this branch; strobeText is used inside it too.
				if (strobe != null) {
					strobe.setValues(analysis.strobeValues, analysis.centsOffset, analysis.harmonicLevelsDb);
					strobeText.setValues(analysis.strobeValues, analysis.centsOffset);
				}
		}
	}






}
