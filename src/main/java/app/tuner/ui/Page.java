package app.tuner.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

/** Base of every page of the pager: inflates its layout (resIds[0]) and receives the analysis
 *  through onDataChanged. resIds as MainPageFactory builds them: layout, two ids, title,
 *  help title, help text, "unrestricted in" text.
 */
public class Page {

	public MainActivity activity;
	public Activity hostActivity;
	public View rootView;
	public TunerState data;
	public int layoutId;

	public int fgColor, bgColor, accentColor, highlightColor;

	// what the "help for this page" menu reads: restriction delay (s), help title, help text, "unrestricted in" text
	public double restrictLevel;
	public int helpTitleId, helpTextId, unrestrictedTextId;

	/**
	 * resIds needs at least seven entries. Indices 0, 4, 5 and 6 are read here.
	 */
	public Page(MainActivity activity, Activity hostActivity, ViewGroup parent, int[] resIds) {
		this.activity = activity;
		this.hostActivity = hostActivity;
		layoutId = resIds[0];
		helpTitleId = resIds[4];
		helpTextId = resIds[5];
		unrestrictedTextId = resIds[6];
		int index = pageIndex();
		// Pages missing from PageLayouts.layoutIds get 0 instead of an entry from centOffsets.
		restrictLevel = index >= 0 ? PageLayouts.centOffsets[index] : 0.0;
		data = new TunerState();

		boolean dark = AppSettings.darkMode;
		fgColor = hostActivity.getColor(dark ? R.color.fgB1 : R.color.fgA1);
		bgColor = hostActivity.getColor(dark ? R.color.bgB1 : R.color.bgA1);
		accentColor = hostActivity.getColor(dark ? R.color.hlB1 : R.color.hlA1);
		highlightColor = hostActivity.getColor(dark ? R.color.hlB2 : R.color.hlA2);

		// The view is not attached to parent. The pager adds it itself.
		rootView = LayoutInflater.from(hostActivity).inflate(layoutId, parent, false);
	}

	// index of this page in PageLayouts.layoutIds, -1 for pages not in this variant
	public int pageIndex() {
		for (int i = 0; i < PageLayouts.layoutIds.length; i++)
			if (PageLayouts.layoutIds[i] == layoutId) return i;
		return -1;
	}

	// true while the pager has locked this page (free variant)
	public boolean isRestricted() {
		int index = pageIndex();
		// A missing activity, pager or unlock array counts as unrestricted.
		if (index < 0 || activity == null || activity.pageFragment == null || activity.pageFragment.pageUnlocked == null)
			return false;
		return !activity.pageFragment.pageUnlocked[index];
	}

	public boolean isAvailable() {
		return isRestricted();
	}

	public void onDataChanged(TunerState data) {
		this.data = data;
	}

	// resets the analysis that the page shows; pages override it
	public void resetAudio() {
	}

	// adopts the value that the page measured as reference (MainActivity.setFRefThis)
	public void refresh() {
	}

	// the start page is shown
	public void activate() {
		resetAudio();
	}

	// the pager opened this page; delay: seconds it stays unrestricted
	public void onSelected(double delay) {
		restrictLevel = delay;
		resetAudio();
	}

	// menu item of menu_protocol_tune_zoom / menu_protocol_decay_zoom -> zoom index, -1 for other items
	public static int zoomIndexForMenu(int itemId) {
		if (itemId == R.id.menuZoom0) return 0;
		if (itemId == R.id.menuZoom1) return 1;
		if (itemId == R.id.menuZoom2) return 2;
		if (itemId == R.id.menuZoom3) return 3;
		if (itemId == R.id.menuZoom4) return 4;
		return -1;
	}
}
