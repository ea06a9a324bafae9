/*
 * Guitar setup page that uses recorded protocol notes to estimate how far the nut and the bridge
 * are off, shown in mm, inches or 64ths. It compares measured frequency ratios with the ratios a
 * tuning model expects for the chosen scale length. A spinner offers preset lengths plus a custom
 * entry that opens ScaleLengthDialog, which writes back into scaleLengths, selectedIndex and
 * scaleLength. Each onDataChanged rebuilds the model, runs both estimates and refreshes the four
 * text views.
 */
package app.tuner.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.text.StringUtil;
import app.util.MathUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;
import java.util.Vector;

public class ScaleEditorPanel extends ProtocolPage {
    public TextView nutText, bridgeText, nutInfoText, bridgeInfoText;
    public String unitSuffix;
    /**
     * Multiplier from millimetres to the display unit.
     */
    public double unitFactor;
    public int decimalPlaces;
    public Spinner scaleSpinner;
    public double scaleLength;
    public Tuning stringModel;
    public double bridgeOffset;
    public double nutOffset;
    /**
     * Temperament index from the previous update, so the temperament notices appear only when it
     * changes.
     */
    public int lastTemperament = 0;
    public double nutCents, bridgeCents;
    public ArrayList<String> scaleNames;
    public int selectedIndex;
    /**
     * Preset lengths in mm; the last slot holds the custom length.
     */
    public double[] scaleLengths;

    public ScaleEditorPanel(MainActivity activity, Activity fragment,
                            ViewGroup parentView, int[] layoutIds) {

        super(activity, fragment, parentView, layoutIds);

        // Unit 2 shows inches with two decimals and unit 3 shows whole 64ths of an inch. Any other
        // value shows millimetres with one decimal, so 3.2 mm reads as 0.13" or 8/64".
        switch (AppSettings.unitLength) {
            default:
                unitFactor = 1.0;
                unitSuffix = " mm";
                decimalPlaces = 1;
                break;
            case 2:
                unitFactor = 1.0 / 25.4;
                unitSuffix = "\"";
                decimalPlaces = 2;
                break;
            case 3:
                unitFactor = 64.0 / 25.4;
                unitSuffix = "/64\"";
                decimalPlaces = 0;
                break;
        }

        scaleSpinner = rootView.findViewById(R.id.spinnerTemperamentEditor);
        scaleNames = new ArrayList<>();
        scaleNames.add("Gibson Guitars"); // 0
        scaleNames.add("Fender Guitars"); // 1
        scaleNames.add("Fender Basses"); // 2
        scaleNames.add("Gibson Basses"); // 3
        scaleNames.add("Custom"); // 4

        scaleLengths = new double[5];
        scaleLengths[0] = 628.0;
        scaleLengths[1] = 648.0;
        scaleLengths[2] = 864.0;
        scaleLengths[3] = 775.0;
        // This value is overwritten below by the saved custom length.
        scaleLengths[4] = 11.0;

        // The saved index must be 0 to 4, because it indexes scaleLengths directly.
        selectedIndex = AppSettings.guitSetupScale;
        scaleLengths[4] = AppSettings.guitSetupCustomLength;
        scaleLength = scaleLengths[selectedIndex];
        AppSettings.guitSetupScale = selectedIndex;
        if (scaleSpinner != null) {
            scaleSpinner.setAdapter(createScaleAdapter());
            scaleSpinner.setSelection(selectedIndex, false);
            scaleSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!isRestricted()) {
                                // The adapter has one entry more than scaleLengths, the trailing
                                // Set Custom item, so this position opens the dialog. It is posted
                                // to a Handler so it runs after this callback returns.
                                if (position == scaleLengths.length) {
                                    Handler handler = new Handler();
                                    handler.post(new ScaleLengthDialog(
                                            ScaleEditorPanel.this, ScaleEditorPanel.this.activity));
                                } else {
                                    scaleLength = scaleLengths[position];
                                    selectedIndex = position;
                                    AppSettings.guitSetupScale = position;
                                }
                            } else {
                                // While restricted, the spinner snaps back to the previous choice
                                // and nothing is stored.
                                scaleSpinner.setSelection(selectedIndex, false);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }

        this.bridgeText = rootView.findViewById(R.id.textBridge);
        this.nutText = rootView.findViewById(R.id.textNut);
        this.nutInfoText = rootView.findViewById(R.id.textNutInfo);
        this.bridgeInfoText = rootView.findViewById(R.id.textBridgeInfo);
    }

