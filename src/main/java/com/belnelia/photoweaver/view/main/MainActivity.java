package com.belnelia.photoweaver.view.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.config.SettingActivity;

/**
 * Launcher: opens the editor, the material store and the settings.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.main_setting).setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.main_setting:
				intent.setClass(MainActivity.this, SettingActivity.class);
				break;
			}
			startActivity(intent);
		}
	};
}
