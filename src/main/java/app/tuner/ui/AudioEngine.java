/*
 * Holds the capture settings in static fields so the recording task and the DSP setup can read
 * them without a reference to this object. It also derives sample width, channel count and buffer
 * size from the constructor arguments. Each new instance overwrites these static values.
 */
package app.tuner.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class AudioEngine {
    public static int sampleRate;
    public static int channelConfig;
    public static int channelCount;
    public static int bytesPerSample = 2;
    public static int channel;
    public static int audioFormat;
    public static int bufferFrames;
    public static int bufferBytes;
    public RecorderState state = RecorderState.IDLE;
    public boolean dataReady = false;
    public static AsyncTask<Void, Void, Void> recordTask;

    public AudioEngine(Context context, int sampleRate, int channelConfig, int channel, int audioFormat, int bufferFrames) {
        AudioEngine.sampleRate = sampleRate;
        AudioEngine.channelConfig = channelConfig;
        AudioEngine.channelCount = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        AudioEngine.channel = channel;
        AudioEngine.audioFormat = audioFormat;
        // Any encoding other than 16-bit PCM is counted as 4 bytes per sample.
        bytesPerSample = (audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 4;
        AudioEngine.bufferFrames = bufferFrames;
        // Bytes per read: for example, 1024 frames of 16-bit stereo give 1024*2*2 = 4096.
        bufferBytes = bufferFrames * bytesPerSample * channelCount;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Handler handler = new Handler(Looper.getMainLooper());
    }

    public enum RecorderState { IDLE, RECORDING, PLAYING }
}
