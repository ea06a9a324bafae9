/*
 * Holds the tuner's settings as static fields shared across the app. An instance bound to the main
 * activity moves them to and from Android SharedPreferences. Many numeric settings come as a
 * values array plus a current field. loadPreferences reads a 1-based choice index from the default
 * preferences and picks the matching array entry, keeping the current value when no choice is
 * stored. savePreferences writes page, zoom, temperament and protocol state to a separate named
 * preference file, and serializes the custom temperaments to JSON that it feeds back through the
 * temperament library. The static page helpers look a page ID up in PageLayouts.layoutIds to
 * report whether it is enabled or selectable.
 */
package app.tuner.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.prinelio.harmonictuner.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class AppSettings {

    //variables to be saved/ restored
    public static int audioChannelMode = 1;
    /**
     * Derived rather than stored: loadPreferences ends by setting it to 1 when audioChannelMode is
     * 3, and to 0 for any other mode.
     */
    public static int audioChannel = 0;
    /**
     * Shared working tuning. savePreferences persists its referencePitch, baseCents,
     * temperamentIndex, keyIndex and temperamentRatio, and TemperamentLibrary.applyTemperament
     * writes the last three.
     */
    public static Tuning temperament = new Tuning(); //includes reference frequency and stretch 
    /**
     * Kept 0-based here while the stored preference is 1-based; loadPreferences subtracts one
     * after reading.
     */
    public static int temperamentRefMode = 1;
    public static boolean temperamentEditorShowJust7 = true;
    public static boolean temperamentEditorShowJust4 = false;
    public static boolean temperamentEditorShowJust3 = false;
    /**
     * Choice tables: each values array lists the options that a stored 1-based preference index
     * selects, and the field after it starts at one entry as its default, here transposeValues[2]
     * = 2.
     */
    public static int[] transposeValues = {0, 1, 2, 6};
    public static int temperamentTranspose = transposeValues[2];
    /**
     * Holds 300, 200 and 130, and the default is 200.
     */
    public static int[] tuningPeriodValues = {30*10, 20*10, 13*10};
    public static int tuningPeriod = tuningPeriodValues[1];
    public static double[] ttuneValues = {0.2, 0.4, 0.7};
    public static double ttune = ttuneValues[1];
    public static double[] thistValues = {0.01, 0.02, 0.05};
    public static double thist = thistValues[1];
    public static double[] thistSlowValues = {1.0, 2.0, 4.0};
    public static double thistSlow = thistSlowValues[1];
    public static double[] tempHistValues = {2.5, 5.0, 10.0};
    public static double tempHist = tempHistValues[1];
    public static int nHarms = 8;
    public static int nHarmsStrobe = 4;
    public static int nHarmsDecay = 8;
    public static int nHarmsDecayGraphs = 4;
    public static int nHarmsDecayProtocol = 3;
    public static boolean decayInDb = true;
    public static boolean decayShowDb0 = false;
    public static boolean decayProtocolShowLines = false;
    public static boolean intonationProtocolShowLines = false;
    public static double[] strobeSensitivityValues = {0.4, 1, 2.5};
    public static double strobeSensitivity = strobeSensitivityValues[1];
    public static double[] detuneBarsValues = {2.0, 6.0, 10.0};
    public static double detuneBarsSensitivity = detuneBarsValues[1];
    /**
     * Entry 0 is 0.0, so the first choice gives a zero range; the default is entry 2, which is
     * 40.0.
     */
    public static double[] fadeDbValues = {0.0, 60.0, 40.0, 20.0};
    public static double fadeDbRange = fadeDbValues[2];
    public static double maxStretch = 20.0;

    public static String[] noteNames;
    public static int zoomModeTune= 2;
    public static int zoomModeInharm= 0;
    public static int zoomModeTemphist= 0;
    public static int zoomCt= 2;
    public static int zoomModeDecay= 1;
    public static int decayTuningPeriod = 100;

    public static double[] inTuneThresholdValues = {0.5, 1, 2, 3};
    public static double inTuneThreshold = inTuneThresholdValues[1];
    /**
     * Low and high limits are picked together by one preference key, so choice 2 gives 60.0 and
     * 1800.0; the default is the first pair, 25.0 and 5000.0.
     */
    public static double[] f0RangeLowValues = {25.0, 60.0, 30.0};
    public static double f0RangeLow = f0RangeLowValues[0];
    public static double[] f0RangeHighValues = {5000.0, 1800.0, 900};
    public static double f0RangeHigh = f0RangeHighValues[0];
    public static double rmsDbThreshold = -50.0;
    /**
     * savePreferences uses this directly as an index into PageLayouts.centOffsets, so it must stay
     * within that array's length.
     */
    public static int screenPage = 4;
    public static boolean relativeHarmonics = false;
    public static boolean hiddenFlag = true;
    public static boolean darkMode = false;
    public static int protocolOrder = 0;
    public static int protocolOverlayInharmonicity = 0;
    public static int protocolOverlayHarmonics = 0;
    public static int protocolOverlayHarmonicsAsNotes = 0;
    public static double guitSetupCustomLength = 432.0;
    public static int guitSetupScale = 0;
    public static boolean keepScreenOn = false;
    public static boolean rotateScreen180 = false;
    public static boolean guitarSetupAllowTemp = false;
    public static int unitLength = 1;

    /**
     * Starts as an empty array, not null, so a loop over it runs zero times.
     */
    public static double[] overlayCents = new double[0];

    /**
     * The constructor sets both to the same MainActivity; the load and save methods use activity
     * as their Context.
     */
    public MainActivity activity;
    public Context context;
    public static int overlayTemperament = -2;

    /**
     * A page is selectable when its ID is absent from PageLayouts.layoutIds, or when the
     * centOffsets entry at the same position is positive. The two arrays are read in parallel, so
     * centOffsets must be at least as long as layoutIds.
     */
    public static boolean isSelectable(int pageID) {
        int index = findIndex(pageID);
        return (index < 0) || (PageLayouts.centOffsets[index]>0);
    }

    /** true when the page is one of this variant's pages */
    public static boolean isPageEnabled(int pageID) {
        return findIndex(pageID) >= 0;
    }

    /** true when the page is restricted in this variant (a delay in PageLayouts.centOffsets) */
    public static boolean isPageRestricted(int pageID) {
        return isSelectable(pageID);
    }

    /**
     * Linear search for the first matching ID. It returns -1 when nothing matches, which includes
     * an empty layoutIds.
     */
    public static int findIndex(int pageID) {
        int index = 0;
        while ((index < PageLayouts.layoutIds.length) && (PageLayouts.layoutIds[index] != pageID)) index++;
        if (index >= PageLayouts.layoutIds.length) return -1;
        return index;
    }

    /**
     * List choices are stored as strings holding a 1-based index, which getIntPref parses. A
     * missing key leaves the field's current value in place, and booleans are read directly with
     * their current value as default.
     */
    public void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        int pref;
        // -1 marks a missing key. Stored 2 picks tuningPeriodValues[1] = 200, while 0 or a missing
        // key keeps tuningPeriod.
        pref = getIntPref(sharedPref, "tuningperiod_pref_key", -1);
        tuningPeriod = (pref>0?tuningPeriodValues[pref -1]:tuningPeriod);
        ttune = getDoublePref(sharedPref, "TTune_pref_key", ttuneValues, ttune);
        thistSlow = getDoublePref(sharedPref, "THistSlow_pref_key", thistSlowValues, thistSlow);
        thist = getDoublePref(sharedPref, "THist_pref_key", thistValues, thist);
        tempHist = getDoublePref(sharedPref, "TTempHist_pref_key", tempHistValues, tempHist);
        strobeSensitivity = getDoublePref(sharedPref, "sensitivityStrobe_pref_key", strobeSensitivityValues, strobeSensitivity);
        detuneBarsSensitivity = getDoublePref(sharedPref, "sensitivityDetuneBars_pref_key", detuneBarsValues, detuneBarsSensitivity);
        fadeDbRange = getDoublePref(sharedPref, "fadeDbRange_pref_key", fadeDbValues, fadeDbRange);
        // Unlike the choice keys around it, these integers are stored as the value itself, not as
        // an index into a table.
        unitLength = getIntPref(sharedPref, "unitLength_pref_key", unitLength);
        inTuneThreshold = getDoublePref(sharedPref, "inTunethreshold_pref_key", inTuneThresholdValues, inTuneThreshold);
        nHarms = getIntPref(sharedPref, "nHarms_pref_key", nHarms);
        nHarmsStrobe = getIntPref(sharedPref, "nHarmsStrobe_pref_key", nHarmsStrobe);
        nHarmsDecay = getIntPref(sharedPref, "nHarmsDecay_pref_key", nHarmsDecay);
        nHarmsDecayGraphs = getIntPref(sharedPref, "nHarmsDecayGraphs_pref_key", nHarmsDecayGraphs);
        relativeHarmonics = sharedPref.getBoolean("relativeHarmonics_pref_key", relativeHarmonics);
        darkMode = sharedPref.getBoolean("darkMode_pref_key", darkMode);
        keepScreenOn = sharedPref.getBoolean("keepScreenOn_pref_key", keepScreenOn);
        rotateScreen180 = sharedPref.getBoolean("rotateScreen180_pref_key", rotateScreen180);
        // Both limits read the same key with different tables, so they always change together as a
        // pair.
        f0RangeLow = getDoublePref(sharedPref, "f0range_pref_key", f0RangeLowValues, f0RangeLow);
        f0RangeHigh = getDoublePref(sharedPref, "f0range_pref_key", f0RangeHighValues, f0RangeHigh);
        // The default is passed as value+1 and one is subtracted afterwards, so a missing key
        // round-trips: current 1 passes 2, reads back 2, and stays 1.
        temperamentRefMode = getIntPref(sharedPref, "temperamentFRefMode_pref_key", temperamentRefMode+1)-1;
        audioChannelMode = getIntPref(sharedPref, "audiochannelmode_pref_key", audioChannelMode);                
        
        // Same 1-based scheme: stored 4 picks transposeValues[3] = 6.
        pref = getIntPref(sharedPref, "TTempEstNTranspose_pref_key", -1);
        temperamentTranspose = (pref>0?transposeValues[pref -1]:temperamentTranspose);
        guitarSetupAllowTemp = sharedPref.getBoolean("guitarSetupAllowTemp_pref_key", guitarSetupAllowTemp);
        decayShowDb0 = sharedPref.getBoolean("decayShowDb0_pref_key", decayShowDb0);
        decayProtocolShowLines = sharedPref.getBoolean("decayProtocolShowLines_pref_key", decayProtocolShowLines);
        intonationProtocolShowLines = sharedPref.getBoolean("intonationProtocolShowLines_pref_key", intonationProtocolShowLines);

        // Stored 2 means dB and 1 does not. The default maps the current flag to 2 or 1, so a
        // missing key keeps the flag unchanged.
        decayInDb = getIntPref(sharedPref, "decayUnit_pref_key", decayInDb ? 2 : 1) > 1;
        
        //initialization of settings        
        audioChannel = (audioChannelMode==3?1:0);
    }
    
    /**
     * Writes to the preference file HarmonicTuner.cfg in mode 0 (private), which is separate from
     * the default preferences that loadPreferences reads. It commits synchronously at the end.
     */
    public void savePreferences() {
        SharedPreferences settings = activity.getSharedPreferences("HarmonicTuner.cfg", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Indexes centOffsets by screenPage itself rather than through findIndex. When that entry
        // is positive, page 4 is stored in place of the current page.
        editor.putInt("screenPage", ((PageLayouts.centOffsets[screenPage]>0) ? 4 : screenPage));
        editor.putFloat("rmsdbthresh", (float)rmsDbThreshold);
        // Doubles are narrowed to float because SharedPreferences has no double type, so the
        // stored values lose precision.
        editor.putFloat("fRef", (float)temperament.referencePitch);
        editor.putFloat("fStretch", (float)temperament.baseCents);
        editor.putInt("zoomModeProtocolTune", zoomModeTune);
        editor.putInt("zoomModeProtocolDecay", zoomModeDecay);
        editor.putInt("zoomModeProtocolInharm", zoomModeInharm);
        editor.putInt("zoomModeProtocolTemphist", zoomModeTemphist);
        editor.putInt("zoomModeProtocolTempEditor", zoomCt);
        editor.putInt("protocolOrder", protocolOrder);
        editor.putInt("protocolOverlayInharmonicity", protocolOverlayInharmonicity);
        editor.putInt("protocolOverlayHarmonics", protocolOverlayHarmonics);
        editor.putInt("protocolOverlayHarmonicsAsNotes", protocolOverlayHarmonicsAsNotes);
        editor.putInt("temperamentId", temperament.temperamentIndex);
        editor.putInt("temperamentRoot", temperament.keyIndex);
        editor.putFloat("temperamentRatio", (float) temperament.temperamentRatio);
        editor.putInt("temperamentEstNTranspose", temperamentTranspose);
        editor.putBoolean("temperamentEditorShowJust3", temperamentEditorShowJust3);
        editor.putBoolean("temperamentEditorShowJust4", temperamentEditorShowJust4);
        editor.putBoolean("temperamentEditorShowJust7", temperamentEditorShowJust7);
        editor.putFloat("guitSetupCustomLength", (float)guitSetupCustomLength);
        editor.putInt("guitSetupScale", guitSetupScale);
        editor.putInt("nHarmsDecayProtocol", nHarmsDecayProtocol);
        // The current protocol set is stored as one JSON object, and every entry of
        // protocolDatabase becomes one element of a JSON array. The decay variants below follow
        // the same pattern with toDecayJson.
        editor.putString("protocolData", MainActivity.protocols.toJson().toString());
        //store all protocols
        JSONArray values = new JSONArray();
        for (int i=0; i<MainActivity.protocolDatabase.size(); i++) {
        	values.put(MainActivity.protocolDatabase.get(i).toJson());        	
        }
		editor.putString("protocolDatabase", values.toString());
        editor.putString("protocolDataDecay", MainActivity.decayProtocols.toDecayJson().toString());
        //store all protocols
        values = new JSONArray();
        for (int i=0; i<MainActivity.decayProtocolDatabase.size(); i++) {
        	values.put(MainActivity.decayProtocolDatabase.get(i).toDecayJson());        	
        }
		editor.putString("protocolDatabaseDecay", values.toString());
		
				// converted turns false at the first entry whose JSON building throws and is never
				// reset. Later entries are then added as empty arrays, and the whole array is
				// replaced by an empty one before storing.
				boolean converted = true;
				//the temperament data array, and the sub array
				JSONArray temperamentData = new JSONArray();	
				// Header: the marker string goes at index 0 and 1001 at index 1. loadFromJson
				// checks both before it reads entries from index 2 on.
				temperamentData.put("GAHTTemperament");
				temperamentData.put(1001);
 				for (int i=0; i<MainActivity.temperament.customTemperaments.size(); i++) {
				    // Each entry holds two typed arrays: "name" followed by the name, then "cents"
				    // followed by every value in the custom table.
				    JSONArray temperamentEntry = new JSONArray();	
					if (converted) {
				        double[] data = MainActivity.temperament.customTemperaments.get(i);        
				        String name = MainActivity.temperament.customNames.get(i);
				        boolean ok = false;
				        try {
							JSONArray object = new JSONArray();
							object.put("name");
							object.put(name);
							temperamentEntry.put(object);
							object = new JSONArray();
							object.put("cents");
						    for (int j = 0; j < data.length; j++) {
						    	object.put(data[j]);
						    	
						    }
						    temperamentEntry.put(object);
						    ok = true;
				        }
				        catch (JSONException e) {} 	
				        converted = ok;
					}
					temperamentData.put(temperamentEntry);
				}

 				// Feeding the array back through loadFromJson rebuilds customTemperaments and
 				// customNames from it and re-merges allTemperaments, so memory matches what is
 				// saved.
 				if (converted) {MainActivity.temperament.loadFromJson(temperamentData);}
 				else {temperamentData = new JSONArray();}
 				editor.putString("temperamentData", temperamentData.toString());
        editor.commit();       
    }

	/**
	 * Preferences hold these values as strings, so the default is turned into a string and the
	 * result is parsed. A non-numeric stored string makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public final int getIntPref(SharedPreferences sharedPref, String key, int defValue) {
		return Integer.parseInt(sharedPref.getString(key, ""+defValue));
	}
	
	/**
	 * Returns values[pref-1] for a stored 1-based choice, and defValue for a missing key or 0. For
	 * example, stored 3 with ttuneValues gives 0.7.
	 */
	public final double getDoublePref(SharedPreferences sharedPref, String key, double[] values, double defValue) {
        int pref = getIntPref(sharedPref, key, -1);
        return pref>0?values[pref -1]:defValue;		
	}

    public AppSettings(MainActivity mainActivity) {
        activity = mainActivity;
        context = mainActivity;
    }

}
