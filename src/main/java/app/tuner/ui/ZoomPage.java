/*
 * A TunerDisplay variant whose protocol chart takes its zoom from AppSettings.zoomModeTemphist,
 * and whose optional zoom button opens a popup menu handled by ZoomPageMenuListener. resetAudio
 * also empties the shared overlay cents. onDataChanged stores the state before delegating to the
 * superclass.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

public class ZoomPage extends TunerDisplay {
    public ZoomPage(MainActivity mainActivity, Activity act, ViewGroup vg, int[] drawingMap) {
        super(mainActivity, act, vg, drawingMap);
        this.protocolChart.setZoomCt(AppSettings.zoomModeTemphist);
        TextView button = (TextView) this.rootView.findViewById(R.id.buttonZoom);
        // The layout may lack the zoom button, in which case no menu is wired.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu pm = new PopupMenu(ZoomPage.this.activity, v);
                    pm.getMenuInflater().inflate(R.menu.menu_protocol_tune_zoom, pm.getMenu());
                    pm.setOnMenuItemClickListener(new ZoomPageMenuListener(ZoomPage.this));
                    pm.show();
                }
            });
        }
    }

    @Override
    public void resetAudio() {
        super.resetAudio();
        // Set to an empty array rather than null.
        AppSettings.overlayCents = new double[0];
    }

    @Override
    public void onDataChanged(TunerState tunerState) {
        // Assigned before the superclass call, so this.data is current while super.onDataChanged
        // runs.
        this.data = tunerState;
        super.onDataChanged(tunerState);
    }
}
