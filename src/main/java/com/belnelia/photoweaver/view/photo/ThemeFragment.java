/*
 * Shows the list of themes. onCreateView builds an empty adapter and starts a worker thread that
 * fetches the themes over the network. The thread posts the result to a Handler made on the
 * creating thread, and the Handler swaps the list in and refreshes the view. A non-empty result is
 * passed to network.insertListTheme before it is posted; an empty one is posted as a failure and
 * changes nothing. A tapped theme starts ThemeActivity with its id, after the hosting activity is
 * pushed onto MyApplication's activity list.
 */
package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ThemeFragment extends ScrollTabHolderFragment {
    /**
     * GetThemeThread获取专题列表的返回码
     */
    private static final int GET_THEME_SUCCESS = 0;
    private static final int GET_THEME_FAILED = 1;
    // 上下文
    private static Context context = null;
    // ThemeHandler
    private ThemeHandler themeHandler = null;
    // 专题的列表视图
    private ListView themeListView = null;
    // 专题的列表
    private List<Network.Theme> themeList = null;
    // getThemeThread
    private GetThemeThread getThemeThread = null;
    // 适配器
    private ThemeListViewAdapter themeListViewAdapter = null;
    // network
    private Network network = null;

    /**
     * ctx is kept only in the static context that onCreateView reads, so fragments are to be made
     * through this method.
     */
    public static ThemeFragment newInstence(String title, Context ctx) {
        ThemeFragment fragment = new ThemeFragment();
        context = ctx;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 渲染theme_fragment
        View view = inflater.inflate(R.layout.dlc_fragment_theme, null);
        // 初始化专题的视图
        themeListView = (ListView) view.findViewById(R.id.theme_listview);
        themeListView.setOnItemClickListener(themeListViewOnItemClickListener);
        // 初始化ThemeHandler
        themeHandler = new ThemeHandler();
        // 初始化themeList
        themeList = new ArrayList<Network.Theme>();
        // 初始化适配器
        themeListViewAdapter = new ThemeListViewAdapter(context);
        // 初始化getThemeThread
        getThemeThread = new GetThemeThread(context);
        // The thread starts before the adapter is attached. handleMessage shares the looper that
        // runs onCreateView, so it cannot run before setAdapter below.
        getThemeThread.start();
        // 添加适配器
        themeListView.setAdapter(themeListViewAdapter);

        return view;
    }

    /**
     * Left empty, so this page ignores the scroll heights passed to it.
     */
    @Override
    public void adjustScroll(int scrollHeight) { }

    /**
     * ThemeListViewAdapter
     */
    private class ThemeListViewAdapter extends BaseAdapter {
        private Context context;

        public ThemeListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The field is read on every call, so after themeHandler replaces themeList the next
            // refresh shows the new list.
            return themeList.size();
        }

        @Override
        public Object getItem(int i) {
            return themeList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // 获取Theme对象
            Network.Theme rTheme = (Network.Theme) getItem(i);
            ViewHolder holder = null;
            //判断view是否为空
            if (convertView == null) {
                holder = new ViewHolder();
                // 渲染视图
                convertView = LayoutInflater.from(context).inflate(R.layout.item_theme_listview, null);
                // 加入xml中的视图
                holder.themeIMG = (MyImageView) convertView.findViewById(R.id.theme_img);
                holder.themeName = (TextView) convertView.findViewById(R.id.theme_name);
                holder.themeFlag = (ImageView) convertView.findViewById(R.id.theme_flag);

                // The holder is kept as the view's tag, so a recycled convertView skips the
                // findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 设置缩略图
            if (rTheme.cover.contains("png") || rTheme.cover.contains("jpg")) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.loading_image)
                        .cacheInMemory(true).cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(rTheme.cover, holder.themeIMG, options);
            }

            // 设置主题名
            if (!rTheme.title.equals("")) {
                holder.themeName.setText(rTheme.title);
            }

            // 设置是否有最新标记
            if (rTheme.flag != 0) {
                holder.themeFlag.setVisibility(View.VISIBLE);
            } else {
                holder.themeFlag.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * 主题里需要的view的集合类
         */
        private class ViewHolder {
            // 主题的缩略图
            MyImageView themeIMG = null;
            // 主题的名称
            TextView themeName = null;
            // 主题的Flag
            ImageView themeFlag = null;
        }
    }

    /**
     * The constructor also sets the fragment's network field, so network can only be used once a
     * thread has been made.
     */
    private class GetThemeThread extends Thread {
        //专题列表
        private List<Network.Theme> list = new ArrayList<Network.Theme>();
        /**
         * Made once per thread and sent at most once, on success.
         */
        private Message msg = new Message();
        //上下文
        private Context context;

        public GetThemeThread(Context context) {
            network = new Network(context);
            this.context = context;
        }

        @Override
        public void run() {
            // 在异步线程里调用网络
            list = network.getThemeList();
            // An empty list counts as a failure and is neither cached nor posted.
            if (list.size() != 0) {
                // 缓存专题列表
                network.insertListTheme(list);
                // 返回获取主题列表成功
                msg.obj = list;
                msg.what = GET_THEME_SUCCESS;
                // The list travels as msg.obj, so themeList is replaced on the UI thread and never
                // written from this thread.
                themeHandler.sendMessage(msg);
            } else {
                // 返回获取主题列表失败
                themeHandler.sendEmptyMessage(GET_THEME_FAILED);
            }
        }
    }

    private class ThemeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_THEME_SUCCESS:
                    // 获取专题列表成功，加入
                    themeList = (List<Network.Theme>) msg.obj;
                    themeListViewAdapter.notifyDataSetChanged();
                    break;
                case GET_THEME_FAILED:
                    // 获取专题列表失败，不作处理
                    break;
            }
        }
    }

    private AdapterView.OnItemClickListener themeListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                long id) {
            Intent intent = new Intent();
            // Position i indexes themeList, the same list the adapter showed.
            intent.putExtra("theme_id", themeList.get(i).id);
            intent.setClass(context, ThemeActivity.class);
            // context must be a DLCActivity, or the cast throws ClassCastException. The activity
            // is pushed before ThemeActivity is started.
            MyApplication.getInstance().pushOneActivity((DLCActivity) context);
            startActivity(intent);
        }
    };
}
