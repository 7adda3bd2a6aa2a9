/*
 * Shows the about layout and fills textView2 with "Version " plus the installed package's
 * versionName.
 */
package com.belnelia.photoweaver.view.config;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.belnelia.photoweaver.R;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			// Looks up this app's own package with no flags; if that throws, textView2 keeps the
			// layout's text.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.textView2)).setText("Version " + version);
		} catch (NameNotFoundException e) {
		}
	}
}
