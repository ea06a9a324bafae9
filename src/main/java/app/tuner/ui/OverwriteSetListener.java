/*
 * Handles a dialog click by replacing the protocol at a fixed index with a new OverlayProtocol
 * built from the current protocols, keeping the old entry's tempName, and then saving preferences.
 * The click runs for any button, since which is not checked.
 */
package app.tuner.ui;

import android.content.DialogInterface;

import de.prinelio.harmonictuner.MainActivity;

public class OverwriteSetListener implements DialogInterface.OnClickListener {
    public final ProtocolPage owner;
    public final int index;

    public OverwriteSetListener(final ProtocolPage owner, int index) {
        super();
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProtocolPage page = owner;
        int pageIndex = index;
        // The name is read before the entry is replaced so that it can be copied onto the new one.
        String tempName = ((MainActivity.protocolDatabase.get(pageIndex))).tempName;
        // With no overlay notes, nothing is replaced or saved.
        if (MainActivity.protocols.notesOverlay.size() > 0) {
            OverlayProtocol protocol = new OverlayProtocol(MainActivity.protocols);
            MainActivity.protocolDatabase.set(pageIndex, protocol);
            MainActivity.protocolDatabase.get(pageIndex).tempName = tempName;
            page.activity.settings.savePreferences();
        }
    }
}
