/*
 * Handles a dialog button click by removing the entry at the stored index from the shared protocol
 * database in MainActivity, leaving the database unchanged when the index is out of range.
 */
package app.tuner.ui;

import android.content.DialogInterface;

import de.prinelio.harmonictuner.MainActivity;

public class DeleteSetListener implements DialogInterface.OnClickListener {
    public final ProtocolPage listContent;
    /**
     * The index is checked against the database size only at click time, so if the database has
     * shrunk by then, the click removes nothing.
     */
    public final int position;
    
    public DeleteSetListener(ProtocolPage listContent, int position) {
        this.listContent = listContent;
        this.position = position;
    }
    
        @Override
    public void onClick(DialogInterface dialog, int which) {
            // acts upon the same list as the view
            if (position >= 0 && MainActivity.protocolDatabase.size() > position) {
                MainActivity.protocolDatabase.remove(position);
            }
        }
}
