/*
 * Saves the current protocol overlay as a new named set. It collects the selected cent deviations
 * and, only if the overlay has notes, appends a copy to protocolDatabase, named from the page
 * input field. It then saves preferences and closes the dialog in any case.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;

public class SaveSetListener implements View.OnClickListener {
	public final Dialog dialog;
	public final ProtocolPage page;

	public SaveSetListener(ProtocolPage page, Dialog dialog) {
		this.page = page;
		this.dialog = dialog;
	}

	@Override public void onClick(View view) {
		int lenLL =  (TunerAudioDsp.tunerData.protocolFrequencies.length);

		// Called first so that MainActivity.protocols holds the selected deviations before it is
		// copied.
		page.getSelectedCentDeviations();
		if (MainActivity.protocols.notesOverlay.size()>0) {
			MainActivity.protocolDatabase.add(new OverlayProtocol(MainActivity.protocols));

			// The new set is the last entry, so the name is written at size() - 1.
			MainActivity.protocolDatabase.get(MainActivity.protocolDatabase.size()-1).tempName=page.inputField.getText().toString();

			page.activity.settings.savePreferences();
		}
		dialog.dismiss();
	}

}
