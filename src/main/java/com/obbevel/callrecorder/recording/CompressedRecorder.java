/*
 * Records compressed audio through MediaRecorder for 3gp, amr, aac and m4a. state tracks the
 * engine: 0 idle, 1 prepared, 2 started. prepare builds and prepares the recorder, and start works
 * only from state 1. stop releases the recorder from any state and returns to 0, so an instance is
 * used as prepare, start, stop. setInputLevel has no effect here.
 */
package com.obbevel.callrecorder.recording;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public final class CompressedRecorder implements RecorderEngine {
   private MediaRecorder mediaRecorder;
   private int state = 0;

   @Override
   public void stop() {
      if (null == this.mediaRecorder) {
         this.state = 0;
      } else {
         switch (this.state) {
            case 2: // Start
               try {
                  // When started, a 300 ms pause comes before stop. A RuntimeException from stop,
                  // as when no audio data was written, is only logged, so release still happens.
                  Thread.sleep(300L);
                  this.mediaRecorder.stop();
               } catch (RuntimeException e0) {
                  Log.w("AudioRecorder", "stopRecord fail, stop fail(no audio data recorded): " + e0.getMessage());
               } catch (InterruptedException e1) {
                  Log.w("AudioRecorder", "stopRecord fail, stop fail(InterruptedException): " + e1.getMessage());
               }
               break;
         }
         try {
            // reset and release run whether or not the recorder was started, so a recorder that
            // was only prepared is freed as well.
            this.mediaRecorder.reset();
         } catch (RuntimeException e2) {
            Log.w("AudioRecorder", "stopRecord fail, reset fail " + e2.getMessage());
         }
         this.mediaRecorder.release();
         this.mediaRecorder = null;
         this.state = 0;
      }
   }

   @Override
   public void setInputLevel(int input) {

   }

   /**
    * outputPath is not read here because the file was fixed in prepare. A failed start releases
    * the recorder and returns false, leaving state at 1 with no recorder, which stop treats as
    * idle.
    */
   @Override
   public boolean start(String outputPath) {
      boolean pass = true;
      if (null != this.mediaRecorder && this.state == 1) {
         try {
            this.mediaRecorder.start();
         } catch (RuntimeException e) {
            Log.w("AudioRecorder", "startRecord fail, start fail: " + e.getMessage());
            this.mediaRecorder.reset();
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            return false;
         }
         this.state = 2;
      } else {
         pass = false;
      }
      return pass;
   }

   /**
    * The extension sets container, encoder, sample rate and bit rate, overriding the caller's freq
    * and bitRate. 3gp and amr use AMR_NB at 8000 Hz and 12200 bps, aac uses ADTS at 44100 Hz and
    * 64000 bps, and m4a uses MPEG_4 at 44100 Hz and 128000 bps. A null or other extension returns
    * false without creating a recorder.
    */
   @Override
   public boolean prepare(String outputPath, String fileExt, int source, int freq, int channels, int encoding, int bitRate) {
      boolean isPrepared = true;
      if (null == fileExt) {
         isPrepared = false;
      } else {
         int outputFormat;
         int audioEncoder;
         if (fileExt.equalsIgnoreCase("3gp") || fileExt.equalsIgnoreCase("amr")) {
            freq = 8000;
            bitRate = 12200;
            audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
            if (fileExt.equalsIgnoreCase("3gp")) {
               outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
            } else {
               outputFormat = MediaRecorder.OutputFormat.AMR_NB;
            }
         } else if (fileExt.equalsIgnoreCase("aac")) {
            freq = 44100;
            bitRate = 64000;
            audioEncoder = MediaRecorder.AudioEncoder.AAC;
            outputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
         } else if (fileExt.equalsIgnoreCase("m4a")) {
            freq = 44100;
            bitRate = 128000;
            audioEncoder = MediaRecorder.AudioEncoder.AAC;
            outputFormat = MediaRecorder.OutputFormat.MPEG_4;
         } else {
            audioEncoder = -1;
            outputFormat = -1;
         }
         if (-1 == audioEncoder) {
            isPrepared = false;
         } else {
            this.mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source set before the output format, and the format before
            // the encoder, so this order must be kept.
            this.mediaRecorder.setAudioSource(source);
            this.mediaRecorder.setOutputFormat(outputFormat);
            this.mediaRecorder.setAudioSamplingRate(freq);
            this.mediaRecorder.setAudioEncodingBitRate(bitRate);
            // Any channels value other than CHANNEL_IN_STEREO records one channel.
            this.mediaRecorder.setAudioChannels((channels == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1);
            this.mediaRecorder.setAudioEncoder(audioEncoder);
            this.mediaRecorder.setOutputFile(new File(outputPath).getAbsolutePath());
            try {
               this.mediaRecorder.prepare();
            } catch (Exception e) {
               Log.w("AudioRecorder", "startRecord fail, prepare fail: " + e.getMessage());
               this.mediaRecorder.reset();
               this.mediaRecorder.release();
               this.mediaRecorder = null;
               return false;
            }
            this.state = 1;
         }
      }
      return isPrepared;
   }
}
