/*
 * Shows the merged picture from the editing screen, lets the user apply one of ten filters or go
 * back to the unfiltered picture, and saves or shares whatever is on screen. initData copies the
 * merged bitmap out of MyApplication into saveResult and derives alphaMask from its alpha channel.
 * Each filter method reads saveResult and alphaMask, composites a new bitmap of the same size with
 * Canvas blend modes, and hands it to photoSample along with the centring matrix from ajustBitmap.
 * All three save paths read photoSample.getBitmap(), so they store the filtered image; saveToMine
 * also stores each layer and its matrix from MyApplication in MyDB. Sharing writes a PNG and
 * uploads it on a worker thread, and SASHandler passes the server's JSON reply back to OnekeyShare
 * on the UI thread.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.baoyz.actionsheet.ActionSheet;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.tool.Common;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.tool.NetworkTool;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Activity for the last step: previewing filters, saving and sharing. Every filter runs
 * synchronously on the UI thread inside a click handler.
 */
public class SaveAndShareActivity extends FragmentActivity {

	private ImageView returnMain = null;				//返回按钮
	private ImageView backEdit = null;					//返回编辑
	private ImageView saveAndShare = null;				//保存并分享

	/**
	 * Only ever set to an empty Mat, in getAlphaMask.
	 */
	private Mat cvImage = null;							// mat文件
	/**
	 * ARGB mask built by grayToAlpha from saveResult's alpha channel. removeAlpha and removeAlpha2
	 * draw it as an eraser at (0,0), so it has saveResult's size.
	 */
	private Bitmap alphaMask = null;					// 透明遮罩图片  过渡图片

	private MyLayerView photoSample = null;             //主显图像
	private RelativeLayout photoMain = null;			//主图像部分

    //透明蒙版等临时过渡图片
	private Bitmap maskBitmap = null;
	/**
	 * Scratch bitmaps that removeAlpha and removeAlpha2 overwrite on each call. Their contents
	 * never outlive a single filter call.
	 */
	private Bitmap tempBitmap = null;
	private Bitmap tempBitmap2 = null;
	private Bitmap filterBitmap = null;

	/**
	 * 滤镜样式部分
	 */
	private MyImageView originButton = null;		//原图
	private MyImageView bookTowerButton = null;
	private MyImageView coolSummerButton = null;
	private MyImageView timeBridgeButton = null;
	private MyImageView memoriesButton = null;
	private MyImageView thoseTimeThoseThingButton = null;
	private MyImageView timeTraverButton = null;
	private MyImageView seaAdvantrueButton = null;
	private MyImageView hope_brightButton = null;
	private MyImageView dreamDuskButton = null;
	private MyImageView fogFlowerButton = null;

	/**
	 * 滤镜按钮下面的字
	 */
	private TextView originText = null;
	private TextView bookTowerText = null;
	private TextView coolSummerText = null;
	private TextView timeBridgeText = null;
	private TextView memoriesText = null;
	private TextView thoseTimeThoseThingText = null;
	private TextView timeTraverText = null;
	private TextView seaAdvantrueText = null;
	private TextView hope_brightText = null;
	private TextView dreamDuskText = null;
	private TextView fogFlowerText = null;
    /**
     * 第一次的提示教程
     */
    private RelativeLayout lessonFinal = null;
    private ImageView lessonFinishButton = null;

	/**
	 * 这部分为了解决图片居中对齐set了一个matrix
	 */
	private int height = -1;
	private RelativeLayout.LayoutParams relativeLayout = null;

	private Context context = null;						//上下文

	/**
	 * This activity's own copy of the merged picture. Every filter starts from it and leaves it
	 * unchanged, so switching filters never stacks one effect on another.
	 */
	private Bitmap saveResult = null;					//更换背景之后的透明图段图

	private ActionSheet.Builder   builder = null;      //分享弹出框

	private MyApplication myApplication = null;			//应用的全局  用来做各个活动的管理
	private Dialog waitDialog;		        			//等待对话框
	private MyDB myDB = null;		    				//SQL

	/**
	 * Created in initData on the UI thread, so its messages are handled on the UI thread even when
	 * UploadImageThread sends them.
	 */
	private SASHandler sASHandler = null;
	/**
	 * Path of the PNG that shareInNetwork wrote. share() reads it when the upload reply arrives.
	 */
	private String path = null;

	/**
	 * Mirrors the "APP_IS_FIRST_MAKE" preference. The lesson finish button sets that preference to
	 * false.
	 */
	private boolean isFirst = true;
	private boolean hintFirst = true;
	private SharedPreferences preferences = null;

	/**
	 * Loads the picture and views, then shows the one-time lesson overlay when it applies.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_and_share);
		// Must run before initView, which reads saveResult, and before ajustBitmap, which needs
		// the height extra that initData reads.
		initData();
		initView();

		//设置提示
		preferences = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
		isFirst = preferences.getBoolean("APP_IS_FIRST_MAKE", true);
		//如果是第一次弹出提示
		int intentFlag = this.getIntent().getExtras().getInt("intent_flag",0);
		// The overlay appears only when both hold, for example on the first visit (preference
		// still true) when the caller passed intent_flag 1. A missing extra defaults to 0, so no
		// overlay.
		if(isFirst && intentFlag == 1){
			lesson_11();
		}
		// Read here but not read again anywhere in this class.
		hintFirst = preferences.getBoolean("APP_IS_FIRST_SAVE",true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_and_share, menu);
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

	/**
	 * 初始化各个成员变量 构造类
	 */
	private void initData() {
		// Builds the non-view state in order: saveResult, the upload handler, the masks, the
		// loading dialog and the database helper.
		context = this;
		myApplication = MyApplication.getInstance();
		builder = ActionSheet.createBuilder(context, getSupportFragmentManager());

		// The copy gives this activity a mutable ARGB_8888 bitmap that it owns, separate from the
		// one held by MyApplication.
		if(!myApplication.isSaveResultNone()){

			//从全局变量中获得经过处理的saveResult.
			saveResult = Bitmap.createBitmap(myApplication.getSaveResult()).copy(Bitmap.Config.ARGB_8888, true);
		}else{
			// finish() does not stop onCreate. The rest of this method and initView still run with
			// saveResult null, and the null checks below skip the mask and the preview.
			finish();
			Toast.makeText(context, "图层合并失败", Toast.LENGTH_SHORT).show();
		}
		//获取图片显示区域的高度  用于使图居中对齐
		height = this.getIntent().getExtras().getInt("photo_height");

		//handler  用来做分享的时候上传服务器用的
		sASHandler = new SASHandler();
		//获得透明蒙版
		if(saveResult != null){
			// getAlphaMask fills maskBitmap, which grayToAlpha reads on the next line, so these
			// two calls must stay in this order.
			getAlphaMask();
			grayToAlpha(maskBitmap);
		}
		//构造一个载入条
		waitDialog = Common.createLoadingDialogWithoutMsg(context);
		// MyDB's lock and db are used only by saveToMine.
		myDB = MyDB.getInstance(context);
	}

