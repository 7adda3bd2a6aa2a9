package com.belnelia.photoweaver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.belnelia.photoweaver.view.photo.PhotoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer of the editor. It draws its own copy of the layer's bitmap with the layer's matrix,
 * and its tools work on that copy's pixels: eraser, recover, magic wand, mosaic and blur brushes,
 * contrast/brightness/hue, cut and grab-cut. Each tool starts with init*, is kept with confirm*
 * (one step of photo_back/photo_forward) or dropped with reset* / settingCancel. Brush strokes and
 * wand taps have their own undo/redo (photo_back_2/photo_forward_2) while the tool is open.
 * Coordinates given to the tools are bitmap pixels.
 */
public class MyLayerView extends MyImageView {

	public Paint paint = brush(50);		// eraser and recover brush; its width is the size slider's value
	public int torlerance = 50;			// wand: largest difference of a colour channel from the tapped pixel
	public FunctionHistoryManager functionHistoryManager = new FunctionHistoryManager();

	private Bitmap bitmap = null;
	private Bitmap originBitmap = null;	// what recover paints back
	private Matrix matrix = new Matrix();
	private Matrix originMatrix = new Matrix();	// the placement that fits the layer to the editor
	private float imageScale = 1f;		// not read: the drawing takes its scale from matrix
	private int mode = 0;
	private Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);	// carries the setting tool's live colour filter
	private int previewWidth = 0;		// brush width shown while its slider moves, 0 for none

	private FunctionHistoryManager.FunctionHistory toolStart = null;	// the layer when the open tool began

	private Bitmap strokeBefore = null;
	private List<Bitmap> strokeList = new ArrayList<>();		// bitmaps before each stroke or tap
	private List<Bitmap> strokeDustbin = new ArrayList<>();	// undone strokes, for redo

	private Paint blurPaint = brush(50);
	private boolean blurFlag = false;	// true: the brush paints the effect, false: the layer as the tool found it
	private Bitmap effectBitmap = null;
	private Bitmap blurSource = null;	// what the mosaic/blur brush paints

	private int contrast = 50, brightness = 50, hue = 50;	// slider positions, 50 = unchanged
	private Bitmap settingBase = null;	// the layer the sliders work from

	public MyLayerView(Context context) {
		super(context);
	}

	public MyLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A round stroke that clears what it passes over (the eraser); the other brushes copy its
	 * width and set their own mode.
	 */
	private static Paint brush(int width) {
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeCap(Paint.Cap.ROUND);
		brush.setStrokeWidth(width);
		brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		return brush;
	}

	/**
	 * The view edits a copy, so the caller's bitmap (often also MyLayer.bitmap) stays as it was.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		show(bm.copy(Bitmap.Config.ARGB_8888, true));
	}

	private void show(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setOriginBitmap(Bitmap bm) {
		// Not copied: the view only draws on its own copy from setImageBitmap.
		originBitmap = bm;
	}

	public void imageChange(Matrix m) {
		matrix.set(m);
		invalidate();
	}

	/**
	 * The live matrix the layer is drawn with (MyTextView centres its text by changing it).
	 */
	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	public void setOriginMatrix(Matrix m) {
		originMatrix.set(m);
	}

	public Matrix getOriginMatrix() {
		return originMatrix;
	}

	/**
	 * After a cut the layer has a new fitting placement.
	 */
	public void setCutMatrix(Matrix m) {
		originMatrix.set(m);
	}

	public void setImageScale(float scale) {
		imageScale = scale;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer is placed by its matrix, whatever the scale type.
		if (bitmap != null)
			canvas.drawBitmap(bitmap, matrix, drawPaint);
		if (previewWidth > 0) {
			Paint preview = new Paint(Paint.ANTI_ALIAS_FLAG);
			preview.setColor(Color.argb(128, 255, 255, 255));
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, previewWidth * scaleOf(matrix) / 2, preview);
		}
	}

	static float scaleOf(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
	}

	private PhotoActivity photoActivity() {
		// Layers are kept when the editor is rebuilt and added to the new one, so the editor is
		// the parent's context; in SaveAndShareActivity there is none.
		Context context = getParent() instanceof View ? ((View) getParent()).getContext() : getContext();
		return context instanceof PhotoActivity ? (PhotoActivity) context : null;
	}

	// ---- tool sessions and confirmed steps ----

	private FunctionHistoryManager.FunctionHistory state(Bitmap bm) {
		FunctionHistoryManager.FunctionHistory state = new FunctionHistoryManager.FunctionHistory();
		state.bitmap = bm;
		state.originBitmap = originBitmap;
		state.originMatrix = new Matrix(originMatrix);
		state.matrix = new Matrix(matrix);
		return state;
	}

	private void restore(FunctionHistoryManager.FunctionHistory state) {
		show(state.bitmap);
		originBitmap = state.originBitmap;
		originMatrix.set(state.originMatrix);
		if (state.matrix != null)
			matrix.set(state.matrix);
		drawPaint.setColorFilter(null);
		invalidate();
	}

	private void startTool() {
		toolStart = state(bitmap.copy(Bitmap.Config.ARGB_8888, true));
		strokeList.clear();
		strokeDustbin.clear();
		strokeButtons();
	}

	private void commitTool() {
		if (toolStart.matrix.equals(matrix))
			toolStart.matrix = null;
		functionHistoryManager.save(toolStart);
		toolStart = null;
		strokeList.clear();
		strokeDustbin.clear();
		stepButtons();
	}

	/**
	 * Cancel: the layer goes back to how the tool found it. Without an open tool (the merge
	 * popup's resetCut) nothing changes.
	 */
	private void restoreTool() {
		if (toolStart == null)
			return;
		restore(toolStart);
		toolStart = null;
		strokeList.clear();
		strokeDustbin.clear();
	}

	public void funcBack() {
		FunctionHistoryManager.FunctionHistory current = state(bitmap);
		FunctionHistoryManager.FunctionHistory before = functionHistoryManager.back(current);
		if (before == null)
			return;
		if (before.matrix == null)
			current.matrix = null;
		restore(before);
		stepButtons();
	}

	public void funcForward() {
		FunctionHistoryManager.FunctionHistory current = state(bitmap);
		FunctionHistoryManager.FunctionHistory after = functionHistoryManager.forward(current);
		if (after == null)
			return;
		if (after.matrix == null)
			current.matrix = null;
		restore(after);
		stepButtons();
	}

	public void clearForward() {
		functionHistoryManager.cleanDustbin();
	}

	public void clearBack() {
		functionHistoryManager.cleanHistory();
	}

	private void stepButtons() {
		PhotoActivity photoActivity = photoActivity();
		if (photoActivity == null)
			return;
		if (functionHistoryManager.historyCount() > 0)
			photoActivity.activeBack0();
		else
			photoActivity.forbidBack0();
		if (functionHistoryManager.dustbinCount() > 0)
			photoActivity.activeForward0();
		else
			photoActivity.forbidForward0();
	}

	// ---- strokes and taps inside a tool ----

	private void saveStroke(Bitmap before) {
		strokeList.add(before);
		strokeDustbin.clear();
		strokeButtons();
	}

	private void strokeBack() {
		if (strokeList.isEmpty())
			return;
		strokeDustbin.add(bitmap);
		show(strokeList.remove(strokeList.size() - 1));
		strokeButtons();
	}

	private void strokeForward() {
		if (strokeDustbin.isEmpty())
			return;
		strokeList.add(bitmap);
		show(strokeDustbin.remove(strokeDustbin.size() - 1));
		strokeButtons();
	}

	private void strokeButtons() {
		PhotoActivity photoActivity = photoActivity();
		if (photoActivity == null)
			return;
		if (strokeList.isEmpty())
			photoActivity.forbidBack1();
		else
			photoActivity.activeBack1();
		if (strokeDustbin.isEmpty())
			photoActivity.forbidForward1();
		else
			photoActivity.activeForward1();
	}

	/**
	 * Paints source's pixels along the segment, as wide as strokePaint's stroke.
	 */
	private void paintFrom(Bitmap source, Paint strokePaint, float x0, float y0, float x1, float y1) {
		Paint brush = new Paint(strokePaint);
		brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		brush.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(bitmap).drawLine(x0, y0, x1, y1, brush);
		invalidate();
	}

	// ---- eraser and recover ----

	public void setPaint(int width) {
		paint.setStrokeWidth(width);
		previewWidth = 0;
		invalidate();
	}

	public void changePaint(int width) {
		previewWidth = width;
		invalidate();
	}

	public void eraser(float x0, float y0, float x1, float y1) {
		new Canvas(bitmap).drawLine(x0, y0, x1, y1, paint);
		invalidate();
	}

	public void recover(float x0, float y0, float x1, float y1) {
		paintFrom(originBitmap, paint, x0, y0, x1, y1);
	}

	public void saveEraserHistoryBefore() {
		strokeBefore = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	public void saveEraserHistoryAfter() {
		saveStroke(strokeBefore);
	}

	public void saveRecoverHistoryBefore() {
		strokeBefore = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	public void saveRecoverHistoryAfter() {
		saveStroke(strokeBefore);
	}

	public void eraserBack() {
		strokeBack();
	}

	public void eraserForward() {
		strokeForward();
	}

	public void recoverBack() {
		strokeBack();
	}

	public void recoverForward() {
		strokeForward();
	}

	public void initEraser() {
		startTool();
	}

	public void confirmEraser() {
		commitTool();
	}

	public void resetEraser() {
		restoreTool();
	}

	public void initRecover() {
		startTool();
	}

	public void confirmRecover() {
		commitTool();
	}

	public void resetRecover() {
		restoreTool();
	}

	// ---- magic wand ----

	public void adjustTorValue(int value) {
		torlerance = value;
	}

	/**
	 * Removes the area around (x, y), reached through neighbouring pixels, whose colour channels
	 * each differ from the tapped pixel by at most torlerance.
	 */
	public void wand(float x, float y) {
		PhotoActivity photoActivity = photoActivity();
		if (photoActivity != null)
			photoActivity.hideWandHint();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h)
			return;
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int start = (int) y * w + (int) x;
		int seed = pixels[start];
		if (Color.alpha(seed) == 0)
			return;
		saveStroke(bitmap.copy(Bitmap.Config.ARGB_8888, true));
		// A pixel is cleared when it is queued, so each is queued once.
		int[] queue = new int[w * h];
		int count = 0;
		queue[count++] = start;
		pixels[start] = 0;
		while (count > 0) {
			int p = queue[--count];
			if (p % w > 0)
				count = take(pixels, p - 1, seed, queue, count);
			if (p % w < w - 1)
				count = take(pixels, p + 1, seed, queue, count);
			if (p >= w)
				count = take(pixels, p - w, seed, queue, count);
			if (p < w * (h - 1))
				count = take(pixels, p + w, seed, queue, count);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		invalidate();
	}

	private int take(int[] pixels, int p, int seed, int[] queue, int count) {
		int c = pixels[p];
		if (Color.alpha(c) != 0 && Math.abs(Color.red(c) - Color.red(seed)) <= torlerance
				&& Math.abs(Color.green(c) - Color.green(seed)) <= torlerance
				&& Math.abs(Color.blue(c) - Color.blue(seed)) <= torlerance) {
			pixels[p] = 0;
			queue[count++] = p;
		}
		return count;
	}

	public void wandBack() {
		strokeBack();
	}

	public void wandForward() {
		strokeForward();
	}

	public void initWand() {
		startTool();
	}

	public void confirmWand() {
		commitTool();
	}

	public void resetWand() {
		restoreTool();
	}

	// ---- mosaic and blur ----

	public void setBlurPaint(int width) {
		blurPaint.setStrokeWidth(width);
		previewWidth = 0;
		invalidate();
	}

	public void changeBlurPaint(int width) {
		previewWidth = width;
		invalidate();
	}

	public void setBlurFlag(boolean flag) {
		blurFlag = flag;
		if (!flag)
			blurSource = toolStart.bitmap;
	}

	public boolean getBlurFlag() {
		return blurFlag;
	}

	/**
	 * The layer shrunk by factor and stretched back: smooth (blur) or blocky (mosaic).
	 */
	private Bitmap coarse(int factor, boolean smooth) {
		Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
				Math.max(1, bitmap.getHeight() / factor), smooth);
		return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), smooth);
	}

	public void perpareToBlur() {
		effectBitmap = coarse(8, true);
	}

	public void perpareToMosaic() {
		effectBitmap = coarse(16, false);
	}

	public void switchBlur() {
		blurSource = effectBitmap;
	}

	public void blur(float x0, float y0, float x1, float y1) {
		paintFrom(blurSource, blurPaint, x0, y0, x1, y1);
	}

	public void mosaic(float x0, float y0, float x1, float y1) {
		paintFrom(blurSource, blurPaint, x0, y0, x1, y1);
	}

	public void initBlur() {
		startTool();
		perpareToBlur();
		switchBlur();
	}

	public void confirmBlur() {
		commitTool();
	}

	public void resetBlur() {
		restoreTool();
	}

	public void initMosaic() {
		startTool();
		perpareToMosaic();
		switchBlur();
	}

	public void confirmMosaic() {
		commitTool();
	}

	public void resetMosaic() {
		restoreTool();
	}

	// ---- contrast, brightness and hue (sliders 0..100) ----

	/**
	 * The sliders start in the middle, as the layer now is; they have no per-stroke undo.
	 */
	public void initSetting() {
		startTool();
		settingBase = bitmap;
		contrast = brightness = hue = 50;
		PhotoActivity photoActivity = photoActivity();
		if (photoActivity != null) {
			photoActivity.backButtonInvisible();
			photoActivity.seekBarContrast.setProgress(50);
			photoActivity.seekBarBrightness.setProgress(50);
			photoActivity.seekBarHue.setProgress(50);
		}
	}

	private ColorMatrix settingMatrix() {
		float c = contrast / 50f;
		float offset = 128 * (1 - c) + (brightness - 50) * 2.55f;
		ColorMatrix colorMatrix = new ColorMatrix(new float[] {
				c, 0, 0, 0, offset,
				0, c, 0, 0, offset,
				0, 0, c, 0, offset,
				0, 0, 0, 1, 0 });
		// Hue turns about the grey axis, keeping luminance.
		double angle = Math.toRadians((hue - 50) * 3.6);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		colorMatrix.postConcat(new ColorMatrix(new float[] {
				0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
				0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
				0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
				0, 0, 0, 1, 0 }));
		return colorMatrix;
	}

	/**
	 * While a slider moves, the layer as the tool found it is drawn through the colour filter;
	 * settingImage, on release, writes the result into new pixels.
	 */
	private void previewSetting() {
		if (bitmap != settingBase)
			show(settingBase);
		drawPaint.setColorFilter(new ColorMatrixColorFilter(settingMatrix()));
		invalidate();
	}

	public void setBitmapContrast(int progress) {
		contrast = progress;
		previewSetting();
	}

	public void setBitmapBrightness(int progress) {
		brightness = progress;
		previewSetting();
	}

	public void setBitmapHue(int progress) {
		hue = progress;
		previewSetting();
	}

	public void settingImage() {
		Bitmap result = Bitmap.createBitmap(settingBase.getWidth(), settingBase.getHeight(), Bitmap.Config.ARGB_8888);
		Paint filter = new Paint();
		filter.setColorFilter(new ColorMatrixColorFilter(settingMatrix()));
		new Canvas(result).drawBitmap(settingBase, 0, 0, filter);
		drawPaint.setColorFilter(null);
		show(result);
	}

	public void confirmSetting() {
		commitTool();
	}

	public void settingCancel() {
		restoreTool();
	}

	// ---- cut ----

	public void initCut() {
		startTool();
	}

	public void confirmCut() {
		commitTool();
	}

	public void resetCut() {
		restoreTool();
	}

	// ---- grab-cut: mask from GrabCut, white = background, grey = soft edge ----

	public void initGrabCut() {
		startTool();
	}

	/**
	 * The layer as the tool found it with the background taken out: removed pixels keep keep/255
	 * of their alpha, edge pixels in proportion.
	 */
	private Bitmap masked(Bitmap mask, int keep) {
		Bitmap source = toolStart.bitmap;
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		int[] maskPixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int removed = Color.red(maskPixels[i]) * (255 - keep) / 255;
			int alpha = Color.alpha(pixels[i]) * (255 - removed) / 255;
			pixels[i] = (alpha << 24) | (pixels[i] & 0xFFFFFF);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Preview for the grab-cut popup, always from the layer as the tool found it: the background
	 * stays faintly visible so that it can be brushed back.
	 */
	public void baseGrabCut(Bitmap mask) {
		show(masked(mask, 64));
	}

	/**
	 * The overlay reports a mask GrabCut computed successfully: the preview follows it.
	 */
	public void saveGrabCutHistory(Bitmap mask) {
		baseGrabCut(mask);
	}

	public void grabCut(Bitmap mask) {
		show(masked(mask, 0));
	}

	public void confirmGrabCut() {
		commitTool();
	}

	public void resetGrabCut() {
		restoreTool();
	}
}
