/*
 * Shows a cents histogram, a note histogram, the cent deviation with its frequency in Hz, and the
 * detected key, all taken from each TunerState passed in. View fields are looked up once in
 * rootView, so the base-class constructor must have built rootView before these initializers run;
 * a view missing from the layout stays null and is skipped. onDataChanged replaces SimplePage's
 * handler instead of calling it, and refresh sends a frequency derived from a static reference
 * deviation to the activity.
 */
package app.tuner.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.TextView;

import app.text.StringUtil;
import app.util.MathUtil;
import de.prinelio.harmonictuner.CtHistogramView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.NoteHistogramView;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

public class CtHistPage extends SimplePage {
	
	public CtHistogramView ctHistView = (CtHistogramView)rootView.findViewById(R.id.ctHist);
			
	public NoteHistogramView noteHistView = (NoteHistogramView)rootView.findViewById(R.id.noteHist);
	
	public TextView ctText= (TextView)rootView.findViewById(R.id.textCt);
	
	public TextView hzText= (TextView)rootView.findViewById(R.id.textHz);
	
	public TextView keyText = (TextView)rootView.findViewById(R.id.textKey);
	
	public CtHistPage(MainActivity activity, Activity page, ViewGroup parent, int[] layoutIds) {
		super(activity, page, parent, layoutIds);
	}

	@Override
	public void onDataChanged(TunerState data) {
        this.data = data;
        
		// Everything inside this block runs only while isAvailable() returns false; the note
		// histogram after it is updated on every call.
		if (!isAvailable()) {
			if (ctHistView != null)
				ctHistView.setHistdata(data.binPeaks);
			
	
	        if (ctText != null)
	        	ctText.setText(StringUtil.newBuilder("").append( (int)Math.round(data.centsDeviation) ).append(" c").toString());
			
	        // Converts the same deviation against the temperament's reference pitch, so the Hz and
	        // cent texts always describe one value.
	        double freq = MathUtil.centsToFrequency(data.centsDeviation, AppSettings.temperament.referencePitch);
	        if (hzText != null)
	        	hzText.setText(MathUtil.formatNumber(freq, 1.0)+" Hz");
	    
	    
		        Resources res = activity.getResources();
		        String[] keynames = res.getStringArray(R.array.keynames);
		        String[] scalenames = res.getStringArray(R.array.keysignatures);
		        int index = data.key;
		        // A negative key, or one past the end of the key-name array, leaves the previous
		        // key text on screen.
		        if (index >= 0 && index < keynames.length) {
		        	if (keyText != null) {
		        		keyText.setText(keynames[data.key]+"\n"+scalenames[data.key]);
		        		// The key change time is passed along so the new key can be shown in the
		        		// accent colour before returning to the foreground colour.
		        		MathUtil.highlightText(keyText, data.keyChangeTime, 3.0, accentColor, fgColor);
		        	}
		        }
		 
		}
		
		if (noteHistView != null)
			noteHistView.setHistdata(data.noteLevels);
		 
		
	}
	
	@Override
	public void resetAudio() {
		super.resetAudio();
		// The base reset runs first, then the DSP histograms shown on this page are cleared.
		TunerAudioDsp.resetHistograms();
	}
	
	@Override
	public void refresh() {
		// A restricted page leaves the activity's reference frequency as it was.
		if (isRestricted())
			return;
		
		// Reads the static refCentsDeviation rather than the latest data field.
		double freq = MathUtil.centsToFrequency(TunerState.refCentsDeviation, AppSettings.temperament.referencePitch);
		activity.setReferenceFreq(freq);
	}
	
}
