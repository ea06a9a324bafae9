/*
 * Shows decay protocol data in a chart as three series: the live measurement (series 0), the
 * shared overlay in MainActivity.decayProtocols (series 2) and a comparison overlay in compareData
 * (series 3), each drawn with its own PlotState. The constructor wires the chart's dot taps and
 * the page buttons, which either send numeric commands to TunerAudioDsp or open popup menus whose
 * clicks go to ProtocolMenuListener, OverlayMenuListener or ZoomMenuListener. On each data update
 * onDataChanged resets all three series and then calls layoutDots once. appendMeasurement
 * concatenates a measurement onto the shared overlay, row by row, up to 150 entries per row.
 */
package app.tuner.ui;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;
import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.tuner.chart.ChartStyle;
import de.prinelio.harmonictuner.LevelBarView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.ProtocolChartView;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

public class ProtocolPanel extends SimplePage {
	
	public EditText nameInput;
	public ProtocolChartView protocolChart;
	public LevelBarView dbpsBar;
	
	/**
	 * One style per chart series, all built the same way with mode 3 and gain 0.3; only the
	 * ChartStyle arguments differ between them.
	 */
	public PlotState overlayStyle, compareStyle, measurementStyle;
	
	/**
	 * Starts as an empty OverlayProtocol rather than null, so refreshCompare draws it, and dot
	 * case 3 can index it once it is filled.
	 */
	public OverlayProtocol compareData;

