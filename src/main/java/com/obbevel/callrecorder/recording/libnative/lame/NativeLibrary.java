/*
 * Called from Encoder's static initializer, so the library loads before any native call.
 */
package com.obbevel.callrecorder.recording.libnative.lame;

/**
 * Loads the native library.
 */
public class NativeLibrary {
	
	static void loadNativeLibrary() {
		
			System.loadLibrary("native");
	}
}
