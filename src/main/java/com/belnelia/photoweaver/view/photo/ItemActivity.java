/*
 * Shows the materials of one item in a grid and lets the user download them or open one for
 * editing. The item id comes from the launching intent. GetItemThread fetches the list off the
 * main thread, and ItemHandler swaps it into itemlist on the main thread. Tapping a cell that is
 * not downloaded starts a DownloadItemHandlerThread; on success the handler writes the material to
 * MyDB and marks it downloaded. Tapping a downloaded cell passes its fields to MetarialActivity
 * and closes this screen.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.lang.reflect.Field;

/**
 * 主题素材列表页类
 */
public class ItemActivity extends Activity {

    /**
     * Message codes shared by the worker threads and ItemHandler; the handler switches on msg.what
     * to tell them apart.
     */
    private static final int GET_ITEM_SUCCESS = 0;
    private static final int GET_ITEM_FAILED = 1;
    private static final int DOWNLOAD_ITEM_MATERIALS_SUCCESS = 2;
    private static final int DOWNLOAD_ITEM_MATERIALS_FAILED = 3;
    private GridView itemGridView = null;//主题的GridView
    private ImageView returnButton = null;//退出键
    private Context context = null;//上下文
    /**
     * Replaced as a whole when the fetch succeeds; the adapter and the click listener both index
     * into its materialList by grid position.
     */
    private Network.ThemeMaterial itemlist = null;//服务器端的图片列表
    /**
     * Stays -1 until initData reads the launching intent.
     */
    private int itemID = -1;
    private ItemGridViewAdapter itemGridViewAdapter = null;//适配器
    private Network network = null;//Network实例
    private ItemHandler itemHandler = null;//handler
    private GetItemThread getItemThread = null;//获取推荐素材的线程
    /**
     * Obtained in initData and used only by saveMaterialToDatabase, which guards each write with
     * its lock.
     */
    private MyDB myDB;

    /**
     * 创建时运行此方法
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        // initData must run before initView because initView attaches the adapter that initData
        // creates. The fetch thread started in initData cannot update the grid early: the handler
        // runs on the main thread, which is busy until onCreate returns, so itemGridView is
        // already set.
        initData();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
    private void initData() {
        context = this;
        // Reads the id the caller stored under "item_id", as ItemFragment's click listener does.
        itemID = this.getIntent().getExtras().getInt("item_id");
        itemGridViewAdapter = new ItemGridViewAdapter();
        // A Handler built with no arguments binds to the current thread's looper, here the main
        // thread, so handleMessage can touch views.
        itemHandler = new ItemHandler();
        network = new Network(context);
        // An inner-class instance needs its outer Network object. This empty placeholder gives the
        // adapter something to read before the fetch returns.
        itemlist = network.new ThemeMaterial();
        // The thread is started immediately, so the request runs while the layout is still being
        // set up.
        getItemThread = new GetItemThread(itemID);
        getItemThread.start();
        myDB = MyDB.getInstance(context);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        itemGridView = (GridView) findViewById(R.id.item_gridView2);
        returnButton = (ImageView) findViewById(R.id.item_cancel);
        itemGridView.setAdapter(itemGridViewAdapter);
        itemGridView.setOnItemClickListener(themeGridViewItemClickListener);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fetches the item's material list off the main thread and reports the outcome to itemHandler.
     */
    private class GetItemThread extends Thread {
        private int id = -1;
        private Message msg = null;
        private Network.ThemeMaterial list = null;

        public GetItemThread(int id) {
            this.id = id;
            // The message is created once in the constructor and sent at most once, from run.
            msg = new Message();
        }

        @Override
        public void run() {
            // A null result counts as failure; otherwise the list travels to the handler in
            // msg.obj.
            list = network.getItemMaterials(id);
            if (list != null) {
                msg.obj = list;
                msg.what = GET_ITEM_SUCCESS;
                itemHandler.sendMessage(msg);
            } else {
                itemHandler.sendEmptyMessage(GET_ITEM_FAILED);
            }
        }
    }

    private class ItemHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_ITEM_SUCCESS:
                    // The list is replaced on the main thread, just before the adapter is told to
                    // redraw from it.
                    itemlist = (Network.ThemeMaterial) msg.obj;
                    itemGridViewAdapter.notifyDataSetChanged();
                    // The grid's height depends on the item count, so it is recomputed after every
                    // new list.
                    setGridViewHeightBasedOnChildren(itemGridView);
                    break;

                case DOWNLOAD_ITEM_MATERIALS_SUCCESS:
                    // msg.obj carries the grid position captured when the item was tapped. The
                    // download must succeed before the row is written to the database and marked
                    // as downloaded.
                    // A second download of the same item, tapped again meanwhile, writes nothing.
                    int position = (Integer) msg.obj;
                    if (itemlist.materialList.get(position).dowloadFlag != 1) {
                        saveMaterialToDatabase(itemlist.materialList.get(position));
                        itemlist.materialList.get(position).dowloadFlag = 1;
                    }

