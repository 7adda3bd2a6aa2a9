/*
 * Grid adapter that shows image thumbnails decoded from files; it loads only the visible cells and
 * only while the grid is not scrolling. getView tags each cell's ImageView with its item string
 * and shows a cached bitmap or a placeholder. The scroll listener records the visible range: the
 * first nonempty layout and each idle state run loadBitmaps, which starts an AsyncTask for each
 * uncached visible entry, and any other scroll state cancels pending tasks. Finished tasks fill
 * the LruCache and find their cell by tag, so the adapter's item strings must equal the paths
 * taken from the map list.
 */
package com.belnelia.photoweaver.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belnelia.photoweaver.R;

import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class GridViewAdapter extends ArrayAdapter<String> {

	private GridView mGridView;
	// 第一次启动该Acitivity
	private boolean isFirstEnterThisActivity = true;
	// 记录第一个可见子项的位置 从0开始
	private int mFirstVisibleItem;
	// 记录当前可见子项的数量
	private int mVisibleItemCount;
	// 存储Bitamp缓存
	private LruCache<String, Bitmap> mLruCache;
	// 正在执行的任务
	private HashSet<DownloadBitmapAsyncTask> mDownloadBitmapAsyncTaskHashSet;
	//数据源
	private List<Map<String,String>> list = null;
	

	public GridViewAdapter(Context context, int textViewResourceId,
			String[] objects, GridView gridView, List<Map<String,String>> list) {
		super(context, textViewResourceId, objects);
		this.mGridView = gridView;
		mGridView.setOnScrollListener(new ScrollListenerImpl());
		mDownloadBitmapAsyncTaskHashSet = new HashSet<>();
		this.list = list;
		// The cache is capped in bytes, because sizeOf returns each bitmap's byte count; for
		// example, a 192 MB heap limit gives a 32 MB cache.
		int MaxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = MaxMemory / 6;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String imageInformation = getItem(position);

		View view;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.album_fragment_photo, null);
		} else {
			view = convertView;
		}
		
		//获取图片显示控件
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		// 将图片路径存在ImageView标记上
		imageView.setTag(imageInformation);
		// The tag set above lets a finishing task find this cell. When a recycled view is rebound
		// its old tag is replaced, so a stale task no longer finds it.
		setImageForImageView(imageInformation, imageView);
		return view;
	}

	// 给imageView设置图片
	private void setImageForImageView(String imageInformation,
			ImageView imageView) {
		Bitmap bitmap = getBitmapFromLruCache(imageInformation);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.white_dot);
		}
	}

	// 添加图片到Lrucache
	public void addBitmapToLruCache(String path, Bitmap bitmap) {
		String imagePath = path;
		// The first bitmap cached for a path is kept; later ones for the same path are not stored.
		if (getBitmapFromLruCache(imagePath) == null) {
			mLruCache.put(imagePath, bitmap);
		}
	}

	// 从Lrucache得到图片
	public Bitmap getBitmapFromLruCache(String path) {
		return mLruCache.get(path);
	}

	// 加载可见范围内的图片
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		// Any exception, such as an index past the end of list, ends the loop and skips the
		// remaining visible items.
		try {
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				String imagePath = null;
				// The thumbnail path is preferred, and whichever path is chosen is also the cache
				// key and the tag looked up.
				if(list.get(i).get("thumbnail")!=null){
					imagePath =  list.get(i).get("thumbnail");
				}else{
					imagePath =  list.get(i).get("path");
				}
				Bitmap bitmap = getBitmapFromLruCache(imagePath);
				// An entry that an earlier task is already decoding still gets another task here.
				if (bitmap == null) {
					// 为每个进入的下载任务创建一个
					DownloadBitmapAsyncTask downloadBitmapAsyncTask = new DownloadBitmapAsyncTask();
					mDownloadBitmapAsyncTaskHashSet.add(downloadBitmapAsyncTask);
					downloadBitmapAsyncTask.execute(imagePath);
				} else {
					ImageView imageView = (ImageView) mGridView
							.findViewWithTag(imagePath);
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 取消所有正在执行的任务
	public void cancelAllTasks() {
		if (mDownloadBitmapAsyncTaskHashSet != null) {
			for (DownloadBitmapAsyncTask task : mDownloadBitmapAsyncTaskHashSet) {
				// cancel(false) does not interrupt a running decode: doInBackground still finishes
				// and caches its bitmap, but onPostExecute is skipped.
				task.cancel(false);
			}
			// A cancelled task never reaches onPostExecute, which would remove it.
			mDownloadBitmapAsyncTaskHashSet.clear();
		}
	}

	private Bitmap downloadBitmap(String imagePath) {
		Bitmap bitmap =null;
		try {
			// inSampleSize 4 decodes at a quarter of each side, so a 4000x3000 file yields
			// 1000x750.
			BitmapFactory.Options op = new BitmapFactory.Options();
			// 宽高缩小为原图的1/4
			op.inSampleSize = 4;
			FileInputStream fis = new FileInputStream(imagePath);
			try {
				if (op == null) {
					bitmap = BitmapFactory.decodeStream(fis);
				} else {
					bitmap = BitmapFactory.decodeStream(fis, null, op);
				}
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 异步下载图片的任务
	class DownloadBitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {

		private String imagePath;

		@Override
		protected Bitmap doInBackground(String... params) {
			// 解码图片文件并将其转变成Bitmap
			imagePath = params[0];
			// Caching here, on the worker thread, keeps the bitmap even if the task is cancelled
			// before onPostExecute.
			Bitmap bitmap = downloadBitmap(params[0]);
			if (bitmap != null) {
				// 将Bitmap中图片添加到Lrucache
				addBitmapToLruCache(params[0], bitmap);
			}
			return bitmap;
		}

		// 图片下载完成后给ImageView设置图片
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			ImageView imageView = (ImageView) mGridView
					.findViewWithTag(imagePath);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			mDownloadBitmapAsyncTaskHashSet.remove(this);
		}
	}

	// 实现OnScrollListener监听器 实现OnScrollListener的接口
	private class ScrollListenerImpl implements AbsListView.OnScrollListener {
		// 监听OnScroll事件
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// 第一次启动activity且visibleItemCount大于0 调用加载图片函数
			// 否则表示GridView没有加载完成
			if (isFirstEnterThisActivity && visibleItemCount > 0) {
				loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnterThisActivity = false;
			}
		}

		// 监听OnScrollStateChanged事件
		// 当停止滚动的时候加载图片
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any state other than idle, such as a touch scroll or a fling, cancels pending loads.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
			} else {
				cancelAllTasks();
			}
		}
	}

}
