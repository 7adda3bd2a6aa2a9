/*
 * Shows the launcher layout and sends each of its three buttons to one screen through a shared
 * click listener.
 */
package com.belnelia.photoweaver.view.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.config.SettingActivity;
import com.belnelia.photoweaver.view.photo.DLCActivity;
import com.belnelia.photoweaver.view.photo.PhotoActivity;

/**
 * Launcher: opens the editor, the material store and the settings.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// This comes after setContentView, since findViewById reads the inflated layout.
		findViewById(R.id.main_start).setOnClickListener(onClickListener);
		findViewById(R.id.main_material).setOnClickListener(onClickListener);
		findViewById(R.id.main_setting).setOnClickListener(onClickListener);
	}

	/**
	 * Builds a fresh intent on each click. The editor gets intent_flag 1, the material store gets
	 * intent_flag 0, and settings gets no extra.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.main_start: // 开始制作
				intent.setClass(MainActivity.this, PhotoActivity.class);
				intent.putExtra("intent_flag", 1);
				break;
			case R.id.main_material: // 素材库
				intent.setClass(MainActivity.this, DLCActivity.class);
				intent.putExtra("intent_flag", 0);
				break;
			case R.id.main_setting:
				intent.setClass(MainActivity.this, SettingActivity.class);
				break;
			}
			// Each of the three ids registered in onCreate has set a target class before this
			// start.
			startActivity(intent);
		}
	};
}
