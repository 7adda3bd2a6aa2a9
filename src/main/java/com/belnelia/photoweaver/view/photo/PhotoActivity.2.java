package com.belnelia.photoweaver.view.photo;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.mobeta.android.dslv.DragSortListView;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.view.MagnifierView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.TouchImageView;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import org.opencv.android.OpenCVLoader;

/**
 * Photo editing screen. Each tool button sets a numeric mode on photoMain: eraser 3, recover 4,
 * wand 5, cut 6, grabcut 7, setting 9, mosaic 10, blur 11.
 */
public class PhotoActivity extends FragmentActivity {

	private MenuDrawer menuDrawer = null;

	public TouchImageView photoMain = null;

	private SeekBar seekBar = null;
	public SeekBar seekBarContrast = null;
	public SeekBar seekBarBrightness = null;
	public SeekBar seekBarHue = null;
	private ImageView grabCutButton = null;
	private ImageView eraserButton = null;
	private ImageView recoverButton = null;
	private ImageView cutButton = null;
	private ImageView wandButton = null;

	private ImageView blurAndMosaicSwitch = null;
	private ImageView photoBlurAndMosaicSwitch = null;

	private ImageView lessonGrabCut = null;
	private ImageView lessonLayerSlideOff = null;

	private LinearLayout dummyFunctionBar = null;
	private RelativeLayout settingBackground = null;

	private MagnifierView positionView1 = null;
	private MagnifierView positionView2 = null;
	private RelativeLayout photoLayout = null;

	private PopupWindow popupWindow = null;

	private List<View> myLayerViewList = null;
	public List<MyLayer> layerList = null;

	private LayerListViewAdapter layerListViewAdapter = null;

	private Context context = null;

	/**
	 * Replaced in onCreate by the "APP_IS_FIRST_MAKE" preference, which defaults to true when it
	 * was never written.
	 */
	private boolean isFirst = true;

	private int lessonFlag = 0;

	/**
	 * Stays -1 until onCreate reads "intent_flag" from the extras, which defaults to 0.
	 */
	private int intentFlag = -1;

	private View.OnClickListener funcListener = new View.OnClickListener() {
		public void onClick(View v) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			int heightPixels = outMetrics.heightPixels;
			int statusBarHeight = getStatusBarHeight();
			// Drawer swiping is turned off whenever any function button is tapped.
			menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);

			switch (v.getId()) {
			case R.id.photo_eraser:
				switchToFunctionActionbar();
				initFunction(R.id.photo_eraser);
				eraserButton.setImageResource(R.drawable.eraser_active);
				seekBar.setThumb(getResources()
						.getDrawable(R.drawable.eraser_seekbar));
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setProgress((int) getProgress());
				photoMain.setMode(3);
				seekBar.bringToFront();
				seekBar.requestLayout();
				// The magnifiers are raised after the seek bar, so they draw above it while
				// erasing.
				positionView1.bringToFront();
				positionView1.requestLayout();
				positionView2.bringToFront();
				positionView2.requestLayout();
				photoMain.invalidate();

				clearForward();
				// The tapped button stops taking clicks, so the same tool cannot be started again
				// while active.
				v.setClickable(false);

				// Lesson 6 runs only on a first-time session with a nonzero lessonFlag.
				if (isFirst) {
					if (lessonFlag != 0) {
						lesson_6();
					}
				}
				break;
			case R.id.photo_recover:
				switchToFunctionActionbar();
				initFunction(R.id.photo_recover);
				recoverButton.setImageResource(R.drawable.recover_active);
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setThumb(getResources().getDrawable(
						R.drawable.recover_seekbar));
				seekBar.setProgress((int) getProgress());
				photoMain.setMode(4);
				seekBar.bringToFront();
				seekBar.requestLayout();
				positionView1.bringToFront();
				positionView1.requestLayout();
				positionView2.bringToFront();
				positionView2.requestLayout();
				photoMain.invalidate();

				clearForward();
				v.setClickable(false);
				break;
			case R.id.photo_cut:
				switchToCutFunctionActionbar();
				photoMain.setMode(6);
				initFunction(R.id.photo_cut);
				cutButton.setImageResource(R.drawable.cut_active);

				// The last argument makes the popup focusable, so it takes key and touch input
				// ahead of the activity.
				popupWindow = new PopupWindow(setCutPopUpWindowView(),
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						true);
				// Keeps the popup below the status bar, e.g. 1920 - 75 = 1845 pixels tall.
				popupWindow.setHeight(heightPixels - statusBarHeight);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAtLocation(photoLayout, Gravity.BOTTOM, 0, 0);

				clearForward();
				v.setClickable(false);

				break;
			case R.id.photo_grabcut:
				switchToGrabCutFunctionActionbar();
				photoMain.setMode(7);
				initFunction(R.id.photo_grabcut);
				grabCutButton.setImageResource(R.drawable.grabcut_active);

				popupWindow = new PopupWindow(setGrabCutPopUpWindowView(),
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						true);
				popupWindow.setHeight(heightPixels - statusBarHeight);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAtLocation(photoLayout, Gravity.BOTTOM, 0, 0);

				clearForward();
				v.setClickable(false);

				// The grab-cut lesson hint is hidden once the tool has been chosen.
				if (lessonGrabCut.isShown()) {
					lessonGrabCut.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.photo_wand:
				switchToFunctionActionbar();
				photoMain.setMode(5);
				initFunction(R.id.photo_wand);
				wandButton.setImageResource(R.drawable.wand_active);
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setThumb(getResources().getDrawable(
						R.drawable.wand_seekbar));
				// The wand value is doubled for the bar and cast to int, e.g. 12.5 gives 25 and
				// 12.7 gives 25.
				seekBar.setProgress((int) (getWandProgress() * 2));
				seekBar.bringToFront();
				seekBar.requestLayout();
				photoMain.invalidate();

				showWandHint();

				clearForward();
				v.setClickable(false);
				break;
			case R.id.photo_setting:
				switchToFunctionActionbar();
				dummyFunctionBar.setScaleX(2.0f);
				photoMain.setMode(9);
				initFunction(R.id.photo_setting);
				wandButton.setImageResource(R.drawable.wand_active);
				settingBackground.setVisibility(View.VISIBLE);
				seekBarHue.setVisibility(View.VISIBLE);
				seekBarBrightness.setVisibility(View.VISIBLE);
				seekBarContrast.setVisibility(View.VISIBLE);
				dummyFunctionBar.setVisibility(View.INVISIBLE);
				seekBarBrightness.setThumb(getResources().getDrawable(
						R.drawable.brightness_seekbar));
				seekBarContrast.setThumb(getResources().getDrawable(
						R.drawable.contact_seekbar));
				seekBarHue.setThumb(getResources().getDrawable(
						R.drawable.colour_temperature_seekbar));
				seekBarBrightness.bringToFront();
				seekBarContrast.bringToFront();
				seekBarHue.bringToFront();
				seekBarBrightness.requestLayout();
				seekBarContrast.requestLayout();
				seekBarHue.requestLayout();
				photoMain.invalidate();

				clearForward();
				v.setClickable(false);
				break;
			case R.id.photo_reverse:
				// Only active layers with viewMode 0 are reversed. myLayerViewList must match
				// layerList index for index.
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active
							&& layerList.get(i).viewMode == 0) {
						Bitmap b = ((MyLayerView) (myLayerViewList.get(i)))
								.getBitmap();
						((MyLayerView) (myLayerViewList.get(i)))
								.setImageBitmap(reverseBackground(b));
					}
				}
				updateDrawerMenu();
				break;
			case R.id.photo_mosaic:
				switchToBlurFunctionActionbar();
				blurAndMosaicSwitch.setImageResource(R.drawable.mosaic_on);
				photoBlurAndMosaicSwitch.setImageResource(R.drawable.mosaic_on);
				initFunction(R.id.photo_mosaic);
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setThumb(getResources().getDrawable(
						R.drawable.mosaic_seekbar));
				seekBar.setProgress((int) getProgress());
				photoMain.setMode(10);
				seekBar.bringToFront();
				seekBar.requestLayout();

