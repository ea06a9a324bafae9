/*
 * Creates a settings dialog for the DialogState's tuning, stores it in owner.dialog so the state
 * can reach it later, and shows it.
 */
package app.tuner.ui;

import android.content.Context;

public class ShowSettingsDialog implements Runnable {
    public final DialogState owner;
    public final Context context;

    @Override
    public void run() {
        owner.dialog = new SettingsDialog(context, owner, owner.tuning);
        owner.dialog.show();
    }

    public ShowSettingsDialog(DialogState owner, final Context context) {
        super();
        this.owner = owner;
        this.context = context;
    }
}
