/*
 * Sets the cents of one tapped note in the shared MainActivity.temperament from its popup menu, or
 * shows statistics for the whole octave. An edit can be a typed value, zero, the mean of all
 * twelve notes, or a just interval above a lower note. Direct values all pass through setCents,
 * which checks the range, hands the present shifted values to selectCustom, writes the single
 * entry and redraws chart and controls. On a locked page every item is swallowed without effect.
 */
package app.tuner.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import app.util.MathUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

/** Listener for the menu of a tapped note in the {@link TemperamentEditor}: sets the cents of that note. */
public class CentSlotMenuListener implements PopupMenu.OnMenuItemClickListener {
	public final TemperamentEditor owner;
	public final int note;

	public CentSlotMenuListener(TemperamentEditor owner, int note) {
		this.owner = owner;
		this.note = note;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning true marks the click as handled even while the page is locked, so nothing else
		// reacts to it.
		if (owner.isRestricted()) return true;
		TemperamentLibrary temperament = MainActivity.temperament;
		int id = item.getItemId();
		if (id == 999) {
			final EditText input = new EditText(owner.activity);
			// The field starts with the note's present shifted value at one decimal.
			input.setText(MathUtil.formatNumber(temperament.shiftedCents()[note], 1.0));
			new AlertDialog.Builder(owner.activity).setTitle("Set " + MathUtil.noteName(note) + " (Cent)").setView(input)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// A comma is read as a decimal point ("-3,5" becomes -3.5); the
								// range check happens in setCents.
								setCents(Double.parseDouble(input.getText().toString().trim().replace(',', '.')));
							} catch (NumberFormatException e) {
								owner.activity.showToast("Error: Not a number");
							}
						}
					})
					.setNegativeButton("Cancel", new DismissClickListener(owner)).show();
		} else if (id == R.id.temperamentEditorSet0) {
			setCents(0.0);
		} else if (id == R.id.temperamentEditorSetAvg) {
			double sum = 0.0;
			for (double c : temperament.shiftedCents()) sum += c;
			// The mean includes the tapped note's own present value.
			setCents(sum / 12.0);
		} else if (id == R.id.temperamentEditorSetPerfect7) {
			setPerfect(7);
		} else if (id == R.id.temperamentEditorSetPerfect5) {
			setPerfect(5);
		} else if (id == R.id.temperamentEditorSetPerfect4) {
			setPerfect(4);
		} else if (id == R.id.temperamentEditorSetPerfect3) {
			setPerfect(3);
		} else if (id == 997) {
			double[] cents = temperament.shiftedCents();
			StringBuilder text = new StringBuilder(MathUtil.noteName(note)).append(": ")
					.append(MathUtil.formatNumber(cents[note], 1.0)).append(" c\n\n");
			String[] intervals = {"Fifths", "Major Thirds", "Minor Thirds"};
			int[] steps = {7, 4, 3};
			for (int i = 0; i < steps.length; i++) {
				double[] deviations = temperament.intervalDeviations(steps[i]);
				double sum = 0.0;
				// Absolute values keep sharp and flat deviations from cancelling: +2 and -2 add to
				// 4, a mean of 4/12.
				for (double d : deviations) sum += Math.abs(d);
				text.append(intervals[i]).append(" (deviation from just, mean ")
						.append(MathUtil.formatNumber(sum / 12.0, 1.0)).append(" c):\n")
						.append(temperament.formatReport(steps[i], deviations)).append("\n");
			}
			new HelpDialog(owner.activity, "Info / Statistics", text.toString());
		}
		return true;
	}

	// the tapped note a just interval of the given semitones above the note below it
	public final void setPerfect(int semitones) {
		// Adding 12 before the modulo keeps the lower note in 0..11: D (2) with a fifth gives (2 +
		// 12 - 7) % 12 = 7, G.
		TemperamentEditor.adjustNote(owner, (note + 12 - semitones) % 12, semitones);
	}

	public final void setCents(double cents) {
		TemperamentLibrary temperament = MainActivity.temperament;
		// Both bounds are exclusive, so exactly 50 or -50 is rejected while 49.9 passes.
		if (cents <= -50 || cents >= 50) {
			owner.activity.showToast("Error: Out of range");
			return;
		}
		// selectCustom gets the present values before the one entry in displayCents is written;
		// only then are chart and controls redrawn.
		temperament.selectCustom(temperament.shiftedCents());
		temperament.displayCents[note] = cents;
		owner.updateChart();
		owner.refreshControls();
	}
}
