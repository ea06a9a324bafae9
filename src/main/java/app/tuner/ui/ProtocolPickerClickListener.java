/*
 * Opens a popup anchored on the protocol overlay button of a TemperamentEditor. It lists each
 * custom temperament as "n. name" with item id 600 + index. Picking an entry asks in an
 * AlertDialog whether to overwrite that temperament: OK goes to OverwriteOkListener with the
 * index, and Cancel goes to DismissClickListener. The dialog passed in is dismissed once the popup
 * is shown.
 */
package app.tuner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

import app.text.StringUtil;

public class ProtocolPickerClickListener implements View.OnClickListener {
    /**
     * Supplies the activity, root view and the listener targets.
     */
    public final TemperamentEditor owner;
    /**
     * Dismissed right after the popup appears.
     */
    public final Dialog dialog;

    public ProtocolPickerClickListener(TemperamentEditor owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        TemperamentEditor temperamentEditor = this.owner;
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(temperamentEditor.activity, R.style.PageMenuStyle);
        PopupMenu popupMenu = new PopupMenu(themeWrapper, temperamentEditor.rootView.findViewById(R.id.buttonProtocolOverlay));
        int i = 0;
        // Adds one item per custom temperament, then sets the listener, shows the popup and
        // returns in the final pass.
        while (true) {
            if (i < MainActivity.temperament.customTemperaments.size()) {
                int itemId = i + 600;
                StringBuilder sb = new StringBuilder();
                // Example: index 0 named "" gives the label "1. NN" with id 600 and order 0.
                StringUtil.appendSum(i, 1, sb, ". ");
                sb.append(MainActivity.temperament.customNames.get(i).length() > 0 ? MainActivity.temperament.customNames.get(i) : "NN");
                popupMenu.getMenu().add(0, itemId, i, sb.toString());
                i++;
            } else {
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        final int itemId = menuItem.getItemId();
                        // Only ids 600 to 619 are handled, so entries from index 20 on show but do
                        // nothing when picked.
                        if (itemId >= 600 && itemId < 620) {
                            final TemperamentEditor temperamentEditor = ProtocolPickerClickListener.this.owner;
                            int i = itemId - 600;
                            final String str = MainActivity.temperament.customNames.get(i);
                            AlertDialog.Builder builder = new AlertDialog.Builder(temperamentEditor.activity);
                            // The index is read from the item id, so it matches the list position
                            // at the time the popup was built.
                            builder.setMessage(StringUtil.concat(StringUtil.concat("Overwrite \"", str), "\"?")).setPositiveButton("OK", new OverwriteOkListener(temperamentEditor, i)).setNegativeButton("Cancel", new DismissClickListener(temperamentEditor));
                            builder.create().show();
                        }
                        return true;
                    }
                });
                popupMenu.show();
                this.dialog.dismiss();
                return;
            }
        }
    }
}
