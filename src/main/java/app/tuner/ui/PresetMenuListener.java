/*
 * Fills a popup menu with one numbered entry per saved protocol set. Picking an entry opens a
 * confirmation dialog whose OK button overwrites that set through OverwriteSetListener, and whose
 * Cancel button uses NoOpDismissListener. The dialog that opened the menu is dismissed as soon as
 * the popup is shown.
 */
package app.tuner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.text.StringUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

public class PresetMenuListener implements View.OnClickListener {
	public final Dialog dialog;
	public final ProtocolPage page;

	public PresetMenuListener(ProtocolPage protocolPage, Dialog dialog) {
		this.page = protocolPage;
		this.dialog = dialog;
	}

	@Override public void onClick(View view) {
		ContextThemeWrapper styleWrapper = new ContextThemeWrapper(page.activity, R.style.PageMenuStyle);
		final PopupMenu menu = new PopupMenu( styleWrapper, page.activity.findViewById(R.id.buttonProtocolOverlay));

		int next;
		// p advances to the value returned by StringUtil.appendSum, which also fills label.
		for (int p = 0; p < MainActivity.protocolDatabase.size(); p = next) {
			Menu items = menu.getMenu();
			StringBuilder label = new StringBuilder();
			next = StringUtil.appendSum(p, 1, label, ". ");
			// Item id is 600 plus the set index, ordered by index; a set with an empty name is
			// shown as "NN".
			items.add( 0, p + 600, p, label.append(MainActivity.protocolDatabase.get(p).tempName.length() > 0?MainActivity.protocolDatabase.get(p).tempName:"NN").toString());
		}
		menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				int item_id = item.getItemId();
				// Ids 600 to 699 map back to set indices, e.g. id 602 is set 2, shown to the user
				// as "Set 3".
				if ((item_id >= 600 ) && ( item_id < 700 )) {
					item_id -=600;
					MainActivity activity = page.activity;
					String name = MainActivity.protocolDatabase.get(item_id).tempName;
					// ask before overwriting the chosen set
					AlertDialog.Builder builder = new AlertDialog.Builder(page.activity);
					builder.setMessage(StringUtil.newBuilder("Overwrite Set ").append(item_id + 1).append(" (").append(name)
							.append(") ?").toString()).setPositiveButton("OK", new OverwriteSetListener(page, item_id))
							.setNegativeButton("Cancel", new NoOpDismissListener(page));
					builder.create().show();
				}

				return true;
			}
		});
		menu.show();

		dialog.dismiss();
	}
}
