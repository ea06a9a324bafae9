package app.tuner.ui;

import app.util.MathUtil;

/** Represents a tuning, which is a reference pitch and twelve intervals between the notes of the
 * chromatic scale. */
public class Tuning {
  public double referencePitch = 440.0;         // Hertz for midi note 69, the pitch standard
  public double baseCents = 0.0;              // Extra cents per octave
  public double semitoneCents[] = new double[12];        // Cent offsets of the twelve pitch classes

  public int octave = 0;
  public int keyIndex = 0;

  public double stretchFactor = 1.0;

  // ========================= Construction ========================= //

  public Tuning() {}

  /** Constructs a tuning with the given reference pitch, base cents, and stretch value. */
  public Tuning(double aFrequency, double detune, int octave, double stretch, int key) {
    this.referencePitch = aFrequency;
    this.baseCents = detune;
    this.octave = octave;
    this.stretchFactor = stretch;
    this.keyIndex = key;
  }

  /** Constructs a tuning with the given reference pitch and base cents and the given chromatic scale. */
  public Tuning(double aPitch, double baseCents, double[] semiToneCents) {
    this.referencePitch = aPitch;
    this.baseCents = baseCents;
    this.semitoneCents = semiToneCents;
  }

  /** Constructs a tuning as a copy of another tuning. */
  public Tuning(Tuning tuning) {
    this.referencePitch = tuning.referencePitch;
    this.baseCents = tuning.baseCents;
    this.octave = tuning.octave;
    this.stretchFactor = tuning.stretchFactor;
    this.keyIndex = tuning.keyIndex;

    this.semitoneCents = new double[12];
    System.arraycopy(tuning.semitoneCents, 0, semitoneCents, 0, 12);
  }

  // ========================= Public Methods ========================= //

  /** Returns the Hz for the given midi note number. */
  public double noteFrequency(int aMidiNote) {
    int pitchClass = aMidiNote%12;
    double residue = aMidiNote - 69; // Semitones above or below A
    double voltsPerOctave = (baseCents/12.0) + 100.0;
    
    double voltage = (voltsPerOctave * residue) + semitoneCents[pitchClass] ;

    return referencePitch * MathUtil.centsToRatio( voltage );
  }
  
}
