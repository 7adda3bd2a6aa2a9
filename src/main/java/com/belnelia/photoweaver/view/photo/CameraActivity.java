/*
 * Runs a camera capture screen on top of the singleton CameraInterface. onCreate opens the camera
 * on a background thread, choosing the front camera when the APP_IS_FIRST_MAKE preference is true
 * or missing, and the rear one otherwise. CameraInterface then calls cameraHasOpened. That method
 * starts the preview on the texture view, keeps the returned ratio in previewRate, and posts
 * message 1, which resizes the view on the main thread. After a picture is taken the shutter gives
 * way to reset and use buttons, and use hands the saved file to PhotoActivity through
 * MyApplication. onPause stops the camera and onResume reopens it.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.CameraInterface;
import com.belnelia.photoweaver.tool.Common;
import com.belnelia.photoweaver.view.CameraTextureView;
import com.belnelia.photoweaver.view.main.MyApplication;

public class CameraActivity extends Activity implements TextureView.SurfaceTextureListener, CameraInterface.CamOpenOverCallback{

    private ImageView cameraCancel = null;
    private ImageView cameraSwitch = null;
    private ImageView cameraShutter = null;
    private ImageView cameraPerview = null;
    private RelativeLayout footer = null;
    private CameraTextureView cameraView = null;
    private TextView cameraReset = null;
    private TextView cameraUse = null;
    
    private Context context = null;
    
    /**
     * Holds -1 until cameraHasOpened stores the ratio returned by doStartPreview. ajustCameraView
     * multiplies the screen width by it.
     */
    private float previewRate = -1f;  //设置预览的比例
    private Bitmap bitmap = null;  //摄像头的图片
    
    /**
     * Stays -1 until the first onPause sets it to 3. That keeps the first onResume, which follows
     * onCreate, from opening the camera a second time.
     */
    private int recoverCamera = -1;
    
    /**
     * Camera ids passed to doOpenCamera and compared with getCameraID().
     */
    public static final int CAMERA_REAR = 0;
    public static final int CAMERA_FRONT = 1;
    
    private Dialog loadingDialog = null;
    
    private Thread openThread;
    private CameraHandler handler;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        
       
        // initData must run before the open thread starts, because the thread reads context and
        // cameraHasOpened posts to handler.
        initData();
        
        initView();
        
        openThread = new Thread(){
            @Override
            public void run() {
                // A missing key counts as true, so without a stored false value the front camera
                // opens and the footer is made translucent below.
                SharedPreferences sharedPreferences = context.getSharedPreferences("photoweaver", MODE_PRIVATE);
                boolean isFirst = sharedPreferences.getBoolean("APP_IS_FIRST_MAKE", true);
                if(isFirst){
                    CameraInterface.getInstance().doOpenCamera(CameraActivity.this, CAMERA_FRONT);
                }else{
                    CameraInterface.getInstance().doOpenCamera(CameraActivity.this, CAMERA_REAR);
                }
                
            }
        };
        openThread.start();
        
        SharedPreferences sharedPreferences = context.getSharedPreferences("photoweaver", MODE_PRIVATE);
        boolean isFirst = sharedPreferences.getBoolean("APP_IS_FIRST_MAKE", true);
        
        if(isFirst){
            // Semi-transparent white: alpha 128 of 255 over full white.
            footer.setBackgroundColor(Color.argb(128, 255, 255, 255));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        // After any pause this reopens the rear camera, whichever camera was active before, and
        // resets the buttons to shutter-only.
        if(recoverCamera == 3){
            Thread openThread = new Thread(){
                @Override
                public void run() {
                    CameraInterface.getInstance().doOpenCamera(CameraActivity.this, CAMERA_REAR);
                }
            };
            openThread.start();
            
            cameraShutter.setVisibility(ImageView.VISIBLE);
            cameraReset.setVisibility(TextView.INVISIBLE);
            cameraUse.setVisibility(TextView.INVISIBLE);
            cameraUse.setClickable(true);
        }
        
    }
        
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera on every pause frees it for other apps; recoverCamera marks that
        // onResume must reopen it.
        CameraInterface.getInstance().doStopCamera();
        recoverCamera = 3;
    }

    //初始化数据
    private void initData(){
        context = this;
        
        handler = new CameraHandler();
        
        // Creates the dialog without a message; onResume only dismisses it if it is showing.
        loadingDialog = Common.createLoadingDialogWithoutMsg(context);
    }
    
    //初始化控件
    private void initView(){
        cameraCancel = (ImageView)findViewById(R.id.camera_cancel);
        cameraSwitch = (ImageView)findViewById(R.id.camera_switch);
        cameraShutter = (ImageView)findViewById(R.id.camera_shutter);
        cameraReset = (TextView)findViewById(R.id.camera_reset);
        cameraUse = (TextView)findViewById(R.id.camera_use);  //启用
        cameraView = (CameraTextureView)findViewById(R.id.camera_view); 
        
        footer = (RelativeLayout)findViewById(R.id.camera_footer);
        
        cameraSwitch.setClickable(true);
        cameraUse.setClickable(true);
        
        cameraShutter.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The shutter is disabled while doTakePicture is called and enabled again
                // afterwards. The switch stays disabled until reset is tapped, so the camera
                // cannot change while a shot is pending.
                v.setClickable(false);
                CameraInterface.getInstance().doTakePicture();
                ViewGroup.LayoutParams params = cameraView.getLayoutParams();
                int previewHeight = params.height;
                int previewWidth = params.width;
               
                cameraSwitch.setClickable(false);
                v.setClickable(true);
            }
        });
        cameraReset.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cameraShutter.setVisibility(ImageView.VISIBLE);
                cameraReset.setVisibility(TextView.INVISIBLE);
                cameraUse.setVisibility(TextView.INVISIBLE);
                // Restores the pre-capture state (shutter shown, reset and use hidden, switch
                // enabled) and resumes the preview through CameraInterface.
                cameraUse.setClickable(true);
                cameraSwitch.setClickable(true);
                CameraInterface.getInstance().cameraResume();
            }
        });
        cameraSwitch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The current camera is stopped before its id is checked. The opposite camera is
                // then opened here on the main thread, unlike the background open in onCreate.
                CameraInterface.getInstance().doStopCamera();
                if(CameraInterface.getInstance().getCameraID() == CAMERA_REAR){
                  CameraInterface.getInstance().doOpenCamera(CameraActivity.this, CAMERA_FRONT);
                  // The footer is translucent white for the front camera and takes the
                  // actionbar_color_2 resource for the rear one.
                  footer.setBackgroundColor(Color.argb(128, 255, 255, 255));
                  cameraShutter.setVisibility(ImageView.VISIBLE);
                  cameraReset.setVisibility(TextView.INVISIBLE);
                  cameraUse.setVisibility(TextView.INVISIBLE);
                  cameraUse.setClickable(true);
                }else{
                    CameraInterface.getInstance().doOpenCamera(CameraActivity.this, CAMERA_REAR);
                    footer.setBackgroundResource(R.color.actionbar_color_2);
                    cameraShutter.setVisibility(ImageView.VISIBLE);
                    cameraReset.setVisibility(TextView.INVISIBLE);
                    cameraUse.setVisibility(TextView.INVISIBLE);
                    cameraUse.setClickable(true);
                    
                }
            }
        });
        cameraUse.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // photoSave returns the saved file's name. It is stored in MyApplication with the
                // camera flag set before PhotoActivity starts, since no extras are put on the
                // intent.
                String fileName = CameraInterface.getInstance().photoSave();
                
                Intent intent = new Intent();
                MyApplication.getInstance().setCameraFlag(true);
                MyApplication.getInstance().setCameraFile(fileName);
                intent.setClass(CameraActivity.this, PhotoActivity.class);
                startActivity(intent);
                finish();
            }
        });
        cameraCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The camera is stopped before leaving so it is released even though this screen
                // finishes at once.
                CameraInterface.getInstance().doStopCamera();
                Intent intent = new Intent(CameraActivity.this, PhotoActivity.class); 
                startActivity(intent); 
                finish();
            }
        });
        
        
    }
    
    /**
     * Switches the footer to its post-capture state: shutter hidden, reset and use shown.
     */
    public void setPhotoPreview(Bitmap bitmap) {
      cameraShutter.setVisibility(ImageView.INVISIBLE);
      cameraReset.setVisibility(TextView.VISIBLE);
      cameraUse.setVisibility(TextView.VISIBLE);
    }

    public void ajustCameraView() {
        // previwRate是长宽的比例
        ViewGroup.LayoutParams cameraParam = cameraView.getLayoutParams();
        // Example: a 1080-pixel-wide screen and a previewRate of 1.5 give a view 1080 wide and
        // 1620 high.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        cameraParam.width = width;
        cameraParam.height = (int) (width * previewRate);
        cameraView.setLayoutParams(cameraParam);
    }

    private class CameraHandler extends Handler{
      
        @Override
        public void handleMessage(Message msg) {
            // Only code 1, sent by cameraHasOpened after the ratio is stored, is handled; it
            // resizes the preview view.
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                ajustCameraView();
                break;

            }
        }
    }
    @Override
    public void cameraHasOpened(){
      // Takes the texture from the custom view and starts the preview on it. previewRate is
      // assigned before the message is sent, so ajustCameraView never sees the initial -1.
      SurfaceTexture surface = cameraView._getSurfaceTexture();
      previewRate = CameraInterface.getInstance().doStartPreview(surface, context);
      Message msg = new Message();
      // Posting through handler moves the layout change onto the main thread, which created the
      // handler, whichever thread CameraInterface calls back on.
      msg.what = 1;
      handler.sendMessage(msg);
      
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        ViewGroup.LayoutParams cameraParam = cameraView.getLayoutParams();
        int screenWidth =getWindowManager().getDefaultDisplay().getWidth();
        cameraParam.width = width;
        int cameraHeight = (int) (width * previewRate);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView that the listener takes over releasing the
        // SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }

    // 系统物理键监听--返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // The camera is stopped before PhotoActivity starts, the same way as the cancel
            // button.
            CameraInterface.getInstance().doStopCamera();
            Intent intent = new Intent(CameraActivity.this, PhotoActivity.class); 
            startActivity(intent); 
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
