/*
 * Handles clicks in the protocol page's overlay popup menu. Fixed item ids add the current
 * protocol as an overlay, clear all overlays, toggle the inharmonicity overlay, or save the
 * overlay set. Numeric ids in blocks of one hundred encode an action plus an index: 100s load a
 * saved set, 200s ask to delete one, 300s append a saved set's overlays, 400s remove one overlay,
 * 500s keep only one, and 600s and 700s pick how harmonics are overlaid. State is shared through
 * the static MainActivity.protocols and protocolDatabase, AppSettings and TunerAudioDsp.tunerData.
 * Unless the page is restricted, each click ends with a protocol refresh.
 */
package app.tuner.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.ProtocolChartView;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

public class IntonationMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ProtocolPage page;

    public IntonationMenuListener(ProtocolPage pg) {
        this.page = pg;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A restricted page still reports the click as handled, but nothing changes and no refresh
        // happens.
        if (this.page.isRestricted()) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menuIntonationOverlayAdd: {
                if (TunerAudioDsp.tunerData.protocolNotes.length == 0) {
                    MainActivity activity = this.page.activity;
                    activity.showToast(activity.getString(R.string.msgToastNthg2add));
                }
                if (TunerAudioDsp.tunerData.protocolNotes.length == 0) {
                    break;
                }
                // At most 10 overlays are kept; an eleventh add only shows a toast.
                if (MainActivity.protocols.notesOverlay.size() >= 10) {
                    MainActivity activity = this.page.activity;
                    activity.showToast(activity.getString(R.string.msgOverlaysFull));
                    break;
                }
                // The four lists are appended together, so one index refers to the same overlay in
                // each of them.
                MainActivity.protocols.notesOverlay.add(TunerAudioDsp.tunerData.protocolNotes);
                MainActivity.protocols.detuneOverlay.add(TunerAudioDsp.tunerData.protocolCents);
                MainActivity.protocols.inharmOverlay.add(TunerAudioDsp.tunerData.protocolInharmonicity);
                MainActivity.protocols.decayOverlay.add(TunerAudioDsp.tunerData.protocolFrequencies);
                break;
            }
            case R.id.menuIntonationOverlayClear:
                MainActivity.protocols.notesOverlay.clear();
                MainActivity.protocols.detuneOverlay.clear();
                MainActivity.protocols.inharmOverlay.clear();
                MainActivity.protocols.decayOverlay.clear();
                break;
            case R.id.menuIntonationOverlayInharmonicity:
                // Only the detune layout reacts. The mode flips to 0 when the inharmonicity
                // setting is above 0, and to 1 otherwise.
                if (this.page.layoutId == R.layout.mainpage_protocol_detune) {
                    this.page.setOverlayMode(AppSettings.protocolOverlayInharmonicity > 0 ? 0 : 1);
                    OverlayProtocol protocols = MainActivity.protocols;
                    ProtocolChartView chart = this.page.protocolChart;
                    if (chart != null) {
                        chart.addSeries(protocols.stretchOverlay, protocols.ratioOverlay, 0, this.page.overlayCurve);
                        this.page.protocolChart.layoutDots();
                    }
                    break;
                }
                break;
            case R.id.menuIntonationOverlaySaveSet:
                // Saving is refused once the database holds exactly 100 sets.
                if (MainActivity.protocolDatabase.size() == 100) {
                    this.page.activity.showToast("Only 100 sets can be saved.");
                } else if (MainActivity.protocols.notesOverlay.size() != 0) {
                    item.getActionView();
                    // The save dialog is posted to the current thread's queue, so it opens after
                    // this click handler returns.
                    new Handler().post(new SaveDialogRunnable(this.page));
                    OverlayProtocol protocols = MainActivity.protocols;
                    ProtocolChartView chart = this.page.protocolChart;
                    if (chart != null) {
                        chart.addSeries(protocols.notesOverlay, protocols.overlayCache, 2, this.page.referenceCurve);
                        this.page.protocolChart.layoutDots();
                    }
                } else if (TunerAudioDsp.tunerData.protocolNotes.length == 0) {
                    this.page.activity.showToast("No overlay data to save");
                } else {
                    this.page.activity.showToast("No overlay data: Add notes first");
                }
                break;

            default:
                break;
        }
        switch (item.getItemId()) {
            case R.id.menuIntonationOverlayAdd:
                ProtocolPage.refreshProtocol(this.page);
                break;
            case R.id.menuIntonationOverlayClear:
                ProtocolPage.refreshProtocol(this.page);
                break;
        }
        // Ids 100 to 199 load saved set id - 100. For example, 103 loads set 3 as a new
        // OverlayProtocol built from it.
        if (item.getItemId() >= 100 && item.getItemId() < 200) {
            OverlayProtocol sc = MainActivity.protocolDatabase.get(item.getItemId() - 100);
            MainActivity.protocols = new OverlayProtocol(sc);
        }
        // Ids 200 to 299 ask before deleting. For example, id 202 shows "Delete Set 3 (name)?"
        // using a 1-based number, and OK passes index 2 to DeleteSetListener.
        if (item.getItemId() >= 200 && item.getItemId() < 300) {
            int index = item.getItemId() - 200;
            String name = MainActivity.protocolDatabase.get(index).tempName;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.page.activity);
            builder.setMessage(new StringBuilder("Delete Set ").append(index + 1).append(" (").append(name).append(")?").toString())
                    .setPositiveButton("OK", new DeleteSetListener(this.page, index)).setNegativeButton("Cancel", new EmptyClickListener(this.page));
            builder.create().show();
        }
        if (item.getItemId() >= 300 && item.getItemId() < 400) {
            int index = item.getItemId() - 300;
            // The index must exist and the saved set must have overlays. Overlays are appended one
            // by one until the limit of 10 is reached, so 8 current overlays plus 4 saved ones
            // adds only 2, then shows the toast.
            if (index < MainActivity.protocolDatabase.size() && MainActivity.protocolDatabase.get(index).notesOverlay.size() != 0) {
                for (int k = 0; k < MainActivity.protocolDatabase.get(index).notesOverlay.size(); k++) {
                    if (MainActivity.protocols.notesOverlay.size() >= 10) {
                        MainActivity activity = this.page.activity;
                        activity.showToast(activity.getString(R.string.msgOverlaysFull));
                        break;
                    }
                    MainActivity.protocols.notesOverlay.add(MainActivity.protocolDatabase.get(index).notesOverlay.get(k));
                    MainActivity.protocols.detuneOverlay.add(MainActivity.protocolDatabase.get(index).detuneOverlay.get(k));
                    MainActivity.protocols.inharmOverlay.add(MainActivity.protocolDatabase.get(index).inharmOverlay.get(k));
                }
            }
        }
        if (item.getItemId() >= 400 && item.getItemId() < 500) {
            this.page.removeOverlay(item.getItemId() - 400);
        }
        if (item.getItemId() >= 500 && item.getItemId() < 600) {
            int keep = item.getItemId() - 500;
            // Walks from the last index down, so each removal leaves the indices still to visit
            // unchanged. Example: with 4 overlays and keep = 1, it removes 3, 2, then 0.
            if (keep >= 0 && MainActivity.protocols.notesOverlay.size() > keep) {
                // remove every overlay except the chosen one
                int size = MainActivity.protocols.notesOverlay.size();
                while (--size >= 0) {
                    if (keep == size) {
                        continue;
                    }
                    MainActivity.protocols.notesOverlay.remove(size);
                    MainActivity.protocols.detuneOverlay.remove(size);
                    MainActivity.protocols.inharmOverlay.remove(size);
                }
            }
        }
        if (item.getItemId() >= 600 && item.getItemId() < 700) {
            // Ids 600 to 699 set the harmonic count to id - 600 and clear the as-notes setting.
            // Ids 700 to 799 do the reverse. Both reset the overlay mode to 0 and rebuild the
            // curves.
            this.page.setOverlayMode(0);
            AppSettings.protocolOverlayHarmonics = item.getItemId() - 600;
            AppSettings.protocolOverlayHarmonicsAsNotes = 0;
            this.page.initCurves();
        }
        if (item.getItemId() >= 700 && item.getItemId() < 800) {
            this.page.setOverlayMode(0);
            AppSettings.protocolOverlayHarmonics = 0;
            AppSettings.protocolOverlayHarmonicsAsNotes = item.getItemId() - 700;
            this.page.initCurves();
        }
        // Runs for every item, including ones already refreshed above.
        ProtocolPage.refreshProtocol(this.page);
        return true;
    }
}
