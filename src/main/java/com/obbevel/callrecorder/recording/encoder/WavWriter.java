/*
 * Writes raw PCM audio to a file in WAV format. open truncates the file and writes a 44-byte
 * header whose two size fields are zero. write appends sample bytes and counts them, and close
 * seeks back to fill in those sizes before closing the file. Calls must go open, then any number
 * of writes, then close. A write before open reaches a null file.
 */
package com.obbevel.callrecorder.recording.encoder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter implements AudioOutput {

    private int sampleRate;
    private short bitsPerSample;
    private String path;
    private int channelConfig;
    private short numChannels;
    /**
     * Number of sample bytes written since the last open; close writes it into the header.
     */
    private int dataLength = 0;
    private RandomAccessFile file;

    public WavWriter(int sampleRate, short bitsPerSample, int channelConfig, short numChannels) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channelConfig = channelConfig;
        this.numChannels = numChannels;
    }



    /**
     * The multi-byte fields are byte-reversed because RandomAccessFile writes big-endian while WAV
     * fields are little-endian. The four-letter tags are written as plain ASCII. Example: 44100
     * Hz, 16 bits and mono give a byte rate of 44100*16*1/8 = 88200 and a block align of 2.
     */
    private void writeHeader(RandomAccessFile out) throws IOException {
        out.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
        out.writeBytes("RIFF");
        out.writeInt(0); // Final file size not known yet, write 0
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        out.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        out.writeShort(Short.reverseBytes(numChannels));// Number of channels, 1 for mono, 2 for stereo
        out.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
        out.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * numChannels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        out.writeShort(Short.reverseBytes((short) (numChannels * bitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
        out.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
        out.writeBytes("data");
        out.writeInt(0); // Data chunk size not known yet, write 0
    }

    /**
     * Offset 4 holds the RIFF size and offset 40 the data size. The RIFF size excludes the first 8
     * bytes, so it is the other 36 header bytes plus the data; 1000 data bytes give 1036.
     */
    private void updateHeader(RandomAccessFile wavFile) throws IOException {
        wavFile.seek(4); // Write size to RIFF header
        wavFile.writeInt(Integer.reverseBytes(36 + dataLength));

        wavFile.seek(40); // Write size to Subchunk2Size field
        wavFile.writeInt(Integer.reverseBytes(dataLength));
    }

    @Override
    public void close() throws IOException {
        // The file is nulled after closing, so a second close does nothing.
        if (file != null) {
            updateHeader(file);
            file.close();
            file = null;
        }
    }

    @Override
    public void open(String path) throws IOException {
        this.path=path;
        file = null;

        file = new RandomAccessFile(this.path, "rw");
        writeHeader(file);
        // Resetting the count here means the sizes written on close cover only this file's data.
        dataLength = 0;
    }

    @Override
    public void write(byte[] chunk, int offset, int length) throws IOException {

        file.write(chunk, offset, length);
        dataLength += length;
    }
}
