/*
 * Applies a temperament chosen from the main popup menu, using the menu item's id as the first
 * argument to MainActivity.setTemperament. When the temperament-detection page is restricted, a
 * toast is shown and the temperament is left unchanged.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

/** Listener class for main menu calling up {@link TemperamentLibrary}
 * (user clicks on a menu item)
 * 
 *
 */
public class MainMenuListener implements PopupMenu.OnMenuItemClickListener {

	public final MainActivity activity;
	
	public MainMenuListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		PagerFragment pages = activity.pageFragment;
		
		boolean suppressUpdate;
		// The check uses that fixed page layout, not whichever page is currently visible.
		if (AppSettings.isPageRestricted(R.layout.mainpage_tuner_tempdetect)) {
			MainActivity pageActivity = pages.activity;
			pageActivity.showToast(pageActivity.getString(R.string.MsgPageIsRestricted));
			suppressUpdate = true;
		} else {
			suppressUpdate = false;
		}
		if (!suppressUpdate) {
			activity.setTemperament(item.getItemId(), 1.0, 0);
		}
		// Returns true in both branches, so the click is always reported as handled.
		return true;
	}

}
