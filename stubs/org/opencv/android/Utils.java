package org.opencv.android;

import java.nio.ByteBuffer;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * A stand-in for OpenCV's Android Utils (the Android JNI part is served by no registry here).
 * Converts as Android's does: an ARGB_8888 bitmap becomes an RGBA CV_8UC4 Mat of its raw pixels,
 * and a CV_8UC1 or CV_8UC4 Mat is written into an ARGB_8888 or RGB_565 bitmap of the same size.
 */
public class Utils {

	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		mat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
		ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(buffer);
		mat.put(0, 0, buffer.array());
	}

	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		Mat pixels = mat;
		if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
			pixels = new Mat();
			Imgproc.cvtColor(mat, pixels, mat.channels() == 1 ? Imgproc.COLOR_GRAY2BGR565
					: Imgproc.COLOR_RGBA2BGR565);
		} else if (mat.channels() == 1) {
			pixels = new Mat();
			Imgproc.cvtColor(mat, pixels, Imgproc.COLOR_GRAY2RGBA);
		}
		byte[] data = new byte[(int) (pixels.total() * pixels.elemSize())];
		pixels.get(0, 0, data);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
	}
}
