/*
 * Click handler that, when the shared decay protocol has overlay notes, appends an OverlayProtocol
 * built from it to the shared database, names it, saves preferences, and then closes the dialog in
 * every case.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

import de.prinelio.harmonictuner.MainActivity;

//Saves the current decay protocol to the database
public class SaveProtocolListener implements View.OnClickListener {
	  public final ProtocolPanel owner;
	  public final Dialog dialog;
	  public SaveProtocolListener(ProtocolPanel owner, Dialog dialog) {
		  this.owner = owner;
	    this.dialog = dialog;
	  }
	  @Override
	  public void onClick(View v) {
		  ProtocolPanel local = owner;

		  if (MainActivity.decayProtocols.notesOverlay.size() > 0) { 
			  MainActivity.decayProtocolDatabase.add(new OverlayProtocol(MainActivity.decayProtocols));
			  // The entry just appended is the last one, so index size()-1 picks it up for naming
			  // from the panel's input.
			  MainActivity.decayProtocolDatabase.get(MainActivity.decayProtocolDatabase.size()-1).tempName = local.nameInput.getText().toString();
			  local.activity.settings.savePreferences(); 
		  }
		  dialog.dismiss();
	  }
}
