/*
 * Shows a settings screen with three text entries that share one click listener. One entry opens
 * AboutActivity, one opens ReviewActivity, and one builds and shows a OnekeyShare dialog that
 * invites friends to the app. The share setup reads a local logo path from the "photoweaver"
 * preferences and also sets a web image URL. The action bar's up arrow finishes the activity.
 */
package com.belnelia.photoweaver.view.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.belnelia.photoweaver.R;

import java.util.HashMap;

public class SettingActivity extends Activity {
	
	private TextView review = null;
	private TextView invite = null;
	private TextView about = null;
	private Context context = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// initData sets context before initView wires listeners, because share() later reads that
		// field.
		initData();
		initView();
		
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		context = this;
	}
	
	/**
	 * 初始化控件
	 */
	private void initView (){
		review = (TextView) findViewById(R.id.setting_review);
		invite = (TextView) findViewById(R.id.setting_invite);
		about = (TextView) findViewById(R.id.setting_about);
		
		review.setOnClickListener(onClickListener);
		invite.setOnClickListener(onClickListener);
		about.setOnClickListener(onClickListener);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The listener picks its action by the clicked view's ID. An ID that matches none of the three
	 * cases does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			switch (v.getId()) {
			case R.id.setting_about: // 关于
				intent.setClass(SettingActivity.this, AboutActivity.class);
				startActivity(intent);
				break;

			case R.id.setting_review: // 意见建议
				intent.setClass(SettingActivity.this, ReviewActivity.class);
				startActivity(intent);
				break;

			case R.id.setting_invite: // 邀请好友,分享
				share();
				break;
			}
		}
	};
	
	/**
	 * 使用OnkeyShare第三方分享组件，并设置分享参数
	 */
	private void share() {
		String title = "制图工坊";
		String img = "http://www.sharesite.example/static/img/logo.png";
		// The whole share configuration is applied to this instance and takes effect only when
		// show() is called at the end.
		OnekeyShare oks = new OnekeyShare();
		// 关闭SSO授权
		oks.disableSSOWhenAuthorize();

		// title标题
		// 链接地址
		String url = "http://www.sharesite.example/";
		oks.setTitle(title);
		oks.setTitleUrl(url);

		// text是分享文本
		oks.setText("发现一个好玩的APP“制图工坊”,在手机上就能P出好玩的图来，下载试试看吧。" + url);

		SharedPreferences preferences = context.getSharedPreferences(
				"photoweaver", MODE_PRIVATE);
		preferences.edit();

		// If the key is missing, the path is an empty string. The network image URL set below is
		// given as well.
		String logoFile = preferences.getString("logo_file", "");
		oks.setImagePath(logoFile); // 图片SD卡路径，用于分享
		oks.setImageUrl(img);//网络图片路径，用于分享
		oks.setUrl(url);

		oks.setComment("发现一个好玩的APP“制图工坊”,在手机上就能P出好玩的图来，下载试试看吧。");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(url);

		// 是否静默分享
		oks.setSilent(false);

		// 设置分享回调
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int arg1, Throwable t) {
				Log.e("photoweaver", "error：" + t.getMessage());
			}

			@Override
			public void onComplete(Platform platform, int arg1,
					HashMap<String, Object> res) {
			}

			@Override
			public void onCancel(Platform platform, int arg1) {
			}
		});

		oks.setTitleUrl(url);
		// 以对话框形式展示
		oks.setDialogMode();

		// 隐藏分享选项
		oks.addHiddenPlatform(WechatFavorite.NAME);
		oks.disableSSOWhenAuthorize();
		// 启动分享
		oks.show(this);
	}

}
