/*
 * Keeps only the title, text, image path, callback and hidden platforms from its setters, and
 * reads them when show() builds the dialog.
 */
package cn.sharesdk.onekeyshare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * A stand-in for ShareSDK's OnekeyShare (ShareSDK is served by no registry here). show() opens a
 * dialog with the share's title, text and image and the platforms less the hidden ones; the
 * platform picked is reported to the callback's onComplete. Nothing is sent anywhere.
 */
public class OnekeyShare {

	private static final String[] PLATFORMS = { "SinaWeibo", "QZone", "QQ",
			"Wechat", "WechatMoments", "WechatFavorite", "ShortMessage", "Email" };

	private String title;
	private String text;
	private String imagePath;
	private PlatformActionListener callback;
	private List<String> hiddenPlatforms = new ArrayList<String>();

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * This and the other empty setters drop their argument, unlike ShareSDK's OnekeyShare, which
	 * puts these values into the share.
	 */
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setSilent(boolean silent) {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setDialogMode() {
	}

	public void addHiddenPlatform(String platform) {
		hiddenPlatforms.add(platform);
	}

	public void show(Context context) {
		final List<String> names = new ArrayList<String>();
		for (String name : PLATFORMS) {
			if (!hiddenPlatforms.contains(name)) {
				names.add(name);
			}
		}
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(context);
		textView.setText(text);
		content.addView(textView);
		Bitmap image = BitmapFactory.decodeFile(imagePath);
		if (image != null) {
			ImageView imageView = new ImageView(context);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(image);
			content.addView(imageView);
		}
		new AlertDialog.Builder(context).setTitle(title).setView(content)
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onComplete(new Platform(names.get(which)),
									0, new HashMap<String, Object>());
						}
					}
				}).show();
	}
}
