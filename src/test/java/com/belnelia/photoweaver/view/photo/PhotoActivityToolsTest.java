package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.tool.Util;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The editor's layer tools as its user reaches them: MainActivity's start opens the editor, a
 * picture comes in through MyApplication as the album hands it over, the tool buttons are
 * clicked and the photo is touched; the results are read from the layer's pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityToolsTest {

	private PhotoActivity photo;
	private TouchImageView photoMain;

	/** Opens the editor (no first-run lesson) with picture as its one layer. */
	private void open(Bitmap picture) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "layer.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0).edit()
				.putBoolean("APP_IS_FIRST_MAKE", false).commit();
		MyApplication.getInstance().setMaterialPath(file.getPath());
		MyApplication.getInstance().setType(1);
		MyApplication.getInstance().singleMatial();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("intent_flag", 1);
		photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		photoMain = (TouchImageView) photo.findViewById(R.id.photo_main);
		assertEquals(1, photoMain.getChildCount());
	}

	private static Bitmap picture(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	private MyLayerView layer() {
		return (MyLayerView) photoMain.getChildAt(0);
	}

	private int pixel(int x, int y) {
		return layer().getBitmap().getPixel(x, y);
	}

	/** Clicks a button of the editor as a finger would: only one that shows and is enabled. */
	private void click(int id) {
		click(photo.findViewById(id));
	}

	private void click(View button) {
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a slider's thumb from its start to progress. */
	private void slide(int id, int progress) {
		SeekBar bar = (SeekBar) photo.findViewById(id);
		assertTrue(bar.isShown());
		float span = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float from = bar.getPaddingLeft() + span * bar.getProgress() / bar.getMax();
		float to = bar.getPaddingLeft() + span * progress / bar.getMax();
		touch(bar, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, to, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f);
		assertEquals(progress, bar.getProgress());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A finger on the photo at (x, y) of the layer's bitmap; the editor reads the screen's raw y. */
	private void touchPhoto(int action, float x, float y) {
		float[] p = { x, y };
		layer().getMatrix().mapPoints(p);
		touch(photoMain, action, p[0], p[1] + Util.Dp2Px(photo, 60) + 100);
	}

	/** A stroke along y from x0 to x1, in the layer's bitmap pixels. */
	private void stroke(float x0, float x1, float y) {
		touchPhoto(MotionEvent.ACTION_DOWN, x0, y);
		touchPhoto(MotionEvent.ACTION_MOVE, x1, y);
		touchPhoto(MotionEvent.ACTION_UP, x1, y);
	}

	@Test
	public void eraserSizeMagnifierStrokeUndoRedoAndConfirm() throws Exception {
		open(picture(Color.RED));
		click(R.id.photo_eraser);
		slide(R.id.seekBar, 20);
		touchPhoto(MotionEvent.ACTION_DOWN, 50, 100);
		touchPhoto(MotionEvent.ACTION_MOVE, 150, 100);
		// At the left of the picture the magnifier shows at the other corner.
		assertEquals(View.VISIBLE, photo.findViewById(R.id.magnifier_position2).getVisibility());
		touchPhoto(MotionEvent.ACTION_UP, 150, 100);
		for (int y = 80; y < 120; y++) System.out.print(y + ":" + Color.alpha(pixel(100, y)) + " ");
		System.out.println(" width " + layer().paint.getStrokeWidth());
		assertEquals(0, Color.alpha(pixel(100, 100)));
		assertEquals(0, Color.alpha(pixel(100, 108)));
		assertEquals(Color.RED, pixel(100, 115));

		click(R.id.photo_back_2);
		assertEquals(Color.RED, pixel(100, 100));
		click(R.id.photo_forward_2);
		assertEquals(0, Color.alpha(pixel(100, 100)));
		click(R.id.photo_confirm);
		assertEquals(0, Color.alpha(pixel(100, 100)));
		assertEquals(TouchImageView.DRAG, photoMain.getMode());
	}
}
