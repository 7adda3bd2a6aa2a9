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
		File file = new File(name.startsWith("/") ? name : RuntimeEnvironment.getApplication().getFilesDir() + "/" + name);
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
		photoMain.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dump() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < photo.layerList.size(); i++) {
			com.belnelia.photoweaver.model.MyLayer l = photo.layerList.get(i);
			b.append(i + ":mode" + l.viewMode + " act" + l.active + " vis" + l.visible + " bmp" + (l.bitmap == null ? "null" : l.bitmap.getWidth() + "x" + l.bitmap.getHeight()) + " m" + l.getMatrix() + "\n");
		}
		b.append("children " + photoMain.getChildCount());
		return b.toString();
	}

	static String px(Bitmap b) {
		java.util.TreeMap<String,Integer> m = new java.util.TreeMap<String,Integer>();
		for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) { String k = Integer.toHexString(b.getPixel(x, y)); m.put(k, m.containsKey(k) ? m.get(k) + 1 : 1); }
		return b.getWidth() + "x" + b.getHeight() + " " + m;
	}

	private void tapSeek(android.view.View v, float fx) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() * fx, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, 1, x, y, 0));
	}

	private void touch(android.view.View v, int action, float... xy) {
		int n = xy.length / 2;
		android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[n];
		android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new android.view.MotionEvent.PointerProperties(); pp[i].id = i;
			pc[i] = new android.view.MotionEvent.PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
		}
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void add(String name, int w, int h, int color) throws Exception {
		MyApplication.getInstance().setMaterialPath(png(name, w, h, color));
		MyApplication.getInstance().setType(1);
		MyApplication.getInstance().singleMatial();
		back();
	}

	@Test
	public void probeLayers() throws Exception {
		open(false);
		add("a.png", 100, 60, Color.RED);
		add("b.png", 60, 100, Color.BLUE);
		add("c.png", 80, 80, Color.GREEN);
		System.out.println("THREE\n" + dump());
		photo.findViewById(R.id.slide_switcher).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView list = (android.widget.ListView) photo.findViewById(R.id.layer_listview);
		System.out.println("list " + list.getChildCount() + " shown " + list.isShown() + " h " + list.getHeight());
		list.performItemClick(list.getChildAt(1), 1, 1);
		System.out.println("SELECT 1\n" + dump());
		shadowOf(Looper.getMainLooper()).idle();
		// move up row 2
		list.getChildAt(2).findViewById(R.id.item_move_up).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("MOVEUP 2\n" + dump());
		// hide row 0 (inactive), try hide active
		list.getChildAt(0).findViewById(R.id.item_visible).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("HIDE 0\n" + dump());
		list.getChildAt(2).findViewById(R.id.item_visible).performClick();
		System.out.println("HIDE active: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n" + dump());
		list.getChildAt(0).findViewById(R.id.item_visible).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// drag row 2 to row 0
		android.view.View r2 = list.getChildAt(2), r0 = list.getChildAt(0);
		float y2 = r2.getTop() + r2.getHeight() / 2f, y0 = r0.getTop() + 5;
		System.out.println("rows " + r0.getTop() + " " + r2.getTop() + " h " + r2.getHeight() + " thumb " + r2.findViewById(R.id.item_layer).getLeft() + "-" + r2.findViewById(R.id.item_layer).getRight() + " list w " + list.getWidth());
		System.out.println("layoutreq " + list.isLayoutRequested() + " longclickable " + list.isLongClickable() + " pos " + list.pointToPosition(50, (int) y2));
		touch(list, 0, 10, y2);
		java.lang.reflect.Field f = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("dragFrom"); f.setAccessible(true);
		System.out.println("pressed? " + list.getChildAt(2).isPressed() + " from " + f.get(list));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
		System.out.println("pressed? " + list.getChildAt(2).isPressed() + " from " + f.get(list));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		System.out.println("pressed? " + list.getChildAt(2).isPressed() + " from " + f.get(list));
		touch(list, 2, 10, y0);
		System.out.println("from " + f.get(list));
		touch(list, 1, 10, y0);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DRAG 2->0\n" + dump());
		for (int i = 0; i < photoMain.getChildCount(); i++) System.out.println("child " + i + " " + ((com.belnelia.photoweaver.view.MyLayerView) photoMain.getChildAt(i)).getBitmap().getWidth() + " a" + photoMain.getChildAt(i).getAlpha());
		// pan
		photo.findViewById(R.id.slide_switcher).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		touch(photoMain, 0, 100, 100);
		touch(photoMain, 2, 130, 110);
		touch(photoMain, 1, 130, 110);
		System.out.println("PAN\n" + dump());
		touch(photoMain, 0, 100, 100);
		touch(photoMain, 5 | (1 << 8), 100, 100, 200, 100);
		touch(photoMain, 2, 100, 100, 100, 200);
		touch(photoMain, 6 | (1 << 8), 100, 100, 100, 200);
		touch(photoMain, 1, 100, 100);
		System.out.println("PINCH\n" + dump());
		photo.findViewById(R.id.photo_delete).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DELETE\n" + dump());
		// rebuild
		controller.pause().stop().destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("intent_flag", 1);
		controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
		photo = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		photoMain = (TouchImageView) photo.findViewById(R.id.photo_main);
		System.out.println("REBUILT\n" + dump());
		list = (android.widget.ListView) photo.findViewById(R.id.layer_listview);
		System.out.println("list " + list.getAdapter().getCount()+ " children " + list.getChildCount() + " shown " + list.isShown() + " open " + photo.getMenuDrawer().isMenuVisible());
		photo.findViewById(R.id.slide_switcher).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		photo.findViewById(R.id.slide_switcher).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("list " + list.getAdapter().getCount()+ " children " + list.getChildCount() + " shown " + list.isShown() + " open " + photo.getMenuDrawer().isMenuVisible());
		touch(photoMain, 0, 100, 100);
		touch(photoMain, 2, 130, 110);
		touch(photoMain, 1, 130, 110);
		System.out.println("PAN2\n" + dump());
	}

	private String lessons() {
		StringBuilder b = new StringBuilder();
		int[] ids = { R.id.lesson_add_photo, R.id.lesson_take_photo, R.id.lesson_grabcut, R.id.lesson_eraser, R.id.lesson_eraser_confirm, R.id.lesson_layer_slide_on, R.id.lesson_change_layer, R.id.lesson_layer_off, R.id.lesson_merge, R.id.lesson_skip };
		for (int id : ids) {
			android.view.View v = photo.findViewById(id);
			if (v != null && v.isShown()) b.append(photo.getResources().getResourceEntryName(id) + " ");
		}
		return b.toString();
	}

	private void click(int id) {
		android.view.View v = photo.findViewById(id);
		if (!v.isClickable()) System.out.println("NOT CLICKABLE " + photo.getResources().getResourceEntryName(id));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private android.view.View popup(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void probeLesson() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0).edit().clear().commit();
		com.belnelia.photoweaver.view.main.MainActivity main = Robolectric.buildActivity(com.belnelia.photoweaver.view.main.MainActivity.class).setup().get();
		main.findViewById(R.id.main_start).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(PhotoActivity.class, start).setup();
		photo = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		photoMain = (TouchImageView) photo.findViewById(R.id.photo_main);
		System.out.println("L1 " + lessons() + "\n" + dump());
		click(R.id.menudrawer_add);
		System.out.println("addmenu " + lessons());
		click(R.id.menudrawer_photo);
		System.out.println("started " + shadowOf(photo).getNextStartedActivity());
		MyApplication.getInstance().setCameraFlag(true);
		MyApplication.getInstance().setCameraFile(png("cam.jpg", 40, 30, Color.BLUE));
		back();
		System.out.println("L2 " + lessons() + " eraser clickable " + photo.findViewById(R.id.photo_eraser).isClickable() + "\n" + dump());
		click(R.id.photo_grabcut);
		popup(R.id.grab_popupwindow_ok).performClick();
		System.out.println("L3 " + lessons());
		popup(R.id.grab_popupwindow_remove).performClick();
		popup(R.id.grab_popupwindow_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("L5 " + lessons());
		click(R.id.photo_eraser);
		System.out.println("L6 " + lessons());
		click(R.id.photo_confirm);
		System.out.println("L7 " + lessons());
		click(R.id.slide_switcher);
		System.out.println("L8 " + lessons() + " open " + photo.getMenuDrawer().isMenuVisible());
		android.widget.ListView list = (android.widget.ListView) photo.findViewById(R.id.layer_listview);
		list.getChildAt(1).findViewById(R.id.item_move_up).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("L9 " + lessons() + "\n" + dump());
		click(R.id.slide_switcher);
		System.out.println("L10 " + lessons() + " open " + photo.getMenuDrawer().isMenuVisible());
		click(R.id.photo_merge);
		System.out.println("L13 " + lessons() + " pref " + RuntimeEnvironment.getApplication().getSharedPreferences("photoweaver", 0).getBoolean("APP_IS_FIRST_MAKE", true));
	}

	/** A touch on the window, at points given in v's own coordinates. */
	private void wtouch(android.view.View v, int action, float... xy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float[] w = xy.clone();
		for (int i = 0; i < w.length; i += 2) { w[i] += at[0]; w[i + 1] += at[1]; }
		touch(photo.getWindow().getDecorView(), action, w);
	}

	@Test
	public void probeWindow() throws Exception {
		open(false);
		add("a.png", 100, 60, Color.RED);
		add("b.png", 60, 100, Color.BLUE);
		System.out.println("TWO open " + photo.getMenuDrawer().isMenuVisible() + "\n" + dump());
		wtouch(photoMain, 0, 100, 100);
		wtouch(photoMain, 2, 130, 110);
		wtouch(photoMain, 1, 130, 110);
		System.out.println("PAN\n" + dump());
		wtouch(photoMain, 0, 100, 100);
		wtouch(photoMain, 5 | (1 << 8), 100, 100, 200, 100);
		wtouch(photoMain, 2, 100, 100, 100, 300);
		wtouch(photoMain, 6 | (1 << 8), 100, 100, 100, 300);
		wtouch(photoMain, 1, 100, 100);
		System.out.println("PINCH\n" + dump());
		click(R.id.slide_switcher);
		android.widget.ListView list = (android.widget.ListView) photo.findViewById(R.id.layer_listview);
		android.view.View r1 = list.getChildAt(1), r0 = list.getChildAt(0);
		wtouch(list, 0, 8, r1.getTop() + 50);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		wtouch(list, 2, 8, r0.getTop() + 10);
		wtouch(list, 1, 8, r0.getTop() + 10);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DRAG\n" + dump());
		click(R.id.slide_switcher);
		System.out.println("open " + photo.getMenuDrawer().isMenuVisible());
		controller.recreate();
		photo = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		photoMain = (TouchImageView) photo.findViewById(R.id.photo_main);
		System.out.println("RECREATED open " + photo.getMenuDrawer().isMenuVisible() + "\n" + dump());
		list = (android.widget.ListView) photo.findViewById(R.id.layer_listview);
		System.out.println("list " + list.getAdapter().getCount()+ " children " + list.getChildCount());
	}

	@Test
	public void probeText() throws Exception {
		open(false);
		String dir = com.belnelia.photoweaver.tool.FileManager.getImgDir("theme", photo);
		png(dir + "bub.png", 120, 80, Color.CYAN);
		com.belnelia.photoweaver.model.MyDB db = com.belnelia.photoweaver.model.MyDB.getInstance(photo);
		db.db.execSQL("insert into bubble(src,thumb,title,tag,top,left,right,bottom,alpha,color,bid,type) values (?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"bub.png", "bub.png", "b", "", 0.1, 0.1, 0.1, 0.1, 1, Color.BLACK, 3, 2});
		photo.findViewById(R.id.menudrawer_add).performClick();
		photo.findViewById(R.id.menudrawer_text).performClick();
		System.out.println("TEXT\n" + dump());
		com.belnelia.photoweaver.view.MyTextView tv = (com.belnelia.photoweaver.view.MyTextView) photoMain.getChildAt(0);
		photo.findViewById(R.id.photo_text_text).performClick();
		android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("pop " + pop + " showing " + pop.isShowing());
		android.widget.EditText et = (android.widget.EditText) pop.getContentView().findViewById(R.id.text_popup_input);
		et.setText("Hi");
		pop.getContentView().findViewById(R.id.text_popup_confirm).performClick();
		System.out.println("typed " + tv.getText() + " showing " + pop.isShowing() + "\n" + dump());
		System.out.println("layer px " + px(photo.layerList.get(0).bitmap));
		shadowOf(Looper.getMainLooper()).idle();
		android.view.View seek = photo.findViewById(R.id.seekBar_color);
		System.out.println("seek " + seek.getWidth() + " shown " + seek.isShown());
		tapSeek(seek, 0.02f);
		System.out.println("colour " + ((android.widget.SeekBar) seek).getProgress() + " px " + px(photo.layerList.get(0).bitmap));
		photo.findViewById(R.id.photo_text_bubble).performClick();
		System.out.println("box " + photo.findViewById(R.id.bubble_add_box).getVisibility());
		com.belnelia.photoweaver.view.HorizontalListView strip = (com.belnelia.photoweaver.view.HorizontalListView) photo.findViewById(R.id.bubble_listview);
		System.out.println("strip " + strip.getAdapter().getCount());
		strip.performItemClick(null, 0, 0);
		System.out.println("bubbled px " + px(photo.layerList.get(0).bitmap) + "\n" + dump());
		photo.findViewById(R.id.photo_text_reverse).performClick();
		Bitmap b = photo.layerList.get(0).bitmap;
		System.out.println("flipped px " + px(b));
		photo.findViewById(R.id.bubble_add).performClick();
		System.out.println("started " + shadowOf(photo).getNextStartedActivity());
		png(dir + "pick.png", 100, 60, Color.MAGENTA);
		MyApplication.getInstance().setRemark(((com.belnelia.photoweaver.model.Network.Material) photo.bubbleListViewAdapter.getItem(0)).remark);
		MyApplication.getInstance().setMaterialPath(dir + "pick.png");
		MyApplication.getInstance().setType(2);
		MyApplication.getInstance().setMid(4);
		MyApplication.getInstance().singleMatial();
		back();
		System.out.println("picked px " + px(photo.layerList.get(0).bitmap) + "\n" + dump());
		photo.findViewById(R.id.bubble_clear).performClick();
		System.out.println("cleared px " + px(photo.layerList.get(0).bitmap));
		// empty text
		photo.findViewById(R.id.photo_text_text).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		et = (android.widget.EditText) pop.getContentView().findViewById(R.id.text_popup_input);
		System.out.println("prefill " + et.getText());
		et.setText("");
		pop.getContentView().findViewById(R.id.text_popup_confirm).performClick();
		System.out.println("empty px " + px(photo.layerList.get(0).bitmap));
		photo.findViewById(R.id.photo_delete_text).performClick();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("deleted\n" + dump());
	}

	@Test
	public void probe() throws Exception {
		open(false);
		System.out.println("size " + photoMain.getWidth() + "x" + photoMain.getHeight() + " layers " + photo.layerList.size());
		photo.findViewById(R.id.menudrawer_add).performClick();
		photo.findViewById(R.id.menudrawer_photo).performClick();
		System.out.println("started " + shadowOf(photo).getNextStartedActivity());
		MyApplication.getInstance().setCameraFlag(true);
		MyApplication.getInstance().setCameraFile(png("cam.jpg", 40, 30, Color.BLUE));
		back();
		System.out.println("CAMERA\n" + dump());
		photo.findViewById(R.id.menudrawer_album).performClick();
		System.out.println("started " + shadowOf(photo).getNextStartedActivity());
		MyApplication.getInstance().setMaterialPath(png("a.png", 100, 60, Color.RED));
		MyApplication.getInstance().setType(1);
		MyApplication.getInstance().singleMatial();
		back();
		System.out.println("ALBUM\n" + dump());
		// scene
		String dir = com.belnelia.photoweaver.tool.FileManager.getImgDir("theme", photo);
		png(dir + "base.png", 80, 80, Color.GREEN);
		png(dir + "top.png", 20, 20, Color.YELLOW);
		com.belnelia.photoweaver.model.MyDB db = com.belnelia.photoweaver.model.MyDB.getInstance(photo);
		db.db.execSQL("insert into material(height,materialSrc,materialThumb,materialTitle,mid,tag,tid,type,width,zipsrc) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{80, "s.zip", "", "", 7, "", 1, 3, 80, "s.zip"});
		db.db.execSQL("insert into scene(alpha,angle,height,src,text,type,width,x,y,mid) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{255, 0, 20, "top.png", "", 1, 20, 10, 10, 7});
		db.db.execSQL("insert into scene(alpha,angle,height,src,text,type,width,x,y,mid) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{255, 0, 80, "base.png", "", 1, 80, 0, 0, 7});
		MyApplication.getInstance().setMaterialPath(dir + "s.png");
		MyApplication.getInstance().setType(3);
		MyApplication.getInstance().setMid(7);
		MyApplication.getInstance().singleMatial();
		back();
		System.out.println("SCENE\n" + dump());
		// bubble text
		png(dir + "bub.png", 120, 80, Color.CYAN);
		com.belnelia.photoweaver.model.Network.Remark remark = new com.belnelia.photoweaver.model.Network(photo).new Remark();
		remark.top = 0.1f; remark.bottom = 0.1f; remark.left = 0.1f; remark.right = 0.1f; remark.alpha = 1; remark.color = Color.BLACK;
		MyApplication.getInstance().setRemark(remark);
		MyApplication.getInstance().setMaterialPath(dir + "bub.png");
		MyApplication.getInstance().setType(2);
		MyApplication.getInstance().singleMatial();
		back();
		System.out.println("BUBBLE\n" + dump());
		photo.findViewById(R.id.menudrawer_add).performClick();
		photo.findViewById(R.id.menudrawer_text).performClick();
		System.out.println("TEXT\n" + dump());
		photo.findViewById(R.id.menudrawer_text).performClick();
		System.out.println("TEXT3 " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n" + dump());
	}
}
