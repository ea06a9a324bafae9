/*
 * Runs the temperament editing page: a chart of each semitone's cent value with optional
 * comparison and interval-deviation overlays, a strobe text view, spinners for temperament and
 * root, a seek bar for scale, and several popup menus. Every control changes the shared static
 * MainActivity.temperament through select or selectCustom. It then calls updateChart to redraw
 * from that state, and also refreshControls when spinner contents or positions may have changed.
 * Overlay data sits in the temperament's workingSet lists, which menu handlers fill and
 * updateChart reads and partly rebuilds on each call. Menu actions that edit data are skipped
 * while isRestricted() is true, and dialogs are posted through a Handler rather than opened inside
 * the menu callback.
 */
package app.tuner.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.MathUtil;
import app.text.StringUtil;
import app.tuner.chart.ChartStyle;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.ProtocolChartView;
import de.prinelio.harmonictuner.StrobeViewText;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

/**
 * Page for editing temperaments.
 */
public class TemperamentEditor extends Page
{
public static double[] noValues = new double[0];
public EditText editText;
/**
 * Three plot styles are set up once in the constructor and handed to chartView on every
 * updateChart. tunerOverlay styles the current temperament's cents, protocolOverlay styles the
 * comparison overlay series, and justOverlay styles the interval deviation dots.
 */
public PlotState tunerOverlay;
public PlotState protocolOverlay;
public PlotState justOverlay;
public ProtocolChartView chartView;
public StrobeViewText strobeView;
public Spinner temperamentSpinner;
public Spinner rootSpinner;
public TextView ratioText;
public SeekBar ratioSeekBar;

/**
 * The order of steps matters. Plot styles must exist before the first updateChart. refreshControls
 * runs only after the spinner and seek bar listeners are attached, so its programmatic selections
 * go through those listeners. Each button is wired only if its view exists in this layout.
 */
public TemperamentEditor(MainActivity context, Activity panel, ViewGroup container, int[] pointerIds) {
    super(context, panel, container, pointerIds);

    tunerOverlay = new PlotState();
    tunerOverlay.params = new ChartStyle(3,0,0,0,0,1,1);
    tunerOverlay.mode = 2;

    protocolOverlay = new PlotState();
    protocolOverlay.params = new ChartStyle(10,0,1,0.6,0.6,0.82,0.82);
    protocolOverlay.mode = 0;

    justOverlay = new PlotState();
    justOverlay.params = new ChartStyle(3,0,1,0.6,0.6,0.9,0.9);
    justOverlay.gain = 0.25;
    justOverlay.mode = 0;

    chartView = rootView.findViewById(R.id.protocolChartView);
    // Tapping a chart dot opens a note menu. The menu is anchored at the activity's
    // audioLevelThreshControl view, not at the dot, so nothing appears when that view is absent.
    chartView.setOnProtocolDotSelectedListener(new ProtocolChartView.DotSelectedListener() {
        @Override
        public void onDotSelected(int x, int y, int note) {
            // popup menu to adjust the selected note of the temperament
            StringBuilder out = new StringBuilder();
            // Builds the header entry as the note name followed by that note's displayCents value
            // in parentheses with a "c" suffix.
            out.append( MathUtil.noteName(note) ).append(" (");
            double cents = MainActivity.temperament.displayCents[note];
            String label = StringUtil.appendFormattedToString(cents, 1, out, "c)");
            View controlAnchor = activity.findViewById(R.id.audioLevelThreshControl);
            if (controlAnchor != null ) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.PageMenuStyle);
                PopupMenu popup = new PopupMenu(contextThemeWrapper, controlAnchor);
                // Items with IDs 997 to 999 and the R.id entries are all resolved by
                // CentSlotMenuListener, which receives the tapped note index.
                popup.getMenu().add(0, 998, 0, label);
                popup.getMenu().add(0, 999, 0, "Set ...");
                popup.getMenu().add(0, R.id.temperamentEditorSet0, 0, "Set to 0");
                popup.getMenu().add(0, R.id.temperamentEditorSetAvg, 0, "Set to Average");
                // The ID suffixes count the semitones of each interval: 7 for the fifth, 5 for the
                // fourth, 4 for the major third and 3 for the minor third, which is why the labels
                // and the numbers differ.
                popup.getMenu().add(0, R.id.temperamentEditorSetPerfect7, 0, "Set Perfect 5th");
                popup.getMenu().add(0, R.id.temperamentEditorSetPerfect5, 0, "Set Perfect 4th");
                popup.getMenu().add(0, R.id.temperamentEditorSetPerfect4, 0, "Set Perfect Maj. 3rd");
                popup.getMenu().add(0, R.id.temperamentEditorSetPerfect3, 0, "Set Perfect Min. 3rd");
                popup.getMenu().add(0, 997, 0, "Info / Statistics ...");

                popup.setOnMenuItemClickListener(new CentSlotMenuListener(TemperamentEditor.this, note));

                popup.show();
            }
        }
    });
    // Restores the zoom stored in AppSettings; the zoom menu below writes new choices back to the
    // same field.
    chartView.setZoomCt(AppSettings.zoomCt);

    // When present, the strobe text view is set up for twelve entries. updateChart copies
    // strobeView.harmonicCount values into it, so the source cents array must be at least that
    // long.
    strobeView = rootView.findViewById(R.id.protocolDataText);
    if (strobeView != null) {
        strobeView.setNHarms(12);
    }

    // This first draw happens before the spinners and seek bar exist, which works because
    // updateChart touches only chartView and strobeView.
    updateChart();

    temperamentSpinner = (Spinner) rootView.findViewById(R.id.spinnerTemperamentEditor);
    // The adapter is temporarily backed by the current extraNames list; refreshControls replaces
    // both that list and the adapter.
    ArrayAdapter temperamentAdapter = new ArrayAdapter(activity,
            R.layout.tempedit_spinner,
            MainActivity.temperament.extraNames);
    temperamentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    temperamentSpinner.setAdapter(temperamentAdapter);
    // Android also reports the initial selection and programmatic setSelection calls here, so
    // refreshControls' setSelection re-enters select as well as user choices do.
    temperamentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Changes only the temperament index and keeps the current root shift and scale.
            MainActivity.temperament.select(i, MainActivity.temperament.shift, MainActivity.temperament.scale);

            updateChart();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });

    rootSpinner = (Spinner) rootView.findViewById(R.id.spinnerTemperamentEditorRoot);
    // The position in the key-name array is used directly as the root shift passed to select.
    ArrayAdapter rootAdapter = ArrayAdapter.createFromResource(activity,
            R.array.keynamesMaj, R.layout.tempedit_spinner);
    rootAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    rootSpinner.setAdapter(rootAdapter);
    rootSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Keeps the selected temperament and scale and replaces only the shift.
            MainActivity.temperament.select(MainActivity.temperament.selectedIndex, i, MainActivity.temperament.scale);

            updateChart();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });

    ratioText = (TextView) rootView.findViewById(R.id.txtTempEditorRatio);
    ratioSeekBar = (SeekBar) rootView.findViewById(R.id.seekBarTempEditorRatio);
    // Progress runs over 40 steps, 0 to 39. MathUtil.progressToValue maps them into the scale
    // range 0.05 to 2.0, and refreshControls uses valueToProgress with the same bounds for the
    // reverse.
    ratioSeekBar.setMax(39);

    ratioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // Holds the last scale computed from the bar; it is read only inside onProgressChanged.
        public double ratio;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The listener does not check fromUser, so a progress set by refreshControls is also
            // converted back into a scale and passed to select.
            ratio = MathUtil.progressToValue(progress, 39, 0.05, 2.0);
            // Shows the scale as a percentage: a ratio of 0.5 is shown as 50 with a percent sign.
            ratioText.setText(MathUtil.formatNumber(ratio * 100, 0.0) + "%");

            MainActivity.temperament.select(MainActivity.temperament.selectedIndex, MainActivity.temperament.shift, ratio);

            updateChart();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    });

    refreshControls();

    // The zoom menu only changes the chart's view range, so no updateChart is needed. The menu
    // item ID is turned into a zoom value by zoomIndexForMenu.
    TextView button = (TextView) rootView.findViewById(R.id.buttonZoom);
    if( button != null ) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                PopupMenu popup = new PopupMenu(activity, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_protocol_tune_zoom, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int ct = zoomIndexForMenu(item.getItemId());
                        AppSettings.zoomCt = ct;
                        chartView.setZoomCt(ct);
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    // The edit menu offers only the A-based normalize item, but the handler also accepts the
    // C-based and average-based IDs.
    button = (TextView) rootView.findViewById(R.id.buttonEdit);
    if( button != null ) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.PageMenuStyle);
                PopupMenu popup = new PopupMenu(contextThemeWrapper, v);
                popup.getMenu().add(0, R.id.temperamentEditorNormA, 0, "Normalize");
                popup.getMenu().add(0, R.id.temperamentEditorUseTunerSetting, 0, "Use Tuner Setting");
                popup.getMenu().add(0, R.id.temperamentEditorUseNearest, 0, "Use Most Similar");
                popup.getMenu().add(0, R.id.temperamentEditorEditTemp, 0, "Edit ...");
                popup.getMenu().add(0, R.id.temperamentEditorInputTemp, 0, "Input ...");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (! isRestricted()) {
                            switch (menuItem.getItemId()) {
                                case R.id.temperamentEditorUseTunerSetting:
                                    // Reloads the tuner's own temperamentIndex, rootIndex and
                                    // ratio, which discards the editor's changes.
                                    MainActivity.temperament.select(MainActivity.temperament.temperamentIndex, MainActivity.temperament.rootIndex, MainActivity.temperament.ratio);
                                    updateChart();
                                    refreshControls();
                                    break;
                                case R.id.temperamentEditorUseNearest:
                                    // Builds a Temperament from the full library and the current
                                    // shifted cents. Its selected index and matching bestRoots
                                    // entry name the closest library temperament, which is shown
                                    // in a toast and then selected with scale 1.
                                    Temperament nearestTemperament = new Temperament(MainActivity.temperament.allTemperaments, MainActivity.temperament.shiftedCents(), -1);
                                    MainActivity.temperament.activity.showToast(MainActivity.temperament.describeTemperament(nearestTemperament.selected, nearestTemperament.bestRoots[nearestTemperament.selected], 1));

                                    MainActivity.temperament.select(nearestTemperament.selected, nearestTemperament.bestRoots[nearestTemperament.selected], 1);

                                    updateChart();
                                    refreshControls();
                                    break;
                                case R.id.temperamentEditorNormC:
                                    // Normalizes against reference index 0, which is C in the C to
                                    // B order used by the export header. The result is stored as a
                                    // custom temperament.
                                    MainActivity.temperament.selectCustom(MathUtil.normalize(MainActivity.temperament.shiftedCents(), 0));

                                    updateChart();
                                    refreshControls();
                                    break;
                                case R.id.temperamentEditorNormAvg:
                                    // Reference -1 is passed here, the case the ID names as
                                    // average-based normalization.
                                    MainActivity.temperament.selectCustom(MathUtil.normalize(MainActivity.temperament.shiftedCents(), -1));

                                    updateChart();
                                    refreshControls();
                                    break;
                                case R.id.temperamentEditorNormA:
                                    // Reference 9 is A in the same C to B order. refreshControls
                                    // follows so the spinner can show the Custom entry when
                                    // selectCustom leaves selectedIndex negative.
                                    MainActivity.temperament.selectCustom(MathUtil.normalize(MainActivity.temperament.shiftedCents(), 9));

                                    updateChart();
                                    refreshControls();
                                    break;
                                // The dialog is posted to the current thread's queue, so it opens
                                // after the popup finishes handling the click. Edit starts the
                                // dialog from the current shifted cents; Input starts it from an
                                // empty array.
                                case R.id.temperamentEditorEditTemp:
                                    menuItem.getActionView();
                                    (new Handler()).post(new TemperamentInputDialog(TemperamentEditor.this, MainActivity.temperament.shiftedCents()));
                                    break;
                                case R.id.temperamentEditorInputTemp:
                                    menuItem.getActionView();
                                    (new Handler()).post(new TemperamentInputDialog(TemperamentEditor.this, new double[0]));
                                    break;
                            }
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    // Resets to temperament index 0 with root 0 and scale 1.
    button = (TextView) rootView.findViewById(R.id.buttonEqual);
    if( button != null ) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.temperament.select(0, 0, 1);

                updateChart();
                refreshControls();
            }
        });
    }

    // Overlay menu. The three deviation entries are checkboxes that mirror AppSettings flags, and
    // the comparison overlay can be cleared, set to the most similar library temperament, set to a
    // chosen library entry, or set to a snapshot of the current temperament.
    button = (TextView) rootView.findViewById(R.id.buttonProtocolOverlay);
    if( button != null ) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.PageMenuStyle);
                PopupMenu popup = new PopupMenu(contextThemeWrapper, v);
                popup.getMenu().add(0, R.id.temperamentEditorShowJust7, 0, "5th Deviation");
                // getItem(size - 1) addresses the item just added, so each checkbox setting
                // applies to its own entry.
                popup.getMenu().getItem(popup.getMenu().size()-1).setCheckable(true);
                popup.getMenu().getItem(popup.getMenu().size()-1).setChecked(AppSettings.temperamentEditorShowJust7);
                popup.getMenu().add(0, R.id.temperamentEditorShowJust4, 0, "Major 3rd Deviation");
                popup.getMenu().getItem(popup.getMenu().size()-1).setCheckable(true);
                popup.getMenu().getItem(popup.getMenu().size()-1).setChecked(AppSettings.temperamentEditorShowJust4);
                popup.getMenu().add(0, R.id.temperamentEditorShowJust3, 0, "Minor 3rd Deviation");
                popup.getMenu().getItem(popup.getMenu().size()-1).setCheckable(true);
                popup.getMenu().getItem(popup.getMenu().size()-1).setChecked(AppSettings.temperamentEditorShowJust3);
                popup.getMenu().add(0, R.id.menuIntonationOverlayClear, 0, "Off");
                popup.getMenu().add(0, R.id.temperamentEditorShowSimilar, 0, "Most Similar");
                addTemperamentSubMenu(popup.getMenu(), "Temperament ...", 100, false);
                popup.getMenu().add(0, R.id.menuIntonationOverlayAdd, 0, "Current");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (! isRestricted()) {
                            switch (menuItem.getItemId()) {
                                case R.id.temperamentEditorShowJust7:
                                    // Flipping the flag is enough, because updateChart rebuilds
                                    // every deviation slot from the three flags.
                                    AppSettings.temperamentEditorShowJust7 = ! AppSettings.temperamentEditorShowJust7;
                                    updateChart();
                                    break;
                                case R.id.temperamentEditorShowJust4:
                                    AppSettings.temperamentEditorShowJust4 = ! AppSettings.temperamentEditorShowJust4;
                                    updateChart();
                                    break;
                                case R.id.temperamentEditorShowJust3:
                                    AppSettings.temperamentEditorShowJust3 = ! AppSettings.temperamentEditorShowJust3;
                                    updateChart();
                                    break;
                                case R.id.temperamentEditorShowSimilar:
                                    // Comparison slot 1 uses the semitone indices as x values and
                                    // the nearest temperament's cents, from temperamentCentsAt
                                    // with its best root and scale 1, as y values.
                                    MainActivity.temperament.workingSet.notesOverlay.set(1, MainActivity.temperament.semitoneIndices);
                                    Temperament nearestTemperament = new Temperament(MainActivity.temperament.allTemperaments, MainActivity.temperament.shiftedCents(), -1);
                                    MainActivity.temperament.activity.showToast(MainActivity.temperament.describeTemperament(nearestTemperament.selected, nearestTemperament.bestRoots[nearestTemperament.selected], 1));

                                    MainActivity.temperament.workingSet.overlayCache.set(1, MainActivity.temperament.temperamentCentsAt(nearestTemperament.selected, nearestTemperament.bestRoots[nearestTemperament.selected], 1));

                                    updateChart();
                                    break;
                                case R.id.menuIntonationOverlayAdd:
                                    // Copies the current shifted cents into slot 1 as a fixed
                                    // reference, which stays in place while later edits change the
                                    // main series.
                                    MainActivity.temperament.workingSet.notesOverlay.set(1, MainActivity.temperament.semitoneIndices);
                                    MainActivity.temperament.workingSet.overlayCache.set(1, MainActivity.temperament.shiftedCents());

                                    updateChart();
                                    break;
                                case R.id.menuIntonationOverlayClear:
                                    // Empties both overlay slots, 0 and 1, in the note and value
                                    // lists.
                                    for( int i = 0; i < 2; i++ ) {
                                        MainActivity.temperament.workingSet.notesOverlay.set(i, new double[0]);
                                        MainActivity.temperament.workingSet.overlayCache.set(i, new double[0]);
                                    }
                                    updateChart();
                                    break;
                            }

                            // entries of the temperament submenu
                            int index = menuItem.getItemId();
                            // IDs 100 to 199 are the submenu entries built with shortcut 100, so
                            // id - 100 is the library index. This check runs after the switch
                            // because these IDs are not switch cases.
                            if( 100 <= index
                                    && 200 > index ) {
                                MainActivity.temperament.workingSet.notesOverlay.set(1, MainActivity.temperament.semitoneIndices);
                                int temperamentIndex = index - 100;
                                // Takes the library entry directly, not through temperamentCentsAt
                                // as the Most Similar case does.
                                MainActivity.temperament.workingSet.overlayCache.set(1, MainActivity.temperament.allTemperaments.get(temperamentIndex));

                                activity.showToast(MainActivity.temperament.allNames.get(temperamentIndex));

                                updateChart();
                            }
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    // The save menu builds its rename submenu with shortcut 100 and its delete submenu with
    // shortcut 200, both from the custom names. The click handler separates them by ID range.
    button = (TextView) rootView.findViewById(R.id.buttonSave);
    if( button != null ) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.PageMenuStyle);
                PopupMenu popup = new PopupMenu(contextThemeWrapper, v);
                popup.getMenu().add(0, R.id.temperamentEditorExport, 0, "Export stored ...");
                addTemperamentSubMenu(popup.getMenu(), "Rename ...", 100, true);
                addTemperamentSubMenu(popup.getMenu(), "Delete ...", 200, true);
                popup.getMenu().add(0, R.id.temperamentEditorSave, 0, "Save as / Activate ...");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (! isRestricted()) {
                            if (menuItem.getItemId() == R.id.temperamentEditorSave) {
                                // The save dialog is posted only when
                                // TemperamentLibrary.isWithinLimits accepts the current shifted
                                // cents; otherwise a toast explains the refusal.
                                if (TemperamentLibrary.isWithinLimits(MainActivity.temperament.shiftedCents())) {
                                    menuItem.getActionView();
                                    (new Handler()).post(new TemperamentSaveDialog(TemperamentEditor.this));
                                } else {
                                    activity.showToast("Cannot save: Temperament out of range.");
                                }
                            }
                            if (menuItem.getItemId() == R.id.temperamentEditorExport) {
                                if (MainActivity.temperament.customTemperaments.size() > 0) {
                                    StringBuilder ss = StringUtil.newBuilder("Export via Copy & Paste\n\n");
                                    // The header lists the twelve pitch classes in the order
                                    // formatCents prints each temperament's values.
                                    String out = "Cent values:\n(C  C#  D  D#  E  F  F#  G  G#  A  A#  B)\n\n";
                                    int next;
                                    // The loop advances by the value appendSum returns. Each pass
                                    // copies the accumulated text, appends the entry number, ". ",
                                    // the custom name and ":\n", then the formatted cents, and
                                    // keeps the result as the new out.
                                    for (int i = 0; i < MainActivity.temperament.customTemperaments.size(); i = next) {
                                        StringBuilder line = StringUtil.newBuilder(out);
                                        next = StringUtil.appendSum(i, 1, line, ". ");
                                        out = StringUtil.newBuilder(line.append(MainActivity.temperament.customNames.get(i)).append(":\n").toString())
                                                .append( MathUtil.formatCents(MainActivity.temperament.customTemperaments.get(i))).toString();
                                    }
                                    ss = ss.append(out + "\n\n");
                                    // The text is shown in a HelpDialog so it can be copied and
                                    // pasted by hand.
                                    new HelpDialog(activity, "User-defined Temperaments", ss.toString());
                                }
                                else {
                                    activity.showToast("No custom temperaments defined.");
                                }
                            }
                            int index = menuItem.getItemId();
                            if( 100 <= index
                                    && 200 > index ) {
                                // rename a stored temperament
                                menuItem.getActionView();
                                (new Handler()).post(new RenameDialogRunnable(TemperamentEditor.this, index - 100));
                            }
                            if (200 <= index
                                    && 300 > index) {
                                // Delete IDs start at 200, so id - 200 is the custom index. The
                                // removal itself runs in DeleteConfirmListener only after OK is
                                // pressed.
                                int removeIndex = index - 200;
                                String name = MainActivity.temperament.customNames.get(removeIndex);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("Delete \"" + name + "\"?")
                                        .setPositiveButton("OK", new DeleteConfirmListener(TemperamentEditor.this, removeIndex))
                                        .setNegativeButton("Cancel", new BlankClickListener(TemperamentEditor.this));
                                builder.create().show();
                            }
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }
}

