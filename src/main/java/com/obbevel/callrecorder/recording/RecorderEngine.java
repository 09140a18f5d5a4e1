/*
 * Contract for recording engines: prepare sets the file and format, start begins recording, and
 * stop ends it and frees resources.
 */
package com.obbevel.callrecorder.recording;

import java.io.IOException;

interface RecorderEngine {
   void stop();
   void setInputLevel(int inputLevel);
   boolean start(String outputPath);
   boolean prepare(String outputPath, String fileExt, int source, int audioRate, int channels, int encoding, int bitRate)
           throws IOException;
}
