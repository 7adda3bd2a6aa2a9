package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * A stand-in for OpenCV's Android BaseLoaderCallback: subclasses handle SUCCESS and pass other
 * statuses here, which only logs them.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

	protected Context mAppContext;

	public BaseLoaderCallback(Context context) {
		mAppContext = context;
	}

	@Override
	public void onManagerConnected(int status) {
		Log.e("OpenCVLoader", "OpenCV was not loaded, status " + status);
	}
}
