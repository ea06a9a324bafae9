/*
 * Base page that shows the note name, a detune bar with text overlay and two fade filters, all
 * driven by the cents offset and note of each TunerState. Views are looked up from rootView in
 * field initializers, which run after the Page constructor, so rootView must be ready by then. Any
 * view absent from the inflated layout stays null and every use is null-checked. Subclasses reuse
 * these fields but may replace onDataChanged entirely.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import de.prinelio.harmonictuner.DetuneBarView;
import de.prinelio.harmonictuner.DetuneBarViewText;
import de.prinelio.harmonictuner.FadeFilterView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.NoteTextView;
import de.prinelio.harmonictuner.free.R;

/** Class that supports single display widget with detune info
 * 
 *
 */
public class SimplePage extends Page {
	
	public FadeFilterView fadeFilter = (FadeFilterView)rootView.findViewById(R.id.fadeFilter);
	public FadeFilterView fadeFilterNote = (FadeFilterView)rootView.findViewById(R.id.fadeFilterNote);
	
	public NoteTextView noteText = (NoteTextView)rootView.findViewById(R.id.noteTextView);
	
	public DetuneBarView detuneBar = (DetuneBarView)rootView.findViewById(R.id.detuneBar);
	
	public DetuneBarViewText detuneBarText = (DetuneBarViewText)rootView.findViewById(R.id.detuneBarViewText);
	
	public SimplePage(MainActivity activity, Activity page, ViewGroup parent, int[] layoutIds) {
		super(activity, page, parent, layoutIds);
	
		FadeFilterView noteFilter = (FadeFilterView)rootView.findViewById(R.id.fadeFilterNote);
		TextView tuneLevelView = activity.tuneLevelView;
		
	}

	@Override
	public void onDataChanged(TunerState data) {
        this.data = data;
		
		double level = Math.abs(data.centsOffset);
        double threshold = AppSettings.inTuneThreshold;

        if (noteText != null)
        	noteText.setNote(this.data.note);
	    
	    if (detuneBar != null)
	    	detuneBar.setDetune(this.data.centsOffset, 0, 0);
	
	    // A nonzero offset hides the fade filter; exactly zero keeps it visible.
	    if (fadeFilter != null)
	    	fadeFilter.setInvisible(this.data.centsOffset != 0);
	    
	    if (detuneBar != null)
	    	detuneBar.setDetune(this.data.centsOffset, 0, 0);
	    
	    if (detuneBar != null)
	    	detuneBar.setHarm(0);
	    
	    // The text overlay keeps its last values while the offset is zero; otherwise it takes the
	    // frequency, offset and inharmonicity and redraws.
	    if (detuneBarText != null && this.data.centsOffset != 0) {
	    	detuneBarText.frequency = this.data.frequency;
	    	detuneBarText.centsOff = this.data.centsOffset;
	    	detuneBarText.harmonicCents = this.data.inharmonicity;
	    	detuneBarText.invalidate();
	    }
	
	    // The note fade filter follows the note value the same way: a nonzero note hides it.
	    if (fadeFilterNote != null)
	    	fadeFilterNote.setInvisible(this.data.note != 0);
	    
	} 

}
