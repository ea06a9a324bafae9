/*
 * Connects Android microphone capture to a native analysis library and copies the analysis results
 * into a shared TunerState. The constructor reads the device output sample rate and frames per
 * buffer, checks that a 16-bit record buffer is possible, creates the AudioEngine and sends the
 * audio format to the native side. startProcessing then creates the native tuner and launches an
 * AudioRecordTask, and stop cancels that task and deletes the tuner. While running,
 * updateTunerState polls many native getters and writes the results into the static tunerData and
 * TunerState's static reference fields, which other code reads.
 */
package de.prinelio.harmonictuner;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.AsyncTask;

import app.util.MathUtil;
import app.tuner.ui.AppSettings;
import app.tuner.ui.AudioEngine;
import app.tuner.ui.AudioRecordTask;
import app.tuner.ui.OverlayProtocol;
import app.tuner.ui.TunerState;

public class TunerAudioDsp {

    // available AudioEngine
    public static AudioEngine recorder;

    /**
     * Replaced with a fresh TunerState by every constructor call; updateTunerState writes every
     * result into this object.
     */
    public static TunerState tunerData;

    public boolean enabled = false;

    // status flags
    public int bytesPerSample = 0;
    public boolean autoGain = true;

    public AudioManager audioManager;
    public String sampleRateProp;
    public String framesPerBufferProp;

    public int minBufferSize = 0;
    /**
     * Gates recorder creation in the constructor and both startProcessing and stop, so with an
     * unusable buffer size nothing is started.
     */
    public boolean bufferValid = false;
    public boolean recorderCreated = false;
    public boolean recorderOk = false;

    /**
     * Boxed and null until the last step of the constructor; startProcessing unboxes it with
     * !running, which relies on that assignment having run.
     */
    public Boolean running;
    public boolean tuning = false;

    public boolean tunerCreated = false;

    // output settings (obtained from audioManager)
    public int sampleRate;
    public int framesPerBuffer;

    public long startTimeMillis;

    /**
     * Op codes passed to triggerCommand and setValUInt by the wrapper methods at the end of the
     * class.
     */
    public static final int OP_CLEAR_BUFFERS = 102, OP_RESET_TUNER = 103, OP_RESET_HISTOGRAMS = 104,
            OP_RESET_LEVELS = 105, OP_RESET_PROTOCOL = 43, OP_STOP_PROTOCOL = 40, OP_RESET = 106, OP_REFRESH = 107,
            OP_PROTOCOL_ORDER = 108;

    static {
        // Runs once when the class is initialized; every native method below needs this library,
        // and System.loadLibrary throws UnsatisfiedLinkError if it cannot be loaded.
        System.loadLibrary("tuneraudiodsp");
    }

    /**
     * Native accessors keyed by an integer op type; the boolean results report whether the native
     * side accepted the call.
     */
    public static native boolean setValUInt(int opType, int value);
    public static native boolean setValDouble(int opType, double value);
    public static native boolean setValDouble2(int opType, double value, double value2);
    public static native boolean setValDouble3(int opType, double value, double value2, double value3);
    public static native double getValDouble(int opType);
    public static native int getValUInt(int opType);
    public static native double getValDoubleIdx(int opType, int index);
    public static native double[] getArrayDouble(int opType);
    public static native double[] getArrayDoubleIdx(int opType, int index);
    public static native double tunerTune();
    public static native boolean triggerCommand(int opType);
    public static native boolean tunerIsReady();
    public static native boolean createTuner(int sampleRate);
    public static native void deleteTuner();
    public static native boolean setArrayDouble(int opType, double[] dArr);
    public static native boolean setArrayByte(int opType, byte[] bArr);

