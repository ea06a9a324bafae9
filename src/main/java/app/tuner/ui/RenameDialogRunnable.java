/*
 * Builds and shows a name-input dialog for renaming the temperament's custom name at the given
 * position. It reuses the shared name-input layout with its replace button removed.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.text.StringUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

/** Runnable spawning a rename dialog in the Temperament Editor
 * 
 *
 */
public class RenameDialogRunnable implements Runnable {

	public final TemperamentEditor owner;
	
	public final int position;
	
	public RenameDialogRunnable(TemperamentEditor owner, int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void run() {
		final TemperamentEditor tmade = owner;
		final int position = this.position;
		
		Dialog dialog = new Dialog(tmade.activity);
        String ptitle;
        // The title quotes the current name, e.g. Rename "Mine":. Position must be a valid index
        // into customNames.
        ptitle = StringUtil.newBuilder("Rename \"").append(MainActivity.temperament.customNames.get(position)
        		).append("\":").toString();
        
        dialog.setTitle(ptitle);
        dialog.setContentView(R.layout.dialog_nameinput);
        Button okbutton = (Button)dialog.findViewById(R.id.buttonSet);
        Button cancelbutton = (Button)dialog.findViewById(R.id.buttonCancel);
        Button delbutton = (Button)dialog.findViewById(R.id.buttonReplace);
        // GONE removes the replace button from the layout instead of only hiding it, since
        // renaming offers just confirm and cancel.
        delbutton.setVisibility(View.GONE);
        // The input field is stored on the editor, because the listeners are only given the
        // editor, the position and the dialog.
        tmade.editText = (EditText)dialog.findViewById(R.id.txtInput);
        
        okbutton.setOnClickListener(new RenameConfirmListener(tmade, position, dialog));
        
        cancelbutton.setOnClickListener(new DialogDismissListener(tmade, dialog));
        
        dialog.show();
	}

}
