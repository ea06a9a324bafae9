/*
 * Dialog click listener that ignores the page it is given and does nothing when clicked.
 */
package app.tuner.ui;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {

    public EmptyClickListener(ProtocolPage page) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