                    // Redraws the grid so the tapped cell shows its download badge at full
                    // opacity.
                    itemGridViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Writes the downloaded material to the database. The material type picks the table. Any
     * type other than 1, 2 or 3 writes nothing.
     */
    public void saveMaterialToDatabase(Network.Material mMaterial) {
        String sql;
        switch (mMaterial.type) {
            case 1:
                // If getLock returns false, nothing is written and the call is not retried.
                // releaseLock follows the try/catch, so the lock is released even when the insert
                // throws.
                if (myDB.getLock()) {
                    sql = "insert into material(materialSrc,materialThumb,materialTitle,mid,tag,tid,type) values (?,?,?,?,?,?,?)";
                    try {
                        // Values are bound as arguments. The string fields are also passed through
                        // sqliteEscape first.
                        myDB.db.execSQL(sql, new Object[]{MyDB.sqliteEscape(mMaterial.materialSrc), MyDB.sqliteEscape(mMaterial.materialThumb), MyDB.sqliteEscape(mMaterial.materialTitle), mMaterial.mid, MyDB.sqliteEscape(mMaterial.tag), mMaterial.tid, mMaterial.type});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myDB.releaseLock();
                }
                break;
            case 2:
                if (myDB.getLock()) {
                    // Type 2 goes to the bubble table with the remark's box, alpha and color. The
                    // material's mid is stored as bid.
                    sql = "insert into bubble(src,thumb,title,tag,top,left,right,bottom,alpha,color,bid,type) values (?,?,?,?,?,?,?,?,?,?,?,?)";
                    try {
                        myDB.db.execSQL(sql, new Object[]{MyDB.sqliteEscape(mMaterial.materialSrc), MyDB.sqliteEscape(mMaterial.materialThumb), MyDB.sqliteEscape(mMaterial.materialTitle), MyDB.sqliteEscape(mMaterial.tag),
                                mMaterial.remark.top, mMaterial.remark.left, mMaterial.remark.right, mMaterial.remark.bottom, mMaterial.remark.alpha, mMaterial.remark.color, mMaterial.mid, mMaterial.type});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myDB.releaseLock();
                }
                break;
            case 3:
                if (myDB.getLock()) {
                    try {
                        // Type 3 writes one material row, then one scene row per layer, in list
                        // order, all carrying the same mid. No transaction is opened here, so if
                        // an insert throws, the rows inserted before it stay.
                        sql = "insert into material(height,materialSrc,materialThumb,materialTitle,mid,tag,tid,type,width,zipsrc) values (?,?,?,?,?,?,?,?,?,?)";
                        myDB.db.execSQL(sql, new Object[]{mMaterial.height, MyDB.sqliteEscape(mMaterial.materialSrc),
                                MyDB.sqliteEscape(mMaterial.materialThumb), MyDB.sqliteEscape(mMaterial.materialTitle), mMaterial.mid, MyDB.sqliteEscape(mMaterial.tag), mMaterial.tid, mMaterial.type, mMaterial.width, MyDB.sqliteEscape(mMaterial.zipSrc)});
                        sql = "insert into scene(alpha,angle,height,src,text,type,width,x,y,mid) values (?,?,?,?,?,?,?,?,?,?)";
                        for (int i = 0; i < mMaterial.layerList.size(); i++) {
                            Network.Layers layer = mMaterial.layerList.get(i);
                            myDB.db.execSQL(sql, new Object[]{layer.alpha, layer.angle, layer.height, MyDB.sqliteEscape(layer.src), MyDB.sqliteEscape(layer.text), layer.type, layer.width, layer.x, layer.y, mMaterial.mid});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myDB.releaseLock();
                }
                break;
        }

    }

    /**
     * GridView里子布局的适配器
     */
    private class ItemGridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count follows the current itemlist, so it changes only after the handler swaps
            // the list and notifies.
            return itemlist.materialList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemlist.materialList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // get material
            Network.Material mMaterial = (Network.Material) getItem(i);
            ViewHolder holder = null;
            // A recycled convertView already holds its ViewHolder in its tag, so the findViewById
            // lookups run only for new views.
            if (convertView == null) {
                // get viewholder
                holder = new ViewHolder();
                // inflate
                convertView = LayoutInflater.from(context).inflate(R.layout.item_item_gridview, null);

                // set theme image
                holder.themeIMG = (MyImageView) convertView.findViewById(R.id.item_img);
                // set theme name
                holder.themeName = (TextView) convertView.findViewById(R.id.item_name);
                // set theme flag
                holder.themeDownloadFlag = (ImageView) convertView.findViewById(R.id.item_download);
                // set tag
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // set thumb
            if (mMaterial.materialThumb.contains("png") || mMaterial.materialThumb.contains("jpg")) {
                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. Thumbnails are cached
                // in memory only, not on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.loading_image)
                        .cacheInMemory(true).cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(mMaterial.materialThumb,
                        holder.themeIMG, options);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.themeIMG);
                holder.themeIMG.setImageDrawable(null);
            }
            // set title
            if (!mMaterial.materialTitle.equals("")) {
                holder.themeName.setText(mMaterial.materialTitle);
            } else {
                holder.themeName.setText("");
            }
            // set download flag
            if (mMaterial.dowloadFlag == 1) {
                holder.themeDownloadFlag.setVisibility(View.VISIBLE);
                holder.themeIMG.setAlpha(1.0f);
            } else {
                holder.themeDownloadFlag.setVisibility(View.INVISIBLE);
                holder.themeIMG.setAlpha(0.6f);
            }

            return convertView;
        }

        /**
         * Item布局的控件集合类
         */
        private class ViewHolder {
            MyImageView themeIMG = null;
            TextView themeName = null;
            ImageView themeDownloadFlag = null;
        }
    }

    /**
     * 松开Theme时的时间监听器
     */
    private AdapterView.OnItemClickListener themeGridViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                long flag) {
            // A downloaded material opens the editor. Any other tap starts a download instead.
            if (itemlist.materialList.get(i).dowloadFlag == 1) {
                Intent intent = new Intent();
                intent.putExtra("theme_id", itemlist.id);
                intent.putExtra("metarial_img", itemlist.materialList.get(i).materialSrc);
                intent.putExtra("metarial_tag", itemlist.materialList.get(i).tag);
                intent.putExtra("metarial_mid", itemlist.materialList.get(i).mid);
                intent.putExtra("metarial_type", itemlist.materialList.get(i).type);

                // The remark is passed through MyApplication rather than the intent, and only when
                // its alpha is nonzero.
                if (itemlist.materialList.get(i).remark.alpha != 0) {
                    MyApplication.getInstance().setRemark(itemlist.materialList.get(i).remark);
                }

                intent.putExtra("intent_flag", 2);
                intent.setClass(ItemActivity.this, MetarialActivity.class);
                // This activity is registered with MyApplication before it finishes itself.
                MyApplication.getInstance().pushOneActivity(ItemActivity.this);
                startActivity(intent);
                finish();
            } else {
                // The tapped position, not the material, goes to the thread. The handler looks it
                // up in itemlist again when the download ends.
                DownloadItemHandlerThread downloadItemHandlerThread = new DownloadItemHandlerThread(
                        itemlist.materialList.get(i).materialSrc, i);
                downloadItemHandlerThread.start();
            }
        }
    };

