/*
 * Holds app-wide state that screens pass to each other, reached through the static instance set in
 * onCreate. onCreate also starts the image loader with defaults. Until a saved preference says the
 * device is registered, it also registers the device id on a background thread. Materials, image
 * paths and the my-image flag are reset as they are read, so a second read gets an empty list or
 * false. Layers, the save result and the scene lists stay until they are set again or cleaned.
 * Activities pushed here can be finished together by finishAllActivity.
 */
package com.belnelia.photoweaver.view.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.telephony.TelephonyManager;
import android.view.View;

import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.view.photo.PhotoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the screens' activity list and what they hand to the editor. Each
 * hand-off is read once, so coming back to the editor adds nothing again.
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before the application is created.
	 */
	private static MyApplication instance;

	/**
	 * Only finishAllActivity and cleanALLActivity empty this list; an activity stays listed until
	 * one of them runs.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

	// 单图层
	private String materialPath = null;
	private int type;
	private int mid;
	private Network.Remark remark = null;

	// 多图层
	public boolean multiMaterial = false;
	private List<Network.Material> materials = new ArrayList<Network.Material>();
	private List<String> myImagesPath = new ArrayList<String>();
	private boolean myImageFlag = false;

	// 拍照
	private boolean cameraFlag = false;
	/**
	 * Static, so getCameraFile can read it without the instance.
	 */
	private static String cameraFile = null;

	// 编辑页重建时保留的贴块
	private List<MyLayer> layers = new ArrayList<MyLayer>();
	private boolean exitFlag = false;

	// 合成结果
	private Bitmap saveResult = null;
	private List<Matrix> myMatrix = new ArrayList<Matrix>();
	private List<Bitmap> myBitmap = new ArrayList<Bitmap>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		final SharedPreferences preferences = getSharedPreferences("photoweaver", MODE_PRIVATE);
		// The flag is written only on success, so registration is tried again on each start until
		// one attempt succeeds.
		if (!preferences.getBoolean("APP_IS_REGISTERED", false)) {
			new Thread() {
				@Override
				public void run() {
					// The same id ReviewActivity sends as the feedback sender.
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (new Network(MyApplication.this).registerDevice(tm.getDeviceId()).success) {
						// apply writes the flag asynchronously, off this thread's path.
						preferences.edit().putBoolean("APP_IS_REGISTERED", true).apply();
					}
				}
			}.start();
		}
	}

	public void pushOneActivity(Activity activity) {
		activityList.add(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : activityList) {
			// An editor closed from here is abandoned, as by its own home item: its layers are not kept.
			if (activity instanceof PhotoActivity) ((PhotoActivity) activity).isExit = true;
			activity.finish();
		}
		// Cleared after the loop, so the list is not changed while it is iterated.
		activityList.clear();
	}

	// Forgets the activities without finishing them.
	public void cleanALLActivity() {
		activityList.clear();
	}

	public void setMaterialPath(String materialPath) {
		this.materialPath = materialPath;
	}

	public String getMaterialPath() {
		return materialPath;
	}

	public void clearMaterialPath() {
		materialPath = null;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public int getMid() {
		return mid;
	}

	public void setRemark(Network.Remark remark) {
		this.remark = remark;
	}

	public Network.Remark getRemark() {
		return remark;
	}

	// Ends the text hand-off: its material path goes with the remark, so the text is added once.
	public void cleanRemark() {
		remark = null;
		materialPath = null;
	}

	public void multiMatrial() {
		multiMaterial = true;
	}

	public void singleMatial() {
		multiMaterial = false;
	}

	public void setMaterials(List<Network.Material> materials) {
		this.materials = materials;
	}

	// Hands the list over once.
	public List<Network.Material> getMaterials() {
		List<Network.Material> list = materials;
		materials = new ArrayList<Network.Material>();
		return list;
	}

	public void setMyImagesPath(List<String> myImagesPath) {
		this.myImagesPath = myImagesPath;
	}

	// Hands the list over once.
	public List<String> getMyImagesPath() {
		List<String> list = myImagesPath;
		myImagesPath = new ArrayList<String>();
		return list;
	}

	public void setMyImageFlage() {
		myImageFlag = true;
	}

	// The flag is cleared when read.
	public boolean isMyImage() {
		boolean flag = myImageFlag;
		myImageFlag = false;
		return flag;
	}

	public void setCameraFlag(boolean cameraFlag) {
		this.cameraFlag = cameraFlag;
	}

	/**
	 * Unlike isMyImage, reading does not clear this flag; it stays set until setCameraFlag changes
	 * it.
	 */
	public boolean isCamera() {
		return cameraFlag;
	}

	public void setCameraFile(String cameraFile) {
		MyApplication.cameraFile = cameraFile;
	}

	public static String getCameraFile() {
		return cameraFile;
	}

	public void cleanCameraFile() {
		cameraFile = null;
	}

	public void saveLayers(List<MyLayer> layers) {
		// Stores the caller's list itself, so later changes the caller makes to it show up in
		// loadLayers.
		this.layers = layers;
	}

	public List<MyLayer> loadLayers() {
		return layers;
	}

	// Each saved layer's own view, in the order of loadLayers().
	public List<View> loadViews() {
		List<View> views = new ArrayList<View>();
		for (MyLayer layer : layers) {
			// Layers in MYLAYERVIEW mode give their layer view, and all others give their text
			// view.
			if (layer.viewMode == MyLayer.MYLAYERVIEW) {
				views.add(layer.getMyLayerView());
			} else {
				views.add(layer.getMyTextView());
			}
		}
		return views;
	}

	public void setExitFlag(boolean exitFlag) {
		this.exitFlag = exitFlag;
	}

	public boolean getExitFlag() {
		return exitFlag;
	}

	public void setSaveResult(Bitmap saveResult) {
		this.saveResult = saveResult;
	}

	public Bitmap getSaveResult() {
		return saveResult;
	}

	public boolean isSaveResultNone() {
		// A recycled bitmap counts as no result.
		return saveResult == null || saveResult.isRecycled();
	}

	public void recycleSaveResult() {
		if (saveResult != null) {
			// Recycles the bitmap before forgetting it, so its pixel memory is released and
			// isSaveResultNone then returns true.
			saveResult.recycle();
			saveResult = null;
		}
	}

	public void setMyMatrix(List<Matrix> myMatrix) {
		this.myMatrix = myMatrix;
	}

	public List<Matrix> getMyMatrix() {
		return myMatrix;
	}

	public void setMyBitmap(List<Bitmap> myBitmap) {
		this.myBitmap = myBitmap;
	}

	public List<Bitmap> getMyBitmap() {
		return myBitmap;
	}

	public void cleanAllMyScene() {
		// Fresh lists replace the old ones, and lists already handed out by getMyMatrix or
		// getMyBitmap keep their contents.
		myMatrix = new ArrayList<Matrix>();
		myBitmap = new ArrayList<Bitmap>();
	}
}
