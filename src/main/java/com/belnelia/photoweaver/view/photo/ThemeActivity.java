/*
 * Shows one theme, fetched by the id in the starting intent, and lets the user download its
 * materials. GetThemeThread fetches the theme off the main thread and posts it to ThemeHandler,
 * which replaces themelist, fills the header views, refreshes the grid and sizes it. Tapping a
 * downloaded item opens MetarialActivity with that item's details. Tapping any other item starts a
 * download: a single image on a thread, or, for type 3, an archive through DLTask and then
 * ZipTask. Each finished download records the item through saveMaterialToDatabase, marks it
 * downloaded in themelist and refreshes the grid, all on the main thread.
 */
package com.belnelia.photoweaver.view.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.DownLoadTask;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.model.ZipExtractorTask;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 主题素材界面
 */
public class ThemeActivity extends Activity {
	/**
	 * Values of Message.what routed by ThemeHandler; the two fetch codes come from GetThemeThread
	 * and the two download codes from DownloadThemeHandlerThread.
	 */
	private static final int GET_THEME_MATERIALS_SUCCESS = 0; //读取主题素材列表成功
	private static final int GET_THEME_MATERIALS_FAILED = 1; //读取主题素材列表失败
	private static final int DOWNLOAD_THEME_MATERIALS_SUCCESS = 2; //主题素材下载成功
	private static final int DOWNLOAD_THEME_MATERIALS_FAILED = 3; //主题素材下载失败
	
	private MyImageView themePic = null; //主题封面图
	private TextView themeTitle = null; //主题标题
	private TextView themeInfo = null; //主题说明
	private ImageView themeDownload = null; //全部下载图标
	private GridView themeGridView = null; //主题素材gridView
	private ScrollView themeScrollView = null;
	private ImageView returnButton = null; //取消按钮
	private Context context = null;
	/**
	 * Set from the intent extra "theme_id" in initData and passed to GetThemeThread; -1 only until
	 * onCreate runs.
	 */
	private int themeID = -1; //主题ID
	private ThemeHandler themeHandler = null; //处理器
	/**
	 * Replaced as a whole on the main thread when the fetch succeeds; the adapter, the click
	 * listeners and the download callbacks all index into this list, so every stored position
	 * refers to it.
	 */
	private Network.ThemeMaterial themelist = null; //主题素材列表
	private GetThemeThread getThemeHandlerThread = null; //获取主题信息线程
	private Network network = null;
	private ThemeGirdViewAdapter themeGirdViewAdapter = null;
	/**
	 * Singleton from MyDB.getInstance, used only by saveMaterialToDatabase when a download
	 * completes.
	 */
	private MyDB myDB;
	//item点击事件
	private AdapterView.OnItemClickListener themeGridViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A flag of 1 means the material is already on the device, so the tap opens the editor
			// instead of downloading.
			if(themelist.materialList.get(position).dowloadFlag == 1){
				Intent intent=new Intent();//新建Intent对象    
				intent.putExtra("theme_id", themelist.id);	
				intent.putExtra("metarial_img", themelist.materialList.get(position).materialSrc);
				intent.putExtra("metarial_tag", themelist.materialList.get(position).tag);
				intent.putExtra("metarial_mid", themelist.materialList.get(position).mid);
				intent.putExtra("metarial_type", themelist.materialList.get(position).type);
				// The remark is handed to the application only when its alpha is non-zero;
				// otherwise the application's remark is left as it was.
				if(themelist.materialList.get(position).remark.alpha != 0){
					MyApplication.getInstance().setRemark(themelist.materialList.get(position).remark);
				}
				intent.putExtra("intent_flag", 1);
				intent.setClass(ThemeActivity.this,MetarialActivity.class);//设置Activity之间的关联，表明意图  
				// The activity is registered with the application and then finished, so it is no
				// longer on the back stack under MetarialActivity.
				MyApplication.getInstance().pushOneActivity(ThemeActivity.this);
				startActivity(intent);//启动Activity
				finish();
			}else{
				// Type 3 materials are archives: DLTask saves the zip under the "theme" folder and
				// ZipTask extracts it. Every other type is one image fetched by a plain thread.
				if(themelist.materialList.get(position).type != 3){
					DownloadThemeHandlerThread downloadThemeMaterialThread = 
							new DownloadThemeHandlerThread(themelist.materialList.get(position).materialSrc,position);
					downloadThemeMaterialThread.start();
				}else{
					DLTask dl = new DLTask(themelist.materialList.get(position).zipSrc,
							FileManager.getFilePath(themelist.materialList.get(position).zipSrc, "theme", context),
							context,position);
					dl.execute();
					Log.d("download", "click!");
				}
			    // Taps are ignored while a download runs; the download's end (image handler or
			    // zip extraction), failed or not, reattaches this listener.
			    themeGridView.setOnItemClickListener(null);
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		// initData starts the fetch thread before initView finds the views. This is fine because
		// the result reaches ThemeHandler on the main looper, which handles it only after onCreate
		// has returned.
		initData();
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.theme, menu);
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

