package com.belnelia.photoweaver.view.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;

import com.baoyz.actionsheet.ActionSheet;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.Common;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.HorizontalListView;
import com.belnelia.photoweaver.view.MagnifierView;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.cropper.CropImageView;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Photo editing screen. Layers are listed in a menu drawer, and each tool works on the active
 * layers through their MyLayerView.
 */
public class PhotoActivity extends FragmentActivity{
	
	private MenuDrawer menuDrawer;
	private Dialog waitDialog;
	private HorizontalListView bubbleListView = null;
	private HorizontalScrollView bubbleBox = null;
	private List<Network.Material> bubbleList = null;
	private ActionSheet.Builder builder = null;
	public TouchImageView photoMain = null;
	private HorizontalScrollView photoScrollView = null;
	private SeekBar seekBar = null;
	public SeekBar seekBarContrast = null;
	public SeekBar seekBarBrightness = null;
	public SeekBar seekBarHue = null;
	private SeekBar seekBarColor = null;
	private RelativeLayout seekBarColorBackground = null;
	private ImageView photoSample = null;
	private ImageView mainReturn = null;
	private CropImageView cropImageView = null;
	private ImageView backButton_0 = null,forwardButton_0 = null;
	private ImageView saveLayer = null;
	private ImageView backButton_1 = null,forwardButton_1 = null,grabCutButton = null,eraserButton = null,recoverButton = null,cutButton = null,wandButton = null,settingButton = null,reverseButton = null,mosaicButtoon = null,blurButton = null,blurAndMosaicSwitch = null;
	private ImageView textBubble = null,textColor = null,textReverse = null,textText = null,textDelete = null,textMerge = null,addBubble = null,clearBubble = null;
	private ImageView photoMerge = null;
	private ImageView layerDelete = null;
	private ImageView wandHint = null;
	private ImageView confirm = null,cancel = null,confirm2 = null,cancel2 = null,photoBlurAndMosaicSwitch = null;
	private RelativeLayout lessonSkip = null;
	private ImageView lessonGrabCut = null,lessonEraser = null,lessonEraserConfirm = null,lessonLayerSlideOn = null,lessonMerge = null,lessonSkipButton = null;
	private EditText inputText = null;
	private ImageView slideSwitcher;
	private LinearLayout dummyFunctionBar = null,commonFunctionBar = null,textFunctionBar = null;
	private RelativeLayout functionBar = null,mainActionbar = null,commonActionbar = null,eraserActionbar = null,cutActionbar = null,blurActionbar = null;
	private LayoutParams relativeLayout = null;
	private RelativeLayout settingBackground;
	private MagnifierView positionView1 = null;
	private MagnifierView positionView2 = null;
	private RelativeLayout photoLayout = null;
	private PopupWindow popupWindow = null;
	private Network.Remark remark = null;
	private List<View> myLayerViewList = null;
	/**
	 * Index-aligned with myLayerViewList: the layer at index i is drawn by the view at index i.
	 * Every loop in this class reads both lists with the same index, so any insert or remove must
	 * touch both.
	 */
	public List<MyLayer> layerList = null;
	private LayerListViewAdapter layerListViewAdapter = null;
	private InputMethodManager input;
	private Context context = null;
	private int position = 0;
	/**
	 * Tutorial steps run only while isFirst is true and lessonFlag is non-zero.
	 */
	private boolean isFirst = true;
	private int lessonFlag = 0;
	