/**
 * Syncs the widgets to MainActivity.temperament. extraNames is rebuilt from allNames on every
 * call, so at most one Custom entry is ever present. For example, with five library names and
 * selectedIndex -1, the list has six entries and position 5, Custom, is selected.
 */
public void refreshControls() {
    if( temperamentSpinner != null ) {
        // The fresh list is also stored back on the temperament, so the constructor's adapter list
        // is not reused.
        ArrayList extraNames = MainActivity.temperament.extraNames = new ArrayList<>(MainActivity.temperament.allNames);
        // extra entry for a custom temperament
        if (MainActivity.temperament.selectedIndex < 0) {
            extraNames.add("Custom");
        }

        ArrayAdapter temperamentAdapter = new ArrayAdapter(activity,
                R.layout.tempedit_spinner,
                MainActivity.temperament.extraNames);
        temperamentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        temperamentSpinner.setAdapter(temperamentAdapter);
        temperamentSpinner.setSelection(MainActivity.temperament.selectedIndex >= 0 ? MainActivity.temperament.selectedIndex : MainActivity.temperament.extraNames.size() - 1);
    }
    if( rootSpinner != null ) {
        // The root spinner position is the shift, the reverse of the mapping in the root listener.
        rootSpinner.setSelection(MainActivity.temperament.shift);
    }
    if( ratioSeekBar != null ) {
        // Setting the progress can call the seek bar listener, which feeds the scale back into
        // select.
        ratioSeekBar.setProgress(MathUtil.valueToProgress(MainActivity.temperament.scale, 39, 0.05, 2.0));
    }
    if( ratioText != null ) {
        ratioText.setText(MathUtil.formatNumber(MainActivity.temperament.scale * 100, 0.0) + "%");
    }

}

