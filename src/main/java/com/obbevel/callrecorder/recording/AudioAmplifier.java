/*
 * Applies a gain to raw PCM audio in place. For 16-bit data, amplify reads each little-endian byte
 * pair as a signed sample, multiplies it by 10^(gain/20), clamps the product to the short range
 * and writes it back. Any other bit depth scales each byte on its own by 2^(gain/6.014), clamped
 * to the byte range.
 */
package com.obbevel.callrecorder.recording;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioAmplifier {
   private int gain;
   private int bitDepth;

   public AudioAmplifier(int gain,int bitDepth){

      this.gain = gain;
      this.bitDepth = bitDepth;
   }

   private byte scaleSample(byte input) {
      byte output = input;
      if (hasGain()) {
         int temp = (int) (input * gainFactor());
         if (temp > Byte.MAX_VALUE) {
            temp = Byte.MAX_VALUE;
         }
         if (temp < Byte.MIN_VALUE) {
            temp = Byte.MIN_VALUE;
         }
         output = (byte) temp;
      }
      return output;
   }

   private short toShort(byte b1, byte b2) {
      // Low byte comes first: b1=0x34 and b2=0x12 give 0x1234. Masking b1 stops its sign bit from
      // spreading into the high byte.
      return (short) ((b2 << 8) | (b1 & 0xff));
   }

   private boolean hasGain() {
      return gain != 0;
   }

   private byte[] toBytes(short input) {
      byte[] output = new byte[2];
      output[0] = (byte) (input & 0xff);
      output[1] = (byte) (input >> 8 & 0xff);
      return output;
   }

   private double gainFactor() {
      // A gain of 6 gives 2^(6/6.014), about 2.0, so a byte of 50 becomes 99.
      return (gain == 0) ? 1.0D : Math.pow(2.0D, gain / 6.014D);
   }

   private void scaleBytes(byte[] bytes) {
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = scaleSample(bytes[i]);
      }
   }

   public void amplify(byte[] bytes) {
      if (bitDepth == 16) {
         ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
         for (int i = 0; i < bytes.length / 2; i++) {
            short input = toShort(bytes[i * 2], bytes[i * 2 + 1]);
            double f = Math.pow(10.0D, (this.gain / 20.0D));
            int temp = (int) (input * f);
            // The cast alone would wrap. The checks below replace it when the product leaves the
            // short range, so 20000 at gain 6 (factor about 1.995) becomes 32767.
            short output = (short) temp;
            if (temp > Short.MAX_VALUE) {
               output = Short.MAX_VALUE;
            }
            if (temp < Short.MIN_VALUE) {
               output = Short.MIN_VALUE;
            }
            byte[] outputBytes = toBytes(output);
            bytes[i * 2] = outputBytes[0];
            bytes[i * 2 + 1] = outputBytes[1];
         }
      } else {
         scaleBytes(bytes);
      }
   }
}
