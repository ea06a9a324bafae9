/*
 * Handles the popup menu on the protocol page, with three actions picked by item id. Id 999
 * deletes a single overlay value (kind 2) or sends the column to the DSP (kind 1); id 997 builds a
 * text table of the current measurement plus every stored overlay and opens it in a help dialog;
 * id 996 averages the measured deviations per pitch class into a custom temperament and switches
 * to the editor page. The constructor fixes row, column and value arrays for the one cell the menu
 * was opened on.
 */
package app.tuner.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.text.StringUtil;
import app.util.MathUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

/** Listener class for protocol menu in {@link ProtocolPage}
 * (user clicks on a menu item) 
 * 
 *
 */
public class OverlayItemClickListener implements PopupMenu.OnMenuItemClickListener {

	public final ProtocolPage owner;
	
	public final int kind;
	public final int row;
	public final int column;
	public final double[] valuesA;
	public final double[] valuesB;
	
	public OverlayItemClickListener(ProtocolPage owner, int kind, int row, int column, double[] valuesA, double[] valuesB) {
		this.owner = owner;
		this.kind = kind;
		this.row = row;
		this.column = column;
		this.valuesA = valuesA;
		this.valuesB = valuesB;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		if (item.getItemId() == 999) {
			if (kind == 2) {
				// Bounds are checked against the notes list only; the detune and inharmonicity
				// lists are edited with the same row and column, so all three are expected to have
				// matching shapes.
				if (row >= 0 && column >= 0 && MainActivity.protocols.notesOverlay.size() > row
						&& MainActivity.protocols.notesOverlay.get(row).length > column) {
					ArrayList<double[]> notes = MainActivity.protocols.notesOverlay;
					notes.set(row, MathUtil.removeAt(notes.get(row), column));
					ArrayList<double[]> detunes = MainActivity.protocols.detuneOverlay;
					detunes.set(row, MathUtil.removeAt(detunes.get(row), column));
					ArrayList<double[]> inharms = MainActivity.protocols.inharmOverlay;
					inharms.set(row, MathUtil.removeAt(inharms.get(row), column));
					// An overlay row whose last note was just removed is dropped as a whole.
					if (MainActivity.protocols.notesOverlay.get(row).length == 0)
						owner.removeOverlay(row);
				}
				ProtocolPage.refreshProtocol(owner);
			}
			
			if (kind == 1) {
				TunerAudioDsp.setValUInt(28, column);
				ProtocolPage.refreshProtocol(owner);
			}
				
		}
		
		if (item.getItemId() == 997) {
			
			StringBuilder table = new StringBuilder();
			
			TunerState data = TunerAudioDsp.tunerData;
			String overlays = "";
			String measurement;
			// With no protocol notes the measurement section is left empty and only overlays can
			// fill the table.
			if (data.protocolNotes.length != 0) {
				StringBuilder header = StringUtil.newBuilderWith(
						StringUtil.concat(
							StringUtil.newBuilderWith("", "Intonation Measurement: ")
								.append(data.protocolNotes.length).append(" notes\n").toString(),
							"Settings:\n"),
						"Reference pitch: ");
				StringBuilder stretchLine = StringUtil.newBuilderWith(
						StringUtil.appendFormattedToString(AppSettings.temperament.referencePitch, 1.0, header, " Hz\n"),
						"Stretch tuning: ");
				String text = StringUtil.concat(
						StringUtil.concat(
							StringUtil.newBuilderWith(
								StringUtil.appendFormattedToString(AppSettings.temperament.baseCents, 1.0, stretchLine, " cent/octave, \n"),
								"Temperament: ")
								.append(MainActivity.temperament.getSummary())
								.append("\n")
								.toString(),
							"Values:\n"),
						"(No.  Note  Hz  Cent  Inharmonicity  MIDI)\n");
		
				// Each row is number, note name with octave, frequency, cents, inharmonicity and
				// rounded MIDI number; k+1 gives 1-based numbering.
				for (int k = 0; k < data.protocolNotes.length; ++k) {
					double cent = data.protocolNotes[k];
					
					StringBuilder line = new StringBuilder();
					line.append(k+1).append("   ").append( MathUtil.noteName(cent) ).append( MathUtil.octaveLabel(cent) ).append("   ");
					StringUtil.appendFormatted(data.protocolFrequencies[k], 2.0, line, "   ");
					StringUtil.appendFormatted(data.protocolCents[k], 1.0, line, "   ");
					text = StringUtil.newBuilder(text)
						.append(
							line.append( MathUtil.formatNumber(data.protocolInharmonicity[k], 2.0) )
								.append("   ")
								.append( (int)Math.round(cent) )
								.append("\n")
								.toString()
						)
						.toString();
				}
					
				StringBuilder stats = StringUtil.newBuilderWith(StringUtil.concat(text, "Statistics:\n"), "Average tuning: ");
				StringBuilder inharmLine = StringUtil.newBuilderWith(
						StringUtil.appendFormattedToString(data.protocolMeanCents, 1.0, stats, " cent\n"),
						"Average inharmonicity: ");
				StringBuilder avgStretchLine = StringUtil.newBuilderWith(
						StringUtil.appendFormattedToString(data.protocolMeanInharmonicity, 1.0, inharmLine, " cent/harmonic\n"),
						"Average stretch: ");
				measurement = StringUtil.concat(
						StringUtil.newBuilderWith(
							StringUtil.newBuilderWith(
								StringUtil.appendFormattedToString(data.protocolStretch, 1.0, avgStretchLine, " cent/octave\n"),
								"Total stretch: ")
								.append( MathUtil.formatNumber(AppSettings.temperament.baseCents + data.protocolStretch, 1.0) )
								.append(" cent/octave\n")
								.toString(),
							"Nearest Temperament: ")
							.append(MainActivity.temperament.getLabel(data.suggestedTemperament, data.suggestedRoot))
							.append("\n")
							.toString(),
						"\n");
			}
			else {
				measurement = "";
			}
			StringBuilder result = table.append(measurement);
			
			// append overlays
			{
				OverlayProtocol overlay = MainActivity.protocols;
				if (overlay.notesOverlay.size() != 0) {
					int next;
					// The loop index advances to whatever appendSum returns, not by a plain
					// increment.
					for (int k = 0; k < overlay.notesOverlay.size(); k = next) {
						// Each head begins with the text accumulated so far, so once the loop
						// finishes, overlays holds every overlay section in order.
						StringBuilder head = StringUtil.newBuilderWith(overlays, "Overlay no. ");
						next = StringUtil.appendSum(k, 1, head, ": ");
						
						String text = StringUtil.concat(
								head.append(overlay.notesOverlay.get(k).length).append(" notes\n").toString(),
								"(No.  Note  Cent  Inharmonicity  MIDI)\n");
				
						for (int kk = 0; kk < overlay.notesOverlay.get(k).length; ++kk) {
							double cent = overlay.notesOverlay.get(k)[kk];
							
							StringBuilder line = new StringBuilder();
							line.append(kk+1).append("   ").append( MathUtil.noteName(cent) ).append( MathUtil.octaveLabel(cent) ).append("   ");
							StringUtil.appendFormatted(overlay.detuneOverlay.get(k)[kk], 1.0, line, "   ");
							text = StringUtil
								.newBuilder(text)
								.append(
									line.append( MathUtil.formatNumber(overlay.inharmOverlay.get(k)[kk], 2.0) )
										.append("   ")
										.append( (int)Math.round(cent) )
										.append("\n")
										.toString()
								)
								.toString();
						}
						overlays = StringUtil
							.concat(text, "\n");
					}
				}
			}
	
			String content = result.append(overlays).toString();
			// An empty string means neither a measurement nor any overlay is present, so a toast
			// replaces the dialog.
			if (content.length() > 0) {
				new HelpDialog(owner.activity, "Intonation Table", content);
				
			}
			else 
				owner.activity.showToast("No values in protocol.");
			
			return true;	
		}
		
		if (item.getItemId() == 996) {
			TemperamentLibrary temperament = MainActivity.temperament;
			double[] baseCents = temperament.temperamentCentsAt(temperament.temperamentIndex, temperament.rootIndex, temperament.ratio);
			int[] counts = new int[12];
			double[] sums = new double[12];
			for (int k = 0; k < valuesA.length; k++) {
				// Pitch class from the rounded note number: 69.2 rounds to 69 and 69 % 12 gives 9,
				// the class treated below as A.
				int note = (int)Math.round(valuesA[k]) % 12;
				// Measured cents are added to the current temperament's offset for that class, so
				// the result is an absolute deviation.
				double cents = valuesB[k] + baseCents[note];
				counts[note]++;
				sums[note] += cents;
			}
			
			double[] deviations = new double[12];
			double total = 0.0;
			int used = 0;
			for (int note = 0; note < 12; note++) {
				if (counts[note] > 0) {
					// Averages per class; e.g. readings of 4 and 6 cents for class 9 give 5.
					deviations[note] = sums[note] / counts[note];
					total += deviations[note];
					used++;
				}
			}
			double mean = total / used;
			// relative to A when A was measured, otherwise to the mean deviation
			double reference = counts[9] > 0 ? deviations[9] : mean;
			for (int note = 0; note < 12; note++) {
				if (counts[note] > 0)
					deviations[note] -= reference;
			}
			temperament.selectCustom(deviations);
			
			PagerFragment pages = owner.activity.pageFragment;
			// index of the temperament editor page, page 4 if it is not listed
			int pageIndex = 0;
			// Linear search of the page layouts for the temperament editor; if none matches, page
			// 4 is used.
			while (true) {
				if (pageIndex >= PageLayouts.layoutIds.length) {
					pageIndex = 4;
					break;
				}
				if (PageLayouts.layoutIds[pageIndex] == R.layout.mainpage_tempeditor)
					break;
				pageIndex++;
			}
			pages.selectPage(pageIndex);
			return true;
		}
		
		return true;
	}

}
