/*
 * Click listener that closes the dialog passed at construction whenever its view is clicked.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

public class DialogDismissListener implements View.OnClickListener {
	public final Dialog dialog;

	public DialogDismissListener(TemperamentEditor editor, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override public void onClick(View view) {
		dialog.dismiss();
	}
}
