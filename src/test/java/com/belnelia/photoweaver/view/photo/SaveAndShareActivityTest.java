package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.tool.NetworkTool;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/** The way from the editor's merge to a saved or shared picture, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndShareActivityTest {

	private AppServer server;
	private ActivityController<PhotoActivity> editor;
	private SaveAndShareActivity save;

	@Before
	public void setUp() throws Exception {
		server = AppServer.start(0, new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
		// Not the first time: the editor's lesson doesn't run.
		app.getSharedPreferences("photoweaver", Context.MODE_PRIVATE).edit().putBoolean("APP_IS_FIRST_MAKE", false).commit();
		// The editor as MainActivity opens it, then two photos: a wide red one under a tall blue one.
		editor = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("intent_flag", 1)).setup();
		idle();
		addPhoto(120, 80, Color.RED);
		addPhoto(40, 80, Color.BLUE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A photo of one colour, handed to the editor as AlbumActivity hands the one picked. */
	private void addPhoto(int width, int height, int color) throws Exception {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + color + ".png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MyApplication.getInstance().setMaterialPath(file.getPath());
		MyApplication.getInstance().setType(1);
		returnToEditor(null);
	}

	/** Back in the editor (a singleTask activity): a new intent if any, then it resumes. */
	private void returnToEditor(Intent intent) {
		editor.pause().stop();
		if (intent != null) {
			editor.newIntent(intent);
		}
		editor.restart().start().resume();
		// Coming back lays the window out again, which runs what resume left for the layout.
		editor.get().getWindow().getDecorView().requestLayout();
		idle();
	}

	private int layerCount() {
		return ((ListView) editor.get().findViewById(R.id.layer_listview)).getAdapter().getCount();
	}

	/** Merges, confirms the crop as it is offered and opens the save screen it starts. */
	private Intent merge() {
		editor.get().findViewById(R.id.photo_merge).performClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popupwindow_confirm).performClick();
		idle();
		Intent intent = shadowOf(editor.get()).getNextStartedActivity();
		save = Robolectric.buildActivity(SaveAndShareActivity.class, intent).setup().get();
		idle();
		return intent;
	}

	private Bitmap shown() {
		return ((MyLayerView) save.findViewById(R.id.save_sample)).getBitmap();
	}

	private void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	@Test
	public void mergeHandsTheVisibleLayersAndTheirSceneToTheSaveScreen() {
		assertEquals(2, layerCount());
		int height = editor.get().findViewById(R.id.photo_main).getHeight();
		int width = editor.get().getWindowManager().getDefaultDisplay().getWidth();
		Intent intent = merge();

		assertEquals(SaveAndShareActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("intent_flag", 0));
		assertEquals(height, intent.getIntExtra("photo_height", 0));
		// The whole canvas, its long side 840 and its shape kept.
		Bitmap result = MyApplication.getInstance().getSaveResult();
		assertEquals(840, result.getWidth());
		assertEquals(height * 840 / width, result.getHeight(), 1);
		// The red photo shows at the left, the blue one over it in the middle.
		int y = result.getHeight() / 2;
		assertEquals(Color.RED, result.getPixel(20, y));
		assertEquals(Color.BLUE, result.getPixel(420, y));
		assertEquals(Color.TRANSPARENT, result.getPixel(20, 10));
		// The scene: each layer's bitmap and matrix, the bottom one first.
		assertEquals(120, MyApplication.getInstance().getMyBitmap().get(0).getWidth());
		assertEquals(40, MyApplication.getInstance().getMyBitmap().get(1).getWidth());
		float[] values = new float[9];
		MyApplication.getInstance().getMyMatrix().get(0).getValues(values);
		assertEquals(width / 120f, values[Matrix.MSCALE_X], 1e-3);
		// The save screen shows it.
		assertTrue(shown().sameAs(result));
	}

	@Test
	public void aFilterChangesThePictureAndOriginGivesItBack() {
		merge();
		Bitmap result = shown();
		save.findViewById(R.id.book_tower_button).performClick();
		assertFalse(shown().sameAs(result));
		// The backdrop takes the picture's size and shape.
		assertEquals(result.getWidth(), shown().getWidth());
		assertEquals(Color.TRANSPARENT, shown().getPixel(20, 10));
		assertEquals(255, Color.alpha(shown().getPixel(20, result.getHeight() / 2)));
		save.findViewById(R.id.origin_image).performClick();
		assertTrue(shown().sameAs(result));
		// Sunrise on the red photo: the first backdrop (246, 210, 139) screens it, then the second
		// (242, 184, 128) overlays it.
		save.findViewById(R.id.hope_bright_button).performClick();
		assertEquals(Color.rgb(255, 230, 139), shown().getPixel(20, result.getHeight() / 2));
		save.findViewById(R.id.time_bridge_button).performClick();
		// Saved as a PNG, its clear margins stay clear.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		shown().compress(Bitmap.CompressFormat.PNG, 100, png);
		assertEquals(Color.TRANSPARENT, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getPixel(20, 10));
	}

	@Test
	public void saveToMineToTheAlbumAndShare() throws Exception {
		merge();
		save.findViewById(R.id.save_save_share).performClick();
		idle();
		clickText(save, "保存到我的");

		// The picture in the "mine" folder, its row and a row and a file per layer beside it.
		File mine = new File(FileManager.getImgDir("mine", save));
		String file = mine.listFiles((dir, name) -> name.matches("photoweaver_\\d+\\.png"))[0].getPath();
		assertEquals(840, BitmapFactory.decodeFile(file).getWidth());
		MyDB db = MyDB.getInstance(save);
		String[] key = { MyDB.sqliteEscape(file) };
		Cursor image = db.db.rawQuery("select * from myimage where src = ?", key);
		assertEquals(1, image.getCount());
		image.close();
		Cursor scene = db.db.rawQuery("select layerSrc, matrix1 from myscene where src = ?", key);
		assertEquals(2, scene.getCount());
		int[] widths = { 120, 40 };
		for (int i = 0; scene.moveToNext(); i++) {
			File layer = new File(MyDB.sqliteRegain(scene.getString(0)));
			assertEquals(mine, layer.getParentFile());
			assertEquals(widths[i], BitmapFactory.decodeFile(layer.getPath()).getWidth());
			float[] values = new float[9];
			MyApplication.getInstance().getMyMatrix().get(i).getValues(values);
			assertEquals(values[Matrix.MSCALE_X], scene.getFloat(1), 1e-3);
		}
		scene.close();

		save.findViewById(R.id.save_save_share).performClick();
		idle();
		clickText(save, "保存到相册");
		// A copy in the device's MediaStore, and the file scanned.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(save.getContentResolver()).getInsertStatements().get(0).getUri());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(mine, new File(scan.getData().getPath()).getParentFile());

		save.findViewById(R.id.save_save_share).performClick();
		idle();
		clickText(save, "分享到网络");
		AlertDialog share = null;
		for (int i = 0; i < 500 && share == null; i++) {
			Thread.sleep(10);
			idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && "制图工坊".equals(shadowOf(latest).getTitle())) {
				share = latest;
			}
		}
		// The share says the url the server answered, where the server keeps the picture.
		ArrayList<View> text = new ArrayList<View>();
		share.getWindow().getDecorView().findViewsWithText(text, server.url() + "/share/", View.FIND_VIEWS_WITH_TEXT);
		String said = ((TextView) text.get(0)).getText().toString();
		InputStream stored = new URL(said.substring(said.indexOf(server.url()))).openStream();
		byte[] uploaded = stored.readAllBytes();
		stored.close();
		assertArrayEquals(Files.readAllBytes(new File(file).toPath()), uploaded);

		// Used from the store's "mine" page, it brings its two layers back into the editor.
		MyApplication.getInstance().setMyImagesPath(new ArrayList<String>(Arrays.asList(file)));
		MyApplication.getInstance().multiMatrial();
		MyApplication.getInstance().setMyImageFlage();
		returnToEditor(null);
		assertEquals(4, layerCount());
	}

	@Test
	public void backToEditKeepsTheEditorAndAbandonClosesAllAfterConfirming() {
		merge();
		save.findViewById(R.id.save_back_edit).performClick();
		Intent back = shadowOf(save).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(save.isFinishing());
		returnToEditor(back);
		assertFalse(editor.get().isFinishing());
		assertEquals(2, layerCount());

		merge();
		// The mistake: abandon, then thought better of.
		save.findViewById(R.id.save_return_main).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(save.isFinishing());
		save.findViewById(R.id.save_return_main).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(save.isFinishing());
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
		// The next session from the launcher starts empty.
		editor = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("intent_flag", 1)).setup();
		returnToEditor(null);
		assertEquals(0, layerCount());
	}
}
