/*
 * Drives the app's screens in Robolectric against the stub server. Each test starts from a
 * MainActivity built after the first-run preference is set to false. The helpers chain the
 * navigation: tap clicks only a control that is shown and then idles the main looper, and follow
 * takes the intent the previous screen started, checks its target class and builds that activity
 * from it. waitForRows polls a list until the server's rows arrive. The editor is kept as one
 * controller and brought back with new intents instead of being built again.
 */
package com.belnelia.photoweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.NetworkTool;
import com.belnelia.photoweaver.view.config.SettingActivity;
import com.belnelia.photoweaver.view.main.MainActivity;
import com.belnelia.photoweaver.view.main.MyApplication;
import com.belnelia.photoweaver.view.photo.AlbumActivity;
import com.belnelia.photoweaver.view.photo.BubbleActivity;
import com.belnelia.photoweaver.view.photo.CameraActivity;
import com.belnelia.photoweaver.view.photo.DLCActivity;
import com.belnelia.photoweaver.view.photo.GrabCutHintActivity;
import com.belnelia.photoweaver.view.photo.ItemActivity;
import com.belnelia.photoweaver.view.photo.MetarialActivity;
import com.belnelia.photoweaver.view.photo.PhotoActivity;
import com.belnelia.photoweaver.view.photo.SaveAndShareActivity;
import com.belnelia.photoweaver.view.photo.ThemeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AppServer;

