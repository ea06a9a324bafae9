/*
 * Shows the name dialog for saving the edited temperament. Set appends the present shifted cents
 * as a custom temperament under the typed name, or "NN" when the name is empty. It then rebuilds
 * the merged list, applies the entry at its end, updates the activity and saves preferences.
 * Replace stays disabled while no custom temperament exists.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

/** The name dialog of the Temperament Editor's "Save as / Activate": stores the edited temperament
 *  as a custom temperament (Set) or over a stored one (Replace), and makes it the tuner's temperament. */
public class TemperamentSaveDialog implements Runnable {

	public final TemperamentEditor owner;

	public TemperamentSaveDialog(TemperamentEditor owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		final Dialog dialog = new Dialog(owner.activity);
		dialog.setTitle("Save as ...");
		dialog.setContentView(R.layout.dialog_nameinput);
		Button okbutton = (Button) dialog.findViewById(R.id.buttonSet);
		Button cancelbutton = (Button) dialog.findViewById(R.id.buttonCancel);
		Button replacebutton = (Button) dialog.findViewById(R.id.buttonReplace);
		owner.editText = (EditText) dialog.findViewById(R.id.txtInput);

		okbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = owner.editText.getText().toString();
				TemperamentLibrary temperament = MainActivity.temperament;
				// Values and names are appended together, so an index into customTemperaments
				// matches the same index in customNames.
				temperament.customTemperaments.add(temperament.shiftedCents());
				temperament.customNames.add(name.length() > 0 ? name : "NN");
				temperament.mergeTemperaments();
				// The entry applied is the last one of allTemperaments after the merge.
				temperament.applyTemperament(temperament.allTemperaments.size() - 1, 0, 1.0);

				owner.activity.allTuningsApplied();
				owner.activity.refreshTemperament();
				// Preferences are saved only after the temperament is applied and the activity
				// refreshed.
				owner.activity.settings.savePreferences();
				dialog.dismiss();
			}
		});
		cancelbutton.setOnClickListener(new DialogDismissListener(owner, dialog));
		// Only the button is disabled; its listener is still attached below.
		if (MainActivity.temperament.customTemperaments.size() == 0)
			replacebutton.setEnabled(false);
		replacebutton.setOnClickListener(new ProtocolPickerClickListener(owner, dialog));

		dialog.show();
	}
}
