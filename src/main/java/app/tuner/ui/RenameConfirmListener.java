/*
 * Renames a custom temperament from the editor's text field, then rebuilds the merged list,
 * refreshes the editor and tuner display, saves preferences and closes the dialog. Setting the
 * name before mergeTemperaments lets the merged list pick up the new name.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

import de.prinelio.harmonictuner.MainActivity;

/** OnClickListener for confirmation button in Temperament Editor rename dialog
 * {@link RenameDialogRunnable} 
 * 
 *
 */
public class RenameConfirmListener implements View.OnClickListener {

	public final TemperamentEditor owner;
	
	public final int position;
	
	public final Dialog dialog;
	
	public RenameConfirmListener(TemperamentEditor owner, int position, Dialog dialog) {
		this.owner = owner;
		this.position = position;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View arg0) {
		
		String s = owner.editText.getText().toString();
		
		TemperamentLibrary temperament = MainActivity.temperament;
		int position = this.position;
		
			// An empty entry is stored as "NN", so a custom temperament never ends up with an
			// empty name.
			if (s.length() <= 0)
				s = "NN";
			
			temperament.customNames.set(position, s);
			temperament.mergeTemperaments();
			
			owner.updateChart();
			owner.refreshControls();
			
			owner.activity.updateTunerDisplay();
		
		owner.activity.settings.savePreferences();
		
		// The dialog is dismissed only after the preferences are saved.
		dialog.dismiss();
	}

}
