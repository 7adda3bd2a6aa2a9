package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.main.MyApplication;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

// Part of the PhotoActivity class: adding a new image or text layer to the photo canvas.
// Members used here but declared in other parts:
//   public void activeTextReverse()
//   public void loadImage()
//   private void textMode()
//   private void saveLayersStatus(int position, Bitmap bitmap, Matrix matrix)
//   private void closeAddMenu()
//   private void setActiveLayer(int position)
//   private void lesson_2()
//   public void updateTextView()
//   private int getMyTextViewNum()
//   public class LayerListViewAdapter extends BaseAdapter
public class PhotoActivity extends FragmentActivity {
	public TouchImageView photoMain = null;
	private int screenWidth2 = 0;
	private int screenHeight2 = 0;
	
	private String materialPath = null;								// 图片路径
	private File tempFile = null;
	private Bitmap bitmapPhoto = null;								// 处理后的图片
	private Network.Remark remark = null;							// 文字
	private Matrix myMatrix = null;
	private List<View> myLayerViewList = null;			// 图层栈，某一位置上的值为view
	public List<MyLayer> layerList = null;						// 图层栈，1为文字，0为图片
	private LayerListViewAdapter layerListViewAdapter = null;
	private int finalHeight = 0;
	private int finalWidth = 0;
	private Context context = null;
	private Matrix m1;
	private MenuDrawer menuDrawer;							// 导航菜单
	private boolean isFirst = true;
	private int lessonFlag = 0;
	
