/*
 * Handles picks from a protocol panel popup menu. One range of item ids sets how many harmonics
 * the decay protocol uses, and other ids choose a zoom mode for the chart.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

public class ZoomMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ProtocolPanel panel;

    public ZoomMenuListener(ProtocolPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Ids 200 to 215 map to counts 1 to 16; for example, id 203 gives 4.
        if (id >= 200 && id < 200 + 16) {
            AppSettings.nHarmsDecayProtocol = id - 200 + 1;
        } else {
            int index = Page.zoomIndexForMenu(id);
            // A negative index means the id is not a zoom entry, so nothing changes.
            if (index >= 0) {
                AppSettings.zoomModeDecay = index;
                panel.protocolChart.setZoomDbPS(index);
            }
        }
        // Every item is reported as handled.
        return true;
    }
}
