/*
 * Maps a chosen popup item to an overlay temperament by subtracting 2 from its id: id 0 gives -2
 * (off), 1 gives -1 (detected), 2 gives temperament 0.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

public class PageMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final TunerDisplay page;

    public PageMenuClickListener(TunerDisplay page) {
        this.page = page;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        page.setOverlayTemperament(item.getItemId() - 2);
        return true;
    }
}
