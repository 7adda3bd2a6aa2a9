/*
 * Shows three bundled hint images in a swipeable pager, with one dot per image below that turns
 * white for the current page. initData must run before initView, because showHint fills the dot
 * array that initData sized, and the adapter reads the image list. The back key starts
 * PhotoActivity and finishes instead of using the default back handling.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

/** 
 * intelligent cutout hint 
 */
public class GrabCutHintActivity extends Activity {
	// 当前页面，从0开始计数
	private int currentPage = 0;
	// 导航点
	private ImageView[] tips;
	// 存放图片的集合
	private List<Drawable> imagesList;
	// 显示引导图片的ViewPager
	private ViewPager viewPager;
	// 用户显示导航点
	private LinearLayout dotBox;
	
	private Context context = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab_cut_hint);
		// 初始化数据
		initData();
		// 初始化页面控件
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no items are added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void initData(){
		// Set before showHint and the adapter run, since both build views with it.
		context = this;
		// 初始化导航点
		tips = new ImageView[3];
		// 获得所有引导界面的图片
		imagesList = new ArrayList<Drawable>();		 
		Drawable image1 = this.getResources().getDrawable(R.drawable.hint_1);
		Drawable image2 = this.getResources().getDrawable(R.drawable.hint_2);
		Drawable image3 = this.getResources().getDrawable(R.drawable.hint_3);		
		// These three adds must match the length of tips, because onPageSelected indexes tips by
		// the pager position, one dot per image.
		imagesList.add(image1);
		imagesList.add(image2);
		imagesList.add(image3);
	}
	
	private void initView(){
		viewPager = (ViewPager) findViewById(R.id.hint_header);
		dotBox = (LinearLayout) findViewById(R.id.hint_dot_box);
		showHint();
	}
	
	private void showHint(){
		for (int i = 0; i < tips.length; i++) {
			ImageView img = new ImageView(context);
			// These params are replaced by the LinearLayout params passed to addView below. Each
			// dot therefore measures 40 by 40 with 20 on each side, taking 80 across in all.
			img.setLayoutParams(new ViewGroup.LayoutParams(10, 10));// 设置导航点图标大小
			tips[i] = img;
			if (i == 0) {
				// 设置首张图片为焦点
				img.setBackgroundResource(R.drawable.white_dot);
			} else {
				img.setBackgroundResource(R.drawable.gray_dot);
			}
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(40, 40));// 设置导航点大小
			l.leftMargin = 20;// 距离左边距
			l.rightMargin = 20;
			dotBox.addView(img, l);
		}

		// 关联ViewPager适配器、绑定事件监听器
		viewPager.setAdapter(adapter);
		// Keeps currentPage and the white dot in step: moving from page 0 to page 2 greys tips[0],
		// sets currentPage to 2 and whitens tips[2].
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
				// 标记当前点为白色
				tips[position].setBackgroundResource(R.drawable.white_dot);
			}
		});
	}
	
	/**
	 * Created with the instance, before onCreate, but getCount reads imagesList only once
	 * setAdapter runs in showHint, after initData has filled it.
	 */
	PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return imagesList.size();// 集合长度
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity is the whole
			// check.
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
			im.setImageDrawable(imagesList.get(position));
			container.addView(im);
			return im;
		}
	};
	
	/**
	 * Handles only the first back event; it starts PhotoActivity, finishes, and returns true so
	 * the default back handling does not also run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(GrabCutHintActivity.this, PhotoActivity.class);
			startActivity(intent);
			finish();
			return true;		
		}
		else return super.onKeyDown(keyCode, event);
	}
}
