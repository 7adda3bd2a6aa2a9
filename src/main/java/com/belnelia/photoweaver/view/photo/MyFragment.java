/*
 * Shows the user's downloaded materials and own images in one grid, with a keyword search list and
 * a multi-select mode for using or deleting items. onCreateView loads both collections from the
 * local database, builds "0"/"1" selection lists that match them index for index, and wires the
 * adapters, the search box and the toolbar buttons. switchFlag picks which collection the grid
 * shows and which one the use, delete and selection actions work on. normalMode picks whether a
 * grid tap opens a detail screen or toggles selection. A submitted query runs a network theme
 * search on a background thread; SearchHandler receives the result on the UI thread and lists
 * local tag matches ahead of the returned themes.
 */
package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.model.Network.Material;
import com.belnelia.photoweaver.model.Network.Theme;
import com.belnelia.photoweaver.newsstand.ScrollTabHolderFragment;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//加载用户所有下载的素材的fragment
public class MyFragment extends ScrollTabHolderFragment implements OnQueryTextListener{
	private static final int SEARCH_SUCCESS = 0;
	private static final int SEARCH_FAILED = 1;
	/**
	 * Static, so one context is shared by every instance; newInstence must set it before
	 * onCreateView. It is cast to DLCActivity throughout, so it has to be that activity.
	 */
	private static Context context = null;
	private MyDB myDB;
	public SearchView mySearchView = null;//搜索框
	private ListView myListView = null;	//搜索结果LIST
	private GridView myGridView = null;
	private ImageView mySwitch = null;
	public TextView myMultiChoice = null;
	public LinearLayout myMultiBox = null;//多选box	
	private ImageView myUse = null;	//使用
	private ImageView myDelete = null;	//删除
	private RelativeLayout myLayout = null;	//多余整体布局
	private ImageView myNoMaterial = null;	//没有下载的图片
	/**
	 * True: a grid tap opens a detail screen and selection flags are hidden. False: a tap toggles
	 * the item's entry in the active selection list.
	 */
	public boolean normalMode = true;
	/**
	 * True while the grid shows downloaded materials (downloadViewAdapter, selectList); false
	 * while it shows own images (mineImageViewAdapter, myImageSelectList).
	 */
	public boolean switchFlag = true;

	
	private Network network = null;
	/**
	 * Last submitted query. SearchHandler reads this field, not the thread's own copy, when it
	 * matches local tags.
	 */
	private String key = null;
	private List<Theme> themeList = null;	//主题列表
	private List<Material> materialList = null;	//已下载素材列表
	private List<Material> resultMaterialList = null;	//搜索素材结果列表	
	/**
	 * Holds "0" or "1" for each materialList entry at the same index. It must be rebuilt with
	 * initSelectList whenever materialList changes size.
	 */
	private List<String> selectList = null;		//已下载素材选中状态列表
	private List<String> myImageSelectList = null;	//我的图片选中状态列表
	/**
	 * Parallel to myImageKeyList: index i of both lists describes the same image row.
	 */
	private List<String> myImageList = null;	//我的图片列表
	private List<String> myImageKeyList = null;//我的图片关键字列表
	private SearchListViewAdapter searchListViewAdapter = null;	//搜索LISTVIEW适配器
	public DownloadViewAdapter downloadViewAdapter = null;	//下载素材GRIDVIEW适配器
	public MineImageViewAdapter mineImageViewAdapter = null;//我的图片GRIDVIEW适配器
	private SearchThread searchThread = null;	
	private SearchHandler searchHandler = null;
	
	
	/**
	 * The name argument is not used. The context goes into the static field, so creating a second
	 * instance replaces it for all instances.
	 */
	public static MyFragment newInstence(String name, Context context) {
		MyFragment fragment = new MyFragment();
		MyFragment.context = context;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlc_fragment_mine, null);
		myDB = MyDB.getInstance(context);
		mySearchView = (SearchView)view.findViewById(R.id.my_searchview);
		myListView = (ListView)view.findViewById(R.id.my_listview);
		myGridView = (GridView)view.findViewById(R.id.my_gridView);
		myMultiBox = (LinearLayout)view.findViewById(R.id.my_multi_box);
		myUse = (ImageView)view.findViewById(R.id.my_use);
		myDelete = (ImageView)view.findViewById(R.id.my_delete);
		myNoMaterial = (ImageView)view.findViewById(R.id.my_no_material);
		// The switch and multi-choice controls live in the activity's layout, not the fragment's,
		// so they are looked up through the activity.
		mySwitch = (ImageView)((DLCActivity)context).findViewById(R.id.dlc_my_switch);
		myMultiChoice = (TextView)((DLCActivity)context).findViewById(R.id.dlc_multi_choice);
		myLayout = (RelativeLayout)view.findViewById(R.id.my_layout);
		network = new Network(context);
		resultMaterialList = new ArrayList<Material>();
		// Loaded before initMyImageSelectList so the selection list gets one entry per image.
		// getMyImage also fills myImageKeyList in the same order.
		myImageList = getMyImage();
		materialList = getLocalMaterial();
		myGridView.requestFocus();	//获取焦点,取消弹出键盘
		// Both selection lists are sized from the lists loaded just above, so they must be built
		// after those loads.
		initSelectList();
		initMyImageSelectList();
		// The handler is created here on the UI thread, so messages from SearchThread are handled
		// on that thread.
		searchHandler = new SearchHandler();
		searchListViewAdapter = new SearchListViewAdapter();
		downloadViewAdapter = new DownloadViewAdapter();
		mineImageViewAdapter = new MineImageViewAdapter();
		themeList = new ArrayList<Theme>();
		mySearchView.setOnQueryTextListener(this);//搜索框设置监听器
		
