package com.belnelia.photoweaver.view.photo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.LayersHistoryManager;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.view.HorizontalListView;
import com.belnelia.photoweaver.view.MagnifierView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.main.MyApplication;
import java.lang.reflect.Field;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

public class PhotoActivity extends FragmentActivity {
	private MenuDrawer menuDrawer = null;

	private HorizontalListView bubbleListView = null;

	private HorizontalScrollView bubbleBox = null;
	private List<Network.Material> bubbleList = null;

	public BubbleListViewAdapter bubbleListViewAdapter = null;

	public TouchImageView photoMain = null; // 底图

	private HorizontalScrollView photoScrollView = null;// 下拉
	private SeekBar seekBar = null;

	public SeekBar seekBarContrast = null;
	public SeekBar seekBarBrightness = null;
	public SeekBar seekBarHue = null;

	private SeekBar seekBarColor = null;

	private RelativeLayout seekBarColorBackground = null;

	private ImageView backButton_0 = null;
	private ImageView forwardButton_0 = null;

	private ImageView backButton_1 = null;
	private ImageView forwardButton_1 = null;
	private ImageView grabCutButton = null;
	private ImageView eraserButton = null;
	private ImageView recoverButton = null;
	private ImageView cutButton = null;
	private ImageView wandButton = null;
	private ImageView settingButton = null;
	private ImageView reverseButton = null;
	private ImageView mosaicButtoon = null;
	private ImageView blurButton = null;

	private ImageView textBubble = null;
	private ImageView textColor = null;
	private ImageView textReverse = null;
	private ImageView textDelete = null;
	private ImageView textMerge = null;
	private ImageView clearBubble = null;
	private ImageView wandHint = null;

	private LinearLayout dummyFunctionBar = null;// 此栏是防止穿透用的
	private LinearLayout commonFunctionBar = null;
	private LinearLayout textFunctionBar = null; // 装有文字功能的栏

	private RelativeLayout functionBar = null;

	private RelativeLayout mainActionbar = null;
	private RelativeLayout commonActionbar = null;
	private RelativeLayout blurActionbar = null;

	private RelativeLayout settingBackground = null;

	private MagnifierView positionView1 = null;
	private MagnifierView positionView2 = null;

	public boolean isExit = false;

	private RelativeLayout photoLayout = null;
	private List<View> myLayerViewList = null; // 可编辑图层列表

	public List<MyLayer> layerList = null; // 图层列表

	private int position = 0; // 当前图片位置

	private LayersHistoryManager layersHistoryManager = null; // 图层栈

	private boolean isFirst = true;
	private int lessonFlag = 0;

	/**
	 * Acts only when the second magnifier is showing, so repeated calls do not reinitialise the
	 * first one. The hidden magnifier is cleaned before photoMain switches to the visible one.
	 */
	public void switchMagnifier1() {
		if (positionView2.getVisibility() == View.VISIBLE) {
			positionView1.setVisibility(View.VISIBLE);
			positionView2.setVisibility(View.INVISIBLE);
			positionView2.clean();
			photoMain.setMagnifier(positionView1);

			positionView1.initMagnifier(getImageBitmap(), photoMain.getWidth(),
					photoMain.getHeight());
		}
	}

	/**
	 * Mirror of switchMagnifier1, with the roles of the two magnifiers swapped.
	 */
	public void switchMagnifier2() {
		if (positionView1.getVisibility() == View.VISIBLE) {
			positionView1.setVisibility(View.INVISIBLE);
			positionView2.setVisibility(View.VISIBLE);
			positionView1.clean();
			photoMain.setMagnifier(positionView2);

			positionView2.initMagnifier(getImageBitmap(), photoMain.getWidth(),
					photoMain.getHeight());
		}
	}

	private void textBubbleButtonAction() {
		// An alpha of exactly 0.9 is the "bubble box open" flag. The comparison works only because
		// the else branch sets this same value, so both must change together.
		if (textBubble.getAlpha() == 0.9f) {
			bubbleBox.setVisibility(View.INVISIBLE);
			textBubble.setAlpha((float) 1.0);
			textBubble.setImageResource(R.drawable.bubble);
		} else {
			bubbleList = getBubbleFromSharedPreferences();
			bubbleListView.setAdapter(bubbleListViewAdapter);
			setGridViewHeightBasedOnChildren(bubbleListView);
			bubbleBox.setVisibility(View.VISIBLE);
			textBubble.setAlpha((float) 0.9);
			textBubble.setImageResource(R.drawable.bubble_active);
		}
	}

