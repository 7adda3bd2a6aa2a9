package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.tool.Util;
import com.belnelia.photoweaver.view.MyLayerView;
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

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityToolsTest {

	private PhotoActivity photo;
	private TouchImageView photoMain;

	@Before
	public void open() throws Exception {
		Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "layer.png");
		FileOutputStream out = new FileOutputStream(file);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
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
	}

	private MyLayerView layer() {
		return (MyLayerView) photoMain.getChildAt(photoMain.getChildCount() - 1);
	}

	@Test
	public void probe() {
		System.out.println("children " + photoMain.getChildCount() + " size " + photoMain.getWidth() + "x" + photoMain.getHeight());
		for (int i = 0; i < photoMain.getChildCount(); i++) System.out.println(photoMain.getChildAt(i));
		System.out.println(layer().getMatrix() + " " + layer().getBitmap().getWidth());
	}
}
