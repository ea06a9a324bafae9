package app.tuner.ui;

import app.util.MathUtil;

/** Represents a tuning, which is a reference pitch and twelve intervals between the notes of the
 * chromatic scale. */
public class Tuning {
  public double referencePitch = 440.0;         // Hertz for midi note 69, the pitch standard
  public double baseCents = 0.0;              // Extra cents per octave
  /**
   * Indexed by midiNote % 12, so index 0 is C and index 9 is A.
   */
  public double semitoneCents[] = new double[12];        // Cent offsets of the twelve pitch classes

  public int temperamentIndex = 0;
  public int keyIndex = 0;

  public double temperamentRatio = 1.0;

  // ========================= Construction ========================= //

  public Tuning() {}

  /** Constructs a tuning with the given reference pitch, base cents, and stretch value. */
  public Tuning(double referencePitch, double baseCents, int temperamentIndex, double temperamentRatio, int keyIndex) {
    this.referencePitch = referencePitch;
    this.baseCents = baseCents;
    this.temperamentIndex = temperamentIndex;
    this.temperamentRatio = temperamentRatio;
    this.keyIndex = keyIndex;
  }

  /** Constructs a tuning with the given reference pitch and base cents and the given chromatic scale. */
  public Tuning(double aPitch, double baseCents, double[] semiToneCents) {
    this.referencePitch = aPitch;
    this.baseCents = baseCents;
    // The array is stored as given, not copied, and needs at least 12 entries.
    this.semitoneCents = semiToneCents;
  }

  /** Constructs a tuning as a copy of another tuning. */
  public Tuning(Tuning tuning) {
    this.referencePitch = tuning.referencePitch;
    this.baseCents = tuning.baseCents;
    this.temperamentIndex = tuning.temperamentIndex;
    this.temperamentRatio = tuning.temperamentRatio;
    this.keyIndex = tuning.keyIndex;

    // Deep copy, so editing the copy's offsets leaves the source unchanged. The source needs at
    // least 12 entries.
    this.semitoneCents = new double[12];
    System.arraycopy(tuning.semitoneCents, 0, semitoneCents, 0, 12);
  }

  // ========================= Public Methods ========================= //

  /** Returns the Hz for the given midi note number. */
  public double noteFrequency(int midiNote) {
    // Java's % keeps the sign of the operand, so a negative midiNote gives a negative index and
    // throws. midiNote must be 0 or greater.
    int pitchClass = midiNote%12;
    double semitonesFromA = midiNote - 69; // Semitones above or below A
    // baseCents is spread evenly over the octave. With baseCents 12 a semitone is 101 cents, so
    // midi 81 lies 1212 cents above the reference plus semitoneCents[9].
    double centsPerSemitone = (baseCents/12.0) + 100.0;
    
    double cents = (centsPerSemitone * semitonesFromA) + semitoneCents[pitchClass] ;

    return referencePitch * MathUtil.centsToRatio( cents );
  }
  
}
