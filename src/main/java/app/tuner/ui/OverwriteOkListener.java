/*
 * Overwrites one custom temperament slot with the current shifted cents once the user confirms.
 * The merged list is rebuilt before the slot is applied, because the custom entry is addressed as
 * the built-in count plus its position. After that the activity re-applies tunings, refreshes the
 * temperament display and saves preferences.
 */
package app.tuner.ui;

import android.content.DialogInterface;

import de.prinelio.harmonictuner.MainActivity;

public class OverwriteOkListener implements DialogInterface.OnClickListener {
	
	public final TemperamentEditor owner;
	public final int position;
	
	public OverwriteOkListener(TemperamentEditor owner, int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		TemperamentLibrary temperament = MainActivity.temperament;
		double[] current = temperament.shiftedCents();
		
		int index = position;
		temperament.customTemperaments.set(index, current);
		temperament.mergeTemperaments();
		// For example, with 10 built-ins and position 2, the applied index is 12.
		temperament.applyTemperament(temperament.builtInTemperaments.size() + index, 0, 1.0);
		
		owner.activity.allTuningsApplied();
		owner.activity.refreshTemperament();
		owner.activity.settings.savePreferences();
	}

}