		mySwitch.setImageResource(R.drawable.switch_download);
		switchFlag = true;
		myListView.setAdapter(searchListViewAdapter);
		myGridView.setAdapter(downloadViewAdapter);
		myListView.setOnItemClickListener(myListViewItemClickListener);
		myGridView.setOnItemClickListener(myGridViewItemClickListener);
		// Use and delete start disabled; a grid tap in multi-select mode turns them on once
		// something is selected.
		forbidMyUseAndDelete();	
		
		//多选
		myMultiChoice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The toggle does nothing only when both collections are empty, whichever one is
				// on screen.
				if (materialList.size() != 0 || myImageList.size() != 0){
					// Entering multi-select swaps the search box for the action box. The adapter
					// refresh is needed because getView reads normalMode to show or hide each
					// item's select flag.
					if (normalMode){
						mySearchView.setVisibility(View.INVISIBLE);
						myMultiBox.setVisibility(View.VISIBLE);
						((TextView)v).setText("取消");
						normalMode = false;
						if (switchFlag){
							downloadViewAdapter.notifyDataSetChanged();
						}else{
							mineImageViewAdapter.notifyDataSetChanged();
						}
					}else{
						mySearchView.setVisibility(View.VISIBLE);
						myMultiBox.setVisibility(View.INVISIBLE);
						((TextView)v).setText("多选");
						normalMode = true;
						if (switchFlag){
							downloadViewAdapter.notifyDataSetChanged();
						}else{
							mineImageViewAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		//切换
		mySwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Swapping adapters keeps both selection lists as they are. The empty-collection
				// image is hidden for own images and shown again only when returning to an empty
				// materials list.
				if (switchFlag){
					mySwitch.setImageResource(R.drawable.switch_myself);
					myGridView.setAdapter(mineImageViewAdapter);
					mineImageViewAdapter.notifyDataSetChanged();
						myNoMaterial.setVisibility(View.INVISIBLE);
					switchFlag = false;
				}else{
					mySwitch.setImageResource(R.drawable.switch_download);
					myGridView.setAdapter(downloadViewAdapter);
					downloadViewAdapter.notifyDataSetChanged();
						if (materialList.size() == 0){
							myNoMaterial.setVisibility(View.VISIBLE);
						}
						switchFlag = true;
				}
			}
		});
		
