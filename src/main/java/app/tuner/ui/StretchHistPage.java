/*
 * Shows how far the played notes deviate: a cents histogram, a note histogram, and the deviation
 * as cents and Hz text. On each update the cents and Hz views are filled only when isAvailable()
 * is false, while the note histogram is always updated. resetAudio clears the histograms in
 * TunerAudioDsp and sends command 45.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.text.StringUtil;
import app.util.MathUtil;
import de.prinelio.harmonictuner.CtHistogramView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.NoteHistogramView;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

public class StretchHistPage extends SimplePage {
	public CtHistogramView ctHistogram;
	public NoteHistogramView noteHistogram;
	public TextView ctText;
	public TextView hzText;
	@Override public void resetAudio() {
		super.resetAudio();
		TunerAudioDsp.resetHistograms();
		TunerAudioDsp.triggerCommand( 45);
	}



	public StretchHistPage(MainActivity activity, Activity context, ViewGroup parent, int[] columnLevels) {
		super(activity, context, parent, columnLevels);

		ctHistogram = (CtHistogramView) rootView.findViewById(R.id.ctHist);
		noteHistogram = (NoteHistogramView) rootView.findViewById(R.id.noteHist);

		ctText = ((TextView) rootView.findViewById(R.id.textCt));
		hzText = ((TextView) rootView.findViewById(R.id.textHz));
		TextView keyText = ((TextView) rootView.findViewById(R.id.textKey));
	}

	@Override public void onDataChanged(TunerState analysis) {
		data = analysis;
		super.onDataChanged(analysis);
		// Frequency of the deviation relative to the reference pitch of the current temperament.
		double f = MathUtil.centsToFrequency(data.centsDeviation,  AppSettings.temperament.referencePitch);
		if (!isAvailable()) {
			if (ctHistogram != null) ctHistogram.setHistdata(data.ctHistograms);
			if (ctText != null) {
				StringBuilder ctStr = StringUtil.newBuilder(""); //Append cents to string
				// Cents are rounded to whole numbers, e.g. 3.6 shows as "4 c".
				ctText.setText(ctStr.append((int)Math.round(data.centsDeviation)).append(" c").toString());
			}
			if (hzText!= null) {
				hzText.setText( MathUtil.formatNumber(f,1) + " Hz" );
			}
		}
		// Updated whether or not isAvailable() holds.
		if (noteHistogram != null) noteHistogram.setHistdata(data.noteLevels);

	}

}