/**
 * Each screen reached from the launcher the way the app leads there: a tap on its entry, the
 * started intent followed, the next screen built from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private AppServer server;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, so tests do not clash with a running server;
		// server.url() carries the port that was chosen.
		server = AppServer.start(0, new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
		// The preference is written before MainActivity is built, so the launch already sees
		// APP_IS_FIRST_MAKE as false.
		RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0).edit()
				.putBoolean("APP_IS_FIRST_MAKE", false).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, among them the handler messages posted by
		// worker threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the server's rows show in the list (the screens ask the server on their own threads). */
	private static AdapterView<?> waitForRows(View view) throws Exception {
		AdapterView<?> list = (AdapterView<?>) view;
		// At most 200 rounds of 25 ms, about five seconds, before the assertion fails on an empty
		// list.
		for (int i = 0; i < 200 && list.getCount() == 0; i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(list.getCount() > 0);
		return list;
	}

	/** Taps a control as a finger would: only one that shows. */
	private static void tap(View control) {
		assertTrue(control.isShown());
		control.performClick();
		idle();
	}

	/** The screen that from started last, built from its intent. */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
		// Robolectric removes the intent it returns here, so each follow consumes one started
		// screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	private static <T extends Activity> T open(Activity from, int entry, Class<T> screen) {
		tap(from.findViewById(entry));
		return follow(from, screen).get();
	}

	/** Brings the single editor back with intent, as another screen's start of it does. */
	private static void back(ActivityController<PhotoActivity> editor, Intent intent) {
		// Pause and stop first, then newIntent, restart and resume: the order the platform follows
		// when a stopped activity receives a new intent.
		editor.pause().stop();
		editor.newIntent(intent).restart().resume();
		idle();
		// A layout request followed by idling lets the editor lay out again after it resumes.
		editor.get().findViewById(R.id.photo_main).requestLayout();
		idle();
	}

	@Test
	public void settingOpensTheSettings() {
		open(main, R.id.main_setting, SettingActivity.class);
	}

	@Test
	public void materialOpensTheStoreItsPagesAndItsThemeMaterialAndItemPages() throws Exception {
		DLCActivity dlc = open(main, R.id.main_material, DLCActivity.class);
		ViewPager pager = (ViewPager) dlc.findViewById(R.id.dlc_viewPager);
		assertEquals(0, pager.getCurrentItem());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) dlc.findViewById(R.id.dlc_title_tab)).getChildAt(0);
		int[] pages = { R.id.homepage_gridview, R.id.theme_listview, R.id.item_gridView, R.id.my_gridView };
		// Tabs are tapped from the last to the first, so the first tap moves the pager away from
		// page 0 and every later tap moves it again; pages[i] is the view expected on tab i.
		for (int i = 3; i >= 0; i--) {
			tap(tabs.getChildAt(i));
			assertEquals(i, pager.getCurrentItem());
			assertTrue(dlc.findViewById(pages[i]).isShown());
		}

		waitForRows(dlc.findViewById(R.id.homepage_gridview)).performItemClick(null, 0, 0);
		ThemeActivity theme = follow(dlc, ThemeActivity.class).get();
		AdapterView<?> materials = waitForRows(theme.findViewById(R.id.theme_gridview));
		// The first tap downloads the material, the next one opens it.
		materials.performItemClick(null, 0, 0);
		// Polls the first material's dowloadFlag until it reads 1, for at most 200 rounds of 25
		// ms.
		for (int i = 0; i < 200 && ((Network.Material) materials.getItemAtPosition(0)).dowloadFlag != 1; i++) {
			Thread.sleep(25);
			idle();
		}
		materials.performItemClick(null, 0, 0);
		follow(theme, MetarialActivity.class);

		// tabs is still the store's tab row, and page 2 holds item_gridView.
		tap(tabs.getChildAt(2));
		waitForRows(dlc.findViewById(R.id.item_gridView)).performItemClick(null, 0, 0);
		waitForRows(follow(dlc, ItemActivity.class).get().findViewById(R.id.item_gridView2));
	}

	@Test
	public void startOpensTheEditorAndTheScreensItLeadsTo() throws Exception {
		tap(main.findViewById(R.id.main_start));
		ActivityController<PhotoActivity> editor = follow(main, PhotoActivity.class);
		PhotoActivity photo = editor.get();
		// getIntExtra falls back to 0, so reading 1 shows that the start control set intent_flag.
		assertEquals(1, photo.getIntent().getIntExtra("intent_flag", 0));
		// The editor opens with its layer drawer out.
		tap(photo.findViewById(R.id.menudrawer_add));
		// The camera and album screens are each opened and finished at once. The store opened from
		// the editor must land on page 3.
		open(photo, R.id.menudrawer_photo, CameraActivity.class).finish();
		open(photo, R.id.menudrawer_album, AlbumActivity.class).finish();
		DLCActivity store = open(photo, R.id.menudrawer_method, DLCActivity.class);
		assertEquals(3, ((ViewPager) store.findViewById(R.id.dlc_viewPager)).getCurrentItem());

		// A photo handed over as the album hands one.
		Bitmap picture = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The same three calls AlbumActivity makes on a grid tap, with a 200x160 red PNG saved in
		// the app's files directory as the path.
		MyApplication.getInstance().setMaterialPath(file.getPath());
		MyApplication.getInstance().setType(1);
		MyApplication.getInstance().singleMatial();
		back(editor, new Intent(photo, PhotoActivity.class));
		// The handed-over photo becomes the editor's only layer.
		assertEquals(1, photo.layerList.size());

		// The grab-cut hints: three pages, a dot each, the page's dot white; back returns to the editor.
		tap(photo.findViewById(R.id.photo_grabcut));
		PopupWindow grab = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tap(grab.getContentView().findViewById(R.id.grab_popupwindow_hint));
		GrabCutHintActivity hint = follow(photo, GrabCutHintActivity.class).get();
		ViewPager hints = (ViewPager) hint.findViewById(R.id.hint_header);
		ViewGroup dots = (ViewGroup) hint.findViewById(R.id.hint_dot_box);
		assertEquals(3, hints.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		hints.setCurrentItem(2);
		// With page 2 current, dot 0 is gray and dot 2 is white.
		assertEquals(R.drawable.gray_dot, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.white_dot, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		hints.setCurrentItem(0);	// the pager keeps the page shown and the one beside it, no more
		assertEquals(2, hints.getChildCount());
		// The back key must finish the hint screen and start the editor; that intent is then
		// delivered through back.
		hint.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hint.isFinishing());
		Intent toEditor = shadowOf(hint).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), toEditor.getComponent().getClassName());
		back(editor, toEditor);
		// grab still holds the popup opened before the hint screen, and its cancel control closes
		// it here.
		tap(grab.getContentView().findViewById(R.id.grab_popupwindow_cancel));

		// A text layer, its bubble strip and the bubble picker.
		tap(photo.findViewById(R.id.slide_switcher));
		tap(photo.findViewById(R.id.menudrawer_add));
		tap(photo.findViewById(R.id.menudrawer_text));
		tap(photo.findViewById(R.id.photo_text_bubble));
		// Adds a text layer through the switcher, add and text entries, then opens the bubble
		// strip. bubble_add opens BubbleActivity, whose grid must fill from the server.
		waitForRows(open(photo, R.id.bubble_add, BubbleActivity.class).findViewById(R.id.bubble_gridView));

		// Merge, crop confirmed: the save screen.
		tap(photo.findViewById(R.id.photo_merge_text));
		// The latest popup, the one the merge opened, is confirmed, and this must start
		// SaveAndShareActivity.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupwindow_confirm));
		follow(photo, SaveAndShareActivity.class);
	}
}
