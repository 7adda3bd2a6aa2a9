/*
 * Reads the app's versionCode from the package manager, giving -1 when the package can't be found.
 */
package com.belnelia.photoweaver.tool;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class Config {

	/**
	 * 当前应用的版本号 (versionCode)
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return -1;
		}
	}
}
