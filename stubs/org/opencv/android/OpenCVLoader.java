package org.opencv.android;

/**
 * A stand-in for OpenCV's Android OpenCVLoader (the Android parts of OpenCV are served by no
 * registry here). initDebug() loads the native library opencv_java3 by name, as the Android SDK
 * did; on this host that library is OpenCV's desktop build under that name.
 */
public class OpenCVLoader {

	public static boolean initDebug() {
		try {
			System.loadLibrary("opencv_java3");
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
		return true;
	}
}
