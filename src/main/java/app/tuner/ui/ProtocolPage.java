/*
 * Runs the protocol chart page of the tuner. It plots the live measured notes with their cent
 * deviations, adds stored overlay series, and fills the cents, average, stretch, inharmonicity and
 * temperament-suggestion text views. The constructor builds the curve styles, wires the chart's
 * dot-selection popup and the page buttons, and draws the first overlays. After that,
 * onDataChanged redraws the chart and texts from each new TunerState. Overlay data lives in the
 * static lists of MainActivity.protocols, which the menus, removeOverlay and setOverlayMode change
 * in place.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.text.StringUtil;
import app.util.MathUtil;
import android.support.v4.content.ContextCompat;
import app.tuner.chart.ChartStyle;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.ProtocolChartView;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

/**
 * Page showing the detune / inharmonicity protocol chart with its overlays.
 */
public class ProtocolPage extends SimplePage {

  /**
   * Chart styles: referenceCurve draws the stored note overlays (series mode 2), overlayCurve
   * draws the stretch/ratio overlay (series mode 0), and gridCurve draws the live protocol dots
   * through setValues. initCurves replaces all three objects.
   */
  public PlotState referenceCurve, overlayCurve;

  public PlotState gridCurve;
  public ProtocolChartView protocolChart;
  public TextView centCtView, inharmView, avgCtView, stretchView, suggestionView;
  public EditText inputField;