    @Override
    public void onDataChanged(TunerState data) {
        this.data = data;
        // A fresh model is built from the current temperament on every update, before the
        // overrides below.
        this.stringModel = new Tuning(AppSettings.temperament);
        super.onDataChanged(data);
        if (AppSettings.temperament.temperamentIndex > 0) {
            // When temperaments are not allowed for setup, the model falls back to index 0 with
            // all twelve semitone offsets at zero.
            if (!AppSettings.guitarSetupAllowTemp) {
                this.stringModel.temperamentIndex = 0;
                for (int idx = 0; idx < 12; ++idx) {
                    this.stringModel.semitoneCents[idx] = 0.0;
                }
                if (AppSettings.temperament.temperamentIndex != this.lastTemperament) {
                    activity.showToast("Ignoring temperament setting\n" +
                            "(See Guitar Setup Settings)");
                }

            } else if (AppSettings.temperament.temperamentIndex != this.lastTemperament) {
                activity.showToast("Using " + MainActivity.temperament.allNames.get(AppSettings.temperament.temperamentIndex)
                        + "\n(See Guitar Setup Settings)");
            }

        }

        this.lastTemperament = AppSettings.temperament.temperamentIndex;

        boolean nutValid = false;
        boolean bridgeValid;

        // Both estimates need at least two recorded frequencies; otherwise both results are marked
        // invalid.
        if (this.data.protocolFrequencies.length > 1) {
            // The note of the lowest frequency, rounded to a whole note number, is the reference
            // for every ratio below.
            int idx = MathUtil.indexOfMin(this.data.protocolFrequencies);
            double[] notes = this.data.protocolNotes;
            double[] freqs = this.data.protocolFrequencies;
            int refNote = (int) Math.round(notes[idx]);

            // reference frequency: mean of all partials belonging to the lowest note
            double refFreq;
            if (notes.length == 0) {
                refFreq = 0.0;
            } else if (notes.length == 1) {
                refFreq = freqs[0];
            } else {
                Vector<Double> deltas = new Vector<>();
                for (int i = 0; i < notes.length; ++i) {
                    if (refNote == (int) Math.round(notes[i])) {
                        deltas.add(freqs[i]);
                    }
                }
                refFreq = MathUtil.mean(deltas);
            }

            this.nutCents = 0.0;
            if (freqs.length >= 2) {
                int refIndex = (int) Math.round(notes[idx]);
                double refAmpl = this.scaleLength;
                Vector<Double> offsets = new Vector<>();
                Vector<Double> ratios = new Vector<>();
                Vector<Double> cents = new Vector<>();

                for (int i = 0; i < freqs.length; ++i) {
                    double freq = freqs[i];
                    int level = (int) Math.round(notes[i]);
                    double ratio = freq / refFreq;
                    // Only ratios from 1.03 to 1.14 count for the nut, about one to two semitones
                    // up (a semitone is about 1.0595, a whole tone about 1.1225). The reference's
                    // own partials at 1.0 are excluded.
                    if (!(ratio < 1.03) && !(ratio > 1.14)) {
                        // baseCents is cleared only while the expected ratio is computed, then
                        // restored.
                        double savedBase = this.stringModel.baseCents;
                        this.stringModel.baseCents = 0.0;
                        double expected = this.stringModel.noteFrequency(level) / this.stringModel.noteFrequency(refIndex);
                        this.stringModel.baseCents = savedBase;
                        cents.add(MathUtil.ratioToCents(ratio / expected));
                        // The offset equals L*(measured/expected - 1). For example, L=648 with
                        // 1.0600 measured against 1.0595 expected gives about +0.31 mm, which
                        // reads as too long.
                        offsets.add(refAmpl / expected * freq / refFreq - refAmpl);
                        ratios.add(freq / expected);
                    }
                }

                // Nut results are averaged over every qualifying partial; if there are none, the
                // nut is invalid.
                if (offsets.size() > 0) {
                    this.nutOffset = MathUtil.mean(offsets);
                    MathUtil.mean(ratios);
                    this.nutCents = MathUtil.mean(cents);
                    nutValid = true;
                } else {
                    this.nutOffset = 0.0;
                    nutValid = false;
                }
            }

            this.bridgeCents = 0.0;
            if (freqs.length >= 2) {
                double refAmpl = this.scaleLength;
                int refIndex = (int) Math.round(notes[idx]);
                Vector<Double> offsets = new Vector<>();
                Vector<Double> cents = new Vector<>();

                for (int i = 0; i < freqs.length; ++i) {
                    double freq = freqs[i];
                    int level = (int) Math.round(notes[i]);
                    double ratio = freq / refFreq;
                    // The bridge uses only partials at least 1.49 times the reference, such as the
                    // octave at 2.0.
                    if (!(ratio < 1.49)) {
                        double deviation = ratio / (this.stringModel.noteFrequency(level) / this.stringModel.noteFrequency(refIndex));
                        cents.add(MathUtil.ratioToCents(deviation));
                        double shortfall = 1.0 - deviation;
                        double stretch = ratio - 1.0;
                        // With d = measured/expected, s = 1-d and t = ratio-1, the offset is (L -
                        // L*s/t)*s/t. For example, L=648 and an octave measured at 2.004 give
                        // d=1.002 and s/t of about -0.00199, so the offset is about -1.29 mm,
                        // which reads as too short.
                        offsets.add((refAmpl - refAmpl * shortfall / stretch) * shortfall / stretch);
                    }
                }

                if (offsets.size() > 0) {
                    this.bridgeOffset = MathUtil.mean(offsets);
                    this.bridgeCents = MathUtil.mean(cents);
                    bridgeValid = true;
                } else {
                    this.bridgeOffset = 0.0;
                    bridgeValid = false;
                }
            } else {
                bridgeValid = false;
            }
        } else {
            bridgeValid = false;
            nutValid = false;
        }

        // An invalid result shows a dash placeholder and an info label without a value.
        if (!bridgeValid) {
            if (this.bridgeText != null) {
                this.bridgeText.setText("- - ");
            }

            if (this.bridgeInfoText != null) {
                this.bridgeInfoText.setText("Error at Bridge:");
            }
        } else {
            // The absolute offset is converted and rounded first. A direction is added only when
            // the rounded text is not zero, so 0.04 mm at one decimal reads just 0.0 mm.
            String formatted = MathUtil.formatNumber(Math.abs(this.bridgeOffset) * this.unitFactor, this.decimalPlaces);

            boolean show0dec = (Double.valueOf(formatted) != 0.0);
            if (this.bridgeText != null) {
                // Negative offsets read as too short and positive ones as too long.
                this.bridgeText.setText(
                        formatted + this.unitSuffix +
                                (show0dec ? (this.bridgeOffset < 0.0 ? " too short" : " too long") : ""));
            }

            if (this.bridgeInfoText != null) {
                StringBuilder sb = StringUtil.newBuilder("Error at Bridge: ");

                // Appends the averaged cents deviation with a c suffix.
                this.bridgeInfoText.setText(StringUtil.appendFormattedToString(this.bridgeCents, 1.0, sb, " c"));
            }
        }

        if (!nutValid) {
            if (this.nutText != null) {
                this.nutText.setText("- - ");
            }

            if (this.nutInfoText != null) {
                this.nutInfoText.setText("Error at Nut:");
            }
        } else {
            // Uses the same formatting rules as the bridge value above.
            String formatted = MathUtil.formatNumber(Math.abs(this.nutOffset) * this.unitFactor, this.decimalPlaces);

            boolean show0dec = (Double.valueOf(formatted) != 0.0);
            if (this.nutText != null) {
                this.nutText.setText(
                        formatted
                                + this.unitSuffix + (show0dec ? (this.nutOffset < 0.0 ? " too short" : " too long") : ""));
            }

            if (this.nutInfoText != null) {
                StringBuilder sb = StringUtil.newBuilder("Error at Nut: ");

                this.nutInfoText.setText(StringUtil.appendFormattedToString(this.nutCents, 1.0, sb, " c"));
            }
        }

    }

    @Override
    public void resetAudio() {
        super.resetAudio();
    }

    @Override
    public void refresh() {
        // Sets the activity's reference frequency from the first protocol entry's cents relative
        // to the reference pitch; with no notes, nothing changes.
        if (data.protocolNotes.length > 0) {
            activity.setReferenceFreq(
                    MathUtil.centsToFrequency(data.protocolCents[0], AppSettings.temperament.referencePitch));
        }
    }

    /**
     * Builds one label per preset showing its length in mm and in inches (648 mm is about 25.5
     * inches), then appends the Set Custom entry, whose position equals scaleLengths.length.
     */
    public final ArrayAdapter createScaleAdapter() {
        ArrayList<String> options = new ArrayList<>();

        for (int i = 0; i < scaleNames.size(); i++) {
            String op = scaleNames.get(i) + ": "
                    + MathUtil.formatNumber(scaleLengths[i]) + " mm / "
                    + MathUtil.formatNumber(scaleLengths[i] / 25.4, 1.0) + "\"";
            options.add(op);
        }
        options.add("Set Custom ...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, R.layout.tempedit_spinner, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }
}
