package de.prinelio.harmonictuner;

import app.tuner.ui.ActivityUpdateRunnable;

/** The periodic update of the tuner (MainActivity.setPendingAction): every period ms it closes one update of
 *  the native analysis, reads it into TunerAudioDsp.tunerData and lets MainActivity.updateProtocols feed the
 *  current page. A loop replaced by a newer one (another period) hands over to it and ends.
 */
public class UpdateLoop implements Runnable {

	public final MainActivity activity;
	public final int period;
	public boolean started = false;

	public UpdateLoop(MainActivity activity, int period) {
		this.activity = activity;
		this.period = period;
	}

	@Override
	public void run() {
		if (activity.pendingAction != this) {
			Runnable next = activity.pendingAction;
			if (next instanceof UpdateLoop && !((UpdateLoop) next).started)
				next.run();
			return;
		}
		if (activity.paused) { // onStop; onStart starts a new loop
			started = false;
			return;
		}
		if (started)
			activity.handler.removeCallbacks(this);
		started = true;
		TunerAudioDsp audioDsp = activity.audioDsp;
		if (activity.running && audioDsp != null && audioDsp.running && TunerAudioDsp.tunerIsReady()) {
			TunerAudioDsp.tunerTune();
			audioDsp.updateTunerState();
			activity.uiHandler.post(new ActivityUpdateRunnable(activity));
		}
		activity.handler.postDelayed(this, period);
	}
}