	private void textColorButtonAction() {
		// Same rule as the bubble toggle: an alpha of 0.9 marks the color bar as open.
		if (textColor.getAlpha() == 0.9f) {
			seekBarColorBackground.setVisibility(View.INVISIBLE);
			textColor.setAlpha((float) 1.0);
			textColor.setImageResource(R.drawable.color);
		} else {
			seekBarColorBackground.setVisibility(View.VISIBLE);
			textColor.setAlpha((float) 0.9);
			textColor.setImageResource(R.drawable.color_active);
		}
	}

	public void textCancelAction() {
		bubbleBox.setVisibility(View.INVISIBLE);
		textBubble.setAlpha((float) 1.0);
		textBubble.setImageResource(R.drawable.bubble);

		seekBarColorBackground.setVisibility(View.INVISIBLE);
		textColor.setAlpha((float) 1.0);
		textColor.setImageResource(R.drawable.color);
	}

	/**
	 * Reverse and clear-bubble are enabled together; forbidTextReverse undoes both.
	 */
	public void activeTextReverse() {
		textReverse.setEnabled(true);
		textReverse.setImageResource(R.drawable.reversal);
		clearBubble.setClickable(true);
		clearBubble.setAlpha(1.0f);
	}

	public void forbidTextReverse() {
		textReverse.setEnabled(false);
		textReverse.setImageResource(R.drawable.reversal_off);
		clearBubble.setClickable(false);
		clearBubble.setAlpha(0.6f);
	}

	public void backButtonInvisible() {
		backButton_1.setVisibility(View.INVISIBLE);
		forwardButton_1.setVisibility(View.INVISIBLE);
	}

	public void backButtonVisible() {
		backButton_1.setVisibility(View.VISIBLE);
		forwardButton_1.setVisibility(View.VISIBLE);
	}

	/**
	 * Modes 3, 4 and 5 undo eraser, fill and wand strokes; any other mode does nothing. The index
	 * i reads both layerList and myLayerViewList, so the two lists must have the same order and
	 * length.
	 */
	private void backButtonListener(int mode, View v) {
		switch (mode) {
		case 3:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active)
					((MyLayerView) myLayerViewList.get(i)).eraserBack(); // 撤销橡皮擦
			}
			break;

