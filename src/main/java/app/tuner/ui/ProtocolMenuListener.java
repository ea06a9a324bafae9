/*
 * Handles the popup menu of a ProtocolPanel. Item 999 acts according to mode: mode 1 stores index
 * into DSP value 28, and mode 2 deletes column index from every row of both decay overlays. Either
 * mode then refreshes the panel. Item 997 builds a text table from the live decay data, the stored
 * protocol and any comparison data, and shows it in a HelpDialog, or a toast when it is empty. The
 * two ids are checked independently, and every click reports as handled.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;

import java.util.ArrayList;

import app.text.StringUtil;
import app.util.MathUtil;

public class ProtocolMenuListener implements PopupMenu.OnMenuItemClickListener {


    public final ProtocolPanel owner;
    /**
     * Selects the 999 action: 1 or 2; any other value does nothing.
     */
    public final int mode;
    /**
     * Column or value index this menu was opened for.
     */
    public final int index;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == 999) {
            switch (this.mode) {
                case 1:
                    TunerAudioDsp.setValUInt(28, this.index);
                    ProtocolPanel.refreshFromOverlay(this.owner);
                    break;
                case 2:
                    // Remove the selected column from every protocol row.
                    if (this.index >= 0 && MainActivity.decayProtocols.notesOverlay.size() != 0
                            && MainActivity.decayProtocols.notesOverlay.get(0).length > this.index) {
                        for (int row = 0; row < MainActivity.decayProtocols.notesOverlay.size(); row++) {
                            ArrayList<double[]> primary = MainActivity.decayProtocols.notesOverlay;
                            // notesOverlay and decayOverlay are edited row by row together, so
                            // their rows keep the same column count.
                            primary.set(row, MathUtil.removeAt(primary.get(row), this.index));
                            ArrayList<double[]> secondary = MainActivity.decayProtocols.decayOverlay;
                            secondary.set(row, MathUtil.removeAt(secondary.get(row), this.index));
                        }
                    }
                    ProtocolPanel.refreshFromOverlay(this.owner);
                    break;
            }
        }
        if (item.getItemId() == 997) {
            String text = "";
            // Without history the live part stays empty, and the table holds only the stored
            // protocol text.
            if (TunerAudioDsp.tunerData.historyLevels.size() > 0 && TunerAudioDsp.tunerData.historyLevels.get(0).length > 0) {
                StringBuilder sb = StringUtil.newBuilder("Decay Protocol:\n(Overall Values: Decay, T60)\n");
                double[] overall = TunerAudioDsp.tunerData.levelsDbSmoothed;
                double[] rates = TunerAudioDsp.tunerData.decayRates;
                for (int i = 0; i < overall.length; i++) {
                    // Each line starts from the text gathered so far, so text ends up holding all
                    // rows.
                    StringBuilder line = StringUtil.newBuilder(text);
                    // Rows are numbered from 1: i = 0 writes "1  ".
                    StringUtil.appendSum(i, 1, line, "  ");
                    line.append(MathUtil.formatNumber(overall[i])).append("  ");
                    // A rate of -100 or lower is shown as "---".
                    if (rates[i] > -100.0) {
                        line.append(MathUtil.formatNumber(rates[i], 1.0)).append(" dB/s  ");
                    } else {
                        line.append("--- dB/s  ");
                    }
                    // T60 is only finite for a falling level.
                    if (-60.0 / rates[i] < 500.0 && rates[i] < 0.0) {
                        double t60 = 0.0;
                        // For a rate of -100 or lower, t60 stays 0 and prints as 0.
                        if (!(rates[i] <= -100.0)) {
                            t60 = -60.0 / rates[i];
                        }
                        line.append(MathUtil.formatNumber(t60, 2)).append(" s  ");
                    } else {
                        line.append("\u221e s  ");
                    }
                    text = StringUtil.concat(line.toString(), "\n");
                }
                sb.append(text).append("\n(").append(AppSettings.nHarmsDecayProtocol)
                        .append(" Harmonics, ").append(AppSettings.decayInDb ? "s" : "dB/s").append(")\n");
                sb.append(MathUtil.formatDecayTable(TunerAudioDsp.tunerData.historyLevels,
                        TunerAudioDsp.tunerData.decayTimes, AppSettings.nHarmsDecayProtocol));
                text = StringUtil.concat(sb.toString(), "\n\n");
            }
            // The stored protocol text is appended even when there is no live data, so the toast
            // appears only when all parts are empty.
            String table = text + MainActivity.decayProtocols.getText();
            if (this.owner.compareData.notesOverlay.size() > 0) {
                table = table + "\nComparison " + this.owner.compareData.getText();
            }
            MainActivity activity = this.owner.activity;
            if (table.length() > 0) {
                new HelpDialog(activity, "Sustain Table", table + "\n");
            } else {
                activity.showToast("No values in protocol.");
            }
        }
        return true;
    }

    public ProtocolMenuListener(ProtocolPanel owner, int mode, int index) {
        this.owner = owner;
        this.mode = mode;
        this.index = index;
    }
}
