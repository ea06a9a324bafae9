/*
 * Extends SimplePage with a row of level bars, one per harmonic. Each bar is paired with a fade
 * filter view that sits at the same index in a parallel list.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.FadeFilterView;
import de.prinelio.harmonictuner.LevelBarView;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

/** Pages that show a set of LevelBar bars
 * 
 *
 */
public class LevelBarsPage extends SimplePage {
	
	public ArrayList<LevelBarView> levelBars;
	public ArrayList<FadeFilterView> fadeFilters;

	public LevelBarsPage(MainActivity activity, Activity page, ViewGroup parent, int[] layoutIds) {
		super(activity, page, parent, layoutIds);
	}

	@Override
	public void onDataChanged(TunerState levels) {
		// Stores the new state in the inherited field first, then passes that same field on to the
		// superclass handler.
		this.data = levels;
		super.onDataChanged(data);
	}

	
	// create n views for bars views and add them to view hierarchy
	public void createLevelBars(View page, int n) {

		LayoutInflater inflater = hostActivity.getLayoutInflater();
		
		ViewGroup barcontainer = 
			(ViewGroup)page.findViewById(R.id.harmsLevelBars);
		
		// Both lists are recreated on each call, so index i in levelBars and fadeFilters always
		// refers to controls inflated from the same levelbar_layout.
		levelBars = new ArrayList<LevelBarView>(0);
		fadeFilters = new ArrayList<FadeFilterView>(0);
		for (int i = 0; i < n; ++i) {
			View control = inflater.inflate(R.layout.levelbar_layout, null);
	        LevelBarView lbar = (LevelBarView)control.findViewById(R.id.levelBarH);
	        // Each bar starts at -200 before any level data arrives.
	        lbar.setDb(-200);
	        
	        // Harmonic numbers are 1-based: with n = 3 the bars get 1, 2 and 3.
	        lbar.setHarm(i+1);
	        levelBars.add(lbar);
	        
	        FadeFilterView ff = (FadeFilterView)control.findViewById(R.id.fadeFilter);
	        ff.setInvisible(false);
	        fadeFilters.add(ff);
	        
	        // Inserting at position i keeps the bars in harmonic order inside the container.
	        barcontainer.addView(control, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	
}