	public ProtocolPanel(MainActivity activity, Activity rootActivity,
			ViewGroup rootGroup, int[] loadingAnimationResources) {
		super(activity, rootActivity, rootGroup, loadingAnimationResources);
		
		overlayStyle = new PlotState();
		overlayStyle.params = new ChartStyle(3, 0.3, 0.45, 0.8,
				0.4, 0.95, 0.5);
		overlayStyle.mode = 3;
		overlayStyle.gain = 0.3;
		
		compareStyle = new PlotState();
		compareStyle.params = new ChartStyle(3, 0.75, 0.9, 0.6,
				0.4, 0.99, 0.55);
		compareStyle.mode = 3;
		compareStyle.gain = 0.3;
		
		measurementStyle = new PlotState();
		measurementStyle.params = new ChartStyle(3, 0.089, 0, 0.9,
				0.6, 0.99, 0.55);
		measurementStyle.gain = 0.3;
		measurementStyle.mode = 3;
		
		
		compareData = new OverlayProtocol();
		
		protocolChart = (ProtocolChartView)rootView.findViewById(R.id.protocolChartView);
		
		// The dotIndex matches the series number passed to setSeries (0, 2 or 3), and dotSubRow is
		// the entry's column within that series. Case 0 reads the live note and bin value. Cases 2
		// and 3 take the note from the first overlay row and pass all decay rows plus the column
		// to MathUtil.columnMean. Any other dotIndex leaves the status text empty.
		protocolChart.setOnProtocolDotSelectedListener(
				new ProtocolChartView.DotSelectedListener() {
					
					@Override
					public void onDotSelected(int dotIndex, int dotrow, int dotSubRow) {
						
						String statusText = "";
						
						switch(dotIndex) {
						
						case 0:
							statusText = MathUtil.noteName(TunerAudioDsp.tunerData.protocolNotes[dotSubRow]) + ":  " 
							 + formatDecayRate(TunerAudioDsp.tunerData.binCents[dotSubRow])
							 + " (Measurement "+(dotSubRow+1)+")";
							break;
							
						case 2:
							statusText = MathUtil.noteName(MainActivity.decayProtocols.notesOverlay.get(0)[dotSubRow]) + ":  " 
								 + formatDecayRate(MathUtil.columnMean(MainActivity.decayProtocols.decayOverlay, dotSubRow))
								 + " (Overlay "+(dotSubRow+1)+")";
							break;
							
						case 3:
							statusText = MathUtil.noteName(compareData.notesOverlay.get(0)[dotSubRow]) + ":  " 
									 + formatDecayRate(MathUtil.columnMean(compareData.decayOverlay, dotSubRow))
									 + " (Comparison "+(dotSubRow+1)+")";
							break;
						}
						
						// The popup anchors on a control found in the activity; if that view is
						// absent, nothing is shown. Item 998 shows the status, 997 opens the
						// report, and 999 (delete) is added only for dotIndex below 3, so
						// comparison dots cannot be deleted.
						View cv = ProtocolPanel.this.activity.findViewById(R.id.audioLevelThreshControl);
						if(cv != null)
						{
							PopupMenu popup = new PopupMenu(ProtocolPanel.this.activity, cv);
							popup.getMenu().add(Menu.NONE, 998, Menu.NONE, statusText);
							if(dotIndex < 3)
								popup.getMenu().add(Menu.NONE, 999, Menu.NONE, R.string.menuIntonationOverlayDeleteNote);
							popup.getMenu().add(Menu.NONE, 997, Menu.NONE, ProtocolPanel.this.activity.getString(R.string.menuDecayReport ));
							popup.setOnMenuItemClickListener(new ProtocolMenuListener(ProtocolPanel.this, dotIndex, dotSubRow));
							popup.show();}
						}
					}
		);
		
		
		// connected must be set before layoutDots so the first layout already uses lines.
		protocolChart.setZoomDbPS(AppSettings.zoomModeDecay);
		if(AppSettings.decayProtocolShowLines){
			protocolChart.connected = true;
			protocolChart.layoutDots();}
				
		final TextView noteCtView = (TextView)rootView.findViewById(R.id.noteCtTextView);
		final TextView noteInharmView = (TextView)rootView.findViewById(R.id.noteInharmTextView);
		
		dbpsBar = (LevelBarView)rootView.findViewById(R.id.dbpsBar);
		if(dbpsBar != null){
			dbpsBar.setModeSec(AppSettings.decayInDb);
		}
	// Colors the order button from the stored setting before any click.
	updateOrderButton();
	
	// Merge and replace only send commands 27 and 28; the panel itself changes no state here.
	TextView buttonProtocolMerge = (TextView)rootView.findViewById(R.id.buttonMC);
		if(buttonProtocolMerge != null)
			buttonProtocolMerge.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					TunerAudioDsp.triggerCommand(27);
				}
			});
			
	TextView buttonProtocolReplace = (TextView)rootView.findViewById(R.id.buttonMR);
		if(buttonProtocolReplace != null)	
			buttonProtocolReplace.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					TunerAudioDsp.triggerCommand(28);
				}	
			});
			
	
	// Each database-backed submenu gives its items the id base plus the entry's index, so Append
	// on the third entry gets 302 and Load to Compare on the first gets 400.
	TextView buttonProtocolOverlay = (TextView)rootView.findViewById(R.id.buttonProtocolOverlay);
		if(buttonProtocolOverlay != null)
			buttonProtocolOverlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					ContextThemeWrapper context = new ContextThemeWrapper(ProtocolPanel.this.activity,
				R.style.PageMenuStyle);
		                
		                PopupMenu popup = new PopupMenu(context, v);
				addOverlayMenu(popup.getMenu(), "Delete ...", 200);
				popup.getMenu().add(0, R.id.menuDecayOverlaySave, 0, "Save ...");
				addOverlayMenu(popup.getMenu(), "Append ...", 300);
				addOverlayMenu(popup.getMenu(), "Load ...", 100);
				addOverlayMenu(popup.getMenu(), "Load to Compare ...", 400);
	            
	            popup.getMenu().add(0, R.id.menuDecayOverlayAdd, 0, "Add");
	            popup.getMenu().add(0, R.id.menuDecayOverlayClear, 0, "Clear");
	            popup.getMenu().add(0, R.id.menuDecayOverlaySet, 0, "Set");
					
				popup.setOnMenuItemClickListener(new OverlayMenuListener(ProtocolPanel.this));
					popup.show();
					
				}
			});
		
		
		
		final TextView buttonZoom = (TextView)rootView.findViewById(R.id.buttonZoom);
		if(buttonZoom != null)
			buttonZoom.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					ContextThemeWrapper context = new ContextThemeWrapper(ProtocolPanel.this.activity,
				R.style.PageMenuStyle);
		                
		                PopupMenu popup = new PopupMenu(context, v);
				SubMenu smenu = popup.getMenu().addSubMenu("Number of Harmonics ...");
				// item ids 200..215 select 1..16 harmonics
				for(int i = 0; i < 16; i ++)
					smenu.add(Menu.NONE, 200+i, i, (i+1) + " ");
					
				popup.getMenuInflater().inflate(R.menu.menu_protocol_decay_zoom,
						popup.getMenu());
					
				popup.setOnMenuItemClickListener(new ZoomMenuListener(ProtocolPanel.this));
				popup.show();
					
				}
			});
		
		final TextView buttonProtocolOrder = (TextView)rootView.findViewById(R.id.buttonProtocolOrder);
		if(buttonProtocolOrder != null)
			buttonProtocolOrder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					// 1 minus the value flips 0 to 1 and 1 to 0; this only alternates if the
					// stored value is 0 or 1. The DSP is told before the button is recolored.
					AppSettings.protocolOrder = 1-AppSettings.protocolOrder;
					TunerAudioDsp.setProtocolOrder(AppSettings.protocolOrder);
					updateOrderButton();
					}
			});
	}
	


	/**
	 * Only when isAvailable() is false, the animation period is taken from the decay tuning
	 * period, command 25 is sent, and the DSP is refreshed.
	 */
	@Override
	public void resetAudio(){
		super.resetAudio(); 
		if(!isAvailable()){
			activity.setAnimationDuration(AppSettings.decayTuningPeriod);
			TunerAudioDsp.triggerCommand(25);
			TunerAudioDsp.refresh();
	}
}
	
	
	@Override
	public void onDataChanged(TunerState data) {
		// data is stored before the super call, so the panel already holds the new state during
		// that call.
		this.data = data;
		super.onDataChanged(data);
		
		if(protocolChart != null)
		{		
			protocolChart.setSeries(this.data.peakNote.stretchOverlay, this.data.peakNote.ratioOverlay, 0, measurementStyle, -1, AppSettings.nHarmsDecayProtocol);
			// overlayCache is given the same list reference as decayOverlay, not a copy.
			MainActivity.decayProtocols.overlayCache = MainActivity.decayProtocols.decayOverlay;
			protocolChart.setSeries(MainActivity.decayProtocols.notesOverlay, MainActivity.decayProtocols.overlayCache, 2, overlayStyle, -1, AppSettings.nHarmsDecayProtocol);
			refreshCompare();
			// layoutDots comes last so all three series are placed in one pass.
			protocolChart.layoutDots();
		}
		
		
		if(dbpsBar != null){
			dbpsBar.setDb(this.data.decayRate);
		}
		
	}
	
	
	/**
	 * Redraws series 2 from any OverlayProtocol, always in overlayStyle, then redraws the
	 * comparison and lays out again.
	 */
	public void showOverlay(OverlayProtocol op){
		if(protocolChart != null)
		{
			op.overlayCache = op.decayOverlay;
			protocolChart.setSeries(op.notesOverlay, op.overlayCache, 2, overlayStyle, -1, AppSettings.nHarmsDecayProtocol);
			refreshCompare();
			protocolChart.layoutDots();
		}
	}
	
		/**
		 * Redraws the panel from the shared overlay held by MainActivity.
		 */
		public static void refreshFromOverlay(ProtocolPanel panel)
	{
		panel.showOverlay(MainActivity.decayProtocols);
	}
	
	
	
		/**
		 * Passes decayOverlay directly without touching overlayCache, and does not call layoutDots
		 * itself; both callers here check protocolChart first and lay out afterwards.
		 */
		public void refreshCompare(){
		if(compareData != null){
			protocolChart.setSeries(compareData.notesOverlay, compareData.decayOverlay, 3, compareStyle, -1, AppSettings.nHarmsDecayProtocol);
		}
	}
	
	/**
	 * With an empty database the submenu gets one item with id 0 and the empty message. Otherwise
	 * entries are numbered from 1 and use "NN" when tempName is empty; for example, index 1 with
	 * an empty name under base 300 becomes "2. NN" with id 301.
	 */
	public final void addOverlayMenu(Menu m, String title, int itemIDBase)
	{
		SubMenu smenu = m.addSubMenu(title);
		if(MainActivity.decayProtocolDatabase.size() == 0){
			String s = activity.getString(R.string.msgToastEmpty );
			smenu.add(0, 0, 0, s);
		}
		
		for(int i = 0; i < MainActivity.decayProtocolDatabase.size(); i++){
			String s = (i+1) + ". ";
			s+= MainActivity.decayProtocolDatabase.get(i).tempName.length()>0 ? MainActivity.decayProtocolDatabase.get(i).tempName : "NN";
			smenu.add(0, itemIDBase + i, i, s);
		}
	}
	
	/**
	 * A rate between -100 and -0.1 also shows the time to fall 60 dB: -12 dB/s gives -60/-12 = 5
	 * s. Rates below -100, such as the -200 filler used by appendMeasurement, show dashes. Rates
	 * at or above -0.1, including zero and positive values, show an infinite time.
	 */
	public final String formatDecayRate(double rate)
	{
		
		return(rate > -100 && rate < -0.1 ?
			MathUtil.formatNumber(rate, 1.0) + " dB/s / " + MathUtil.formatNumber(-60f/rate, 1.0) + " s"   :
			rate < -100 ? "--- dB/s / --- s" :
			MathUtil.formatNumber(rate, 1.0) + " dB/s / ∞ s");
	}

	/**
	 * inputLog holds note rows and inputDecays decay rows; inputLog must be non-empty and have at
	 * least as many rows as inputDecays. The limit checks the first rows: 140 stored plus 20 new
	 * is 160, so only the toast appears and nothing is appended.
	 */
	public final void appendMeasurement(ArrayList<double[]> inputLog, 
		ArrayList<double[]> inputDecays){
		
		if(inputLog.get(0).length > 150 || 
		(MainActivity.decayProtocols.notesOverlay.size() > 0 
		&& MainActivity.decayProtocols.notesOverlay.get(0).length + inputLog. get(0).length > 150))
			activity.showToast("Not more than 150 entries allowed.");
		else{
		
		int size = MainActivity.decayProtocols.notesOverlay.size();
		
		// An empty overlay first gets nHarmsDecayProtocol empty rows, so the append loop below has
		// rows to extend.
		if(size == 0){
			size = AppSettings.nHarmsDecayProtocol;
			for(int i = 0; i < size; i++){
				MainActivity.decayProtocols.notesOverlay.add(new double[0]);	
				MainActivity.decayProtocols.decayOverlay.add(new double[0]);	
			}
		}
		
		// size becomes the larger of the stored and input row counts. The i bound check below
		// skips input rows beyond the stored ones: with 8 stored rows, input rows 8 and 9 of 10
		// are dropped.
		size = size > inputDecays.size() ? size : inputDecays.size();
		
		// Stored rows without matching input get the first input row's notes and -200 decays, so
		// every row grows by the same count. With 8 rows and 5 inputs, rows 5 to 7 take this
		// filler.
		double[] nullDecays = new double[inputLog.get(0).length];
		for(int i = 0; i < inputLog. get(0).length; i++)
			nullDecays[i] = -200d;
		
		for(int i = 0; i < size; i++){
			double[] appLog = i < inputDecays.size() ? inputLog.get(i)
				: inputLog.get(0);
			double[] appDec = i < inputDecays.size() ? inputDecays.get(i)
				: nullDecays;
			
			if(i < MainActivity.decayProtocols.notesOverlay.size()){
			MainActivity.decayProtocols.notesOverlay.set(i, MathUtil.append(MainActivity.decayProtocols.notesOverlay.get(i), appLog));
			MainActivity.decayProtocols.decayOverlay.set(i, MathUtil.append(MainActivity.decayProtocols.decayOverlay.get(i), appDec));
			}}
		}	
	}
	
	/**
	 * For order 0 the foreground and background colors are swapped, so the order button appears
	 * highlighted; for any other value it uses the normal colors.
	 */
	public void updateOrderButton(){
		TextView buttonProtocolOrder = (TextView)rootView.findViewById(R.id.buttonProtocolOrder);
		if(buttonProtocolOrder != null){
			int fgA1Color = ContextCompat.getColor(activity.getApplicationContext(), R.color.hlA1);
			int bgA1Color = ContextCompat.getColor(activity.getApplicationContext(), R.color.bgA1);
			buttonProtocolOrder.setTextColor(AppSettings.protocolOrder == 0 ? bgA1Color : fgA1Color);
			buttonProtocolOrder.setBackgroundColor(AppSettings.protocolOrder == 0 ? fgA1Color : bgA1Color);
		}
		
		TextView buttonProtocolOverlay = (TextView)rootView.findViewById(R.id.buttonProtocolOverlay);
		if(buttonProtocolOverlay != null){
			int fgA1Color = ContextCompat.getColor(activity.getApplicationContext(), R.color.hlA1);
			int bgA1Color = ContextCompat.getColor(activity.getApplicationContext(), R.color.bgA1);
			}
		
	}

}
