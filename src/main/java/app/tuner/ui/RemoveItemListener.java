/*
 * Deletes one entry from the shared decay protocol list when the dialog is confirmed.
 */
package app.tuner.ui;

import android.content.DialogInterface;

import de.prinelio.harmonictuner.MainActivity;

public class RemoveItemListener implements DialogInterface.OnClickListener {
    public final ProtocolPanel owner;
    public final int index;

    public RemoveItemListener(ProtocolPanel owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A negative or too-large index leaves the list untouched.
        if (index >= 0 && MainActivity.decayProtocolDatabase.size() > index) {
            MainActivity.decayProtocolDatabase.remove(index);
        }
    }
}
