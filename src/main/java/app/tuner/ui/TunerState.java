package app.tuner.ui;

import java.util.ArrayList;

/** 
 * This class contains the data that is passed to the Pages (which display the data).
 * Each page selectively processes the data it needs to display.
 */
public class TunerState {
	public TunerState() {
		for (int i=0; i<16;i++) {levelsDb[i] = -200;}
		for (int i=0; i<16;i++) {levelsDbSmoothed[i] = -200;}
		
		strobeOffsets = new double[16];
		strobeValues = new double[16];
		upperBand = new double[16];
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
	  public double rawFrequency, pitchOffsetHz, centsDeviation, phase;
	  public double signalStrength, noiseFloor;
	  public int bufferIndex, sampleCount, frameCount;
	  public double[] harmonicFreqs, harmonicCents, harmonicWeights;
	  public double centsOffset,  cutoff;
	  public double attack, release, smoothing;
	  public double[] levelHistory;
	  public double peakLevel, peakFrequency, peakCents;
		  	  public double[] magnitudeSpectrum, phaseSpectrum, binCents,binLevels ,binSmoothed,binPeaks,binFrequencies;
			  public double spread;
			  public double[] upperBand;
			  public double[] levelsDb = new double[16];
			  public double[] levelsDbSmoothed = new double[16];
			  public double[] strobeOffsets,strobeValues;
			  public double stability, variance,minLevel,meanLevel,averageLevel,maxLevel, levelSum;
			  public OverlayProtocol peakNote;
			  public ArrayList<double[]> noteHistograms,ctHistograms;
			  public double[] noteLevels, bandLevels;

	public static double spare0;
	public static double spare1;
	public static double spare2;
	public static double spare3;
	public static double spare4;
	public static double spare5;
	public static double spare6;
	 public double[] binBuffer = new double[0];

	 public double peakDb = -200;
	 public double silenceThreshold = 0;
	 public long lastUpdateTime = 0;
	 public long lastRestTime = 0;
	 public double lastPeakDb = -200.0;
	 
	 public ArrayList<double[]> historyLevels = new ArrayList<double[]>(0);

	// the 12 measured pitch-class deviations in cents (47), the time axis (s) of the level histories (90)
	public double[] harmonicLevels = new double[12], emptyBuffer = new double[0];
	// harmonic overlays of the protocol: cents of partial i over the notes, and partial i as notes
	public OverlayProtocol harmonicProtocol, noteProtocol;


	 
}
