/*
 * Builds and shows a "Save as" dialog for a protocol page. Its confirm, cancel and replace buttons
 * are wired to listeners that receive the page and the dialog.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

public class SaveDialogRunnable implements Runnable {
	
	public final ProtocolPage owner;
	
	public SaveDialogRunnable(ProtocolPage protocolPage) {
		this.owner = protocolPage;
	}
	
	@Override
	public void run() {
		final ProtocolPage tmade = owner;
		
		Dialog dialog = new Dialog(tmade.activity);

        dialog.setTitle("Save as ...");
        dialog.setContentView(R.layout.dialog_nameinput);
        Button okbutton = (Button)dialog.findViewById(R.id.buttonSet);
        Button cancelbutton = (Button)dialog.findViewById(R.id.buttonCancel);
        Button delbutton = (Button)dialog.findViewById(R.id.buttonReplace);
        // The input field is kept on the page, because the listeners are only handed the page and
        // the dialog.
        tmade.inputField = (EditText)dialog.findViewById(R.id.txtInput);
        
        okbutton.setOnClickListener( new SaveSetListener(tmade, dialog) );
        
        cancelbutton.setOnClickListener( new CancelDialogListener(tmade, dialog) );
        
        // With an empty protocol database the replace button is disabled, though its listener is
        // still attached below.
        if (MainActivity.protocolDatabase.size() == 0)
        	delbutton.setEnabled(false);
        
        delbutton.setOnClickListener( new PresetMenuListener(tmade, dialog) );
        
        dialog.show();
	
	}

}
