package com.belnelia.photoweaver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belnelia.photoweaver.tool.Common;
import com.belnelia.photoweaver.tool.MyImageViewTask;

import java.io.File;

/**
 * An ImageView for pictures kept as local files: it shows the file, or downloads it first when it
 * is missing, and cuts bitmaps to a shape for round buttons.
 */
public class MyImageView extends ImageView {

	private String url = null;	// last picture asked for; a download finishing for an older one is dropped

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMyImage(String filePath, String url) {
		setMyImage(null, filePath, url, null, Common.GetImgOptions());
	}

	/**
	 * Shows preFilePath, or downloads resourceUrl into it and shows it when done. List cells are
	 * reused, so the picture is set only if this view still wants that url. Every caller passes
	 * null for apkName and defaultImgPath.
	 */
	public void setMyImage(String apkName, String preFilePath, String resourceUrl, String defaultImgPath, BitmapFactory.Options option) {
		this.url = resourceUrl;
		if (new File(preFilePath).exists()) {
			setImageBitmap(BitmapFactory.decodeFile(preFilePath, option));
		} else if (resourceUrl != null) {
			MyImageViewTask task = new MyImageViewTask(resourceUrl, preFilePath, option, getContext());
			task.setOnCompleteHandler(new MyImageViewTask.OnCompleteHandler(resourceUrl) {
				@Override
				public void onComplete(Bitmap bit) {
					if (hurl.equals(MyImageView.this.url))
						setImageBitmap(bit);
				}
			});
			new Thread(task).start();
		}
	}

	/**
	 * Shape 2, the only one used (the filter buttons), is the largest circle centred on src; other
	 * shapes return src as it is.
	 */
	public Bitmap shapeBitmap(Bitmap src, int shape) {
		if (shape != 2)
			return src;
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, paint);
		return output;
	}
}
