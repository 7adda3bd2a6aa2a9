package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.GrabCut;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.cropper.CropImageView;
import java.util.List;

/**
 * Photo editing screen with popups for text input and GrabCut selection, driven by the active
 * layers in layerList.
 */
public class PhotoActivity extends FragmentActivity {

	private InputMethodManager input;

	private Matrix m1;

	private GrabCut grabCut = null;

	public TouchImageView photoMain = null;

	private CropImageView cropImageView = null;

	private ImageView popCancel = null;
	private ImageView lessonGrabcutCut = null;
	private ImageView lessonGrabcutConfirm = null;

	private ImageView lessonGrabCutEraser = null;
	private ImageView lessonSkipButton = null;

	private EditText inputText = null;
	private TextView inputButton = null;
	private TextView inputCancel = null;

	private ImageView grabRemove = null;
	private ImageView grabRecover = null;
	private ImageView grabOK = null;
	private ImageView grabConfirm = null;
	
	private TextView grabText = null;
	private TextView grabText_select = null;
	
	private ImageView grabHint = null;
	private ImageView grabLessonSkip = null;
	
	private RelativeLayout grabCutActionbar = null;

	private PopupWindow popupWindow = null;

	private Rect rect = null;
	private Rect rectOut = null;

	private List<View> myLayerViewList = null;
	public List<MyLayer> layerList = null;

	private LayerListViewAdapter layerListViewAdapter = null;

	private PhotoActivity photoActivity = null;

	private Context context = null;
	
	private boolean isFirst = true;
	private int lessonFlag = 0;
	

