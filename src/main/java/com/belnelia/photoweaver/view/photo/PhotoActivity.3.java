package com.belnelia.photoweaver.view.photo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.LayersHistoryManager;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.HorizontalListView;
import com.belnelia.photoweaver.view.MagnifierView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.main.MyApplication;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

public class PhotoActivity extends FragmentActivity {

	private Network network = null;

	private HorizontalListView bubbleListView = null;
	private List<Network.Material> bubbleList = null;
	public BubbleListViewAdapter bubbleListViewAdapter = null;

	private MenuDrawer menuDrawer;

	public TouchImageView photoMain = null;

	// 暂时存储对应在SD卡上针对图片生成的文件名
	private String materialPath = null;
	private RelativeLayout.LayoutParams relativeLayout = null;

	private MagnifierView positionView1 = null;

	private Dialog waitDialog;

	private File tempFile = null;

	private Network.Remark remark = null;

	private Matrix myMatrix = null;
	/**
	 * Kept index-aligned with layerList, so view i shows layer i.
	 */
	private List<View> myLayerViewList = null;// 存属性和图片
	public List<MyLayer> layerList = null;

	private LayerListViewAdapter layerListViewAdapter = null;

	public boolean isExit;

	private PhotoActivity photoActivity = null;

	private boolean cameraFlag;

	private Context context = null;

	private LayersHistoryManager layersHistoryManager = null;

	private MyDB myDB = null;
	private List<Matrix> myMatrixList = new ArrayList<Matrix>();
	private List<String> myBitmapList1 = new ArrayList<String>();

	@Override
	protected void onResume() {
		if (waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		List<Network.Material> materialPathList = new ArrayList<Network.Material>();
		ViewTreeObserver vto = photoMain.getViewTreeObserver();

		// 加载气泡数据
		bubbleList = getBubbleFromSharedPreferences();
		bubbleListViewAdapter.notifyDataSetChanged();
		setGridViewHeightBasedOnChildren(bubbleListView);
		cameraFlag = MyApplication.getInstance().isCamera();
		// The flag is cleared right after reading, so a later resume does not add the camera layer
		// again.
		MyApplication.getInstance().setCameraFlag(false);

		if (MyApplication.getInstance().getExitFlag() == true) {
			// Layers are restored only after photoMain has been laid out, so the views get real
			// sizes. The listener removes itself so it runs once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					layerList = MyApplication.getInstance().loadLayers();
					resetAllMyLayerView();
					photoMain.setValue(context, myLayerViewList, layerList, positionView1);

					if (layerList.size() != 0) {
						// Only the first layer's viewMode picks the mode: 0 means image mode, and
						// any other value means text mode.
						if (layerList.get(0).viewMode == 0) {
							loadImage();
						} else {
							textMode();
						}
					}
					MyApplication.getInstance().setExitFlag(false);
					photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});

		}

