/*
 * Shows a grid of downloadable bubble materials and opens a chosen one in MetarialActivity.
 * initData starts GetBubbleThread, which fetches the list and posts it to BubbleHandler. The
 * handler runs on the main thread, replaces bubbleList and refreshes the adapter. The adapter and
 * the click listener read that shared list directly. Tapping an item that is not yet downloaded
 * starts DownloadItemHandlerThread; on success the handler writes a database row and marks the
 * item, so the next tap opens it. The back key and the cancel button both return to PhotoActivity.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.model.Network.Material;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class BubbleActivity extends Activity {
    /**
     * Grid of bubble cells; it is bound to the adapter in initView and never rebuilt.
     */
    private GridView bubbleGridView = null;
    private ImageView returnButton = null;

    private Context context = null;

    /**
     * Starts empty and is replaced wholesale by the list a successful fetch posts. It is only read
     * or changed on the main thread, so no locking guards it.
     */
    private List<Material> bubbleList = null;
    private BubbleListViewAdapter bubbleListViewAdapter = null;
    private Network network = null;
    
    /**
     * Created in initData on the main thread, so every message the worker threads send is handled
     * on the main thread.
     */
    private BubbleHandler bubbleHandler = null;
    private GetBubbleThread getBubbleThread = null;
    
    private MyDB myDB;
    
    /**
     * Message codes shared by the worker threads and BubbleHandler. The two failure codes have no
     * case in the handler, so a failed fetch leaves the grid empty and a failed download changes
     * nothing.
     */
    private final static int GET_BUBBLE_SUCCESS = 0;
    private final static int GET_BUBBLE_FAILED = 1;
    private final static int DOWNLOAD_BUBBLE_MATERIALS_SUCCESS = 2;
    private final static int DOWNLOAD_BUBBLE_MATERIALS_FAILED = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble);
        
        //初始化数据
        initData();
        //初始化控件
        initView();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bubble, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    //初始化数据
    private void initData(){
        // Order matters: the adapter and the fetch thread are created here, before initView
        // attaches the adapter to the grid. The fetch result cannot be handled until onCreate
        // returns, because it arrives through the main thread's queue.
        context = this;
        
        // The size argument is handed unchanged to Network.getBubbles.
        getBubbleThread = new GetBubbleThread(-1);
        bubbleHandler = new BubbleHandler();
        
        network = new Network(context);
        bubbleList = new ArrayList<Material>();
        
        bubbleListViewAdapter = new BubbleListViewAdapter(context);
        
        getBubbleThread.start();
        
        myDB = MyDB.getInstance(context);

    }

  //初始化控件
    private void initView(){
        bubbleGridView = (GridView)findViewById(R.id.bubble_gridView);
        returnButton = (ImageView)findViewById(R.id.bubble_cancel);
        
        bubbleGridView.setAdapter(bubbleListViewAdapter);
        // The grid click listener is a field initialised at construction, so it already exists
        // when it is attached here.
        bubbleGridView.setOnItemClickListener(themeGridViewItemClickListener);
        
        returnButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Starts PhotoActivity explicitly and finishes this screen rather than relying on
                // the back stack.
                Intent intent = new Intent();
                intent.setClass(BubbleActivity.this, PhotoActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    
    //Item 点击监听
    private AdapterView.OnItemClickListener themeGridViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // A dowloadFlag of 1 means the file was saved locally; the download handler sets it.
            // Each tap on a flag-0 item starts a new download thread; repeated taps are not
            // blocked, and the handler records the item once.
            if(bubbleList.get(position).dowloadFlag == 1){
                Intent intent = new Intent();
                // The extras copy the tapped material's id, source, tag and type. Its remark
                // object goes through the application singleton instead, with intent_flag 3 set
                // alongside.
                intent.putExtra("metarial_mid", bubbleList.get(position).mid);
                intent.putExtra("metarial_img", bubbleList.get(position).materialSrc);
                intent.putExtra("metarial_tag", bubbleList.get(position).tag);
                intent.putExtra("metarial_type", bubbleList.get(position).type);
                MyApplication.getInstance().setRemark(bubbleList.get(position).remark);
                intent.putExtra("intent_flag", 3);
                intent.setClass(BubbleActivity.this, MetarialActivity.class);
                // Registers this activity with the application before starting the next one and
                // finishing.
                MyApplication.getInstance().pushOneActivity(BubbleActivity.this);
                startActivity(intent);
                finish();
            }else{
                DownloadItemHandlerThread downloadItemHandlerThread = new DownloadItemHandlerThread(bubbleList.get(position).materialSrc, position);
                downloadItemHandlerThread.start();
            }
        }
    };
    
    // 将下载完成的bubble写入数据库
    public void saveMaterialToDatabase(Material data) {
        // If the database lock cannot be taken the insert is silently skipped. The lock is
        // released after the try/catch, so a failed insert never leaves it held.
        if (myDB.getLock()) {
            // Twelve placeholders bound in the same order as the array below: four escaped
            // strings, the six remark values, then mid and type.
            String sql = "insert into bubble(src,thumb,title,tag,top,left,right,bottom,alpha,color,bid,type) values (?,?,?,?,?,?,?,?,?,?,?,?)";
            try {
                myDB.db.execSQL(sql, new Object[] { MyDB.sqliteEscape(data.materialSrc), MyDB.sqliteEscape(data.materialThumb),MyDB.sqliteEscape(data.materialTitle),MyDB.sqliteEscape(data.tag),data.remark.top,
                        data.remark.left,data.remark.right,data.remark.bottom,data.remark.alpha,data.remark.color,data.mid,data.type});
            } catch (Exception e) {
                e.printStackTrace();
            }
            myDB.releaseLock();
        }

    }
    
    // 系统物理键监听--返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // A repeat count of 0 acts on the first press only, so holding the key does not start
        // PhotoActivity repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.setClass(BubbleActivity.this, PhotoActivity.class);
            startActivity(intent);
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * bubble列表适配器
     *
     */
    public class BubbleListViewAdapter extends BaseAdapter{
        private Context context;
        
        public BubbleListViewAdapter(Context context){
            this.context =  context;
        }

        @Override
        public int getCount() {
            // Reads the outer bubbleList on every call, so after the handler swaps the list,
            // notifyDataSetChanged alone makes the grid show the new items.
            return bubbleList == null ? 0 : bubbleList.size();
        }

        @Override
        public Object getItem(int position) {
            return (bubbleList == null || position < 0 || position >= bubbleList.size())? null : bubbleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the grid does not rely on stable ids here.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled cell already carries its ViewHolder as a tag, so the lookups by id run
            // only when a cell is first inflated.
            if(convertView == null)
            {
                viewHolder = new ViewHolder();
                //先把convertView赋值，这样就不用再重复获得了
                convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_bubble_gridview, null);
                
                viewHolder.bubbleIMG = (MyImageView) convertView.findViewById(R.id.bubble_img);
                viewHolder.bubbleName = (TextView)convertView.findViewById(R.id.bubble_name);
                viewHolder.bubbleDownloadFlag = (ImageView) convertView.findViewById(R.id.bubble_download);
                //与一个View关联
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // getItem returns null outside the list's range, but the grid only asks for positions
            // below getCount.
            Material bubbleData = (Material) getItem(position);
            // Only thumbnails whose URL contains "png" or "jpg" are loaded. For any other URL the
            // cell's image is cleared, and likewise its text for an empty title.
            if(bubbleData.materialThumb.contains("png") || bubbleData.materialThumb.contains("jpg")){
                // Thumbnails are cached in memory only and decoded as RGB_565, which halves memory
                // per pixel against ARGB_8888.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading_image) // 设置图片在下载期间显示的图片
                    .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                    .cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build(); 
                ImageLoader.getInstance().displayImage(bubbleData.materialThumb, viewHolder.bubbleIMG, options);
            }else{
                // Cancelling the loader task stops an earlier load for a recycled cell from
                // landing in it afterwards.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.bubbleIMG);
                viewHolder.bubbleIMG.setImageDrawable(null);
            }

            if(!bubbleData.materialTitle.equals("")){
                viewHolder.bubbleName.setText(bubbleData.materialTitle);
            }else{
                viewHolder.bubbleName.setText("");
            }
            
            // An item not yet downloaded is drawn at 60% opacity with its download marker hidden.
            // A downloaded item is drawn opaque with the marker shown.
            if(bubbleData.dowloadFlag == 0){
                viewHolder.bubbleDownloadFlag.setVisibility(ImageView.INVISIBLE);
                viewHolder.bubbleIMG.setAlpha((float) 0.6);
            }else{
                viewHolder.bubbleDownloadFlag.setVisibility(ImageView.VISIBLE);
                viewHolder.bubbleIMG.setAlpha((float) 1.0);
            }
            
            return convertView;
        }
        
        //用于记住各个控件，提高gridview效率
        private final class ViewHolder {
            MyImageView bubbleIMG = null;
            TextView bubbleName = null;
            ImageView bubbleDownloadFlag = null;
        }
    }
    
    /**
     * 获取bubble的线程
     *
     */
    private class GetBubbleThread extends Thread{
        private int size = 0;
        private List<Material> list = null;
        private Message msg = null;
        
        /**
         * Each thread owns one Message and sends it exactly once, on success or failure.
         */
        public GetBubbleThread(int size){
            this.size = size;
            list = new ArrayList<Network.Material>();
            msg = new Message();
        }
        
        @Override
        public void run() {
            list = network.getBubbles(size);
            if(list.size() != 0){
                // The fetched list itself travels in msg.obj and becomes bubbleList in the
                // handler.
                msg.obj = list;
                msg.what = GET_BUBBLE_SUCCESS;
                bubbleHandler.sendMessage(msg);
            }else{
                msg.what =GET_BUBBLE_FAILED;
                bubbleHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * 下载每个item里面的图片的线程
     *
     */
    private class DownloadItemHandlerThread extends Thread{
        private String path = null;
        private Message msg = null;
        private int position = -1;
        
        public DownloadItemHandlerThread(String materielUrl, int position){
            path = materielUrl;
            this.position = position;
            
            // A fresh Message per download thread. The failure path sends a new empty message
            // instead of this one.
            msg = new Message();
        }
     
        @Override
        public void run() {
            // The image is saved under the path FileManager builds for the "theme" folder. Success
            // is judged only by whether the returned text contains "Success".
            String result = FileManager.saveHttpImg(FileManager.getImgPath(path, "theme", context), path, false);
            if(result.contains("Success")){
                // The tapped position is boxed into msg.obj and unboxed back to an int by the
                // handler.
                msg.obj = position;
                msg.what = DOWNLOAD_BUBBLE_MATERIALS_SUCCESS;
                bubbleHandler.sendMessage(msg);
            }else{
                bubbleHandler.sendEmptyMessage(DOWNLOAD_BUBBLE_MATERIALS_FAILED);
            }
        }
    }
    
    /**
     * 处理bubble列表获取与素材下载结果的handler
     *
     */
    private class BubbleHandler extends Handler{
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_BUBBLE_SUCCESS:
                // Unchecked cast: the GET_BUBBLE_SUCCESS message always carries the List built by
                // GetBubbleThread.
                bubbleList = (List<Material>) msg.obj;
                bubbleListViewAdapter.notifyDataSetChanged();
                break;
            case DOWNLOAD_BUBBLE_MATERIALS_SUCCESS:
                int position = (Integer)msg.obj;
                // The database row is written on the main thread before the flag is set, once: a
                // second download of the same item, tapped again meanwhile, writes nothing. The
                // grid then redraws the item as downloaded.
                if(bubbleList.get(position).dowloadFlag == 0){
                    saveMaterialToDatabase(bubbleList.get(position));
                    bubbleList.get(position).dowloadFlag = 1;
                }
                bubbleListViewAdapter.notifyDataSetChanged();
                break;
            }
            
        }
    }

}
