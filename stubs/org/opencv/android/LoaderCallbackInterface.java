package org.opencv.android;

/**
 * A stand-in for OpenCV's Android LoaderCallbackInterface: the status code and callback that the
 * app uses.
 */
public interface LoaderCallbackInterface {

	int SUCCESS = 0;

	void onManagerConnected(int status);
}