    /**
     * Item的下载类
     */
    private class DownloadItemHandlerThread extends Thread {
        private String path = null;
        private Message msg = null;
        private int position = -1;

        public DownloadItemHandlerThread(String path, int position) {
            this.path = path;
            this.position = position;
            msg = new Message();
        }

        @Override
        public void run() {
            // Saves the image to a local path that FileManager derives from the URL under "theme".
            String result = FileManager.saveHttpImg(
                    FileManager.getImgPath(path, "theme", context), path, false);
            // FileManager reports the result as a string, and success is detected by the substring
            // "Success"; a file already fetched for another page counts too.
            if (result.contains("Success") || result.equals("Already Exists")) {
                // The position is boxed as an Integer; ItemHandler unboxes it to find the
                // material.
                msg.obj = position;
                msg.what = DOWNLOAD_ITEM_MATERIALS_SUCCESS;
                itemHandler.sendMessage(msg);
            } else {
                itemHandler.sendEmptyMessage(DOWNLOAD_ITEM_MATERIALS_FAILED);
            }
        }
    }

    /**
     * Sets the grid's layout height to fit all its rows. It counts rows from the column count,
     * measures one child per row, and adds the spacing value between rows.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        // 列数
        int columns = 0;
        // 横向间距
        int hSpacing = 0;
        // 获取GridView的Class
        Class<?> gvClass = gridView.getClass();

        //通过反射获取GridView中的属性

        try {
            //获取mRequestedNumColumns
            Field numColumns = gvClass.getDeclaredField("mRequestedNumColumns");
            numColumns.setAccessible(true);
            columns = (Integer) numColumns.get(gridView);
            //获取mRequestedHorizontalSpacing
            Field horizontalSpacing = gvClass.getDeclaredField("mRequestedHorizontalSpacing");
            horizontalSpacing.setAccessible(true);
            hSpacing = (Integer) horizontalSpacing.get(gridView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int rows;
        // Rounds up to whole rows. For example, 7 items in 3 columns gives 7 % 3 = 1, so rows = 7
        // / 3 + 1 = 3.
        if (listAdapter.getCount() % columns > 0) {
            rows = listAdapter.getCount() / columns + 1;
        } else {
            rows = listAdapter.getCount() / columns;
        }

        int totalHeight = 0;
        for (int i = 0; i < rows; i++) {
            // Row r is given the height of item r, measured with measure(0, 0), which is an
            // unspecified MeasureSpec, so the view reports its natural size.
            View listItem = listAdapter.getView(i, null, gridView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        //设置高度
        params.height = totalHeight + hSpacing * (rows - 1);
        //为高度设置参数
        gridView.setLayoutParams(params);
    }
}
