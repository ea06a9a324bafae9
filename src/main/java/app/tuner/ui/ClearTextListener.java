/*
 * Click handler that empties the editText field of the TemperamentEditor passed at construction,
 * on every click.
 */
package app.tuner.ui;

import android.view.View;

public class ClearTextListener implements View.OnClickListener {
	  public final TemperamentEditor owner;
	  public ClearTextListener(TemperamentEditor owner) {
	    this.owner = owner;
	  }
	  @Override
	  public void onClick(View v) {
	    owner.editText.setText("");
	  }
}