    /**
     * 初始化
     */
    private void initView() {
    	// Runs before any findViewById, since it receives the layout that every view below is
    	// looked up in.
    	initMenuDrawer(R.layout.activity_photo);
    	// context must already be set. It is passed to the dialog, the action sheet builder,
    	// photoMain and several listeners.
    	waitDialog =  Common.createLoadingDialogWithoutMsg(context);
    	photoMain = (TouchImageView) findViewById(R.id.photo_main);
    	photoLayout = (RelativeLayout) findViewById(R.id.photo_layout);
    	photoSample = (ImageView) findViewById(R.id.photo_sample);
    	// Keeps photoSample's layout params object, so later changes can be made through this
    	// reference.
    	relativeLayout = (LayoutParams) photoSample.getLayoutParams();
    	builder = ActionSheet.createBuilder(context, getSupportFragmentManager());
    	photoScrollView = (HorizontalScrollView) findViewById(R.id.photoScrollView);
        backButton_0 = (ImageView) findViewById(R.id.photo_back);
        forwardButton_0 = (ImageView) findViewById(R.id.photo_forward);
        backButton_1 = (ImageView) findViewById(R.id.photo_back_2);
        forwardButton_1 = (ImageView) findViewById(R.id.photo_forward_2);
        layerDelete = (ImageView) findViewById(R.id.photo_delete);
        photoMerge = (ImageView) findViewById(R.id.photo_merge);
        textFunctionBar = (LinearLayout) findViewById(R.id.photo_text_add_tool_box);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBarColor = (SeekBar) findViewById(R.id.seekBar_color);
        seekBarContrast = (SeekBar) findViewById(R.id.seekBar_contrast);
        seekBarBrightness = (SeekBar) findViewById(R.id.seekBar_brightness);
        seekBarHue = (SeekBar) findViewById(R.id.seekBar_hue);
        saveLayer = (ImageView) findViewById(R.id.photo_return);
        mainReturn = (ImageView) findViewById(R.id.photo_return_main);
    	slideSwitcher = (ImageView)findViewById(R.id.slide_switcher);
        commonFunctionBar = (LinearLayout)findViewById(R.id.photo_tool_box_1);
        dummyFunctionBar = (LinearLayout)findViewById(R.id.photo_tool_box_2);
        functionBar = (RelativeLayout)findViewById(R.id.photo_tool_box);
        positionView1 = (MagnifierView) findViewById(R.id.magnifier_position1);
        positionView2 = (MagnifierView) findViewById(R.id.magnifier_position2);
        textBubble = (ImageView) findViewById(R.id.photo_text_bubble);
        textColor = (ImageView) findViewById(R.id.photo_text_color);
        textReverse = (ImageView) findViewById(R.id.photo_text_reverse);
        textText = (ImageView) findViewById(R.id.photo_text_text);
    	textDelete = (ImageView) findViewById(R.id.photo_delete_text);
    	textMerge = (ImageView) findViewById(R.id.photo_merge_text);
        addBubble = (ImageView) findViewById(R.id.bubble_add);
        clearBubble = (ImageView) findViewById(R.id.bubble_clear);
        grabCutButton = (ImageView) findViewById(R.id.photo_grabcut);
        eraserButton = (ImageView) findViewById(R.id.photo_eraser);
        recoverButton = (ImageView) findViewById(R.id.photo_recover);
        cutButton = (ImageView) findViewById(R.id.photo_cut);
        wandButton = (ImageView) findViewById(R.id.photo_wand);
        settingButton = (ImageView) findViewById(R.id.photo_setting);
        reverseButton = (ImageView) findViewById(R.id.photo_reverse);
        mosaicButtoon = (ImageView) findViewById(R.id.photo_mosaic);
        blurButton = (ImageView) findViewById(R.id.photo_blur);
        wandHint = (ImageView) findViewById(R.id.wand_hint);
        blurAndMosaicSwitch = (ImageView) findViewById(R.id.photo_blur_and_mosaic_switch);
        mainActionbar = (RelativeLayout) findViewById(R.id.photo_up_toolbar);
        commonActionbar = (RelativeLayout) findViewById(R.id.photo_up_toolbar_1);
        eraserActionbar = (RelativeLayout) findViewById(R.id.photo_up_toolbar_2);
        cutActionbar = (RelativeLayout) findViewById(R.id.photo_up_toolbar_3);
        blurActionbar = (RelativeLayout) findViewById(R.id.photo_up_toolbar_4);
        settingBackground = (RelativeLayout) findViewById(R.id.photo_setting_background);
        seekBarColorBackground = (RelativeLayout) findViewById(R.id.photo_text_color_background);
        bubbleBox = (HorizontalScrollView) findViewById(R.id.bubble_add_box);
        bubbleListView = (HorizontalListView) findViewById(R.id.bubble_listview);
        confirm = (ImageView) findViewById(R.id.photo_confirm);
        cancel = (ImageView) findViewById(R.id.photo_cancel);
        confirm2 = (ImageView) findViewById(R.id.photo_confirm_1);
        cancel2 = (ImageView) findViewById(R.id.photo_cancel_1);
        lessonGrabCut = (ImageView)findViewById(R.id.lesson_grabcut);
        lessonEraser = (ImageView)findViewById(R.id.lesson_eraser);
        lessonEraserConfirm = (ImageView) findViewById(R.id.lesson_eraser_confirm);
        lessonLayerSlideOn = (ImageView) findViewById(R.id.lesson_layer_slide_on);
        lessonMerge = (ImageView)findViewById(R.id.lesson_merge);
        lessonSkip = (RelativeLayout)findViewById(R.id.lesson_skip);
        lessonSkipButton = (ImageView)findViewById(R.id.lesson_skip_button);
        photoBlurAndMosaicSwitch = (ImageView)findViewById(R.id.photo_blur_and_mosaic_switch);
        // photoMain receives the same layer lists and magnifier that the listeners here read and
        // change.
        photoMain.setValue(context, myLayerViewList,layerList,positionView1);
        // The size seek bar stays hidden until a function that uses it is chosen.
        seekBar.setVisibility(View.INVISIBLE);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBarColor.setOnSeekBarChangeListener(seekBarColorListener);   
        seekBarBrightness.setOnSeekBarChangeListener(seekBarBrightnessListener);
        seekBarContrast.setOnSeekBarChangeListener(seekBarContrastListener);     
        seekBarHue.setOnSeekBarChangeListener(seekBarHueListener);        
        grabCutButton.setOnClickListener(funcListener);
        eraserButton.setOnClickListener(funcListener);
        recoverButton.setOnClickListener(funcListener);
        wandButton.setOnClickListener(funcListener);
        cutButton.setOnClickListener(funcListener);
        settingButton.setOnClickListener(funcListener);
        reverseButton.setOnClickListener(funcListener);
        mosaicButtoon.setOnClickListener(funcListener);
        blurButton.setOnClickListener(funcListener);
        // Background reverse starts disabled. It is enabled when a bubble texture is picked and
        // disabled again when the texture is cleared.
        forbidTextReverse();
        lessonSkipButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				lesson_13();
			}
        });
        blurAndMosaicSwitch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mode 11: blur, otherwise mosaic
				if(photoMain.getMode() == 11){
					// Only the last active layer's blur flag is kept here. All active layers are
					// then switched together, based on that one value.
					boolean flag = false;
					for(int i = 0;i < layerList.size();i++){
						if(layerList.get(i).active)
							flag = ((MyLayerView)myLayerViewList.get(i)).getBlurFlag();
					}
					if(flag){			
						for(int i = 0;i < layerList.size();i++){
							if(layerList.get(i).active)
								((MyLayerView)myLayerViewList.get(i)).setBlurFlag(false);
						}
						((ImageView)v).setImageResource(R.drawable.blur_off);
					}else{
						for(int i = 0;i < layerList.size();i++){
							if(layerList.get(i).active){
								((MyLayerView)myLayerViewList.get(i)).setBlurFlag(true);
								((MyLayerView)myLayerViewList.get(i)).perpareToBlur();
								((MyLayerView)myLayerViewList.get(i)).switchBlur();
							}
						}
						
						((ImageView)v).setImageResource(R.drawable.blur_on);
					}
				}else{
					boolean flag = false;
					for(int i = 0;i < layerList.size();i++){
						if(layerList.get(i).active)
							flag = ((MyLayerView)myLayerViewList.get(i)).getBlurFlag();
					}
					if(flag){			
						for(int i = 0;i < layerList.size();i++){
							if(layerList.get(i).active)
								((MyLayerView)myLayerViewList.get(i)).setBlurFlag(false);
						}
						((ImageView)v).setImageResource(R.drawable.mosaic_off);
					}else{
						for(int i = 0;i < layerList.size();i++){
							if(layerList.get(i).active){
								((MyLayerView)myLayerViewList.get(i)).setBlurFlag(true);
								((MyLayerView)myLayerViewList.get(i)).perpareToMosaic();
								((MyLayerView)myLayerViewList.get(i)).switchBlur();
							}
						}
						((ImageView)v).setImageResource(R.drawable.mosaic_on);
					}
				}
				
			}
		});
        photoMerge.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) { 			
				// Merging during the tutorial hides the merge hint and jumps to lesson_13, the
				// same step the skip button leads to.
				if(isFirst&&lessonFlag!=0){
					lessonMerge.setVisibility(View.INVISIBLE);
					lesson_13();
				}
				DisplayMetrics display = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(display);
				int statusBarHeight = getStatusBarHeight();
				// Drawer swipes are turned off while the full-screen merge popup is open, so drags
				// reach the popup instead.
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
			    switchToCutFunctionActionbar();
			    // Enter cut mode (6) before initFunction, so the cut button and the cut action bar
			    // match the popup that opens next.
			    photoMain.setMode(6);
			    initFunction(R.id.photo_cut);
			    cutButton.setImageResource(R.drawable.cut_active);
				// The popup is built from the merged image of all layers. Its height leaves out
				// the status bar: on a 1920 px screen with a 75 px status bar it is 1845 px,
				// anchored at the bottom.
				popupWindow = new PopupWindow(setMergeCutPopUpWindowView(mergeImage()),LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
				popupWindow.setHeight(display.heightPixels - statusBarHeight);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAtLocation(photoLayout,Gravity.BOTTOM, 0, 0);
			}
        });
        layerDelete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) { 
				AlertDialog.Builder builder  = new AlertDialog.Builder(context);
				builder.setTitle("图层删除后不可恢复，继续？");
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Removing an entry from layerList and then the view at the same index
						// keeps the two lists aligned. The adapter is notified after each removal
						// so the drawer never shows a row whose layer is gone.
						for(int i = 0;i < layerList.size();i++){
							if(layerList.get(i).active){						
								layerList.remove(i);
								layerListViewAdapter.notifyDataSetChanged();
								removeMyLayerView(i);
								
							}
						}
						if(layerList.size() == 0){
							// Removing the last layer leaves the editor. Otherwise the first
							// remaining layer becomes active and is shown as text (viewMode 1) or
							// as an image.
							returnMain();
							
						}else{
							layerList.get(0).active = true;
							if(layerList.get(0).viewMode==1){
								textMode();
							}else{
								loadImage();
							}
							layerListViewAdapter.notifyDataSetChanged();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
        });
        // Does the same as photoMerge, but from the text toolbar and without the tutorial step.
        textMerge.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DisplayMetrics display = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(display);
				int statusBarHeight = getStatusBarHeight();
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
			    switchToCutFunctionActionbar();
			    photoMain.setMode(6);
			    initFunction(R.id.photo_cut);
			    cutButton.setImageResource(R.drawable.cut_active);
				popupWindow = new PopupWindow(setMergeCutPopUpWindowView(mergeImage()),LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
				popupWindow.setHeight(display.heightPixels - statusBarHeight);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAtLocation(photoLayout,Gravity.BOTTOM, 0, 0);
				
			}
		});
        textDelete.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) { 
        		AlertDialog.Builder builder  = new AlertDialog.Builder(context);
				builder.setTitle("图层删除后不可恢复，继续？");
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						for(int i = 0;i < layerList.size();i++){
							if(layerList.get(i).active){						
								layerList.remove(i);
								layerListViewAdapter.notifyDataSetChanged();
								removeMyLayerView(i);
								
							}
						}
						if(layerList.size() == 0)
							returnMain();
						else{
							layerList.get(0).active = true;
							if(layerList.get(0).viewMode==1)
								textMode();
							else
								loadImage();
							layerListViewAdapter.notifyDataSetChanged();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
        	}
		});
      
      // Here position is the tapped bubble's index in bubbleList. It hides the activity field of
      // the same name.
      bubbleListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
             /**
              * 点击时回调
              */
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id)
             {
            	 for(int i = 0; i < layerList.size(); i ++)
                 {
                     // A bubble texture applies only to the active layer when it is a text layer
                     // (viewMode 1). Once a texture is set, reversing the background is allowed.
                     if(layerList.get(i).active&&layerList.get(i).viewMode==1)
                     {
                    	 ((MyTextView) myLayerViewList.get(i)).setTexture(
                    			 FileManager.getImgPath(bubbleList.get(position).materialSrc,"theme",context), 
                    			 bubbleList.get(position).remark);
                    	 activeTextReverse();
                    	 for(int j = 0; j < layerList.size(); j++)
                         {
                             if(layerList.get(j).active)
                             {
                                 // The active layer's thumbnail is taken again from the current
                                 // image, so the drawer list shows the change.
                                 layerList.get(j).setBitmap(getImageBitmap());
                             }
                         }
             			layerListViewAdapter.notifyDataSetChanged();
                		updateTextView();
                     }
                 }
   
             }
      });
      textBubble.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				
				textCancelAction();
				textBubbleButtonAction();
			}
    	  
      });
      
      textColor.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				textCancelAction();
				textColorButtonAction();
			}
		  
      });
      
      textReverse.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				for(int i = 0; i < layerList.size(); i++)
                {
                    if(layerList.get(i).active&&layerList.get(i).viewMode==1)
                    {
                    	((MyTextView) myLayerViewList.get(i)).reverseBackground();
                    }
                }
      	    	for(int j = 0; j < layerList.size(); j++)
                {
                    if(layerList.get(j).active)
                    {
                        layerList.get(j).setBitmap(getImageBitmap());
                    }
                }
    			layerListViewAdapter.notifyDataSetChanged();
           		updateTextView();
			}
		  
      });
      textText.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				// The input popup wraps its content height and is shown at the bottom of the photo
				// layout.
				input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				popupWindow = new PopupWindow(setInputPopUpWindowView(),LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, true);
				// The popup resizes above the soft keyboard. The keyboard is toggled only after
				// inputText has focus, so typing goes into that field.
				popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
				popupWindow.showAtLocation(photoLayout,Gravity.BOTTOM, 0, 0);
				inputText.setFocusable(true);
				inputText.requestFocus();
				input.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		  
      });
      addBubble.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			// Opens BubbleActivity from here to add more bubbles.
			intent.setClass(PhotoActivity.this, BubbleActivity.class);
			startActivity(intent);

		}
	});
      clearBubble.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) { 	
				for(int i = 0; i < layerList.size(); i++)
                {
                    if(layerList.get(i).active&&layerList.get(i).viewMode==1)
                    {
                        ((MyTextView) myLayerViewList.get(i)).cancelTexture();
                		// Clearing the texture also turns background reverse off again, since
                		// there is nothing left to reverse.
                		forbidTextReverse();
                    }
                }
    	    	for(int j = 0; j < layerList.size(); j++)
                {
                    if(layerList.get(j).active)
                    {
                        layerList.get(j).setBitmap(getImageBitmap());
                    }
                }
				layerListViewAdapter.notifyDataSetChanged();
         		updateTextView();
			}

    	  
      });
      mainReturn.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				// With no layers there is nothing to lose, so the editor is left without asking.
				if(layerList.size() == 0)
					backToMain();
				else{ 
					AlertDialog.Builder builder  = new AlertDialog.Builder(context);
					builder.setTitle("是否放弃当前操作图片？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							backToMain();
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		  
       });            
       cancel.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				switch(photoMain.getMode()){
				case 5:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active)
							((MyLayerView)myLayerViewList.get(i)).resetWand();

					}
					break;
				case 3:
					// While the tutorial runs (isFirst and a non-zero lessonFlag), cancel neither
					// resets the eraser nor calls cancelFunction below. The user therefore stays
					// in eraser mode until they confirm, and confirm moves on to lesson_7.
					if(!isFirst||lessonFlag==0){
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active){
							((MyLayerView)myLayerViewList.get(i)).resetEraser();
							positionView1.setVisibility(View.INVISIBLE);
							positionView2.setVisibility(View.INVISIBLE);
						}
					}}
					break;
				case 4:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active){
							((MyLayerView)myLayerViewList.get(i)).resetRecover();				
							positionView1.setVisibility(View.INVISIBLE);
							positionView2.setVisibility(View.INVISIBLE);
						}
					}
					break;
				case 6:
					cancelFunction();
					// The crop view is removed from the layout on both cancel and confirm of cut
					// mode.
					photoLayout.removeView(cropImageView);
					break;
				case 9:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active)
							((MyLayerView)myLayerViewList.get(i)).settingCancel();
					}
					backButtonVisible();
					break;
				}
				// This is skipped during the tutorial, for the same reason as the eraser case
				// above. Mode 6 has already called cancelFunction itself, so it is not affected.
				if(!isFirst||lessonFlag==0)
					cancelFunction();			
			}	
      });
       // Cancel for blur (11) or mosaic (10) resets the active layers. cancelFunction then always
       // runs, even in other modes.
       cancel2.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				switch(photoMain.getMode()){
				case 11:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active)
							((MyLayerView)myLayerViewList.get(i)).resetBlur();				
					}
					break;
				case 10:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active)
							((MyLayerView)myLayerViewList.get(i)).resetMosaic();			
					}
					break;
				}
				cancelFunction();				
			}
			
      });
      // Each confirm is keyed on the current mode. Wand (5), eraser (3), recover (4) and setting
      // (9) commit their change and mark the function history. Cut (6) only closes the crop view.
      confirm.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 
				switch(photoMain.getMode()){
				case 5:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active){
							((MyLayerView)myLayerViewList.get(i)).confirmWand();
							((MyLayerView)myLayerViewList.get(i)).functionHistoryManager.changeFlagToTrue();
						}
					}
					break;
				case 3:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active){
							((MyLayerView)myLayerViewList.get(i)).confirmEraser();
							positionView1.setVisibility(View.INVISIBLE);
							positionView2.setVisibility(View.INVISIBLE);
							((MyLayerView)myLayerViewList.get(i)).functionHistoryManager.changeFlagToTrue();
						}
					}
					if(isFirst&&lessonFlag!=0){
							lesson_7();
					}
					break;
				case 4:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active){
							((MyLayerView)myLayerViewList.get(i)).confirmRecover();				
							positionView1.setVisibility(View.INVISIBLE);
							positionView2.setVisibility(View.INVISIBLE);
							((MyLayerView)myLayerViewList.get(i)).functionHistoryManager.changeFlagToTrue();
						}
					}
					break;
		
				case 6:
		
					cancelFunction();
					photoLayout.removeView(cropImageView);
					break;
				case 9:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active){
							((MyLayerView)myLayerViewList.get(i)).confirmSetting();
							((MyLayerView)myLayerViewList.get(i)).functionHistoryManager.changeFlagToTrue();
						}
					}
					backButtonVisible();
					break;
				}
		    	// After any confirm, the active layer's thumbnail is refreshed before the function
		    	// is closed.
		    	for(int i = 0; i < layerList.size(); i++)
		        {
		            if(layerList.get(i).active)
		            {
		                layerList.get(i).setBitmap(getImageBitmap());
		            }
		        }
				layerListViewAdapter.notifyDataSetChanged();
				cancelFunction();
										
			}
			
       });
       // Confirms blur (mode 11) or mosaic (mode 10) on the active layers, refreshes their
       // thumbnails, then closes the function.
       confirm2.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				switch(photoMain.getMode()){
				case 11:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active)
							((MyLayerView)myLayerViewList.get(i)).confirmBlur();				
					}
					break;
				case 10:
					for(int i = 0 ; i < layerList.size();i++)
					{
						if(layerList.get(i).active)
							((MyLayerView)myLayerViewList.get(i)).confirmMosaic();					
					}
					break;
				}
		    	for(int i = 0; i < layerList.size(); i++)
		        {
		            if(layerList.get(i).active)
		            {
		                layerList.get(i).setBitmap(getImageBitmap());
		            }
		        }
				layerListViewAdapter.notifyDataSetChanged();
				cancelFunction();				
			}			
       });
       
      saveLayer.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) { 	
				// Same behaviour as mainReturn: ask before leaving only when layers exist.
				if(layerList.size() == 0)
					backToMain();
				else{
					AlertDialog.Builder builder  = new AlertDialog.Builder(context);
					builder.setTitle("是否放弃当前操作图片？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							backToMain();
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}				
			}
			
       });
       // Both undo/redo pairs start disabled and at 60% opacity, so no history step can run before
       // an edit exists.
       backButton_0.setEnabled(false);
       backButton_0.setAlpha((float) 0.6);
       backButton_0.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				for(int i = 0 ; i < layerList.size();i++)
				{
					if(layerList.get(i).active)
						((MyLayerView)myLayerViewList.get(i)).funcBack();				
				}
					// Called once after the loop, so the drawer reflects the layer that was
					// stepped back.
					updateDrawerMenu();
			}
       });
       forwardButton_0.setEnabled(false);
       forwardButton_0.setAlpha((float) 0.6);	
       forwardButton_0.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				for(int i = 0 ; i < layerList.size();i++)
				{
					if(layerList.get(i).active)
						((MyLayerView)myLayerViewList.get(i)).funcForward();			
				}
					updateDrawerMenu();
			}
       });
       backButton_1.setEnabled(false);
       backButton_1.setAlpha((float) 0.6);	
       backButton_1.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				// The second undo/redo pair is routed by the current mode, not applied to the
				// whole layer.
				backButtonListener(photoMain.getMode(),v);		
			}
       });
       forwardButton_1.setEnabled(false);
       forwardButton_1.setAlpha((float) 0.6);	
       forwardButton_1.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				forwardButtonListener(photoMain.getMode(),v);				
			}
       });
       slideSwitcher.setOnClickListener(new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				menuDrawer.toggleMenu(true); 
				// The tutorial moves to lesson_8 only if the slide-on hint is on screen when the
				// drawer is toggled.
				if(isFirst&&lessonLayerSlideOn.isShown())
					lesson_8();
			}
       });
  }
}
