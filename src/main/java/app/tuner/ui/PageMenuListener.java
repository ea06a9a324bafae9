/*
 * Switches the pager fragment to the page whose id matches the chosen popup menu item.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

public class PageMenuListener implements PopupMenu.OnMenuItemClickListener {
	public final PagerFragment pageFragment;

	public PageMenuListener(PagerFragment pagerFragment) {
		this.pageFragment = pagerFragment;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		pageFragment.selectPage(item.getItemId());
		// Returning true marks the click as handled.
		return true;
	}
}
