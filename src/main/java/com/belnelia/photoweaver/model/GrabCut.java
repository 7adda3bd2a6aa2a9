/*
 * Segments a bitmap into foreground and background with OpenCV grabCut, which runs on a copy
 * shrunk to a quarter of each side. Callers seed the quarter-size label mask in one of two ways:
 * with a rectangle via grabCutImageWithRect, or with strokes via updateMaskFromPointToPoint, which
 * divides full-image coordinates by four. Strokes change labels and refresh the preview without
 * running grabCut; grabImageWithMaskaddAction runs it, and grabCut rewrites the labels. Each
 * refresh scales the foreground labels back to full size, then blurs and inverts them into
 * maskImage, so foreground shows black and background white.
 */
package com.belnelia.photoweaver.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class GrabCut {
	private Canvas canvas;
	/**
	 * Label that strokes paint into imageMask; with OpenCV's constants, 0 is GC_BGD and 1 is
	 * GC_FGD. Because it starts at -1, the first changeGrabMode yields 0, which is background.
	 */
	private int grabMode = 0;
	/**
	 * Quarter-size single-channel grabCut label mask, created full of 0 (GC_BGD). It must keep the
	 * size of the downsampled image passed to grabCut.
	 */
	private org.opencv.core.Mat imageMask = null;
	private org.opencv.core.Mat cvImage = null;
	private org.opencv.core.Point lastLoaction = null;
	private org.opencv.core.Point currentLoaction = null;
	private org.opencv.core.Mat resultMask = null;
	private org.opencv.core.Mat inverseMask = null;
	private org.opencv.core.Rect imagRect = null;
	public Bitmap maskImage = null;
	private Bitmap bitmap = null;
	/**
	 * Blurred full-size foreground mask from the last refresh, 255 where foreground; a new Mat
	 * replaces it each time.
	 */
	public org.opencv.core.Mat resultForShow = null;

	// 保存grabcut前的mask
	private org.opencv.core.Mat previousMat = null;
	private org.opencv.core.Mat currentMat = null;
	// 降采样因子
	private int DOWN_SCALE_FACTOR = 2;
	// 笔划大小
	private int strokeSize = 0;

	private int imageWidth = 0;
	private int imageHeight = 0;

	public GrabCut(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.strokeSize = 20;
		this.grabMode = -1;
		resultMask = new org.opencv.core.Mat();
		inverseMask = new org.opencv.core.Mat();
		maskImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.RGB_565);
		// 初始化Mat图片跟图片掩码
		cvImage = new org.opencv.core.Mat();
		org.opencv.android.Utils.bitmapToMat(bitmap, cvImage);
		// grabCut accepts only 8-bit three-channel images, so the alpha channel that bitmapToMat
		// produces is dropped here.
		Imgproc.cvtColor(cvImage, cvImage, Imgproc.COLOR_BGRA2BGR);
		// Integer division makes cols / 4 equal (cols / 2) / 2, which is the size the two pyrDown
		// calls produce: 1001 columns give 500, then 250, and 1001 / 4 is also 250.
		imageMask = new org.opencv.core.Mat(cvImage.rows() / 4,
				cvImage.cols() / 4, CvType.CV_8UC1, new Scalar(0.0));
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		imagRect = new org.opencv.core.Rect(0, 0, imageWidth, imageHeight);
	}

	/**
	 * 改变grabcut模式，前景模式->后景模式->前景模式->...->
	 */
	public void changeGrabMode() {
		// Any value but 0, including the initial -1, becomes 0, so the sequence runs -1, 0, 1, 0.
		if (this.grabMode == 0) {
			this.grabMode = 1;
		} else {
			this.grabMode = 0;
		}
	}

	public void setGrabMode(int grabMode) {
		this.grabMode = grabMode;
	}

	public int getGrabMode() {
		return this.grabMode;
	}

	/**
	 * 将框选的范围设置为前景，然后执行grabcut算法，并更新图片
	 */
	public void grabCutImageWithRect(android.graphics.Rect pathCutImageBounds) {
		Rect smallclip = new Rect(pathCutImageBounds.left,
				pathCutImageBounds.top, pathCutImageBounds.width(),
				pathCutImageBounds.height());

		// 设置新的框选前景
		org.opencv.core.Rect rect = new org.opencv.core.Rect();
		// Bounds are scaled to mask coordinates by integer division: left 100, top 40 and width
		// 403 give x 25, y 10 and width 100.
		rect.x = pathCutImageBounds.left / 4;
		rect.y = pathCutImageBounds.top / 4;
		rect.width = pathCutImageBounds.width() / 4;
		rect.height = pathCutImageBounds.height() / 4;
		org.opencv.core.Point point1 = new org.opencv.core.Point(rect.x, rect.y);
		org.opencv.core.Point point2 = new org.opencv.core.Point(rect.x
				+ rect.width, rect.y + rect.height);
		// The rectangle is filled. Only the pixels inside become probable foreground;
		// strokes drawn earlier outside it are kept.
		Imgproc.rectangle(imageMask, point1, point2, new Scalar(
				Imgproc.GC_PR_FGD), Core.FILLED, Imgproc.LINE_8, 0);

		previousMat = imageMask.clone(); // 记录grabcut前的mask
		grabImageWithMaskaddAction(false);
	}

	public void grabImageWithMaskaddAction(boolean needUndoAction) {
		currentMat = imageMask.clone(); // 记录grabcut前的mask
		// 把imageMask左上角的一小块置为GC_PR_FGD
		org.opencv.core.Rect corner = new org.opencv.core.Rect(0, 0, 3, 3);
		org.opencv.core.Point point1 = new org.opencv.core.Point(corner.x, corner.y);
		org.opencv.core.Point point2 = new org.opencv.core.Point(corner.x
				+ corner.width, corner.y + corner.height);
		Imgproc.rectangle(imageMask, point1, point2, new Scalar(
				Imgproc.GC_PR_FGD), Core.FILLED, Imgproc.LINE_8, 0);
		// 开始grabcut操作
		org.opencv.core.Mat bgModel = new org.opencv.core.Mat(); // 背景部分的内部状态变量，大小为1*65(固定)
		org.opencv.core.Mat fgModel = new org.opencv.core.Mat(); // 前景部分的内部状态变量，大小为1*65(固定)
		org.opencv.core.Mat halfImage = new org.opencv.core.Mat();
		org.opencv.core.Mat quarterImage = new org.opencv.core.Mat();

		// 图片缩小4倍，与mask大小一致后再grabcut
		Imgproc.pyrDown(cvImage, halfImage, new org.opencv.core.Size(
				cvImage.cols() / DOWN_SCALE_FACTOR, cvImage.rows()
						/ DOWN_SCALE_FACTOR));
		// Applying DOWN_SCALE_FACTOR twice gives the factor 4 that the mask size, the rectangle
		// scaling and the 0.25 stroke ratio hard-code. Changing it alone breaks the size match
		// with imageMask.
		Imgproc.pyrDown(halfImage, quarterImage, new org.opencv.core.Size(
				halfImage.cols() / DOWN_SCALE_FACTOR, halfImage.rows()
						/ DOWN_SCALE_FACTOR));
		// With GC_INIT_WITH_MASK the empty Rect is ignored and both models are fitted from
		// imageMask. The models are new on each call, so the single iteration starts fresh every
		// time.
		Imgproc.grabCut(quarterImage, imageMask, new org.opencv.core.Rect(),
				bgModel, fgModel, 1, Imgproc.GC_INIT_WITH_MASK);

		// 更新maskImage图
		updateMaskImage();
	}

	/**
	 * 更新最终结果图
	 */
	private void updateMaskImage() {
		org.opencv.core.Mat result_fgdmask = new org.opencv.core.Mat();
		org.opencv.core.Mat result_prfgdmask = new org.opencv.core.Mat();
		org.opencv.core.Mat mask = new org.opencv.core.Mat();
		org.opencv.core.Mat mask_big = new org.opencv.core.Mat();
		resultForShow = new org.opencv.core.Mat();
		// 取出mask中值等于GC_FGD和GC_PR_FGD的部分
		Core.compare(imageMask, new Scalar(Imgproc.GC_FGD),
				result_fgdmask, Core.CMP_EQ);
		Core.compare(imageMask, new Scalar(Imgproc.GC_PR_FGD),
				result_prfgdmask, Core.CMP_EQ);
		// compare yields 255 where equal and 0 elsewhere, so mask is 255 on definite or probable
		// foreground.
		Core.bitwise_or(result_fgdmask, result_prfgdmask, mask);
		// 图片放大4倍
		// Back to the sizes the two pyrDown steps started from, so a side need not be a multiple of 4.
		Imgproc.pyrUp(mask, mask_big, new org.opencv.core.Size(imageWidth
				/ DOWN_SCALE_FACTOR, imageHeight / DOWN_SCALE_FACTOR));
		Imgproc.pyrUp(mask_big, resultMask, new org.opencv.core.Size(imageWidth,
				imageHeight));
		Imgproc.GaussianBlur(resultMask, resultForShow, new org.opencv.core.Size(
				3, 3), 0);
		// 由于获取的是前景的Mask,但需要获取背景的Mask,所以要求取反
		Core.bitwise_not(resultForShow, inverseMask);
		// 将mat类型的转化成Bitmap
		org.opencv.android.Utils.matToBitmap(inverseMask, maskImage);
		result_fgdmask.release();
		result_prfgdmask.release();
		mask.release();
		mask_big.release();
	}

	// 挡布图
	private void getCurtainImage() {
		Bitmap curtainImage = null;
		// 返回轮廓图
		org.opencv.android.Utils.matToBitmap(inverseMask, curtainImage);
		maskedImageByApplyingMask(curtainImage);
	}

	/**
	 * 将当前操作中的点连接起来更新mask
	 */
	public void updateMaskFromPointToPoint(android.graphics.Point fromPoint,
			android.graphics.Point toPoint) {
		// Maps full-image points onto the quarter-size mask: (400, 200) becomes (100, 50).
		float ratio = 0.25f;
		org.opencv.core.Point cvFrom = new org.opencv.core.Point(fromPoint.x
				* ratio, fromPoint.y * ratio);
		org.opencv.core.Point cvTo = new org.opencv.core.Point(
				toPoint.x * ratio, toPoint.y * ratio);
		// A thickness of 20 divided by 4 is 5 mask pixels, which is about 20 pixels once scaled
		// back up.
		drawLine(imageMask, cvFrom, cvTo, grabMode, strokeSize, 4);
	}

	/**
	 * 画线
	 * 
	 * @param img
	 *            mask
	 * @param p1
	 *            上一点
	 * @param p2
	 *            当前点
	 * @param color
	 *            要绘制的颜色
	 * @param thickness
	 *            粗度
	 * @param scale
	 *            粗度的缩小倍数
	 */
	private void drawLine(org.opencv.core.Mat img, org.opencv.core.Point p1,
			org.opencv.core.Point p2, int color, int thickness, int scale) {
		// Paints the label straight into the given mask and then refreshes the preview. Every
		// stroke segment therefore costs an upscale, a blur and a bitmap copy, but no grabCut run.
		int lineType = Imgproc.LINE_4;
		// 画线
		Imgproc.line(img, p1, p2, new Scalar(color),
				thickness / scale, lineType, 0);
		// 更新结果图
		updateMaskImage();
	}

	/**
	 * Draws the original photo over the full image rectangle, then draws a copy of the given
	 * bitmap on top with the same bounds, and returns the copy.
	 */
	private Bitmap maskedImageByApplyingMask(Bitmap resultImage) {
		resultImage = Bitmap.createBitmap(resultImage);

		// 画原图
		android.graphics.Rect rect = new android.graphics.Rect(0, 0, imageWidth, imageHeight);
		RectF rectF = new RectF(rect);
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, null, rectF, paint);

		// 画遮罩
		canvas.drawBitmap(resultImage, null, rectF, paint);
		return resultImage;
	}
}
