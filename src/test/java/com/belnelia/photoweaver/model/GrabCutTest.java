/*
 * Checks the OpenCV grab cut on a drawn scene: a red circle of radius 36 at (80,80) on a white
 * 160x160 bitmap, cut with the rectangle from 24 to 136 around it. The mask must be black at the
 * centre. It must be white at (32,32), which lies about 68 px from the centre, so outside the
 * circle though inside the rectangle, and white at (8,150), which lies outside the rectangle. A
 * 158x157 crop of the same image must give the same result, with its last pixel at (157,156)
 * white.
 */
package com.belnelia.photoweaver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrabCutTest {

	@Test
	public void rectangleAroundShapeKeepsShapeAndDropsGround() {
		assertTrue(OpenCVLoader.initDebug());
		Bitmap image = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(200, 30, 30));
		canvas.drawCircle(80, 80, 36, paint);

		GrabCut grabCut = new GrabCut(image);
		grabCut.grabCutImageWithRect(new Rect(24, 24, 136, 136));

		// maskImage is white where the ground is to be removed and black where the shape stays.
		assertEquals(Color.BLACK, grabCut.maskImage.getPixel(80, 80));
		assertEquals(Color.WHITE, grabCut.maskImage.getPixel(32, 32));
		assertEquals(Color.WHITE, grabCut.maskImage.getPixel(8, 150));

		// Sides that are not a multiple of 4 give the same cut.
		GrabCut odd = new GrabCut(Bitmap.createBitmap(image, 0, 0, 158, 157));
		odd.grabCutImageWithRect(new Rect(24, 24, 136, 136));
		assertEquals(Color.BLACK, odd.maskImage.getPixel(80, 80));
		assertEquals(Color.WHITE, odd.maskImage.getPixel(157, 156));
	}
}
