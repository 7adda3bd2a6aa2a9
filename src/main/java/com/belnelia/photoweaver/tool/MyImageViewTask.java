/*
 * Makes sure an image file exists at path, downloading it if needed, then decodes it on the worker
 * thread and sends the Bitmap to an OnCompleteHandler whose onComplete callers override. Nothing
 * runs when ConnStatus reports no connection, even for a cached file. Only "Success Download" and
 * "Already Exists" lead to decoding; any other result sends no message.
 */
package com.belnelia.photoweaver.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;

public class MyImageViewTask implements Runnable{
	public Options options;
	public String path;
	public String url;
	public Context context;
	public int position;
	private OnCompleteHandler onCompleteHandler;

	public MyImageViewTask(String url,String path,Options options,Context context){
		this.url=url;
		this.path=path;
		this.options=options;
		this.context=context;
		this.position=position;
	}
	
	public void setOnCompleteHandler(OnCompleteHandler handler){
		onCompleteHandler=handler;
	}
	@Override
	public void run() {
		if(ConnStatus.getStatus(context)){
			// With force false, a file already at path is reused without a network fetch.
			String res = FileManager.saveHttpImg(path, url,false);
			if(res.equals("Success Download")||res.equals("Already Exists")){
				try{
					FileInputStream fis =  new FileInputStream(path);
					Bitmap bit;
					try{
						if(this.options==null){
							bit= BitmapFactory.decodeStream(fis);
						}else{
							bit= BitmapFactory.decodeStream(fis, null, this.options);
						}
					}finally{
						fis.close();
					}
					this.onCompleteHandler.sendMessage(this.onCompleteHandler.obtainMessage(290, bit));
				}catch(Exception e){}
			}
		}
	}
	public static class OnCompleteHandler extends Handler {
		public String hurl;
		public OnCompleteHandler(String url){
			this.hurl=url;
		}
		public OnCompleteHandler(){
		}
		@Override
		public void handleMessage(Message msg) {
			Bitmap bit=(Bitmap)msg.obj;
			onComplete(bit);
		}
		public void onComplete(Bitmap bit){
			
		}
	}
}
