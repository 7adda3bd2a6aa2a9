/*
 * Builds a loading dialog from the dialog_loading layout with its loading_image spinning, and
 * gives the bitmap decode options used when images are loaded.
 */
package com.belnelia.photoweaver.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.belnelia.photoweaver.R;

public class Common {

	/**
	 * 创建不带文字的加载对话框
	 */
	public static Dialog createLoadingDialogWithoutMsg(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		ImageView image = (ImageView) view.findViewById(R.id.loading_image);
		image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Back presses don't dismiss it, so the caller has to dismiss the dialog itself.
		dialog.setCancelable(false);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * 图片解码参数
	 */
	public static BitmapFactory.Options GetImgOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inPurgeable lets the system reclaim the decoded pixels and decode again on demand;
		// inInputShareable lets it keep a reference to the input instead of copying it.
		options.inPurgeable = true;
		options.inInputShareable = true;
		return options;
	}
}
