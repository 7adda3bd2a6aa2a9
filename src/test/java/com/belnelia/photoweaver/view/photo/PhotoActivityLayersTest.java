package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityLayersTest {

	private ActivityController<PhotoActivity> controller;
	private PhotoActivity photo;
	private TouchImageView photoMain;

	private String png(String name, int w, int h, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private void open(boolean first) {
		RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0).edit()
				.putBoolean("APP_IS_FIRST_MAKE", first).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("intent_flag", 1);
		controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
		photo = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		photoMain = (TouchImageView) photo.findViewById(R.id.photo_main);
	}

	/** Comes back to the editor as the other screens do: a new intent to the single instance, then resume. */
	private void back() {
		controller.pause().stop();
		controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)).restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after resume " + photo.layerList.size()+" "+photo.getWindow().getDecorView().isLayoutRequested());
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after visible " + photo.layerList.size());
		photoMain.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after requestLayout " + photo.layerList.size());
	}

	@Test
	public void probe() throws Exception {
		open(false);
		System.out.println("size " + photoMain.getWidth() + "x" + photoMain.getHeight() + " layers " + photo.layerList.size());
		MyApplication.getInstance().setMaterialPath(png("a.png", 100, 60, Color.RED));
		MyApplication.getInstance().setType(1);
		MyApplication.getInstance().singleMatial();
		back();
		System.out.println("layers " + photo.layerList.size() + " children " + photoMain.getChildCount());
		photo.findViewById(R.id.menudrawer_text).performClick();
		System.out.println("layers " + photo.layerList.size() + " children " + photoMain.getChildCount());
	}
}
