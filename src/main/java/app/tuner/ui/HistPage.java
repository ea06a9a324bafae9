/*
 * Shows note name, a cents histogram, a smoothed note histogram and a detune bar driven by the
 * short-histogram cents value. onDataChanged replaces SimplePage's handler without calling it, so
 * the detune bar here shows shortHistogramCents with a harmonic value of zero. Unlike CtHistPage,
 * refresh sets the reference frequency with no restriction check.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;

import app.util.MathUtil;
import de.prinelio.harmonictuner.CtHistogramView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.NoteHistogramView;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

public class HistPage extends SimplePage {
	
	public CtHistogramView ctHistView = (CtHistogramView)rootView.findViewById(R.id.ctHist);
	
	public NoteHistogramView noteHistView = (NoteHistogramView)rootView.findViewById(R.id.noteHist);
	
	public HistPage(MainActivity activity, Activity page, ViewGroup parent, int[] layoutIds) {
		super(activity, page, parent, layoutIds);
	}

	@Override
	public void onDataChanged(TunerState data) {
        this.data = data;
		
	    if (noteText != null)
	    	noteText.setNote(data.note);
	    
	    if (fadeFilter != null)
	    	fadeFilter.setInvisible(this.data.centsOffset != 0);
	
		// Histogram and detune widgets are written only while isAvailable() returns false.
		if (!isAvailable()) {
			if (ctHistView != null)
				ctHistView.setHistdata(this.data.binLevels);
			
			
		    if (detuneBar != null)
		    	detuneBar.setDetune(this.data.shortHistogramCents, 0, 0);
	
		    if (detuneBar != null)
		    	detuneBar.setHarm(0);
		
		    // A zero short-histogram value leaves the text overlay untouched; otherwise frequency
		    // and harmonic cents are zeroed before the redraw request.
		    if (detuneBarText != null && this.data.shortHistogramCents != 0) {
		    	detuneBarText.frequency = 0.0;
		    	detuneBarText.centsOff = this.data.shortHistogramCents;
		    	detuneBarText.harmonicCents = 0.0;
		    	detuneBarText.invalidate();
		    }
		}
		
		if (noteHistView != null)
			noteHistView.setHistdata(this.data.binSmoothed);
		 
		
	}
	
	@Override
	public void resetAudio() {
		super.resetAudio();
		TunerAudioDsp.resetHistograms();
	}
	
	@Override
	public void refresh() {
		double freq = MathUtil.centsToFrequency(TunerState.refCentsShortHistogram, AppSettings.temperament.referencePitch);
		activity.setReferenceFreq(freq);
	}
	
}