    public TunerAudioDsp(AudioManager audioManager, Context activity) {
        // pass audioManager to obtain native sample rate and blocksize
        tunerData = new TunerState();

        this.audioManager = audioManager;
        // Both properties come back as strings and are parsed below; Integer.parseInt throws
        // NumberFormatException if either is null or not numeric.
        sampleRateProp = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        framesPerBufferProp = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        // use the output sample rate to determine the minimum record buffer size
        minBufferSize = AudioRecord.getMinBufferSize(
                Integer.parseInt(sampleRateProp),
                AppSettings.audioChannelMode == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        bufferValid = true;
        // getMinBufferSize signals unsupported parameters with these error codes instead of a
        // size; then no recorder is created and the object stays inert.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            bufferValid = false;
        }
        // The same rate used for the buffer check is handed to AudioEngine, configure and later
        // createTuner, so all parts agree on it.
        sampleRate = Integer.parseInt(sampleRateProp);
        framesPerBuffer = Integer.parseInt(framesPerBufferProp);
        // Two bytes per sample matches ENCODING_PCM_16BIT.
        bytesPerSample = 2;
        if (bufferValid) {
            // create available audio engine instances
            recorder = new AudioEngine(
                    activity,
                    sampleRate,
                    AppSettings.audioChannelMode == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                    AppSettings.audioChannel,
                    AudioFormat.ENCODING_PCM_16BIT,
                    framesPerBuffer);
            recorderCreated = true;

            // Sends the capture format to the native side; the boolean result is ignored here.
            configure(bytesPerSample, AppSettings.audioChannelMode, AppSettings.audioChannel, autoGain, sampleRate);
        }

        running = false;

    }



