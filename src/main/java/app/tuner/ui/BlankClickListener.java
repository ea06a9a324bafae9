/*
 * A dialog button handler that does nothing, so the button only dismisses its dialog.
 */
package app.tuner.ui;

import android.content.DialogInterface;

public class BlankClickListener implements DialogInterface.OnClickListener {
    public BlankClickListener(TemperamentEditor temperamentEditor) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing, but close the dialog
    }
}
