/*
 * Wraps a call that hands the shared TunerAudioDsp.tunerData to MainActivity.updateProtocols for
 * the stored activity, so it can be posted as a Runnable.
 */
package app.tuner.ui;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;

public class ActivityUpdateRunnable implements Runnable {

	public final  MainActivity activity;
	
	public ActivityUpdateRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		MainActivity.updateProtocols(activity, TunerAudioDsp.tunerData);
	}

}
