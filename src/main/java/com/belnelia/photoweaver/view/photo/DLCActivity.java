/*
 * Hosts four DLC pages in a swipeable ViewPager with a tab strip above it: home templates, themes,
 * items and the user's own works. onCreate must run initData before initView. initData builds the
 * fragments, the adapter and the context and reads the launch flag, and initView then binds the
 * pager to that adapter and picks the start page from the flag. A flag of 0 opens page 0 and makes
 * back simply finish, while any other value opens page 3 and makes back start PhotoActivity before
 * finishing. Each scroll callback swaps the title-bar controls for the my page and takes that page
 * out of multi-choice mode.
 */
package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.newsstand.PagerSlidingTabStrip;
import com.belnelia.photoweaver.newsstand.ScrollTabHolder;
import com.belnelia.photoweaver.newsstand.ScrollTabHolderFragment;
import com.belnelia.photoweaver.tool.Util;

import java.util.ArrayList;

/** 
 * Dlc管理界面
 * 包括模板，商品和个人作品
 */
public class DLCActivity extends FragmentActivity{
	// 当前滑动到的页面索引，3为我的界面
	private int pageIndex = -1;	
	// 标题
	private TextView dlcTitle = null;
	// 多选
	private TextView dlcMultiChoice = null;
	// 首页全部切换
	private ImageView dlcSwitch =  null;
	// 返回按钮
	private ImageView returnButton = null;
	// 可左右滑动的ViewPager
	private ViewPager dlcViewPager = null;
	// ViewPager的适配器
	private MyFragmentPagerAdapter myFragmentPagerAdapter = null;
	// 4个界面--首页（模板），专题，商品和我的
	private ArrayList<ScrollTabHolderFragment> fragmentList;
	/**
	 * Page order is fixed by the adds in initData: 0 home, 1 theme, 2 item, 3 my. myFragment is
	 * cast to MyFragment in the page listener, so it must stay a MyFragment.
	 */
	ScrollTabHolderFragment homeFragment = null;
	ScrollTabHolderFragment themeFragment = null;
	ScrollTabHolderFragment itemFragment = null;
	ScrollTabHolderFragment myFragment = null;
	// 当前索引
	private int currIndex;
	// 标题栏
	private PagerSlidingTabStrip dlcListPagerSlidingTabStrip = null;
	
	//dlc intent flag
	private int intentFlag = 0;
	
