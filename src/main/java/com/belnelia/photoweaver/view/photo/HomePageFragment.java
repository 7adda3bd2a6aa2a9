/*
 * Fills the home page with a banner carousel and a grid of popular themes, both fetched on
 * background threads. onCreateView creates the handler first and then starts GetBanner and
 * GetPopular. Each thread asks Network for its list and posts either the list or a failure code.
 * The handler is made on the thread that runs onCreateView, so handleMessage runs there too; it
 * stores the list and only then builds the banner dots or the grid adapter, so each adapter reads
 * a list that is already set. The context is a static field set by newInstence and shared by every
 * instance.
 */
package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.newsstand.ScrollTabHolderFragment;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

/** 
 * 首页模板Fragment
 * 头部轮播banner和热门专题
 */
public class HomePageFragment extends ScrollTabHolderFragment{
	/**
	 * Message codes; the two failure codes are sent but fall to the handler's default case, so a
	 * failed fetch leaves its view unfilled.
	 */
	private static final int GET_BANNER_SUCCESS = 0;
	private static final int GET_BANNER_FAILED = 1;
	private static final int GET_POPULAR_SUCCESS = 2;
	private static final int GET_POPULAR_FAILED = 3;
	// 存放图片的集合
	private List<Network.Banner> imagesList;		 

	// 导航点
	private ImageView[] tips;
	// 存放图片的集合
	private List<MyImageView> bannerList;
	// 显示轮播图片的ViewPager
	private ViewPager viewPager;
	// 用户显示导航点
	private LinearLayout doxBox;
	// 上下文对象
	private static Context context = null;
	// 热门专题的GridView
	private GridView popularGridView = null;
	// 当前页面，从0开始计数
	private int currentPage = 0;
    /**
     * Set only by the handler on GET_POPULAR_SUCCESS; the grid adapter and the click listener read
     * it, so they work only after that message.
     */
    private List<Network.Theme> popularList;
    private Network network = null;
    private HomePageHandler homePageHandler = null;
    private GetBanner getBanner = null;
    private GetPopular getPopular = null;
    // 用于热门专题的界面的适配器
	private PopularGridViewAdapter popularGridViewAdapter = null;
    
	/**
	 * Stores c in the static context used by all instances. The grid click casts it to
	 * DLCActivity, so callers must pass that activity.
	 */
	public static HomePageFragment newInstence(String s,Context c) {
		HomePageFragment f = new HomePageFragment();
		context = c;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlc_fragment_homepage, null);
		viewPager = (ViewPager) view.findViewById(R.id.homepage_header);
		doxBox = (LinearLayout) view.findViewById(R.id.homepage_dot_box);
		popularGridView = (GridView) view.findViewById(R.id.homepage_gridview);
		
		// 处理子线程发回的消息
		homePageHandler = new HomePageHandler(); 
		
		// 获取轮播页面的图像和连接----子线程完成
		getBanner = new GetBanner();
		// 获取热门专题
		getPopular = new GetPopular();
		
		// The handler must exist before these starts, because each thread posts to it when its
		// fetch ends. The two fetches run in parallel and either result may arrive first.
		getBanner.start();
		getPopular.start();
		
