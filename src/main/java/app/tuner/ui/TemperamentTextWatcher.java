package app.tuner.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

/** Checks the text of the temperament input dialog: Set is enabled only for 12 valid cent values. */
public class TemperamentTextWatcher implements TextWatcher {
	public final TemperamentEditor owner;
	public final Button buttonSet;
	public final TextView status;

	public TemperamentTextWatcher(TemperamentEditor owner, Button buttonSet, TextView status) {
		this.owner = owner;
		this.buttonSet = buttonSet;
		this.status = status;
	}

	// the 12 cent values C .. B of the text (separated by space, comma or semicolon), null if it holds no such 12 values
	public static double[] parseCents(String text) {
		// trim drops outer whitespace, which would otherwise yield an empty first part. A leading
		// comma still yields one, giving 13 parts and null.
		String[] parts = text.trim().split("[\\s,;]+");
		if (parts.length != 12) return null;
		double[] cents = new double[12];
		try {
			for (int i = 0; i < 12; i++) cents[i] = Double.parseDouble(parts[i]);
		} catch (NumberFormatException e) {
			return null;
		}
		// Each value must lie strictly between -50 and 50.
		return TemperamentLibrary.isWithinLimits(cents) ? cents : null;
	}

	@Override
	public void afterTextChanged(Editable text) {
		boolean valid = parseCents(text.toString()) != null;
		buttonSet.setEnabled(valid);
		if (status != null)
			status.setText(valid ? "12 valid cent values" : "Format: Cent values C, C#, ... B separated by space/comma");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