		case 4:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active)
					((MyLayerView) myLayerViewList.get(i)).recoverBack(); // 撤销填充
			}
			break;

		case 5:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active)
					((MyLayerView) myLayerViewList.get(i)).wandBack(); // 魔术棒填充
																		// 历史后退
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Restores the common editing bars and re-enables every edit button, hiding the text and
	 * bubble panels.
	 */
	public void loadImage() {
		bubbleBox.setVisibility(View.INVISIBLE);
		functionBar.setVisibility(View.VISIBLE);
		commonActionbar.setVisibility(View.VISIBLE);

		textFunctionBar.setVisibility(View.INVISIBLE);

		forwardButton_0.setVisibility(View.VISIBLE);
		backButton_0.setVisibility(View.VISIBLE);

		commonFunctionBar.setVisibility(View.VISIBLE);
		commonFunctionBar.setEnabled(true);
		commonFunctionBar.setAlpha(1.0f);

		photoScrollView.setVisibility(View.VISIBLE);

		seekBarColorBackground.setVisibility(View.INVISIBLE);

		buttonActive();
	}

	private void textMode() {
		// textCancelAction resets both toggles to closed first, so the next call always takes its
		// open branch and shows the color bar.
		textCancelAction();
		textColorButtonAction();

		bubbleBox.setVisibility(View.INVISIBLE);
		textDelete.setVisibility(View.VISIBLE);
		textMerge.setVisibility(View.VISIBLE);
		forwardButton_0.setVisibility(View.INVISIBLE);
		backButton_0.setVisibility(View.INVISIBLE);

		textFunctionBar.setVisibility(View.VISIBLE);
		commonFunctionBar.setVisibility(View.INVISIBLE);
		photoScrollView.setVisibility(View.INVISIBLE);

		seekBarColorBackground.setVisibility(View.VISIBLE);
		seekBarColor.bringToFront();
		seekBarColor.requestLayout();
		photoMain.invalidate();
	}

	/**
	 * Unlike loadImage, this path also disables the edit buttons and hides the common action bar.
	 */
	private void returnMain() {
		// 此处需要撤销全部操作才能退出
		clearBack();

		textBubble.setAlpha((float) 1.0);
		textBubble.setImageResource(R.drawable.bubble);

		photoScrollView.setVisibility(View.VISIBLE);
		seekBarColorBackground.setVisibility(View.INVISIBLE);

		commonFunctionBar.setVisibility(View.VISIBLE);
		bubbleBox.setVisibility(View.INVISIBLE);
		textFunctionBar.setVisibility(View.INVISIBLE);
		textDelete.setVisibility(View.INVISIBLE);
		textMerge.setVisibility(View.INVISIBLE);

		commonActionbar.setVisibility(View.INVISIBLE);

		photoMain.setMode(8);

		buttonForbid();
	}

	/**
	 * An alpha of 0.6 together with non-clickable is the disabled look used throughout this class.
	 * buttonActive reverses every line.
	 */
	private void buttonForbid() {
		grabCutButton.setAlpha(0.6f);
		eraserButton.setAlpha(0.6f);
		recoverButton.setAlpha(0.6f);
		wandButton.setAlpha(0.6f);
		cutButton.setAlpha(0.6f);
		settingButton.setAlpha(0.6f);
		reverseButton.setAlpha(0.6f);
		mosaicButtoon.setAlpha(0.6f);
		blurButton.setAlpha(0.6f);

		grabCutButton.setClickable(false);
		eraserButton.setClickable(false);
		recoverButton.setClickable(false);
		wandButton.setClickable(false);
		cutButton.setClickable(false);
		settingButton.setClickable(false);
		reverseButton.setClickable(false);
		mosaicButtoon.setClickable(false);
		blurButton.setClickable(false);
	}

	private void buttonActive() {
		grabCutButton.setAlpha(1f);
		eraserButton.setAlpha(1f);
		recoverButton.setAlpha(1f);
		wandButton.setAlpha(1f);
		cutButton.setAlpha(1f);
		settingButton.setAlpha(1f);
		reverseButton.setAlpha(1f);
		mosaicButtoon.setAlpha(1f);
		blurButton.setAlpha(1f);

		grabCutButton.setClickable(true);
		eraserButton.setClickable(true);
		recoverButton.setClickable(true);
		wandButton.setClickable(true);
		cutButton.setClickable(true);
		settingButton.setClickable(true);
		reverseButton.setClickable(true);
		mosaicButtoon.setClickable(true);
		blurButton.setClickable(true);
	}

	private void layersBack() {
		// This local shadows the field of the same name, so the field is not changed here.
		int position = layersHistoryManager.loadPosition();
		MyLayer.LayerHistory layerHistory = layerList.get(position).backLayerHistory();
		((MyLayerView) myLayerViewList.get(position)).setImageBitmap(layerHistory.bitmap);
		((MyLayerView) myLayerViewList.get(position)).imageChange(layerHistory.matrix);
		// A count of 1 or less means nothing is left to undo after this step.
		if (layersHistoryManager.historyCount() <= 1)
			forbidMainBack();
		activeMainForward();
	}

	private void layersForward() {
		int position = layersHistoryManager.reLoadPosition();
		MyLayer.LayerHistory layerHistory = layerList.get(position).forwardLayerHistory();
		((MyLayerView) myLayerViewList.get(position)).setImageBitmap(layerHistory.bitmap);
		((MyLayerView) myLayerViewList.get(position)).imageChange(layerHistory.matrix);
		// An empty dustbin means nothing is left to redo.
		if (layersHistoryManager.dusbinCount() == 0)
			forbidMainForward();
		activeMainBack();
	}

	/**
	 * Pushes the layer index onto the shared stack and the snapshot onto that layer's own history.
	 * layersBack and layersForward pop both together, so every save must record both in this
	 * order.
	 */
	private void saveLayersStatus(int position, Bitmap bitmap, Matrix matrix) {
		layersHistoryManager.savePostion(position);
		layerList.get(position).setLayerHistory(bitmap, matrix);
	}

	/**
	 * Activates the layer at the current position and drops all pending redo steps, so nothing
	 * undone before editing can be redone afterwards.
	 */
	public void layerEditor() {
		mainActionbar.setVisibility(View.INVISIBLE);
		functionBar.setVisibility(View.VISIBLE);
		commonActionbar.setVisibility(View.VISIBLE);
		photoMain.setMode(1);
		layerList.get(position).changeActive();
		
		layersHistoryManager.cleanDustbin(); // 清除预留操作
		for(int i=0; i<layerList.size();i++){
			((MyLayerView) myLayerViewList.get(i)).functionHistoryManager.changeFlagToFalse(); //开始编辑的时候将所有可编辑控制控件的buffer标记清除
		}
	}

	/**
	 * Redo counterpart of backButtonListener, with the same modes and the same index pairing
	 * between the two lists.
	 */
	private void forwardButtonListener(int mode, View v) {
		switch (mode) {
		case 3:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active)
					((MyLayerView) myLayerViewList.get(i)).eraserForward(); // 重做橡皮擦
			}
			break;

		case 4:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active)
					((MyLayerView) myLayerViewList.get(i)).recoverForward(); // 重做填充
			}
			break;

		case 5:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active)
					((MyLayerView) myLayerViewList.get(i)).wandForward(); // 重做魔术棒填充
			}
			break;

		default:
			break;
		}
	}

	private void backToMain() {

		// Clears the app-wide scene and material path before finish. isExit is set before finish
		// so that code running during teardown sees it.
		MyApplication.getInstance().cleanAllMyScene();
		MyApplication.getInstance().clearMaterialPath();
		isExit = true;
		finish();
	}

	public void activeMainForward() {

	}

	public void activeMainBack() {

	}

	public void forbidMainForward() {

	}

	public void forbidMainBack() {

	}

	public void activeForward0() {
		forwardButton_0.setEnabled(true);
		forwardButton_0.setAlpha(1.0f);
	}

	public void activeBack0() {
		backButton_0.setEnabled(true);
		backButton_0.setAlpha(1.0f);
	}

	public void forbidForward0() {
		forwardButton_0.setEnabled(false);
		forwardButton_0.setAlpha(0.6f);
	}

	public void forbidBack0() {
		backButton_0.setEnabled(false);
		backButton_0.setAlpha(0.6f);
	}

	public void activeForward1() {
		forwardButton_1.setEnabled(true);
		forwardButton_1.setAlpha(1.0f);
	}

	public void activeBack1() {
		backButton_1.setEnabled(true);
		backButton_1.setAlpha(1.0f);
	}

	public void forbidForward1() {
		forwardButton_1.setEnabled(false);
		forwardButton_1.setAlpha(0.6f);
	}

	public void forbidBack1() {
		backButton_1.setEnabled(false);
		backButton_1.setAlpha(0.6f);
	}

	private void cancelFunction() {

		menuDrawer.setTouchMode(1);
		wandHint.setVisibility(View.INVISIBLE);
		switchToCommonActionbar();
		settingBackground.setVisibility(View.INVISIBLE);

		// Edit buttons become clickable again only when this is not the first run or lessonFlag is
		// 0. Otherwise they keep their current clickable state, while their icons are still reset
		// below.
		if (!isFirst || lessonFlag == 0) {
			grabCutButton.setClickable(true);
			eraserButton.setClickable(true);
			recoverButton.setClickable(true);
			cutButton.setClickable(true);
			wandButton.setClickable(true);
			settingButton.setClickable(true);
			mosaicButtoon.setClickable(true);
			blurButton.setClickable(true);
		}
		photoLayout.setClickable(true);
		grabCutButton.setImageResource(R.drawable.grabcut);
		eraserButton.setImageResource(R.drawable.eraser);
		recoverButton.setImageResource(R.drawable.recover);
		cutButton.setImageResource(R.drawable.cut);
		wandButton.setImageResource(R.drawable.wand);
		settingButton.setImageResource(R.drawable.setting);
		photoMain.setMode(1);
		seekBar.setVisibility(View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.INVISIBLE);
		seekBarBrightness.setVisibility(View.INVISIBLE);
		seekBarContrast.setVisibility(View.INVISIBLE);
		seekBarHue.setVisibility(View.INVISIBLE);
		blurActionbar.setVisibility(View.INVISIBLE);

	}

	private int getStatusBarHeight() {
		int statusBarHeight;
		try {
			// Reads the status bar height through reflection on an internal resource class. Any
			// failure, such as a missing class or field, falls through to the catch branch.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = (Integer) field.get(obj);
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback takes the top of the window's visible frame, so its value depends on
			// how the window is laid out when this runs.
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
		}
		return statusBarHeight;
	}

	/**
	 * Drops redo history only for active layers, then greys out the forward button.
	 */
	private void clearForward() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active)
				((MyLayerView) myLayerViewList.get(i)).clearForward();
		}
		forbidForward0();
	}

	/**
	 * Drops undo history only for active layers, then greys out the back button.
	 */
	private void clearBack() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active)
				((MyLayerView) myLayerViewList.get(i)).clearBack();
		}
		forbidBack0();
	}

	public void showWandHint() {
		wandHint.setVisibility(View.VISIBLE);
	}

	public void hideWandHint() {
		wandHint.setVisibility(View.INVISIBLE);
	}

	
	public Bitmap reverseBackground(Bitmap bmp) {
		// Negates x only, flipping the image left to right. createBitmap shifts the result back
		// into view, so the output keeps the input width and height: for a 100-pixel-wide bitmap,
		// the pixel at x=0 ends up at the right edge. The true flag turns on filtering.
		float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
		Matrix matrixMirrorY = new Matrix();
		matrixMirrorY.setValues(mirrorY);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrixMirrorY, true);
	}
}
