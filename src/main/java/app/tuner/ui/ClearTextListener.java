package app.tuner.ui;

import android.view.View;

public class ClearTextListener implements View.OnClickListener {
	  public final TempEditorPage owner;
	  public ClearTextListener(TempEditorPage owner) {
	    this.owner = owner;
	  }
	  @Override
	  public void onClick(View v) {
	    owner.nameInput.setText("");
	  }
}
