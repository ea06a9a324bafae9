/*
 * Keeps 12-entry cent tables of temperaments: built-in ones filled by the constructor, and custom
 * ones read from JSON. mergeTemperaments joins them into allTemperaments and allNames with the
 * built-ins first, so built-in indices stay fixed. Every built-in table has 0.0 at entry 9, which
 * shiftedCents and temperamentCentsAt use in their offsets. select and selectCustom set the
 * display state (displayCents, shift, scale) that shiftedCents and intervalDeviations derive from.
 * applyTemperament also sets the working temperament and copies its index, root and ratio into
 * AppSettings.temperament. mergeTemperaments must run after any change to the built-in or custom
 * lists.
 */
package app.tuner.ui;

import de.prinelio.harmonictuner.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.text.StringUtil;
import app.util.MathUtil;

// the temperament class contains all known temperaments, a working temperament, and some user-defined ones
public class TemperamentLibrary {
    public MainActivity activity;
    public final double[] semitoneIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public ArrayList<double[]> builtInTemperaments = new ArrayList<>();
    public ArrayList<String> builtInNames = new ArrayList<>();

    //User defined temperaments
    public ArrayList<double[]> customTemperaments = new ArrayList<>();
    public ArrayList<String> customNames = new ArrayList<>();
    public OverlayProtocol workingSet = new OverlayProtocol();

    /**
     * Every value must lie strictly between -50 and 50, so exactly ±50 fails, and an empty array
     * passes.
     */
    public static boolean isWithinLimits(double[] array) {
        for (int i = 0; i < array.length; i++) if (array[i] <= -50.0 || array[i] >= 50.0) return false;
        return true;
    }

    public ArrayList<double[]> allTemperaments = new ArrayList<>();
    public ArrayList<String> allNames = new ArrayList<>();
    public ArrayList<String> extraNames = new ArrayList<>();

    /**
     * Display state written by select and selectCustom: displayCents holds unshifted cents, while
     * shift and scale hold the root and ratio that shiftedCents applies later. selectedIndex is -1
     * for a custom or out-of-range selection.
     */
    public double[] displayCents = new double[12]; 
    public int selectedIndex = 0;
    public int shift = 0;
    public double scale = 0;
    /**
     * Working state set by applyTemperament; temperamentCents already has root and ratio applied.
     */
    public double[] temperamentCents = new double[12];
    public int temperamentIndex, rootIndex;
    public double ratio;


    // displayed temperament transposed by the current shift
    public double[] shiftedCents() {
    	// The offset is displayCents[9] minus the entry at (21-shift)%12. With shift 0 that index
    	// is 9, so the offset is 0; with shift 3 the index is 6. A shift above 21 makes the index
    	// negative and throws.
    	return MathUtil.transpose(displayCents, shift, -displayCents[(21-shift)%12]+displayCents[9], scale);
    	
    }


    /**
     * For an interval of index semitones, it subtracts the shifted cents of each note i from those
     * of note (i+index)%12, then subtracts the interval's just deviation. This gives one value per
     * starting note; for example, index 7 subtracts justDeviation(7), about 1.955.
     */
    public double[] intervalDeviations(int index)
    {
    	double justDeviation = justDeviation(index);
    	double[] result = new double[12];
    	double[] shiftedCents = shiftedCents();
    	for(int i=0; i<12; i++) {
    		result[i] = shiftedCents[(i+index)%12]-shiftedCents[i] - justDeviation;
    	}
    	return result;
    }



    public double[] temperamentCentsAt(int index, int root, double ratio) {

    	// Uses the same offset rule as shiftedCents, but on the stored table and with root in
    	// place of shift. With root 0 the table's entry 9 cancels itself, giving offset 0.
    	double offset = -allTemperaments.get(index)[(21-root)%12];
    	return MathUtil.transpose(allTemperaments.get(index), root, offset+allTemperaments.get(index)[9], ratio);
    }
    
