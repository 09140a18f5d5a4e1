/*
 * Writes AAC frames to a file as an ADTS stream, putting a 7-byte header in front of each frame.
 * The header holds the AAC-LC profile, the index of the sample rate in SAMPLE_RATES, one channel,
 * and the frame length including the header. One packet array is reused for every frame, and open
 * must run before writeSampleData.
 */
package com.obbevel.callrecorder.recording.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.Log;

import com.obbevel.callrecorder.util.AppLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacMuxer {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private int rateIndex;
    private String path;
    private FileOutputStream output;

    //ADTS header is 7 bytes
    private byte[] packet;

    public AacMuxer(String outputFile, int bufferSize, int sampleRate)
    {
        path = outputFile;
        //+7 for the header
        packet = new byte[bufferSize + 7];
        // Position of the rate in SAMPLE_RATES: 8000 Hz gives 11; a rate not in the table throws.
        rateIndex = sampleRateIndex(sampleRate);
    }

    private int sampleRateIndex(int desiredSr) {
        for(int i =0; i < SAMPLE_RATES.length; i++)
        {
            if(desiredSr == SAMPLE_RATES[i])
                return i;
        }

        throw new IllegalArgumentException(String.format("Sample rate %s not supported", desiredSr));
    }

    private void writeAdtsHeader(byte[] header, int packetLen)
    {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int freqIdx = rateIndex;  //0: 96000 Hz  3: 48000 Hz  4: 44100 Hz
        int chanCfg = 1;  //MPEG-4 Audio Channel Configuration. 1 Channel front-center

        // fill in ADTS data
        AppLog.logInfo("data::", "255, 241, 3, 252, 31, 2047");
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF9;
        // With profile 2 (AAC-LC), index 11 and one channel: (1 << 6) + (11 << 2) + 0 = 108.
        header[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) +(chanCfg >> 2));
        // The 13-bit length spans bytes 3 to 5: a 200-byte frame gives packetLen 207, so header[3]
        // = 64, header[4] = 25 and header[5] = (7 << 5) + 31 = 255.
        header[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        header[4] = (byte) ((packetLen & 0x7FF) >> 3);
        header[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;

    }

    public void open() throws FileNotFoundException
    {
        Log.i("AACMuxer", "Writing file " + path);
        output = new FileOutputStream(path);
    }

    public void writeSampleData(int index,
                                ByteBuffer outputBuffer,
                                MediaCodec.BufferInfo info) throws IOException
    {
        // The length passed covers header and frame; each frame must be at most the constructor's
        // bufferSize bytes to fit in packet.
        writeAdtsHeader(packet, info.size + 7);
        //Get buffer bytes after the ADTS
        outputBuffer.get(packet, 7, info.size);
        //Write headers+data to file
        output.write(packet, 0, info.size + 7);
    }

    public void close() throws IOException
    {
        if(output != null)
        {
            output.close();
        }
    }
}