	/**
	 * 初始化数据
	 */
	private void initData(){
		context = this;
		// Requires the intent to carry extras; getInt yields 0 when the "theme_id" key is absent.
		themeID = this.getIntent().getExtras().getInt("theme_id");
		network = new Network(context);
		// Created here on the main thread, so the no-argument Handler binds to the main looper and
		// handleMessage may touch views.
		themeHandler = new ThemeHandler();
		themelist = network.new ThemeMaterial();
		// The adapter reads themelist on every call, so it keeps working after the handler swaps
		// in the fetched list.
		themeGirdViewAdapter = new ThemeGirdViewAdapter();
		//获取网络数据，主题封面，主题标题，主题说明，gridView数据
		getThemeHandlerThread = new GetThemeThread(themeID);
		getThemeHandlerThread.start();
		myDB = MyDB.getInstance(context);
	}
	
	/**
	 * 初始化布局
	 */
	private void initView(){
		themePic = (MyImageView)findViewById(R.id.theme_pic);
		themeTitle = (TextView)findViewById(R.id.theme_title);
		themeInfo = (TextView)findViewById(R.id.theme_info);
		themeDownload = (ImageView)findViewById(R.id.theme_download);
		themeGridView = (GridView)findViewById(R.id.theme_gridview);
		themeScrollView = (ScrollView)findViewById(R.id.theme_scrollView);
		returnButton = (ImageView)findViewById(R.id.theme_cancel);
		// Attached here, then detached while a single-item download runs and reattached by each
		// download's completion path.
		themeGridView.setOnItemClickListener(themeGridViewItemClickListener);
		themeGridView.setAdapter(themeGirdViewAdapter);
		// The grid sits inside a ScrollView, so this keeps the view at the top, showing the theme
		// header first.
		themeScrollView.smoothScrollTo(0, 0);
		
		//全部下载按钮的响应
		themeDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts one download for each material not yet downloaded, all at once. Unlike a
				// single tap, it leaves the grid listener attached.
				for(int i=0;i<themelist.materialList.size();i++){
					if(themelist.materialList.get(i).dowloadFlag != 1){
						if(themelist.materialList.get(i).type != 3){
							DownloadThemeHandlerThread downloadThemeMaterialThread = 
									new DownloadThemeHandlerThread(themelist.materialList.get(i).materialSrc,i);
							downloadThemeMaterialThread.start();
						}else{
							DLTask dl = new DLTask(themelist.materialList.get(i).zipSrc,
									FileManager.getFilePath(themelist.materialList.get(i).zipSrc, "theme", context),
									context,i);
							dl.execute();
							Log.d("download", "click!");
						}
					}
				}
				((ImageView)v).setImageResource(R.drawable.download_off);
				((ImageView)v).setClickable(false);
			}
		});
		//取消按钮的响应
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Background threads and tasks already started keep running after finish and still
				// post their results.
				finish();
			}
		});
	}


    /**
     * Writes the downloaded material to SQLite. The table is chosen by
     * type: 1 goes to material, 2 to bubble and 3 to material plus scene rows. Other types are
     * dropped. If the database lock cannot be taken, it returns without writing, and insert errors
     * are only printed.
     */
    public void saveMaterialToDatabase(Network.Material m){
    	String sql;
    	switch (m.type) {
			case 1:
			{
				// When the lock cannot be taken, the type 1 and 2 branches return before writing
				// anything.
				if(!myDB.getLock()){return;}//获取数据库锁
		    	//存网络素材
				sql = "insert into material("
				            +"materialSrc,"
				            +"materialThumb,"
				            +"materialTitle,"
				            +"mid,"
				            +"tag,"
				            +"tid,"
				            +"type"
				            +") values (?,?,?,?,?,?,?)";
				try {
					// Text fields go through MyDB.sqliteEscape before binding; numeric ids and the
					// type are bound as they are.
					myDB.db.execSQL(sql, new Object[]{MyDB.sqliteEscape(m.materialSrc),//0
		        			MyDB.sqliteEscape(m.materialThumb),//1
		        			MyDB.sqliteEscape(m.materialTitle),//2
		        			m.mid,//3
		        			MyDB.sqliteEscape(m.tag),//4
		        			m.tid,//5
		        			m.type//6
		        			});
				} catch (Exception e) {
					e.printStackTrace();
				}
				myDB.releaseLock();//释放数据库锁
			}
				break;
	        case 2:
	        	// Bubble rows copy the five remark values into their own columns and store the
	        	// material's mid in the bid column.
	        	if(!myDB.getLock()){return;}//获取数据库锁
        		//存气泡素材
        		sql = "insert into bubble("
        				+"src,"
                        +"thumb,"
                        +"title,"
                        +"tag,"
                        +"top,"
                        +"left,"
                        +"right,"
                        +"bottom,"
                        +"alpha,"
                        +"color,"
                        +"bid,"
        				+"type"
        				+") values (?,?,?,?,?,?,?,?,?,?,?,?)";
				try {
					// The argument order must match the column list above, so the indices in the
					// trailing comments are the bind positions.
					myDB.db.execSQL(sql, new Object[]{MyDB.sqliteEscape(m.materialSrc),//0
	        			MyDB.sqliteEscape(m.materialThumb),//1
	        			MyDB.sqliteEscape(m.materialTitle),//2
	        			MyDB.sqliteEscape(m.tag),//3
	        			m.remark.top,//4
	        			m.remark.left,//5
	        			m.remark.right,//6
	        			m.remark.bottom,//7
	        			m.remark.alpha,//8
	        			m.remark.color,//9
	        			m.mid,//10
	        			m.type//11
	        			});
				} catch (Exception e) {
					e.printStackTrace();
				}
				myDB.releaseLock();//释放数据库锁
	        	break;
	        case 3:
	        	 // Only this branch releases the lock in a finally block, so a throwing layer
	        	 // insert still frees it.
	        	 if(!myDB.getLock()){return;}//获取数据库锁
	        	try{
	        		//存网络素材
	        		sql = "insert into material("
	        				+"height,"
	                        +"materialSrc,"
	                        +"materialThumb,"
	                        +"materialTitle,"
	                        +"mid,"
	                        +"tag,"
	                        +"tid,"
	                        +"type,"
	                        +"width,"
	                        +"zipsrc"
	        				+") values (?,?,?,?,?,?,?,?,?,?)";
					// No transaction is opened here, so if a later insert fails, the material row
					// and any scene rows already written stay in the database.
					myDB.db.execSQL(sql, new Object[]{m.height,//0
	        			MyDB.sqliteEscape(m.materialSrc),//1
	        			MyDB.sqliteEscape(m.materialThumb),//2
	        			MyDB.sqliteEscape(m.materialTitle),//3
	        			m.mid,//4
	        			MyDB.sqliteEscape(m.tag),//5
	        			m.tid,//6
	        			m.type,//7
	        			m.width,//8
	        			MyDB.sqliteEscape(m.zipSrc)//9
	        			});
					
					//存scene元素						
					sql = "insert into scene("
							+"alpha,"
	                        +"angle,"
	                        +"height,"
	                        +"src,"
	                        +"text,"
	                        +"type,"
	                        +"width,"
	                        +"x,"
	                        +"y,"
	                        +"mid"
	        				+") values (?,?,?,?,?,?,?,?,?,?)";
					Network.Layers m_layer;
					// One scene row is written per layer, each linked to its material through
					// m.mid.
					for(int i=0;i<m.layerList.size();i++){
						m_layer = m.layerList.get(i);
						myDB.db.execSQL(sql,  new Object[]{m_layer.alpha,
								m_layer.angle,
								m_layer.height,
								MyDB.sqliteEscape(m_layer.src),
								MyDB.sqliteEscape(m_layer.text),
								m_layer.type,
								m_layer.width,
								m_layer.x,
								m_layer.y,
								m.mid
				        	  });
					}				
		        }catch(Exception e){
				   e.printStackTrace();
				}finally{
				 	//释放数据库的锁
					myDB.releaseLock();
				}
	        	break;

			default:
				break;
		}
    }
	
	/**
	 * 动态设置GridView里面的内容高度
	 * @param gridView
	 */
	 public static void setGridViewHeightBasedOnChildren(GridView gridView) {
	        // 获取GridView对应的Adapter
	        ListAdapter listAdapter = gridView.getAdapter();
	        // A grid with no adapter keeps its current height.
	        if (listAdapter == null) {
	            return;
	        }
	        //列数
	        int columns=0;
	        //每个item间的间距
	        int horizontalBorderHeight = 0;
	        // Reads GridView's private fields for the requested column count and horizontal
	        // spacing. If either read fails, the stack trace is printed and that value stays 0.
	        Class<?> clazz=gridView.getClass(); 
	        try 
	        { 
	            //利用反射，取得每行显示的个数 
	            Field column=clazz.getDeclaredField("mRequestedNumColumns"); 
	            column.setAccessible(true); 
	            columns=(Integer)column.get(gridView); 
	            //利用反射，取得每个item的水平间距 
	            Field horizontalSpacing=clazz.getDeclaredField("mRequestedHorizontalSpacing"); 
	            horizontalSpacing.setAccessible(true); 
	            horizontalBorderHeight=(Integer)horizontalSpacing.get(gridView); 
	        } catch (Exception e) { 
	            e.printStackTrace(); 
	        } 
	        int rows;
	        // Rounds the item count up to whole rows: 7 items in 3 columns gives 7 % 3 = 1, so
	        // rows = 7 / 3 + 1 = 3.
	        if(listAdapter.getCount() % columns > 0){
	        	rows = listAdapter.getCount() / columns+1;
	        }else{
	        	rows = listAdapter.getCount() / columns;
	        }
			 
	        int totalHeight = 0;
	        for (int i = 0; i < rows; i++) {
	            // Builds and measures the first `rows` items with unspecified size and takes each
	            // one's height as the height of one row.
	            View listItem = listAdapter.getView(i, null, gridView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight(); 
	        }
	 
	        ViewGroup.LayoutParams params = gridView.getLayoutParams();
	        // The horizontal spacing also serves as the gap between rows. For example, 3 rows of
	        // 200 px with a spacing of 10 gives 600 + 2 × 10 = 620.
	        params.height = totalHeight+(rows-1)*horizontalBorderHeight;
	        gridView.setLayoutParams(params);
	    }
	
	/**
	 * 获取主题数据线程类
	 */
	private class GetThemeThread extends Thread{
		private int id = -1;
		/**
		 * Built once in the constructor and sent once from run, so each thread instance delivers
		 * exactly one result.
		 */
		private Message msg = null;
		private Network.ThemeMaterial list = null;
		public GetThemeThread(int id){
			this.id = id;
			msg = new Message();
			list = network.new ThemeMaterial();
		}
		@Override
		public void run() {
			// A blocking network call, kept off the main thread; a null cover in the result counts
			// as a failed fetch.
			list = network.getThemeMaterials(id);
			if(list.cover != null){
				// The whole fetched list travels in obj, and ThemeHandler makes it the new
				// themelist.
				msg.obj = list;
				msg.what = GET_THEME_MATERIALS_SUCCESS;
				themeHandler.sendMessage(msg);
			}else{
				themeHandler.sendEmptyMessage(GET_THEME_MATERIALS_FAILED);
			}
		}
	}
	
	/**
	 * 下载主题素材线程类
	 */
	private class DownloadThemeHandlerThread extends Thread{
		private String path = null;
		private Message msg = null;
		private int position = -1;
		public DownloadThemeHandlerThread(String path,int position){
			this.path = path;
			this.position = position;
			msg = new Message();
		}
		@Override
		public void run() {
			// Saves the image under the "theme" folder at the path FileManager derives from the
			// URL.
			String s = FileManager.saveHttpImg(FileManager.getImgPath(path, "theme", context), path, false);
			// saveHttpImg reports its result as text; a string containing "Success" counts as
			// saved, and so does a file already fetched for another page.
			if(s.contains("Success") || s.equals("Already Exists")){
			    // The grid position is boxed into obj; ThemeHandler unboxes it to find the item to
			    // save and flag.
			    msg.obj = position;
			    msg.what = DOWNLOAD_THEME_MATERIALS_SUCCESS;
			    themeHandler.sendMessage(msg);
			}else{
				themeHandler.sendEmptyMessage(DOWNLOAD_THEME_MATERIALS_FAILED);
			}
		}	
	}
	
	/**
	 * 主题适配类
	 */
	private class ThemeGirdViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts the current themelist, so notifyDataSetChanged after the list is replaced
			// shows the new items.
			return themelist.materialList.size();
		}
		@Override
		public Object getItem(int position) {
			return themelist.materialList.get(position);
		}
		@Override
		public long getItemId(int id) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {
			Network.Material m = (Network.Material)getItem(position);
			ViewHolder holder;
			// Rows are recycled: a new view is inflated only when none is given, and its child
			// views are cached in a ViewHolder stored as the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_item_gridview, null);
				holder.themeIMG = (MyImageView)convertView.findViewById(R.id.item_img);
				holder.themeName = (TextView)convertView.findViewById(R.id.item_name);
				holder.themeDownloadFlag = (ImageView)convertView.findViewById(R.id.item_download);
				holder.themeSceneFlag = (ImageView)convertView.findViewById(R.id.item_scene);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			//图片
			if(m.materialThumb.contains("png") || m.materialThumb.contains("jpg")){
				@SuppressWarnings("deprecation")
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				  .showImageOnLoading(R.drawable.loading_image)
				  .cacheInMemory(true)
				  .cacheOnDisk(false)
				  .bitmapConfig(Bitmap.Config.RGB_565)
				  .build();
				ImageLoader.getInstance().displayImage(m.materialThumb, holder.themeIMG, options);
			}else{
				ImageLoader.getInstance().cancelDisplayTask(holder.themeIMG);
				holder.themeIMG.setImageDrawable(null);
			}
			//名字
			if(!m.materialTitle.equals("")){
				holder.themeName.setText(m.materialTitle);
			}else{
				holder.themeName.setText("");
			}
			//是否是场景素材
			if(m.type == 3){
				holder.themeSceneFlag.setVisibility(View.VISIBLE);
			}else{
				holder.themeSceneFlag.setVisibility(View.INVISIBLE);
			}
			//是否已经下载
			if(m.dowloadFlag == 1){
				holder.themeDownloadFlag.setVisibility(View.VISIBLE);
				holder.themeIMG.setAlpha(1f);
			}else{
				holder.themeDownloadFlag.setVisibility(View.INVISIBLE);
				holder.themeIMG.setAlpha(0.6f);
			}
		
			return convertView;
		}
		private class ViewHolder{
			MyImageView themeIMG = null;
			TextView themeName = null;
			ImageView themeSceneFlag = null;
			ImageView themeDownloadFlag = null;
			ProgressBar themeProgressBar = null;
		}	
	}
	
	/**
	 * 主线程处理器类
	 */
	@SuppressLint("HandlerLeak")
	private class ThemeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_THEME_MATERIALS_SUCCESS:
				// From here on, every position used by the grid, the listeners and the download
				// callbacks refers to this fetched list.
				themelist = (Network.ThemeMaterial) msg.obj;
				@SuppressWarnings("deprecation")
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				  .showImageOnLoading(R.drawable.loading_image)
				  .cacheInMemory(true)
				  .cacheOnDisk(false)
				  .bitmapConfig(Bitmap.Config.RGB_565)
				  .build();
				ImageLoader.getInstance().displayImage(themelist.cover, themePic, options);
				themeTitle.setText(themelist.title);
				themeInfo.setText(themelist.remark);
				//显示是否可以下载全部
				for(int i=0;i<themelist.materialList.size();i++){
					if(themelist.materialList.get(i).dowloadFlag != 1){
						themeDownload.setImageResource(R.drawable.download);
						themeDownload.setClickable(true);
					}
				}
				themeGirdViewAdapter.notifyDataSetChanged();
				// Measured after the adapter refresh so the height counts the new items; the grid
				// inside the ScrollView needs an explicit height.
				setGridViewHeightBasedOnChildren(themeGridView);
				break;
			case GET_THEME_MATERIALS_FAILED:
				Toast.makeText(context, "没有找到这个素材", Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD_THEME_MATERIALS_SUCCESS:
				int position = (Integer)msg.obj;
				// The database row is written before the flag is set. If the lock is busy the row
				// is skipped, but the item still shows as downloaded.
				saveMaterialToDatabase(themelist.materialList.get(position));
				themelist.materialList.get(position).dowloadFlag = 1;
				themeGirdViewAdapter.notifyDataSetChanged();
				themeGridView.setOnItemClickListener(themeGridViewItemClickListener);
				break;
			case DOWNLOAD_THEME_MATERIALS_FAILED:
				themeGridView.setOnItemClickListener(themeGridViewItemClickListener);
				break;
			default:
				break;
			}
		}
	}
	
	
    private class DLTask extends DownLoadTask {

    	/**
    	 * The local archive: the output folder plus the last segment of the URL path. For example,
    	 * a URL path ending in /files/pack.zip gives <out>/pack.zip.
    	 */
    	private File mFile;
    	private int position;

        public DLTask(String src,String out,Context context,int pos) {
            super(src, out,context);
            position = pos;
            try {
                URL url = new URL(src);
                String fileName = (new File(url.getFile())).getName();
                mFile = new File(out, fileName);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // The archive is extracted next to itself without overwriting existing files, and the
            // material is recorded once extraction succeeds. A failed download restores taps.
            if(result > 0){
                // A positive result starts extraction with overwrite off, into the archive's own
                // folder, carrying the grid position on.
                ZipTask task = new ZipTask(mFile.getPath(),mFile.getParent(),context,false,position);
                task.execute();
            }else{
                themeGridView.setOnItemClickListener(themeGridViewItemClickListener);
            }
        }
    }

    private class ZipTask extends ZipExtractorTask{
    	
    	 private int position;

         public ZipTask(String in, String out, Context context, boolean overwrite,int pos) {
             super(in, out, context, overwrite);
             // The grid position, used to look up the item in themelist once extraction ends.
             position = pos;
         }
         
         @Override
         protected void onPostExecute(Long result) {
        	 super.onPostExecute(result);
        	 // Same bookkeeping as a finished image download: store it, flag it, refresh the grid,
        	 // restore taps. A failed extraction (-1) only restores taps.
        	 if(result >= 0){
        		 saveMaterialToDatabase(themelist.materialList.get(position));
     			 themelist.materialList.get(position).dowloadFlag = 1;
     			 themeGirdViewAdapter.notifyDataSetChanged();
        	 }
     		 // Reattached whatever the result, so the grid accepts taps again after every
     		 // extraction.
     		 themeGridView.setOnItemClickListener(themeGridViewItemClickListener);
         }
    }
}
