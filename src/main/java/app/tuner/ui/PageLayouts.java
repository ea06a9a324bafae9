/*
 * Holds two parallel tables indexed by page number: the layout resource for each main page, and a
 * cent offset for the same page.
 */
package app.tuner.ui;

import de.prinelio.harmonictuner.free.R;

public class PageLayouts {

	public static final int[] layoutIds = new int[] {
    	R.layout.mainpage_tuner_tempdetect,
    	
    	R.layout.mainpage_tuner_cthist_longtime,
    	
    	R.layout.mainpage_tuner_cthist,
    	
    	R.layout.mainpage_tuner_strobe,
    	
    	R.layout.mainpage_tuner_simple,  
    	
    	R.layout.mainpage_harmbars_detune,
    	
    	R.layout.mainpage_harmbars_level,
    	
    	R.layout.mainpage_protocol_detune,
    	
    	R.layout.mainpage_protocol_guitsetup,
    	
    	R.layout.mainpage_decay_chart,
    	
    	R.layout.mainpage_decay_bars,
    	
    	R.layout.mainpage_protocol_inharm,
    	
    	R.layout.mainpage_tempeditor
	};

	/**
	 * Must keep the same length as layoutIds (13 entries each), so that index i in both arrays
	 * refers to one page; the simple tuner page at index 4 has 0.0.
	 */
	public static final double[] centOffsets = new double[] {
		14.41,
		
		17.41,
		
		14.41,
		
		14.41,
		
		0.0,
		
		14.41,
		
		14.41,
		
		14.41,
		
		14.41,
		
		10.087,
		
		10.087,
		
		14.41,
		
		14.41
	};
}
