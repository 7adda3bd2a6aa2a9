/*
 * Builds paths for the app's image folders, splits path strings into folder, name and extension,
 * saves downloaded images to local files, prunes old files, and runs image uploads on a shared
 * pool of worker threads. getImgDir, cleanImgDir and setNoMedia each pick their base by checking
 * whether external storage is mounted, falling back to the app's internal files directory.
 * Downloads use getPath to create the parent folder and cleanDir to prune it before writing.
 * Upload tasks run off the calling thread and report by sending a Message to a Handler subclass
 * whose onComplete callers override, so setOnCompleteHandler must be called before the task runs.
 */
package com.belnelia.photoweaver.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FileManager {
	/**
	 * Four threads shared by every upload started through uploadImg and uploadImgList; further
	 * tasks wait in the pool's queue until a thread is free.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(4);
	
	public static String getSDPath(Context context){ 
		// Stays null unless storage is mounted, and that null is what selects the internal files
		// directory below.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		if (sdDir != null) {
			return sdDir.toString();
		} else {
			return context.getFilesDir().getPath();
		}
	}
	/**
	 * 复制文件
	 * 
	 * @param s
	 *            源文件
	 * @param t
	 *            目标文件
	 */
	public static void CopyFile(String s, String t) {
		// transferTo copies from position 0 for in.size() bytes in one call, and FileOutputStream
		// creates or truncates the target. Any IOException is printed and swallowed, so callers
		// get no signal of failure.
		try {
			FileInputStream fi = new FileInputStream(new File(s));
			FileOutputStream fo = new FileOutputStream(new File(t));
			FileChannel in = fi.getChannel();// 得到对应的文件通道
			FileChannel out = fo.getChannel();// 得到对应的文件通道
			in.transferTo(0, in.size(), out);// 连接两个通道，并且从in通道读取，然后写入out通道
			fi.close();
			in.close();
			fo.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public static String getSysPicPath(Uri selectedImage,Context context){
		// Queries only the DATA column for the given Uri and returns the value from the first row.
		ContentResolver resolver = context.getContentResolver();
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(selectedImage, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		return path;
	}

	public static String getImgDir(String type,Context context){
		// The result always ends with "/": type "camera" on mounted storage gives <external
		// root>/photoweaver/img/camera/, and a null or empty type gives the img folder itself.
		// Missing folders are created, so callers can write into the result right away.
		String imgdir;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			imgdir= Environment.getExternalStorageDirectory()+"/"+"photoweaver"+"/img/";
		}else{
			imgdir=context.getFilesDir().getPath()+"/img/";
		}
		if(type!=null&&type.length()>0){
			imgdir+=type+"/";
		}
		File dirFile = new File(imgdir);
		if (!dirFile.exists()){
			dirFile.mkdirs();
		}
		return imgdir;
	}
	
	public static String getImgPath(String tmp_img,String type,Context context){
		// Joins the folder for type with the last segment of tmp_img. For example, "x/y/pic.jpg"
		// with type "camera" gives .../img/camera/pic.jpg. A null tmp_img returns null without
		// touching the disk.
		if(tmp_img == null){
			return null;
		}else{
			return getImgDir(type, context)+FileManager.getFileName(tmp_img);
		}
	}
	
	
	public static String getFilePath(String tmp_img,String type,Context context){
		// tmp_img only decides the null return. Otherwise the result is the bare folder from
		// getImgDir, with no file name appended.
		if(tmp_img == null){
			return null;
		}else{
			return getImgDir(type, context);
		}
	}

	
	/**
	 * 获得图片的线上地址
	 */
	public static String getImgUrl(String tmp_img,String type){
		// Strips the folder and extension with getOnlyName, then reads characters 0-4, 4-6 and 6-8
		// as year, month and day to build a dated remote path. For example, "abcdefghij.jpg" gives
		// abcd, ef, gh and the name abcdefghij. A name shorter than eight characters throws
		// StringIndexOutOfBoundsException.
		if(tmp_img == null){
			return null;
		}else{
			tmp_img= FileManager.getOnlyName(tmp_img);
			String year = tmp_img.substring(0,4);
			String month = tmp_img.substring(4,6);
			String day = tmp_img.substring(6,8);
			return "http://pics.example/picimg/"+type+"/"+year+"/"+month+"/"+day+"/"+tmp_img+".jpg";
		}
	}	
	
	/**
	 * 上传图片，使用POST提交到图片服务器上
	 */
	public static void uploadImg(Context context,String path, UploadImgTask.OnCompleteHandler onCompleteHandler){
		// Returns at once; the result arrives later through onCompleteHandler on the handler's own
		// thread.
		UploadImgTask task=new UploadImgTask(path, context);
		task.setOnCompleteHandler(onCompleteHandler);
		threadPool.execute(task);
	}
	/**
	 * 上传多张图片，使用POST提交到图片服务器上
	 */
	public static void uploadImgList(Context context,List<String> path, UploadImgListTask.OnCompleteHandler onCompleteHandler){
		UploadImgListTask task=new UploadImgListTask(path, context);
		task.setOnCompleteHandler(onCompleteHandler);
		threadPool.execute(task);
	}
	/**
	 * 从网络下载图片,如果强制重下或不存在，则下载
	 * @param filename 文件路径
	 * @param url 文件地址
	 * @param force 强制重下
	 * @return 状态
	 */
	public static String saveHttpImg(String filename,String url,boolean force){
		// Results: "Already Exists" when the file is present and force is false, with no network
		// call; "Success Recover" when an existing file was overwritten; "Success Download" for a
		// new file; "Http Image Not Exists" when no bitmap came back; "Error" for any exception.
		try{
			File dirFile = new File(getPath(filename));
			if (!dirFile.exists()){
				dirFile.mkdirs();
			}
			File file=new File(filename);
			boolean exists=file.exists();
			if(force||!exists){
	   			Bitmap bit= ImageGetFromHttp.downloadBitmap(url);
	   			if(bit!=null){
					// Entries under the target's folder, and its subfolders, older than 14 days go
					// before the new file is written, so the folder works as a rolling cache.
					FileManager.cleanDir(getPath(filename), 14);
					
					if (!file.exists())
						file.createNewFile();
	
					OutputStream outStream = new FileOutputStream(file);
					// The format comes from a substring match on the whole url, so "png" anywhere
					// in it selects PNG. Otherwise the bitmap is written as JPEG at quality 90.
					if(url.contains("png")){
						bit.compress(Bitmap.CompressFormat.PNG, 90, outStream);
					}else{
						bit.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
					}
					
					outStream.flush();
					outStream.close();
					// exists was read before writing, which is what tells an overwrite from a
					// first download.
					return exists?"Success Recover":"Success Download";
	   			}else{
	   				return "Http Image Not Exists";
	   			}
			}else{
				return "Already Exists";
			}
		}catch(Exception e){
			e.printStackTrace();
			return "Error";
		}
	}
	/**
	 * 从网络下载文件,如果强制重下或不存在，则下载
	 * @param filename 文件路径
	 * @param url 文件地址
	 * @param force 强制重下
	 * @return 状态
	 */
	public static String saveHttpFile(String filename,String url,boolean force){
		// Uses the same steps and result strings as saveHttpImg. The body is decoded as a bitmap
		// and re-encoded, not copied byte for byte.
		try{
			File dirFile = new File(getPath(filename));
			if (!dirFile.exists()){
				dirFile.mkdirs();
			}
			File file=new File(filename);
			boolean exists=file.exists();
			if(force||!exists){
   				Bitmap bit= ImageGetFromHttp.downloadBitmap(url);
				if(bit!=null){
					FileManager.cleanDir(getPath(filename), 14);
					
					if (!file.exists())
						file.createNewFile();
	
					OutputStream outStream = new FileOutputStream(file);
					if(url.contains("png")){
						bit.compress(Bitmap.CompressFormat.PNG, 90, outStream);
					}else{
						bit.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
					}
					
					outStream.flush();
					outStream.close();
					return exists?"Success Recover":"Success Download";
	   			}else{
	   				return "Http Image Not Exists";
	   			}
			}else{
				return "Already Exists";
			}
		}catch(Exception e){
			e.printStackTrace();
			return "Error";
		}
	}

	/**
	 * 清除指定文件夹中指定天前的文件
	 * 
	 * @param dir_path 指定文件夹路径
	 * @param day 天数
	 */
	public static void cleanDir(String dir_path,int day) {
		// Deletes entries whose lastModified is older than day days. It recurses into each
		// subfolder before testing that folder itself. Nothing happens unless external storage is
		// mounted, even for an internal path. A missing folder or a null listing returns quietly.
		long lastDay;
		File dir = new File(dir_path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if(files!=null){
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The 24L keeps the product in long: day 14 gives 14*24*3600*1000 =
					// 1,209,600,000 ms before now. In int arithmetic this would overflow once day
					// reaches 25.
					lastDay = System.currentTimeMillis() - day * 24L * 3600
							* 1000;
					for (int i = 0; i < files.length; i++) {
						if(files[i].isDirectory()){
							cleanDir(files[i].getAbsolutePath(),day);
						}
						// A folder reaches this test after its recursion. File.delete only removes
						// empty folders, so a folder stays while anything newer remains inside it.
						if (files[i].lastModified() < lastDay) {
							files[i].delete();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * 清除存放图片的文件夹
	 * */
	public static void cleanImgDir(Context context) {
		String imgdir;
		// Unlike getImgDir there is no trailing slash here, so the two targets below resolve to
		// the img and camera folders inside the img base, each pruned of entries older than 7
		// days.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			imgdir= Environment.getExternalStorageDirectory()+"/"+"photoweaver"+"/img";
		}else{
			imgdir=context.getFilesDir().getPath()+"/img";
		}
		cleanDir(imgdir + "/img", 7);
		cleanDir(imgdir + "/camera", 7);
	}
	

	/**
	 * 清除指定文件夹中的文件
	 * 
	 * */
	public static void clearDir(String path) {
		// Deletes only the direct children of the folder. A subfolder that still holds files
		// stays, since File.delete skips non-empty folders. A missing path or a non-folder is a
		// no-op.
		File dir = new File(path);
		if(dir.exists() && dir.isDirectory()){
			File[] files = dir.listFiles();
			if(files != null){
				int size=files.length;
				for(int i=0;i<size;i++){
					files[i].delete();
				}
			}
		}
	}
	
	
	/**
	 * 删除文件,dirPath指定文件名
	 * 
	 * @param dirPath
	 */

	public static void rmFile(String dirPath) {
		File file = new File(dirPath);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * 通过拆分文件路径来确定文件夹
	 * 
	 * @param filename
	 * @return
	 */

	public static String getPath(String filename){
		// Cuts at whichever of the last "/" or "\" comes later and drops the separator, so
		// "a/b/c.jpg" gives "a/b". With neither separator, substring(0, -1) throws; saveHttpImg
		// catches that and returns "Error".
		int pos1 = filename.lastIndexOf("/");
		int pos2 = filename.lastIndexOf("\\");
		filename = filename.substring(0, (pos1>pos2)?pos1:pos2);
		return filename;
	}
	
	/**
	 * 通过拆分文件路径来确定文件名
	 * 
	 * @param filename
	 * @return
	 */

	public static String getFileName(String filename){
		// Returns the text after the later separator, so "a/b/c.jpg" gives "c.jpg". A string with
		// no separator comes back whole.
		int pos1 = filename.lastIndexOf("/");
		int pos2 = filename.lastIndexOf("\\");
		int pos = (pos1>pos2)?pos1:pos2;
		if(pos>0){
			filename = filename.substring(pos+1);
		}
		return filename;
	}


	/**
	 * 拆分文件路径来确定文件名，不带扩展名
	 * 
	 * @param filename
	 * @return
	 */

	public static String getOnlyName(String filename){
		// pos is the later separator, and pos1 is then reused for the last dot. Traces:
		// "a/b/c.jpg" gives "c"; "c.jpg" gives "c" because pos is -1; "a.b/c" and "a/c" give "c"
		// because the dot is before the separator or absent; a string with neither comes back
		// unchanged.
		int pos1 = filename.lastIndexOf("/");
		int pos2 = filename.lastIndexOf("\\");
		int pos = (pos1>pos2)?pos1:pos2;
		pos1 = filename.lastIndexOf(".");
		if(pos1<pos){
			filename = filename.substring(pos+1);
		}else if(pos!=-1||pos1!=-1){
			filename = filename.substring(pos+1,pos1);
		}
		return filename;
	}	

	/**
	 * 通过文件路径来确定扩展名
	 * 
	 * @param filename
	 * @return
	 */

	public static String getExtention(String filename){
		// Takes the text after the last dot when that dot lies at or after both separators, so
		// "a/b/c.jpg" gives "jpg" and "a.b/c" gives "".
		int pos1 = filename.lastIndexOf("/");
		int pos2 = filename.lastIndexOf("\\");
		int pos = filename.lastIndexOf(".");
		if(pos>=pos1&&pos>=pos2){
			filename = filename.substring(pos+1);
		}else{
			filename ="";
		}
		return filename;
	}
	
	/**
	 * 给创建一个目录，并创建.nomedia文件，使不会在图库中显示
	 * 
	 * @param context
	 * @param path 路径
	 */

	public static void setNoMedia(Context context,String path){
		String nomedia;
		// On mounted storage the marker goes in photoweaver/img/<path>/. Otherwise it goes
		// straight into the files directory and path is unused. A .nomedia entry makes the media
		// scanner skip its folder.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			nomedia = Environment.getExternalStorageDirectory()+"/"+"photoweaver"+"/img/" + path + "/.nomedia";
		}else{
			nomedia =context.getFilesDir().getPath()+"/.nomedia";
		}
		File file = new File(nomedia);
		if(!file.exists()){
			try {
				file.mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}	

	
	/**
	 * 上传多张图片
	 * @param context 上下文
	 * @param path 图片路径列表
	 */
	public static class UploadImgListTask implements Runnable {
		/**
		 * These are the Message.what codes read by OnCompleteHandler, where any code other than
		 * UPLOAD_SUCCESS counts as failure.
		 */
		private static final int UPLOAD_SUCCESS=289;
		private static final int UPLOAD_ERROR=290;
		private List<String> path;
		private Context context;
		private String url = "http://pics.example/picapi/image.php";
		private OnCompleteHandler onCompleteHandler;
		public UploadImgListTask(List<String> path,Context context) {
			this.path = path;
			this.context = context;
		}
		public void setOnCompleteHandler(OnCompleteHandler handler){
			onCompleteHandler=handler;
		}
		@Override
		public void run() {
			// Each path's raw bytes are written as the request body. The whole response is then
			// read and parsed as JSON, and a map records its success flag and tmp_img. After all
			// paths, one message carries the full list. An exception stops the loop and is
			// printed, and no completion message follows it.
			List<Map<String,String>> file = new ArrayList<Map<String,String>>();
			try {
				if(!ConnStatus.getStatus(context)){
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(UPLOAD_ERROR,"网络不好，请重新再试"));
				}
				String boundary="--------7db15a14291cce";
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();  
				con.setDoInput(true);   
				con.setDoOutput(true);   
				con.setUseCaches(false);   
				con.setRequestMethod("POST");  
				con.setRequestProperty("Connection", "Keep-Alive");   
				con.setRequestProperty("Charset", "UTF-8");   
				con.setRequestProperty("enctype", "multipart/form-data;boundary="+boundary);  
				for(int i=0;i<path.size();i++){
					DataOutputStream ds = new DataOutputStream(con.getOutputStream());   
					FileInputStream fStream = new FileInputStream(path.get(i)); 
	
					int bufferSize = 1024;    
					byte[] buffer = new byte[bufferSize];  
					int length = -1;   
					while((length = fStream.read(buffer)) != -1){     
						ds.write(buffer, 0, length);   
					}    
					fStream.close();     
					ds.flush();   
					InputStream is = con.getInputStream();   
					int ch;   
					StringBuilder b = new StringBuilder();    
					while( ( ch = is.read() ) != -1 ){     
						// Each byte becomes one char, so the JSON text is built without charset
						// decoding.
						b.append( (char)ch );   
					}    
					ds.close();   
					JSONObject json=new JSONObject(b.toString());
					Map<String,String> map = new HashMap<String, String>();
					// "0" marks success and "1" marks failure; the failure count below relies on
					// "1".
					if(json.optBoolean("success")){
						map.put("success", "0");
					}else{
						map.put("success", "1");
					}
					map.put("file",json.optString("tmp_img"));
					file.add(map);
				}
				// Three uploads flagged true, false, true give one failure, so UPLOAD_ERROR is
				// sent carrying all three maps.
				int failures=0;
				for(int j=0;j<file.size();j++){
					if(file.get(j).get("success").equals("1")){
						failures++;
					}
				}
				if(failures==0){
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(UPLOAD_SUCCESS,file));
				}else{
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(UPLOAD_ERROR,file));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
	
		}
		/**
		 * handleMessage runs on the Looper this Handler was created with, stores the flag and the
		 * list, then calls onComplete, which subclasses override to read those fields.
		 */
		public static class OnCompleteHandler extends Handler {
			protected boolean success;
			protected List<Map<String,String>> fileMap;
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==UPLOAD_SUCCESS){
					this.success=true;
				}else{
					this.success=false;
				}
				this.fileMap = (List<Map<String,String>>) msg.obj;
				onComplete();
			}
			public void onComplete(){
				
			}
		}
	}
	/**
	 * 上传一张图片，使用POST提交到图片服务器上
	 * @param context 上下文
	 * @param path 本地图片路径
	 */
	public static class UploadImgTask implements Runnable {
		private static final int UPLOAD_SUCCESS=289;
		private static final int UPLOAD_ERROR=290;
		
		private String path;
	
		private Context context;
		private String url ="http://api.example/shareimg/share";
		private OnCompleteHandler onCompleteHandler;
		public UploadImgTask(String path,Context context) {
			this.path = path;
			this.context = context;
		}
		public void setOnCompleteHandler(OnCompleteHandler handler){
			onCompleteHandler=handler;
		}
		@Override
		public void run() {
			// Single-file form of the list upload. The response's "url" string, empty when absent,
			// goes out as msg.obj with UPLOAD_SUCCESS when "success" is true and UPLOAD_ERROR
			// otherwise.
			try {
				if(!ConnStatus.getStatus(context)){
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(UPLOAD_ERROR,"网络不好，请重新再试"));
				}
				String boundary="--------7db15a14291cce";
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();  
				con.setDoInput(true);   
				con.setDoOutput(true);   
				con.setUseCaches(false);   
				con.setRequestMethod("POST");  
				con.setRequestProperty("Connection", "Keep-Alive");   
				con.setRequestProperty("Charset", "UTF-8");   
				con.setRequestProperty("enctype", "multipart/form-data;boundary="+boundary);  
				
				DataOutputStream ds = new DataOutputStream(con.getOutputStream());   
				FileInputStream fStream = new FileInputStream(path); 

				int bufferSize = 1024;    
				byte[] buffer = new byte[bufferSize];  
				int length = -1;   
				while((length = fStream.read(buffer)) != -1){     
					ds.write(buffer, 0, length);   
				}    
				fStream.close();     
				ds.flush();   
				InputStream is = con.getInputStream();   
				int ch;   
				StringBuilder b = new StringBuilder();    
				while( ( ch = is.read() ) != -1 ){     
					b.append( (char)ch );   
				}    
				ds.close();   
				JSONObject json=new JSONObject(b.toString());
					
				boolean success = json.optBoolean("success");
				String file = json.optString("url");

				if(success){
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(UPLOAD_SUCCESS,file));
				}else{
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(UPLOAD_ERROR,file));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
	
		}
		
		/**
		 * Stores the success flag and the url string from the message, then calls onComplete,
		 * which subclasses override to read them.
		 */
		public static class OnCompleteHandler extends Handler {
			protected boolean success;
			protected String file;
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==UPLOAD_SUCCESS){
					this.success=true;
				}else{
					this.success=false;
				}
				this.file = (String) msg.obj;
				onComplete();
			}
			public void onComplete(){
				
			}
		}
	}
}
