package com.belnelia.photoweaver.view.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.baoyz.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.view.HorizontalListView;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoActivity extends FragmentActivity{

	private List<Network.Material> bubbleList = null;
	private ActionSheet.Builder builder = null;

	//底部按钮
	private ImageView layerAdd = null;
	private ImageView addMethod = null;
	private ImageView addAlbum = null;
	private ImageView addText = null;

	//中间主要编辑大图
	public TouchImageView photoMain = null;
	private ImageView mainReturn = null;
	private ImageView saveLayer = null;

	//顶部操作按钮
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

	//图层管理
	private ImageView layerDelete = null;

	//新手引导
	private RelativeLayout lessonSkip = null;
	private ImageView lessonAddPhoto = null;
	private ImageView lessonTakePhoto = null;
	private ImageView lessonGrabCut = null;
	private ImageView lessonEraser = null;
	private ImageView lessonEraserConfirm = null; // 6
	private ImageView lessonLayerSlideOn = null; // 7
	private ImageView lessonMerge = null; // 10、11
	private ImageView lessonChangeLayer = null; // 8
	private ImageView lessonLayerSlideOff = null; // 9

	//抠图引导
	private ImageView lessonGrabcutConfirm = null;
	private ImageView lessonGrabCutEraser = null;
	private ImageView grabLessonSkip = null;//抠图教程跳过

	//layerview相关
	private List<View> myLayerViewList = null;
	public List<MyLayer> layerList = null;
	private LayerListViewAdapter layerListViewAdapter = null;

	private Context context = null;
	private int position = 0;
	private boolean isFirst = true;//是否是第一次进入此功能模块
	private int lessonFlag = 0;//教程位

	//新手教程-6
	private void lesson_6(){
		lessonEraser.setVisibility(View.INVISIBLE);
		lessonEraserConfirm.setVisibility(View.VISIBLE);
		// Each step hides the previous hint, shows the next one and advances lessonFlag by one.
		// The checks against 7 and 8 in the layer adapter rely on this count.
		lessonFlag++;
	}

	//新手教程-7
	private void lesson_7(){
		lessonEraserConfirm.setVisibility(View.INVISIBLE);
		lessonLayerSlideOn.setVisibility(View.VISIBLE);
		// The eraser stays disabled from step 7 until the tutorial ends.
		eraserButton.setClickable(false);
		lessonFlag++;
	}

	//新手教程-8
	private void lesson_8(){
		lessonLayerSlideOn.setVisibility(View.INVISIBLE);
		lessonChangeLayer.setVisibility(View.VISIBLE);
		lessonFlag++;
	}

	//新手教程-9
	private void lesson_9(){
		lessonChangeLayer.setVisibility(View.INVISIBLE);
		lessonLayerSlideOff.setVisibility(View.VISIBLE);
		lessonFlag++;
	}

	//新手教程-10,11
	private void lesson_10(){
		lessonLayerSlideOff.setVisibility(View.INVISIBLE);
		lessonMerge.setVisibility(View.VISIBLE);
		// Merge is enabled here and skip is hidden, so the last steps can only finish through
		// merging.
		photoMerge.setClickable(true);
		lessonSkip.setVisibility(View.INVISIBLE);
		lessonFlag++;
	}

	//完成教程
	private void lesson_13(){
		/**
		 * 隐藏新手引导
		 */
		lessonSkip.setVisibility(View.INVISIBLE);
		lessonGrabCut.setVisibility(View.INVISIBLE);
		lessonEraser.setVisibility(View.INVISIBLE);
		lessonEraserConfirm.setVisibility(View.INVISIBLE);

		lessonLayerSlideOn.setVisibility(View.INVISIBLE);
		lessonMerge.setVisibility(View.INVISIBLE);
		lessonAddPhoto.setVisibility(View.INVISIBLE);
		lessonTakePhoto.setVisibility(View.INVISIBLE);
		lessonChangeLayer.setVisibility(View.INVISIBLE);

		lessonLayerSlideOff.setVisibility(View.INVISIBLE);

		/**
		 *  做标记,第一次制作已经完成
		 */
		SharedPreferences sp = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
		// apply writes asynchronously. The in-memory isFirst is cleared as well, so this screen
		// stops gating clicks at once.
		sp.edit().putBoolean("APP_IS_FIRST_MAKE", false).apply();
		isFirst = false;

		/**
		 * 开启点击
		 */
		layerAdd.setClickable(true);
		addMethod.setClickable(true);
		addAlbum.setClickable(true);
		addText.setClickable(true);
		grabCutButton.setClickable(true);
		eraserButton.setClickable(true);
		recoverButton.setClickable(true);
		wandButton.setClickable(true);
		cutButton.setClickable(true);
		settingButton.setClickable(true);
		reverseButton.setClickable(true);
		mosaicButtoon.setClickable(true);
		blurButton.setClickable(true);

		// Buttons that were dimmed during the tutorial are restored to full opacity.
		grabCutButton.setAlpha(1f);
		eraserButton.setAlpha(1f);
		recoverButton.setAlpha(1f);
		wandButton.setAlpha(1f);
		cutButton.setAlpha(1f);
		settingButton.setAlpha(1f);
		reverseButton.setAlpha(1f);
		mosaicButtoon.setAlpha(1f);
		blurButton.setAlpha(1f);

		mainReturn.setClickable(true);
		saveLayer.setClickable(true);
		layerDelete.setClickable(true);
		photoMerge.setClickable(true);
	}

	//抠图教程
	private void lesson_14(){
		/**
		 * 隐藏新手引导
		 */
		lessonSkip.setVisibility(View.INVISIBLE);
		lessonGrabCut.setVisibility(View.INVISIBLE);
		lessonEraser.setVisibility(View.INVISIBLE);
		lessonEraserConfirm.setVisibility(View.INVISIBLE);

		lessonLayerSlideOn.setVisibility(View.INVISIBLE);
		lessonMerge.setVisibility(View.INVISIBLE);
		lessonAddPhoto.setVisibility(View.INVISIBLE);
		lessonTakePhoto.setVisibility(View.INVISIBLE);
		lessonChangeLayer.setVisibility(View.INVISIBLE);

		lessonLayerSlideOff.setVisibility(View.INVISIBLE);
		// Besides the newcomer hints, this ending also hides the cut-out tutorial's skip, eraser
		// and confirm hints.
		grabLessonSkip.setVisibility(View.INVISIBLE);
		lessonGrabCutEraser.setVisibility(View.INVISIBLE);
		lessonGrabcutConfirm.setVisibility(View.INVISIBLE);
		/**
		 *  做标记,第一次制作已经完成
		 */
		SharedPreferences sp = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
		sp.edit().putBoolean("APP_IS_FIRST_MAKE", false).apply();
		isFirst = false;

		/**
		 * 开启点击
		 */
		layerAdd.setClickable(true);
		addMethod.setClickable(true);
		addAlbum.setClickable(true);
		addText.setClickable(true);
		grabCutButton.setClickable(true);
		eraserButton.setClickable(true);
		recoverButton.setClickable(true);
		wandButton.setClickable(true);
		cutButton.setClickable(true);
		settingButton.setClickable(true);
		reverseButton.setClickable(true);
		mosaicButtoon.setClickable(true);
		blurButton.setClickable(true);

		grabCutButton.setAlpha(1f);
		eraserButton.setAlpha(1f);
		recoverButton.setAlpha(1f);
		wandButton.setAlpha(1f);
		cutButton.setAlpha(1f);
		settingButton.setAlpha(1f);
		reverseButton.setAlpha(1f);
		mosaicButtoon.setAlpha(1f);
		blurButton.setAlpha(1f);

		mainReturn.setClickable(true);
		saveLayer.setClickable(true);
		layerDelete.setClickable(true);
		photoMerge.setClickable(true);
	}

	/**
	 * 气泡素材列表适配器
	 *
	 */
	public class BubbleListViewAdapter extends BaseAdapter {
		private Context context;
		public BubbleListViewAdapter(Context context){
			this.context = context;
		}

		public int getCount(){
			// A null list counts as empty. getItem returns null for null lists and out-of-range
			// positions.
			return bubbleList == null ? 0 : bubbleList.size();
		}

		public Object getItem(int position){
			return bubbleList != null && position >=0 && position < bubbleList.size() ? bubbleList.get(position) : null;
		}

		public long getItemId(int position){
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_bubble_gridview, null);
				viewHolder.bubbleIMG = (MyImageView) convertView.findViewById(R.id.bubble_img);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Valid adapter positions never reach the null case, so materialSrc is read directly.
			Network.Material myBubble = (Network.Material) getItem(position);
			if (myBubble.materialSrc.contains("png")|| myBubble.materialSrc.contains("jpg")) {
				// RGB_565 drops alpha and uses half the memory of ARGB_8888. Thumbnails are cached
				// in memory only.
				DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_image)
						.cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(myBubble.materialSrc, viewHolder.bubbleIMG, options);
				viewHolder.bubbleIMG.setBackground(null);
			}
			return convertView;
		}

		private final class ViewHolder{
			MyImageView bubbleIMG;
		}
	}

	/**
	 * 图层管理悬浮界面
	 */
	public class LayerListViewAdapter extends BaseAdapter {
		private Context context = null;

		public LayerListViewAdapter(Context context){
			this.context = context;
		}

		@Override
		public int getCount(){
			// layerList must already be assigned before the adapter is used.
			return layerList.size();
		}

		@Override
		public Object getItem(int position){
			return layerList.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		public void remove(int position){
			layerList.remove(position);
			notifyDataSetChanged();
		}

		public void insert(MyLayer layer, int position){
			layerList.add(position, layer);
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_layer_listview, null);
				viewHolder.layerThumb = (ImageView) convertView.findViewById(R.id.item_layer);
				viewHolder.layerVisible = (ImageView) convertView.findViewById(R.id.item_visible);
				viewHolder.layerMoveUp = (ImageView) convertView.findViewById(R.id.item_move_up);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final MyLayer mylayer = (MyLayer) getItem(position);

			viewHolder.layerThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewHolder.layerThumb.setImageBitmap(mylayer.bitmap);
			if (mylayer.active) {
				// The active layer gets a semi-transparent colour tint, and the others get the
				// drawable background.
				viewHolder.layerThumb.setBackgroundColor(Color.argb(110, 152, 81, 170));
			} else {
				viewHolder.layerThumb.setBackgroundResource(R.drawable.active_layer);
			}
			//第一个图层不显示移动按钮
			if(position == 0){
				viewHolder.layerMoveUp.setVisibility(View.INVISIBLE);
				viewHolder.layerMoveUp.setClickable(false);
			} else {
				viewHolder.layerMoveUp.setVisibility(View.VISIBLE);
				viewHolder.layerMoveUp.setClickable(true);
			}
			// The position is stored on the button so the shared listener can read which row was
			// tapped.
			viewHolder.layerMoveUp.setTag(position);
			viewHolder.layerMoveUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position comes from the view's tag rather than the outer parameter,
					// because getView writes it again each time a row view is recycled.
					int position = (int) v.getTag();
					if(isFirst) {

						// During the tutorial only the layer at position 1 may move. Steps 7 and 8
						// both jump straight to step 9, even when no move happened.
						if (lessonFlag == 8){
							if (position == 1) {
								// Moves the layer up one slot by inserting it above first. The
								// insert shifts the original entry from position to position + 1,
								// so that index is removed next. For example, moving index 2
								// inserts at 1, the old copy moves to 3, and 3 is removed.
								LayerListViewAdapter.this.insert(mylayer, position - 1);
								LayerListViewAdapter.this.remove(position + 1);
								// The main image, the layer views and the list adapter must all
								// see the new order, so the list is pushed to photoMain and every
								// layer view is rebuilt after each move.
								photoMain.setLayerList(layerList);
								removeAllMyLayerView();
								resetAllMyLayerView();
							}
							lesson_9();
						} else if (lessonFlag == 7) {
							if (position == 1) {
								LayerListViewAdapter.this.insert(mylayer, position - 1);
								LayerListViewAdapter.this.remove(position + 1);
								photoMain.setLayerList(layerList);
								removeAllMyLayerView();
								resetAllMyLayerView();
							}
							lesson_9();
						}

					}else{
						LayerListViewAdapter.this.insert(mylayer, position - 1);
						LayerListViewAdapter.this.remove(position + 1);
						photoMain.setLayerList(layerList);
						removeAllMyLayerView();
						resetAllMyLayerView();
					}
				}
			});
			if (mylayer.visible) {
				viewHolder.layerVisible.setImageResource(R.drawable.visible);
			} else {
				viewHolder.layerVisible.setImageResource(R.drawable.invisible);
			}
			viewHolder.layerVisible.setTag(position);
			viewHolder.layerVisible.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isFirst) {
						// During the tutorial, visibility can only be toggled while lessonFlag is
						// still 0.
						if (lessonFlag == 0) {
							int position = (int) v.getTag();
							setViewVisible(position);
						}
					}else {
						int position = (int) v.getTag();
						setViewVisible(position);
					}
				}
			});
			return convertView;
		}

		private class ViewHolder{
			ImageView layerThumb = null;
			ImageView layerVisible = null;
			ImageView layerMoveUp = null;
		}
	}

	public static void setGridViewHeightBasedOnChildren(HorizontalListView hlistview) {
		ListAdapter listAdapter = hlistview.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		int totalHeight = 0;
		int count = hlistview.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			View listItem = listAdapter.getView(i, null, hlistview);
			// A zero measure spec is UNSPECIFIED, so each item reports its natural size.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredWidth();
		}
		ViewGroup.LayoutParams params = hlistview.getLayoutParams();
		// Despite its name, totalHeight sums the item widths, plus a 25-pixel gap between
		// neighbours, with a floor of 900. For example, three 200-wide items give 600 + 50 = 650,
		// which becomes 900. An empty adapter gives -25, which also becomes 900.
		params.width = (totalHeight)+25*(count-1);
		if (params.width <= 900)
			params.width = 900;
		hlistview.setLayoutParams(params);
	}

	/**
	 * 用当前主图更新选中图层
	 */
	public void updateDrawerMenu(){
		for(int i = 0; i<layerList.size();i++){
			if (layerList.get(i).active) {
				// Every layer marked active takes the current main bitmap and matrix. This is done
				// before updateLayerView and the adapter refresh, so both read the new values.
				layerList.get(i).setBitmap(getImageBitmap());
				layerList.get(i).setMatrix(getImageMatrix());
			}
		}
		updateLayerView();
		layerListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * 更新文字view
	 */
	public void updateTextView(){
		for (int i = 0; i<layerList.size(); i++) {
			if (layerList.get(i).active) {
				// Index i must match between layerList and myLayerViewList. viewMode 1 must hold a
				// MyTextView at that index, or the cast fails.
				if(layerList.get(i).viewMode==1)
					layerList.get(i).setMyTextView((MyTextView)myLayerViewList.get(i));
			}
		}
	}
	/**
	 * 更新子view
	 */
	public void updateLayerView(){
		for (int i = 0; i<layerList.size(); i++) {
			if (layerList.get(i).active) {
				// viewMode 0 must hold a MyLayerView at the same index in myLayerViewList.
				if(layerList.get(i).viewMode==0)
					layerList.get(i).setMyLayerView((MyLayerView)myLayerViewList.get(i));
			}
		}
	}

	/**
	 * 寻找面积最大的那个下标
	 * @param hList 高度集合
	 * @param wList 宽度集合
	 * @return 面积最大的下标
	 */
	private int whoIsTheBiggest(List<Integer> hList,List<Integer> wList){
		List<Integer> sizeList = new ArrayList<Integer>();
		for(int i = 0;i<hList.size();i++){
			Integer maxSize = 0;
			int h=hList.get(i);
			int w=wList.get(i);
			maxSize = h*w;
			sizeList.add(maxSize);
		}
		// The areas h*w are compared, and indexOf returns the first index when two areas tie. An
		// empty list makes Collections.max throw NoSuchElementException. wList must be at least as
		// long as hList.
		int index = sizeList.indexOf(Collections.max(sizeList));
		return index;
	}

	//获取当前主界面的MyLayerView数目
	private int getMyLayerViewNum(){
		int result = 0;
		for(int i=0;i<layerList.size();i++){
			if(layerList.get(i).viewMode == 0){
				result ++;
			}
		}
		return result;
	}

	//获取当前主界面的MyTextView数目
	private int getMyTextViewNum(){
		int result = 0;
		for(int i=0;i<layerList.size();i++){
			if(layerList.get(i).viewMode == 1){
				result ++;
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Only the first back event is handled, so holding the key does not stack dialogs. The
		// event is always consumed. With no layers the screen leaves without asking.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(layerList.size()==0){
				backToMain();

			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("是否放弃当前操作图片？");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						backToMain();
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			return true;
		}else {
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