	// 第二个参数为添加类型：1、2 从 materialPath 导入图片，3 为照相，4 为文字
	private void addLayer(Intent intent, int type, RelativeLayout.LayoutParams photoMainLayoutParams) {
			// Index 0 of myLayerViewList and layerList is the top layer. Every branch inserts its
			// view and its MyLayer at 0 in both lists, so one index names the same layer in both,
			// and then makes index 0 the active layer.
			switch (type) {
		    case 1:
		    	// 初始化
			    MyLayerView myLayerView = new MyLayerView(context); 
				RelativeLayout.LayoutParams paramsBg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsBg.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsBg.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				photoMain.addView(myLayerView, paramsBg);
				// view list加入view
				myLayerViewList.add(0, myLayerView);
				screenWidth2 = photoMain.getWidth();
				screenHeight2 = photoMain.getHeight(); 
				
				try {														// 导入外部图片
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opts.inPurgeable = true;
					opts.inInputShareable = true;
					opts.inJustDecodeBounds = true;
					FileInputStream get = new FileInputStream(materialPath);
					BitmapFactory.decodeStream(get, null, opts);
					// The long side is capped at 800 px. Example: 3000x2000 gives ratios 2.5 and
					// 3.75, so width becomes 800 and height 2000*800/3000 = 533 by integer
					// division. An image up to 800x800 keeps its size; 801 px on either side ceils
					// to 2 and is scaled.
					float be_h = opts.outHeight / 800f;	// 缩放比
					float be_w = opts.outWidth / 800f;	
					int sample = (int) Math.ceil(be_h);
					int sample2 = (int) Math.ceil(be_w);
					if (sample <= 1 && sample2 <= 1) {					// 若宽高都不超过800，保持原尺寸
						finalHeight = opts.outHeight;
						finalWidth = opts.outWidth;
					} else {
						// When height equals width the else branch runs, so a large square image
						// becomes 800x800.
						if ((opts.outHeight) > (opts.outWidth)) {	// 若高大于宽，按高度缩放
							finalHeight = 800;						// 固定高度
							finalWidth = (int) ((opts.outWidth) * 800 / opts.outHeight);
						} else {
							finalWidth = 800;
							finalHeight = (int) ((opts.outHeight) * 800 / opts.outWidth);
						}
					// A sample size of 1 makes the later decode read every source pixel; the
					// reduction to finalWidth x finalHeight is done by createScaledBitmap.
					opts.inSampleSize = 1;
					}
					
					// 宽高补齐为4的倍数
					if (finalHeight % 4 != 0) {
						finalHeight += 4 - finalHeight % 4;
					}
					if (finalWidth % 4 != 0) {
						finalWidth += 4 - finalWidth % 4;
					}
					
					// Canvas pixels per image pixel. Example: a 1080x1500 canvas and an 800x536
					// image give scaleWidth 1.35 and scaleHeight about 2.8.
					float scaleHeight = screenHeight2 * 1f / (finalHeight * 1f);
					float scaleWidth = screenWidth2 * 1f / (finalWidth * 1f);
					float d1 = 1;
					float d2 = 1;
					m1 = new Matrix();		
					
					// 按较长边缩放到画布大小，并平移使其居中
					if (finalHeight > finalWidth) {
						m1.postScale(scaleHeight, scaleHeight);
						myLayerView.setImageScale(scaleHeight);
						d2 = (int) ((screenWidth2 - finalWidth * scaleHeight) / 2.0f);
	            		d1 = (int) ((photoMain.getHeight() - finalHeight * scaleHeight) / 2.0f);
		            	// type is reassigned after the switch has already branched. It only picks
		            	// which ratio is stored in layer.scale below: 1 means the fit was by
		            	// height, 2 by width.
		            	type = 1;
					} else {
						m1.postScale(scaleWidth, scaleWidth);
						myLayerView.setImageScale(scaleWidth);
						d2 = (int) ((screenWidth2 - finalWidth * scaleWidth) / 2.0f);
	            		d1 = (int) ((photoMain.getHeight() - finalHeight * scaleWidth) / 2.0f);
	            		type = 2;
					}
					
					m1.postTranslate(d2, d1);
		            
		            // 若已保存矩阵，则沿用该矩阵
	            	if (myMatrix != null) {
	            		m1.set(myMatrix);
	            	}
	            	
		            opts.inJustDecodeBounds = false;
					// A fresh Options object is used, so the bounds-only, purgeable and ARGB_8888
					// settings above do not apply to this full decode.
					opts = new BitmapFactory.Options();
					// 重新读取完整图片
	            	FileInputStream fs2 = new FileInputStream(materialPath);
	            	Bitmap btp2 = BitmapFactory.decodeStream(fs2, null, opts);

	            	Matrix matrix = new Matrix();
	            	int mWidth = btp2.getWidth();
	            	int mHeight = btp2.getHeight();
	            	// 复制原图后缩放到目标尺寸
	            	bitmapPhoto = Bitmap.createBitmap(btp2, 0, 0, mWidth, mHeight, matrix, true);
	            	bitmapPhoto = Bitmap.createScaledBitmap(bitmapPhoto, finalWidth, finalHeight, true);
	            	Paint paint2 = new Paint();
	            	
	            	MyLayer layer = new MyLayer(true, bitmapPhoto, 0); // 配置图层
		            layer.setMatrix(m1);
		            myLayerView.setOriginMatrix(m1);
		            if (type == 1) {
			            layer.scale = scaleHeight;
	            	} else if (type == 2) {
		            	layer.scale = scaleWidth;
	            	}
	            	
					layerList.add(0, layer);
					setActiveLayer(0);
					
					photoMainLayoutParams.width = screenWidth2;
					// Integer arithmetic: 1080 * 536 / 800 = 723. These params become the new
					// view's layout params, and the lines below set the same object's width and
					// height to -1, match parent.
					photoMainLayoutParams.height = screenWidth2
					* bitmapPhoto.getHeight() / bitmapPhoto.getWidth();
					myLayerView.setLayoutParams(photoMainLayoutParams);
					myLayerView.setScaleType(ImageView.ScaleType.CENTER);
					
					myLayerView.getLayoutParams().height = -1;
					myLayerView.getLayoutParams().width = -1;
					myLayerView.setImageBitmap(bitmapPhoto);// 导入bitmap
					myLayerView.setOriginBitmap(bitmapPhoto);
					myLayerView.imageChange(m1); // 改变该图片的矩阵
					layer.setMyLayerView(myLayerView);
					// indexOf finds the new view at 0, because it was inserted at the head of
					// myLayerViewList.
					saveLayersStatus(myLayerViewList.indexOf(myLayerView), myLayerView.getBitmap(), myLayerView.getMatrix());
					
					photoMain.setMode(1);
	
					Log.d("111111", myLayerView.getHeight() + "," + myLayerView.getWidth());
					
					// 通知图层列表刷新
					layerListViewAdapter.notifyDataSetChanged();
					get.close();
					fs2.close();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }

		    // This cleanup runs whether or not the import succeeded, so materialPath is always
		    // cleared and the menus closed.
		    loadImage();
		    menuDrawer.closeMenu();
		    materialPath = null;
		    MyApplication.getInstance().clearMaterialPath();
		    closeAddMenu();
				
				break;
			case 2:
				MyLayerView myLayerView2 = new MyLayerView(context);
				RelativeLayout.LayoutParams paramsBg2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsBg2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsBg2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				photoMain.addView(myLayerView2, paramsBg2);
				myLayerViewList.add(0, myLayerView2);
				
				// The width here comes from the display, not from photoMain, while the vertical
				// offset below still uses photoMain's height.
				screenWidth2 = getWindowManager().getDefaultDisplay().getWidth();
			    screenHeight2 = photoMain.getHeight();
			    
			    // orientationString keeps "0" in this branch, so the swap below is skipped and the
			    // bitmap is rotated by 0 degrees.
			    String orientationString = "0";
		        try {
							BitmapFactory.Options opts = new BitmapFactory.Options();
		          opts.inJustDecodeBounds = true;
		          FileInputStream fs = new FileInputStream(materialPath);
		          BitmapFactory.decodeStream(fs, null, opts);
		          fs.close();
		          fs = null;
		          // 旋转90或270度时交换宽高
		          if (orientationString != null) {
		              if (orientationString.equals("90") || orientationString.equals("270")){
		                  int height = opts.outHeight;
		                  opts.outHeight = opts.outWidth;
		                  opts.outWidth = height; 
		              }
		            }
		          
		          float be_h = opts.outHeight / 800f;
		          float be_w = opts.outWidth / 800f;
		          int sample = (int) Math.ceil(be_h);
		          int sample2 = (int) Math.ceil(be_w);
		          
		          if (sample <= 1 && sample2 <= 1) {
		              finalHeight = opts.outHeight;
		              finalWidth = opts.outWidth;
		          } else {
		              if (opts.outHeight > opts.outWidth) {
		                  finalHeight = 800;
		                  finalWidth = (int) (opts.outWidth * 800 / opts.outHeight);
		              } else {
		                  finalWidth = 800;
		                  finalHeight = (int) (opts.outHeight * 800 / opts.outWidth);
		              }
		              opts.inSampleSize = 1;
		          }

		          if (finalHeight % 4 != 0) {
		              finalHeight += 4 - finalHeight % 4;
		          }
		          if (finalWidth % 4 != 0) {
		              finalWidth += 4 - finalWidth % 4;
		          }
							
							float scaleHeight = screenHeight2 * 1f / (finalHeight * 1f);
							float scaleWidth = screenWidth2 * 1f / (finalWidth * 1f);
							float d1 = 1;
							float d2 = 1;
							m1 = new Matrix();
							if (finalHeight > finalWidth) {
								m1.postScale(scaleHeight, scaleHeight);
								myLayerView2.setImageScale(scaleHeight);
								d2 = (int) ((screenWidth2 - finalWidth * scaleHeight) / 2.0f);
			            		d1 = (int) ((photoMain.getHeight() - finalHeight * scaleHeight) / 2.0f);
							} else {
								m1.postScale(scaleWidth, scaleWidth);
								myLayerView2.setImageScale(scaleWidth);
								d2 = (int) ((screenWidth2 - finalWidth * scaleWidth) / 2.0f);
			            		d1 = (int) ((photoMain.getHeight() - finalHeight * scaleWidth) / 2.0f);
							}
							m1.postTranslate(d2, d1);
							
			        // The same opts is reused for the full decode; outWidth and outHeight are
			        // output fields and are overwritten by it.
			        opts.inJustDecodeBounds = false;
			        int degree = 0;
			        if (orientationString != null && !"".equals(orientationString)) {
			            degree = Integer.parseInt(orientationString);
			        }
			        
			        FileInputStream fs2 = new FileInputStream(materialPath);
			        Bitmap btp2 = BitmapFactory.decodeStream(fs2, null, opts);
			        fs2.close();
			        fs2 = null;

			        Matrix matrix = new Matrix();
			        int mWidth = btp2.getWidth();
			        int mHeight = btp2.getHeight();
			        matrix.setRotate(degree);
			        bitmapPhoto = Bitmap.createBitmap(btp2, 0, 0, mWidth, mHeight, matrix, true);
			        
			        bitmapPhoto = Bitmap.createScaledBitmap(bitmapPhoto, finalWidth, finalHeight, true);
			        Paint paint2 = new Paint();
			        MyLayer myLayer = new MyLayer(true, bitmapPhoto, 0);
			        myLayer.setMatrix(m1);
			        myLayerView2.setOriginMatrix(m1);
							layerList.add(0, myLayer);
							setActiveLayer(0);
							photoMainLayoutParams.width = screenWidth2;
							photoMainLayoutParams.height = screenWidth2
							* bitmapPhoto.getHeight() / bitmapPhoto.getWidth();
							myLayerView2.setLayoutParams(photoMainLayoutParams);
							myLayerView2.setScaleType(ImageView.ScaleType.CENTER);
			        
			        myLayerView2.getLayoutParams().height = -1;
			        myLayerView2.getLayoutParams().width = -1;
			        
			        myLayerView2.setImageBitmap(bitmapPhoto); // 导入bitmap
			        myLayerView2.setOriginBitmap(bitmapPhoto);
			        // 按矩阵m1变换图层图片
			        myLayerView2.imageChange(m1);
			        myLayer.setMyLayerView(myLayerView2);
			        // 保存图层状态
			        saveLayersStatus(myLayerViewList.indexOf(myLayerView2), myLayerView2.getBitmap(), myLayerView2.getMatrix());
			        photoMain.setMode(1);

			          Log.d("111111", myLayerView2.getHeight() + "," + myLayerView2.getWidth());
			          layerListViewAdapter.notifyDataSetChanged();
			        } catch (Exception e) {
					 Log.e("photo error", e.toString());
					}
			        loadImage();
			        menuDrawer.closeMenu();
			        materialPath = null;
			        MyApplication.getInstance().clearMaterialPath();
			        closeAddMenu();
		        
				break;
			case 3:
				MyLayerView myLayerView3 = new MyLayerView(context);
				RelativeLayout.LayoutParams paramsBg3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsBg3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsBg3.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				photoMain.addView(myLayerView3, paramsBg3);
				myLayerViewList.add(0, myLayerView3);
				
				screenWidth2 = getWindowManager().getDefaultDisplay().getWidth();
				screenHeight2 = photoMain.getHeight();
				float scale = 1.0f;
				float densityDpi = 1.0f;
				
				if (screenHeight2 != 0) {
					scale = context.getResources().getDisplayMetrics().density;
		            densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		            int screenHeight = (int) (screenHeight2 * 1f / scale + 0.5f);
		        }
				
				// filePathColumn is built from tempFile and is never null, so the block below
				// always runs.
				String filePathColumn = "_data='" + tempFile.getAbsolutePath() +"'";
				String orientation = "0";
				try {
			        ExifInterface exif = new ExifInterface(tempFile.toString());
			        orientation = "" + exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		        } catch (Exception e) {}

		        if (filePathColumn != null) {
		            try {
		              // With "90", the decoded width and height are swapped before sizing and the
		              // bitmap is rotated 90 degrees before scaling, so finalWidth and finalHeight
		              // match the rotated bitmap.
		              orientationString = "90";
		              BitmapFactory.Options opts = new BitmapFactory.Options();
		              opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		              opts.inPurgeable = true;
		              opts.inInputShareable = true;
		              opts.inJustDecodeBounds = true;
		              BitmapFactory.decodeFile(tempFile.toString(),opts);
		              if (orientationString != null) {
		                if (orientationString.equals("90")
		                    || orientationString.equals("270")) {
		                  int height = opts.outHeight;
		                  opts.outHeight = opts.outWidth;
		                  opts.outWidth = height;
		                }
		              }
		              
					  float be_h = opts.outHeight / 800f;
			          float be_w = opts.outWidth / 800f;
		              int sample = (int)Math.ceil(be_h);
		              int sample2 = (int)Math.ceil(be_w);
		              if(sample <= 1 && sample2 <= 1){
		                finalHeight = opts.outHeight;
		                finalWidth = opts.outWidth;
		              } else {
		                if ((opts.outHeight) > (opts.outWidth)) {
		                  finalHeight = 800;
		                  finalWidth = (int)((opts.outWidth)*800/opts.outHeight);
		                } else {
		                  finalWidth = 800;
		                  finalHeight = (int)((opts.outHeight)*800/opts.outWidth);
		                }
		                opts.inSampleSize = 1;
		              }

		              if (finalHeight%4 != 0){
		                finalHeight += 4-finalHeight%4;
		              }
		              if (finalWidth%4 != 0){
		                finalWidth += 4 - finalWidth%4;
		              }

					  float scaleHeight = screenHeight2 * 1f / (finalHeight * 1f);
					  float scaleWidth = screenWidth2 * 1f / (finalWidth * 1f);
					  float d1 = 1;
					  float d2 = 1;
					  m1 = new Matrix();
					  if (finalHeight > finalWidth) {
						m1.postScale(scaleHeight, scaleHeight);
						myLayerView3.setImageScale(scaleHeight);
						d2 = (int) ((screenWidth2 - finalWidth * scaleHeight) / 2.0f);
			            d1 = (int) ((photoMain.getHeight() - finalHeight * scaleHeight) / 2.0f);
					  } else {
						m1.postScale(scaleWidth, scaleWidth);
						myLayerView3.setImageScale(scaleWidth);
						d2 = (int) ((screenWidth2 - finalWidth * scaleWidth) / 2.0f);
			            d1 = (int) ((photoMain.getHeight() - finalHeight * scaleWidth) / 2.0f);
					  }

					  m1.postTranslate(d2, d1);
		              opts.inJustDecodeBounds = false;
		              int degree = 0;
		              if (orientationString != null && !"".equals(orientationString)) {
		                  degree = Integer.parseInt(orientationString);
		              }
		              
		              // The camera file is decoded in full again, this time without
		              // inJustDecodeBounds.
		              Bitmap btp2 = BitmapFactory.decodeFile(tempFile.toString(),opts);
				  
					  Matrix matrix = new Matrix();
					  int mWidth = btp2.getWidth();
					  int mHeight = btp2.getHeight();
					  matrix.setRotate(degree);
		              bitmapPhoto = Bitmap.createBitmap(btp2, 0, 0, mWidth, mHeight, matrix, true);
					  bitmapPhoto = Bitmap.createScaledBitmap(bitmapPhoto, finalWidth, finalHeight, true);
					  
					  Paint paint2 = new Paint();
					  MyLayer myLayer = new MyLayer(true,bitmapPhoto, 0);
					  myLayer.setMatrix(m1);
					myLayerView3.setOriginMatrix(m1);
					
					layerList.add(0, myLayer);
					setActiveLayer(0);
					photoMainLayoutParams.width = screenWidth2;
					photoMainLayoutParams.height = screenWidth2 * bitmapPhoto.getHeight() / bitmapPhoto.getWidth();
					myLayerView3.setLayoutParams(photoMainLayoutParams);
					myLayerView3.setScaleType(ImageView.ScaleType.CENTER);
					myLayerView3.getLayoutParams().height = -1;
					myLayerView3.getLayoutParams().width = -1;
					
					myLayerView3.setImageBitmap(bitmapPhoto);
					myLayerView3.setOriginBitmap(bitmapPhoto);
					myLayerView3.imageChange(m1);
					myLayer.setMyLayerView(myLayerView3);
					saveLayersStatus(myLayerViewList.indexOf(myLayerView3), myLayerView3.getBitmap(), myLayerView3.getMatrix());
					photoMain.setMode(1);
					layerListViewAdapter.notifyDataSetChanged();
		          } catch (Exception e) {
		              e.printStackTrace();
		          }
		        }
				
		        loadImage();
		        menuDrawer.closeMenu();
		        closeAddMenu();
		        // materialPath is not cleared in this branch; only the camera file is cleaned.
		        MyApplication.getInstance().cleanCameraFile();

		        // The second lesson step is shown only on a first use with a lesson flag set.
		        if (isFirst && lessonFlag != 0)  {
		        	lesson_2();
		        }
		        
				break;
			case 4:
				// At most two text layers. When the limit is reached, a message is shown and the
				// branch ends without adding a view, clearing state or closing menus.
				if (getMyTextViewNum() >= 2) {
					Toast.makeText( context, "\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u6587\u5b57\u56fe\u5c42\u6570\uff0c\u65e0\u6cd5\u7ee7\u7eed\u6dfb\u52a0\u6587\u5b57\u56fe\u5c42\u4e86", Toast.LENGTH_LONG).show();
					break;
				} 
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				
				screenWidth2 = getWindowManager().getDefaultDisplay().getWidth();
				screenHeight2 = photoMain.getMeasuredHeight();
				MyTextView myTextView = new MyTextView(context, screenHeight2, screenWidth2);
				// The text view covers the whole canvas, using the display width and photoMain's
				// measured height.
				ViewGroup.LayoutParams textViewLayoutParams = new AbsListView.LayoutParams(screenWidth2, screenHeight2);
				myTextView.setLayoutParams(textViewLayoutParams);
				 
				// The texture is applied only when both a material path and a remark are pending.
				// Both are cleared at the end of this branch either way.
				if(materialPath != null && remark != null) {
					myTextView.setTexture(FileManager.getImgPath(materialPath, "theme", context), remark);
					activeTextReverse();
				 }
				
				photoMain.addView(myTextView, layoutParams);
				myLayerViewList.add(0, myTextView);
				
				m1 = new Matrix();
				// m1 holds a copy of the text view's current matrix values.
				m1.set(myTextView.getMatrix());
				// The last argument marks the layer kind: 1 for this text layer, 0 in the image
				// branches.
				MyLayer myLayer = new MyLayer(true, myTextView.getBitmap(), 1);
				myLayer.setMatrix(m1);
				myTextView.setOriginMatrix(m1);
				layerList.add(0, myLayer);
				setActiveLayer(0);
				
				textMode();
				
				myLayer.setMyLayerView(myTextView);
				photoMain.setMode(1); 
			    menuDrawer.closeMenu();
			    closeAddMenu();
			    MyApplication.getInstance().cleanRemark();
			    remark = null;
			    materialPath = null;
				layerListViewAdapter.notifyDataSetChanged();	
				updateTextView();
				break;
			default:
				break;
		}
	}
}