/**
 * Rebuilds every chart series from the shared temperament state, so it can be called after any
 * change. The comparison overlay is added as series 2 with protocolOverlay. The current cents are
 * set as the main series with tunerOverlay. The interval deviations are added as series 0 with
 * justOverlay, and layoutDots then redraws.
 */
public void updateChart() {
    if( chartView != null ) {
        // plot intonation overlay in chart
        chartView.addSeries(MainActivity.temperament.workingSet.notesOverlay, MainActivity.temperament.workingSet.overlayCache, 2, protocolOverlay);

        // plot just deviations in dots
        // clear others
        for (int i = 0; i < 3; i++) {
            // All three deviation slots are emptied first, so a flag turned off leaves its slot
            // empty instead of showing old data.
            MainActivity.temperament.workingSet.stretchOverlay.set(i, new double[0]);
            MainActivity.temperament.workingSet.ratioOverlay.set(i, new double[0]);
        }
        if (AppSettings.temperamentEditorShowJust7) {
            MainActivity.temperament.workingSet.stretchOverlay.set(0, MainActivity.temperament.semitoneIndices);
            // Slots 0, 1 and 2 hold the deviations for intervals of 7, 4 and 3 semitones, the
            // fifth, major third and minor third.
            MainActivity.temperament.workingSet.ratioOverlay.set(0, MainActivity.temperament.intervalDeviations(7));
        }
        if (AppSettings.temperamentEditorShowJust4) {
            MainActivity.temperament.workingSet.stretchOverlay.set(1, MainActivity.temperament.semitoneIndices);
            MainActivity.temperament.workingSet.ratioOverlay.set(1, MainActivity.temperament.intervalDeviations(4));
        }
        if (AppSettings.temperamentEditorShowJust3) {
            MainActivity.temperament.workingSet.stretchOverlay.set(2, MainActivity.temperament.semitoneIndices);
            MainActivity.temperament.workingSet.ratioOverlay.set(2, MainActivity.temperament.intervalDeviations(3));
        }

        // plot absolute deviations in chart
        chartView.setValues(MainActivity.temperament.semitoneIndices, MainActivity.temperament.shiftedCents(), tunerOverlay, -1);
        chartView.addSeries(MainActivity.temperament.workingSet.stretchOverlay, MainActivity.temperament.workingSet.ratioOverlay, 0, justOverlay);

        // Redraw with updated overlays
        chartView.layoutDots();
    }

    if( strobeView != null ) {
        // The values are copied into the strobe view's own array. System.arraycopy throws if
        // either array is shorter than harmonicCount.
        double[] values = MathUtil.thresholdValues(MainActivity.temperament.shiftedCents(), 0, 0.00001, 1);
        strobeView.centsOffset = 0.0;
        System.arraycopy(values, 0, strobeView.values, 0, strobeView.harmonicCount);
        strobeView.invalidate();
    }
}