    /**
     * Fills workingSet with three 12-entry zero tables each for stretchOverlay and ratioOverlay.
     * It then adds two empty arrays each to notesOverlay and to a freshly created overlayCache.
     */
    public TemperamentLibrary() {
    	for (int i=0; i<3; i++) {
    		workingSet.stretchOverlay.add(new double[12]);
    		workingSet.ratioOverlay.add(new double[12]);
    	}
    	workingSet.overlayCache = new ArrayList<double[]>(0);

    	for (int i=0; i<2; i++) {
    		workingSet.notesOverlay.add(new double[0]);
    		workingSet.overlayCache.add(new double[0]);
    	}


    	//builtin temperaments: add with data first, then name to builtInNames!
		builtInTemperaments.add(new double[] { 0.0, -0.0, 0.0, -0.0, -0.0, -0.0, -0.0, 0.0, -0.0, 0.0, -0.0, -0.0 });
		// Names must be added right after their data so that index i in builtInNames describes
		// table i; each table has 12 values with entry 9 at 0.0.
		builtInNames.add("Equal");
		builtInTemperaments.add(new double[] { 11.730, 1.955, 3.910, 5.865, 1.955, 9.775, -0.000, 7.820, 3.910, 0.000, 7.820, 3.910 });
		builtInNames.add("Werckmeister III");
		builtInTemperaments.add(new double[] { 10.264, 0.489, 3.421, 4.399, -3.422, 8.309, 0.488, 6.842, 2.444, 0.000, 6.354, -1.467 });
		builtInNames.add("Kirnberger III");
		builtInTemperaments.add(new double[] { 5.865, -0.000, 1.955, 1.955, -1.955, 3.910, -1.955, 3.910, 1.955, 0.000, 1.955, -1.955 });
		builtInNames.add("Neidhardt I");
		builtInTemperaments.add(new double[] { 5.865, 1.955, 1.955, 3.910, -0.000, 3.910, 1.955, 3.910, 3.910, 0.000, 3.910, 1.955 });
		builtInNames.add("Sorge");
		builtInTemperaments.add(new double[] { 3.910, -5.865, 0.000, 1.955, -1.955, 3.910, -5.865, 1.955, -5.865, 0.000, 3.910, -3.910 });
		builtInNames.add("Freiberg (Silbermann)");
		builtInTemperaments.add(new double[] { 11.730, -3.910, 3.910, -0.000, -3.910, 15.640, -5.865, 7.820, -1.955, 0.000, 7.820, -7.820 });
		builtInNames.add("Rameau");
		builtInTemperaments.add(new double[] { 5.865, -0.000, 1.955, 3.910, -1.955, 7.820, -1.955, 3.910, 1.955, 0.000, 5.865, -3.910 });
		builtInNames.add("Vallotti");
		builtInTemperaments.add(new double[] { -5.865, 7.820, -1.955, -11.730, 1.955, -7.820, 5.865, -3.910, 9.775, 0.000, -9.775, 3.910 });
		builtInNames.add("Pythagorean");
		builtInTemperaments.add(new double[] { 15.641, -20.855, 5.214, 31.283, -5.214, 20.855, -15.641, 10.427, -26.068, 0.000, 26.069, -10.427 });
		builtInNames.add("Meantone 1/3");
		builtInTemperaments.add(new double[] { 12.569, -16.759, 4.190, 25.138, -4.190, 16.759, -12.569, 8.379, -20.948, 0.000, 20.948, -8.379 });
		builtInNames.add("Meantone 2/7");
		builtInTemperaments.add(new double[] { 10.265, -13.686, 3.422, 20.530, -3.422, 13.687, -10.265, 6.843, -17.108, 0.000, 17.108, -6.843 });
		builtInNames.add("Meantone 1/4");
		builtInTemperaments.add(new double[] { 7.038, -9.385, 2.346, 14.078, -2.346, 9.386, -7.038, 4.692, -11.731, 0.000, 11.732, -4.692 });
		builtInNames.add("Meantone 1/5");
		builtInTemperaments.add(new double[] { 5.865, -7.820, 1.955, 11.730, -1.955, 7.820, -5.865, 3.910, -9.775, 0.000, 9.775, -3.910 });
		builtInNames.add("Meantone Silbermann");
		builtInTemperaments.add(new double[] { 4.888, -6.518, 1.629, 9.776, -1.629, 6.517, -4.888, 3.259, -8.147, 0.000, 8.147, -3.259 });
		builtInNames.add("Meantone 1/6");
		builtInTemperaments.add(new double[] { 15.641, -13.686, 19.551, 31.282, 1.955, 13.686, 5.864, 17.596, -11.732, 0.000, 33.237, 3.910 });
		builtInNames.add("Just");

		//merge all
		mergeTemperaments();

    }