	private View setInputPopUpWindowView() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.text_input_popupwindow, null);
		inputText = (EditText) v.findViewById(R.id.text_popup_input);
		inputButton = (TextView) v.findViewById(R.id.text_popup_confirm);
		inputCancel = (TextView) v.findViewById(R.id.text_popup_cancel);
		// layerList and myLayerViewList are indexed in parallel, and viewMode 1 marks a layer
		// whose view is a MyTextView. If several text layers are active, the last one's text fills
		// the field.
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active
					&& layerList.get(i).viewMode == 1) {
				inputText.setText(((MyTextView) myLayerViewList.get(i))
						.getText());
			}
		}

		inputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke is mirrored live into each active text layer.
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active
							&& layerList.get(i).viewMode == 1) {
						((MyTextView) myLayerViewList.get(i)).setText(s);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		inputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active
							&& layerList.get(i).viewMode == 1) {
						((MyTextView) myLayerViewList.get(i)).confirmText();
					}
				}
				// Confirm and cancel both refresh the bitmap of every active layer, so the layer
				// list shows the confirmed or restored text.
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active) {
						layerList.get(i).setBitmap(getImageBitmap());
					}
				}
				layerListViewAdapter.notifyDataSetChanged();
				updateTextView();
				popupWindow.dismiss();
				input.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		inputCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active
							&& layerList.get(i).viewMode == 1) {
						((MyTextView) myLayerViewList.get(i)).cancelText();
					}
				}
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active) {
						layerList.get(i).setBitmap(getImageBitmap());
					}
				}
				layerListViewAdapter.notifyDataSetChanged();
				updateTextView();
				popupWindow.dismiss();
				input.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		return v;
	}

	private View setGrabCutPopUpWindowView() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.photo_grabcut_popupwindow, null);
		cropImageView = (CropImageView) v.findViewById(R.id.grab_cropImageView);
		cropImageView.setImageBitmap(getImageBitmap());
		cropImageView.imageChange(getOriginImageMatrix());
		popCancel = (ImageView) v.findViewById(R.id.grab_popupwindow_cancel);
		grabLessonSkip = (ImageView) v.findViewById(R.id.grabcut_lesson_skip_button);
		grabHint = (ImageView) v.findViewById(R.id.grab_popupwindow_hint);
		grabRemove = (ImageView) v.findViewById(R.id.grab_popupwindow_remove);
		grabRecover = (ImageView) v
				.findViewById(R.id.grab_popupwindow_recover);
		grabText = (TextView) v.findViewById(R.id.popupwindow_text);
		grabText_select = (TextView) v.findViewById(R.id.popupwindow_text_select);
		grabText_select.setVisibility(View.VISIBLE);
		// photoMain stays hidden while the popup is open; only confirm and cancel make it visible
		// again.
		photoMain.setVisibility(View.INVISIBLE);
		grabOK = (ImageView) v.findViewById(R.id.grab_popupwindow_ok);
		grabConfirm = (ImageView) v.findViewById(R.id.grab_popupwindow_confirm);
		grabCutActionbar = (RelativeLayout) v
				.findViewById(R.id.grab_popupwindow_actionbar2);
		lessonGrabcutCut = (ImageView) v.findViewById(R.id.lesson_grabcut_cut);
		lessonGrabcutConfirm = (ImageView) v.findViewById(R.id.lesson_grabcut_confirm);
		lessonGrabCutEraser = (ImageView) v.findViewById(R.id.lesson_grabcut_eraser);
		if(isFirst && lessonFlag != 0){
			lessonGrabcutCut.setVisibility(View.VISIBLE);
			grabLessonSkip.setVisibility(View.VISIBLE);
			lessonSkipButton.setVisibility(View.INVISIBLE);
		}
		grabLessonSkip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				lesson_14();
			}
		});
		// rectOut is reused by grabOK and updateGrabCutLayer, so the overlay shows the last
		// selection.
		rectOut = new Rect();
		grabOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int x = getImageBitmap().getWidth();
				int y = getImageBitmap().getHeight();
				// A new GrabCut is built on every press, so the mask from an earlier selection is
				// discarded.
				grabCut = new GrabCut(getImageBitmap());
				cropImageView.getActualCropRect().roundOut(rectOut);
				float matrixValue[] = new float[9];
				getOriginImageMatrix().getValues(matrixValue);
				// Crop rect coordinates are divided by the view scale to get bitmap pixels; with
				// MSCALE_X 0.5, a crop right edge of 400 becomes 800. Vertical edges use the same
				// X scale, so this relies on equal scaling on both axes.
				int left = (int) (rectOut.left / matrixValue[Matrix.MSCALE_X]);
				int top = (int) (rectOut.top / matrixValue[Matrix.MSCALE_X]);
				int bottom = (int) (rectOut.bottom / matrixValue[Matrix.MSCALE_X]);
				int right = (int) (rectOut.right / matrixValue[Matrix.MSCALE_X]);

				// 选区覆盖整张图时向内收缩
				if (left == 0 && right == x) {
					left += 10;
					if (right >= 0) {
						right -= 10;
					} else {
						right += 10;
					}
				}
				// Same inward margin for a selection covering the full bitmap height.
				if (top == 0 && bottom == y) {
					top += 10;
					if (bottom >= 0) {
						bottom -= 10;
					} else {
						bottom += 10;
					}
				}
				rect = new Rect(left, top, right, bottom);
				grabCut.grabCutImageWithRect(rect);
				// maskImage is read only after grabCutImageWithRect has run on this instance.
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active) {
						((MyLayerView) myLayerViewList.get(i))
								.baseGrabCut(grabCut.maskImage);
					}
				}
				cropImageView.setImageBitmap(getImageBitmap());
				// m1 receives a copy of the image matrix, and that copy is handed to the crop
				// view.
				m1.set(getOriginImageMatrix());
				cropImageView.imageChange(m1);
				cropImageView
						.getCropOverlayView()
						.setMode(3);
				cropImageView.getCropOverlayView().setGrabCut(grabCut,
						photoActivity);
				cropImageView.getCropOverlayView().setPointScale(
						matrixValue[Matrix.MSCALE_X]);
				grabCutActionbar.setVisibility(View.VISIBLE);
				grabOK.setVisibility(View.VISIBLE);
				cropImageView.getCropOverlayView().showRect(rectOut);

				grabText.setVisibility(View.VISIBLE);
				grabConfirm.setVisibility(View.VISIBLE);
				grabOK.setVisibility(View.INVISIBLE);
				grabText_select.setVisibility(View.INVISIBLE);
				// 新手模式
				if(isFirst && lessonFlag != 0){
					lesson_3();
				}
			}
		});
		grabHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PhotoActivity.this, GrabCutHintActivity.class);
				startActivity(intent);
			}
		});
		grabConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active) {
						((MyLayerView) myLayerViewList.get(i))
								.grabCut(grabCut.maskImage);
						((MyLayerView) myLayerViewList.get(i)).confirmGrabCut();
						myLayerViewList.get(i).setVisibility(View.VISIBLE);
						((MyLayerView) myLayerViewList.get(i)).functionHistoryManager
								.changeFlagToTrue();
					}
				}
				photoMain.setVisibility(View.VISIBLE);
				popupWindow.dismiss();
				updateDrawerMenu();
				cancelFunction();
				if(isFirst && lessonFlag != 0){
					lessonSkipButton.setVisibility(View.VISIBLE);
					lesson_5();
				}
			}
		});
		popCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 新手教程进行中时不允许取消
				if(!isFirst || lessonFlag == 0){
					popupWindow.dismiss();
					cancelFunction();
					for (int i = 0; i < layerList.size(); i++) {
						if (layerList.get(i).active) {
							myLayerViewList.get(i).setVisibility(View.VISIBLE);
							((MyLayerView) myLayerViewList.get(i)).resetGrabCut();
						}
					}
					photoMain.setVisibility(View.VISIBLE);
				}
			}
		});
		grabRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Grab mode -1 means no brush has been chosen yet; the first press picks remove,
				// which is overlay mode 1 and grab mode 0. Otherwise it toggles only when the
				// current mode is not already 0.
				if (grabCut.getGrabMode() == -1) {
					cropImageView.getCropOverlayView()
							.setMode(1);
					grabCut.setGrabMode(0);
					if(isFirst && lessonFlag != 0){
						lesson_4();
					}
				} else if (grabCut.getGrabMode() != 0) {
					grabCut.changeGrabMode();
				}
				changeGrabRemoveAndRecover();
			}
		});
		grabRecover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press picks recover, which is overlay mode 2 and grab mode 1.
				// Otherwise it toggles only when the current mode is 0.
				if (grabCut.getGrabMode() == -1) {
					cropImageView
							.getCropOverlayView()
							.setMode(2);
					grabCut.setGrabMode(1);
				} else if (grabCut.getGrabMode() == 0) {
					grabCut.changeGrabMode();
				}
				changeGrabRemoveAndRecover();
			}
		});
		return v;
	}

	/**
	 * Mode 0 highlights remove; every other mode, including -1, highlights recover.
	 */
	private void changeGrabRemoveAndRecover() {
		if (grabCut.getGrabMode() == 0) {
			grabRemove.setImageResource(R.drawable.remove2_active);
			grabRecover.setImageResource(R.drawable.recover2);
		} else {
			grabRemove.setImageResource(R.drawable.remove2);
			grabRecover.setImageResource(R.drawable.recover2_active);
		}
	}

	/**
	 * 对激活的图层应用当前GrabCut遮罩并刷新裁剪视图
	 */
	public void updateGrabCutLayer() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				((MyLayerView) myLayerViewList.get(i))
						.baseGrabCut(grabCut.maskImage);
			}
		}
		cropImageView.setImageBitmap(getImageBitmap());
		cropImageView.imageChange(getOriginImageMatrix());
		cropImageView.getCropOverlayView().showRect(rectOut);
	}

	/**
	 * 保存GrabCut成功的版本
	 */
	public void saveGrabCutHistory(){
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				((MyLayerView) myLayerViewList.get(i))
						.saveGrabCutHistory(grabCut.maskImage);
			}
		}
	}
}
