package app.tuner.ui;

import android.app.Dialog;
import android.view.View;

import de.prinelio.harmonictuner.MainActivity;

/** Set button of the temperament input dialog: the 12 cent values become the edited temperament. */
public class TemperamentSetListener implements View.OnClickListener {
	public final TemperamentEditor owner;
	public final Dialog dialog;

	public TemperamentSetListener(TemperamentEditor owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		double[] cents = TemperamentTextWatcher.parseCents(owner.editText.getText().toString());
		if (cents != null) {
			MainActivity.temperament.selectCustom(cents);
			owner.updateChart();
			owner.refreshControls();
		}
		dialog.dismiss();
	}
}