  public ProtocolPage(MainActivity pActivity, Activity pRoot,
                            ViewGroup pControllerComponent, int[] pLayoutIds)
  {
    super(pActivity, pRoot, pControllerComponent, pLayoutIds);

    // The curves must exist before the show-lines block below sets their gains and before
    // addSeries receives referenceCurve.
    initCurves();

    protocolChart = (ProtocolChartView) rootView.findViewById(R.id.protocolChartView);
    if (protocolChart != null) {
      protocolChart.setOnProtocolDotSelectedListener(new ProtocolChartView.DotSelectedListener() {
        @Override
        public void onDotSelected(int mode, final int index, int sample) {

          // Mode 0 leaves these arrays empty and nA4 at 0, so its popup gets empty arrays and a
          // disabled temperament-editor entry.
          double data[] = new double[0];
          double data2[] = new double[0];
          String label = "";
          int nA4 = 0;

          if (mode == 0) { // Stretch overlay
            // The index is checked against the list size because a dot can outlive an overlay that
            // has since been removed. If the check fails, the label stays empty.
            if (MainActivity.protocols.stretchOverlay.size() > index) {
              StringBuilder builder = new StringBuilder()
                .append(MathUtil.noteName(MainActivity.protocols.stretchOverlay.get(index)[sample])).append(":  ");
              label = StringUtil.appendFormattedToString(MainActivity.protocols.ratioOverlay.get(index)[sample], 1.0, builder, "c");
            }
          }
          else if (mode == 1) { // Protocol
            StringBuilder builder = new StringBuilder();
            builder.append(MathUtil.noteName(TunerAudioDsp.tunerData.protocolNotes[sample]));
            builder.append(":  ");
            StringUtil.appendFormattedToString(TunerAudioDsp.tunerData.protocolCents[sample], 1.0, builder, "c,  ");
            // The measurement number is shown 1-based, so sample 0 reads "Measurement 1".
            label = builder.append(MathUtil.formatNumber(TunerAudioDsp.tunerData.protocolInharmonicity[sample], 1.0))
              .append("c/h  (Measurement ").append(sample + 1).append(")").toString();
            // nA4 counts the valid recorded notes. It decides below whether the set is large
            // enough for the temperament editor.
            nA4 = MathUtil.countValid(TunerAudioDsp.tunerData.protocolNotes);
            data = TunerAudioDsp.tunerData.protocolNotes;
            data2 = TunerAudioDsp.tunerData.protocolCents;
          }
          else if (mode == 2) { // Overlay
            if (MainActivity.protocols.notesOverlay.size() > index) {
              StringBuilder builder = new StringBuilder();
              builder.append(MathUtil.noteName(MainActivity.protocols.notesOverlay.get(index)[sample]));
              builder.append(":  ");
              StringUtil.appendFormattedToString(MainActivity.protocols.detuneOverlay.get(index)[sample], 1.0, builder, "c,  ");
              label = builder.append(MathUtil.formatNumber(MainActivity.protocols.inharmOverlay.get(index)[sample], 1.0))
                .append("c/h  (Overl. ").append(index + 1).append(" No. ").append(sample + 1)
                .append(")").toString();
              nA4 = MathUtil.countValid(MainActivity.protocols.notesOverlay.get(index));
              data = MainActivity.protocols.notesOverlay.get(index);
              data2 = MainActivity.protocols.detuneOverlay.get(index);
            }
          }

          final double fData[] = data;
          final double fData2[] = data2;

          // The popup is anchored to the audio-level threshold control, not to the tapped dot.
          // Without that view, no popup appears.
          View anchor = activity.findViewById(R.id.audioLevelThreshControl);
          if (anchor != null) {
            PopupMenu popup = new PopupMenu(activity, anchor);
            // Item ids: 998 is the information label, 999 deletes the note, 997 reports, and 996
            // sends the data to the temperament editor. OverlayItemClickListener tells them apart
            // by these ids.
            popup.getMenu().add(0, 998, 0, label);
            popup.getMenu().add(0, 999, 0, R.string.menuIntonationOverlayDeleteNote);
            popup.getMenu().add(0, 997, 0, activity.getString(R.string.menuIntonationOverlayReport));

            if (AppSettings.isPageEnabled(R.layout.mainpage_tempeditor) &&
              (layoutId == R.layout.mainpage_protocol_detune ||
                layoutId == R.layout.mainpage_protocol_guitsetup))
            {
              popup.getMenu().add(0, 996, 0, "Use in Temperament Editor");
              // The editor entry is greyed out with fewer than 7 valid notes. For example, a
              // protocol with 6 recorded notes gets nA4 = 6, so the entry is disabled.
              if (nA4 < 7) popup.getMenu().getItem(popup.getMenu().size() - 1).setEnabled(false);
            }

            popup.setOnMenuItemClickListener(new OverlayItemClickListener(ProtocolPage.this, mode, index, sample, fData, fData2));
            popup.show();
          }
        }
      });

      // Restores the saved zoom, so the chart opens at the range last picked in showZoomMenu.
      protocolChart.setZoomCt(AppSettings.zoomModeTune);

      if (AppSettings.intonationProtocolShowLines) {
        referenceCurve.gain = 0.5;
        gridCurve.gain = 0.5;
        // connected makes the chart join the dots with lines. layoutDots recomputes the positions
        // so the change shows at once.
        protocolChart.connected = true;
        protocolChart.layoutDots();
      }
    }

    // Text views
    centCtView = (TextView) rootView.findViewById(R.id.noteCtTextView);
    inharmView = (TextView) rootView.findViewById(R.id.noteInharmTextView);
    avgCtView = (TextView) rootView.findViewById(R.id.protocolAvgCt);
    stretchView = (TextView) rootView.findViewById(R.id.protocolStretchCt);
    suggestionView = (TextView) rootView.findViewById(R.id.textSuggestedTemperature);

    // Draw initial overlays
    if (activity.pageFragment.getCurrentPageId() == R.layout.mainpage_protocol_detune) {
      MainActivity.protocols.overlayCache = MainActivity.protocols.detuneOverlay;
    }
    if (activity.pageFragment.getCurrentPageId() == R.layout.mainpage_protocol_inharm) {
      MainActivity.protocols.overlayCache = MainActivity.protocols.inharmOverlay;
    }

    if (protocolChart != null) {
      // Draws the stored overlays with notesOverlay as positions and the cached detune or
      // inharmonicity values as the plotted values.
      protocolChart.addSeries(MainActivity.protocols.notesOverlay, MainActivity.protocols.overlayCache, 2, referenceCurve);
      protocolChart.layoutDots();
    }

    // Buttons
    updateOrderButtonColors();

    TextView buttonMC = (TextView) rootView.findViewById(R.id.buttonMC);
    if (buttonMC != null) buttonMC.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // MC and MR only forward fixed command codes to the audio engine. The page keeps no state
        // of its own for them.
        TunerAudioDsp.triggerCommand(27);
      }
    });

    TextView buttonMR = (TextView) rootView.findViewById(R.id.buttonMR);
    if (buttonMR != null) buttonMR.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TunerAudioDsp.triggerCommand(28);
      }
    });

    TextView buttonProtocolOverlay = (TextView) rootView.findViewById(R.id.buttonProtocolOverlay);
    if (buttonProtocolOverlay != null) buttonProtocolOverlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.PageMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, v);
        // Submenu item ids are base plus list index: 100 loads a set, 200 deletes one, 300 appends
        // one, 400 removes an overlay, 500 leaves one, 600 shows harmonics and 700 shows harmonics
        // as notes. IntonationMenuListener decodes these ranges.
        addSetMenu(popup.getMenu(), activity.getString(R.string.menuIntonationOverlayDeleteSet), 200);
        popup.getMenu().add(0, R.id.menuIntonationOverlaySaveSet, 0, activity.getString(R.string.menuIntonationOverlaySaveSet));
        addSetMenu(popup.getMenu(), activity.getString(R.string.menuIntonationOverlayAppendSet), 300);
        addSetMenu(popup.getMenu(), activity.getString(R.string.menuIntonationOverlayLoadSet), 100);
        if (layoutId == R.layout.mainpage_protocol_detune) {
          // The inharmonicity toggle is offered only on the detune page. It is shown checked while
          // the setting is above 0.
          popup.getMenu().add(0, R.id.menuIntonationOverlayInharmonicity, 0, activity.getString(R.string.menuIntonationOverlayInharmonicity));
          popup.getMenu().getItem(popup.getMenu().size() - 1).setCheckable(true);
          popup.getMenu().getItem(popup.getMenu().size() - 1).setChecked(AppSettings.protocolOverlayInharmonicity > 0);
        }
        addHarmonicsMenu(popup.getMenu(), "Harmonics ...", 600);
        addHarmonicsMenu(popup.getMenu(), "Harmonics as Notes ...", 700);
        popup.getMenu().add(0, R.id.menuIntonationOverlayClear, 0, activity.getString(R.string.menuIntonationOverlayClear));
        addOverlayMenu(popup.getMenu(), activity.getString(R.string.menuIntonationOverlayLeave), 500);
        addOverlayMenu(popup.getMenu(), activity.getString(R.string.menuIntonationOverlayRemove), 400);
        popup.getMenu().add(0, R.id.menuIntonationOverlayAdd, 0, activity.getString(R.string.menuIntonationOverlayAdd));
        popup.setOnMenuItemClickListener(new IntonationMenuListener(ProtocolPage.this));
        popup.show();
      }
    });
    TextView buttonZoom = (TextView) rootView.findViewById(R.id.buttonZoom);
    if (buttonZoom != null) buttonZoom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showZoomMenu(v);
      }
    });
    TextView buttonProtocolOrder = (TextView) rootView.findViewById(R.id.buttonProtocolOrder);
    if (buttonProtocolOrder != null) buttonProtocolOrder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips the order between 0 and 1, then tells the DSP and recolours the button so all
        // three stay in step.
        AppSettings.protocolOrder = 1 - AppSettings.protocolOrder;
        TunerAudioDsp.setProtocolOrder(AppSettings.protocolOrder);
        updateOrderButtonColors();
      }
    });

    TextView suggestionButton = (TextView) rootView.findViewById(R.id.textSuggestedTemperature);
    if (suggestionButton != null) suggestionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In restricted mode the suggestion label still shows but does nothing when tapped.
        if (isRestricted()) return;
        activity.setTemperament(activity.suggestedTemperament, 1.0, activity.suggestedKey);
      }
    });
    TextView stretchButton = (TextView) rootView.findViewById(R.id.protocolStretchCt);
    if (stretchButton != null) stretchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isRestricted()) return;
        double a4 = AppSettings.temperament.referencePitch;
        // The new stretch is the base stretch plus the measured stretch. For example, a base of
        // 1.0 and a measured 0.5 gives 1.5 c/oct, while the reference pitch stays unchanged.
        double stretch = AppSettings.temperament.baseCents + TunerAudioDsp.tunerData.protocolStretch;
        activity.setReferenceAndStretch(a4, stretch);
      }
    });
  }

  /**
   * Selects the overlay data set matching the current page and redraws the overlay series.
   */
  public static void refreshProtocol(ProtocolPage pPage) {
    // Repeats the constructor's overlay selection so the overlays can be redrawn from outside
    // after the overlay lists change.
    if (pPage.activity.pageFragment.getCurrentPageId() == R.layout.mainpage_protocol_detune) {
      MainActivity.protocols.overlayCache = MainActivity.protocols.detuneOverlay;
    }
    if (pPage.activity.pageFragment.getCurrentPageId() == R.layout.mainpage_protocol_inharm) {
      MainActivity.protocols.overlayCache = MainActivity.protocols.inharmOverlay;
    }
    if (pPage.protocolChart != null) {
      pPage.protocolChart.addSeries(MainActivity.protocols.notesOverlay, MainActivity.protocols.overlayCache, 2, pPage.referenceCurve);
      pPage.protocolChart.layoutDots();
    }
  }

  @Override
  public void resetAudio() {
    super.resetAudio();
    // The extra command is sent only when isAvailable reports false.
    if (!isAvailable()) TunerAudioDsp.triggerCommand(25);
  }

  @Override
  public void onDataChanged(TunerState pData) {
    // data is stored before super runs, so the base class and every step below read the same
    // state.
    data = pData;
    super.onDataChanged(pData);

    // A note of 0.0 means no note is sounding. The cents view then keeps its last text and
    // colours.
    if (centCtView != null && data.note != 0.0) {
      centCtView.setText(MathUtil.formatNumber(data.centsOffset, 1.0) + " c");
      // Within the threshold the colours are inverted. For example, a threshold of 2 and an offset
      // of -1.5 gives |-1.5| ≤ 2, so the view is drawn in tune.
      boolean inTune = Math.abs(data.centsOffset) <= AppSettings.inTuneThreshold;
      centCtView.setTextColor(inTune ? bgColor : fgColor);
      centCtView.setBackgroundColor(inTune ? fgColor : bgColor);
    }
    if (avgCtView != null) avgCtView.setText(StringUtil.newBuilder("Avg.: ").append(MathUtil.formatNumber(data.protocolMeanCents, 1.0)).append(" c").toString());
    if (stretchView != null) {
      StringBuilder builder = StringUtil.newBuilder("Stretch: ");
      StringUtil.appendFormattedToString(AppSettings.temperament.baseCents, 1.0, builder, " + ");
      stretchView.setText(builder.append(MathUtil.formatNumber(data.protocolStretch, 1.0)).append(" c/oct").toString());
    }
    if (inharmView != null) inharmView.setText(MathUtil.formatNumber(data.inharmonicity, 1.0) + " c/h");

    if (protocolChart != null) {
      // The dot nearest the sounding note is highlighted. findNearestIndex returns -1 when there
      // is none.
      protocolChart.setValues(data.protocolNotes, data.protocolCents, gridCurve, findNearestIndex(data.protocolNotes, data.note));
      // Each update resets the cache to the detune overlays, whichever page is showing. The cached
      // overlays are not redrawn here.
      MainActivity.protocols.overlayCache = MainActivity.protocols.detuneOverlay;
      if (layoutId == R.layout.mainpage_protocol_detune) {
        // The stretch/ratio overlay is filled by setOverlayMode. It is drawn only on the detune
        // page.
        protocolChart.addSeries(MainActivity.protocols.stretchOverlay, MainActivity.protocols.ratioOverlay, 0, overlayCurve);
      }
      protocolChart.layoutDots();
    }

    if (suggestionView != null) {
      String suggestion = "";
      // A suggestion is shown when the suggested temperament or root differs from the current one,
      // or when the current temperament is only partly applied (ratio below 1.0). Otherwise the
      // empty string clears the view.
      if (data.suggestedTemperament != AppSettings.temperament.temperamentIndex || data.suggestedRoot != AppSettings.temperament.keyIndex || AppSettings.temperament.temperamentRatio < 1.0)
        suggestion = activity.getString(R.string.labTempSuggestionPrefix) + " " + MainActivity.temperament.getLabel(data.suggestedTemperament, data.suggestedRoot);
      suggestionView.setText(suggestion);
    }
  }

  @Override
  public void refresh() {
    if (isRestricted()) return;
    double refCents = TunerState.refCentsProtocol;
    // A protocol reference of 0.0 cents means there is nothing to apply. Any other value is turned
    // into a frequency relative to the current reference pitch.
    if (refCents != 0.0) activity.setReferenceFreq(MathUtil.centsToFrequency(refCents, AppSettings.temperament.referencePitch));
  }

  public final void addOverlayMenu(Menu pMenu, String pLabel, int itemIdBase) {
    SubMenu mSub = pMenu.addSubMenu(pLabel);
    // An empty list gets a single placeholder entry with id 0, which no overlay index reaches
    // because ids start at itemIdBase.
    if (MainActivity.protocols.notesOverlay.size() == 0) mSub.add(0, 0, 0, activity.getString(R.string.msgToastEmpty));
    int next;
    for (int i = 0; i < MainActivity.protocols.notesOverlay.size(); i = next) {
      StringBuilder builder = new StringBuilder();
      // The loop index advances to the value returned by appendSum, which also writes the start of
      // the entry's label into builder.
      next = StringUtil.appendSum(i, 1, builder, " (");
      // The item id is itemIdBase + i, so a listener gets the overlay index back by subtracting
      // the base. The label shows how many notes that overlay has.
      mSub.add(0, itemIdBase + i, i, builder.append(MainActivity.protocols.notesOverlay.get(i).length).append(" notes)").toString());
    }
  }

  public final void addSetMenu(Menu pMenu, String pLabel, int itemIdBase) {
    SubMenu mSub = pMenu.addSubMenu(pLabel);
    if (MainActivity.protocolDatabase.size() == 0) mSub.add(0, 0, 0, activity.getString(R.string.msgToastEmpty));
    int next;
    for (int i = 0; i < MainActivity.protocolDatabase.size(); i = next) {
      StringBuilder builder = new StringBuilder();
      next = StringUtil.appendSum(i, 1, builder, ". ");
      mSub.add(0, itemIdBase + i, i,
        builder.append(MainActivity.protocolDatabase.get(i).tempName.length() > 0 ? MainActivity.protocolDatabase.get(i).tempName : "NN").toString());
    }
  }

  public final void addHarmonicsMenu(Menu pMenu, String pLabel, int itemIdBase) {
    SubMenu mSub = pMenu.addSubMenu(pLabel);
    // Ids run from itemIdBase to itemIdBase + 4. The offset is the number of harmonics to show,
    // where 0 means none.
    mSub.add(0, itemIdBase, 0, "Show none");
    for (int i = 1; i < 5; ++i) mSub.add(0, itemIdBase + i, i,  "First " + i + " Harmonics");
  }

  public final void removeOverlay(int pSelectedIndex) {
    // A negative index, such as no selection, changes nothing.
    if (pSelectedIndex < 0) return;
    // The four lists are meant to hold one entry per overlay at the same index. Each one is
    // checked on its own, so a shorter list is skipped instead of throwing. The stretch and ratio
    // overlays are left untouched.
    if (MainActivity.protocols.notesOverlay.size() > pSelectedIndex) MainActivity.protocols.notesOverlay.remove(pSelectedIndex);
    if (MainActivity.protocols.detuneOverlay.size() > pSelectedIndex) MainActivity.protocols.detuneOverlay.remove(pSelectedIndex);
    if (MainActivity.protocols.inharmOverlay.size() > pSelectedIndex) MainActivity.protocols.inharmOverlay.remove(pSelectedIndex);
    if (MainActivity.protocols.decayOverlay.size() > pSelectedIndex) MainActivity.protocols.decayOverlay.remove(pSelectedIndex);
  }

  public final void setOverlayMode(int pInharmonicity) {
    AppSettings.protocolOverlayInharmonicity = pInharmonicity;
    // The stretch/ratio overlay always holds at most one series. It is cleared first and, in
    // inharmonicity mode, refilled with the live protocol notes and their inharmonicity.
    MainActivity.protocols.stretchOverlay.clear();
    MainActivity.protocols.ratioOverlay.clear();
    if (pInharmonicity > 0) {
      MainActivity.protocols.stretchOverlay.add(TunerAudioDsp.tunerData.protocolNotes);
      MainActivity.protocols.ratioOverlay.add(TunerAudioDsp.tunerData.protocolInharmonicity);
      // Turning on inharmonicity turns off both harmonics displays, so initCurves below falls
      // through to the default styles.
      AppSettings.protocolOverlayHarmonics = 0;
      AppSettings.protocolOverlayHarmonicsAsNotes = 0;
    }
    // New PlotState objects replace the old ones. onDataChanged passes gridCurve and overlayCurve
    // to the chart again on each update.
    initCurves();
  }

  public void showZoomMenu(View pTarget) {
    // The inharmonicity page has no zoom, so the menu is not shown there.
    if (layoutId == R.layout.mainpage_protocol_inharm) {
      return;
    }
    PopupMenu popup = new PopupMenu(activity, pTarget);
    popup.getMenuInflater().inflate(R.menu.menu_protocol_tune_zoom, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // The chosen item id is mapped to a zoom mode and saved in the settings, so the
        // constructor restores it next time.
        AppSettings.zoomModeTune = zoomIndexForMenu(item.getItemId());
        if (protocolChart!=null) protocolChart.setZoomCt(AppSettings.zoomModeTune);
        return true;
      }
    });
    popup.show();
  }

  // index of the recorded note nearest to the sounding note (for highlighting its dot), -1 if none
  public static int findNearestIndex(double[] notes, double note) {
    int nearest = -1;
    if (notes == null || note == 0.0) return nearest;
    for (int i = 0; i < notes.length; i++) {
      // Only notes less than 0.5 away qualify, and ties keep the earlier index. For example, notes
      // {48, 49.2, 60} and note 49.4 give index 1, since 48 is 1.4 away and is excluded.
      if (Math.abs(notes[i] - note) < 0.5 && (nearest < 0 || Math.abs(notes[i] - note) < Math.abs(notes[nearest] - note))) nearest = i;
    }
    return nearest;
  }

  // the cents of the recorded notes
  public double[] getSelectedCentDeviations() {
    // Reflects the TunerState most recently passed to onDataChanged.
    return data.protocolCents;
  }

  public void initCurves() {
    gridCurve = new PlotState();
    referenceCurve = new PlotState();
    overlayCurve = new PlotState();

    // Grid and reference curves use mode 2 and the overlay uses mode 0. The harmonics-as-notes
    // branch below switches the grid to mode 4.
    gridCurve.mode = 2;
    overlayCurve.mode = 0;
    referenceCurve.mode = 2;

    overlayCurve.gain = 0.25;
    // Lines are drawn at half gain only when protocol lines are switched on. Otherwise these gains
    // keep the PlotState defaults.
    if (AppSettings.intonationProtocolShowLines) {
      referenceCurve.gain = 0.5;
      gridCurve.gain = 0.5;
    }
    referenceCurve.params = new ChartStyle(10, 0.0, 1.0, 0.6, 0.6, 0.82, 0.82);

    // Harmonics-as-notes is checked first, so it wins when both harmonics settings are above 0. It
    // is also the only branch that raises the overlay gain, to 0.35.
    if (AppSettings.protocolOverlayHarmonicsAsNotes > 0) {
      gridCurve.params = new ChartStyle(3, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0);
      gridCurve.mode = 4;
      overlayCurve.params = new ChartStyle(4, 0.0, 1.0, 0.4, 0.4, 1.0, 1.0);
      overlayCurve.gain = 0.35;
    }
    else if (AppSettings.protocolOverlayHarmonics > 0) {
      gridCurve.params = new ChartStyle(3, 0.0, 0.0, 0.0, 0.0, 0.8, 0.8);
      overlayCurve.params = new ChartStyle(4, 0.0, 1.0, 0.4, 0.4, 1.0, 1.0);
    }
    else {
      gridCurve.params = new ChartStyle(3, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0);
      overlayCurve.params = new ChartStyle(3, 0.0, 1.0, 0.6, 0.6, 0.9, 0.9);
    }
  }

  public void updateOrderButtonColors() {
    TextView buttonProtocolOrder = (TextView) rootView.findViewById(R.id.buttonProtocolOrder);
    if (buttonProtocolOrder != null) {
      int black = ContextCompat.getColor(activity.getApplicationContext(), R.color.bgA1);
      int yellow = ContextCompat.getColor(activity.getApplicationContext(), R.color.hlA1);
      // Order 0 shows black text on a yellow background, and order 1 reverses the two colours, so
      // the button shows which order is active.
      buttonProtocolOrder.setTextColor(AppSettings.protocolOrder == 0 ? black : yellow);
      buttonProtocolOrder.setBackgroundColor(AppSettings.protocolOrder == 0 ? yellow : black);
    }
    TextView buttonProtocolOverlay = (TextView) rootView.findViewById(R.id.buttonProtocolOverlay);
    if (buttonProtocolOverlay != null) {
      int black = ContextCompat.getColor(activity.getApplicationContext(), R.color.bgA1);
      int yellow = ContextCompat.getColor(activity.getApplicationContext(), R.color.hlA1);
    }
  }
  }
