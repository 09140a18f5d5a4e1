/*
 * Encodes PCM into AAC-LC with MediaCodec and stores it as an MPEG-4 file through MediaMuxer. open
 * creates the muxer and starts the codec and this object's own thread, whose run loop drains
 * encoded output, while write, on the caller's thread, queues PCM with timestamps computed from
 * the bytes fed. The muxer track is added and the muxer started only when the codec reports its
 * output format, on the drain thread. close queues an end-of-stream buffer, joins the drain
 * thread, stops the muxer if it was started and releases both muxer and codec.
 */
package com.obbevel.callrecorder.recording.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class M4aOutput extends Thread implements AudioOutput {
    private static int[] bitrateTable = new int[] {64000, 128000};
    private int sampleRate;

    private ByteBuffer[] outputBuffers;
    private ByteBuffer[] inputBuffers;

    private MediaMuxer muxer;

    /**
     * -1 until the codec reports its output format and the track is added; close uses it to tell
     * whether the muxer was started.
     */
    private int trackIndex = -1;
    private volatile boolean running;
    private MediaCodec codec;

    MediaFormat format;

    /**
     * 120000 µs for every dequeue: write drops a chunk if no input buffer frees in that time, and
     * the drain loop wakes at least that often to recheck running.
     */
    private final long timeoutUs = 1000 * 120;

    private long presentationTimeUs;
    private int channelConfig;
    private int channels;
    private int bytesFed = 0;

    public M4aOutput(int sampleRate, int bitRate, int channels, int channelConfig, int bufferSize) throws IOException
    {
        this.channelConfig = channelConfig;
        this.channels = channels;
        this.presentationTimeUs = 0L;
        this.sampleRate = sampleRate;

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        // Channel mask and count follow channels: 1 gives mono, any other value stereo.
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);

        Log.i("M4AAudioOutput", "BitRate = " + bitRate);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

    }

    private void writeSample(ByteBuffer outputBuffer,
                             MediaCodec.BufferInfo info)
    {
        // Skips empty buffers, such as a zero-length end-of-stream buffer.
        if (info.size - info.offset > 0)
        {
            muxer.writeSampleData(trackIndex, outputBuffer, info);
        }
    }

    private void drainOutput()
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = codec.dequeueOutputBuffer(info, timeoutUs);

        if (outIndex >= 0)
        {
            ByteBuffer buf = outputBuffers[outIndex];
            // Position and limit bound the bytes handed to the muxer.
            buf.position(info.offset);
            buf.limit(info.size);

            writeSample(buf, info);

            codec.releaseOutputBuffer(outIndex, false);
            buf.clear();
            // The end-of-stream buffer that close queued comes last: the loop ends after it.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                running = false;
            }
        }
        else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            // The earlier buffer array is stale after this signal, so it is fetched again.
            outputBuffers = codec.getOutputBuffers();
        }
        else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            // The format reported by the codec is the one given to the muxer; addTrack must come
            // before start, and samples are written with the returned index.
            this.format = codec.getOutputFormat();
            trackIndex = muxer.addTrack(this.format);
            muxer.start();
            Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }

    }

    @Override
    public void close()
    {
        // Queues the end of stream, so the drain loop writes out the frames the encoder still holds
        // and then ends; without a free input buffer the loop is stopped here. The muxer is
        // stopped before the codec is released, and only if the format-change branch started it.
        int inIndex = codec.dequeueInputBuffer(timeoutUs);
        if (inIndex >= 0)
        {
            codec.queueInputBuffer(inIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        else
        {
            running = false;
        }
        try
        {
            this.join();
        }
        catch (Throwable e)
        {
            Log.e("M4AAudioOutput", "InterruptedException", e);
            return;
        }
        finally
        {
            if (trackIndex >= 0)
            {
                muxer.stop();
            }
            muxer.release();
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    @Override
    public void open(String outputPath) throws IOException
    {
        // Creates the MPEG-4 container file; no track exists until the codec reports its format.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        // Set before the thread starts, so a close that comes first is not undone by the thread.
        running = true;
        this.start();
    }

    @Override
    public void write(byte[] bytes, int offset, int len)
    {
        // When no input buffer frees within timeoutUs, the chunk is dropped and bytesFed stays
        // unchanged.
        int inIndex = codec.dequeueInputBuffer(timeoutUs);
        if (inIndex >= 0)
        {
            if (len > 0)
            {
                ByteBuffer buf = inputBuffers[inIndex];
                buf.clear();
                buf.put(bytes, offset, len);

                bytesFed += len;
                codec.queueInputBuffer(inIndex, 0, len, presentationTimeUs, 0);
                // Assumes 16-bit samples: at 8000 Hz stereo, 640 bytes give 160 frames and 20000
                // µs.
                presentationTimeUs = 1000000L * (bytesFed / (2 * channels)) / sampleRate;
            }
        }
    }

    @Override
    public void run()
    {
        while (running)
        {
            drainOutput();
        }

    }
}