    /**
     * Each call reads every value fresh from the native side and reassigns the arrays, so callers
     * must not hold on to an old array expecting it to update.
     */
    public void updateTunerState(){

        tunerData.rms = getValDouble(70);
        tunerData.frequency = readLevel(0);
        tunerData.variance = readLevel(4);
        tunerData.stability = readLevel(1);
        tunerData.attack = readLevel(2);
        tunerData.release = readLevel(3);
        tunerData.note = getValDouble(4);
        tunerData.noiseFloor = readBand(4);
        tunerData.levelSum = readBand(1);
        tunerData.minLevel = readBand(2);
        tunerData.maxLevel = readBand(3);
        tunerData.inharmonicity = getValDouble(9);
        tunerData.pitchOffsetHz = getValDouble(3);
        tunerData.peakDb = getValDouble(93);
        tunerData.centsOffset = getValDouble(8);
        tunerData.shortHistogramCents = getValDouble(16);

        tunerData.centsDeviation = getValDouble(19);
        tunerData.spread = getValDouble(13);

        tunerData.phase = getValDouble(20);

        tunerData.binLevels = getArrayDouble(17);
        tunerData.binSmoothed = getArrayDouble(21);
        tunerData.binPeaks = getArrayDouble(18);

        tunerData.noteLevels = getArrayDouble(36);
        tunerData.pitchClassCents = getArrayDouble(47);
        tunerData.pitchClassWeights = getArrayDouble(72);
        tunerData.harmonicFreqs = getArrayDouble(73);

        tunerData.strobeValues = getArrayDouble(11);
        tunerData.harmonicLevelsDb = getArrayDouble(12);
        tunerData.harmonicInharmonicity = getArrayDouble(85);
        // The following loop converts the first 16 harmonic levels to decibels as 20·log10(x), for
        // example 0.1 gives -20 dB and 1.0 gives 0 dB, and any value at or below zero becomes
        // -200; the array must hold at least 16 elements or indexing throws.
        MathUtil.scaleArray(tunerData.harmonicLevelsDb, 1.0, false);
        int i = 0; while (i < 16) {
            tunerData.harmonicLevelsDb[i] = tunerData.harmonicLevelsDb[i] > 0.0 ? Math.log10(tunerData.harmonicLevelsDb[i]) * 20.0 : -200;
            i++;
        }

        tunerData.harmonicWeights = getArrayDouble(67);
        MathUtil.scaleArray(tunerData.harmonicWeights, 1.0, true);

        int newSampleCount = getValUInt(75);
        int newSampleCountNoTime = getValUInt(77);

        // if we got new tuner data, update time
        if ((tunerData.suggestedTemperament != newSampleCount ||
                tunerData.suggestedRoot != newSampleCountNoTime)) {
            tunerData.lastUpdateTime = System.currentTimeMillis();
        }
        tunerData.suggestedTemperament = newSampleCount;
        tunerData.suggestedRoot = newSampleCountNoTime;

        tunerData.averageLevel = getValDouble(79);

        int newBufferIndex = getValUInt(76);
        // if we got new tuner data, update time
        if (TunerAudioDsp.tunerData.key != newBufferIndex) {
            tunerData.keyChangeTime = System.currentTimeMillis();
        }
        tunerData.key = newBufferIndex;


        tunerData.decayRate = getValDouble(89);
        // The decay arrays and historyLevels are refreshed only when decayRate is above -100;
        // otherwise the values from an earlier call remain.
        if (tunerData.decayRate > -100 ) {

            tunerData.decayNote = getValDouble(101);
            tunerData.decayRates = getArrayDouble(89);
            tunerData.levelsDbSmoothed = getArrayDouble(88);
            tunerData.decayTimes = getArrayDouble(90);

            // Cleared first so the list ends with exactly 16 entries, one per index 0 to 15.
            tunerData.historyLevels.clear();
            for (i=0; i <16; i++) {
                tunerData.historyLevels.add(getArrayDoubleIdx(12, i));
            }
        }

        tunerData.protocolNotes = getArrayDouble(31);

        tunerData.protocolCents = getArrayDouble(30);
        tunerData.protocolFrequencies = getArrayDouble(100);
        tunerData.protocolInharmonicity = getArrayDouble(68);
        tunerData.binCents = getArrayDouble(92);

        // New overlay objects on every call keep the 16 entries added below from piling up across
        // calls.
        tunerData.peakNote = new OverlayProtocol();
        tunerData.harmonicProtocol = new OverlayProtocol();
        tunerData.noteProtocol = new OverlayProtocol();

        for (i=0; i<16; i++) {
            // peakNote and harmonicProtocol add the same protocolNotes array reference 16 times,
            // while noteProtocol fetches a separate array from the native side on each pass.
            tunerData.peakNote.stretchOverlay.add(tunerData.protocolNotes);
            tunerData.peakNote.ratioOverlay.add(getArrayDoubleIdx(92, i));

            tunerData.harmonicProtocol.stretchOverlay.add(tunerData.protocolNotes);
            tunerData.harmonicProtocol.ratioOverlay.add(getArrayDoubleIdx(30, i));

            tunerData.noteProtocol.stretchOverlay.add(getArrayDouble(31));
            tunerData.noteProtocol.ratioOverlay.add(getArrayDoubleIdx(30, i));
        }

        tunerData.protocolStretch = getValDouble(32);

        // mean yields 0 for empty arrays, so an empty protocol gives zero means rather than NaN.
        tunerData.protocolMeanCents = mean(tunerData.protocolCents);
        tunerData.protocolMeanInharmonicity = mean(tunerData.protocolInharmonicity);

        // cents histogram of each pitch class (temperament page)
        for (i = 0; i < 12; i++) {
            // Replaces entries 0 to 11 in place rather than appending.
            tunerData.noteHistograms.set(i, getArrayDoubleIdx(36, i));
        }
        // what each page's refresh() adopts as reference: its measured deviation in cents
        TunerState.refCentsShortHistogram = tunerData.shortHistogramCents;
        TunerState.refCentsDeviation = tunerData.centsDeviation;
        // The length checks fall back to 0.0 when the pitch class array is shorter than the index
        // read.
        TunerState.refCentsA = tunerData.pitchClassCents.length > 9 ? tunerData.pitchClassCents[9] : 0.0;
        TunerState.refCentsC = tunerData.pitchClassCents.length > 0 ? tunerData.pitchClassCents[0] : 0.0;
        TunerState.refCentsMean = MathUtil.weightedMean(tunerData.pitchClassCents, tunerData.pitchClassWeights);
        TunerState.refCentsProtocol = tunerData.protocolMeanCents;

        // Set only after all fields above are filled.
        tunerData.active = true;

    }

    // mean of the values, 0 when there are none
    public static double mean(double[] values) {
        // Example: {1, 2, 3} sums to 6 and returns 6 / 3 = 2; an empty array returns 0 instead of
        // dividing by zero.
        double sum = 0.0;
        for (double v : values) sum += v;
        return values.length > 0 ? sum / values.length : 0.0;
    }

