package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

import de.prinelio.harmonictuner.MainActivity;

//Saves the current decay protocol to the database
public class SaveProtocolListener implements View.OnClickListener {
	  public final SustainProtocolPage owner;
	  public final Dialog dialog;
	  public SaveProtocolListener(SustainProtocolPage owner, Dialog dialog) {
		  this.owner = owner;
	    this.dialog = dialog;
	  }
	  @Override
	  public void onClick(View v) {
		  SustainProtocolPage local = owner;

		  if (MainActivity.decayProtocols.entries.size() > 0) { 
			  MainActivity.decayProtocolDatabase.add(new ProtocolData(MainActivity.decayProtocols));
			  MainActivity.decayProtocolDatabase.get(MainActivity.decayProtocolDatabase.size()-1).name = local.nameInput.getText().toString();
			  local.activity.settings.savePreferences(); 
		  }
		  dialog.dismiss();
	  }
}
