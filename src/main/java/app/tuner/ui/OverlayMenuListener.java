/*
 * Handles the overlay menu of the decay page, working on the current overlay set in
 * MainActivity.decayProtocols and the stored sets in MainActivity.decayProtocolDatabase. Fixed ids
 * save, clear, add or set the overlay, while ids in the bands 100, 200, 300 and 400 name a stored
 * set by offset to load, delete, append or compare. The checks are separate ifs, so one id can run
 * several blocks, and every click ends in ProtocolPanel.refreshFromOverlay.
 */
package app.tuner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

/** Listener for the overlay menu of the decay protocol page ({@link ProtocolPanel}): the stored decay sets. */
public class OverlayMenuListener implements PopupMenu.OnMenuItemClickListener {
	public final ProtocolPanel owner;

	public OverlayMenuListener(ProtocolPanel owner) {
		this.owner = owner;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (owner.isRestricted()) return true;
		int id = item.getItemId();
		TunerState data = TunerAudioDsp.tunerData;
		if (id == R.id.menuDecayOverlaySave) {
			if (MainActivity.decayProtocols.notesOverlay.size() == 0) {
				owner.activity.showToast("No overlay data: Add notes first");
			} else {
				Dialog dialog = new Dialog(owner.activity);
				dialog.setTitle("Save as ...");
				dialog.setContentView(R.layout.dialog_nameinput);
				// The field is kept on the owner while the dialog is open, where the save and
				// cancel listeners built with that owner reach it.
				owner.nameInput = (EditText) dialog.findViewById(R.id.txtInput);
				dialog.findViewById(R.id.buttonSet).setOnClickListener(new SaveProtocolListener(owner, dialog));
				dialog.findViewById(R.id.buttonCancel).setOnClickListener(new CancelDecayDialogListener(owner, dialog));
				// Replace is hidden, so saving here only adds a new set.
				dialog.findViewById(R.id.buttonReplace).setVisibility(View.GONE);
				dialog.show();
			}
		}
		// Set shares this clear with Clear and then also runs the add block below, so it replaces
		// the overlay with the present measurement.
		if (id == R.id.menuDecayOverlayClear || id == R.id.menuDecayOverlaySet) {
			MainActivity.decayProtocols.notesOverlay.clear();
			MainActivity.decayProtocols.decayOverlay.clear();
		}
		if (id == R.id.menuDecayOverlayAdd || id == R.id.menuDecayOverlaySet) {
			if (data.peakNote == null || data.protocolNotes.length == 0)
				owner.activity.showToast(owner.activity.getString(R.string.msgToastNthg2add));
			else
				owner.appendMeasurement(data.peakNote.stretchOverlay, data.peakNote.ratioOverlay);
		}
		// Band example: id 103 loads stored set 3, only if the database holds more than 3 sets, as
		// a new OverlayProtocol built from it.
		if (id >= 100 && id < 200 && id - 100 < MainActivity.decayProtocolDatabase.size()) {
			MainActivity.decayProtocols = new OverlayProtocol(MainActivity.decayProtocolDatabase.get(id - 100));
		}
		if (id >= 200 && id < 300 && id - 200 < MainActivity.decayProtocolDatabase.size()) {
			int index = id - 200;
			// The message counts from 1: id 200 asks to delete "Set 1".
			new AlertDialog.Builder(owner.activity)
					.setMessage("Delete Set " + (index + 1) + " (" + MainActivity.decayProtocolDatabase.get(index).tempName + ")?")
					.setPositiveButton("OK", new RemoveItemListener(owner, index))
					.setNegativeButton("Cancel", new IdleClickListener(owner)).create().show();
		}
		if (id >= 300 && id < 400 && id - 300 < MainActivity.decayProtocolDatabase.size()) {
			OverlayProtocol set = MainActivity.decayProtocolDatabase.get(id - 300);
			// Sets without notes are skipped.
			if (set.notesOverlay.size() > 0) owner.appendMeasurement(set.notesOverlay, set.decayOverlay);
		}
		if (id >= 400 && id < 500 && id - 400 < MainActivity.decayProtocolDatabase.size()) {
			owner.compareData = new OverlayProtocol(MainActivity.decayProtocolDatabase.get(id - 400));
		}
		// Runs for every item, including ids that matched no block.
		ProtocolPanel.refreshFromOverlay(owner);
		return true;
	}
}