    // cents of the just interval over i semitones minus its equal tempered size
    public static double justDeviation(int i) {
        // Starts from the equal-tempered ratio for i*100 cents. For i = 0, 6 or anything outside
        // 1..11 no just ratio replaces it, so the result is only the round trip through the two
        // conversions.
        double justRatio = MathUtil.centsToRatio(i * 100.0);
        switch (i) {
            case 1: // 16/15
                justRatio = 16.0/15.0;
                break;
            case 2: //9/8
                justRatio = 9.0/8.0;
                break;
            case 3: // 6/5
                justRatio = 6.0/5.0;
                break;
            case 4: // 5/4
                justRatio = 5.0/4.0;
                break;
            case 5: // 4/3
                justRatio = 4.0/3.0;
                break;
            case 7: // 3/2
                justRatio = 3.0/2.0;
                break;
            case 8: // 8/5
                justRatio = 8.0/5.0;
                break;
            case 9: // 5/3
                justRatio = 5.0/3.0;
                break;
            case 10: // 9/5
                justRatio = 9.0/5.0;
                break;
            case 11: // 15/8
                justRatio = 15.0/8.0;
                break;
        }
        // Example: i = 7 uses 3/2, about 701.955 cents, leaving about 1.955; i = 4 uses 5/4, about
        // 386.314, leaving about -13.686.
        return MathUtil.ratioToCents(justRatio)-100*i;
    }

    /**
     * Builds twelve lines, one per starting note i. Each line names the pair i and (i+offset)%12,
     * then gives deviations[i] in cents, divided by 23.46, and divided by 21.51. deviations needs
     * at least 12 entries.
     */
    public final String formatReport(int offset, double[] deviations) {
        String report = "";
        for (int i = 0; i < 12; i++) {
            StringBuilder builder = StringUtil.newBuilder(report);
            builder.append(MathUtil.noteName(i)).append("-").append(MathUtil.noteName((i+offset)%12)).append("  ");
            StringUtil.appendFormatted(deviations[i], 1.0, builder, "c  ");
            report = builder.append(MathUtil.formatNumber(deviations[i]/23.46, 2.0)).append("pC  ")
                    .append(MathUtil.formatNumber(deviations[i]/21.51, 2.0)).append("sC  \n").toString();
        }
        return report;
    }


    /**
     * Rebuilds both lists from scratch, built-ins first and then customs, adding the same array
     * objects rather than copies. Each built-in and custom name list must be as long as its data
     * list.
     */
    public final void mergeTemperaments() {
		allTemperaments.clear();
		allNames.clear();
    	for (int i = 0; i < builtInTemperaments.size(); i++) {
    		allTemperaments.add(builtInTemperaments.get(i));
    		allNames.add(builtInNames.get(i));    		
    	}    	
    	for (int i = 0; i < customTemperaments.size(); i++) {
    		allTemperaments.add(customTemperaments.get(i));
    		allNames.add(customNames.get(i));    		
    	}
    	
    }


    /**
     * An index past the end sets selectedIndex to -1 and returns with shift, scale and
     * displayCents unchanged. Otherwise displayCents is taken at root 0 and ratio 1.0, and the
     * root and ratio are left for shiftedCents. A negative index is stored as is and keeps the old
     * displayCents.
     */
    public void select(int index, int root, double ratio) {
    	if (index>=allTemperaments.size()) {
    		selectedIndex = -1;
    		return;
    	}
    	selectedIndex = index;
    	shift = root;
    	scale = ratio; 
    	if (index>=0) displayCents = temperamentCentsAt(index, 0, 1.0);
    }


	/**
	 * Shows given deviations with no library entry behind them, with shift 0 and scale 1.0.
	 */
	public void selectCustom(double[] protocolDeviations) {
    	selectedIndex = -1;
    	shift = 0;
    	scale = 1.0;
    	displayCents = MathUtil.transpose(protocolDeviations, 0, 0, 1.0);
	}