/**
 * Adds a submenu of library or custom names. Item IDs are shortcut + i and titles are numbered
 * from 1. For example, with shortcut 200 the third custom name "Mine" becomes ID 202 titled "3.
 * Mine". A blank name is shown as "NN". An empty list gets one placeholder with ID 0, which falls
 * outside every ID range the click handlers check.
 */
public final void addTemperamentSubMenu(Menu menu, String caption, int shortcut, boolean custom) {
    SubMenu removeMenu = menu.addSubMenu(caption);

    ArrayList names = custom ? MainActivity.temperament.customNames : MainActivity.temperament.allNames;
    int nameCount = names.size();
    if( nameCount == 0 ) {
        removeMenu.add(0, 0, 0, activity.getString(R.string.msgToastEmpty));
    }

    for( int i = 0; i < nameCount; i++ ) {
        int id = shortcut + i;
        String title = "NN";
        if (custom) {
            if( MainActivity.temperament.customNames.get(i).length() > 0 ) {
                title = MainActivity.temperament.customNames.get(i);
            }
            removeMenu.add(0,  id, i, (i + 1) + ". " + title);
        }
        else {
            if( MainActivity.temperament.allNames.get(i).length() > 0 ) {
                title = MainActivity.temperament.allNames.get(i);
            }
            removeMenu.add(0, id, i, (i + 1) + ". " + title);
        }
    }
}