	/**
	 * Holds null until initData sets it to this activity, which is why onCreate runs initData
	 * before the network check that passes it.
	 */
	private Context context = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dlc);
		// 初始化模板/专题/商品/我的数据
		initData();
		// 初始化页面控件
		initView();
		
		//check network connected
		if(!Util.isNetworkConnected(context)){
			// Only warns; the pages built above stay in place.
			Toast.makeText(context, "无法连接网络，请检查网络连接。", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dlc, menu);
		// Returning true lets the inflated menu be shown.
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
			// Consumes the settings item without doing anything else.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 *  初始化数据
	 */
	private void initData(){
		// context is set first because every newInstence call below receives it. All four
		// fragments are created up front and kept in fields as well as in the list, so the page
		// listener can reach myFragment directly.
		context = this;
		
		// 初始化viewPager
		fragmentList = new ArrayList<ScrollTabHolderFragment>();
		// 在ViewPager中的fragment
		homeFragment = HomePageFragment.newInstence("this is second fragment", context);	
		themeFragment = ThemeFragment.newInstence("this is second fragment",context);
		itemFragment = ItemFragment.newInstence("this is second fragment", context);
		myFragment = MyFragment.newInstence("this is second fragment", context);
		
		// 加入到list
		fragmentList.add(homeFragment);
		// The adapter holds this very list, so the order of these adds is both the page order and
		// the tab order.
		fragmentList.add(themeFragment);
		fragmentList.add(itemFragment);
		fragmentList.add(myFragment);
		
		// fragment的适配器
		myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentList);
		
		// 获取启动本页面的Intent的flag
		intentFlag = getIntent().getExtras().getInt("intent_flag");
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){		
		// These lookups need the layout set in onCreate and must come before the setup below that
		// uses the views.
		dlcTitle = (TextView) findViewById(R.id.dlc_title);
		dlcMultiChoice = (TextView) findViewById(R.id.dlc_multi_choice);
		dlcSwitch = (ImageView) findViewById(R.id.dlc_my_switch);
		returnButton = (ImageView) findViewById(R.id.dlc_cancel);
		dlcViewPager = (ViewPager) findViewById(R.id.dlc_viewPager);
		dlcListPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.dlc_title_tab);
		// ViewPager绑定适配器
		dlcViewPager.setAdapter(myFragmentPagerAdapter);
		// 如果是从首页而来，设置ViewPager起始页为首页，如果是从PhotoActivity而来，则设为我的界面
		if(intentFlag == 0)	dlcViewPager.setCurrentItem(0);
		else dlcViewPager.setCurrentItem(3);
		// ViewPager页面监听
		dlcViewPager.setOnPageChangeListener(dlcPageChangeListener);
		/****************************************标题栏设置************************************************/
		// 设置游标和Indicator的属性
		dlcListPagerSlidingTabStrip.setDividerColor(0xffeeeeee);
		dlcListPagerSlidingTabStrip.setIndicatorHeight(5);
		dlcListPagerSlidingTabStrip.setIndicatorColorResource(R.color.photo_title_background);
		// ViewPager绑定Indicator
		dlcListPagerSlidingTabStrip.setViewPager(dlcViewPager);
		// 标题栏监听
		dlcListPagerSlidingTabStrip.setOnPageChangeListener(dlcPageChangeListener);
		/************************************返回按钮设置******************************************/
		returnButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				// 如果是从Home界面过来，则直接返回上一页
				// 如果是从PhotoActivity的侧拉栏里过来，则需启动PhotoActivity
				if(intentFlag == 0) finish();
				else{
					// Any nonzero flag starts PhotoActivity and then finishes; onKeyDown does the
					// same, so change the two together.
					Intent intent = new Intent();
					intent.setClass(DLCActivity.this, PhotoActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	
	/**
	 * fragment适配器
	 *
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter{
		// 标题栏内容
		private final String[] TITLES = 
			new String[]{getResources().getString(R.string.title_dlc_1),getResources().getString(R.string.title_dlc_2),
			getResources().getString(R.string.title_dlc_3),getResources().getString(R.string.title_dlc_4)};
        /**
         * The same list object initData filled; position i here is index i there.
         */
        private ArrayList<ScrollTabHolderFragment> list;  
        /**
         * Stays null until setTabHolderScrollingContent is called, and getItem forwards it only
         * when set.
         */
        private ScrollTabHolder dlcListener = null;
        /**
         * Maps a page position to the fragment getItem last returned for it.
         */
        private SparseArrayCompat<ScrollTabHolder> dlcScrollTabHolders = null;

		
    	/**
    	 * 适配器的构造方法
    	 * @param list 加载到适配器的fragment列表
    	 */
        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<ScrollTabHolderFragment> list){  
            super(fm);  
            // Keeps a reference, not a copy, so changes to fragmentList change the pages.
            this.list = list;  
            dlcScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
        }        
        
        /**
         * 获得每个title的标题
         */
    	@Override
    	public CharSequence getPageTitle(int position) {
    		// TITLES has four entries, so a position of 4 or more throws; the fragment list and
    		// this array must stay the same length.
    		return TITLES[position];
    	}

    	/*
    	 * 获取fragment总数
    	 */
        @Override
        public int getCount() {
            return list.size();  
        }  
        
        public void setTabHolderScrollingContent(ScrollTabHolder listener) {
            dlcListener = listener;
        }
        
        /*
         * 获取可滑动的fragment
         * 将该fragment加到scrollTabHolders列表中，并返回该fragment
         * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment instead of a new one. FragmentPagerAdapter calls
            // getItem only when its fragment manager holds no fragment for that position, so a
            // page the manager restores is not put into the map.
            ScrollTabHolderFragment fragment = list.get(position);
            dlcScrollTabHolders.put(position, fragment);
            if (dlcListener != null) {
                fragment.setScrollTabHolder(dlcListener);
            }
            return fragment;
        }
        
        /**
         * 返回生成的可滑动的fragment
         */
        public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
            return dlcScrollTabHolders;
        }
         
    }
	
    /**
     * 根据当前页面切换标题栏图标
     */
	private void switchTitleState(){
		// 如果在我的界面，则dlcTitle不可见，多选和切换图标可见
		if(pageIndex == 3){
			dlcTitle.setVisibility(View.INVISIBLE);
			dlcMultiChoice.setVisibility(View.VISIBLE);
			dlcSwitch.setVisibility(View.VISIBLE);
		}
		else{
			// Reached for pages 0 to 2 and for the starting pageIndex of -1.
			dlcTitle.setVisibility(View.VISIBLE);
			dlcMultiChoice.setVisibility(View.INVISIBLE);
			dlcSwitch.setVisibility(View.INVISIBLE);
		}
	}
    
    /**
	 *  页面监听
	 */
	private ViewPager.OnPageChangeListener dlcPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int arg0) {
		
		}

		public void onPageSelected(int position) {
			myFragmentPagerAdapter.getScrollTabHolders();
		}

		// ViewPager passes the index of the leftmost visible page. While dragging from page 3
		// toward page 2, pageIndex becomes 2 at once and the my-page controls hide before the swipe
		// settles. Any scroll also leaves multi-choice on the my page: the block below restores
		// the normal state.
		public void onPageScrolled(int position, float arg1, int arg2) {
			pageIndex = position;
			// 切换图标-----模板/商品/专题和我的
			switchTitleState();
			// 我的界面处于多选状态时，恢复为普通状态
			if(!((MyFragment) myFragment).normalMode){
				// 搜索
				((MyFragment) myFragment).mySearchView.setVisibility(View.VISIBLE);
				// 多选完成
				((MyFragment) myFragment).myMultiBox.setVisibility(View.INVISIBLE);
				// 多选的文字
				((MyFragment) myFragment).myMultiChoice.setText("多选");
				// 恢复普通状态
				((MyFragment) myFragment).normalMode = true;
				// 更新界面
				// 从我的界面进入下载界面
				if(((MyFragment) myFragment).switchFlag){
					((MyFragment) myFragment).downloadViewAdapter.notifyDataSetChanged();
				}
				// 从下载界面进入我的界面
				else{
					((MyFragment) myFragment).mineImageViewAdapter.notifyDataSetChanged();
				}
				((MyFragment) myFragment).initSelectList();
				((MyFragment) myFragment).initMyImageSelectList();
				
			}
		}
	};
	
	/**
	 * Only the first back event is handled; auto-repeat events with a nonzero count fall through
	 * to the default handling. Returning true stops the default back handling from also running.
	 * Both branches end in finish, so this activity leaves the stack either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果在普通界面点击返回键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(intentFlag == 0) {
				finish();
			}
			else{
				Intent intent = new Intent();
				intent.setClass(this, PhotoActivity.class);
				startActivity(intent);
				finish();
			}
			return true;		
		}
		else return super.onKeyDown(keyCode, event);
	}
}