				clearForward();
				v.setClickable(false);
				break;
			case R.id.photo_blur:
				switchToBlurFunctionActionbar();
				blurAndMosaicSwitch.setImageResource(R.drawable.blur_on);
				photoBlurAndMosaicSwitch.setImageResource(R.drawable.blur_on);
				initFunction(R.id.photo_blur);
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setThumb(getResources()
						.getDrawable(R.drawable.blur_seekbar));
				seekBar.setProgress((int) getProgress());
				photoMain.setMode(11);
				seekBar.bringToFront();
				seekBar.requestLayout();

				clearForward();
				v.setClickable(false);
				break;
			}
		}
	};

	MenuDrawer.OnDrawerStateChangeListener onDrawerStateChangeListener = new MenuDrawer.OnDrawerStateChangeListener() {

		@Override
		public void onDrawerStateChange(int oldState, int newState) {
			// Closing the drawer while the slide-off lesson is visible moves on to lesson 10.
			if (newState == MenuDrawer.STATE_CLOSED) {
				if (lessonLayerSlideOff.isShown()) {
					lesson_10();
				}
			}
		}

		@Override
		public void onDrawerSlide(float openRatio, int offsetPixels) {
		}

	};

	// 拖动侦听器，对图层顺序进行调整
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Removing first and then inserting leaves the item at index to. For example, [A,B,C]
			// with drop(0,2) becomes [B,C,A].
			if (from != to) {
				MyLayer item = layerList.get(from);
				layerList.remove(from);
				layerList.add(to, item);

				// photoMain gets the new order before the layer views are rebuilt from layerList.
				photoMain.setLayerList(layerList);
				removeAllMyLayerView();
				resetAllMyLayerView();

				layerListViewAdapter.notifyDataSetChanged();
			}
		}
	};
	// 侦听器，点击删除图层
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			layerListViewAdapter.remove(which);
		}
	};

	static {
		// The native library is loaded only when OpenCV initialises. On failure, the error is only
		// logged.
		if (!OpenCVLoader.initDebug()) {
			Log.i("PhotoActivity", "OpenCVLoader.initDebug() \u5931\u8d25");
		} else {
			System.loadLibrary("opencv_java3");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		baseLoaderCallback.onManagerConnected(0);
		initData();
		initView();
		buttonForbid();
		menuDrawer.toggleMenu(true);
		// Assumes the starting intent carries extras.
		intentFlag = getIntent().getExtras().getInt("intent_flag", 0);
		isFirst = context.getSharedPreferences("photoweaver", 0).getBoolean("APP_IS_FIRST_MAKE", true);
		// The first lesson starts only on a first-time session opened with intent_flag 1.
		if (isFirst && intentFlag == 1) {
			lesson_1();
		}
		getWindowManager().getDefaultDisplay().getHeight();
		// Saved layers are loaded only when return_flag is -1.
		if (getIntent().getExtras().getInt("return_flag", 0) == -1) {
			loadLayers();
		}
	}

}