	/**
	 * Returns false without touching the lists when the marker or the 1001 check fails. Otherwise
	 * it clears the custom lists and reads each element from index 2 as an entry of typed arrays.
	 * "cents" takes values 1..12, "name" takes value 1, and other types are skipped, so names and
	 * tables pair up only by order.
	 */
	public boolean loadFromJson(JSONArray temperamentMetaData) {
		JSONArray temperamentData = null;
		try {
			if (!temperamentMetaData.getString(0).equals("GAHTTemperament")) 
				return false;
			if (temperamentMetaData.getInt(1)!=1001) 
				return false;
			customTemperaments.clear();
			customNames.clear();
			for (int i=2; i<temperamentMetaData.length(); i++) {
				JSONArray sourceData = temperamentMetaData.getJSONArray(i);
				for (int j=0; j<sourceData.length(); j++) {
					temperamentData = sourceData.getJSONArray(j);
					String inputType = temperamentData.getString(0);
					switch (inputType) {
					case "cents":
						// Exactly 12 values are read, so a cents array with fewer than 12 numbers
						// throws JSONException.
						double[] cents = new double[12];
						for (int k=0; k<cents.length; k++) {
							cents[k] = temperamentData.getDouble(k+1);
						}
						customTemperaments.add(cents);
						break;
					case "name":
						String name = temperamentData.getString(1);
						customNames.add(name);
						break;
					}
				}
			}

			mergeTemperaments(); 
			return true;
		}
		catch (JSONException e) {
			// On a JSON error, the customs read so far are still merged before the method returns
			// false.
			mergeTemperaments();
			return false;
		}
	}


    /**
     * Copies index, root and ratio into the shared AppSettings.temperament and keeps
     * temperamentCents with root and ratio applied. It then calls select, so the display shows the
     * same temperament.
     */
    public void applyTemperament(int index, int root, double ratio) {
    	temperamentIndex = index;
    	this.ratio = ratio;
    	this.rootIndex = root;
    	AppSettings.temperament.temperamentIndex = temperamentIndex;
    	AppSettings.temperament.keyIndex = rootIndex;
    	AppSettings.temperament.temperamentRatio = ratio;
    	temperamentCents = temperamentCentsAt(index, root, ratio);
    	select(index, root, ratio);
    }

    //returns a description for index, root and ratio if valid, "" else 
    public String describeTemperament(int index, int root, double ratio) {
    	// Root 0 adds no note name and ratio 1.0 adds no number, but both spaces stay. So index 1,
    	// root 0, ratio 1.0 gives "Werckmeister III" followed by two spaces, and ratio 0.5 appends
    	// the formatted 50.0.
    	String foundRoot = "", foundRatio = "";
    	if (index >-1 && index < MainActivity.temperament.allNames.size() && root < 12) {
    		if (root!=0) foundRoot = AppSettings.noteNames[root];
    		if (ratio != 1.0) foundRatio = MathUtil.formatNumber(ratio*100.0);
    		return allNames.get(index) + " " + foundRoot + " " + foundRatio;
    	}    	
    	return "";
    }

    public String getSummary()
    {
    	String temp = "";
    	// The percentage is added only when ratio is below 1.0; for example, 0.75 formats 75.0.
    	// Before applyTemperament runs, ratio is 0.0 and temperamentIndex is 0, so the first name
    	// is shown with a percentage.
    	if (ratio < 1.0) temp = " " + MathUtil.formatNumber(ratio*100.0, 0.0)+"%";
    	return allNames.get(temperamentIndex) + (rootIndex!=0?" "+AppSettings.noteNames[rootIndex]:"")+temp;
    }

    /**
     * Like describeTemperament without the ratio: the name, a space, and the root's note name
     * unless root is 0.
     */
    public String getLabel(int index, int root) {
    	if (index >-1 && index < MainActivity.temperament.allNames.size() && root < 12) {
    		return allNames.get(index) + " " + (root!=0?AppSettings.noteNames[root]:"");
    	}
    	return "";
    }
}
