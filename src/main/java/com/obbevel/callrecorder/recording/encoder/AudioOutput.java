package com.obbevel.callrecorder.recording.encoder;

import java.io.IOException;

/**
 * PCM sink: open creates the file and begins encoding, write takes PCM bytes, close finishes and
 * closes the file.
 */
public interface AudioOutput
{
    public void open(String outputPath) throws IOException;

    public void write(byte[] bytes, int offset, int length) throws IOException;

    public void close() throws IOException;
}