		popularGridView.setOnItemClickListener(themeListViewOnClickLitener);
		return view;
	}
	
	/**
	 * 轮播图片
	 */
	private void showBanner(){
		// 初始化导航点
		tips = new ImageView[imagesList.size()];
		// The new dots start on the first page, also when the view is made again.
		currentPage = 0;
		// One dot per banner, the first one purple. The 10-by-10 params are replaced in addView by
		// 40-by-40 ones with margins of 20.
		for (int i = 0; i < tips.length; i++) {
			ImageView img = new ImageView(context);
			img.setLayoutParams(new ViewGroup.LayoutParams(10, 10));// 设置导航点图标大小
			tips[i] = img;
			if (i == 0) {
				// 设置首张图片为焦点
				img.setBackgroundResource(R.drawable.purple_dot);
			} else {
				img.setBackgroundResource(R.drawable.gray_dot);
			}
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(40, 40));// 设置导航点大小
			l.leftMargin = 20;// 距离左边距
			l.rightMargin = 20;
			doxBox.addView(img, l);
		}

		// 关联ViewPager适配器、绑定事件监听器
		viewPager.setAdapter(adapter);
		// With three banners, selecting page 2 greys tips[currentPage], here tips[0], stores 2 and
		// turns tips[2] purple.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// 当页面滑动
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// 当选中某一个页面时引导页面切换时背景发变化
			public void onPageSelected(int position) {
				// 设置背景为灰色
				tips[currentPage].setBackgroundResource(R.drawable.gray_dot);
				// 将当前点标记为页面中心点
				currentPage = position;
				// 标记当前点为紫色
				tips[position].setBackgroundResource(R.drawable.purple_dot);
			}
		});
	}
	
	/**
	 * 热门专题
	 */
	private void showPopular(){
		// Called only after popularList is set, since getCount reads it.
		popularGridViewAdapter = new PopularGridViewAdapter(context);
		popularGridView.setAdapter(popularGridViewAdapter);
	}
	
	/**
	 * 热门专题的GridView的适配器
	 */
	private class PopularGridViewAdapter extends BaseAdapter{
		// 上下文对象
		private Context context = null;
    	
		/**
		 * 构造函数
		 * 获取上下文对象并进行初始化
		 * @param context
		 */
		public PopularGridViewAdapter(Context context){
			this.context = context;			
		}
		
		@Override
		public int getCount() {
			return popularList.size();
		}

		@Override
		public Object getItem(int position) {
			return popularList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder = null;
			
			final Network.Theme t = (Network.Theme) getItem(position);
			// Inflates a cell only when no recycled view is given and caches its three children in
			// the tag, so recycled cells skip the findViewById calls.
			if(convertView == null){
				viewHolder = new ViewHolder();
				// 将布局赋给ConvertView
				convertView = LayoutInflater.from(context).inflate(R.layout.item_item_gridview, null);
				// 赋值
				viewHolder.themeIMG = (MyImageView) convertView.findViewById(R.id.item_img);
				viewHolder.themeName = (TextView) convertView.findViewById(R.id.item_name);
				viewHolder.themeFlag = (ImageView) convertView.findViewById(R.id.item_flag);
				// 设置一个ViewHolder
				convertView.setTag(viewHolder);
			}else{	
				// 将viewHolder赋给ConvertView	
				viewHolder = (ViewHolder) convertView.getTag();
			}
		
			// 显示项目图片
			if(t.cover.contains("png") || t.cover.contains("jpg")) {
				 //使用ImageLoader加载网络图片
				 DisplayImageOptions options = new DisplayImageOptions.Builder()
			 		.showImageOnLoading(R.drawable.loading_image)
			 		.cacheInMemory(true)
			 		.cacheOnDisk(false)
			 		.bitmapConfig(Bitmap.Config.RGB_565)
			 		.build();
				 // Memory cache is on and disk cache is off. RGB_565 uses two bytes per pixel
				 // instead of four for ARGB_8888, and the placeholder shows until the load ends.
				 ImageLoader.getInstance().displayImage(t.cover,viewHolder.themeIMG,options);
			 }else{
				// For covers with neither png nor jpg in the URL, the pending load for this
				// recycled image view is cancelled and its image cleared, so it cannot keep a
				// previous theme's picture.
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.themeIMG);
				viewHolder.themeIMG.setImageDrawable(null);
			 }
			if (!(t.title.equals(""))) {
				viewHolder.themeName.setText(t.title);
			}else{
				viewHolder.themeName.setText("");
			}
			// The new-item flag is hidden for every theme in this grid.
			viewHolder.themeFlag.setVisibility(View.INVISIBLE);
			return convertView;
		}
		private class ViewHolder{
			// 项目图片
			MyImageView themeIMG = null;
			// 项目名
			TextView themeName = null;
			// 新添加标志
			ImageView themeFlag = null;
		} 
	}
	
	PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			// setAdapter is called only in showBanner, after imagesList is set, so this reads a
			// filled list.
			return imagesList.size();// 集合长度
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 新建一个MyImageView，目的是使图片能进行缩放
			final MyImageView im = new MyImageView(context);
			// 使用ImageLoader加载网络图片
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			ImageLoader.getInstance().displayImage(imagesList.get(position).img,im,options);
			
			// Only links containing http get a click handler; other banners show their image but
			// ignore taps. The URI is parsed once here and captured by the listener.
			if(imagesList.get(position).link.contains("http")){	
				final Uri uri = Uri.parse(imagesList.get(position).link);
			
				im.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent it = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(it);
					}
				});
			}
			container.addView(im);
			return im;
		}
	};
	
	/**
	 * 热门专题的GridView的点击监听事件
	 */
	private AdapterView.OnItemClickListener themeListViewOnClickLitener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent();
			// 获取专题的ID
			intent.putExtra("theme_id",popularList.get(position).id);
			intent.setClass(context, ThemeActivity.class);
			// 将DLCActivity压入栈中
			MyApplication.getInstance().pushOneActivity((DLCActivity) context);
			startActivity(intent);
		}
    };
    
    
    /**
     * Runs the banner fetch off the main thread. An empty list becomes GET_BANNER_FAILED, and a
     * non-empty one travels as msg.obj with GET_BANNER_SUCCESS.
     */
    private class GetBanner extends Thread{
    	private List<Network.Banner> list = null;
    	private Message msg = null;
    	
    	public GetBanner(){
    		network = new Network(context);
    		// Each thread owns one Message built in its constructor and sends it at most once.
    		msg = new Message();
    	}
    	
		public void run(){
			// 广告轮播图
			list = new ArrayList<Network.Banner>();
			list = network.getBanner();
			if(list.size() != 0){
				msg.obj = list;
				msg.what = GET_BANNER_SUCCESS;
				homePageHandler.sendMessage(msg);
			}
			else {
				homePageHandler.sendEmptyMessage(GET_BANNER_FAILED);
			}
		}  
    }
    
    private class GetPopular extends Thread{
    	private List<Network.Theme> list = null;
    	private Message msg = null;
    	
    	public GetPopular(){
    		network = new Network(context);
    		msg = new Message();
    	}
    	
		public void run(){
			// 热门专题
			list = new ArrayList<Network.Theme>();
			list = network.getPopular();
			if(list.size() != 0){
				msg.obj = list;
				msg.what = GET_POPULAR_SUCCESS;
				homePageHandler.sendMessage(msg);
			}
			else {
				homePageHandler.sendEmptyMessage(GET_POPULAR_FAILED);
			}
		}  
    }
    
    
    /**
     * Casts msg.obj back to the list type the matching thread put there. The cast is unchecked, so
     * each code and its obj type must stay paired.
     */
    private class HomePageHandler extends Handler{
    	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_BANNER_SUCCESS:
				imagesList = (List<Network.Banner>) msg.obj;
				showBanner();
				break;
			case GET_POPULAR_SUCCESS:
				popularList = (List<Network.Theme>) msg.obj;
				showPopular();
				popularGridViewAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
    }


	/**
	 * Leaves this page unchanged whatever scroll height is passed in.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
		
	}
}