		if (cameraFlag) {
			// 按下拍贴块
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					@SuppressWarnings("static-access")
					String tempFileName = MyApplication.getInstance().getCameraFile();
					tempFile = new File(tempFileName);
					if (tempFile != null)
						addLayer(null, 3, relativeLayout);
					photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else if (MyApplication.getInstance().multiMaterial) {
			// 多图层操作
			// 收藏图片
			if (MyApplication.getInstance().isMyImage()) {
				List<String> srcList = MyApplication.getInstance().getMyImagesPath();

				// These locals shadow the fields of the same name, and the layout listener below
				// reads these locals.
				List<Matrix> myMatrixList = new ArrayList<Matrix>();
				List<String> myBitmapList1 = new ArrayList<String>();
				float[] values = new float[9];
				for (int i = 0; i < srcList.size(); i++) {
					String sql = "select * from myscene where src = ?";
					try {
						Cursor c = myDB.db.rawQuery(sql, new String[] { MyDB.sqliteEscape(srcList.get(i)) });
						c.getCount();
						while (c.moveToNext()) {
							String myString = new String();
							myString = MyDB.sqliteRegain(c.getString(2));
							// Columns 3 to 11 hold the nine matrix values in the order
							// Matrix.setValues takes them, row by row of the 3x3 matrix. Column 2
							// holds the bitmap path. setValues reads the array at call time, so
							// one array serves every row.
							values[0] = c.getFloat(3);
							values[1] = c.getFloat(4);
							values[2] = c.getFloat(5);
							values[3] = c.getFloat(6);
							values[4] = c.getFloat(7);
							values[5] = c.getFloat(8);
							values[6] = c.getFloat(9);
							values[7] = c.getFloat(10);
							values[8] = c.getFloat(11);
							Matrix myMatrixTemp = new Matrix();
							myMatrixTemp.setValues(values);
							// Each row adds one matrix and one path, which keeps both lists
							// index-aligned.
							myMatrixList.add(myMatrixTemp);
							myBitmapList1.add(myString);
						}
						c.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// materialPath and myMatrix carry each row's path and transform into
						// addLayer. myMatrix is then replaced by a fresh Matrix so it does not
						// keep the last row's values.
						myMatrix = new Matrix();
						for (int i = 0; i < myBitmapList1.size(); i++) {
							materialPath = new String(myBitmapList1.get(i));
							myMatrix.set(myMatrixList.get(i));

							if (materialPath != null)
								addLayer(null, 1, relativeLayout);
						}
						myMatrix = new Matrix();
						photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

			} else {
				materialPathList.addAll(MyApplication.getInstance().getMaterialsPath());
				if (materialPathList.size() != 0) {

					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							for (int i = 0; i < materialPathList.size(); i++) {
								// 当前对应的大图
								materialPath = FileManager.getImgPath(materialPathList.get(i).materialSrc, "theme",
										context);
								// 当前对应的字词
								remark = materialPathList.get(i).remark;
								if (materialPath != null) {
									// Material type 1 becomes addLayer mode 1, type 2 becomes mode
									// 4 and type 3 becomes a scene layer. Any other type is
									// skipped.
									switch (materialPathList.get(i).type) {
									case 1:
										// 照片贴块
										addLayer(null, 1, relativeLayout);
										break;

									case 2:
										// 文字贴块
										addLayer(null, 4, relativeLayout);
										break;
									case 3:
										// 场景贴块
										addSceneLayer(materialPathList.get(i).mid, relativeLayout);
										break;
									default:
										break;
									}
								}
							}
							photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
				}
			}
		} else if (MyApplication.getInstance().getMaterialPath() != null) {
			// 单图层操作
			// 照片贴块
			if (MyApplication.getInstance().getType() == 1) {
				materialPath = MyApplication.getInstance().getMaterialPath();
				if (materialPath != null) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							addLayer(null, 1, relativeLayout);
						}
					});
				}
			}
			// 文字贴块
			else if (MyApplication.getInstance().getType() == 2) {
				// 当前对应的大图
				materialPath = MyApplication.getInstance().getMaterialPath();
				// 当前对应的字词
				remark = MyApplication.getInstance().getRemark();
				if (materialPath != null) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener is removed first, so the early return below still
							// leaves it removed.
							photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							if (layerList.size() == 0) {
								addLayer(null, 4, relativeLayout);
							} else {
								// 只检查第一个贴块
								int i = 0;
								if (i < layerList.size()) {
									// If the first layer is an active text layer, it gets the new
									// texture and remark instead of a new layer being added.
									if (layerList.get(i).active && layerList.get(i).viewMode == 1) {
										((MyTextView) (myLayerViewList.get(i))).setTexture(
												FileManager.getImgPath(materialPath, "theme", context),
												MyApplication.getInstance().getRemark());
										PhotoActivity.this.activeTextReverse();
										for (int m = 0; m < layerList.size(); m++) {
											if (layerList.get(m).active)
												layerList.get(m).setBitmap(getImageBitmap());
										}
										updateTextView();
										layerListViewAdapter.notifyDataSetChanged();
										// Clearing the material path stops the next resume from
										// applying the same texture again.
										MyApplication.getInstance().clearMaterialPath();
										return;
									}
									addLayer(null, 4, relativeLayout);
								}
							}
						}
					});
				}
			}
			// 饰品贴块
			else if (MyApplication.getInstance().getType() == 5) {
				// Type 5 uses addLayer mode 2.
				materialPath = MyApplication.getInstance().getMaterialPath();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						addLayer(null, 2, relativeLayout);
					}
				});
			}
			// 场景贴块
			else {

				// Any type other than 1, 2 or 5 is treated as a scene layer, keyed by getMid.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						photoMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						addSceneLayer(MyApplication.getInstance().getMid(), relativeLayout);
					}
				});
			}
		}

		// This runs before any layout listener above fires, so it only touches layers that already
		// exist.
		refreshLayers();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// Leaving through the home item sets isExit. Only other destroys save the layers and set
		// the exit flag that makes onResume restore them.
		if (!isExit) {
			Log.e("photoweaver", "I am dead");
			// 暂存贴块属性
			MyApplication.getInstance().saveLayers(layerList);
			MyApplication.getInstance().setExitFlag(true);
			photoMain.removeAllViews();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			isExit = true;

			finish();

			break;
		default:
			break;
		}
		// Every item is reported as handled, including ones that match no case.
		return true;
	}

	public MenuDrawer getMenuDrawer() {
		return menuDrawer;
	}

	// 刷新所有贴块的Matrix
	private void refreshLayers() {
		// Relies on myLayerViewList matching layerList in length and order, with every view a
		// MyLayerView.
		for (int i = 0; i < layerList.size(); i++) {
			((MyLayerView) myLayerViewList.get(i)).imageChange(layerList.get(i).getMatrix());
		}
	}

	private void loadLayers() {
		// Loading only into an empty list avoids adding the saved layers and views twice.
		if (layerList.size() == 0) {
			layerList.addAll(MyApplication.getInstance().loadLayers());
			myLayerViewList.addAll(MyApplication.getInstance().loadViews());
			for (int i = 0; i < myLayerViewList.size(); i++) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// -1 is RelativeLayout.TRUE, the same value the one-argument addRule sets.
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

				photoMain.addView(myLayerViewList.get(i), lp);
			}
		}
	}

	/**
	 * Must run before onResume, which dereferences these fields.
	 */
	private void initData() {
		context = this;
		isExit = false;
		myLayerViewList = new ArrayList<View>();
		layerList = new ArrayList<MyLayer>();
		layerListViewAdapter = new LayerListViewAdapter(context);
		layersHistoryManager = new LayersHistoryManager();
		photoActivity = this;
		network = new Network(context);
		bubbleList = new ArrayList<Network.Material>();
		bubbleListViewAdapter = new BubbleListViewAdapter(context);
		myDB = MyDB.getInstance(context);
	}
}
