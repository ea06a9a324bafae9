/*
 * A click listener that only dismisses the dialog it was built with.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

public class CancelDecayDialogListener implements View.OnClickListener {
	  public final Dialog dialog;
	  public CancelDecayDialogListener(ProtocolPanel tuningPage, Dialog dialog) {
	    this.dialog = dialog;
	  }
	  @Override
	  public void onClick(View v) {
	    dialog.dismiss();
  }
}
