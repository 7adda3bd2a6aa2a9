/*
 * Background task that walks every entry of the zip file inZip. Directory entries become
 * directories, and file entries are copied under outDir. Files already present are skipped unless
 * overwrite is set. The result is the total of bytes written, or -1 when an exception stops the
 * extraction part way; files written before the failure stay on disk.
 */
package com.belnelia.photoweaver.model;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压zip的每一项到指定目录，overwrite为false时保留已有的文件
 * 结果为解压出的字节数，出错时为-1
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Long> {

	private String inZip;
	private String outDir;
	private boolean overwrite;

	public ZipExtractorTask(String inZip, String outDir, Context context, boolean overwrite) {
		this.inZip = inZip;
		this.outDir = outDir;
		this.overwrite = overwrite;
	}

	@Override
	protected Long doInBackground(Void... params) {
		long total = 0;
		try {
			ZipFile zip = new ZipFile(inZip);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved against outDir as they stand, including any
				// subdirectories they contain.
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				if (file.exists() && !overwrite) {
					continue;
				}
				// Parent directories are created here because a zip may list a file before its
				// directory entry, or without one.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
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
			}
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
			total = -1;
		}
		return total;
	}
}
