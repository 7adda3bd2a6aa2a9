package com.belnelia.photoweaver.view.photo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.mobeta.android.dslv.DragSortListView;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.cropper.CropImageView;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Screen for editing a photo as a stack of layers, with a left drawer that lists the layers and
 * offers ways to add one. layerList and myLayerViewList are read with the same index throughout,
 * so entry i of one belongs to entry i of the other.
 */
@SuppressLint("NewApi")
public class PhotoActivity extends FragmentActivity {

	private Matrix m1;

	private ImageView layerAdd = null;
	private ImageView addPhoto = null;
	private ImageView addMethod = null;
	private ImageView addAlbum = null;
	private ImageView addText = null;
	public TouchImageView photoMain = null;
	private int menuSize = 0;
	private MenuDrawer menuDrawer;

	private CropImageView cropImageView = null;

	private ImageView textColor = null;

	// lesson
	private ImageView lessonAddPhoto = null;
	private ImageView lessonTakePhoto = null;
	private ImageView lessonChangeLayer = null;
	private ImageView lessonLayerSlideOff = null;

	// Temporary
	private int screenWidth2 = 0;

	private int screenHeight2 = 0;

	private LinearLayout dummyFunctionBar = null;

	private RelativeLayout functionBar = null;
	private RelativeLayout commonActionbar = null;
	private RelativeLayout eraserActionbar = null;
	private RelativeLayout cutActionbar = null;
	private RelativeLayout blurActionbar = null;
	private RelativeLayout.LayoutParams relativeLayout = null;
	private RelativeLayout photoLayout = null;
	private RelativeLayout addMenu = null;
	private Uri outputFileUri = null;
	private Uri outputFileUri0 = null;
	private PopupWindow popupWindow = null;
	private DragSortListView layerListView = null;
	private List<View> myLayerViewList = null;
	public List<MyLayer> layerList = null;
	private LayerListViewAdapter layerListViewAdapter = null;
	private int finalHeight = 0;
	private int finalWidth = 0;
	@SuppressWarnings("unused")
	private Context context = null;
	private int position = 0;

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removal from the drag-sort list is handed entirely to the adapter.
			layerListViewAdapter.remove(which);
		}
	};

	private View setCutPopUpWindowView() {

		View view = LayoutInflater.from(context).inflate(
				R.layout.photo_cut_popupwindow, null);
		cropImageView = (CropImageView) view.findViewById(R.id.CropImageView);
		cropImageView.setImageBitmap(getImageBitmap());
		cropImageView.imageChange(getOriginImageMatrix());
		// The main photo stays hidden while the crop popup is open. Both confirm and cancel make
		// it visible again.
		photoMain.setVisibility(View.INVISIBLE);

		ImageView confirm = (ImageView) view
				.findViewById(R.id.popupwindow_confirm);
		ImageView cancel = (ImageView) view
				.findViewById(R.id.popupwindow_cancel);

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 获得裁剪后的图层
				Bitmap newCropBitmap = cropImageView.getCroppedImage();
				cropImageView.getCutXY();
				Matrix matrix = new Matrix();

				// Only active layers take the crop. The same index i selects the matching view in
				// myLayerViewList.
				for (int i = 0; i < layerList.size(); i++) {
					if (layerList.get(i).active) {
						finalHeight = newCropBitmap.getHeight();
						finalWidth = newCropBitmap.getWidth();

						screenHeight2 = photoMain.getHeight();
						screenWidth2 = getWindowManager().getDefaultDisplay()
								.getWidth();
						float scaleSize1 = 0;
						float scaleSize2 = 0;

						int left = 0;
						int top = 0;

						// The longer side is set to 900 and the shorter side keeps the aspect
						// ratio. For example, a 1200x1800 crop becomes 600x900.
						if (finalHeight > finalWidth) {
							finalHeight = 900;
							finalWidth = (int) (newCropBitmap.getWidth() / (newCropBitmap
									.getHeight() * 1.0f / finalHeight));

						} else {
							finalWidth = 900;
							finalHeight = (int) (newCropBitmap.getHeight() / (newCropBitmap
									.getWidth() * 1.0f / finalWidth));

						}

						newCropBitmap = Bitmap.createScaledBitmap(
								newCropBitmap, finalWidth, finalHeight, true);
						// Each side is rounded up to a multiple of 4, so 601 becomes 604. The
						// rescale below then stretches the bitmap by at most 3 pixels per side.
						if (finalHeight % 4 != 0) {
							finalHeight = finalHeight + (4 - finalHeight % 4);
						}
						if (finalWidth % 4 != 0) {
							finalWidth = finalWidth + (4 - finalWidth % 4);
						}
						// These are the factors that fit the layer to the view height and to the
						// screen width. For example, a view 1600 high over 900 gives 1.78.
						scaleSize1 = screenHeight2 * 1.0f / (finalHeight * 1.0f);

						scaleSize2 = screenWidth2 * 1.0f / (finalWidth * 1.0f);

						m1 = new Matrix();

						// A portrait layer is fitted by height and a landscape or square one by
						// width. left and top center the scaled image.
						if (finalHeight > finalWidth) {
							m1.postScale(scaleSize1, scaleSize1);
							((MyLayerView) myLayerViewList.get(i))
									.setImageScale(scaleSize1);
							left = (int) ((screenWidth2 - (finalWidth * scaleSize1)) / 2.0f);
							top = (int) ((photoMain.getHeight() - (finalHeight * scaleSize1)) / 2.0f);

						} else {

							m1.postScale(scaleSize2, scaleSize2);
							((MyLayerView) myLayerViewList.get(i))
									.setImageScale(scaleSize2);
							left = (int) ((screenWidth2 - (finalWidth * scaleSize2)) / 2.0f);
							top = (int) ((photoMain.getHeight() - (finalHeight * scaleSize2)) / 2.0f);
						}

						// The translation is applied after the scale, so left and top are screen
						// pixels rather than image pixels.
						m1.postTranslate(left, top);
						newCropBitmap = Bitmap.createScaledBitmap(
								newCropBitmap, finalWidth, finalHeight, true);

						myLayerViewList.get(i).setVisibility(View.VISIBLE);

						((MyLayerView) myLayerViewList.get(i))
								.setImageBitmap(newCropBitmap);
						((MyLayerView) myLayerViewList.get(i))
								.setOriginBitmap(newCropBitmap);

						((MyLayerView) myLayerViewList.get(i))
								.setCutMatrix(m1);
						layerList.get(i).setMatrix(m1);
						((MyLayerView) myLayerViewList.get(i))
								.imageChange(m1);
						((MyLayerView) myLayerViewList.get(i)).confirmCut();
						((MyLayerView) myLayerViewList.get(i)).functionHistoryManager
								.changeFlagToTrue();
					}
				}

				// Both the confirm and cancel paths dismiss the popup, then call cancelFunction,
				// then show the main photo again.
				popupWindow.dismiss();
				updateDrawerMenu();

				cancelFunction();
				photoMain.setVisibility(View.VISIBLE);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler does nothing if the popup is already gone, so a second tap has no
				// effect.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					for (int i = 0; i < layerList.size(); i++) {

						if (layerList.get(i).active) {
							myLayerViewList.get(i).setVisibility(View.VISIBLE);
							((MyLayerView) myLayerViewList.get(i)).resetCut();
						}
					}
					cancelFunction();
					photoMain.setVisibility(View.VISIBLE);
				}
			}
		});

		return view;
	}

	/**
	 * Maps a screen point back to image coordinates through the inverse matrix, using only the
	 * affine row and ignoring perspective. If the matrix cannot be inverted, invertMatrix stays
	 * identity and x is returned as given. The cast truncates toward zero.
	 */
	private int getXByMatrix(float x, float y, Matrix matrix) {
		float[] data = new float[9];
		Matrix invertMatrix = new Matrix();
		matrix.invert(invertMatrix);
		invertMatrix.getValues(data);

		float newX = data[0] * x + data[1] * y + 1 * data[2];

		return (int) newX;

	}

	/**
	 * This is the y counterpart of getXByMatrix, with the same identity fallback and the same
	 * truncation.
	 */
	private int getYByMatrix(float x, float y, Matrix matrix) {
		float[] data = new float[9];
		Matrix invertMatrix = new Matrix();
		matrix.invert(invertMatrix);
		invertMatrix.getValues(data);

		float newY = data[3] * x + data[4] * y + 1 * data[5];
		return (int) newY;
	}

	private void switchToCommonActionbar() {
		functionBar.setVisibility(View.VISIBLE);
		commonActionbar.setVisibility(android.view.View.VISIBLE);
		functionBar.setVisibility(View.VISIBLE);
		eraserActionbar.setVisibility(android.view.View.INVISIBLE);
		cutActionbar.setVisibility(View.INVISIBLE);
		photoLayout.invalidate();
	}

	/**
	 * The function bar is hidden and the dummy bar is shown in its place.
	 */
	private void switchToFunctionActionbar() {
		commonActionbar.setVisibility(android.view.View.INVISIBLE);
		eraserActionbar.setVisibility(android.view.View.VISIBLE);
		functionBar.setVisibility(View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.VISIBLE);
	}

	private void switchToBlurFunctionActionbar() {
		commonActionbar.setVisibility(android.view.View.INVISIBLE);
		blurActionbar.setVisibility(android.view.View.VISIBLE);
		functionBar.setVisibility(View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.VISIBLE);
	}

	private void switchToCutFunctionActionbar() {
		commonActionbar.setVisibility(android.view.View.INVISIBLE);
		cutActionbar.setVisibility(android.view.View.VISIBLE);
		eraserActionbar.setVisibility(android.view.View.INVISIBLE);
		functionBar.setVisibility(View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.VISIBLE);
	}

	private void switchToGrabCutFunctionActionbar() {
		commonActionbar.setVisibility(android.view.View.INVISIBLE);
		cutActionbar.setVisibility(android.view.View.VISIBLE);
		eraserActionbar.setVisibility(android.view.View.INVISIBLE);
		functionBar.setVisibility(android.view.View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.VISIBLE);
	}

	private void switchToGrabCutFunctionActionbar2() {
		commonActionbar.setVisibility(android.view.View.INVISIBLE);
		cutActionbar.setVisibility(android.view.View.VISIBLE);
		eraserActionbar.setVisibility(android.view.View.INVISIBLE);
		functionBar.setVisibility(View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.VISIBLE);
	}

	private void switchToSettingFunctionActionbar() {
		commonActionbar.setVisibility(android.view.View.INVISIBLE);
		eraserActionbar.setVisibility(android.view.View.VISIBLE);
		functionBar.setVisibility(View.INVISIBLE);
		dummyFunctionBar.setVisibility(View.VISIBLE);
	}

	// 初始化菜单栏
	private void initMenuDrawer(int layoutmain) {

		menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.START);
		menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
		menuDrawer.setContentView(layoutmain);
		View view = LayoutInflater.from(this).inflate(
				R.layout.menudrawer_photo_layer, null);

		menuDrawer.setMenuView(view);
		// This value is read before setMenuSize(width / 2) further down, so it holds the drawer's
		// earlier size.
		menuSize = menuDrawer.getMenuSize();

		addMenu = (RelativeLayout) view.findViewById(R.id.menudrawer_add_menu);

		layerAdd = (ImageView) view.findViewById(R.id.menudrawer_add);
		addPhoto = (ImageView) view.findViewById(R.id.menudrawer_photo);
		addMethod = (ImageView) view.findViewById(R.id.menudrawer_method);
		addAlbum = (ImageView) view.findViewById(R.id.menudrawer_album);
		addText = (ImageView) view.findViewById(R.id.menudrawer_text);

		layerListView = (DragSortListView) view
				.findViewById(R.id.layer_listview);

		lessonAddPhoto = (ImageView) view.findViewById(R.id.lesson_add_photo);
		lessonTakePhoto = (ImageView) view.findViewById(R.id.lesson_take_photo);
		lessonChangeLayer = (ImageView) view
				.findViewById(R.id.lesson_change_layer);
		lessonLayerSlideOff = (ImageView) view.findViewById(R.id.lesson_layer_off);

		layerListView.setAdapter(layerListViewAdapter);
		layerListView.setDropListener(onDrop);
		layerListView.setRemoveListener(onRemove);
		layerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list is refreshed after the active layer changes so that the highlighted row
				// follows it.
				setActiveLayer(position);
				layerListViewAdapter.notifyDataSetChanged();

			}

		});

		
		layerAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isShown is true only when addMenu and all of its ancestors are visible.
				if (addMenu.isShown()) {
					closeAddMenu();

				} else {
					openAddMenu();
				}

			}
		});
		

		addPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Adding a layer is blocked once there are 6 layer views. The camera, method and
				// album entries all use the same check.
				if (getMyLayerViewNum() >= 6) {
					Toast.makeText(context, "已经达到最大图层数，无法继续添加图层了",
							Toast.LENGTH_LONG).show();

				}

				else {
					Intent intent = new Intent();
					intent.setClass(PhotoActivity.this, CameraActivity.class);
					startActivity(intent);
				}

			}
		});

		addMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (getMyLayerViewNum() >= 6) {
					Toast.makeText(context, "已经达到最大图层数，无法继续添加图层了",
							Toast.LENGTH_LONG).show();

				}

				else {
					Intent intent = new Intent();
					intent.putExtra("intent_flag", 1);
					intent.setClass(PhotoActivity.this, DLCActivity.class);
					startActivity(intent);
				}
			}
		});

		addAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getMyLayerViewNum() >= 6) {
					Toast.makeText(context, "已经达到最大图层数，无法继续添加图层了",
							Toast.LENGTH_LONG).show();

				}

				else {
					Intent intent = new Intent(PhotoActivity.this,
							AlbumActivity.class);
					startActivity(intent);
				}

			}
		});

		addText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 4 adds a text layer, which needs no intent data.
				addLayer(null, 4, null);
				textColor.setImageResource(R.drawable.color_active);

			}
		});

		// 设置菜单大小
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// A zero duration makes the drawer open and close without animating.
		menuDrawer.setMaxAnimationDuration(0);
		menuDrawer.setHardwareLayerEnabled(false);
		menuDrawer.setMenuSize(width / 2);
		menuDrawer.setOnDrawerStateChangeListener(onDrawerStateChangeListener);
	}

	private void closeAddMenu() {
		addMenu.setVisibility(View.GONE);
		layerAdd.setImageResource(R.drawable.add);
	}

	private void openAddMenu() {
		addMenu.setVisibility(View.VISIBLE);
		layerAdd.setImageResource(R.drawable.add_active);
		// Tutorial step: once the add menu is open, the hint moves to the take-photo button.
		// layerAdd is made unclickable so the menu cannot be closed during that step.
		if (lessonAddPhoto.isShown()) {
			lessonAddPhoto.setVisibility(View.INVISIBLE);
			lessonTakePhoto.setVisibility(View.VISIBLE);
			layerAdd.setClickable(false);
		}
	}

	public void startPhotoZoom(Uri uri) {

		// The crop result comes back under request code 3. The image may come back in the result
		// intent through return-data, or be written to outputFileUri0.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri0);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, 3);

	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		String manufacturer = Build.MANUFACTURER;

		// Any result other than RESULT_OK is ignored. Code 2 adds the layer directly, code 0 sends
		// the captured photo to cropping first, and code 3 is the crop result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				addLayer(data, requestCode, relativeLayout);
				break;
			case 0:
				// 进行裁剪
				startPhotoZoom(outputFileUri);
				break;
			case 3:
				// The crop may return no intent or no data URI. In that case addLayer is called
				// with null.
				if ((data == null || data.getData() == null)) {
					// 添加一层
					addLayer(null, requestCode, relativeLayout);
				} else {
					// 添加层
					addLayer(data, requestCode, relativeLayout);
				}
				break;
			}

		}
	}
}
