/*
 * Runs CameraActivity from opening to hand-off. The JpegCamera shadow, installed for the whole
 * class through @Config, makes takePicture deliver a real JPEG. The shutter click takes the
 * picture and the use button hands it on. The test then checks that MyApplication records a camera
 * result with an existing absolute file whose decoded width is 40, and that PhotoActivity is
 * started.
 */
package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

	/** Stands in for the device's camera: Robolectric's camera hands back an empty picture, this one a 40x30 JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Calls only the jpeg callback, at once and with a null Camera; the shutter and raw
		 * callbacks are never invoked.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank 40x30 ARGB bitmap compressed at quality 90; the width of 40 is what the last
			// assertion reads back from the saved file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	public void takingAPictureAndUsingItHandsItToTheEditor() throws Exception {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// onCreate opens the camera on its own thread; the preview has started once the view is sized to it.
		View preview = camera.findViewById(R.id.camera_view);
		// Up to 500 rounds of 10 ms: the layout height stays zero or below until the preview is
		// sized, and each round idles the main looper so work posted from the camera thread can
		// run.
		for (int i = 0; i < 500 && preview.getLayoutParams().height <= 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		camera.findViewById(R.id.camera_shutter).performClick();
		View use = camera.findViewById(R.id.camera_use);
		// After the shot the use button must be visible before it is clicked.
		assertEquals(View.VISIBLE, use.getVisibility());
		use.performClick();

		assertTrue(MyApplication.getInstance().isCamera());
		File file = new File(MyApplication.getCameraFile());
		assertTrue(file.isAbsolute() && file.exists());
		// Decoding the saved file shows that the shadow's JPEG bytes reached disk intact, not just
		// that a file was created.
		assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());
		assertEquals(PhotoActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}
}
