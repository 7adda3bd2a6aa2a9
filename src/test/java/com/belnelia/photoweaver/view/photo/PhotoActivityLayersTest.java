/*
 * Exercises PhotoActivity, the layer editor, through its real entry points. open() starts it from
 * MainActivity's start button with the first-run flag set as asked. handOff() and back() imitate
 * another screen leaving a material path, type and id on the MyApplication singleton, then bring
 * the same editor instance back with a new intent. The tests read layerList, MyDB and the view
 * tree to check layer limits, scene and bubble loading, text layers, drawer ordering, touch
 * transforms, survival across recreation and the first-run lesson. State flows through shared
 * singletons, so cleanStart creates the tables and each test sets the preferences it needs before
 * opening.
 */
package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.HorizontalListView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.main.MainActivity;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityLayersTest {

	private MyApplication app;
	private MyDB db;
	private String theme;
	/**
	 * Kept so back() and recreate() drive the lifecycle of the same activity; photo and layers are
	 * refreshed from it after each step.
	 */
	private ActivityController<PhotoActivity> controller;
	private PhotoActivity photo;
	/**
	 * The activity's own list, re-read after every return or rebuild so assertions never look at a
	 * stale one.
	 */
	private List<MyLayer> layers;

	@Before
	public void cleanStart() {
		app = MyApplication.getInstance();
		db = MyDB.getInstance(app);
		// The tables must exist before any screen opens, so both the tests' inserts and the
		// editor's queries have somewhere to go.
		db.createTables();
		// File names are appended to this path directly, so it is expected to end with a
		// separator; files written here are found again through FileManager.getImgPath with
		// "theme".
		theme = FileManager.getImgDir("theme", app);
	}

	/** Opens the editor as the launcher's start entry does. */
	private void open(boolean firstRun) {
		// commit writes synchronously, so the flag is stored before MainActivity and the editor
		// start.
		app.getSharedPreferences("photoweaver", 0).edit().putBoolean("APP_IS_FIRST_MAKE", firstRun).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_start).performClick();
		// The editor is built from the very intent MainActivity queued, so it gets the same extras
		// the app would pass.
		controller = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		shown();
	}

	private void shown() {
		photo = controller.get();
		idle();
		layers = photo.layerList;
	}

	/** Another screen hands its result over through MyApplication and brings the single editor back. */
	private void back() {
		// Plays out a return to an existing single-instance activity: pause and stop as another
		// screen covers it, newIntent for the relaunch, then restart and resume, where the
		// hand-off stored on MyApplication is expected to be taken up.
		controller.pause().stop().newIntent(new Intent(app, PhotoActivity.class)).restart().resume();
		photo.findViewById(R.id.photo_main).requestLayout();	// the window lays itself out again as it shows
		idle();
		layers = photo.layerList;
	}

	private void handOff(String path, int type, int mid) {
		app.setMaterialPath(path);
		app.setType(type);
		app.setMid(mid);
		// All three values must be on the singleton before back() resumes the editor.
		app.singleMatial();
		back();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A picture file: one colour, or a left and a right half. */
	private static String png(String path, int width, int height, int left, int right) throws Exception {
		// Fills the whole bitmap with left, then repaints columns from width/2 onward with right;
		// for width 40 that is columns 20 to 39, and the same colour twice gives a single-colour
		// picture.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(left);
		for (int x = width / 2; x < width; x++)
			for (int y = 0; y < height; y++)
				bitmap.setPixel(x, y, right);
		FileOutputStream out = new FileOutputStream(path);
		// The extension picks the format: a .jpg path is saved as JPEG at quality 100, anything
		// else as PNG, so callers choose lossy or exact pixels by the name alone.
		bitmap.compress(path.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}

	private void tap(int id) {
		View view = photo.findViewById(id);
		// Fails with the view's resource name if the view would ignore a tap, so a disabled
		// control shows up as a clear failure rather than a click that silently does nothing.
		assertTrue(photo.getResources().getResourceEntryName(id) + " takes taps", view.isClickable() && view.isEnabled());
		view.performClick();
		idle();
	}

	private View popup(int id) {
		// Only the most recently shown popup window is searched, so a view of an earlier popup is
		// not found here.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private void typeText(String text) {
		tap(R.id.photo_text_text);
		((EditText) popup(R.id.text_popup_input)).setText(text);
		popup(R.id.text_popup_confirm).performClick();
	}

	private void typeAndCancel(String text) {
		tap(R.id.photo_text_text);
		((EditText) popup(R.id.text_popup_input)).setText(text);
		popup(R.id.text_popup_cancel).performClick();
	}

	private void confirmDialog() {
		// Clicks the latest dialog's positive button, then idles so whatever the confirmation
		// posts has run before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A finger (or two) on the window, at points in view's own coordinates. */
	private void touch(View view, int action, float... xy) {
		// Points are given relative to view and shifted by its position in the window, because the
		// event goes to the decor view, which works in window coordinates.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// xy holds x,y pairs, one per finger; for example four values make a two-pointer event
		// with pointer ids 0 and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i] + at[0];
			coords[i].y = xy[2 * i + 1] + at[1];
		}
		long now = SystemClock.uptimeMillis();
		photo.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Scans every pixel and returns on the first exact ARGB match, which tells whether a colour
	 * was drawn anywhere in the layer.
	 */
	private static boolean holds(Bitmap bitmap, int color) {
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == color)
					return true;
		return false;
	}

	private static float[] values(Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		return v;
	}

	private static void assertMatrix(Matrix expected, Matrix actual) {
		float[] e = values(expected), a = values(actual);
		// All nine entries are compared within 0.01, enough for float rounding from postScale and
		// postRotate, and a failure prints the actual matrix.
		for (int i = 0; i < 9; i++)
			assertEquals(actual.toString(), e[i], a[i], 0.01f);
	}

	@Test
	public void photosAndStoreMaterialsBecomeLayersUpToSixImages() throws Exception {
		open(false);
		tap(R.id.menudrawer_add);
		tap(R.id.menudrawer_photo);
		assertEquals(CameraActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		app.setCameraFlag(true);	// as CameraActivity hands its picture over
		// A 40x30 picture, blue on the left and red on the right, saved as JPEG; the checks below
		// allow for JPEG noise with the 240 and 16 thresholds.
		app.setCameraFile(png(app.getFilesDir() + "/camera.jpg", 40, 30, Color.BLUE, Color.RED));
		back();
		assertEquals(1, layers.size());
		Bitmap camera = layers.get(0).bitmap;	// turned a quarter right: 30x40, widened to a multiple of 4
		// Turned a quarter, 40x30 becomes 30x40 and the width of 30 is widened to 32; the blue
		// left half ends at the top, probed at y=5, and the red half at the bottom, probed at
		// y=35.
		assertEquals(32, camera.getWidth());
		assertEquals(40, camera.getHeight());
		assertTrue(Color.blue(camera.getPixel(16, 5)) > 240 && Color.red(camera.getPixel(16, 5)) < 16);
		assertTrue(Color.red(camera.getPixel(16, 35)) > 240 && Color.blue(camera.getPixel(16, 35)) < 16);

		tap(R.id.menudrawer_album);
		assertEquals(AlbumActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		handOff(png(app.getFilesDir() + "/album.png", 100, 60, Color.RED, Color.RED), 1, 0);
		assertEquals(2, layers.size());
		assertEquals(Color.RED, layers.get(0).bitmap.getPixel(50, 30));
		// The newest layer sits at index 0 and becomes the active one.
		assertTrue(layers.get(0).active && !layers.get(1).active);
		float[] fit = values(layers.get(0).getMatrix());	// as wide as the editor, in its middle
		int width = photo.findViewById(R.id.photo_main).getWidth(), height = photo.findViewById(R.id.photo_main).getHeight();
		// For example, an editor 400 px wide gives scale 4 for the 100 px picture, and its 60 px
		// height, scaled to 240, is centred vertically with the offset truncated to an int.
		assertEquals(width / 100f, fit[Matrix.MSCALE_X], 0.001f);
		assertEquals((int) ((height - 60 * fit[Matrix.MSCALE_Y]) / 2), fit[Matrix.MTRANS_Y], 0.01f);
		String broken = app.getFilesDir() + "/broken.png";	// no picture: the album's and a sticker's hand-off add nothing
		// An empty file that no image decoder can read.
		new FileOutputStream(broken).close();
		handOff(broken, 1, 0);
		handOff(broken, 5, 0);
		assertEquals(2, layers.size());
		// The child count staying at two shows that no view was added for the failed hand-offs
		// either.
		assertEquals(2, ((ViewGroup) photo.findViewById(R.id.photo_main)).getChildCount());

		tap(R.id.menudrawer_method);
		Intent store = shadowOf(photo).getNextStartedActivity();
		assertEquals(DLCActivity.class.getName(), store.getComponent().getClassName());
		// Opened from the editor, the store gets intent_flag 1, while DLCActivityTest opens it
		// with 0.
		assertEquals(1, store.getIntExtra("intent_flag", 0));
		png(theme + "sticker.png", 40, 40, Color.GREEN, Color.GREEN);
		// getImgPath maps the store URL to a file in the theme directory, which is why the sticker
		// written there just before is found.
		handOff(FileManager.getImgPath("http://server/img/sticker.png", "theme", app), 1, 5);
		assertEquals(Color.GREEN, layers.get(0).bitmap.getPixel(20, 20));

		// A scene: its rows as the store keeps them, the last one the base, the others placed on it.
		png(theme + "base.png", 80, 80, Color.GRAY, Color.GRAY);
		png(theme + "star.png", 20, 20, Color.YELLOW, Color.YELLOW);
		// One material row with mid 7 and type 3, matching the hand-off below; its scene rows
		// carry the same mid.
		db.db.execSQL("insert into material(height,materialSrc,materialThumb,materialTitle,mid,tag,tid,type,width,zipsrc) values (?,?,?,?,?,?,?,?,?,?)",
				new Object[] { 80, "scene.png", "scene.png", "scene", 7, "", 1, 3, 80, "scene.zip" });
		String scene = "insert into scene(alpha,angle,height,src,text,type,width,x,y,mid) values (?,?,?,?,?,?,?,?,?,?)";
		db.db.execSQL(scene, new Object[] { 255, 0, 20, "star.png", "", 1, 20, 10, 6, 7 });
		db.db.execSQL(scene, new Object[] { 255, 0, 80, "base.png", "", 1, 80, 0, 0, 7 });
		handOff(FileManager.getImgPath("scene.png", "theme", app), 3, 7);
		// Five layers: the three from before plus the scene's star and base.
		assertEquals(5, layers.size());
		assertEquals(Color.YELLOW, layers.get(0).bitmap.getPixel(10, 10));
		assertEquals(Color.GRAY, layers.get(1).bitmap.getPixel(40, 40));
		float[] star = values(layers.get(0).getMatrix()), base = values(layers.get(1).getMatrix());
		assertEquals(base[Matrix.MSCALE_X], star[Matrix.MSCALE_X], 0.001f);
		// The star takes the base's scale and is offset by its x and y in base pixels; for
		// example, a base scale of 5 puts the star 50 px right of and 30 px below the base's
		// corner.
		assertEquals(base[Matrix.MTRANS_X] + 10 * base[Matrix.MSCALE_X], star[Matrix.MTRANS_X], 0.01f);
		assertEquals(base[Matrix.MTRANS_Y] + 6 * base[Matrix.MSCALE_Y], star[Matrix.MTRANS_Y], 0.01f);

		// A bubble text: the texture and its text margins come with the hand-off.
		png(theme + "bubble.png", 60, 40, Color.CYAN, Color.CYAN);
		// Remark is an inner class of Network, so a Network instance is needed to create one.
		Network.Remark remark = new Network(app).new Remark();
		remark.top = remark.bottom = remark.left = remark.right = 0.1f;
		remark.alpha = 1;
		// A margin of 0.1 on every side is set on MyApplication before the hand-off.
		app.setRemark(remark);
		handOff(FileManager.getImgPath("bubble.png", "theme", app), 2, 8);
		// The sixth layer; viewMode 1 is the same mode the text test's drawer-made text layer has.
		assertEquals(6, layers.size());
		assertEquals(1, layers.get(0).viewMode);
		assertEquals(Color.CYAN, layers.get(0).bitmap.getPixel(2, 2));

		tap(R.id.slide_switcher);
		tap(R.id.menudrawer_album);
		assertEquals(AlbumActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		handOff(png(app.getFilesDir() + "/sixth.png", 20, 20, Color.RED, Color.RED), 1, 0);
		// Seven layers but only six images, because the bubble is a text layer, so the image limit
		// is reached only now.
		assertEquals(7, layers.size());
		tap(R.id.slide_switcher);
		tap(R.id.menudrawer_album);	// a seventh image layer is refused
		// Refused before the album is started, so no activity is queued.
		assertNull(shadowOf(photo).getNextStartedActivity());
		assertEquals("已经达到最大图层数，无法继续添加图层了", ShadowToast.getTextOfLatestToast());
		assertEquals(7, layers.size());

		handOff(FileManager.getImgPath("scene.png", "theme", app), 3, 7);	// a scene would go over six
		assertEquals("此场景包含多个图层，将会超过最大图层数，无法添加此场景", ShadowToast.getTextOfLatestToast());
		// Toasts are cleared so the count below shows whether the next return raises one again.
		ShadowToast.reset();
		back();	// the refused hand-off is used up
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(7, layers.size());
	}

	@Test
	public void aSceneLayerWhosePictureIsGoneIsLeftOut() throws Exception {
		open(false);
		png(theme + "base.png", 80, 80, Color.GRAY, Color.GRAY);
		String scene = "insert into scene(alpha,angle,height,src,text,type,width,x,y,mid) values (?,?,?,?,?,?,?,?,?,?)";
		// Both scenes get a star whose gone.png is never written; only scene 7 also gets a base
		// whose file exists.
		for (int mid : new int[] { 7, 9 }) {
			db.db.execSQL("insert into material(height,materialSrc,materialThumb,materialTitle,mid,tag,tid,type,width,zipsrc) values (?,?,?,?,?,?,?,?,?,?)",
					new Object[] { 80, "scene.png", "scene.png", "scene", mid, "", 1, 3, 80, "scene.zip" });
			db.db.execSQL(scene, new Object[] { 255, 0, 20, "gone.png", "", 1, 20, 10, 6, mid });
		}
		db.db.execSQL(scene, new Object[] { 255, 0, 80, "base.png", "", 1, 80, 0, 0, 7 });
		db.db.execSQL(scene, new Object[] { 255, 0, 80, "gone.png", "", 1, 80, 0, 0, 9 });
		handOff(FileManager.getImgPath("scene.png", "theme", app), 3, 9);	// without its base nothing is added
		// Scene 7 keeps its base but loses its star, so one layer comes in below and no view is
		// added for the missing picture.
		assertEquals(0, layers.size());
		handOff(FileManager.getImgPath("scene.png", "theme", app), 3, 7);
		assertEquals(1, layers.size());
		assertEquals(Color.GRAY, layers.get(0).bitmap.getPixel(40, 40));
		assertEquals(1, ((ViewGroup) photo.findViewById(R.id.photo_main)).getChildCount());
	}

	@Test
	public void textLayerTakesTypedTextColourAndBubbles() throws Exception {
		// The bubble picture is cyan on the left and magenta on the right, so the pixel at (2,2)
		// tells which way the bubble is turned.
		png(theme + "bubble.png", 60, 40, Color.CYAN, Color.MAGENTA);
		// This bubble row exists before the editor opens, so it is the first item of the bubble
		// strip later.
		db.db.execSQL("insert into bubble(src,thumb,title,tag,top,left,right,bottom,alpha,color,bid,type) values (?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { "bubble.png", "bubble.png", "bubble", "", 0.1, 0.1, 0.1, 0.1, 1, Color.BLACK, 3, 2 });
		open(false);
		tap(R.id.menudrawer_add);
		tap(R.id.menudrawer_text);
		MyTextView text = layers.get(0).getMyTextView();
		assertEquals(1, layers.size());
		assertEquals(1, layers.get(0).viewMode);
		assertTrue(holds(layers.get(0).bitmap, Color.rgb(128, 128, 128)));	// the hint
		// Typing then cancelling must leave the text empty.
		typeAndCancel("No");
		assertEquals("", text.getText());

		typeText("Hi");
		assertEquals("Hi", text.getText());
		assertTrue(holds(layers.get(0).bitmap, Color.BLACK));
		assertFalse(holds(layers.get(0).bitmap, Color.rgb(128, 128, 128)));

		SeekBar colour = (SeekBar) photo.findViewById(R.id.seekBar_color);
		// A touch near the seek bar's left edge sets progress 0, and the text is drawn in the
		// resulting colour from then on.
		touch(colour, MotionEvent.ACTION_DOWN, 1, colour.getHeight() / 2f);
		touch(colour, MotionEvent.ACTION_UP, 1, colour.getHeight() / 2f);
		assertEquals(0, colour.getProgress());
		assertTrue(holds(layers.get(0).bitmap, Color.rgb(194, 255, 58)));

		// Turning the bubble stays disabled until a bubble has been chosen.
		assertFalse(photo.findViewById(R.id.photo_text_reverse).isEnabled());
		tap(R.id.photo_text_bubble);
		HorizontalListView strip = (HorizontalListView) photo.findViewById(R.id.bubble_listview);
		assertTrue(strip.isShown());
		strip.performItemClick(null, 0, 0);
		// Item 0 is the bubble row inserted before opening.
		assertEquals(Color.CYAN, layers.get(0).bitmap.getPixel(2, 2));
		assertTrue(holds(layers.get(0).bitmap, Color.rgb(194, 255, 58)));	// shrunk to the bubble, in the picked colour
		tap(R.id.photo_text_reverse);
		assertEquals(Color.MAGENTA, layers.get(0).bitmap.getPixel(2, 2));
		typeText("Ho");	// the bubble stays turned
		assertEquals(Color.MAGENTA, layers.get(0).bitmap.getPixel(2, 2));

		tap(R.id.bubble_add);
		assertEquals(BubbleActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		png(theme + "picked.png", 300, 200, Color.YELLOW, Color.YELLOW);
		// The first strip material's remark is set as if BubbleActivity had handed it over.
		app.setRemark(((Network.Material) photo.bubbleListViewAdapter.getItem(0)).remark);
		handOff(FileManager.getImgPath("picked.png", "theme", app), 2, 9);
		assertEquals(1, layers.size());	// the active text layer takes the picked bubble
		assertEquals(Color.YELLOW, layers.get(0).bitmap.getPixel(2, 2));

		typeText("");	// no text: the hint comes back
		assertTrue(holds(layers.get(0).bitmap, Color.rgb(128, 128, 128)));

		tap(R.id.slide_switcher);
		tap(R.id.menudrawer_text);
		assertEquals(0, Color.alpha(layers.get(0).bitmap.getPixel(2, 2)));	// a plain one, not in the picked bubble
		// The strip found for the first text layer is reused; it is the same view in this
		// activity.
		strip.performItemClick(null, 0, 0);
		tap(R.id.photo_text_reverse);
		typeAndCancel("No");	// back to the hint, in the bubble still turned
		assertEquals(Color.MAGENTA, layers.get(0).bitmap.getPixel(2, 2));
		tap(R.id.slide_switcher);
		tap(R.id.menudrawer_text);	// a third text layer is refused
		assertEquals("已经达到最大文字图层数，无法继续添加文字图层了", ShadowToast.getTextOfLatestToast());
		// At most two text layers; this test adds no image layers.
		assertEquals(2, layers.size());

		// Deleting removes the active, newest text layer, leaving the first one with its original
		// MyTextView.
		tap(R.id.photo_delete_text);
		confirmDialog();
		assertEquals(1, layers.size());
		assertSame(text, layers.get(0).getMyTextView());
	}

	/**
	 * Uses the list's child views, so position counts only rows currently laid out, which here is
	 * all of them.
	 */
	private View row(int position, int id) {
		return ((ListView) photo.findViewById(R.id.layer_listview)).getChildAt(position).findViewById(id);
	}

	/**
	 * The last child of photo_main is drawn on top, so this returns the topmost layer's view.
	 */
	private View top() {
		ViewGroup photoMain = (ViewGroup) photo.findViewById(R.id.photo_main);
		return photoMain.getChildAt(photoMain.getChildCount() - 1);
	}

	@Test
	public void drawerSelectsOrdersHidesAndDeletesLayers() throws Exception {
		open(false);
		handOff(png(app.getFilesDir() + "/a.png", 100, 60, Color.RED, Color.RED), 1, 0);
		handOff(png(app.getFilesDir() + "/b.png", 60, 100, Color.BLUE, Color.BLUE), 1, 0);
		handOff(png(app.getFilesDir() + "/c.png", 80, 80, Color.GREEN, Color.GREEN), 1, 0);
		// Newest first: c was added last and sits at index 0, and a sits at index 2.
		MyLayer a = layers.get(2), b = layers.get(1), c = layers.get(0);
		tap(R.id.slide_switcher);
		ListView list = (ListView) photo.findViewById(R.id.layer_listview);
		assertEquals(3, list.getChildCount());

		// Clicking a's row makes a the only active layer.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(a.active && !b.active && !c.active);
		assertEquals(0.6f, c.getMyLayerView().getAlpha(), 0);	// layers above the active one are see-through
		assertEquals(1f, a.getMyLayerView().getAlpha(), 0);

		// Row 1 is b; moving it up turns c, b, a into b, c, a, and b's view becomes the last child
		// of photo_main.
		row(1, R.id.item_move_up).performClick();
		idle();
		assertEquals(List.of(b, c, a), layers);
		assertSame(b.getMyLayerView(), top());

		// A long press on A's row picks it up; lifting the finger over the first row drops it there.
		View rowA = list.getChildAt(2);
		touch(list, MotionEvent.ACTION_DOWN, 2, rowA.getTop() + rowA.getHeight() / 2f);
		// Advancing the clock by a second lets the long-press timeout fire, so the row is picked
		// up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// y=5 lies inside the first row, where a is dropped, giving the order a, b, c.
		touch(list, MotionEvent.ACTION_MOVE, 2, 5);
		touch(list, MotionEvent.ACTION_UP, 2, 5);
		idle();
		assertEquals(List.of(a, b, c), layers);
		assertSame(a.getMyLayerView(), top());

		// Row 1 is b after the drag; tapping its eye twice hides and then shows b's view.
		row(1, R.id.item_visible).performClick();
		assertFalse(b.visible);
		assertEquals(View.INVISIBLE, b.getMyLayerView().getVisibility());
		idle();
		row(1, R.id.item_visible).performClick();
		assertTrue(b.visible);
		assertEquals(View.VISIBLE, b.getMyLayerView().getVisibility());
		idle();
		row(0, R.id.item_visible).performClick();	// the active layer stays shown
		assertEquals("选中状态下不能隐藏", ShadowToast.getTextOfLatestToast());
		assertTrue(a.visible);

		// Deleting the active a leaves b, now at index 0, as the active layer.
		tap(R.id.photo_delete);
		confirmDialog();
		assertEquals(List.of(b, c), layers);
		assertTrue(b.active);
		assertEquals(2, ((ViewGroup) photo.findViewById(R.id.photo_main)).getChildCount());
		assertSame(b.getMyLayerView(), top());
	}

	@Test
	public void touchPansPinchesAndTurnsTheActiveLayerOnly() throws Exception {
		open(false);
		handOff(png(app.getFilesDir() + "/a.png", 100, 60, Color.RED, Color.RED), 1, 0);
		handOff(png(app.getFilesDir() + "/b.png", 60, 100, Color.BLUE, Color.BLUE), 1, 0);
		MyLayer active = layers.get(0), other = layers.get(1);
		// Copies made before any touch: expected collects the changes the gestures should make,
		// and still checks that the other layer is not moved.
		Matrix expected = new Matrix(active.getMatrix()), still = new Matrix(other.getMatrix());
		View photoMain = photo.findViewById(R.id.photo_main);

		touch(photoMain, MotionEvent.ACTION_DOWN, 100, 100);
		touch(photoMain, MotionEvent.ACTION_MOVE, 130, 110);
		touch(photoMain, MotionEvent.ACTION_UP, 130, 110);
		// The drag from (100,100) to (130,110) moves the layer 30 right and 10 down.
		expected.postTranslate(30, 10);
		assertMatrix(expected, active.getMatrix());
		assertMatrix(expected, active.getMyLayerView().getMatrix());

		// Two fingers 100 px apart move to 200 px apart and a quarter turn round.
		touch(photoMain, MotionEvent.ACTION_DOWN, 100, 100);
		// A second finger goes down at (200,100); its pointer index sits in the index bits of the
		// action.
		touch(photoMain, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
		// The second finger moves to (100,300), so the distance from the first finger grows from
		// 100 to 200 and the line between them turns from pointing right to pointing down.
		touch(photoMain, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
		touch(photoMain, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 100, 300);
		touch(photoMain, MotionEvent.ACTION_UP, 100, 100);
		// Scale 2 and rotate 90 about (150,100), the midpoint of the two fingers when the second
		// one went down.
		expected.postScale(2, 2, 150, 100);
		expected.postRotate(90, 150, 100);
		assertMatrix(expected, active.getMatrix());
		assertMatrix(expected, active.getMyLayerView().getMatrix());
		assertMatrix(still, other.getMatrix());
	}

	@Test
	public void layersAreKeptWhenTheEditorIsRebuilt() throws Exception {
		open(false);
		handOff(png(app.getFilesDir() + "/a.png", 100, 60, Color.RED, Color.RED), 1, 0);
		tap(R.id.menudrawer_add);
		tap(R.id.menudrawer_text);
		typeText("Hi");
		// List.copyOf keeps the same layer objects in the same order for comparison after the
		// rebuild.
		List<MyLayer> before = List.copyOf(layers);
		PhotoActivity old = photo;

		controller.recreate();
		shown();
		assertTrue(photo != old);
		assertEquals(before, layers);
		ViewGroup photoMain = (ViewGroup) photo.findViewById(R.id.photo_main);
		assertEquals(2, photoMain.getChildCount());
		// The text view is the same object, now a child of the new activity's photo_main and on
		// top as child 1.
		assertSame(before.get(0).getMyTextView(), photoMain.getChildAt(1));
		assertEquals("Hi", before.get(0).getMyTextView().getText());
		// The image layer's view in the new activity is given the matrix the layer kept.
		assertMatrix(before.get(1).getMatrix(), ((MyLayerView) photoMain.getChildAt(0)).getMatrix());
		tap(R.id.slide_switcher);
		assertEquals(2, ((ListView) photo.findViewById(R.id.layer_listview)).getChildCount());
	}

	/**
	 * A lesson step counts as showing when its view and all of its parents are visible.
	 */
	private boolean lesson(int id) {
		return photo.findViewById(id).isShown();
	}

	@Test
	public void firstRunLessonGoesFromTheStartEntryToItsEnd() throws Exception {
		// Clearing the preferences and then passing true makes open start the editor in first-run
		// mode.
		app.getSharedPreferences("photoweaver", 0).edit().clear().commit();
		open(true);
		assertEquals(2, layers.size());	// the lesson's own two layers
		assertTrue(lesson(R.id.lesson_add_photo) && lesson(R.id.lesson_skip));
		// Other entries stay unclickable while the lesson is showing.
		assertFalse(photo.findViewById(R.id.menudrawer_album).isClickable());
		tap(R.id.menudrawer_add);
		assertTrue(lesson(R.id.lesson_take_photo));
		tap(R.id.menudrawer_photo);
		app.setCameraFlag(true);
		app.setCameraFile(png(app.getFilesDir() + "/camera.jpg", 40, 30, Color.BLUE, Color.BLUE));
		back();
		// The lesson's two layers plus the camera picture.
		assertEquals(3, layers.size());
		assertTrue(lesson(R.id.lesson_grabcut));
		assertFalse(photo.findViewById(R.id.photo_eraser).isClickable());

		// The grab popup is walked through ok, remove, then confirm.
		tap(R.id.photo_grabcut);
		popup(R.id.grab_popupwindow_ok).performClick();
		popup(R.id.grab_popupwindow_remove).performClick();
		popup(R.id.grab_popupwindow_confirm).performClick();
		idle();
		assertTrue(lesson(R.id.lesson_eraser));
		tap(R.id.photo_eraser);
		assertTrue(lesson(R.id.lesson_eraser_confirm));
		tap(R.id.photo_confirm);
		assertTrue(lesson(R.id.lesson_layer_slide_on));
		tap(R.id.slide_switcher);
		assertTrue(lesson(R.id.lesson_change_layer));
		// Index 0 is the newest layer, the camera picture; moving row 1 up places it at index 1.
		MyLayer camera = layers.get(0);
		row(1, R.id.item_move_up).performClick();
		idle();
		assertSame(camera, layers.get(1));
		assertTrue(lesson(R.id.lesson_layer_off));
		tap(R.id.slide_switcher);
		assertTrue(lesson(R.id.lesson_merge));
		tap(R.id.photo_merge);

		assertFalse(lesson(R.id.lesson_merge) || lesson(R.id.lesson_skip));
		// The stored flag must read false, so the default of true passed here cannot be what comes
		// back.
		assertFalse(app.getSharedPreferences("photoweaver", 0).getBoolean("APP_IS_FIRST_MAKE", true));
		assertTrue(photo.findViewById(R.id.menudrawer_album).isClickable());
	}

	@Test
	public void lessonSkipEndsTheLesson() {
		app.getSharedPreferences("photoweaver", 0).edit().clear().commit();
		open(true);
		// Skipping must hide the lesson, store the flag as false, and make the entries that were
		// locked during the lesson clickable.
		tap(R.id.lesson_skip_button);
		assertFalse(lesson(R.id.lesson_add_photo) || lesson(R.id.lesson_skip));
		assertFalse(app.getSharedPreferences("photoweaver", 0).getBoolean("APP_IS_FIRST_MAKE", true));
		assertTrue(photo.findViewById(R.id.photo_eraser).isClickable() && photo.findViewById(R.id.menudrawer_text).isClickable());
	}
}
