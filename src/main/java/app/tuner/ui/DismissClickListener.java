/*
 * Click handler for dialog buttons, built from a TemperamentEditor that the instance does not
 * keep.
 */
package app.tuner.ui;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(TemperamentEditor temperamentEditor) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Close the dialog
    }
}
