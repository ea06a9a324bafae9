/*
 * Captures microphone audio on a background thread using AudioEngine's static settings, passes
 * each filled buffer to the DSP and flags the owner that new data exists. The owner's state
 * becomes RECORDING before the run and IDLE when it ends or is cancelled, and the static task
 * reference is cleared in both cases.
 */
package app.tuner.ui;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import de.prinelio.harmonictuner.TunerAudioDsp;

public class AudioRecordTask extends AsyncTask<Void, Void, Void> {
    public final AudioEngine owner;
    public AudioRecord recorder;

    public AudioRecordTask(AudioEngine owner) {
        this.owner = owner;
    }

    @Override
    public Void doInBackground(Void... params) {
        // The recorder's internal buffer holds three reads' worth of audio.
        this.recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC, AudioEngine.sampleRate,
                AudioEngine.channelConfig, AudioEngine.audioFormat,
                AudioEngine.bufferBytes * 3);
        try {
            byte[] buffer = new byte[AudioEngine.bufferBytes];
            // The DSP is configured with the same format before the first buffer reaches it.
            TunerAudioDsp.configure(AudioEngine.bytesPerSample,
                    AudioEngine.channelCount,
                    AudioEngine.channel,
                    true,
                    AudioEngine.sampleRate);
            this.recorder.startRecording();
            while (!this.isCancelled()) {
                this.recorder.read(buffer, 0, buffer.length);
                TunerAudioDsp.setArrayByte(94, buffer);
                owner.dataReady = true;
            }
        } catch (Exception ignored) {
        } finally {
            // This runs on every exit, including an exception thrown inside the loop, so the
            // recorder is always released.
            this.recorder.release();
            this.recorder = null;
        }
        return null;
    }

    @Override
    public void onCancelled() {
        if (owner.state == AudioEngine.RecorderState.RECORDING) {
            owner.state = AudioEngine.RecorderState.IDLE;
        }
        AudioEngine.recordTask = null;
    }

    @Override
    public void onPostExecute(Void result) {
        owner.state = AudioEngine.RecorderState.IDLE;
        AudioEngine.recordTask = null;
    }

    @Override
    public void onPreExecute() {
        owner.state = AudioEngine.RecorderState.RECORDING;
    }
}
