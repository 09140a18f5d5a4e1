/*
 * Encodes PCM into AAC-LC with MediaCodec and writes each encoded frame with an ADTS header
 * through AacMuxer. open starts the codec and this object's own thread, whose run loop drains
 * encoded output, while write, on the caller's thread, queues PCM with timestamps derived from the
 * bytes fed so far. close queues an end-of-stream buffer, joins the drain thread, then releases
 * the codec and closes the file. open must come before write and close.
 */
package com.obbevel.callrecorder.recording.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.obbevel.callrecorder.recording.muxer.AacMuxer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AacOutput extends Thread implements AudioOutput {
    private static int[] bitrateTable = new int[] {4750, 5150, 5900, 6700, 7400, 7950, 10200,
            12200};
    private int sampleRate;

    private ByteBuffer[] outputBuffers;
    private ByteBuffer[] inputBuffers;

    private AacMuxer muxer;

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
    /**
     * Running total of queued PCM bytes; the next chunk's timestamp is computed from it.
     */
    private int bytesFed = 0;

    public AacOutput(int sampleRate, int bitRate, int channels, int channelConfig, int bufferSize) throws IOException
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

        Log.i("M4AAudioOutput", "BitRate = " + bitRate);

        // The codec is only configured here; open starts it.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

    }

    private void writeOutput(ByteBuffer buf, MediaCodec.BufferInfo info) throws IOException
    {
        // Skips empty buffers, such as a zero-length end-of-stream buffer.
        if(info.size - info.offset > 0)
        {
            muxer.writeSampleData(0, buf, info);
        }
    }

    private void drainOutput()
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = codec.dequeueOutputBuffer(info, timeoutUs);

        if(outIndex >= 0)
        {
            ByteBuffer buf = outputBuffers[outIndex];
            // Position and limit bound the bytes the muxer copies into its packet.
            buf.position(info.offset);
            buf.limit(info.size);

            try
            {
                // A failed frame write is swallowed so the output buffer is still released and
                // draining goes on.
                writeOutput(buf, info);
            }
            catch (Throwable t)
            {
            }

            codec.releaseOutputBuffer(outIndex, false);
            buf.clear();
            // The end-of-stream buffer that close queued comes last: the loop ends after it.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                running = false;
            }
        }
        else if(outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            // The earlier buffer array is stale after this signal, so it is fetched again.
            outputBuffers = codec.getOutputBuffers();
        }
        else if(outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }

    }

    @Override
    public void close() throws IOException
    {
        // Queues the end of stream, so the drain loop writes out the frames the encoder still holds
        // and then ends; without a free input buffer the loop is stopped here. After join the
        // finally block releases the codec and closes the file. On the interrupted path, finally
        // still runs before the return.
        int inIndex = codec.dequeueInputBuffer(timeoutUs);
        if(inIndex >= 0)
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
        } catch (Throwable e)
        {
            Log.e("M4AAudioOutput", "InterruptedException", e);
            return;
        }
        finally
        {
            codec.stop();
            codec.release();
            codec = null;
            muxer.close();
        }
    }

    @Override
    public void open(String outputPath) throws FileNotFoundException
    {
        // Packets hold up to 2048 encoded bytes; a sample rate missing from AacMuxer's table
        // throws IllegalArgumentException here.
        muxer = new AacMuxer(outputPath, 2048, sampleRate);
        muxer.open();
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
        if(inIndex >= 0)
        {
            if(len > 0)
            {
                ByteBuffer buf = inputBuffers[inIndex];
                buf.clear();
                buf.put(bytes, offset, len);

                codec.queueInputBuffer(inIndex, 0, len, presentationTimeUs, 0);
                bytesFed += len;
                // Assumes 16-bit samples. At 8000 Hz mono with 320-byte writes, the second chunk
                // gets 1000000 * 160 / 8000 = 20000 µs; the first is queued at 0.
                presentationTimeUs = 1000000L * (bytesFed / (2 * channels)) / sampleRate;
            }
        }
    }

    @Override
    public void run()
    {
        // Each pass waits up to timeoutUs for one output event.
        while(running)
        {
            drainOutput();
        }

    }
}
