package app.tuner.ui;

import android.content.DialogInterface;

public class IdleClickListener implements DialogInterface.OnClickListener {
    public IdleClickListener(ProtocolPanel panel) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing, but close the dialog
    }
}
