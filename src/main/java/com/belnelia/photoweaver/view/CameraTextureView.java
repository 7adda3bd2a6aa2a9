package com.belnelia.photoweaver.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.belnelia.photoweaver.model.CameraInterface;

/**
 * The camera preview of activity_camera. It keeps its SurfaceTexture for _getSurfaceTexture(); when
 * the texture comes after the preview has started, it hands it to the camera.
 */
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private SurfaceTexture mSurface;

	public CameraTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public SurfaceTexture _getSurfaceTexture() {
		return mSurface;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mSurface = surface;
		CameraInterface.getInstance().doStartPreview(surface, getContext());
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mSurface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
