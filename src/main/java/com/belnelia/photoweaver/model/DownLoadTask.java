/*
 * Background task that fetches url through a URLConnection and copies the body into outDir,
 * creating the directory first. The file is named after the last segment of the URL. The result is
 * the number of bytes copied; if an exception is caught, it is the count reached so far, and 0 if
 * the failure came before any data.
 */
package com.belnelia.photoweaver.model;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载文件到指定目录，文件名取URL路径的最后一段
 * 结果为写入的字节数
 */
public class DownLoadTask extends AsyncTask<Void, Void, Long> {

	private String url;
	private String outDir;

	public DownLoadTask(String url, String outDir, Context context) {
		this.url = url;
		this.outDir = outDir;
	}

	@Override
	protected Long doInBackground(Void... params) {
		long total = 0;
		try {
			URL u = new URL(url);
			File dir = new File(outDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// u.getFile() includes any query string, so for .../a/b.zip?x=1 the file is named
			// b.zip?x=1.
			File file = new File(outDir, new File(u.getFile()).getName());
			URLConnection conn = u.openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
			}
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}
}
