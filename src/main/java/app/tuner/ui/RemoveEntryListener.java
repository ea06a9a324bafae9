package app.tuner.ui;

import android.content.DialogInterface;

import de.prinelio.harmonictuner.MainActivity;

public class RemoveEntryListener implements DialogInterface.OnClickListener {
    public final DetuneProtocolPage listContent;
    public final int position;
    
    public RemoveEntryListener(DetuneProtocolPage listContent, int position) {
        this.listContent = listContent;
        this.position = position;
    }
    
        @Override
    public void onClick(DialogInterface dialog, int which) {
            // acts upon the same list as the view
            if (position >= 0 && MainActivity.protocols.size() > position) {
                MainActivity.protocols.remove(position);
            }
        }
}
