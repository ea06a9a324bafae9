/*
 * When the user confirms, deletes one custom temperament and keeps the selected index on the same
 * entry, then saves settings and redraws the editor.
 */
package app.tuner.ui;

import android.content.DialogInterface;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final TemperamentEditor owner;
    public final int harm;

    public DeleteConfirmListener(TemperamentEditor owner, int harmonic) {
        this.owner = owner;
        this.harm = harmonic;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TemperamentLibrary tmp = owner.activity.temperament;
        // Custom entries follow the built-ins, so the overall index is built-ins + harm. If that
        // entry is selected, temperament 0 is applied.
        if (tmp.temperamentIndex == tmp.builtInTemperaments.size() + harm) {
            tmp.applyTemperament(0, 0, 1.0);
        }
        // Later entries shift down by one: with 5 built-ins and harm 1, a selection of 8 becomes
        // 7.
        if (tmp.temperamentIndex > tmp.builtInTemperaments.size() + harm) {
            --tmp.temperamentIndex;
            --AppSettings.temperament.temperamentIndex;
        }

        tmp.customTemperaments.remove(harm);
        tmp.customNames.remove(harm);
        tmp.mergeTemperaments();
        owner.activity.allTuningsApplied();

        owner.activity.refreshTemperament();
        owner.activity.settings.savePreferences();

        owner.updateChart();
        owner.refreshControls();
    }
}
