/*
 * Edits the tuning reference through a dialog whose widgets read and write the static fields of
 * TuningReference directly, calling back into the host to recompute dependent values after each
 * change. The constructor wires every widget, fills them through refreshViews and then shows the
 * dialog itself. Taps and slider moves change that static state at once. Set packages it into a
 * Tuning, stores it in AppSettings and hands it to the MainActivity callback before pushing it to
 * the DSP. Cancel only dismisses, so edits already written to TuningReference stay in those
 * fields.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.MathUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

/**
 * The dialog to select, set or reset the tuning reference.
 */
public class TuningReferenceDialog extends Dialog {
	/** the host must implement this interface */
	public interface DialogHost {
	}
	
	// the tuning reference being edited
	public DialogHost host = null;
	
	// the text views
	public TextView centsLabel = null;
	public TextView hzLabel = null;
	public TextView shiftValueLabel = null;
	public TextView stretchLabel = null;
	
	// the seek bars
	public SeekBar fineSeekBar = null;
	public SeekBar shiftSeekBar = null;
	public SeekBar stretchSeekBar = null;
	
	public Spinner temperamentSpinner = null;
	public Spinner rootSpinner = null;
	public TextView ratioLabel = null;
	public SeekBar ratioSeekBar = null;

	public TuningReferenceDialog(Context context, DialogHost host) {
		super(context);
		
		// Every handler casts this host to TuningReference, so the host passed in must be a
		// TuningReference instance or the first tap or selection throws ClassCastException.
		this.host = host;
		
		setTitle("Tuning Reference:");
		
		// first set the dialog layout
		setContentView(R.layout.dialog_fref);
		
		// set up the set button
		final Button setButton = (Button)findViewById(R.id.buttonSet);
		
		// set up the cancel button
		Button cancelButton = (Button)findViewById(R.id.buttonCancel);
		
		// set up the reset button
		Button resetButton = (Button)findViewById(R.id.buttonReset);
		
		// retrieve the text views
		centsLabel = (TextView)findViewById(R.id.txtCt);
		hzLabel = (TextView)findViewById(R.id.txtHz);
		shiftValueLabel = (TextView)findViewById(R.id.txtValShift);
		TextView shiftLabel = (TextView)findViewById(R.id.txtLabelShift);

		// link the pitch hot spots
		
		centsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0.1 Hz up
				TuningReference.frequency += 0.1;
				((TuningReference)host).updateFromFrequency();

				// The frequency changed here, so updateFromFrequency brings the dependent values
				// in line first, and refreshViews then moves every widget, the fine bar included,
				// to match.
				refreshViews();
			}
		});

		// Tapping the Hz label lowers the reference by 0.1 Hz, the mirror of the cents label,
		// which raises it.
		hzLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0.1 Hz down
				TuningReference.frequency -= 0.1;
				((TuningReference)host).updateFromFrequency();

				refreshViews();
			}
		});
		
		// get the seek bar links one by one				
			
        fineSeekBar = (SeekBar)findViewById(R.id.seekBar);
        // 199 steps of 0.5 cents
        fineSeekBar.setMax(198);

        fineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public double lastValue = 0;
        	
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are applied. refreshViews sets this bar in code, and without the
				// guard the snapped progress would overwrite cents derived from a frequency tap,
				// which need not lie on the 0.5-cent grid.
				if (!fromUser)
					return;

				// calculate the cents
				// 0...198 -> -49.5...+49.5
				lastValue = MathUtil.progressToValue(progress, 198, -49.5, 49.5);
				// Example: progress 100 gives -49.5 + 100 × 0.5 = 0.5 cents.
				TuningReference.cents = lastValue;
				((TuningReference)host).updateFromCents();
				
				// Only the labels are refreshed, so the bar being dragged is not set again while
				// its thumb moves.
				updateLabels();
			}});
        
        shiftSeekBar = (SeekBar)findViewById(R.id.seekBarShift);
        
        // Eleven positions of one semitone each, from -5 to +5.
        shiftSeekBar.setMax(10);
		
		shiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public double lastValue = 0;
        	
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (!fromUser)
					return;

				// Rounding keeps the shift whole: progress 7 maps to +2 semitones and progress 5
				// to 0. The shift is then applied through updateFromCents.
				lastValue = Math.round(MathUtil.progressToValue(progress, 10, -5, 5));
				TuningReference.semitoneShift = (int)lastValue;
				((TuningReference)host).updateFromCents();
				
				updateLabels();
			}});
		
		stretchLabel = (TextView)findViewById(R.id.txtCtStretch);
		TextView stretchTitleLabel = (TextView)findViewById(R.id.txtLabelStretch);
		
		stretchSeekBar = (SeekBar)findViewById(R.id.seekBarStretch);
		
		stretchSeekBar.setMax(200);
		
		stretchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public double lastValue = 0;
        	
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// always update, also on programmatic changes
				lastValue = MathUtil.progressToValue(progress, 200, 0, AppSettings.maxStretch);
				
				stretchLabel.setText(MathUtil.formatNumber(lastValue, 1.0) + " c/oct");
				
				// There is no fromUser guard, so when refreshViews moves this bar in code,
				// baseCents is rewritten here as the value of that bar step. The bar has one of
				// 201 positions between 0 and AppSettings.maxStretch.
				TuningReference.baseCents = lastValue;
			}});
		
		temperamentSpinner = (Spinner)findViewById(R.id.spinnerTemperament);

		// The spinner position is used directly as temperamentIndex, so the order of allNames
		// defines the index values.
		ArrayList names = MainActivity.temperament.allNames;
	    ArrayAdapter adapter = new ArrayAdapter<>(context,
	            android.R.layout.simple_list_item_1, names);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    temperamentSpinner.setAdapter(adapter);
	    
	    temperamentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Set is enabled only while updateTemperament accepts the new combination. A
				// rejected choice keeps the dialog open but leaves Set disabled.
				TuningReference.temperamentIndex = position;
				
				// update the OK button to reflect a valid setting
				setButton.setEnabled(((TuningReference)host).updateTemperament());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// we'll ignore this
			}});
		
		rootSpinner = (Spinner)findViewById(R.id.spinnerTemperamentRoot);		
		
		// Root positions follow the order of the keynamesMaj array and are stored as keyIndex.
		ArrayAdapter<CharSequence> rootAdapter = ArrayAdapter.createFromResource(context,
	            R.array.keynamesMaj, R.layout.spinner_item);
	    rootAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    rootSpinner.setAdapter(rootAdapter);

	    
	    rootSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TuningReference.keyIndex = position;
				setButton.setEnabled(((TuningReference)host).updateTemperament());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// we'll ignore this
			}});
		
		ratioLabel = (TextView)findViewById(R.id.txtTempRatio);
		
		ratioSeekBar = (SeekBar)findViewById(R.id.seekBarTempRatio);
		
		// 20 steps from 5% to 100%
		ratioSeekBar.setMax(19);
		
		ratioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	
        	// must be called to refresh the label
        	public final void updateRatioLabel() {
        		// The label shows the stored ratio rather than the bar progress, so it also
        		// reflects values that were set elsewhere.
        		ratioLabel.setText(MathUtil.formatNumber(TuningReference.temperamentRatio * 100.0, 0) + "%");
        	}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Validity is checked only when a touch drag ends, so Set keeps its previous state
				// while the thumb moves, and a bar moved in code is not checked here.
				if (!((TuningReference)host).updateTemperament())
				{
					// no valid temperament for this ratio
					setButton.setEnabled(false);
					// and re-display the value
					updateRatioLabel();
				}
				
				else
				{
					setButton.setEnabled(true);
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// The ratio is written on every change, whether from the user or from code. There
				// are 20 positions in 0.05 steps: progress 0 is 0.05, 9 is 0.5 and 19 is 1.0.
				TuningReference.temperamentRatio = MathUtil.progressToValue(progress, 19, 0.05, 1.0);
				
				updateRatioLabel();
			}});

		// have the views show the actual values
		refreshViews();
		
		// When the temperament-detection page is selectable, only the fine and shift bars and the
		// frequency taps stay usable.
		if (AppSettings.isSelectable(R.layout.mainpage_tuner_tempdetect)) {
			// disable the data entry
			stretchSeekBar.setEnabled(false);
			temperamentSpinner.setEnabled(false);
			rootSpinner.setEnabled(false);
			ratioSeekBar.setEnabled(false);
		}
		
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reading the ratio from the bar snaps it to a 0.05 step before it goes into
				// the Tuning.
				TuningReference.temperamentRatio = MathUtil.progressToValue(ratioSeekBar.getProgress(), 19, 0.05, 1.0);
				
				TuningReference.Callback callback = ((TuningReference)host).callback;
				Tuning settings = new Tuning(TuningReference.frequency,
						TuningReference.baseCents, TuningReference.temperamentIndex,
						TuningReference.temperamentRatio, TuningReference.keyIndex);
				
				// The callback must be the MainActivity, because it is cast here before use.
				MainActivity activity = (MainActivity)callback;
				AppSettings.temperament = settings;
				activity.setTemperament(settings.temperamentIndex, settings.temperamentRatio, settings.keyIndex);
				activity.setReferenceAndStretch(settings.referencePitch, settings.baseCents);
				// Pushed last, so the DSP receives the settings after both temperament and
				// reference have been applied to the activity.
				activity.pushSettingsToDsp();

				// done
				dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// resign
				dismiss();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// reset all
				TuningReference tuning = (TuningReference)host;
				// Defaults are full ratio, first temperament and key, no stretch or shift, 0 cents
				// and 440 Hz.
				TuningReference.temperamentRatio = 1.0;
				TuningReference.temperamentIndex = 0;
				TuningReference.keyIndex = 0;
				TuningReference.baseCents = 0.0;
				TuningReference.semitoneShift = 0;
				tuning.updateFromCents();
				TuningReference.cents = 0.0;
				((TuningReference)host).updateFromCents();
				// Frequency is reset and recomputed last, so updateFromFrequency sets the final
				// derived state before refreshViews shows it.
				TuningReference.frequency = 440.0;
				((TuningReference)host).updateFromFrequency();
				refreshViews();
			}
		});

		// finally, show the dialog
		show();
	}
		
	/**
	 * Needs to be called when the underlying values it handles change. 
	 * This only changes the onscreen display.
	 */
	public void refreshViews() {
		
		// set the labels text
		updateLabels();

		// now the seek bars
		fineSeekBar.setProgress(MathUtil.valueToProgress(TuningReference.cents, 198, -49.5, 49.5));
		
		// The stretch label is set here from the field, then written again by the stretch listener
		// when setProgress below moves that bar.
		stretchLabel.setText(MathUtil.formatNumber(TuningReference.baseCents, 1.0) + " c/oct");
		
		shiftSeekBar.setProgress(MathUtil.valueToProgress((int)TuningReference.semitoneShift, 10, -5, 5));
		stretchSeekBar.setProgress(MathUtil.valueToProgress(TuningReference.baseCents, 200, 0, AppSettings.maxStretch));
		
		temperamentSpinner.setSelection(TuningReference.temperamentIndex);
		rootSpinner.setSelection(TuningReference.keyIndex);
		ratioLabel.setText(MathUtil.formatNumber(TuningReference.temperamentRatio * 100.0, 0) + "%");
		ratioSeekBar.setProgress(MathUtil.valueToProgress(TuningReference.temperamentRatio, 19, 0.05, 1.0));
	}

	/**
	 * Refresh the labels while just working on the fref dialog. This only 
	 * changes the onscreen display.
	 */	
	public void updateLabels() {
		
		// build the shift string
		String shiftString = null;
		
		double dShift = (int)TuningReference.semitoneShift;
		
		shiftString = "";
		
		shiftString += MathUtil.formatNumber(Math.abs(dShift), 0);
		
		// The sign becomes a suffix after the magnitude: +2 shows 2 with #, -3 shows 3 with b, and
		// zero gets two spaces.
		if (dShift > 0)
			shiftString += "#"; 
		else if (dShift < 0)
			shiftString += "b";
		else
			shiftString += "  ";
		
		// set the label texts
		centsLabel.setText(MathUtil.formatNumber(TuningReference.cents, 1.0) + " c");
		hzLabel.setText(MathUtil.formatNumber(TuningReference.frequency, 1.0) + " Hz");
		shiftValueLabel.setText(shiftString);
	}
	
}
