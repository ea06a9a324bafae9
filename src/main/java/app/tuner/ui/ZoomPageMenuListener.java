/*
 * Maps the chosen popup menu item to a zoom index, stores it in the app settings and applies it to
 * the page's protocol chart.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Called from the zoom button popup menu.
 */
public class ZoomPageMenuListener implements PopupMenu.OnMenuItemClickListener {
        public final ZoomPage tunerView;
        
        public ZoomPageMenuListener(ZoomPage tunerView) {
                this.tunerView = tunerView;
        }
        
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	// The same index is both saved and applied, so the chart and the stored setting stay
        	// in step.
        	int zoom = Page.zoomIndexForMenu(item.getItemId());
        	
        	AppSettings.zoomModeTemphist = zoom;
        	
        	tunerView.protocolChart.setZoomCt(zoom);
        	
            // consume it
            return true;
        }
}
