/*
 * Decodes an image file to a Bitmap on a worker thread and posts it to an ImageView through a
 * Handler, for recycled cells. The caller must set the view's tag to an Integer position, and the
 * image is applied only while that tag still matches, so a reused view gets no stale image.
 */
package com.belnelia.photoweaver.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.widget.ImageView;

import java.io.FileInputStream;

public class MultiImageAsynTask implements Runnable{
	public Options options;
	public Handler handler;
	public ImageView view;
	public int position;
	public Context context;
	public String path;
	public MultiImageAsynTask(Context context,String path,ImageView view,Handler handler,int position,Options options){
		this.view = view;
		this.handler = handler;
		this.position=position;
		this.path=path;
		this.options=options;
		this.context=context;
		
	}
	@Override
	public void run() {
		try{
			FileInputStream fis =  new FileInputStream(path);
			Bitmap bit;
			try{
				// Null options decode at full size; otherwise the caller's Options control
				// decoding.
				if(this.options==null){
					bit= BitmapFactory.decodeStream(fis);
				}else{
					bit= BitmapFactory.decodeStream(fis, null, this.options);
				}
			}finally{
				fis.close();
			}
			setImageBitmap(this.view, bit, this.handler, this.position);
		}catch(Exception e){}
	}
	
	private void setImageBitmap(final ImageView view,final Bitmap bit,Handler handler,int position){
		// 只有当view仍对应该位置时才设置图片
		int viewPosition=(Integer)view.getTag();
		if(viewPosition==position){
			handler.post(new Runnable(){  
			     public void run() {  
			    	 view.setImageBitmap(bit);
			     }  
			 });   
		}
	}

}
