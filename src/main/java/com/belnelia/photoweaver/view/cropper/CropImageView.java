package com.belnelia.photoweaver.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnelia.photoweaver.R;

/**
 * Shows a bitmap under a crop rectangle (CropOverlayView). The bitmap is placed by a layer matrix
 * given to imageChange, or fitted into the view when none is given.
 */
public class CropImageView extends FrameLayout {

	private ImageView imageView;
	private CropOverlayView cropOverlayView;
	private Bitmap bitmap;
	// 图层矩阵，为null时图片居中适配
	private Matrix layerMatrix = null;
	private Matrix imageMatrix = new Matrix();

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
		imageView = (ImageView) findViewById(R.id.ImageView_image);
		cropOverlayView = (CropOverlayView) findViewById(R.id.CropOverlayView);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		layerMatrix = null;
		imageView.setImageBitmap(bitmap);
		placeImage();
	}

	public void imageChange(Matrix matrix) {
		layerMatrix = new Matrix(matrix);
		placeImage();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			placeImage();
		}
	}

	/**
	 * Shows the bitmap with the layer matrix or the fitting one, and tells the overlay where it
	 * lies.
	 */
	private void placeImage() {
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (layerMatrix != null) {
			imageMatrix.set(layerMatrix);
		} else {
			imageMatrix.setRectToRect(bitmapRect, new RectF(0, 0, getWidth(), getHeight()),
					Matrix.ScaleToFit.CENTER);
		}
		imageView.setImageMatrix(imageMatrix);
		imageMatrix.mapRect(bitmapRect);
		cropOverlayView.setBitmapRect(bitmapRect);
	}

	public CropOverlayView getCropOverlayView() {
		return cropOverlayView;
	}

	/**
	 * The crop rectangle in view pixels, measured from the bitmap's top-left corner.
	 */
	public RectF getActualCropRect() {
		RectF rect = new RectF(cropOverlayView.cropRect);
		rect.offset(-cropOverlayView.bitmapRect.left, -cropOverlayView.bitmapRect.top);
		return rect;
	}

	public Bitmap getCroppedImage() {
		Rect rect = getCropRectInBitmap();
		return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
	}

	/**
	 * The top-left corner of the crop in bitmap pixels.
	 */
	public Point getCutXY() {
		Rect rect = getCropRectInBitmap();
		return new Point(rect.left, rect.top);
	}

	private Rect getCropRectInBitmap() {
		Matrix inverse = new Matrix();
		imageMatrix.invert(inverse);
		RectF rectF = new RectF(cropOverlayView.cropRect);
		inverse.mapRect(rectF);
		Rect rect = new Rect();
		rectF.round(rect);
		rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return rect;
	}
}
