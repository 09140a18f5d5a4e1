/*
 * Writes encoded AMR frames to a file: open creates the file and writes a fixed six-byte header,
 * then each writeSampleData copies one frame's bytes out of the codec buffer and appends them;
 * close closes the stream if open created it.
 */
package com.obbevel.callrecorder.recording.muxer;

import android.media.MediaCodec;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AmrMuxer {

    private byte[] amrHeader = new byte[]{0x23, 0x21, 0x41, 0x4D, 0x52, 0x0a};
    private byte[] buffer = new byte[1024];
    private FileOutputStream output;
    private String path;

    public AmrMuxer(String outputFile)
    {
        this.path = outputFile;
    }


    private void writeHeader() throws IOException
    {
        output.write(amrHeader);
    }

    public void open() throws IOException
    {
        Log.i("AMRMuxer", "Writing file " + path);
        output = new FileOutputStream(path);
        writeHeader();
    }

    public void writeSampleData(int i,
                                ByteBuffer outputBuffer,
                                MediaCodec.BufferInfo info) throws IOException
    {

        // A new array sized to the frame replaces buffer on each call, so its first 1024-byte
        // array is never used.
        buffer = new byte[info.size];
        outputBuffer.get(buffer, 0, info.size);
        output.write(buffer, 0, info.size);
    }

    public void close() throws IOException
    {
        if(output != null)
        {
            output.close();

        }
    }
}
