/*
 * Shows the list of items as a grid with a "new" badge, and opens ItemActivity for the tapped
 * item. onCreateView builds the handler, an empty list and the adapter, then starts GetItemThread.
 * That thread calls Network.getItemList and posts the result to ItemHandler, which replaces
 * itemList on the main thread and refreshes the grid. A tap clears the item's new flag in
 * SharedPreferences and in memory before launching ItemActivity with the item's id.
 */
package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.newsstand.ScrollTabHolderFragment;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ItemFragment extends ScrollTabHolderFragment {
    /**
     * GetItemThread获取推荐礼包的返回码
     */
    private static final int GET_item_SUCCESS = 0;
    /**
     * The failure code is handled as a no-op, so the grid stays empty.
     */
    private static final int GET_item_FAILED = 1;
    // 上下文
    private static Context context = null;
    // ItemHandler
    private ItemHandler itemHandler = null;
    // Item的列表视图
    private GridView itemListView = null;
    // item的列表
    private List<Network.Item> itemList = null;
    // getItemThread
    private GetItemThread getItemThread = null;
    // 适配器
    private ItemListViewAdapter itemListViewAdapter = null;
    // network
    private Network network = null;

    /**
     * The context is kept in a static field, so the last call's context is used by every instance.
     * The click listener casts it to DLCActivity.
     */
    public static ItemFragment newInstence(String title, Context ctx) {
        ItemFragment fragment = new ItemFragment();
        context = ctx;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 渲染item_fragment
        View view = inflater.inflate(R.layout.dlc_fragment_item, null);
        // 初始化item的视图
        itemListView = (GridView) view.findViewById(R.id.item_gridView);
        itemListView.setOnItemClickListener(itemListViewOnItemClickListener);
        // 初始化ItemHandler
        itemHandler = new ItemHandler();
        // 初始化itemList
        itemList = new ArrayList<Network.Item>();
        // 初始化适配器
        itemListViewAdapter = new ItemListViewAdapter(context);
        // 初始化getItemThread
        getItemThread = new GetItemThread(context);
        // The thread starts before the adapter is attached. Its result can't be handled before
        // onCreateView returns, because the handler runs on the main thread.
        getItemThread.start();
        // 添加适配器
        itemListView.setAdapter(itemListViewAdapter);

        return view;
    }

    @Override
    public void adjustScroll(int scrollHeight) { }

    /**
     * 设置Item已经被点开
     *
     * @param id
     */
    private void setItemNewFlag(int id) {
        // The flag is stored per item id; for id 12 the key is "item_isnew12" in the "photoweaver"
        // preferences. apply writes in the background.
        SharedPreferences mAccessInformation = context.getSharedPreferences("photoweaver",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = mAccessInformation.edit();
        pEdit.putBoolean("item_isnew" + id, false).apply();
    }

    /**
     * ItemListViewAdapter
     */
    private class ItemListViewAdapter extends BaseAdapter {
        private Context context;

        public ItemListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Counts the list the handler last installed; it is empty until the fetch succeeds.
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // 获取Item对象
            Network.Item rItem = (Network.Item) getItem(i);
            ViewHolder holder = null;
            //判断view是否为空
            if (convertView == null) {
                holder = new ViewHolder();
                // 渲染视图
                convertView = LayoutInflater.from(context).inflate(R.layout.item_item_gridview, null);
                // 加入xml中的视图
                holder.itemIMG = (MyImageView) convertView.findViewById(R.id.item_img);
                holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
                holder.itemFlag = (ImageView) convertView.findViewById(R.id.item_flag);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 设置缩略图
            if (rItem.cover.contains("png") || rItem.cover.contains("jpg")) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.loading_image)
                        .cacheInMemory(true).cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(rItem.cover, holder.itemIMG, options);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.itemIMG);
                holder.itemIMG.setImageDrawable(null);
            }

            // 设置主题名
            if (!rItem.title.equals("")) {
                holder.itemName.setText(rItem.title);
            } else {
                holder.itemName.setText("");
            }

            // 设置是否有最新标记
            if (rItem.flag) {
                holder.itemFlag.setVisibility(View.VISIBLE);
            } else {
                holder.itemFlag.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * 主题里需要的view的集合类
         */
        private class ViewHolder {
            // 主题的缩略图
            MyImageView itemIMG = null;
            // 主题的名称
            TextView itemName = null;
            // 主题的Flag
            ImageView itemFlag = null;
        }
    }

    private class GetItemThread extends Thread {
        //item列表
        private List<Network.Item> list = new ArrayList<Network.Item>();
        /**
         * The message is created with the thread and sent at most once, from run.
         */
        private Message msg = new Message();
        //上下文
        private Context context;

        public GetItemThread(Context context) {
            // The constructor assigns the fragment's network field, so it is set before run uses
            // it.
            network = new Network(context);
            this.context = context;
        }

        @Override
        public void run() {
            // 在异步线程里调用网络
            list = network.getItemList();
            // An empty result is treated as failure and leaves the grid unchanged.
            if (list.size() != 0) {
                // 返回获取主题列表成功
                msg.obj = list;
                msg.what = GET_item_SUCCESS;
                itemHandler.sendMessage(msg);
            } else {
                // 返回获取主题列表失败
                itemHandler.sendEmptyMessage(GET_item_FAILED);
            }
        }
    }

    private class ItemHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_item_SUCCESS:
                    // 获取活动列表成功，加入
                    itemList = (List<Network.Item>) msg.obj;
                    itemListViewAdapter.notifyDataSetChanged();
                    break;
                case GET_item_FAILED:
                    // 获取活动列表失败，不作处理
                    break;
            }
        }
    }

    private AdapterView.OnItemClickListener itemListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                long id) {
            Intent intent = new Intent();
            // ItemActivity.initData reads this id under "item_id".
            intent.putExtra("item_id", itemList.get(i).id);
            intent.setClass(context, ItemActivity.class);
            // The flag is cleared both in preferences and on the in-memory item, so the badge
            // disappears on the next redraw without a refetch.
            setItemNewFlag(itemList.get(i).id);
            itemList.get(i).flag = false;
            itemListViewAdapter.notifyDataSetChanged();
            // Registers the hosting activity with MyApplication through the static context, which
            // must be a DLCActivity for this cast.
            MyApplication.getInstance().pushOneActivity((DLCActivity) context);
            startActivity(intent);
        }
    };
}
