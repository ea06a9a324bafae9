package app.tuner.ui;

import android.content.DialogInterface;

// create an action listener to ignore the call back action
public class NoOpDismissListener implements DialogInterface.OnClickListener {
    public NoOpDismissListener(ProtocolPage page) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing – it will close on its own
    }
}
