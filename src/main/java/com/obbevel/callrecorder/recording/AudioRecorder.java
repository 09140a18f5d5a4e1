/*
 * Captures PCM from an AudioRecord and streams it into an AudioOutput encoder chosen by format
 * name. The public prepare tries several sample rates until an AudioRecord initializes, then
 * builds the matching output. start opens the file and launches a looper thread that starts
 * capture and owns the stop handler, and it blocks until that thread signals. While recording,
 * position notifications every frameSize frames read one buffer, amplify it in place when an input
 * level is set, and pass it to the output. stop posts a message to the looper thread, which stops
 * and releases the AudioRecord, closes the output and quits, and stop then joins that thread;
 * calls go prepare, start, stop.
 */
package com.obbevel.callrecorder.recording;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.obbevel.callrecorder.recording.encoder.AacOutput;
import com.obbevel.callrecorder.recording.encoder.AmrOutput;
import com.obbevel.callrecorder.recording.encoder.AudioOutput;
import com.obbevel.callrecorder.recording.encoder.M4aOutput;
import com.obbevel.callrecorder.recording.encoder.Mp3Output;
import com.obbevel.callrecorder.recording.encoder.WavWriter;
import com.obbevel.callrecorder.util.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class AudioRecorder implements AudioRecord.OnRecordPositionUpdateListener, RecorderEngine {

    private static String TAG = "RawAudioRecorder";

    private int audioSource;
    private int channelConfig;
    private int audioFormat;
    private short channelCount;
    private short bitsPerSample;
    private int sampleRate;
    private int bitRate;

    /**
     * Sample frames per notification period and per read; sized to 20 ms unless the minimum
     * AudioRecord buffer forces it up.
     */
    private int frameSize;
    /**
     * AudioRecord buffer in bytes, normally two frames' worth.
     */
    private int bufferSize;

    private byte buffer[];
    private Thread thread;
    private Handler handler;
    private AudioRecord recorder;

    private AudioOutput output;
    private AudioAmplifier amplifier;

    private boolean recording;
    private String format;

    private String fileName;

    @Override
    public boolean prepare(String outputPath, String format, int audioSource, int sampleRate, int channelConfig, int audioFormat, int bitRate) throws IOException
    {
        // Rates in the order tried: the device's native output rate for the voice-call stream
        // first, then fixed rates.
        int possibleSampleRates[] =
                {
                        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL), 22050, 11025, 8000,
                        48000, 44100};
        for (int rate : possibleSampleRates)
        {
            AppLog.logInfo("SampleRate::", "" + rate);
        }
        int i = 0;
        boolean success = false;
        // Tries each rate in turn and stops at the first that yields an initialized AudioRecord;
        // if all fail it returns false. An IOException from an output constructor ends the loop
        // early.
        do
        {
            success = prepare(format, audioSource, possibleSampleRates[i], channelConfig, audioFormat, bitRate);
        } while (!success && ++i < possibleSampleRates.length);
        return success;
    }

    private boolean prepare(String format, int source, int sampleRate, int channelConfig, int audioFormat, int bitRate) throws IOException {

        // Keeps onPeriodicNotification from reading before start sets the flag.
        recording = false;

        this.channelConfig = channelConfig;
        this.sampleRate = sampleRate;

        // Only the exact lowercase "amr" forces 8000 Hz, whatever rate the caller is trying.
        if (format.equals("amr"))
        {
            this.sampleRate = 8000;
        }

        this.audioFormat = audioFormat;
        this.format = format;
        this.audioSource = source;
        this.bitRate = bitRate;

        // Only PCM_16BIT counts as 16 bits; every other encoding is treated as 8.
        switch (this.audioFormat)
        {
            case AudioFormat.ENCODING_PCM_16BIT:
                bitsPerSample = 16;
                break;

            default:
                bitsPerSample = 8;
                break;
        }

        // Mono gives one channel; any other config is counted as two.
        switch (this.channelConfig)
        {
            case AudioFormat.CHANNEL_IN_MONO:
                channelCount = 1;
                break;

            default:
                channelCount = 2;
                break;
        }
        // Sample frames in 20 ms: at 8000 Hz, 8000 * 20 / 1000 = 160.
        frameSize = this.sampleRate * 20 / 1000; // 20ms;
        // Bytes for two frames: 160 * 2 * 16 * 1 / 8 = 640 for 16-bit mono.
        bufferSize = (frameSize * 2) * bitsPerSample * channelCount / 8;
        // If the minimum is larger, say 1280 bytes for 16-bit mono, frameSize becomes 1280 / (2 *
        // 16 * 1 / 8) = 320, so the buffer still holds two frames.
        if (bufferSize < AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat))
        {
            // Check to make sure buffer size is not smaller than the smallest allowed one
            bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
            // Recompute the frame size for the larger buffer
            frameSize = bufferSize / (2 * bitsPerSample * channelCount / 8);

        }

        // Exactly one frame in bytes: 160 frames of 16-bit mono give 320 bytes, so each
        // notification reads one buffer.
        buffer = new byte[frameSize * (bitsPerSample) * (channelCount) / 8];
        recorder = new AudioRecord(this.audioSource, this.sampleRate, this.channelConfig, this.audioFormat, bufferSize);

        // An uninitialized AudioRecord means this rate or config was refused; releasing it and
        // returning false lets the caller try the next rate.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
        {
            recorder.release();
            return false;
        }
        else
        {
            recorder.setRecordPositionUpdateListener(this);
            // Notifications come every frameSize frames, the same span that buffer holds.
            recorder.setPositionNotificationPeriod(frameSize);
            // Format names match case-insensitively; an unknown name throws
            // IllegalArgumentException. Mp3Output gets no bitRate and uses its own.
            if (this.format.equalsIgnoreCase("wav"))
                output = new WavWriter(this.sampleRate, bitsPerSample, this.channelConfig, channelCount);
            else
            {
                if (this.format.equalsIgnoreCase("m4a"))
                    output = new M4aOutput(this.sampleRate, this.bitRate, channelCount, this.channelConfig, bufferSize);
                else
                {
                    if (this.format.equalsIgnoreCase("amr"))
                        output = new AmrOutput(this.sampleRate, this.bitRate, channelCount, this.channelConfig, bufferSize);
                    else
                    {
                        if (this.format.equalsIgnoreCase("aac"))
                            output = new AacOutput(this.sampleRate, this.bitRate, channelCount, this.channelConfig, bufferSize);
                        else
                        {
                            if (this.format.equalsIgnoreCase("mp3"))
                                output = new Mp3Output(this.sampleRate, channelCount, bufferSize, false);
                            else
                                throw new IllegalArgumentException(this.format);
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Opens the output, starts the capture thread and blocks until that thread has started the
     * AudioRecord. When a step throws, such as opening the output, it returns false with the
     * AudioRecord released.
     */
    private boolean startRecording( String file)
    {
        // The lock is held from thread.start until wait releases it, and the recording thread must
        // take the same lock before notifyAll, so the signal cannot arrive before the wait starts
        // and be missed.
        synchronized (this)
        {
            try
            {
                fileName = file;
                // The output is opened before recording is set or the thread started, so an open
                // failure reaches the catch with nothing running.
                output.open(fileName);
                recording = true;

                startTime = new Date().getTime();
                thread = new Thread(new RecordingThread(AudioRecorder.this));
                thread.start();
                try {
                    Log.d(TAG, "Waiting for recording to start in thread");
                    // wait returns only after the thread leaves its synchronized block, by which
                    // time handler is set, so a stop after a true return finds it. An interruption
                    // is logged and the method still returns true.
                    wait();
                    Log.d(TAG, "Recording stared - continue");
                } catch (InterruptedException ie) {
                    Log.d(TAG, "Intrupted");
                }
            }
            catch (Throwable t)
            {
                // Any failure clears the flag and releases the AudioRecord before returning false.
                AppLog.logInfo("ErrorMessage::", t.getMessage());
                recording = false;
                recorder.release();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs capture on its own Looper thread so that stop requests are handled there through
     * StopHandler.
     */
    private class RecordingThread implements Runnable
    {
        Looper looper;

        final AudioRecorder recorder;

        RecordingThread(AudioRecorder arecorder)
        {
            recorder = arecorder;
        }

        private class StopHandler extends Handler
        {
            final RecordingThread thread;

            StopHandler(RecordingThread thread)
            {
                this.thread = thread;
            }

            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // 0 is the message stop sends. Stopping here and then quitting the looper
                    // makes Looper.loop return, which ends run and lets stop's join finish.
                    case 0:
                        this.thread.recorder.stopRecording();
                        if (Looper.myLooper() == this.thread.looper)
                            AppLog.logInfo("LooperState::", "same");
                        this.thread.looper.quit();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void run()
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The Looper must exist before StopHandler is constructed, since a Handler binds to
            // the current thread's Looper.
            Looper.prepare();
            synchronized (recorder)
            {
                looper = Looper.myLooper();
                // The first buffer read here is not passed to the output.
                this.recorder.recorder.startRecording();
                this.recorder.recorder.read(this.recorder.buffer, 0, this.recorder.buffer.length);
                // startRecording's wait wakes only after this synchronized block ends, after
                // handler is assigned.
                recorder.notifyAll();
                Log.d(TAG, "Notify recording started");
                recorder.handler = new StopHandler(this);
            }
            // Processes messages until StopHandler quits the Looper.
            Looper.loop();

        }
    }

    private void stopRecording()
    {
        // Cleared first so periodic callbacks stop reading from the AudioRecord being stopped.
        recording = false;
        if (recorder != null)
        {
            recorder.stop();
            recorder.release();
            closeOutput();
            // With recorder null, a second call does nothing.
            recorder = null;
        }
    }

    private long startTime;

    private void closeOutput()
    {
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (Throwable t)
            {
                Log.e("ERROR", "Failed to close stream: ", t);
            }
        }
    }

    @Override
    public void onMarkerReached(AudioRecord audioRecord)
    {
    }

    @Override
    public void onPeriodicNotification(AudioRecord audioRecord)
    {
        if (recording)
        {
            // Returns the byte count read, or a negative error code.
            int numOfBytes = recorder.read(buffer, 0, buffer.length); // read audio data to buffer
            try
            {
                ByteBuffer bBuffer = ByteBuffer.wrap(buffer);

                bBuffer.position(numOfBytes);
                bBuffer.flip();

                // Amplification rewrites buffer in place before it is written.
                if (amplifier != null)
                {
                    amplifier.amplify(buffer);
                }

                // Only the bytes that read returned are written; an error code fails position above.
                output.write(buffer, 0, numOfBytes);
            }
            catch (Throwable t)
            {
                // A write failure is logged and recording carries on with the next frame.
                Log.e("ERROR", "Failed to write to file: ", t);
            }
        }
    }

    @Override
    public void stop()
    {
        // handler is null until the recording thread creates it, so a stop before start does
        // nothing.
        if (handler != null)
        {
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
            try
            {
                // Waits until the looper thread has stopped capture, closed the output and quit.
                thread.join();
                thread = null;
            }
            catch (Throwable t)
            {
                Log.e("ERROR", "Error waiting for thread: ", t);
            }
        }
    }

    @Override
    public void setInputLevel(int inputLevel)
    {
        // Zero turns amplification off; any other level builds an amplifier for the current
        // bitsPerSample, which prepare sets.
        if (inputLevel != 0)
        {
            amplifier = new AudioAmplifier(inputLevel, bitsPerSample);
        } else
        {
            amplifier = null;
        }
    }

    @Override
    public boolean start(String outputPath)
    {
        this.fileName = outputPath;
        return startRecording(fileName);
    }

}