	/**
	 * 初始化各个View 各个监听事件  显示图片
	 */
	private void initView() {
		//获取主要元素
		returnMain = (ImageView) findViewById(R.id.save_return_main);
		// Each filter button shows its preview drawable, passed through shapeBitmap with argument
		// 2.
		backEdit = (ImageView) findViewById(R.id.save_back_edit);
		saveAndShare = (ImageView) findViewById(R.id.save_save_share);
		photoMain = (RelativeLayout) findViewById(R.id.save_main);
		photoSample = (MyLayerView) findViewById(R.id.save_sample);
        lessonFinal = (RelativeLayout) findViewById(R.id.lesson_final);
        lessonFinishButton = (ImageView) findViewById(R.id.lesson_finish_button);

		/**
		* 原图按钮
		 */
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.origin_photo);
		originButton = (MyImageView) findViewById(R.id.origin_image);
		originButton.setImageBitmap(originButton.shapeBitmap(bmp, 2));
		/**
		 * 书卷塔楼
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.book_tower);
		bookTowerButton = (MyImageView) findViewById(R.id.book_tower_button);
		bookTowerButton.setImageBitmap(bookTowerButton.shapeBitmap(bmp, 2));
		/**
		 * 似水酷夏
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cool_summer);
		coolSummerButton = (MyImageView) findViewById(R.id.cool_summer_button);
		coolSummerButton.setImageBitmap(coolSummerButton.shapeBitmap(bmp, 2));
		/**
		 * 时间铁桥
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.time_bridge);
		timeBridgeButton = (MyImageView) findViewById(R.id.time_bridge_button);
		timeBridgeButton.setImageBitmap(timeBridgeButton.shapeBitmap(bmp, 2));
		/**
		 * 如烟往事
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.memories);
		memoriesButton = (MyImageView) findViewById(R.id.memories_button);
		memoriesButton.setImageBitmap(memoriesButton.shapeBitmap(bmp, 2));
		/**
		 * 那些时间/那些往事
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.thoes_time_those_thing);
		thoseTimeThoseThingButton = (MyImageView) findViewById(R.id.thoes_time_those_thing_button);
		thoseTimeThoseThingButton.setImageBitmap(thoseTimeThoseThingButton.shapeBitmap(bmp, 2));
		/**
		 * 时光旅行
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.time_traver);
		timeTraverButton = (MyImageView) findViewById(R.id.time_traver_button);
		timeTraverButton.setImageBitmap(timeTraverButton.shapeBitmap(bmp, 2));
		/**
		 * 航海冒险
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sea_advanture);
		seaAdvantrueButton = (MyImageView) findViewById(R.id.sea_advantrue_button);
		seaAdvantrueButton.setImageBitmap(seaAdvantrueButton.shapeBitmap(bmp, 2));
		/**
		 * 希望旭日
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hope_bright);
		hope_brightButton = (MyImageView) findViewById(R.id.hope_bright_button);
		hope_brightButton.setImageBitmap(hope_brightButton.shapeBitmap(bmp, 2));
		/**
		 * 梦境暮色
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.dream_dusk);
		dreamDuskButton = (MyImageView) findViewById(R.id.dream_dusk_button);
		dreamDuskButton.setImageBitmap(dreamDuskButton.shapeBitmap(bmp, 2));
		/**
		 * 雾里寻花
		 */
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fog_flower);
		fogFlowerButton = (MyImageView) findViewById(R.id.fog_flower_button);
		fogFlowerButton.setImageBitmap(fogFlowerButton.shapeBitmap(bmp, 2));

		/**
		 * 图片下方的文字
		 */
		originText = (TextView) findViewById(R.id.origin_image_text);
		// At start the unfiltered picture is selected, so its label gets the same highlight colour
		// that setTextActive uses.
		originText.setTextColor(Color.rgb(184, 95, 150));
		bookTowerText = (TextView) findViewById(R.id.book_tower_text);
		coolSummerText = (TextView) findViewById(R.id.cool_summer_text);
		timeBridgeText = (TextView) findViewById(R.id.time_bridge_text);
		memoriesText = (TextView) findViewById(R.id.memories_text);
		thoseTimeThoseThingText = (TextView) findViewById(R.id.thoes_time_those_thing_text);
		timeTraverText = (TextView) findViewById(R.id.time_traver_text);
		seaAdvantrueText = (TextView) findViewById(R.id.sea_advantrue_text);
		hope_brightText = (TextView) findViewById(R.id.hope_bright_text);
		dreamDuskText = (TextView) findViewById(R.id.dream_dusk_text);
		fogFlowerText = (TextView) findViewById(R.id.fog_flower_text);

		/**
		 * 设置主图像
		 */
		if(saveResult != null){

			// The matrix from ajustBitmap stays valid for every filter result, because each result
			// has saveResult's width and height.
			photoSample.setImageBitmap(saveResult);
			photoSample.imageChange(ajustBitmap());
		}




        // Closes the lesson overlay. It turns the filter buttons back on (lesson_11 turns them
        // off) and stores the flag so later visits skip the overlay.
        lessonFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeFilter();
                lessonFinal.setVisibility(View.INVISIBLE);
                SharedPreferences preferences = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("APP_IS_FIRST_MAKE",false).apply();
            }
        });

		/**
		 * 点击切换滤镜
		 */
		originButton.setOnClickListener(filterOnClickListener);
		// One shared listener serves all eleven buttons. It tells them apart by view id.
		bookTowerButton.setOnClickListener(filterOnClickListener);
		coolSummerButton.setOnClickListener(filterOnClickListener);
		timeBridgeButton.setOnClickListener(filterOnClickListener);
		memoriesButton.setOnClickListener(filterOnClickListener);
		thoseTimeThoseThingButton.setOnClickListener(filterOnClickListener);
		timeTraverButton.setOnClickListener(filterOnClickListener);
		seaAdvantrueButton.setOnClickListener(filterOnClickListener);
		hope_brightButton.setOnClickListener(filterOnClickListener);
		dreamDuskButton.setOnClickListener(filterOnClickListener);
		fogFlowerButton.setOnClickListener(filterOnClickListener);

		/**
		 * 返回主界面
		 */
		returnMain.setOnClickListener(new View.OnClickListener() {
			// Asks before discarding. "退出" closes every activity that MyApplication tracks, then
			// this one.
			@Override
			public void onClick(View v) {
				//放弃编辑
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("是否放弃当前操作图片？");
				builder.setPositiveButton("退出",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						MyApplication.getInstance().finishAllActivity();
						finish();
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		/**
		 * 返回编辑
		 */
		backEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回编辑
                Intent intent = new Intent(SaveAndShareActivity.this, PhotoActivity.class);
                // The value 99 for "return_flag" is how PhotoActivity learns it was opened from
                // here.
                intent.putExtra("return_flag", 99);
                startActivity(intent);
                // Frees the global merged bitmap before the activities are cleared. This
                // activity's saveResult is a separate copy and is not affected.
                MyApplication.getInstance().recycleSaveResult();
                MyApplication.getInstance().cleanALLActivity();
                finish();
			}
		});

		/**
		 * 保存并分享
		 */
		saveAndShare.setOnClickListener(new View.OnClickListener() {
			// Opens an action sheet with three choices, whose indexes 0, 1 and 2 map to the cases
			// below.
			@Override
			public void onClick(View v) {
				// The theme is set before the sheet is built on every click, so the sheet is
				// styled with it.
				setTheme(R.style.ActionSheetStyleIOS7);
				builder.setCancelButtonTitle("取消")
						.setOtherButtonTitles("保存到我的", "保存到相册", "分享到网络")
						.setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {
							@Override
							public void onOtherButtonClick(ActionSheet actionSheet, int index) {

								// Any other index does nothing. Cancelling calls onDismiss, which
								// is empty.
								switch (index) {
									case 0:
										//保存到我的
										saveToMine();
										break;
									case 1:
										//保存到相册
										saveToAlbum();
										break;
									case 2:
										//分享到网络
										shareInNetwork();
										break;
								}
							}

							@Override
							public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

							}
						}).show();
			}
		});

	}

	//禁用滤镜
	private void forbidFilter() {
		// Disables every filter button. lesson_11 calls this while the overlay is visible.
		originButton.setClickable(false);
		bookTowerButton.setClickable(false);
        coolSummerButton.setClickable(false);
        timeBridgeButton.setClickable(false);
        memoriesButton.setClickable(false);
        thoseTimeThoseThingButton.setClickable(false);
        timeTraverButton.setClickable(false);
        seaAdvantrueButton.setClickable(false);
        hope_brightButton.setClickable(false);
        dreamDuskButton.setClickable(false);
        fogFlowerButton.setClickable(false);
	}

	//激活滤镜按钮
	private void activeFilter() {
		// Enables every filter button. The lesson finish button calls this.
		originButton.setClickable(true);
        bookTowerButton.setClickable(true);
        coolSummerButton.setClickable(true);
        timeBridgeButton.setClickable(true);
        memoriesButton.setClickable(true);
        thoseTimeThoseThingButton.setClickable(true);
        timeTraverButton.setClickable(true);
        seaAdvantrueButton.setClickable(true);
        hope_brightButton.setClickable(true);
        dreamDuskButton.setClickable(true);
        fogFlowerButton.setClickable(true);
	}

	//滤镜按钮下的字体
	private void setTextActive(int num){
		// The array order matches the indexes passed by filterOnClickListener: 0 is the unfiltered
		// picture and 10 is fog flower.
		TextView[] textViewGroup =
				{originText,bookTowerText,coolSummerText,timeBridgeText,memoriesText,
						thoseTimeThoseThingText,timeTraverText,seaAdvantrueText,hope_brightText,dreamDuskText,fogFlowerText};
		// Exactly one label is highlighted and all the others are white. For example, num 3
		// highlights timeBridgeText. An index outside 0 to 10 leaves every label white.
		for(int i = 0; i < textViewGroup.length;i++){
			if(i == num){
				textViewGroup[i].setTextColor(Color.rgb(184, 95, 150));
			}else {
				textViewGroup[i].setTextColor(Color.rgb(255, 255, 255));
			}
		}
	}

	/**
	 * 每生成一个滤镜时，禁用其它所有滤镜按钮
	 */
	private void setButtonForbid(){
		// Disables the filter buttons at the start of a filter click. setButtonActive re-enables
		// them in the same click after the filter has finished.
		originButton.setClickable(false);
        bookTowerButton.setClickable(false);
        coolSummerButton.setClickable(false);
        timeBridgeButton.setClickable(false);
        memoriesButton.setClickable(false);
        thoseTimeThoseThingButton.setClickable(false);
        timeTraverButton.setClickable(false);
        seaAdvantrueButton.setClickable(false);
        hope_brightButton.setClickable(false);
        dreamDuskButton.setClickable(false);
        fogFlowerButton.setClickable(false);
	}

	/**
	 * 激活所有滤镜按钮
	 */
	private void setButtonActive(){
		// Enables the filter buttons again at the end of each filter click.
		originButton.setClickable(true);
		bookTowerButton.setClickable(true);
		coolSummerButton.setClickable(true);
		timeBridgeButton.setClickable(true);
		memoriesButton.setClickable(true);
		thoseTimeThoseThingButton.setClickable(true);
		timeTraverButton.setClickable(true);
		seaAdvantrueButton.setClickable(true);
		hope_brightButton.setClickable(true);
		dreamDuskButton.setClickable(true);
		fogFlowerButton.setClickable(true);
	}


	/**
	 * 	居中对齐
	 */
	private Matrix ajustBitmap(){
		// Builds the display matrix that scales saveResult to fit the preview area and centres it.
		// The preview area is the screen width wide and "height" (from the intent) high.
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int finalHeight = saveResult.getHeight();
		int finalWidth = saveResult.getWidth();

		//设置一个BitmapFactory对象
		BitmapFactory.Options options = new BitmapFactory.Options();
		//首先不加载图片，仅获取图片尺寸
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// These options are set but never passed to any decode call, so they have no effect on the
		// result.
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;

		float widthScale,heightScale;
		// The scale factors are target size divided by image size. The trailing *1.0f multiplies
		// the quotient by one and changes nothing.
		heightScale =  ( height*1.0f / finalHeight*1.0f );
		widthScale =  ( screenWidth*1.0f / finalWidth*1.0f );

		Matrix matrix = new Matrix();

		int offsetX = 0, offsetY = 0;

		// Portrait pictures are fitted to the area height and all other pictures to the screen
		// width. Example: screen 1080, height 1200 and an 800x1000 picture give a scale of 1.2,
		// offsetX (1080-960)/2 = 60 and offsetY 0.
		if(finalHeight > finalWidth){
			matrix.postScale(heightScale, heightScale);
			offsetX = (int)((screenWidth - finalWidth * heightScale) / 2.0f);
			offsetY = (int)((height - finalHeight* heightScale) / 2.0f);
		}else{
			// Example: a 1000x600 picture on a 1080-wide screen with height 1200 gives a scale of
			// 1.08, offsetX 0 and offsetY (1200-648)/2 = 276.
			matrix.setScale(widthScale, widthScale);
			offsetX = (int)((screenWidth - finalWidth * widthScale) / 2.0f);
			offsetY = (int)((height - finalHeight * widthScale) / 2.0f);
		}
		// postTranslate applies after the scale, so the offsets are in screen pixels.
		matrix.postTranslate(offsetX,offsetY);
		return matrix;
	}

	//=================保存分享部分=================//

	/**
	 * 保存到我的
	 */
	private void saveToMine() {
		// Stores the displayed picture plus every layer, so the scene can be restored later: one
		// myimage row, and per layer one myscene row and one layer PNG.
		List<Bitmap> layerBitmaps = new ArrayList<Bitmap>();
		List<Matrix> layerMatrices = new ArrayList<Matrix>();
		// The composite PNG is written before the lock is tried. If the lock is not acquired, the
		// file stays on disk and no rows are inserted.
		String file = saveBitmap();
		layerMatrices = MyApplication.getInstance().getMyMatrix();
		layerBitmaps = MyApplication.getInstance().getMyBitmap();
		// The lock is released after the try block only on this branch, so every path that
		// acquires it also releases it.
		if(file != null && myDB.getLock()) {
			try {
				//将图片存入sqlLite
				String sql = "insert into myimage(src,key) values (?,?)";
				// The key column is filled with an empty string.
				myDB.db.execSQL(sql, new Object[]{MyDB.sqliteEscape(file), ""});

				// Layer i is matched to matrix i by position. If the two lists differ in length,
				// only the myimage row is written.
				if(layerMatrices.size() == layerBitmaps.size()){
					for(int i = 0; i < layerMatrices.size(); i++){
						sql = "insert into myscene(src,layerSrc,matrix1,matrix2,matrix3,matrix4,matrix5,matrix6,matrix7,matrix8,matrix9) values (?,?,?,?,?,?,?,?,?,?,?)";
						float[] values = new float[9];
						// getValues gives the 3x3 matrix in row-major order, stored as matrix1 to
						// matrix9.
						layerMatrices.get(i).getValues(values);
						// This cuts at the extension's dot. For example,
						// .../photoweaver_<timestamp>.png becomes
						// .../photoweaver_<timestamp>_0.png.
						String layerFile = file.substring(0, file.lastIndexOf(".")) + "_" + i + ".png";
						// Each scene row is keyed by the composite file's path, which ties its
						// layers to the myimage row inserted above.
						myDB.db.execSQL(sql, new Object[]{MyDB.sqliteEscape(file), MyDB.sqliteEscape(layerFile), values[0],
								values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8]});
						// The layer PNG is written after its row. A write failure is only logged,
						// so the row stays.
						saveLayers(layerFile, layerBitmaps.get(i));
					}
					// Success is shown once, after all layers have been stored.
					Toast.makeText(context,"保存图片成功",Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context,"图片发生未知错误",Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				// Any exception stops the remaining layers. Rows inserted before it stay, because
				// no transaction wraps them.
				e.printStackTrace();
				Toast.makeText(context,"保存图片失败",Toast.LENGTH_SHORT).show();
			}
			// Released here on both the success and the failure path.
			myDB.releaseLock();
		}
	}

	/**
	 * Writes one layer bitmap as PNG to the given path. An IOException is logged and the method
	 * returns without a result.
	 */
	private void saveLayers(String file, Bitmap bitmap) {
		File layerFile = new File(file);
		try {
			layerFile.createNewFile();
			OutputStream fOut = null;
			fOut = new FileOutputStream(layerFile);
			// The PNG encoder is lossless and ignores the quality argument of 90.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes the displayed, filtered bitmap to a timestamped PNG in the "mine" image folder.
	 * Returns its path, or null after showing a toast if writing fails.
	 */
	private String saveBitmap() {
		// Names have one-second resolution, so two saves in the same second go to the same file
		// name and the second overwrites the first.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		String filePath = FileManager.getImgPath("", "mine", context);
		String fileName = "photoweaver_"+sdf.format(new Date())+".png";

		File file = new File(filePath,fileName);
		try {
			file.createNewFile();
			OutputStream fOut = null;
			fOut = new FileOutputStream(file);
			//这里保存还是mainLayer
			photoSample.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context,"保存图片失败",Toast.LENGTH_SHORT).show();
			return null;
		}

		// The returned path joins the directory string and the file name with no separator added.
		// MyDB and the layer names derived from it use this exact string.
		return filePath+fileName;
	}


	/**
	 * 保存至相册
	 */
	private void saveToAlbum() {
		//保存操作部分
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		// Writes the same kind of timestamped PNG that saveBitmap writes, then registers it with
		// the system gallery.
		String filePath = FileManager.getImgPath("","mine",context);
		String fileName = "photoweaver_"+sdf.format(new Date())+".png";

		File file = new File(filePath,fileName);
		try {
			file.createNewFile();
			OutputStream fOut = null;
			fOut = new FileOutputStream(file);
			photoSample.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// insertImage adds the picture to the MediaStore image collection under fileName. Any
			// exception here is only logged.
			MediaStore.Images.Media.insertImage(
					context.getContentResolver(), file.getAbsolutePath(), fileName, null
			);
		}catch(Exception e){
			e.printStackTrace();
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + file)));
		Toast.makeText(context,"保存图片成功",Toast.LENGTH_SHORT).show();
	}

	/**
	 * 分享到网络
	 */
	private void shareInNetwork() {

		// Writes the displayed picture to a PNG and starts the upload. The reply then reaches
		// SASHandler and from there share().
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		String filePath = FileManager.getImgPath("", "mine", context);
		String fileName = "photoweaver_" + sdf.format(new Date()) + ".png";

		File file = new File(filePath, fileName);
		try {
			file.createNewFile();
			OutputStream fOut = null;
			fOut = new FileOutputStream(file);
			photoSample.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The handler runs on this same UI thread, so it cannot process the reply before this
		// method returns; path is therefore set before share() reads it.
		new UploadImageThread(filePath + fileName).start();
		// The dialog is dismissed by SASHandler on both success and failure.
		waitDialog.show();
		path = filePath + fileName;
	}

	//上传至服务器
	private class UploadImageThread extends Thread{
		/**
		 * The file to upload. It stays null if the constructor got a null path, and FileBody then
		 * receives null.
		 */
		private File file;
		private Message msg = null;
		//传递图片路径
		public UploadImageThread(String image){
			if(image != null){
				file = new File(image);
			}
			// One Message per thread. It is sent at most once, on the success branch.
			msg = new Message();
		}

		/**
		 * Posts a multipart form to the share endpoint of NetworkTool.SERVER: part "img" holds the
		 * PNG and part "uuid" holds the device id.
		 */
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(NetworkTool.SERVER + "/shareimg/android/share");
				MultipartEntity mpEntity = new MultipartEntity();
				FileBody cbFile = new FileBody(file);

				mpEntity.addPart("img", cbFile);
				// Plain-text parts use the default text MIME type with UTF-8, so the device id is
				// sent as UTF-8 text.
				ContentType ct = ContentType.create(ContentType.DEFAULT_TEXT.getMimeType(),"UTF-8");
				// getDeviceID runs on this worker thread. If it throws, the catch below reports a
				// failure (message 1).
				mpEntity.addPart("uuid", new StringBody(getDeviceID(context),ct));

				httppost.setEntity(mpEntity);

				// A blocking call, which is why it runs off the UI thread.
				HttpResponse response = httpClient.execute(httppost);
				// Any response body is passed on, including bodies from error statuses; only
				// exceptions and a null string count as failure.
				String jsonstr = EntityUtils.toString(response.getEntity(), "UTF-8");

				// what 0 carries the body in obj; what 1 carries nothing and means failure.
				if(jsonstr != null){
					msg.obj = jsonstr;
					msg.what = 0;
					sASHandler.sendMessage(msg);
				}else{
					sASHandler.sendEmptyMessage(1);
				}

			}catch(Exception e){
				//上传失败时关闭等待框并提示
				sASHandler.sendEmptyMessage(1);
			}
		}
	}

	//分享图
	private class SASHandler extends Handler {

		/**
		 * Runs on the UI thread. Message 0 parses the upload reply and opens the share dialog;
		 * message 1 only reports failure.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Other values of what are ignored and leave the wait dialog showing.
			switch (msg.what) {
				case 0:
					waitDialog.dismiss();
					String s = (String) msg.obj;
					try {
						// optString returns "" for a missing "url" or "img". If parsing fails, the
						// upload counts as failed.
						JSONObject json = new JSONObject(s.toString());
						String titleUrl = json.optString("url");
						String imgUrl = json.optString("img");
						share(titleUrl, imgUrl);

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "上传图片失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					waitDialog.dismiss();
					Toast.makeText(context, "上传图片失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Returns the telephony device id. The context parameter is not used; the activity's own
	 * system service is looked up instead.
	 */
	private String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// This needs the phone-state permission; on a device without telephony, tm or the id may
		// be null.
		return tm.getDeviceId();
	}

	/**
	 * Opens the OnekeyShare dialog for the uploaded picture: titleUrl is the link the server
	 * returned, and imgUrl is the hosted copy of the image.
	 */
	private void share(String titleUrl, String imgUrl) {
		String title = "制图工坊";
		String img = imgUrl;
		OnekeyShare oks = new OnekeyShare();
		// SSO is turned off, so platforms authorise through the library's own web flow instead of
		// an installed client.
		oks.disableSSOWhenAuthorize();
		File imgFile = new File(path);

		oks.setTitle(title);
		oks.setTitleUrl(titleUrl);

		// The share text ends with the link, so it shows even on platforms that drop the URL
		// fields.
		oks.setText("我用“制图工坊”P了一张好玩的图，快来围观一下吧"+titleUrl);
		// Both the local file and the remote image URL are given; each platform uses whichever it
		// supports.
		oks.setImagePath(path);
		oks.setImageUrl(img);

		oks.setUrl(titleUrl);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(titleUrl);

		// Not silent: the user sees and can edit the content before it is sent.
		oks.setSilent(false);

		oks.setDialogMode();

		// Hides WeChat Favorites from the list of platforms.
		oks.addHiddenPlatform(WechatFavorite.NAME);

		oks.show(this);
	}

	//=====================滤镜部分====================//
	private View.OnClickListener filterOnClickListener = new View.OnClickListener() {
		// Each filter click disables the buttons, builds and shows the filtered bitmap, highlights
		// the matching label and re-enables the buttons, all within this one call.
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				// Shows saveResult itself and keeps the current matrix, which still fits because
				// every filter output has saveResult's size.
				case R.id.origin_image:
					photoSample.setImageBitmap(saveResult);
					setTextActive(0);
					break;
				// Index 1 here matches bookTowerText in setTextActive; each later case follows the
				// same order.
				case R.id.book_tower_button:
					setButtonForbid();
					filterBookTower();
					setTextActive(1);
					setButtonActive();
					break;
				case R.id.cool_summer_button:
					setButtonForbid();
					filterCoolSummer();
					setTextActive(2);
					setButtonActive();
					break;
				case R.id.time_bridge_button:
					setButtonForbid();
					filterTimeBridge();
					setTextActive(3);
					setButtonActive();
					break;
				case R.id.memories_button:
					setButtonForbid();
					filterMemories();
					setTextActive(4);
					setButtonActive();
					break;
				case R.id.thoes_time_those_thing_button:
					setButtonForbid();
					filterTTTT();
					setTextActive(5);
					setButtonActive();
					break;
				case R.id.time_traver_button:
					setButtonForbid();
					filterTimeTraver();
					setTextActive(6);
					setButtonActive();
					break;
				case R.id.sea_advantrue_button:
					setButtonForbid();
                    filterSeaAdvantrue();
					setTextActive(7);
					setButtonActive();
					break;
				case R.id.hope_bright_button:
					setButtonForbid();
					filterHopeBright();
					setTextActive(8);
					setButtonActive();
					break;
				case R.id.dream_dusk_button:
					setButtonForbid();
					filterDreamDusk();
					setTextActive(9);
					setButtonActive();
					break;
				case R.id.fog_flower_button:
					setButtonForbid();
                    filterFogFlower();
					setTextActive(10);
					setButtonActive();
					break;
			}
		}
	};


	/**
	 * 书卷塔楼
	 * */
	private void filterBookTower(){
		// Texture background multiplied with the picture. removeAlpha2 first cuts the texture to
		// the picture's shape.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备背景
		BitmapDrawable bookTowerBD = (BitmapDrawable) getResources().getDrawable(R.drawable.book_tower_back);
		Bitmap bookTowerBDBitmap = bookTowerBD.getBitmap();
		// Scaled to exactly saveResult's size so the mask and the picture line up pixel for pixel
		// at (0,0).
		bookTowerBDBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bookTowerBDBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//蒙版颜色设置部分
		Paint paint = new Paint();
		// Must run before drawing, so the texture remains only where alphaMask is opaque.
		bookTowerBDBitmap = removeAlpha2(bookTowerBDBitmap);
		//混合效果模式  这里的背景为DST（目标）  saveResult为SRC(源)
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		//创建画布
		Canvas canvas = new Canvas(bookTowerBDBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//在画布上重新SRC  DST颜色
		canvas.drawBitmap(saveResult,0,0,paint);
		// With MULTIPLY, each output channel is texture times picture divided by 255, and output
		// alpha is the product of both alphas. Example: texture 200 and picture 128 give about
		// 100.
		photoSample.setImageBitmap(bookTowerBDBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 似水酷夏
	 * */
	private void filterCoolSummer(){
		// Vertical blue-to-beige gradient, cut to the picture's shape, with the picture overlaid
		// on top.
		waitDialog.show();
		int height = saveResult.getHeight();
		//线性渐变渲染  填充到画布
		Bitmap coolSummerBitmap = getRectGradientBitmap(0,height*1.0f,new int[]{Color.rgb(39, 136, 197),Color.rgb(198, 192, 171)});
		//蒙版颜色设置部分
		Paint paint = new Paint();
		// OVERLAY keeps the gradient as the base colour and lets the picture's light and dark
		// values raise or lower it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		// Cut to the mask before the picture is drawn, so any part outside the mask stays
		// transparent.
		coolSummerBitmap = removeAlpha(coolSummerBitmap);
		//创建画布
		Canvas canvas = new Canvas(coolSummerBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//在画布上重新DST颜色
		canvas.drawBitmap(saveResult, 0, 0, paint);
		// The result is the gradient bitmap, which has saveResult's size.
		photoSample.setImageBitmap(coolSummerBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 时间铁桥
	 */
	private void filterTimeBridge(){
		// Texture background, then a light-centre, dark-edge radial gradient overlaid on it, then
		// the picture overlaid on top.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备滤镜层
		BitmapDrawable timeBridgeBD = (BitmapDrawable) getResources().getDrawable(R.drawable.time_bridge_back);
		Bitmap timeBridgeBDBitmap = timeBridgeBD.getBitmap();
		// Scaled to saveResult's size so the mask, the gradient and the picture all line up at
		// (0,0).
		timeBridgeBDBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(timeBridgeBDBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//渐变球
		float f = height > width ? height : width;
		// Half the diagonal, so the dark outer colour reaches the corners. Example: 800x600 gives
		// sqrt(400² + 300²) = 500. height / 2 and width / 2 are integer divisions.
		float radius = (float)Math.sqrt(Math.pow(height / 2, 2) + Math.pow(width / 2, 2));
		// The gradient centre is the centre of the picture.
		Bitmap timeBridgeGradient = getRadialGradientBitmap(width / 2, height / 2, radius, new int[]{Color.rgb(235, 233, 233), Color.rgb(59, 58, 59)});
		//蒙版颜色设置部分
		Paint paint = new Paint();
		// The same OVERLAY paint is used for both draws: first the gradient onto the texture, then
		// the picture onto the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		// Both layers are cut to the picture's shape before being combined.
		timeBridgeBDBitmap = removeAlpha(timeBridgeBDBitmap);
		timeBridgeGradient = removeAlpha(timeBridgeGradient);
		//创建画布
		Canvas canvas = new Canvas(timeBridgeBDBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//在画布上重新画背景
		canvas.drawBitmap(timeBridgeGradient, 0, 0, paint);
		//在画布上重新画图
		canvas.drawBitmap(saveResult, 0, 0, paint);
		//设置新图片
		photoSample.setImageBitmap(timeBridgeBDBitmap);
		// The result is the texture bitmap, now holding all three layers.
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 如烟往事
	 */
	private void filterMemories(){
		// Texture background with a greyscale copy of the picture overlaid on it.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备滤镜层
		BitmapDrawable memoriesBD = (BitmapDrawable) getResources().getDrawable(R.drawable.memories_back);
		Bitmap memoriesBDBitmap = memoriesBD.getBitmap();
		memoriesBDBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(memoriesBDBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//蒙版颜色设置部分
		Paint paint = new Paint();
		// OVERLAY keeps the texture as the base; the grey picture lightens or darkens it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		// Cut to the picture's shape before the overlay.
		memoriesBDBitmap = removeAlpha(memoriesBDBitmap);
		//创建画布
		Canvas canvas = new Canvas(memoriesBDBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//使用前先设置原图的过度层的色彩为黑白
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance, so only the picture's brightness affects
		// the blend. saveResult itself is not changed.
		cm.setSaturation(0);
		// The colour filter applies to the picture as it is drawn onto the texture.
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		//在画布上重新DST颜色
		canvas.drawBitmap(saveResult, 0, 0, paint);

		//设置新图片
		photoSample.setImageBitmap(memoriesBDBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 那些时间那些往事
	 */
	private void filterTTTT(){
		// Texture background multiplied with a greyscale copy of the picture.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备滤镜层
		BitmapDrawable ttttBD = (BitmapDrawable) getResources().getDrawable(R.drawable.tttt_back);
		Bitmap ttttBDBitmap = ttttBD.getBitmap();
		ttttBDBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(ttttBDBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//蒙版颜色设置部分
		Paint paint = new Paint();
		//混合效果模式  这里的背景为DST（目标）  saveResult为SRC(源)
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		// Cut to the picture's shape before the multiply.
		ttttBDBitmap = removeAlpha(ttttBDBitmap);
		//创建画布
		Canvas canvas = new Canvas(ttttBDBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//使用前先设置原图的过度层的色彩为黑白
		ColorMatrix cm = new ColorMatrix();
		// Greyscale, so the multiply darkens the texture by brightness only and adds no colour
		// from the picture.
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		//在画布上重新DST颜色
		canvas.drawBitmap(saveResult, 0, 0, paint);
		//设置新图片
		photoSample.setImageBitmap(ttttBDBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 时光旅行
	 * */
	private void filterTimeTraver(){
		// Texture background with a greyscale copy of the picture overlaid on it, built the same
		// way as filterMemories but with a different texture.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备滤镜层
		BitmapDrawable timeTraverBD = (BitmapDrawable) getResources().getDrawable(R.drawable.time_trip_back);
		Bitmap timeTraverBDBitmap = timeTraverBD.getBitmap();
		timeTraverBDBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(timeTraverBDBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//蒙版颜色设置部分
		Paint paint = new Paint();
		//混合效果模式  这里的背景为DST（目标）  saveResult为SRC(源)
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		// Cut to the picture's shape before the overlay.
		timeTraverBDBitmap = removeAlpha(timeTraverBDBitmap);
		//创建画布
		Canvas canvas = new Canvas(timeTraverBDBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//使用前先设置原图的过度层的色彩为黑白
		ColorMatrix cm = new ColorMatrix();
		// Greyscale, so only the picture's brightness changes the texture.
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		//在画布上重新DST颜色
		canvas.drawBitmap(saveResult, 0, 0, paint);
		//设置新图片
		photoSample.setImageBitmap(timeTraverBDBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 航海冒险
	 * */
	private void filterSeaAdvantrue(){
		// Texture background combined with the picture in DARKEN mode.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备滤镜层
		BitmapDrawable seaAdvantrueBD = (BitmapDrawable)getResources().getDrawable(R.drawable.sea_ad);
		Bitmap seaAdvantrueBitmap = seaAdvantrueBD.getBitmap();
		seaAdvantrueBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(seaAdvantrueBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//蒙版颜色设置部分
		Paint paint = new Paint();
		// Cut to the picture's shape before blending.
		seaAdvantrueBitmap = removeAlpha(seaAdvantrueBitmap);
		//混合效果模式  这里的背景为DST（目标）  saveResult为SRC(源)
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		//创建画布
		Canvas canvas = new Canvas(seaAdvantrueBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//在画布上重新DST颜色
		canvas.drawBitmap(saveResult, 0, 0, paint);
		//设置新图片
		photoSample.setImageBitmap(seaAdvantrueBitmap);
		// DARKEN keeps the darker value of each channel, for example texture 180 against picture
		// 90 gives 90.
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 希望旭日
	 * */
	private void filterHopeBright(){
		// Unlike the other filters, the picture copy is the canvas: three layers are blended onto
		// it in turn, each with the picture as destination.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备原图
		Bitmap filterBitmap = Bitmap.createBitmap(saveResult).copy(Bitmap.Config.ARGB_8888, true);
		//准备背景图层
		InputStream is1 = getResources().openRawResource(R.drawable.hope_bright_back_1);
		// These two resources are decoded at their native size and not scaled, so they cover the
		// picture from the top-left corner only as far as their own size reaches.
		InputStream is2 = getResources().openRawResource(R.drawable.hope_bright_back_2);
		//解码背景图层
		Bitmap hopeBrightBitmap1 = BitmapFactory.decodeStream(is1);
		// Streams are closed once decoding is done. A close failure is only logged.
		Bitmap hopeBrightBitmap2 = BitmapFactory.decodeStream(is2);
		// The try covers both close calls; if the first one throws, the second stream is not
		// closed.
		try {
			is1.close();
			is2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//创建一个新的纯色位图
		Bitmap hopeBrightBitmap3 = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		//创建画布
		Canvas canvas = new Canvas(hopeBrightBitmap3);
		//填充纯色
		canvas.drawColor(Color.rgb(189, 224, 209));
		//颜色设置部分
		Paint paint = new Paint();
		//去透明处理
		hopeBrightBitmap1 = removeAlpha(hopeBrightBitmap1);
		// Each layer is cut to the picture's shape and then copied to a mutable ARGB_8888 bitmap.
		hopeBrightBitmap1 = Bitmap.createBitmap(hopeBrightBitmap1).copy(Bitmap.Config.ARGB_8888, true);

		// Same cut and copy for the second texture.
		hopeBrightBitmap2 = removeAlpha(hopeBrightBitmap2);
		hopeBrightBitmap2 = Bitmap.createBitmap(hopeBrightBitmap2).copy(Bitmap.Config.ARGB_8888, true);

		// The solid colour layer has the picture's size, so the cut follows the picture's shape
		// exactly.
		hopeBrightBitmap3 = removeAlpha(hopeBrightBitmap3);
		hopeBrightBitmap3 = Bitmap.createBitmap(hopeBrightBitmap3).copy(Bitmap.Config.ARGB_8888, true);
		//画布
		Canvas canvas1 = new Canvas(filterBitmap);
		// Step one: the solid colour is overlaid onto the picture.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		// The draw filter adds anti-aliasing and bitmap filtering to all three draws on this
		// canvas.
		canvas1.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//画图
		canvas1.drawBitmap(hopeBrightBitmap3,0,0,paint);
		// Step two: SCREEN brightens; each channel becomes 255 minus the product of the two
		// inverted channels.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		// The first texture is screened onto the result of step one.
		canvas1.drawBitmap(hopeBrightBitmap1,0,0,paint);
		// Step three: the second texture is overlaid onto the result. Changing the order changes
		// the colours.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		// The third draw writes into the same picture copy as the first two.
		canvas1.drawBitmap(hopeBrightBitmap2,0,0,paint);
		//设置新图
		photoSample.setImageBitmap(filterBitmap);
		// filterBitmap has saveResult's size, so the same matrix applies.
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 梦境暮光
	 * */
	private void filterDreamDusk(){
		// Vertical brown-to-tan gradient, cut to the picture's shape, with the picture overlaid.
		// It works like filterCoolSummer but with different colours.
		waitDialog.show();
		int height = saveResult.getHeight();
		//线性渐变渲染  填充到画布
		Bitmap dreamDuskBitmap = getRectGradientBitmap(0,height*1f,new int[]{Color.rgb(125, 62, 4),Color.rgb(231, 178, 127)});
		//蒙版颜色设置部分
		Paint paint = new Paint();
		// OVERLAY keeps the gradient as base; the picture lightens or darkens it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		dreamDuskBitmap = removeAlpha(dreamDuskBitmap);
		//创建画布
		Canvas canvas = new Canvas(dreamDuskBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//在画布上重新DST颜色
		canvas.drawBitmap(saveResult, 0, 0, paint);
		// The result has saveResult's size.
		photoSample.setImageBitmap(dreamDuskBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}

	/**
	 * 雾里寻花
	 * */
	private void filterFogFlower(){
		// Texture background multiplied with a strongly blurred copy of the picture.
		waitDialog.show();
		int height = saveResult.getHeight();
		int width = saveResult.getWidth();
		//准备背景
		BitmapDrawable fogFlowerBD = (BitmapDrawable) getResources().getDrawable(R.drawable.fog_flower_back);
		Bitmap fogFlowerBitmap = fogFlowerBD.getBitmap();
		// Scaled to saveResult's size so it lines up with the mask and the blurred copy.
		fogFlowerBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(fogFlowerBitmap).copy(Bitmap.Config.ARGB_8888, true), width, height, true);
		//蒙版颜色设置部分
		Paint paint = new Paint();
		//去透明
		fogFlowerBitmap = removeAlpha(fogFlowerBitmap);
		//取一份原图bitmap
		Bitmap blurBitmap = Bitmap.createBitmap(saveResult).copy(Bitmap.Config.ARGB_8888, true);
		//处理该bitmap 转mat  模糊
		Mat blurMat = new Mat();
		// bitmapToMat needs an ARGB_8888 source and fills the Mat with four 8-bit channels. The
		// mutable copy also lets matToBitmap write the result back into it.
		Utils.bitmapToMat(blurBitmap, blurMat);
		// A 43x43 kernel, blurred in place. Sigma 0 makes OpenCV derive sigma from the kernel
		// size.
		Imgproc.GaussianBlur(blurMat, blurMat, new Size(43, 43), 0);
		// Writes the result into the same bitmap, which requires the Mat and the bitmap to have
		// matching size.
		Utils.matToBitmap(blurMat, blurBitmap);
		//创建画布
		Canvas canvas = new Canvas(fogFlowerBitmap);
		//设置带有抗锯齿功能的滤镜
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// MULTIPLY darkens the texture by the blurred picture. Output alpha is the product of both
		// alphas, so the texture's cut shape limits the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		//在画布上重新DST颜色
		canvas.drawBitmap(blurBitmap, 0, 0, paint);
		// The result has saveResult's size.
		photoSample.setImageBitmap(fogFlowerBitmap);
		photoSample.imageChange(ajustBitmap());
		waitDialog.dismiss();
	}


	/**
	 * 线性渐变渲染
	 * @param width 终点x  起点为原点
	 * @param height 终点y
	 * @param color 渐变颜色
     */
	private Bitmap getRectGradientBitmap(float width, float height, int[] color) {
		//获得当前原图的高度以及宽度
		int bitmapHeight = saveResult.getHeight();
		// Fills a saveResult-sized bitmap with a linear gradient from (0,0) to (width, height).
		// Callers pass (0, picture height), which gives a top-to-bottom gradient with no
		// horizontal change.
		int bitmapWidth = saveResult.getWidth();
		//再以bitmapHeight和bitmapWidth为参数创建一个位图对象gradientBitmap
		Bitmap gradientBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		//创建了一个线性渐变shader
		Shader ghShader = new LinearGradient(0, 0, width, height,
				color, null, Shader.TileMode.REPEAT);
		//创建一个画笔
		Paint paint = new Paint();
		//为画笔设置线性渐变
		paint.setShader(ghShader);
		//用渐变画笔填满整张位图
		Canvas canvas = new Canvas(gradientBitmap);
		// REPEAT tiling would restart the colours past the end point, but with the end point at
		// the bottom edge the bitmap holds exactly one pass.
		canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
		return gradientBitmap;
	}

	//生成放射渐变图
	private Bitmap getRadialGradientBitmap(float x, float y,
	 float radius, int[] color) {
		//获得当前原图的高度以及宽度
		int bitmapHeight = saveResult.getHeight();
		// Paints a radial gradient circle of the given centre and radius into a saveResult-sized
		// bitmap. Pixels outside the circle stay fully transparent.
		int bitmapWidth = saveResult.getWidth();
		//再以bitmapHeight和bitmapWidth为参数创建一个位图对象gradientBitmap
		Bitmap gradientBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		//创建了一个放射渐变shader
		Shader ghShader = new RadialGradient(x, y, radius, color, null, Shader.TileMode.REPEAT);
		//创建一个画笔
		Paint paint = new Paint();
		//为画笔设置放射渐变
		paint.setShader(ghShader);
		//用渐变画笔画圆
		Canvas canvas = new Canvas(gradientBitmap);
		// Only the circle is drawn; the caller chooses a radius that reaches the corners so the
		// whole bitmap is covered.
		canvas.drawCircle(x,y,radius,paint);
		return gradientBitmap;
	}



	/**
	 * 取得透明蒙版
	 *  */
	private Bitmap getAlphaMask(){
		// Stores the picture's alpha channel in maskBitmap. initData then passes that to
		// grayToAlpha.
		cvImage = new Mat();
		maskBitmap = Bitmap.createBitmap(saveResult.getWidth(), saveResult.getHeight(), Bitmap.Config.ARGB_8888);
		// extractAlpha returns a new bitmap holding only saveResult's alpha channel; that bitmap
		// is what maskBitmap holds when the method returns.
		maskBitmap = saveResult.extractAlpha();
		return maskBitmap;
	}

	//去除透明部分
	private Bitmap removeAlpha(Bitmap bitmap){
		// Returns a copy of the input that keeps pixels only where alphaMask is opaque, scaled by
		// the mask's alpha. The input is expected to be opaque and to match alphaMask's size.
		Bitmap tempBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
		// A copy of an opaque picture is marked as having no alpha; the masked result has some.
		tempBitmap.setHasAlpha(true);
		// A full copy of the input, used as the source for the second pass.
		tempBitmap2 = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
		Canvas eraserCanvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		// Pass one, DST_OUT: the copy's alpha becomes its alpha times (1 - mask alpha). Where the
		// mask is opaque the copy becomes clear; where the mask is clear it stays opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		paint.setAntiAlias(true);
		eraserCanvas.drawBitmap(alphaMask, 0, 0, paint);
		Canvas eraserCanvas1 = new Canvas(tempBitmap);
		// Pass two, SRC_OUT: the full copy is drawn scaled by (1 - the alpha left by pass one).
		// Example for an opaque input: mask 255 gives clear then full colour; mask 0 gives opaque
		// then nothing.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		eraserCanvas1.drawBitmap(tempBitmap2, 0, 0, paint);

		// Also stores the second copy in the tempBitmap2 field.
		return tempBitmap;
	}

	/**
	 *  去除透明  如果去除透明后并用了一次filtermode的情况
     */
	private Bitmap removeAlpha2(Bitmap bitmap){
		// Gives the same cut as removeAlpha: pixels remain only where alphaMask is opaque. It does
		// it through a fresh bitmap and recycles its scratch copy afterwards.
		Bitmap tempBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
		// Full copy kept in the field for the final SRC_OUT pass, then recycled at the end.
		tempBitmap2 = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
		Canvas eraserCanvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		// DST_OUT turns the copy clear wherever the mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		paint.setAntiAlias(true);
		eraserCanvas.drawBitmap(alphaMask,0,0, paint);
		//得到去透明的bitmap
		this.tempBitmap = Bitmap.createBitmap(tempBitmap).copy(Bitmap.Config.ARGB_8888, true);
		// An empty target. Copying the erased image in with SRC gives the same starting point as
		// in removeAlpha.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas eraserCanvas1 = new Canvas(newBitmap);
		// SRC replaces the empty target with the erased copy, including its alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		eraserCanvas1.drawBitmap(this.tempBitmap,0,0,paint);
		// SRC_OUT then draws the full copy only where the erased copy became clear, which is
		// inside the mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		eraserCanvas1.drawBitmap(tempBitmap2,0,0,paint);
		//回收处理的bitmap
		if(!tempBitmap2.isRecycled()){
			// tempBitmap2 is not used again in this method. Any later reader of the field must
			// expect a recycled bitmap.
			tempBitmap2.recycle();
			System.gc();
		}
		return newBitmap;
	}


	//透明蒙板
	private void grayToAlpha(Bitmap gray) {
		// Builds alphaMask, a bitmap of the mask's size, by drawing the extracted alpha through a
		// colour matrix.
		alphaMask = null;
		// The new bitmap is ARGB_8888, so it can be drawn with the blend modes in removeAlpha and
		// removeAlpha2.
		alphaMask=Bitmap.createBitmap(gray.getWidth(),gray.getHeight(),Bitmap.Config.ARGB_8888);

		// In the matrix, the fourth row sets output alpha to input red plus input alpha, clamped
		// at 255. The first row adds 100 to red.
		Paint grayToAlpha = new Paint();
		grayToAlpha.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]
				{
						1, 0, 0, 0,100,
						0, 1, 0, 0, 0,
						0, 0, 1, 0, 0,
						1, 0, 0, 1, 0
				})));

		// The draw at (0,0) in the next lines fills alphaMask pixel for pixel.
		Canvas alphaCanvas = new Canvas(alphaMask);
		// DENSITY_NONE stops density scaling, so the mask keeps exactly the picture's pixel size
		// and lines up with the layers.
		alphaCanvas.setDensity(Bitmap.DENSITY_NONE);
		alphaCanvas.drawBitmap(gray, 0, 0, grayToAlpha);
	}



    /**
     *完成引导
     */
    private void lesson_11(){
        // Shows the lesson overlay and locks the filters until the finish button calls
        // activeFilter.
        lessonFinal.setVisibility(View.VISIBLE);
        forbidFilter(); //禁用滤镜
    }

    /**
     * The back key asks before discarding, the same as the return button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled here. Repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //放弃编辑
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("是否放弃当前操作图片？");
            builder.setPositiveButton("退出",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    MyApplication.getInstance().finishAllActivity();
                    finish();
                }
            });
            builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Returning true consumes the key, so the activity is not finished unless "退出" is
            // chosen.
            return true;
        }
        // Every key other than the first back press keeps its default behaviour.
        return super.onKeyDown(keyCode, event);
    }
}
