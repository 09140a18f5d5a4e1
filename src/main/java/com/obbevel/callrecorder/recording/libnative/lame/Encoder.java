/*
 * Wraps a native LAME encoder that lives behind an int handle. The static block loads the native
 * library before any native method can run. Builder collects the settings, and build calls the
 * native init once and keeps the handle it returns. encodeSamples and finish pass that handle,
 * together with caller-supplied sample and output buffers, and return the native result. Builder
 * sets none of the tag strings, so they reach init as null.
 */
package com.obbevel.callrecorder.recording.libnative.lame;

/**
 * Wrapper for the native LAME encoder library.
 */
public class Encoder {
	// Load the native library.
	static {
		NativeLibrary.loadNativeLibrary();
	}


	/**
	 * Returned by init and passed to every later native call to pick this encoder's native state.
	 */
	private final int nativeHandle;

	private Encoder(Builder builder) {
		this.nativeHandle = init(builder.sampleRate, builder.channels,
				builder.bitrate, builder.outputSampleRate, builder.quality,
				builder.title, builder.artist, builder.album, builder.year,
				builder.comment);

	}

	public int getHandle() {
		return nativeHandle;
	}

	private static native int init(int sampleRate, int channels,
			int bitrate, int outputSampleRate, int quality, String title,
			String artist, String album, String year, String comment);

	private static native int encode(int handle, short[] leftChannel,
			short[] rightChannel, int sampleSize, byte[] outputBuffer);

	private static native int flush(int handle, byte[] outputBuffer);

	/**
	 * Passes the caller's buffer to the native flush for this handle and returns its result
	 * unchanged.
	 */
	public int finish(byte[] outputBuffer) {
		return flush(nativeHandle, outputBuffer);
	}

	public int encodeSamples(short[] leftChannel, short[] rightChannel,
			int sampleSize, byte[] outputBuffer) {
		return encode(nativeHandle, leftChannel, rightChannel, sampleSize,
				outputBuffer);
	}

	/**
	 * Builder for creating a new instance.
	 */
	public static class Builder {
		private final int sampleRate;
		private final int channels;
		private final int bitrate;
		private final int outputSampleRate;
		/**
		 * The default of 7 is always replaced, because the only constructor assigns quality.
		 */
		private int quality = 7;
		private String title = null;
		private String artist = null;
		private String album = null;
		private String year = null;
		private String comment = null;

		public Builder(int sampleRate, int channels, int bitrate,
				int outputSampleRate, int quality) {
			super();
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.bitrate = bitrate;
			this.outputSampleRate = outputSampleRate;
			this.quality = quality;
		}


		public Encoder build() {
			return new Encoder(this);
		}

	}
	
	
}
