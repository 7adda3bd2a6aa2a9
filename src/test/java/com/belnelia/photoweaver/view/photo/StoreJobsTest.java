/*
 * Drives the material store's screens under Robolectric against an AppServer on a free port, and
 * checks what they list, the intents they start, the rows they write and the files they leave in
 * the theme and mine folders. Before each test, NetworkTool.SERVER points at that server and five
 * tables are emptied, so every row counted comes from the test's own inserts or from downloads it
 * triggers. Fetches finish off the main thread, so the tests poll with await, which sleeps and
 * idles the main looper. mine() seeds rows and files for the "mine" page. Started activities are
 * read from shadows and then built by hand from that intent.
 */
package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.tool.NetworkTool;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** The material store's jobs through its screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	/**
	 * Stopped in tearDown; themePageDownloadFails also stops it partway through and starts a new
	 * one on the same port.
	 */
	private AppServer server;
	private MyDB db;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick any free port, and url() reports the one it got, so the
		// app's requests reach it through NetworkTool.SERVER.
		server = AppServer.start(0, new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
		db = MyDB.getInstance(RuntimeEnvironment.getApplication());
		// MyDB comes from getInstance, so the rows are cleared here to keep every count below down
		// to what the current test adds.
		for (String table : new String[] {"material", "scene", "bubble", "myimage", "myscene"}) {
			db.db.execSQL("delete from " + table);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Idles the main looper until done holds, waiting briefly for the server and worker threads. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds. The sleep gives the server and worker
		// threads time to run, and the idle runs whatever they posted back. A condition that never
		// holds fails the final assert.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The row passed is a fresh view from row(), not a laid-out child, and the id is always 0. The
	 * activities under test only see the position and whatever listener the list holds.
	 */
	private static void tap(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, 0);
	}

	/**
	 * No convertView is passed, so each call builds a new row from the adapter's current state. A
	 * flag's visibility read right after a tap therefore shows what the adapter holds now.
	 */
	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so a second call returns a
	 * later start or null. A start of the wrong class fails here.
	 */
	private static Intent started(Activity from, Class<?> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0);
	}

	/**
	 * The folder that downloaded images and scene layers land in. The file checks in the tests
	 * look here.
	 */
	private static File themeDir() {
		return new File(FileManager.getImgDir("theme", RuntimeEnvironment.getApplication()));
	}

	private int count(String sql) {
		Cursor c = db.db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Opens the store with intent_flag 0, the value the home-page and tab tests open it with.
	 */
	private static DLCActivity openStore() {
		return Robolectric.buildActivity(DLCActivity.class, new Intent().putExtra("intent_flag", 0)).setup().get();
	}

	/**
	 * The server serves these same files, so copies placed here match what a download would have
	 * written. REPLACE_EXISTING lets both tests that call mine() copy over the same paths.
	 */
	private void copy(String name, File to) throws Exception {
		Files.copy(new File("stubs/server/data", name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** What the store records for heart, sun and the lake scene, the round bubble, and two of my images (the first a saved scene). */
	private String[] mine() throws Exception {
		// Links point at this run's server, so any thumbnail a page loads resolves there. Paths go
		// through sqliteEscape, as the app stores them. Heart and sun are type 1; the lake row is
		// type 3 and shares mid 103 with the scene rows below.
		String img = server.url() + "/img/";
		String sql = "insert into material(materialSrc,materialThumb,materialTitle,mid,tag,tid,type) values (?,?,?,?,?,?,?)";
		db.db.execSQL(sql, new Object[] {MyDB.sqliteEscape(img + "heart.png"), MyDB.sqliteEscape(img + "heart_thumb.png"), "红心", 101, "$森林$笑脸", 1, 1});
		db.db.execSQL(sql, new Object[] {MyDB.sqliteEscape(img + "sun.png"), MyDB.sqliteEscape(img + "sun_thumb.png"), "太阳", 104, "$海边$晴天", 2, 1});
		db.db.execSQL(sql, new Object[] {MyDB.sqliteEscape(img + "lake_preview.png"), MyDB.sqliteEscape(img + "lake_thumb.png"), "湖边", 103, "$森林", 1, 3});
		// Scene layers are stored by bare file name and copied into the theme folder, so later
		// tests can check that deleting the scene removes them.
		for (String layer : new String[] {"lake_moon.png", "lake_tree.png", "lake_base.png"}) {
			db.db.execSQL("insert into scene(src,type,mid) values (?,1,103)", new Object[] {MyDB.sqliteEscape(layer)});
			copy(layer, new File(themeDir(), layer));
		}
		// One bubble, bid 102, type 2, with alpha 0.5. mineSearch reads that alpha back from
		// MyApplication after a tap.
		db.db.execSQL("insert into bubble(src,thumb,title,tag,top,left,right,bottom,alpha,color,bid,type) values (?,?,?,?,0.2,0.15,0.15,0.2,0.5,0,102,2)",
				new Object[] {MyDB.sqliteEscape(img + "bubble_round.png"), MyDB.sqliteEscape(img + "bubble_round_thumb.png"), "圆气泡", "$森林"});
		for (String f : new String[] {"heart.png", "sun.png", "bubble_round.png"}) {
			copy(f, new File(themeDir(), f));
		}
		// Two images of the user's own, each a copy of smile.png. Only the first has the keyword
		// $森林, so only it matches a search for 森林. Its myscene row, with a single layer path,
		// makes it a saved scene.
		String[] mine = new String[2];
		for (int i = 0; i < 2; i++) {
			mine[i] = FileManager.getImgPath("photoweaver_" + i + ".png", "mine", RuntimeEnvironment.getApplication());
			copy("smile.png", new File(mine[i]));
			db.db.execSQL("insert into myimage(src,key) values (?,?)", new Object[] {MyDB.sqliteEscape(mine[i]), i == 0 ? "$森林" : ""});
		}
		db.db.execSQL("insert into myscene(src,layerSrc) values (?,?)", new Object[] {MyDB.sqliteEscape(mine[0]), MyDB.sqliteEscape(mine[0] + "_0.png")});
		return mine;
	}

	/**
	 * Clicks the fourth child of the title tab strip, at index 3.
	 */
	private static DLCActivity openMine() {
		DLCActivity dlc = openStore();
		((ViewGroup) ((ViewGroup) dlc.findViewById(R.id.dlc_title_tab)).getChildAt(0)).getChildAt(3).performClick();
		View decor = dlc.getWindow().getDecorView();
		// Twenty rounds of 50 ms of looper time, each followed by drawing the whole window. This
		// gives the page the frames and delayed posts it would get on a device before any grid is
		// read.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(canvas);
		}
		return dlc;
	}

	/** A tap on a control as the user makes it: only a clickable view takes it. */
	private static void click(View v) {
		// A download button that was turned unclickable fails this assert rather than silently
		// doing nothing.
		assertTrue(v.isClickable());
		v.performClick();
	}

	private static void confirm(AlertDialog dialog) {
		// Idles afterwards so the dialog's handler and anything it posts have run before the next
		// assert.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeBannersAndPopularThemes() throws Exception {
		DLCActivity dlc = openStore();
		ViewPager banners = (ViewPager) dlc.findViewById(R.id.homepage_header);
		AdapterView<?> popular = (AdapterView<?>) dlc.findViewById(R.id.homepage_gridview);
		// Two banners and two popular themes come from the server, and the dot box gets one dot
		// per banner.
		await(() -> banners.getChildCount() == 2 && popular.getCount() == 2);
		assertEquals(2, ((ViewGroup) dlc.findViewById(R.id.homepage_dot_box)).getChildCount());

		// The first banner opens its link with ACTION_VIEW. The second has an empty link, so
		// nothing is started and the queue stays empty.
		banners.getChildAt(0).performClick();
		Intent view = shadowOf(dlc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(server.url() + "/img/lake_preview.png"), view.getData());
		banners.getChildAt(1).performClick();	// its link is empty: no handler
		assertEquals(null, shadowOf(dlc).getNextStartedActivity());

		// The popular grid's position 1 carries theme id 2.
		tap(popular, 1);
		assertEquals(2, started(dlc, ThemeActivity.class).getIntExtra("theme_id", 0));
	}

	@Test
	public void themeAndItemListsWithTheirNewFlags() throws Exception {
		// theme_isnew1 = 1 marks theme 1 as new. Row 0 shows its flag and row 1 does not.
		prefs().edit().putInt("theme_isnew1", 1).commit();
		DLCActivity dlc = openStore();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) dlc.findViewById(R.id.dlc_title_tab)).getChildAt(0);

		tabs.getChildAt(1).performClick();
		AdapterView<?> themes = (AdapterView<?>) dlc.findViewById(R.id.theme_listview);
		await(() -> themes.getCount() == 2);
		assertEquals(View.VISIBLE, row(themes, 0).findViewById(R.id.theme_flag).getVisibility());
		assertEquals(View.INVISIBLE, row(themes, 1).findViewById(R.id.theme_flag).getVisibility());
		tap(themes, 0);
		assertEquals(1, started(dlc, ThemeActivity.class).getIntExtra("theme_id", 0));

		tabs.getChildAt(2).performClick();
		AdapterView<?> items = (AdapterView<?>) dlc.findViewById(R.id.item_gridView);
		await(() -> items.getCount() == 2);
		assertEquals(View.VISIBLE, row(items, 1).findViewById(R.id.item_flag).getVisibility());
		// Opening item 4 clears only its own flag, both in the row and as item_isnew4 = false in
		// preferences. Row 0 keeps its flag.
		tap(items, 1);
		assertEquals(4, started(dlc, ItemActivity.class).getIntExtra("item_id", 0));
		assertEquals(View.INVISIBLE, row(items, 1).findViewById(R.id.item_flag).getVisibility());
		assertEquals(View.VISIBLE, row(items, 0).findViewById(R.id.item_flag).getVisibility());
		assertEquals(false, prefs().getBoolean("item_isnew4", true));
	}

	@Test
	public void themePageDownloadsOneThenAll() throws Exception {
		// Theme 1 lists three entries. The third has the scene mark.
		ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra("theme_id", 1)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) theme.findViewById(R.id.theme_gridview);
		await(() -> grid.getCount() == 3);
		assertEquals("森林", ((TextView) theme.findViewById(R.id.theme_title)).getText().toString());
		assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.item_scene).getVisibility());

		// One tap downloads heart.png and records it as mid 101, tid 1, type 1. Only row 0 then
		// shows as downloaded.
		tap(grid, 0);
		await(() -> count("select * from material where mid = 101 and tid = 1 and type = 1") == 1);
		assertTrue(new File(themeDir(), "heart.png").isFile());
		assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.item_download).getVisibility());
		assertEquals(View.INVISIBLE, row(grid, 1).findViewById(R.id.item_download).getVisibility());

		// Download-all fetches the scene's three layers and the bubble. The material row for mid
		// 101 is still single, so the one already taken isn't added twice. The button then no
		// longer takes clicks.
		click(theme.findViewById(R.id.theme_download));
		await(() -> count("select * from scene where mid = 103") == 3 && count("select * from bubble where bid = 102") == 1);
		assertEquals(1, count("select * from material where mid = 103 and type = 3"));
		assertEquals(1, count("select * from material where mid = 101"));
		for (String f : new String[] {"bubble_round.png", "lake_moon.png", "lake_tree.png", "lake_base.png"}) {
			assertTrue(f, new File(themeDir(), f).isFile());
		}
		assertFalse(theme.findViewById(R.id.theme_download).isClickable());

		// Shown as downloaded when the page opens again.
		ThemeActivity again = Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra("theme_id", 1)).setup().get();
		AdapterView<?> grid2 = (AdapterView<?>) again.findViewById(R.id.theme_gridview);
		await(() -> grid2.getCount() == 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, row(grid2, i).findViewById(R.id.item_download).getVisibility());
		}
		// Tapping a downloaded entry opens its material page and finishes the theme page. Deleting
		// the scene after confirming removes its scene rows, its material row and its layer files,
		// then goes back to theme 1.
		tap(grid2, 2);
		MetarialActivity page = Robolectric.buildActivity(MetarialActivity.class, started(again, MetarialActivity.class)).setup().get();
		assertTrue(again.isFinishing());
		click(page.findViewById(R.id.meterial_delete));
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, count("select * from scene"));
		assertEquals(0, count("select * from material where mid = 103"));
		assertFalse(new File(themeDir(), "lake_moon.png").exists());
		assertEquals(1, started(page, ThemeActivity.class).getIntExtra("theme_id", 0));
		assertTrue(page.isFinishing());
	}

	/** A failed download, of a scene's zip or of an image, records nothing and leaves the grid taking taps. */
	@Test
	public void themePageDownloadFails() throws Exception {
		ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra("theme_id", 1)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) theme.findViewById(R.id.theme_gridview);
		await(() -> grid.getCount() == 3);
		String url = server.url();
		// The grid is already loaded, so only the downloads meet the stopped server. Position 2 is
		// the scene, then position 0 an image.
		server.stop();
		for (int i : new int[] {2, 0}) {
			tap(grid, i);
			// The test takes the grid having an item click listener again as the sign that the
			// failed download is over.
			await(() -> grid.getOnItemClickListener() != null);
		}
		assertEquals(0, count("select * from material"));
		assertEquals(0, count("select * from scene"));

		// The new server takes the old port, parsed after the url's last colon, so
		// NetworkTool.SERVER still reaches it. A url ending in :40123 gives 40123.
		server = AppServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), new File("stubs/server/data"));
		tap(grid, 0);
		await(() -> count("select * from material where mid = 101") == 1);
	}

	@Test
	public void itemPageListsAndDownloads() throws Exception {
		// Item 3 lists three entries. Positions 1 and 2 are tapped back to back, so two downloads
		// run at once.
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", 3)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) item.findViewById(R.id.item_gridView2);
		await(() -> grid.getCount() == 3);

		tap(grid, 1);
		tap(grid, 2);
		await(() -> count("select * from bubble where bid = 105") == 1 && count("select * from material where mid = 106") == 1);
		Cursor c = db.db.rawQuery("select alpha, tag from bubble where bid = 105", null);
		c.moveToFirst();
		// The bubble keeps the server's alpha, 0.8. Its tag reads back through sqliteRegain as the
		// joined $-separated form.
		assertEquals(0.8f, c.getFloat(0), 1e-6);
		assertEquals("$海边$笑脸", MyDB.sqliteRegain(c.getString(1)));
		c.close();
		assertTrue(new File(themeDir(), "smile.png").isFile());
		assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.item_download).getVisibility());

		// A second tap on a downloaded entry opens its page and finishes the item page. Back from
		// that page returns to item 3.
		tap(grid, 2);
		MetarialActivity page = Robolectric.buildActivity(MetarialActivity.class, started(item, MetarialActivity.class)).setup().get();
		assertTrue(item.isFinishing());
		click(page.findViewById(R.id.metarial_back));
		assertEquals(3, started(page, ItemActivity.class).getIntExtra("item_id", 0));
	}

	/** A file already fetched for another page is taken as downloaded, not as a failure. */
	@Test
	public void materialFromAnItemPageIsTakenOnItsThemePage() throws Exception {
		// The heart is first taken from item 3, so the file exists and a row with tid 3 is
		// written.
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", 3)).setup().get();
		AdapterView<?> items = (AdapterView<?>) item.findViewById(R.id.item_gridView2);
		await(() -> items.getCount() == 3);
		tap(items, 0);
		await(() -> count("select * from material where mid = 101 and tid = 3") == 1);

		ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra("theme_id", 1)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) theme.findViewById(R.id.theme_gridview);
		await(() -> grid.getCount() == 3);
		// On theme 1 the same heart gets its own tid 1 row and shows as downloaded.
		tap(grid, 0);
		await(() -> count("select * from material where mid = 101 and tid = 1") == 1);
		assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.item_download).getVisibility());
	}

	@Test
	public void bubblePickerFromTheEditor() throws Exception {
		// The first-run lesson is marked done, so opening the editor doesn't start it.
		prefs().edit().putBoolean("APP_IS_FIRST_MAKE", false).commit();
		ActivityController<PhotoActivity> editor = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("intent_flag", 1)).setup();
		click(editor.get().findViewById(R.id.bubble_add));
		// The editor is paused and stopped, as it would be behind the picker it starts.
		editor.pause().stop();
		BubbleActivity picker = Robolectric.buildActivity(BubbleActivity.class, started(editor.get(), BubbleActivity.class)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.bubble_gridView);
		await(() -> grid.getCount() == 3);

		// Position 1 downloads bubble_square.png as bid 105. A second tap opens its page, which
		// finishes the picker and lists the keyword 海边 first.
		tap(grid, 1);
		await(() -> count("select * from bubble where bid = 105") == 1);
		assertTrue(new File(themeDir(), "bubble_square.png").isFile());
		assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.bubble_download).getVisibility());
		tap(grid, 1);
		MetarialActivity page = Robolectric.buildActivity(MetarialActivity.class, started(picker, MetarialActivity.class)).setup().get();
		assertTrue(picker.isFinishing());
		assertEquals("海边", ((AdapterView<?>) page.findViewById(R.id.metarial_keyword)).getItemAtPosition(0));

		click(page.findViewById(R.id.meterial_use));
		// "Use" starts the editor again. newIntent, restart and resume bring back the same
		// instance, with the bubble's path, type 2 and alpha 0.8 left in MyApplication.
		editor.newIntent(started(page, PhotoActivity.class)).restart().resume();
		assertEquals(new File(themeDir(), "bubble_square.png").getPath(), MyApplication.getInstance().getMaterialPath());
		assertEquals(2, MyApplication.getInstance().getType());
		assertEquals(0.8f, MyApplication.getInstance().getRemark().alpha, 1e-6);
		// The bubble is added as a layer on the next layout, which the requestLayout and idle
		// bring about. It becomes one layer with viewMode 1.
		editor.get().findViewById(R.id.photo_main).requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, editor.get().layerList.size());
		assertEquals(1, editor.get().layerList.get(0).viewMode);
	}

	@Test
	public void mineDownloadedAndMyImages() throws Exception {
		String[] mine = mine();
		DLCActivity dlc = openMine();
		AdapterView<?> grid = (AdapterView<?>) dlc.findViewById(R.id.my_gridView);
		View mySwitch = dlc.findViewById(R.id.dlc_my_switch);
		assertEquals(View.VISIBLE, mySwitch.getVisibility());
		// The downloaded list shows four: heart, sun, the lake scene (row 2, with the scene mark)
		// and the bubble. The switch flips to the two images of the user's own and back.
		assertEquals(4, grid.getCount());
		assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.my_scene).getVisibility());
		click(mySwitch);
		assertEquals(2, grid.getCount());
		click(mySwitch);
		assertEquals(4, grid.getCount());

		TextView multi = (TextView) dlc.findViewById(R.id.dlc_multi_choice);
		// In multi-choice the button reads 取消. With all four picked, "use" refuses with a toast
		// and starts nothing.
		click(multi);
		assertEquals("取消", multi.getText().toString());
		for (int i = 0; i < 4; i++) {
			tap(grid, i);
		}
		click(dlc.findViewById(R.id.my_use));
		assertEquals("最多选择三张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(dlc).getNextStartedActivity());
		// Tapping the first three again unpicks them and leaves the bubble picked. Delete then
		// removes the bubble's row and its file.
		for (int i = 0; i < 3; i++) {
			tap(grid, i);
		}
		click(dlc.findViewById(R.id.my_delete));
		assertEquals(3, grid.getCount());
		assertEquals(0, count("select * from bubble"));
		assertFalse(new File(themeDir(), "bubble_round.png").exists());

		// On the user's images, still in multi-choice, the first is picked and deleted with its
		// file and its myimage row.
		click(mySwitch);
		tap(grid, 0);
		click(dlc.findViewById(R.id.my_delete));
		assertEquals(1, grid.getCount());
		assertFalse(new File(mine[0]).exists());
		assertEquals(1, count("select * from myimage"));
		// Leaving multi-choice makes a tap open the image's page, which gets the image's own empty
		// key as mine_tag. The second click turns multi-choice back on.
		click(multi);
		tap(grid, 0);	// the one left opens with its own keyword
		assertEquals("", started(dlc, MetarialActivity.class).getStringExtra("mine_tag"));
		click(multi);

		// Three downloaded items picked and used start the editor with flag 1, set multiMaterial
		// with three materials and finish the store.
		click(mySwitch);
		for (int i = 0; i < 3; i++) {
			tap(grid, i);
		}
		click(dlc.findViewById(R.id.my_use));
		assertEquals(1, started(dlc, PhotoActivity.class).getIntExtra("intent_flag", 0));
		assertTrue(MyApplication.getInstance().multiMaterial);
		assertEquals(3, MyApplication.getInstance().getMaterials().size());
		assertTrue(dlc.isFinishing());
	}

	@Test
	public void materialPageFromMine() throws Exception {
		String[] mine = mine();
		DLCActivity dlc = openMine();
		AdapterView<?> grid = (AdapterView<?>) dlc.findViewById(R.id.my_gridView);
		// Outside multi-choice, a tap on the first of the user's images opens its page with its
		// one keyword.
		click(dlc.findViewById(R.id.dlc_my_switch));
		tap(grid, 0);
		MetarialActivity page = Robolectric.buildActivity(MetarialActivity.class, started(dlc, MetarialActivity.class)).setup().get();
		AdapterView<?> keywords = (AdapterView<?>) page.findViewById(R.id.metarial_keyword);
		assertEquals(1, keywords.getCount());

		// Back closes the keyword popup and leaves the tags and the screen as they were.
		click(page.findViewById(R.id.meterial_keyword_my));
		shadowOf(Looper.getMainLooper()).idle();
		View back = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
		// A full back key press goes to the popup's root view. The tags stay as they were and the
		// page's background goes back to invisible.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			back.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		assertEquals(1, keywords.getAdapter().getCount());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.metarial_background).getVisibility());

		// Keywords: a new one, one too long (refused), the old one removed, then saved.
		click(page.findViewById(R.id.meterial_keyword_my));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AdapterView<?> edit = (AdapterView<?>) popup.findViewById(R.id.add_collection_keyword_gridview);
		// Cell 0 adds a word through a dialog. The six-character word is refused with a toast, so
		// the grid holds three cells.
		for (String word : new String[] {"湖水", "太长的关键字"}) {
			tap(edit, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.metarial_keyword_edittext)).setText(word);
			confirm(dialog);
		}
		assertEquals("标签不能超过5个字符", ShadowToast.getTextOfLatestToast());
		assertEquals(3, edit.getCount());
		// Position 2 is the old keyword; it is deleted before saving. The page then lists only 湖水,
		// and the row's key is stored as $湖水.
		tap(edit, 2);
		click(popup.findViewById(R.id.add_collection_keyword_delete));
		click(popup.findViewById(R.id.add_collection_keyword_save));
		assertEquals(1, keywords.getCount());
		assertEquals("湖水", keywords.getItemAtPosition(0));
		Cursor c = db.db.rawQuery("select key from myimage where src = ?", new String[] {MyDB.sqliteEscape(mine[0])});
		c.moveToFirst();
		assertEquals("$湖水", c.getString(0));
		c.close();

		// Delete: the file, its myimage and myscene rows; then the store again.
		click(page.findViewById(R.id.meterial_delete_my));
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(mine[0]).exists());
		assertEquals(1, count("select * from myimage"));
		assertEquals(0, count("select * from myscene"));
		assertEquals(1, started(page, DLCActivity.class).getIntExtra("intent_flag", 0));
		assertTrue(page.isFinishing());

		// A downloaded scene into the editor: its layers by its mid.
		click(dlc.findViewById(R.id.dlc_my_switch));
		tap(grid, 2);
		page = Robolectric.buildActivity(MetarialActivity.class, started(dlc, MetarialActivity.class)).setup().get();
		click(page.findViewById(R.id.meterial_use_my));
		assertEquals(0, started(page, PhotoActivity.class).getIntExtra("intent_flag", -1));
		assertFalse(MyApplication.getInstance().multiMaterial);
		assertEquals(3, MyApplication.getInstance().getType());
		assertEquals(103, MyApplication.getInstance().getMid());
		assertTrue(page.isFinishing() && dlc.isFinishing());
	}

	@Test
	public void mineSearch() throws Exception {
		mine();
		DLCActivity dlc = openMine();
		SearchView search = (SearchView) dlc.findViewById(R.id.my_searchview);
		AdapterView<?> list = (AdapterView<?>) dlc.findViewById(R.id.my_listview);
		// An empty query hides the list and a submitted 森林 fills it with five rows. The second
		// round checks the local matches aren't added on top of the first round's.
		for (int i = 0; i < 2; i++) {	// the second search shows the same, not twice the local matches
			search.setQuery("", false);
			assertEquals(View.INVISIBLE, list.getVisibility());
			search.setQuery("森林", true);
			await(() -> list.getVisibility() == View.VISIBLE);
			assertEquals(5, list.getCount());
		}
		// heart, lake and the round bubble, my image, then the server's theme
		for (int i = 0; i < 5; i++) {
			// Each row's view is built once, so the adapter's getView runs for every kind of row
			// before the taps.
			row(list, i);
		}
		// Row 2, the round bubble, opens its page with flag 5 and type 2 and leaves the bubble's
		// alpha 0.5 in MyApplication. Row 3, the user's image, uses flag 4. Row 4, the server's
		// theme, opens theme 1.
		tap(list, 2);
		Intent page = started(dlc, MetarialActivity.class);
		assertEquals(5, page.getIntExtra("intent_flag", 0));
		assertEquals(2, page.getIntExtra("metarial_type", 0));
		assertEquals(0.5f, MyApplication.getInstance().getRemark().alpha, 1e-6);
		tap(list, 3);
		assertEquals(4, started(dlc, MetarialActivity.class).getIntExtra("intent_flag", 0));
		tap(list, 4);
		assertEquals(1, started(dlc, ThemeActivity.class).getIntExtra("theme_id", 0));
	}
}
