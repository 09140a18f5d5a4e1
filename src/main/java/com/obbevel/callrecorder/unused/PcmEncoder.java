/*
 * Wraps M4aOutput. The constructor keeps the audio format, setOutput keeps the destination,
 * prepare opens the output, and encode streams PCM into it and closes everything. Calls must come
 * in that order, because encode writes to the output that prepare created.
 */
package com.obbevel.callrecorder.unused;

import android.content.Context;
import android.media.AudioFormat;

import com.obbevel.callrecorder.recording.encoder.M4aOutput;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes 16-bit PCM, such as a WAV file's data after its header, to an .m4a file through
 * M4aOutput. encode feeds the stream in 20 ms chunks and finishes the file.
 */
public class PcmEncoder {
    private int bitRate;
    private int sampleRate;
    private int channels;
    private String outputPath;
    private M4aOutput output;

    public PcmEncoder(Context context, int bitRate, int sampleRate, int channels) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * The input path only names the source; encode reads whatever stream the caller opened.
     */
    public void setOutput(String inputPath, String outputPath) {
        this.outputPath = outputPath;
    }

    public void prepare() throws IOException {
        output = new M4aOutput(sampleRate, bitRate, channels,
                (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, chunkSize(sampleRate));
        output.open(outputPath);
    }

    /**
     * sampleRate is the rate of the PCM in the stream; it should match the one given to the
     * constructor. Both the stream and the output are closed at the end.
     */
    public void encode(InputStream pcm, int sampleRate) throws IOException {
        byte[] chunk = new byte[chunkSize(sampleRate)];
        try {
            int read;
            // The loop stops on a read of 0 or -1. A partial last chunk is written with only the
            // bytes actually read.
            while ((read = pcm.read(chunk)) > 0) {
                output.write(chunk, 0, read);
            }
        } finally {
            pcm.close();
            output.close();
        }
    }

    private int chunkSize(int rate) {
        // Gives the bytes in 20 ms of 16-bit audio: rate/50 frames, 2 bytes per sample, times the
        // channels. Example: 44100 Hz stereo gives 882 * 2 * 2 = 3528 bytes.
        return rate / 50 * 2 * channels;
    }
}