/**
 * Sets the upper note of an interval so its cents match the base note's cents plus
 * TemperamentLibrary.justDeviation for that interval, divided by the current scale. The current
 * temperament is first turned into a custom one so that the edit writes into its displayCents.
 */
public static void adjustNote(TemperamentEditor tuner, int baseNote, int noteDiff) {
    MainActivity.temperament.selectCustom(MainActivity.temperament.shiftedCents());

    // note is the upper note as a pitch class. For example, baseNote 2 and noteDiff 7 give note 9.
    final int note = (baseNote + noteDiff) % 12;
    final int intervalIndex = noteDiff;
    // Subtracting noteDiff gets back to the base note, and subtracting shift turns it into a
    // displayCents index. The added 24 keeps the value non-negative for a non-negative baseNote,
    // shift 0 to 11 and noteDiff up to 12. With note 9, noteDiff 7 and shift 3 the index is (9 +
    // 24 - 7 - 3) % 12 = 11.
    double baseCent = MainActivity.temperament.displayCents[(note + 24 - noteDiff - MainActivity.temperament.shift) % 12];
    double targetCent = baseCent + TemperamentLibrary.justDeviation(intervalIndex);
    // Dividing by scale undoes the displayed scale. For example, a sum of 3 cents at scale 0.5 is
    // stored as 6.
    targetCent /= MainActivity.temperament.scale;

    // Values on or beyond ±50 cents are rejected and displayCents is left unchanged. The earlier
    // selectCustom call still takes effect.
    if (targetCent <= -50 || targetCent >= 50) {
        tuner.activity.showToast("Error: Out of range");
    }
    else {
        // The target index uses the same shift offset. With note 9 and shift 3 it is (9 + 12 - 3)
        // % 12 = 6.
        MainActivity.temperament.displayCents[(note + 12 - MainActivity.temperament.shift) % 12] = targetCent;

        tuner.updateChart();
        tuner.refreshControls();
    }
}
}
