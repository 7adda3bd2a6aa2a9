package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.belnelia.photoweaver.R;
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
import org.robolectric.android.controller.ActivityController;

/**
 * The editor's layer tools as its user reaches them: MainActivity's start opens the editor, a
 * picture comes in through MyApplication as the album hands it over, the tool buttons are
 * clicked and the photo is touched; the results are read from the layer's pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityToolsTest {

	private ActivityController<PhotoActivity> editor;
	private PhotoActivity photo;
	private TouchImageView photoMain;
	private int files = 0;

	/** Hands picture to the editor as the album does: its file's path through MyApplication. */
	private void hand(Bitmap picture) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "layer" + files++ + ".png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MyApplication.getInstance().setMaterialPath(file.getPath());
		MyApplication.getInstance().setType(1);
		MyApplication.getInstance().singleMatial();
	}

	/** Opens the editor as main_start does (the first-run lesson done before) with picture as its layer. */
	private void open(Bitmap picture) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0).edit()
				.putBoolean("APP_IS_FIRST_MAKE", false).commit();
		hand(picture);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("intent_flag", 1);
		editor = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
		photo = editor.get();
		shadowOf(Looper.getMainLooper()).idle();
		photoMain = (TouchImageView) photo.findViewById(R.id.photo_main);
		assertEquals(1, photoMain.getChildCount());
	}

	/**
	 * Adds picture as a new layer: the editor takes it in when it comes back, on its next layout
	 * (which a device does as the editor's window shows again).
	 */
	private void add(Bitmap picture) throws Exception {
		hand(picture);
		editor.pause().stop().restart().resume();
		photoMain.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap picture(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	/** The layer added last, which is the active one. */
	private MyLayerView layer() {
		return (MyLayerView) photoMain.getChildAt(photoMain.getChildCount() - 1);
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

	/** A finger on the window where the photo shows (x, y) of the layer's bitmap. */
	private void touchPhoto(int action, float x, float y) {
		float[] p = { x, y };
		layer().getMatrix().mapPoints(p);
		int[] at = new int[2];
		photoMain.getLocationInWindow(at);
		touch(photo.getWindow().getDecorView(), action, p[0] + at[0], p[1] + at[1]);
	}

	private void tap(float x, float y) {
		touchPhoto(MotionEvent.ACTION_DOWN, x, y);
		touchPhoto(MotionEvent.ACTION_UP, x, y);
	}

	/** A stroke along y from x0 to x1, in the layer's bitmap pixels. */
	private void stroke(float x0, float x1, float y) {
		touchPhoto(MotionEvent.ACTION_DOWN, x0, y);
		touchPhoto(MotionEvent.ACTION_MOVE, x1, y);
		touchPhoto(MotionEvent.ACTION_UP, x1, y);
	}

	/** A finger on the crop frame's overlay at (x, y) of the layer's bitmap. */
	private void touchFrame(View overlay, int action, float x, float y) {
		float[] p = { x, y };
		layer().getOriginMatrix().mapPoints(p);
		touch(overlay, action, p[0], p[1]);
	}

	private void drag(View overlay, float x0, float y0, float x1, float y1) {
		touchFrame(overlay, MotionEvent.ACTION_DOWN, x0, y0);
		touchFrame(overlay, MotionEvent.ACTION_MOVE, x1, y1);
		touchFrame(overlay, MotionEvent.ACTION_UP, x1, y1);
	}

	private View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Red on the left, blue on the right. */
	private static Bitmap halves() {
		Bitmap halves = picture(Color.RED);
		for (int x = 100; x < 200; x++)
			for (int y = 0; y < 200; y++)
				halves.setPixel(x, y, Color.BLUE);
		return halves;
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

	@Test
	public void recoverPaintsTheErasedBackAndCancelDropsIt() throws Exception {
		open(picture(Color.RED));
		click(R.id.photo_eraser);
		stroke(20, 180, 100);
		click(R.id.photo_confirm);
		click(R.id.photo_recover);
		stroke(20, 100, 100);
		assertEquals(Color.RED, pixel(60, 100));
		click(R.id.photo_cancel);
		assertEquals(0, Color.alpha(pixel(60, 100)));
		click(R.id.photo_recover);
		stroke(20, 100, 100);
		click(R.id.photo_confirm);
		assertEquals(Color.RED, pixel(60, 100));
		assertEquals(0, Color.alpha(pixel(150, 100)));
	}

	@Test
	public void wandTakesTheTappedColourWithinTheSlidersTolerance() throws Exception {
		Bitmap bands = picture(Color.RED);
		for (int x = 100; x < 200; x++)
			for (int y = 0; y < 200; y++)
				bands.setPixel(x, y, x < 150 ? Color.rgb(235, 0, 0) : Color.BLUE);
		open(bands);
		click(R.id.photo_wand);
		assertTrue(photo.findViewById(R.id.wand_hint).isShown());
		slide(R.id.seekBar, 30);
		tap(50, 20);	// near the picture's top
		assertFalse(photo.findViewById(R.id.wand_hint).isShown());
		assertEquals(0, Color.alpha(pixel(50, 50)));
		assertEquals(Color.rgb(235, 0, 0), pixel(125, 50));
		// A tap on what is already gone takes nothing and leaves no step to undo.
		tap(50, 50);
		click(R.id.photo_back_2);
		assertEquals(Color.RED, pixel(50, 50));
		click(R.id.photo_forward_2);
		click(R.id.photo_confirm);
		assertEquals(0, Color.alpha(pixel(50, 150)));
		assertEquals(Color.BLUE, pixel(175, 50));
	}

	@Test
	public void contrastBrightnessAndHueSlidersOnConfirmOnly() throws Exception {
		int red = Color.rgb(200, 40, 40);
		open(picture(red));
		click(R.id.photo_setting);
		slide(R.id.seekBar_brightness, 100);
		assertEquals(167, Color.green(pixel(10, 10)), 1);
		click(R.id.photo_cancel);
		assertEquals(red, pixel(10, 10));
		click(R.id.photo_setting);
		slide(R.id.seekBar_hue, 75);
		assertTrue(Color.green(pixel(10, 10)) > Color.red(pixel(10, 10)));
		slide(R.id.seekBar_contrast, 0);
		click(R.id.photo_confirm);
		assertEquals(128, Color.red(pixel(10, 10)), 1);
	}

	@Test
	public void mosaicAndBlurBrushesWithTheirSwitch() throws Exception {
		Bitmap stripes = picture(Color.WHITE);
		for (int x = 0; x < 200; x += 2)
			for (int y = 0; y < 200; y++)
				stripes.setPixel(x, y, Color.BLACK);
		open(stripes);
		click(R.id.photo_mosaic);
		slide(R.id.seekBar, 10);
		stroke(40, 160, 100);
		assertEquals(pixel(100, 100), pixel(101, 100));
		assertEquals(Color.WHITE, pixel(101, 108));
		// Switched off, the brush paints the layer back as the tool found it.
		click(R.id.photo_blur_and_mosaic_switch);
		stroke(40, 160, 100);
		assertEquals(Color.BLACK, pixel(100, 100));
		assertEquals(Color.WHITE, pixel(101, 100));
		click(R.id.photo_blur_and_mosaic_switch);
		stroke(40, 160, 50);
		click(R.id.photo_confirm_1);
		assertEquals(pixel(100, 50), pixel(101, 50));

		click(R.id.photo_blur);
		stroke(40, 160, 150);
		int blurred = Color.red(pixel(100, 150));
		assertTrue(blurred > 60 && blurred < 200);
		click(R.id.photo_cancel_1);
		assertEquals(Color.BLACK, pixel(100, 150));
	}

	@Test
	public void flipMirrorsTheActiveLayerOnly() throws Exception {
		open(picture(Color.GREEN));
		add(halves());
		assertEquals(2, photoMain.getChildCount());
		click(R.id.photo_reverse);
		assertEquals(Color.BLUE, pixel(10, 10));
		assertEquals(Color.RED, pixel(190, 10));
		// Only the active layer turns.
		assertEquals(Color.GREEN, ((MyLayerView) photoMain.getChildAt(0)).getBitmap().getPixel(10, 10));
	}

	@Test
	public void stepUndoAndRedoOfConfirmedTools() throws Exception {
		open(picture(Color.RED));
		assertFalse(photo.findViewById(R.id.photo_back).isEnabled());
		click(R.id.photo_eraser);
		stroke(20, 180, 50);
		click(R.id.photo_confirm);
		click(R.id.photo_eraser);
		stroke(20, 180, 150);
		click(R.id.photo_confirm);

		click(R.id.photo_back);
		assertEquals(Color.RED, pixel(100, 150));
		assertEquals(0, Color.alpha(pixel(100, 50)));
		click(R.id.photo_back);
		assertEquals(Color.RED, pixel(100, 50));
		assertFalse(photo.findViewById(R.id.photo_back).isEnabled());
		click(R.id.photo_forward);
		assertEquals(0, Color.alpha(pixel(100, 50)));
		// A new tool drops what could still be redone, even when it is cancelled.
		click(R.id.photo_eraser);
		stroke(20, 180, 100);
		click(R.id.photo_cancel);
		assertEquals(Color.RED, pixel(100, 100));
		assertFalse(photo.findViewById(R.id.photo_forward).isEnabled());
	}

	@Test
	public void cutKeepsTheFramedPartAndCancelKeepsTheLayer() throws Exception {
		open(halves());
		click(R.id.photo_cut);
		click(popup().findViewById(R.id.popupwindow_cancel));
		assertTrue(layer().isShown());
		assertEquals(200, layer().getBitmap().getWidth());

		click(R.id.photo_cut);
		// The frame's left edge, dragged from the picture's left to its middle.
		drag(popup().findViewById(R.id.CropOverlayView), 0, 100, 100, 100);
		click(popup().findViewById(R.id.popupwindow_confirm));
		assertTrue(layer().isShown());
		assertEquals(900, layer().getBitmap().getHeight());
		assertEquals(Color.BLUE, pixel(0, 0));
		assertEquals(Color.BLUE, pixel(layer().getBitmap().getWidth() - 1, 899));
	}

	@Test
	public void grabCutFramesTheShapeThenRemoveAndRecoverStrokes() throws Exception {
		Bitmap shapes = picture(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(200, 30, 30));
		new Canvas(shapes).drawCircle(110, 110, 45, paint);
		paint.setColor(Color.BLUE);
		new Canvas(shapes).drawRect(35, 30, 55, 50, paint);
		open(shapes);
		click(R.id.photo_grabcut);
		click(popup().findViewById(R.id.grab_popupwindow_ok));
		click(popup().findViewById(R.id.grab_popupwindow_cancel));
		assertTrue(layer().isShown());
		assertEquals(Color.WHITE, pixel(190, 20));

		click(R.id.photo_grabcut);
		View popup = popup();
		View overlay = popup.findViewById(R.id.CropOverlayView);
		// The frame's left and right edges, drawn in around the disc and the square.
		drag(overlay, 0, 100, 30, 100);
		drag(overlay, 199, 100, 170, 100);
		click(popup.findViewById(R.id.grab_popupwindow_ok));
		click(popup.findViewById(R.id.grab_popupwindow_remove));
		drag(overlay, 35, 40, 55, 40);
		click(popup.findViewById(R.id.grab_popupwindow_recover));
		drag(overlay, 5, 180, 25, 180);
		click(popup.findViewById(R.id.grab_popupwindow_confirm));
		assertTrue(layer().isShown());
		assertEquals(255, Color.alpha(pixel(110, 110)));
		assertEquals(0, Color.alpha(pixel(45, 40)));
		assertEquals(255, Color.alpha(pixel(15, 180)));
		assertEquals(0, Color.alpha(pixel(190, 20)));
	}
}
