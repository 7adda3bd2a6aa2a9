package com.belnelia.photoweaver.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.tool.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer tools on real pixels, driven by the editor's TouchImageView as a finger would.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLayerViewTest {

	private Context context = RuntimeEnvironment.getApplication();
	private MyLayerView layer = new MyLayerView(context);
	private TouchImageView photoMain;

	private void addLayer(Bitmap bitmap) {
		layer.setImageBitmap(bitmap);
		layer.setOriginBitmap(bitmap);
		List<View> views = new ArrayList<>();
		views.add(layer);
		List<MyLayer> layers = new ArrayList<>();
		layers.add(new MyLayer(true, bitmap, 0));
		photoMain = new TouchImageView(context, views, layers, new MagnifierView(context, null));
	}

	/** A touch at (x, y) of the layer's bitmap, which is drawn unscaled at the editor's origin. */
	private void touch(int action, float x, float y) {
		photoMain.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y + Util.Dp2Px(context, 60) + 100, 0));
	}

	private void stroke(float x0, float x1, float y) {
		touch(MotionEvent.ACTION_DOWN, x0, y);
		touch(MotionEvent.ACTION_MOVE, x1, y);
		touch(MotionEvent.ACTION_UP, x1, y);
	}

	private int alpha(int x, int y) {
		return Color.alpha(layer.getBitmap().getPixel(x, y));
	}

	@Test
	public void eraserStrokeClearsItsPathAndRecoverPaintsTheOriginBack() {
		Bitmap red = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		addLayer(red);

		photoMain.setMode(TouchImageView.ERASER);
		layer.initEraser();
		stroke(250, 380, 350);
		assertEquals(0, alpha(300, 350));
		assertEquals(255, alpha(300, 300));
		assertEquals(255, alpha(200, 350));
		layer.eraserBack();
		assertTrue(red.sameAs(layer.getBitmap()));
		layer.eraserForward();
		assertEquals(0, alpha(300, 350));
		layer.confirmEraser();

		photoMain.setMode(TouchImageView.RECOVER);
		layer.initRecover();
		stroke(250, 380, 350);
		assertEquals(Color.RED, layer.getBitmap().getPixel(300, 350));
	}

	@Test
	public void wandRemovesOnlyColoursWithinToleranceAndStepsUndoAndRedo() {
		Bitmap bands = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		bands.eraseColor(Color.rgb(100, 100, 100));
		for (int x = 100; x < 300; x++)
			for (int y = 0; y < 100; y++)
				bands.setPixel(x, y, x < 200 ? Color.rgb(100, 110, 100) : Color.rgb(100, 140, 100));
		addLayer(bands);

		photoMain.setMode(TouchImageView.WAND);
		layer.initWand();
		layer.adjustTorValue(20);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_UP, 50, 50);
		assertEquals(0, alpha(50, 50));
		assertEquals(0, alpha(150, 50));
		assertEquals(255, alpha(250, 50));
		layer.confirmWand();
		Bitmap wanded = layer.getBitmap().copy(Bitmap.Config.ARGB_8888, false);

		layer.funcBack();
		assertTrue(bands.sameAs(layer.getBitmap()));
		layer.funcForward();
		assertTrue(wanded.sameAs(layer.getBitmap()));
	}
}
