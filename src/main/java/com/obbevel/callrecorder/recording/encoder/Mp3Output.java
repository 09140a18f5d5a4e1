/*
 * Encodes 16-bit little-endian PCM to MP3 with the native Encoder and appends the encoded bytes to
 * a file stream. open builds the encoder and opens the file, write converts each chunk to shorts,
 * encodes it and writes whatever the encoder returns, and close flushes the encoder's remaining
 * frames and closes the file. mp3Buffer is the one scratch area all three calls share, so they
 * must run in that order.
 */
package com.obbevel.callrecorder.recording.encoder;

import com.obbevel.callrecorder.recording.libnative.lame.Encoder;
import com.obbevel.callrecorder.util.AppLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp3Output implements AudioOutput
{
    private static final int[] BITRATES =
            {
                    8, 16, 24, 32, 40, 48, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320
            };

    private byte[] mp3Buffer;
    private Encoder encoder;
    private FileOutputStream output;
    private int sampleRate;
    private int channels;
    private int outputSampleRate;
    private int quality;
    private int bytesWritten;
    private int bitrate;

    public Mp3Output(int sampleRate, int channels, int bufferSize, boolean highQuality)
    {

        this.sampleRate = sampleRate;
        this.channels = channels;
        this.outputSampleRate = sampleRate;

        // High quality uses quality 2 at 128 kbps; otherwise quality 7 at 32 kbps.
        if (highQuality)
        {
            quality = 2;
            bitrate = 128;
        }
        else
        {
            quality = 7;
            bitrate = 32;
        }

        bytesWritten = 0;

        // Only logged: 8000 Hz mono gives 16 * 8000 * 1 / 1000 = 128.0.
        float estimatedBitrate = 16.0F * this.sampleRate * this.channels / 1000.0F;

        AppLog.logInfo("Bitrates::", estimatedBitrate + ", "+ bitrate + ", "+ this.sampleRate + ", "+ this.channels);
        // Sized 7200 + 1.25 * (2 * bufferSize) bytes: bufferSize 640 gives 7200 + 1600 = 8800.
        mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];

    }

    @Override
    public void close()
    {
        // finish writes the encoder's buffered frames into mp3Buffer and returns their length.
        int outputSize = encoder.finish(mp3Buffer);

        try
        {
            try
            {
                if (outputSize > 0)
                {
                    output.write(mp3Buffer, 0, outputSize);
                }
            }
            finally
            {
                // The stream closes even when the final write fails.
                output.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void open(String outputPath) throws FileNotFoundException
    {
        // The encoder's output rate equals its input rate.
        encoder = new Encoder.Builder(sampleRate, channels, bitrate, outputSampleRate, quality).build();

        AppLog.logInfo("EncoderInstanceRecording::", encoder.getHandle() + "");
        output = new FileOutputStream(outputPath);
        bytesWritten = 0;
    }

    @Override
    public void write(byte[] bytes, int offset, int len)
    {
        if (bytes.length > 0)
        {
            // Only the len bytes from offset are converted. 320 bytes give 160 samples.
            short[] samples = new short[len / 2];

            ByteBuffer.wrap(bytes, offset, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

            // The same samples go in as left and right; samples.length is the count per channel.
            int outputSize = encoder.encodeSamples(samples, samples, samples.length, mp3Buffer);

            if (outputSize > 0)
            {
                try
                {
                    output.write(mp3Buffer, 0, outputSize);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }

            bytesWritten += len;
        }
    }
}
