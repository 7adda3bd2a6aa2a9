/*
 * Keeps one shared android.hardware.Camera for CameraActivity. doOpenCamera opens a camera by id
 * and tells the activity, and doStartPreview sends frames to a SurfaceTexture in portrait.
 * doTakePicture captures a JPEG; the picture callback keeps the bytes and hands a decoded Bitmap
 * to the activity on its UI thread. photoSave writes the kept bytes to a file, and doStopCamera
 * releases the device. The open camera, the preview flag, the context from the last doStartPreview
 * and the last picture are state shared between these calls, so photoSave writes whatever the most
 * recent capture left.
 */
package com.belnelia.photoweaver.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.photo.CameraActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The one camera of the app: CameraActivity opens, previews, shoots and saves through it.
 */
public class CameraInterface {

	public interface CamOpenOverCallback {
		public void cameraHasOpened();
	}

	/**
	 * The single instance, created on first use inside getInstance under the class lock.
	 */
	private static CameraInterface mCameraInterface;

	private Camera mCamera;
	private int cameraID = 0;
	private boolean isPreviewing = false;
	/**
	 * Long side over short side of the preview size; it stays -1 until a preview has started and
	 * is returned unchanged when no camera is open.
	 */
	private float previewRate = -1f;
	private Context context;
	private CameraActivity cameraActivity;
	// 拍到的JPEG数据
	private byte[] pictureData;

	private CameraInterface() {
	}

	public static synchronized CameraInterface getInstance() {
		if (mCameraInterface == null) {
			mCameraInterface = new CameraInterface();
		}
		return mCameraInterface;
	}

	// 打开摄像头, 0后置 1前置
	public void doOpenCamera(CamOpenOverCallback callback, int id) {
		mCamera = Camera.open(id);
		cameraID = id;
		// The callback is cast to CameraActivity, so only that activity can open the camera; the
		// picture callback later posts its result to this reference.
		cameraActivity = (CameraActivity) callback;
		callback.cameraHasOpened();
	}

	/**
	 * Starts the preview in portrait into surface and returns the preview's long side over its
	 * short side. Called again by CameraTextureView once its texture exists.
	 */
	public float doStartPreview(SurfaceTexture surface, Context context) {
		this.context = context;
		if (mCamera == null) {
			return previewRate;
		}
		// A running preview is stopped before the texture is switched, so calling this again while
		// previewing is allowed.
		if (isPreviewing) {
			mCamera.stopPreview();
		}
		try {
			mCamera.setPreviewTexture(surface);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Turning the display 90 degrees shows the sensor's landscape frames upright in portrait;
		// the preview size reported below stays in sensor orientation.
		mCamera.setDisplayOrientation(90);
		mCamera.startPreview();
		isPreviewing = true;
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		// Example: a 1280x720 preview gives 1280 / 720 ≈ 1.78, the same whichever of width and
		// height is larger.
		previewRate = (float) Math.max(size.width, size.height) / Math.min(size.width, size.height);
		return previewRate;
	}

	// 拍照, 拍好后CameraActivity进入预览状态
	public void doTakePicture() {
		// Capturing needs a running preview and an open camera; otherwise the call does nothing.
		if (isPreviewing && mCamera != null) {
			mCamera.takePicture(null, null, jpegPictureCallback);
		}
	}

	private Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The camera stops its preview after a picture; cameraResume starts it again.
			isPreviewing = false;
			// Kept for photoSave, which writes these JPEG bytes rather than the decoded bitmap.
			pictureData = data;
			final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			final CameraActivity activity = cameraActivity;
			// The view is changed through runOnUiThread so that it happens on the activity's UI
			// thread, whatever thread delivers the picture.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setPhotoPreview(bitmap);
				}
			});
		}
	};

	// 重新开始预览
	public void cameraResume() {
		if (mCamera != null) {
			mCamera.startPreview();
			isPreviewing = true;
		}
	}

	// 保存照片, 返回文件的绝对路径
	public String photoSave() {
		String path = FileManager.getImgDir("camera", context) + "photoweaver_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(pictureData);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is returned whether or not the write succeeded; an IOException is only printed.
		return path;
	}

	// 释放摄像头, 可重复调用
	public void doStopCamera() {
		// The null check lets this be called repeatedly; the preview flag is cleared even when no
		// camera was open.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		isPreviewing = false;
	}

	public int getCameraID() {
		return cameraID;
	}
}