		//使用
		myUse.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Counts the "1" entries in the active selection list. Example: two selected gives
				// selectNum 2, which passes the 1 to 3 check below. Zero does nothing, and four or
				// more shows a toast instead.
				int selectNum = 0;
				if (switchFlag){
					for (int i=0;i<selectList.size();i++){
						if (selectList.get(i).equals("1")) selectNum ++;
					}
					if (selectNum != 0){
						if (selectNum < 4){
							Intent intent = new Intent();
							// The hosting activity is registered with the application before
							// PhotoActivity starts, and finishAllActivity is called only after
							// startActivity.
							MyApplication.getInstance().pushOneActivity((DLCActivity)context);
							List<Material> materials = new ArrayList<Material>();
							for (int i=0;i<selectList.size();i++){
								if (selectList.get(i).equals("1")){
									// Selected materials are collected in grid order, because the
									// loop walks selectList index by index.
									materials.add(materialList.get(i));
								}
							}
							MyApplication.getInstance().setMaterials(materials);
							MyApplication.getInstance().multiMatrial();
							intent.putExtra("intent_flag", 1);
							intent.setClass(context, PhotoActivity.class);
							startActivity(intent);
							MyApplication.getInstance().finishAllActivity();
						}else{
							Toast.makeText(context, "最多选择三张图片", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					for (int i=0;i<myImageSelectList.size();i++){
						if (myImageSelectList.get(i).equals("1")) selectNum ++;
					}
					if (selectNum != 0){
						if (selectNum < 4){
							Intent intent = new Intent();
							MyApplication.getInstance().pushOneActivity((DLCActivity)context);
							List<String> materials = new ArrayList<String>();
							for (int i=0;i<myImageSelectList.size();i++){
								if (myImageSelectList.get(i).equals("1")){
									// Own images are handed over as paths that
									// FileManager.getImgPath builds from each selected entry with
									// the "mine" folder.
									materials.add(new String(FileManager.getImgPath(myImageList.get(i), "mine", context)));
								}
							}
							MyApplication.getInstance().setMyImagesPath(materials);
							MyApplication.getInstance().multiMatrial();
							MyApplication.getInstance().setMyImageFlage();
							intent.putExtra("intent_flag", 1);
							intent.setClass(context, PhotoActivity.class);
							startActivity(intent);
							MyApplication.getInstance().finishAllActivity();
						}else{
							Toast.makeText(context, "最多选择三张图片", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		//删除
		myDelete.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				List<Material> list = new ArrayList<Material>();
				List<String> mineList = new ArrayList<String>();
				if (switchFlag){
					for (int i=0;i<selectList.size();i++){
						if (selectList.get(i).equals("1")){
							// Selected items are gathered first, so deleting them cannot shift the
							// indexes still being read from selectList.
							list.add(materialList.get(i));
						}
					}
					if (list.size() != 0){
						for (int i=0;i<list.size();i++){
							deleteMaterial(list.get(i));
						}
						// After the files and rows are removed, the in-memory list drops the same
						// objects. The selection list is then rebuilt with every entry "0",
						// because the old indexes no longer match.
						materialList.removeAll(list);
						initSelectList();
						// When nothing is left, multi-select mode is exited and the search box
						// comes back.
						if (materialList.size() == 0){
							mySearchView.setVisibility(View.VISIBLE);
							myMultiBox.setVisibility(View.INVISIBLE);
							myMultiChoice.setText("多选");
							normalMode = true;
						}
						downloadViewAdapter.notifyDataSetChanged();
					}
				}else{
					for (int i=0;i<myImageSelectList.size();i++){
						if (myImageSelectList.get(i).equals("1")){
							mineList.add(myImageList.get(i));
						}
					}
					if (mineList.size() != 0){
						for (int i=0;i<mineList.size();i++){
							deleteMyImage(mineList.get(i));
						}
						// removeAll works on values and runs before myImageSelectList is rebuilt,
						// because the key loop below still needs the old selection indexes.
						myImageList.removeAll(mineList);
						// The keywords go with their images, from the back so the indexes hold.
						for (int i=myImageSelectList.size()-1;i>=0;i--){
							if (myImageSelectList.get(i).equals("1")){
								myImageKeyList.remove(i);
							}
						}
						initMyImageSelectList();
						if (myImageList.size() == 0){
							mySearchView.setVisibility(View.VISIBLE);
							myMultiBox.setVisibility(View.INVISIBLE);
							myMultiChoice.setText("多选");
							normalMode = true;
						}
						mineImageViewAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		return view;
	}
	
	//素材使用 删除功能无效
	private void forbidMyUseAndDelete(){
		// Dimmed to 0.6 alpha and made non-clickable, so taps on these buttons do nothing until
		// activeMyUseAndDelete runs.
		myUse.setClickable(false);
		myUse.setAlpha(0.6f);
		myDelete.setClickable(false);
		myDelete.setAlpha(0.6f);
	}

	//激活素材使用功能
	private void activeMyUseAndDelete(){
		myUse.setClickable(true);
		myUse.setAlpha(1f);
		myDelete.setClickable(true);
		myDelete.setAlpha(1f);
	}
	
	//删除素材
	private void deleteMaterial(Material m){
		// Type 3 items remove every scene file and scene row under this mid, then the material
		// row. Other types remove one file found from materialSrc in the "theme" folder, then a
		// single row.
		if (m.type != 3){
			File file = new File(FileManager.getImgPath(m.materialSrc,"theme", context));
			if (file.exists()){
				if (file.isFile()){
					file.delete();
					Toast.makeText(context, "素材已删除", Toast.LENGTH_SHORT).show();
				}		
			}else{
				Toast.makeText(context, "该素材不存在", Toast.LENGTH_SHORT).show();
			}
			try{
				// The row is removed only when getLock returns true; otherwise the file may
				// already be gone while its row stays.
				if (myDB.getLock()){
					String sql;
					// Type 2 items are kept in the bubble table, the table getLocalMaterial reads
					// them from, so their row is deleted there.
					if (m.type != 2)
						sql="delete from material where materialSrc = \"" + MyDB.sqliteEscape(m.materialSrc) + "\"";
					else
						sql="delete from bubble where src = \"" + MyDB.sqliteEscape(m.materialSrc) + "\"";
					myDB.db.execSQL(sql);
				    myDB.releaseLock();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			List<String> paths = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			try{
				if (!myDB.getLock()) return;
				// Column 4 of each scene row holds the stored file name. It is restored with
				// sqliteRegain and appended to the "theme" folder path to get the file on disk.
				String sql = "select * from scene where mid = "+m.mid; 
				Cursor c = myDB.db.rawQuery( sql, new String[]{});
			    while(c.moveToNext()){
			    	paths.add(FileManager.getImgPath("","theme", context)+MyDB.sqliteRegain(c.getString(4)));
			    	names.add(MyDB.sqliteRegain(c.getString(4)));
			    }
			    c.close();
				myDB.releaseLock();
			}catch(Exception e){
				e.printStackTrace();
			}
			// paths and names share indexes, so file i and row name i belong together. A missing
			// file only raises a toast, and its scene row is left in place.
			if (paths.size() != 0){
				for (int i=0;i<paths.size();i++){
					File file = new File(paths.get(i));
					if (file.exists()){
						if (file.isFile()){
							file.delete();
							// If the lock is not granted, the method returns here, skipping the
							// remaining scenes and the material row.
							if (!myDB.getLock()) return;
							String sql = "delete from scene where src = \"" + MyDB.sqliteEscape(names.get(i)) + "\"";
							myDB.db.execSQL(sql);
							myDB.releaseLock();
							Toast.makeText(context, "素材已删除", Toast.LENGTH_SHORT).show();
						}		
					}else{
						Toast.makeText(context, "该素材不存在", Toast.LENGTH_SHORT).show();
					}
				}
			}
			try{
				if (myDB.getLock()){
					String sql="delete from material where materialSrc = \"" + MyDB.sqliteEscape(m.materialSrc) + "\"";
					myDB.db.execSQL(sql);
				    myDB.releaseLock();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	//删除我的图片
	private void deleteMyImage(String s){
		// The argument is used directly as a file path. The database row is deleted only when that
		// file exists.
		File file = new File(s);
		if (file.exists()){
			if (file.isFile()){
				file.delete();
			}		
			try{
				if (myDB.getLock()){
					String sql="delete from myimage where src = \"" + MyDB.sqliteEscape(s) + "\"";
					myDB.db.execSQL(sql);
				    myDB.releaseLock();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			Toast.makeText(context, "该图片不存在", Toast.LENGTH_SHORT).show();
		}
	}

	//初始化素材选中状态列表
	public void initSelectList(){
		// A new list replaces the old one instead of clearing it, with one "0" for each current
		// material.
		selectList = new ArrayList<String>();
		for (int i=0;i<materialList.size();i++){
			selectList.add("0");
		}
	}
	
	//初始化我的图片选中状态列表
	public void initMyImageSelectList(){
		myImageSelectList = new ArrayList<String>();
		for (int i=0;i<myImageList.size();i++){
			myImageSelectList.add("0");
		}
	}
	
	//从数据库获取已下载素材列表
	private List<Material> getLocalMaterial(){
		// Material rows come first and bubble rows after them, so grid positions follow that
		// order. Columns are read by position from "select *", and column 0 is skipped in both
		// tables.
		List<Material> materials = new ArrayList<Material>();
		try{
			String sql = "select * from material";
			Cursor c = myDB.db.rawQuery( sql, new String[]{});
			c.getCount();
		    while(c.moveToNext()){
		    	Material material = network.new Material();
		    	material.height = c.getInt(1);
		    	material.materialSrc = MyDB.sqliteRegain(c.getString(2));
		    	material.materialThumb = MyDB.sqliteRegain(c.getString(3));
		    	material.materialTitle = MyDB.sqliteRegain(c.getString(4));
		    	material.mid = c.getInt(5);
		    	material.tag = MyDB.sqliteRegain(c.getString(6));
		    	material.tid = c.getInt(7);
		    	material.type = c.getInt(8);
		    	material.width = c.getInt(9);
		    	material.zipSrc = MyDB.sqliteRegain(c.getString(10));
		    	materials.add(material);
		    }
		    c.close();
			sql = "select * from bubble";
			c = myDB.db.rawQuery( sql, new String[]{});
			c.getCount();
		    while(c.moveToNext()){
		    	// Bubble rows fill the remark fields but not height, width, tid or zipSrc. A
		    	// non-zero remark.alpha is what the click handlers later check before forwarding
		    	// the remark.
		    	Material myBubble = network.new Material();
		    	myBubble.materialSrc = MyDB.sqliteRegain(c.getString(1));
		    	myBubble.materialThumb = MyDB.sqliteRegain(c.getString(2));
		    	myBubble.materialTitle = MyDB.sqliteRegain(c.getString(3));
		    	myBubble.tag = MyDB.sqliteRegain(c.getString(4));
		    	myBubble.remark.top = c.getFloat(5);
		    	myBubble.remark.left = c.getFloat(6);
		    	myBubble.remark.right = c.getFloat(7);
		    	myBubble.remark.bottom = c.getFloat(8);
		    	myBubble.remark.alpha = c.getFloat(9);
		    	myBubble.remark.color = c.getInt(10);
		    	myBubble.mid = c.getInt(11);
		    	myBubble.type = c.getInt(12);
		    	materials.add(myBubble);
		    }
		    c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	    // This only hides the empty-collection image; it never makes it visible.
	    if (materials.size() > 0){
	  		myNoMaterial.setVisibility(View.INVISIBLE);
	    }
	    return materials;
	}
	
	//从数据库获取我的图片列表
	private List<String> getMyImage(){
		// myImageKeyList is rebuilt alongside, so both lists keep the same order. Column 1 is the
		// image and column 2 its keyword. If an exception occurs, whatever rows were already read
		// are returned.
		List<String> sList = new ArrayList<String>();
		myImageKeyList = new ArrayList<String>();
		try{
			String sql = "select * from myimage";
			Cursor c = myDB.db.rawQuery( sql, new String[]{});
			c.getCount();
		    while(c.moveToNext()){
		    	String s = MyDB.sqliteRegain(c.getString(1));
		    	String key = MyDB.sqliteRegain(c.getString(2));
		    	sList.add(s);
		    	myImageKeyList.add(key);
		    }
		    c.close();
		    return sList;
		}catch(Exception e){
			e.printStackTrace();
		}
		return sList;
	}
	
	@Override
	public void adjustScroll(int scrollHeight) {}

	
	//搜索框提交时调用
	public boolean onQueryTextSubmit(String query) {
		// The query is stored before the thread starts, so the handler matches local tags against
		// it.
		key = query;
		searchThread = new SearchThread(query);
		searchThread.start();
		// Returning false leaves the SearchView to do its default handling of the submit.
		return false;
	}

	//搜索框输入字符时调用
	public boolean onQueryTextChange(String newText) {
		// Only a cleared box brings the grid back. Other edits leave the result list visible until
		// the next search.
		if (newText.equals("")){
			myListView.setVisibility(View.INVISIBLE);
			myGridView.setVisibility(View.VISIBLE);
		}
		return false;
	}
	
	//搜索主题线程
	private class SearchThread extends Thread{
		private String key = null;
		private Message msg = null;
		private List<Theme> themeList = null;
		
		public SearchThread(String key){
			this.key = key;
			msg = new Message();
			themeList = new ArrayList<Theme>();
		}

		@Override
		public void run() {
			themeList = network.searchThemeList(key);
			// An empty theme result sends SEARCH_FAILED, so local tag matches are listed only when
			// at least one theme comes back.
			if (themeList.size() != 0){
				msg.obj = themeList;
				msg.what = SEARCH_SUCCESS;
				searchHandler.sendMessage(msg);
			}else{
				searchHandler.sendEmptyMessage(SEARCH_FAILED);
			}
		}
	}
	
	private class SearchHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				// Replaces the fragment's themeList, the list that SearchListViewAdapter and the
				// list click listener both read.
				themeList = (List<Theme>)msg.obj;
				resultMaterialList.clear();
				int i = 0;
				for (i=0;i<materialList.size();i++){
					// Substring match on the tag. Example: key "sea" matches the tag "seaside".
					if (materialList.get(i).tag.contains(key)){
						resultMaterialList.add(materialList.get(i));
					}
				}
				for (i=0;i<myImageKeyList.size();i++){
					if (myImageKeyList.get(i).contains(key)){
						Material m = network.new Material();
						m.materialThumb = myImageList.get(i);
						m.materialTitle = "";
						m.tag = myImageKeyList.get(i);
						// Own images are wrapped as Material objects marked with mid -1. The list
						// click listener uses that mid to tell them apart from real materials.
						m.mid = -1;
						resultMaterialList.add(m);
					}
				}
				searchListViewAdapter.notifyDataSetChanged();
				myListView.setVisibility(View.VISIBLE);
				myGridView.setVisibility(View.INVISIBLE);
				break;
				
			case SEARCH_FAILED:
				Toast.makeText(context, "没有相关素材", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
		
	}
	
	//搜索LISTVIEW点击监听器
	private OnItemClickListener myListViewItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List rows hold materials first, then themes. Example: with 2 materials and 3 themes,
			// position 3 maps to themeList index 1.
			if (resultMaterialList.size() > 0){
				if (position < resultMaterialList.size()){
					if (resultMaterialList.get(position).mid != -1){
						Intent intent = new Intent();
						intent.putExtra("theme_id", resultMaterialList.get(position).tid);
						intent.putExtra("metarial_img", resultMaterialList.get(position).materialSrc);
						intent.putExtra("metarial_tag", resultMaterialList.get(position).tag);
						intent.putExtra("metarial_mid", resultMaterialList.get(position).mid);
						intent.putExtra("metarial_type", resultMaterialList.get(position).type);
						// The remark is forwarded only when its alpha is non-zero, which is how
						// bubble rows carry one.
						if (resultMaterialList.get(position).remark.alpha !=0)
							MyApplication.getInstance().setRemark(resultMaterialList.get(position).remark);
						intent.putExtra("intent_flag", 5);
						intent.setClass(context, MetarialActivity.class);
						MyApplication.getInstance().pushOneActivity((DLCActivity)context);
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.putExtra("mine_src", resultMaterialList.get(position).materialThumb);
						intent.putExtra("mine_tag", resultMaterialList.get(position).tag);
						// This is the row's position in the search list, not its index in
						// myImageList.
						intent.putExtra("mine_position", position);
						intent.putExtra("intent_flag", 4);
						intent.setClass(context, MetarialActivity.class);
						MyApplication.getInstance().pushOneActivity((DLCActivity)context);
						startActivity(intent);
					}
				}else{
					Intent intent = new Intent();
					intent.putExtra("theme_id", themeList.get(position-resultMaterialList.size()).id);
					intent.setClass(context, ThemeActivity.class);
					MyApplication.getInstance().pushOneActivity((DLCActivity)context);
					startActivity(intent);
				}
				}else{
					Intent intent = new Intent();
					intent.putExtra("theme_id", themeList.get(position).id);
					intent.setClass(context, ThemeActivity.class);
					MyApplication.getInstance().pushOneActivity((DLCActivity)context);
					startActivity(intent);
			}
		}
	};

	//搜索LISTVIEW适配器
	private class SearchListViewAdapter extends BaseAdapter{

		public int getCount() {
			// Total rows: material and own-image matches, followed by themes.
			return themeList.size()+resultMaterialList.size();
		}

		public Object getItem(int position) {
			return position < resultMaterialList.size()?resultMaterialList.get(position):themeList.get(position-resultMaterialList.size());
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search_listview, null);
				viewHolder.themeIMG = (MyImageView)convertView.findViewById(R.id.search_img);
				viewHolder.themeName = (TextView)convertView.findViewById(R.id.search_name);
				viewHolder.themeCategory = (TextView)convertView.findViewById(R.id.search_category);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// A category header goes on the first material row and on the first theme row.
			// Example: with 2 matches, the headers are at positions 0 and 2.
			if (resultMaterialList.size() > 0){
				if (position == 0){
					viewHolder.themeCategory.setText("素材");
					viewHolder.themeCategory.setVisibility(View.VISIBLE);
				}else if (position == resultMaterialList.size()){
					viewHolder.themeCategory.setText("主题");
					viewHolder.themeCategory.setVisibility(View.VISIBLE);
				}else{
					viewHolder.themeCategory.setVisibility(View.GONE);
				}
				if (position < resultMaterialList.size()){
					// The image is loaded only when the thumb name contains "png" or "jpg";
					// otherwise the image view is left as it was.
					if (resultMaterialList.get(position).materialThumb.contains("png")||resultMaterialList.get(position).materialThumb.contains("jpg")){
						viewHolder.themeIMG.setMyImage(FileManager.getImgPath(resultMaterialList.get(position).materialThumb,"img_temp", context),resultMaterialList.get(position).materialThumb);
					}
					if (!resultMaterialList.get(position).materialTitle.equals("")){
						viewHolder.themeName.setText(resultMaterialList.get(position).materialTitle);
					}
				}else{
					if (themeList.get(position-resultMaterialList.size()).cover.contains("png")||themeList.get(position-resultMaterialList.size()).cover.contains("jpg")){
						viewHolder.themeIMG.setMyImage(FileManager.getImgPath(themeList.get(position-resultMaterialList.size()).cover,"img_temp", context),themeList.get(position-resultMaterialList.size()).cover);
					}
					if (!themeList.get(position-resultMaterialList.size()).title.equals("")){
						viewHolder.themeName.setText(themeList.get(position-resultMaterialList.size()).title);
					}
				}
			}else{
				if (position == 0){
					viewHolder.themeCategory.setText("主题");
					viewHolder.themeCategory.setVisibility(View.VISIBLE);
				}else{
					viewHolder.themeCategory.setVisibility(View.GONE);
				}
				if (themeList.get(position).cover.contains("png")||themeList.get(position).cover.contains("jpg")){
					viewHolder.themeIMG.setMyImage(FileManager.getImgPath(themeList.get(position).cover,"img_temp", context),themeList.get(position).cover);
				}
				if (!themeList.get(position).title.equals("")){
					viewHolder.themeName.setText(themeList.get(position).title);
				}
			}
			return convertView;
		}
		
		/**
		 * Caches the row's child views in the view's tag, so a recycled row skips findViewById.
		 */
		private class ViewHolder{
			MyImageView themeIMG = null;
			TextView themeName = null;
			TextView themeCategory = null;
		}
		
	}
	
	//下载素材GRIDVIEW点击监听器
	private OnItemClickListener myGridViewItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					// In multi-select mode a tap flips the entry between "0" and "1", then the
					// loop below enables the buttons if any entry is still "1". Example: clearing
					// one of two selected items first disables them, then re-enables them.
					if (!normalMode){
						if (switchFlag){
							if (selectList.get(position).equals("0")){
								selectList.set(position, "1");
								downloadViewAdapter.notifyDataSetChanged();
								activeMyUseAndDelete();
							}else{
								selectList.set(position, "0");
								downloadViewAdapter.notifyDataSetChanged();
								forbidMyUseAndDelete();
							}
							for (int i=0;i<selectList.size();i++){
								if (selectList.get(i).equals("1")) {
									activeMyUseAndDelete();
									return;
								}
							}
						}else{
							if (myImageSelectList.get(position).equals("0")){
								myImageSelectList.set(position, "1");
								mineImageViewAdapter.notifyDataSetChanged();
								activeMyUseAndDelete();
							}else{
								myImageSelectList.set(position, "0");
								mineImageViewAdapter.notifyDataSetChanged();
								forbidMyUseAndDelete();
							}
							for (int i=0;i<myImageSelectList.size();i++){
								if (myImageSelectList.get(i).equals("1")) {
									activeMyUseAndDelete();
									return;
								}
							}
						}
					}
					else{	
						// In normal mode, a material opens MetarialActivity with intent_flag 5 and
						// an own image opens it with intent_flag 4, matching the search list's
						// click handling.
						if (switchFlag){
							Intent intent = new Intent();
							intent.putExtra("theme_id", materialList.get(position).tid);
							intent.putExtra("metarial_img", materialList.get(position).materialSrc);
							intent.putExtra("metarial_tag", materialList.get(position).tag);
							intent.putExtra("metarial_mid", materialList.get(position).mid);
							intent.putExtra("metarial_type", materialList.get(position).type);
							if (materialList.get(position).remark.alpha !=0)
								MyApplication.getInstance().setRemark(materialList.get(position).remark);
							intent.putExtra("intent_flag", 5);
							intent.setClass(context, MetarialActivity.class);
							MyApplication.getInstance().pushOneActivity((DLCActivity)context);
							startActivity(intent);
						}else{
							Intent intent = new Intent();
							intent.putExtra("mine_src", myImageList.get(position));
							intent.putExtra("mine_tag", myImageKeyList.get(position));
							intent.putExtra("mine_position", position);
							intent.putExtra("intent_flag", 4);
							intent.setClass(context, MetarialActivity.class);
							MyApplication.getInstance().pushOneActivity((DLCActivity)context);
							startActivity(intent);
						}
					}
		}
	};
	
	//下载素材GRIDVIEW适配器
	public class DownloadViewAdapter extends BaseAdapter{

		public int getCount() {
			return materialList.size();
		}

		public Object getItem(int position) {
			return materialList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads materialList directly through getItem, so position indexes materialList and
			// selectList alike.
			Material t = (Material)getItem(position);
			ViewHolder viewHolder = null;
			if (convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_my_gridview, null);
				viewHolder.themeIMG = (MyImageView)convertView.findViewById(R.id.my_img);
				viewHolder.themeName = (TextView)convertView.findViewById(R.id.my_name);
				viewHolder.themeSelectFlag = (ImageView)convertView.findViewById(R.id.my_flag);
				viewHolder.sceneFlag = (ImageView)convertView.findViewById(R.id.my_scene);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			if (t.materialThumb.contains("png")||t.materialThumb.contains("jpg")){
				viewHolder.themeIMG.setMyImage(FileManager.getImgPath(t.materialThumb, "img_temp", context),t.materialThumb);
			}
			if (!t.materialTitle.equals("")){
				viewHolder.themeName.setText(t.materialTitle);
			}
			
			// Type 3 materials show the scene marker.
			if (t.type == 3){
				viewHolder.sceneFlag.setVisibility(View.VISIBLE);
			}else{
				viewHolder.sceneFlag.setVisibility(View.INVISIBLE);
			}
			if (normalMode){
				viewHolder.themeSelectFlag.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.themeSelectFlag.setVisibility(View.VISIBLE);
			}
			
			// Reads selectList at the same position, so selectList must be at least as long as
			// materialList.
			if (selectList.get(position).equals("0")){
				viewHolder.themeSelectFlag.setImageResource(R.drawable.unselect);;
			}else{
				viewHolder.themeSelectFlag.setImageResource(R.drawable.select);
			}
			return convertView;
		}
		
		private class ViewHolder{
			MyImageView themeIMG = null;
			TextView themeName = null;
			ImageView themeSelectFlag = null;
			ImageView sceneFlag = null;
		}
		
	}
	
	//我的图片GRIDVIEW适配器
	public class MineImageViewAdapter extends BaseAdapter{

		public int getCount() {
			return myImageList.size();
		}

		public Object getItem(int position) {
			return myImageList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String s = (String)getItem(position);
			ViewHolder viewHolder = null;
			if (convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_my_gridview, null);
				viewHolder.themeIMG = (MyImageView)convertView.findViewById(R.id.my_img);
				viewHolder.themeName = (TextView)convertView.findViewById(R.id.my_name);
				viewHolder.themeSelectFlag = (ImageView)convertView.findViewById(R.id.my_flag);
				viewHolder.sceneFlag = (ImageView)convertView.findViewById(R.id.my_scene);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Own images load only when the string contains "png". The string itself is passed as
			// the path, with null as the second argument.
			if (s.contains("png")){
				viewHolder.themeIMG.setMyImage(s,null);
			}
			// The scene marker is shown for every own image.
			viewHolder.sceneFlag.setVisibility(View.VISIBLE);
			
			if (normalMode){
				viewHolder.themeSelectFlag.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.themeSelectFlag.setVisibility(View.VISIBLE);
			}
			
			if (myImageSelectList.get(position).equals("0")){
				viewHolder.themeSelectFlag.setImageResource(R.drawable.unselect);;
			}else{
				viewHolder.themeSelectFlag.setImageResource(R.drawable.select);
			}
			return convertView;
		}
		
		private class ViewHolder{
			MyImageView themeIMG = null;
			TextView themeName = null;
			ImageView themeDownloadFlag = null;
			ImageView themeSelectFlag = null;
			ImageView sceneFlag = null;
		}
		
	}
}
