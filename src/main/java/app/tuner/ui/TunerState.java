package app.tuner.ui;

import java.util.ArrayList;

/** 
 * This class contains the data that is passed to the Pages (which display the data).
 * Each page selectively processes the data it needs to display.
 */
public class TunerState {
	public TunerState() {
		// The -200 start value is below the -80 and -100 thresholds used by the level page, so
		// harmonics without data read as silent.
		for (int i=0; i<16;i++) {decayRates[i] = -200;}
		for (int i=0; i<16;i++) {levelsDbSmoothed[i] = -200;}
		
		// Per-harmonic arrays hold 16 entries. The histogram lists hold 12 empty arrays, one per
		// pitch class.
		harmonicLevelsDb = new double[16];
		strobeValues = new double[16];
		harmonicInharmonicity = new double[16];
		noteHistograms = new ArrayList<double[]>(0);
		ctHistograms = new ArrayList<double[]> (0);
		for (int h = 0; h < 12; h++) {
			noteHistograms.add(new double[0]);
		}
		for (int h = 0; h < 12; h++) {
			ctHistograms.add(new double[0]);
		}
	}
	
	  public boolean active = false;
	  public double rms, pitchOffsetHz, centsDeviation, phase;
	  public double note, noiseFloor;
	  public int key, suggestedRoot, suggestedTemperament;
	  public double[] harmonicFreqs, pitchClassWeights, harmonicWeights;
	  public double centsOffset,  shortHistogramCents;
	  public double attack, release, inharmonicity;
	  public double[] protocolNotes;
	  public double protocolMeanInharmonicity, protocolMeanCents, protocolStretch;
		  	  public double[] protocolFrequencies, protocolCents, binCents,binLevels ,binSmoothed,binPeaks,protocolInharmonicity;
			  public double spread;
			  public double[] harmonicInharmonicity;
			  /**
			   * Field initializers run before the constructor body, so these arrays already exist
			   * when its loops fill them.
			   */
			  public double[] decayRates = new double[16];
			  public double[] levelsDbSmoothed = new double[16];
			  public double[] harmonicLevelsDb,strobeValues;
			  public double stability, variance,minLevel,frequency,averageLevel,maxLevel, levelSum;
			  public OverlayProtocol peakNote;
			  public ArrayList<double[]> noteHistograms,ctHistograms;
			  public double[] noteLevels, bandLevels;

	/**
	 * Static fields are shared by every TunerState instance.
	 */
	public static double spare0;
	public static double refCentsShortHistogram;
	public static double refCentsDeviation;
	public static double refCentsA;
	public static double refCentsC;
	public static double refCentsMean;
	public static double refCentsProtocol;
	 public double[] binBuffer = new double[0];

	 /**
	  * -200 marks that no peak has been measured yet.
	  */
	 public double peakDb = -200;
	 public double decayNote = 0;
	 public long lastUpdateTime = 0;
	 public long keyChangeTime = 0;
	 public double decayRate = -200.0;
	 
	 public ArrayList<double[]> historyLevels = new ArrayList<double[]>(0);

	// the 12 measured pitch-class deviations in cents (47), the time axis (s) of the level histories (90)
	public double[] pitchClassCents = new double[12], decayTimes = new double[0];
	// harmonic overlays of the protocol: cents of partial i over the notes, and partial i as notes
	public OverlayProtocol harmonicProtocol, noteProtocol;


	 
}
