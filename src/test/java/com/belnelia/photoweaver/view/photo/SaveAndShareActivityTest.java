package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.PopupWindow;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareActivityTest {

	private ActivityController<PhotoActivity> editor;

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A photo of one colour, handed to the editor the way AlbumActivity hands a picked one. */
	private void addPhoto(int width, int height, int color) throws Exception {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + color + ".png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MyApplication.getInstance().setMaterialPath(file.getPath());
		MyApplication.getInstance().setType(1);
		editor.pause().stop().restart().start().resume();
		editor.get().findViewById(R.id.photo_main).requestLayout();
		idle();
	}

	/** The editor as MainActivity opens it, with two photos, merged and its crop confirmed. */
	private Intent mergeTwoPhotos() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", Context.MODE_PRIVATE).edit()
				.putBoolean("APP_IS_FIRST_MAKE", false).commit();
		editor = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("intent_flag", 1)).setup();
		idle();
		addPhoto(120, 80, Color.RED);
		addPhoto(60, 60, Color.BLUE);
		System.out.println("layers " + ((android.widget.ListView) editor.get().findViewById(R.id.layer_listview)).getAdapter().getCount() + " photoMain " + ((android.view.ViewGroup) editor.get().findViewById(R.id.photo_main)).getChildCount()+ " h " + editor.get().findViewById(R.id.photo_main).getHeight());
		editor.get().findViewById(R.id.photo_merge).performClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popupwindow_confirm).performClick();
		idle();
		return shadowOf(editor.get()).getNextStartedActivity();
	}

	@Test
	public void mergeHandsTheVisibleLayersToTheSaveScreen() throws Exception {
		Intent intent = mergeTwoPhotos();
		assertEquals(SaveAndShareActivity.class.getName(), intent.getComponent().getClassName());
		Bitmap result = MyApplication.getInstance().getSaveResult();
		System.out.println(result.getWidth() + "x" + result.getHeight());
		assertEquals(2, MyApplication.getInstance().getMyBitmap().size());
	}
}
