package com.belnelia.photoweaver.view.photo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.cropper.CropImageView;
import com.belnelia.photoweaver.view.main.MyApplication;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends FragmentActivity {
	private Network network = null;
	private Dialog waitDialog;
	private HorizontalScrollView bubbleBox = null;
	private ImageView addMethod = null;
	private ImageView addAlbum = null;
	private ImageView addText = null;
	public TouchImageView photoMain = null;
	private HorizontalScrollView photoScrollView = null;
	private RelativeLayout seekBarColorBackground = null;
	private ImageView mainReturn = null;
	private MyDB myDB;
	private CropImageView cropImageView = null;
	private ImageView backButton_0 = null;
	private ImageView forwardButton_0 = null;
	private ImageView saveLayer = null;
	private ImageView grabCutButton = null;
	private ImageView eraserButton = null;
	private ImageView recoverButton = null;
	private ImageView cutButton = null;
	private ImageView wandButton = null;
	private ImageView settingButton = null;
	private ImageView reverseButton = null;
	private ImageView mosaicButtoon = null;
	private ImageView blurButton = null;
	private ImageView photoMerge = null;
	private ImageView layerDelete = null;

	// new lesson
	private RelativeLayout lessonSkip = null;
	private ImageView lessonAddPhoto = null;
	private ImageView lessonTakePhoto = null;
	private ImageView lessonGrabCut = null;
	private ImageView lessonEraser = null;
	private ImageView lessonGrabcutCut = null;
	private ImageView lessonGrabcutConfirm = null;
	private ImageView lessonGrabCutEraser = null;

	private LinearLayout commonFunctionBar = null;
	private LinearLayout textFunctionBar = null;
	private RelativeLayout functionBar = null;
	private RelativeLayout commonActionbar = null;
	private RelativeLayout.LayoutParams relativeLayout = null;

	private PopupWindow popupWindow = null;
	private List<View> myLayerViewList = null;
	public List<MyLayer> layerList = null;
	private LayerListViewAdapter layerListViewAdapter = null;
	private Context context = null;

	private boolean isFirst = true;
	private int lessonFlag = 0;
	private int intentFlag = -1;

	private List<Matrix> myMatrixList = new ArrayList<Matrix>();

	/**
	 * Marks only index mov active, in both the adapter item and layerList; an out-of-range mov
	 * leaves no layer active.
	 */
	private void setActiveLayer(int mov) {
		for (int i = 0; i < layerList.size(); i++) {
			if (i == mov) {
				((MyLayer) layerListViewAdapter.getItem(i)).active = true;
				layerList.get(i).active = true;
				if (layerList.get(i).viewMode == 0) {
					// During the lesson (lessonFlag above 0 on the first pass) the bars are set
					// directly instead of resetting through loadImage.
					if (isFirst && lessonFlag != 0) { 
						bubbleBox.setVisibility(View.INVISIBLE);
						functionBar.setVisibility(View.VISIBLE);
						commonActionbar.setVisibility(View.VISIBLE);
						textFunctionBar.setVisibility(View.INVISIBLE);
						forwardButton_0.setVisibility(View.VISIBLE);
						backButton_0.setVisibility(View.VISIBLE);
						commonFunctionBar.setVisibility(View.VISIBLE);
						commonFunctionBar.setEnabled(true);
						commonFunctionBar.setAlpha(1f);
						photoScrollView.setVisibility(View.VISIBLE);
						seekBarColorBackground.setVisibility(View.INVISIBLE);
					} else {
						// 设置功能栏回到初始状态
						loadImage();
					}
				} else {
					// Any viewMode other than 0 is handled as a text layer.
					textMode();
				}
				// Layers before the active one are dimmed to 0.6; the active layer and those after
				// it stay fully opaque.
				for (int j = 0; j < i; j++) {
					myLayerViewList.get(j).setAlpha(0.6f);
				}
				for (int k = i; k < layerList.size(); k++) {
					myLayerViewList.get(k).setAlpha(1.0f);
				}
			} else {
				((MyLayer) layerListViewAdapter.getItem(i)).active = false;
				layerList.get(i).active = false;
			}
		}
	}

	/**
	 * Acts on every layer marked active, not just the first.
	 */
	private void initFunction(int id) {
		switch (id) {
		case R.id.photo_grabcut:
			for (int i = 0; i < layerList.size(); i++) {
				// Grab cut and cut hide the layer view while the tool is set up; the confirm and
				// cancel handlers of the crop popup show active layers again.
				if (layerList.get(i).active) {
					((View) myLayerViewList.get(i))
							.setVisibility(View.INVISIBLE);
					((MyLayerView) myLayerViewList.get(i)).initGrabCut();
				}
			}
			break;
		case R.id.photo_eraser:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active) {
					((MyLayerView) myLayerViewList.get(i)).initEraser();
				}
			}

			break;
		case R.id.photo_recover:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active) {
					((MyLayerView) myLayerViewList.get(i)).initRecover();
				}
			}

			break;
		case R.id.photo_cut:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active) {
					((View) myLayerViewList.get(i))
							.setVisibility(View.INVISIBLE);
					((MyLayerView) myLayerViewList.get(i)).initCut();
				}
			}

			break;
		case R.id.photo_wand:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active) {
					((MyLayerView) myLayerViewList.get(i)).initWand();
				}
			}

			break;
		case R.id.photo_setting:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active) {
					((MyLayerView) myLayerViewList.get(i)).initSetting();
				}
			}

			break;
		case R.id.photo_mosaic:
			for (int i = 0; i < layerList.size(); i++) {
				// Mosaic and blur both set the layer's blur flag to true.
				if (layerList.get(i).active) {
					((MyLayerView) myLayerViewList.get(i)).initMosaic();
					((MyLayerView) myLayerViewList.get(i)).setBlurFlag(true);
				}
			}

			break;
		case R.id.photo_blur:
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).active) {
					((MyLayerView) myLayerViewList.get(i)).initBlur();
					((MyLayerView) myLayerViewList.get(i)).setBlurFlag(true);
				}
			}

			break;
		default:
			break;
		}
	}

	// true:没效果 false:有效果
	private boolean getBlurFlag() {
		// When several layers are active the last one decides; with none active this returns true.
		boolean flag = true;
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				flag = ((MyLayerView) myLayerViewList.get(i)).getBlurFlag();
			}
		}
		return flag;
	}

	// 获取画笔粗细
	private float getProgress() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				return ((MyLayerView) myLayerViewList.get(i)).paint
						.getStrokeWidth();
			}
		}
		// 50 is the stroke width used when no layer is active.
		return 50;
	}

	// 获取魔棒容差
	private float getWandProgress() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				return ((MyLayerView) myLayerViewList.get(i)).torlerance;
			}
		}
		// 50 is the wand tolerance used when no layer is active.
		return 50;
	}

	// 获取图片
	private Bitmap getImageBitmap() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active
					&& layerList.get(i).viewMode == 0) {
				return ((MyLayerView) myLayerViewList.get(i)).getBitmap();
			} else if (layerList.get(i).active
					&& layerList.get(i).viewMode == 1) {
				return ((MyTextView) myLayerViewList.get(i)).getBitmap();
			}
		}
		// Null when no layer is active or the active one has a viewMode other than 0 or 1.
		return null;
	}

	private Matrix getOriginImageMatrix() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				return ((MyLayerView) myLayerViewList.get(i)).getOriginMatrix();
			}
		}
		// Null when no layer is active.
		return null;
	}

	private Matrix getImageMatrix() {
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(i).active) {
				return ((MyLayerView) myLayerViewList.get(i)).getMatrix();
			}
		}
		// Null when no layer is active.
		return null;
	}

	/**
	 * Reads the bubble table from the database. Columns are taken by position, starting at 1, so
	 * the table layout must keep this order.
	 */
	public List<Network.Material> getBubbleFromSharedPreferences() {
		List<Network.Material> myBubbleList = new ArrayList<Network.Material>();
		try {
			Network.Material myBubble;
			String sql = "select * from bubble";
			Cursor c = myDB.db.rawQuery(sql, new String[] {});
			c.getCount();
			while (c.moveToNext()) {
				myBubble = network.new Material();
				myBubble.materialSrc = MyDB.sqliteRegain(c.getString(1));
				myBubble.materialThumb = MyDB.sqliteRegain(c.getString(2));
				myBubble.materialTitle = MyDB.sqliteRegain(c.getString(3));
				myBubble.tag = MyDB.sqliteRegain(c.getString(4));
				myBubble.remark.top = c.getFloat(5);
				myBubble.remark.left = c.getFloat(6);
				myBubble.remark.right = c.getFloat(7);
				myBubble.remark.bottom = c.getFloat(8);
				myBubble.remark.alpha = c.getInt(9);
				myBubble.remark.color = c.getInt(10);
				myBubble.mid = c.getInt(11);
				myBubble.type = c.getInt(12);

				myBubbleList.add(myBubble);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myBubbleList;
	}

	/**
	 * Builds a canvas as wide as the display and as tall as photoMain, then draws visible layers
	 * from the end of layerList to the start, so index 0 ends up on top.
	 */
	private Bitmap mergeImage() {
		Bitmap bitmap = Bitmap.createBitmap(
				((PhotoActivity) this).getWindowManager().getDefaultDisplay()
						.getWidth(), photoMain.getHeight(),
				Bitmap.Config.ARGB_8888); // 建立一个空的BItMap
		Canvas canvas = new Canvas(bitmap);// 初始化画布
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// This local list shadows the field of the same name; only this one is handed to
		// MyApplication.
		List<Matrix> myMatrixList = new ArrayList<Matrix>();
		List<Bitmap> myBitmapList = new ArrayList<Bitmap>();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The shared scene is cleared before refilling, so the stored lists hold only this merge;
		// hidden layers are skipped, so they can be shorter than layerList.
		MyApplication.getInstance().cleanAllMyScene();
		for (int i = 0; i < layerList.size(); i++) {
			if (layerList.get(layerList.size() - 1 - i).visible) {
				Matrix matrix = new Matrix();
				// The copy is a mutable ARGB_8888 bitmap, separate from the one the layer holds.
				Bitmap currentBitmap = Bitmap
						.createBitmap(layerList.get(layerList.size() - 1 - i).bitmap).copy(
								Bitmap.Config.ARGB_8888, true);
				matrix.set(layerList.get(layerList.size() - 1 - i).matrix);
				myMatrixList.add(matrix);
				myBitmapList.add(currentBitmap);
				canvas.drawBitmap(currentBitmap, matrix, paint);
			}
		}
		MyApplication.getInstance().setMyMatrix(myMatrixList);
		MyApplication.getInstance().setMyBitmap(myBitmapList);
		return bitmap;
	}

	private View setMergeCutPopUpWindowView(Bitmap bitmap) {
		// 获取popupWindow布局
		View popupWindowView = LayoutInflater.from(context).inflate(
				R.layout.photo_cut_popupwindow, null);
		cropImageView = (CropImageView) popupWindowView
				.findViewById(R.id.CropImageView);
		cropImageView.setImageBitmap(bitmap);
		TextView cutMessage = (TextView) popupWindowView
				.findViewById(R.id.cut_message);
		cutMessage.setText("请对图片进行裁切，去掉不需要的空白以方便保存");

		photoMain.setVisibility(View.INVISIBLE);

		ImageView popConfirm = (ImageView) popupWindowView
				.findViewById(R.id.popupwindow_confirm);
		ImageView popCancel = (ImageView) popupWindowView
				.findViewById(R.id.popupwindow_cancel);

		popConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown before the crop and scale work starts; a second tap does not open a second
				// dialog.
				if (!waitDialog.isShowing()) {
					waitDialog.show();
				}
				Bitmap bitmap = cropImageView.getCroppedImage();
				// 缩放裁切后的图片
				int newWidth = 0;
				int newHeight = 0;
				newHeight = bitmap.getHeight(); 
				newWidth = bitmap.getWidth(); 
				// The longer side is set to 840 but the other side is divided by long/900, e.g.
				// 1800x1200 becomes 840x600. A square image takes the else branch.
				if (newHeight > newWidth) {
					newHeight = 840;
					newWidth = (int) (bitmap.getWidth() / (bitmap.getHeight() * 1.0f / 900.0f));
				} else {
					newWidth = 840;
					newHeight = (int) (bitmap.getHeight() / (bitmap.getWidth() * 1.0f / 900.0f));
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
						true);
				Matrix matrix = new Matrix();

				cancelFunction();

				Intent intent = new Intent();
				MyApplication.getInstance().setSaveResult(bitmap);
				// The activity is registered with MyApplication before the next screen is started.
				MyApplication.getInstance().pushOneActivity(
						(PhotoActivity) PhotoActivity.this.context);

				// The next screen gets the on-screen photo height and the flag this activity was
				// opened with.
				intent.putExtra("photo_height", photoMain.getHeight());
				intent.putExtra("intent_flag", intentFlag);
				intent.setClass(PhotoActivity.this,
						SaveAndShareActivity.class);
				PhotoActivity.this.startActivity(intent);

				popupWindow.dismiss();

				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active) {
						((View) myLayerViewList.get(i))
								.setVisibility(View.VISIBLE);
						((MyLayerView) myLayerViewList.get(i)).resetCut();
					}
				}

				cancelFunction();

				photoMain.setVisibility(View.VISIBLE);
			}
		});

		popCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only acts while the popup is showing, so a repeated tap does nothing.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					for (int i = 0; i < layerList.size(); i++) {
						if (layerList.get(i).active) {
							((View) myLayerViewList.get(i))
									.setVisibility(View.VISIBLE);
							((MyLayerView) myLayerViewList.get(i)).resetCut();
						}
					}

					cancelFunction();

					photoMain.setVisibility(View.VISIBLE);
				}
			}
		});

		return popupWindowView;
	}

	// 第一步--->添加图片
	private void lesson_1() {
		ViewTreeObserver vto = photoMain.getViewTreeObserver();
		// Layers are added only after photoMain has been laid out, so it has a size by then.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the lesson layers are added only once.
				photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				// Two lesson layers are added at indices 0 and 1.
				addLayer(
						getResources().getDrawable(R.drawable.lesson_angle),
						relativeLayout, 0);
				addLayer(
						getResources().getDrawable(R.drawable.lesson_hat),
						relativeLayout, 1);
				// 锁定功能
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
		});
		lessonAddPhoto.setVisibility(View.VISIBLE); 
		lessonSkip.setVisibility(View.VISIBLE);

		addMethod.setClickable(false);
		addAlbum.setClickable(false);
		addText.setClickable(false);

		mainReturn.setClickable(false);
		saveLayer.setClickable(false);
		layerDelete.setClickable(false);
		photoMerge.setClickable(false);
		// Each lesson step raises lessonFlag by one, so its value tracks how far the lesson has
		// gone.
		lessonFlag++;
	}

	// 第二步--->点击抠图
	private void lesson_2() {
		eraserButton.setClickable(false);
		recoverButton.setClickable(false);
		wandButton.setClickable(false);
		cutButton.setClickable(false);
		settingButton.setClickable(false);
		reverseButton.setClickable(false);
		mosaicButtoon.setClickable(false);
		blurButton.setClickable(false);

		mainReturn.setClickable(false);
		saveLayer.setClickable(false);
		layerDelete.setClickable(false);
		photoMerge.setClickable(false);

		lessonTakePhoto.setVisibility(View.INVISIBLE);
		lessonGrabCut.setVisibility(View.VISIBLE);

		// Only grab cut stays usable in this step.
		grabCutButton.setClickable(true);
		lessonFlag++;
	}

	// 第三步--->改用橡皮擦
	private void lesson_3() { 
		lessonGrabcutCut.setVisibility(View.INVISIBLE);
		lessonGrabCutEraser.setVisibility(View.VISIBLE); 
 
		// Control passes from grab cut to the eraser.
		grabCutButton.setClickable(false);
		eraserButton.setClickable(true);
		lessonFlag++;
	}

	// 第四步--->确认图片
	private void lesson_4() {
		lessonGrabCutEraser.setVisibility(View.INVISIBLE);
		lessonGrabcutConfirm.setVisibility(View.VISIBLE);
		lessonFlag++; 
	}

	// 第五步--->改用橡皮擦添加细节
	private void lesson_5() {
		lessonGrabcutConfirm.setVisibility(View.INVISIBLE);
		lessonEraser.setVisibility(View.VISIBLE);
		lessonFlag++;
	} 
}
