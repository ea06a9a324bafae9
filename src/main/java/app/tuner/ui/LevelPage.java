/*
 * Shows, for each harmonic, the decay rate of the current note as a level bar and fade filter,
 * plus one overall decay rate in dbpsBar. Each onDataChanged call stores the TunerState, lets the
 * superclass update, then writes one value per harmonic. Bars past index 1 are blanked when
 * isAvailable() holds. The constructor builds the bars and puts them all in the decayInDb display
 * mode. resetAudio restarts the level measurement in TunerAudioDsp.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;

import app.util.MathUtil;
import de.prinelio.harmonictuner.LevelBarView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

/** Controller for the amplitude meter page. */
public class LevelPage extends LevelBarsPage {
	public LevelBarView dbpsBar;

	// ========================= LEVEL PAGE ========================= //

	@Override public void onDataChanged(TunerState analysis) {
		data = analysis;
		super.onDataChanged(analysis);
		if (noteText != null)  noteText.setNote(data.decayNote);
		// Loudest smoothed harmonic level, used as the 0 dB reference for the relative values
		// below.
		final double maxLevel = MathUtil.maxValue(data.levelsDbSmoothed);
		for (int h = 0; h < AppSettings.nHarmsDecay; h++) {
			if ((levelBars != null) && (h < levelBars.size())) {
			// When isAvailable() holds, harmonics from index 2 on get a -100 dB bar and a hidden
			// fade filter.
			if ((isAvailable()&&(h >= 2))||(h >= AppSettings.nHarmsDecay)) {
					levelBars.get(h).setDb(-100.0d);
					fadeFilters.get(h).setInvisible(true);
			} else {
					if (AppSettings.decayShowDb0) {
						// The relative level is the harmonic level minus the loudest one, e.g. -26
						// - (-20) = -6 dB. If even the loudest is at -80 dB or below, -200 is
						// passed instead.
						levelBars.get(h).setDbRelative(data.decayRates[h],(maxLevel > -80)?data.levelsDbSmoothed[h] - maxLevel:-200);
					}
					else {
						levelBars.get(h).setDb(data.decayRates[h]);
					}
					// A decay rate at or above -100 sets the fade filter to the relative level;
					// lower rates only call setInvisible(false).
					if ((data.decayRates[h] >= -100.)) {
						fadeFilters.get(h).setLevel((maxLevel > -80) ? data.levelsDbSmoothed[h] - maxLevel : -200);
					} else{
						fadeFilters.get(h).setInvisible(false);
					}
			} }
		}
		if (dbpsBar!=null)	dbpsBar.setDb(data.decayRate);



	}

	// ========================= LIFE CYCLE ========================= //

	public LevelPage(MainActivity activity, Activity context, ViewGroup root, int[] pageIds) {
		super(activity, context, root, pageIds);
		int l;
		dbpsBar = (LevelBarView) rootView.findViewById(R.id.dbpsBar);
		if (dbpsBar!=null) dbpsBar.setModeSec(AppSettings.decayInDb);
		// Two bars when isAvailable() holds, otherwise one per decay harmonic.
		l = (!isAvailable()?AppSettings.nHarmsDecay:2);
		createLevelBars(rootView, l);
		for (int h = 0; h < levelBars.size(); h++) { if (levelBars.get(h)!=null)  levelBars.get(h).setModeSec(AppSettings.decayInDb); }
	}

	// ========================= NON-LIFE CYCLE METHODS ========================= //

	@Override public void resetAudio() {
		super.resetAudio();
		if (!isAvailable()) {
			// This reset only happens when isAvailable() is false.
			activity.setAnimationDuration( AppSettings.decayTuningPeriod);
			TunerAudioDsp.resetLevels();
		}
	}
}