    /**
     * Indexed read of native value 5; the band index selects the element.
     */
    public static double readLevel(int band) {
        return getValDoubleIdx(5, band);
    }

    /**
     * Indexed read of native value 62.
     */
    public static double readBand(int bandIndex) {
        return getValDoubleIdx(62, bandIndex);
    }

   // create the native tuner and start audio capturing
    public boolean startProcessing() {
        // create Tuner
        if (bufferValid && !running) {
            // On failure running and tuning stay false, so a later call can try again.
            tunerCreated = createTuner(sampleRate);
            if (!tunerCreated) {
                return false;
            }
            // start tuning
            tuning = true;
            running = true;

            // start the audio capturing
            if (recorder.state == AudioEngine.RecorderState.IDLE) {
                // A task is launched only when the recorder is idle, so a second start does not
                // begin a second capture.
                AudioEngine.recordTask = new AudioRecordTask(recorder);
                AudioEngine.recordTask.execute();
            }
            // Records the recorder state read right after launching the task.
            recorderOk = recorder.state == AudioEngine.RecorderState.RECORDING;
            startTimeMillis = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    // stop audio capturing and delete the native tuner
    public void stop() {
        // Acts only after a successful start; calling it when not running does nothing.
        if (bufferValid && running) {
            // stop audio recording
            AsyncTask<Void, Void, Void> recordTask = AudioEngine.recordTask;
            if (recordTask != null) {
                // cancel(true) asks the task to stop, and clearing dataReady marks the recorder's
                // data as not ready.
                recordTask.cancel(true);
                recorder.dataReady = false;
            }

            recordTask = AudioEngine.recordTask;
            if (recordTask != null) {
                recordTask.cancel(true);
                recorder.dataReady = false;
            }
            running = false;
            // stop tuning
            tuning = false;
            // delete Tuner
            deleteTuner();
            tunerCreated = false;
        }
    }

    public static boolean startCapture() {
        // Sends native command 42.
        return triggerCommand(42);
    }

    public static boolean stopCapture() {
        // Sends native command 26.
        return triggerCommand(26);
    }

    // thin wrappers over the commands of the native analysis
    public static boolean clearBuffers() {
        return triggerCommand(OP_CLEAR_BUFFERS);
    }

    public static boolean resetTuner() {
        return triggerCommand(OP_RESET_TUNER);
    }

    public static boolean resetHistograms() {
        return triggerCommand(OP_RESET_HISTOGRAMS);
    }

    public static boolean resetLevels() {
        return triggerCommand(OP_RESET_LEVELS);
    }

    public static boolean resetProtocol() {
        return triggerCommand(OP_RESET_PROTOCOL);
    }

    public static boolean stopProtocol() {
        return triggerCommand(OP_STOP_PROTOCOL);
    }

    public static boolean reset() {
        return triggerCommand(OP_RESET);
    }

    public static boolean refresh() {
        return triggerCommand(OP_REFRESH);
    }

    // 0: by pitch, 1: in the order played
    public static boolean setProtocolOrder(int order) {
        // Writes the order value to the OP_PROTOCOL_ORDER setting.
        return setValUInt(OP_PROTOCOL_ORDER, order);
    }

    public static boolean setMode(int mode) {
        // Writes the mode to native setting 29.
        return setValUInt(29, mode);
    }

    public static boolean enableFlag() {
        // enableFlag and disableFlag write 1 and 0 to native setting 86.
        return setValUInt(86, 1);
    }

    public static boolean disableFlag() {
        return setValUInt(86, 0);
    }

    public static boolean configure(int bytesPerSample, int channelMode, int channel, boolean autoGain, int sampleRate) {
        // The && chain stops at the first setter that fails and returns false, so the settings are
        // sent in order 95 to 99 and later ones are skipped after a failure.
        if (setValUInt(95, bytesPerSample)
                && setValUInt(96,channelMode)
                && setValUInt(97,autoGain ? 1 : 0)
                && setValUInt(98,sampleRate)
                && setValUInt(99, channel)) {

            return true;
        }
        return false;
    }

}
