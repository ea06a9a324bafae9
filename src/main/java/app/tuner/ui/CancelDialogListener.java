/*
 * Dismisses the stored dialog each time a view this listener is registered on is clicked.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

public class CancelDialogListener implements View.OnClickListener {
	public final Dialog dialog;

	public CancelDialogListener(ProtocolPage protocolPage, Dialog dialog) {
		this.dialog = dialog;
		
	}

	@Override public void onClick(View view) {
		dialog.dismiss();
	}
}
