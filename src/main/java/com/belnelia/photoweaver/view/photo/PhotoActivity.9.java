package com.belnelia.photoweaver.view.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;
import com.belnelia.photoweaver.view.TouchImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends FragmentActivity {

  private Network network = null;
  private HorizontalScrollView bubbleBox = null;
  public TouchImageView photoMain = null;
  private HorizontalScrollView photoScrollView = null;
  private MyDB myDB;

  //存放图层对象的集合
  public List<MyLayer> layerList = null;

  private Context context = null;
  private RelativeLayout functionBar = null;
  private RelativeLayout commonActionbar = null;
  private LinearLayout commonFunctionBar = null;
  private ImageView backButton_0 = null;
  private ImageView forwardButton_0 = null;
  private LinearLayout textFunctionBar = null;

  //一些基础对象实例化
  private int screenWidth2 = 0;
  private int screenHeight2 = 0;
  private int finalHeight = 0;
  private int finalWidth = 0;
  private RelativeLayout seekBarColorBackground = null;

  private Matrix m1;

  private void addSceneLayer(int mid, LayoutParams relativeLayout) {
    Network.Material material = network.new Material();
    String sql = "select * from material where mid = " + mid;
    Paint paint = new Paint();
    int distance1 = 0;
    int distance2 = 0;
    float scale = 0.0f;
    int desiredHeight = 800;
    int desiredWidth = 800;
    List<Integer> w = new ArrayList<Integer>();
    List<Integer> h = new ArrayList<Integer>();

    LayoutParams layoutParams_img = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams_img.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    layoutParams_img.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

    screenWidth2=this.getWindowManager().getDefaultDisplay().getWidth();
    screenHeight2=photoMain.getHeight();


    try {
      Cursor c = myDB.db.rawQuery(sql, new String[] {});
      // Only the last matching row is kept. Columns are read by position, so the table's column
      // order must match these indexes.
      while (c.moveToNext()) {
        material.height = c.getInt(1);
        material.materialSrc = MyDB.sqliteRegain(c.getString(2));
        material.materialThumb = MyDB.sqliteRegain(c.getString(3));
        material.materialTitle = MyDB.sqliteRegain(c.getString(4));
        material.mid = c.getInt(5);
        material.tag = MyDB.sqliteRegain(c.getString(6));
        material.tid = c.getInt(7);
        material.type = c.getInt(8);
        material.width = c.getInt(9);
        material.zipSrc = MyDB.sqliteRegain(c.getString(10));
      }
      c.close();
      sql = "select * from scene where mid = " + mid;
      c = myDB.db.rawQuery(sql, new String[] {});
      while (c.moveToNext()) {
        Network.Layers layers = network.new Layers();
        layers.alpha = c.getInt(1);
        layers.angle = c.getFloat(2);
        layers.height = c.getInt(3);
        layers.src =
            FileManager.getImgPath("", "theme", context)
                + MyDB.sqliteRegain(c.getString(4));
        layers.text = MyDB.sqliteRegain(c.getString(5));
        layers.type = c.getInt(6);
        layers.width = c.getInt(7);
        layers.x = c.getInt(8);
        layers.y = c.getInt(9);
        h.add(layers.height);
        w.add(layers.width);
        material.layerList.add(layers);

      };
      c.close();

    } catch (Exception e) {
      e.printStackTrace();
    }

    // Limits a picture to six layers: if the layers already present plus every layer of this scene
    // would go over six, the scene is refused as a whole. If no rows were found, the size is 0 and
    // nothing is added.
    if (getMyLayerViewNum() > 6 - material.layerList.size()) {
      Toast.makeText(context, "此场景包含多个图层，将会超过最大图层数，无法添加此场景",
          Toast.LENGTH_LONG).show();
    } else if (material != null && material.layerList.size() != 0) {
      MyLayerView temp = new MyLayerView(context);

      photoMain.addView(temp, layoutParams_img);
      // Both myLayerViewList and layerList are added to at index 0, so one index points to the
      // same layer in both lists. setViewVisible and resetAllMyLayerView rely on this.
      myLayerViewList.add(0, temp);

      Bitmap bmp = null;
      // The last layer in the scene list is the base. Its fit-to-screen scale and centring offsets
      // set where all the other layers of the scene are placed.
      Network.Layers layers =
          material.layerList.get(material.layerList.size() - 1);
      File fTemp = new File(layers.src);
      try {

        InputStream is = new BufferedInputStream(new FileInputStream(fTemp));
        bmp = BitmapFactory.decodeStream(is);


        // Shrinks the base to fit an 800×800 box, keeping its aspect ratio, when either side is
        // over 800. For example, 1600×1200 becomes 800×600.
        int heightRatio =
            (int) Math.ceil((float) bmp.getHeight() / (float) desiredHeight);
        int widthRatio =
            (int) Math.ceil((float) bmp.getWidth() / (float) desiredWidth);
        if (heightRatio > 1 || widthRatio > 1) {
          if (bmp.getHeight() > bmp.getWidth()) {
            finalHeight = desiredHeight;
            finalWidth = bmp.getWidth() * desiredHeight / bmp.getHeight();
          } else {
            finalWidth = desiredWidth;
            finalHeight = bmp.getHeight() * desiredWidth / bmp.getWidth();
          }
        } else {
          finalHeight = bmp.getHeight();
          finalWidth = bmp.getWidth();

        }
        //宽高补齐为4的倍数
        if(finalHeight % 4 != 0){
          finalHeight += (4 - (finalHeight % 4));
        }
        if(finalWidth % 4 != 0){
          finalWidth += (4 - (finalWidth % 4));
        }
        float ratio = screenHeight2*1.0f/(finalHeight*1.0f);
        float ratio2 = screenWidth2*1.0f/(finalWidth*1.0f);
        distance1 = 0;
        distance2 = 0;

        m1 = new Matrix();
        // Fits by height if that leaves the width inside the screen, otherwise fits by width. For
        // example, on a 1080×1500 view a 604×800 base gets ratio 1.875, so its width becomes about
        // 1132. That is wider than the screen, so it is fitted by width instead.
        if(screenWidth2 > finalWidth*ratio){
          m1.postScale(ratio,ratio);
          temp.setImageScale(ratio);
          // This scale is measured against the decoded image, not the shrunk copy. The other
          // layers are not shrunk to 800, so they need this scale.
          scale = screenHeight2*1.0f/(bmp.getHeight()*1.0f);
          // The offset centres the base on the screen and then adds the base's own x and y from
          // the scene table.
          distance1 = (int)((screenWidth2-finalWidth*ratio)/2.0f)+layers.x;
          distance2 = (int)((photoMain.getHeight()-finalHeight*ratio)/2.0f)+layers.y;
        }else{
          m1.postScale(ratio2,ratio2);
          temp.setImageScale(ratio2);
          scale = screenWidth2*1.0f/(bmp.getWidth()*1.0f);
          distance1 = (int)((screenWidth2-finalWidth*ratio2)/2.0f)+layers.x;
          distance2 = (int)((photoMain.getHeight()-finalHeight*ratio2)/2.0f)+layers.y;
        }
        m1.postTranslate(distance1, distance2);

        bmp = Bitmap.createScaledBitmap(bmp, finalWidth, finalHeight, true);


        is.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      MyLayer temp2;
      temp2 = new MyLayer(true,bmp,0);
      temp2.setMatrix(m1);
      temp.setOriginMatrix(m1);

      layerList.add(0, temp2);
      setActiveLayer(0);

      relativeLayout.width = screenWidth2;
      relativeLayout.height = screenWidth2*bmp.getHeight()/bmp.getWidth();
      temp.setLayoutParams(relativeLayout);
      temp.setScaleType(ScaleType.CENTER);
      temp.getLayoutParams().height = LayoutParams.FILL_PARENT;
      temp.getLayoutParams().width = LayoutParams.FILL_PARENT;

      temp.setImageBitmap(bmp);
      temp.setOriginBitmap(bmp);
      temp.imageChange(m1);
      temp2.setMyLayerView(temp);

      saveLayersStatus(
          myLayerViewList.indexOf(temp),
          temp.getBitmap(), temp.getMatrix());


      // Goes from the second-to-last scene layer back to the first. Each one is put at index 0, so
      // the first scene layer ends up at index 0 and is drawn on top.
      for(int i = 1;i < material.layerList.size();i++){
        MyLayerView temp1 = new MyLayerView(context);
        photoMain.addView(temp1, layoutParams_img);
        myLayerViewList.add(0, temp1);
        Bitmap bmp1 = null;
        layers =
            material.layerList.get(material.layerList.size() - i - 1);
        File fTemp1 = new File(layers.src);
        try {

          InputStream is = new BufferedInputStream(new FileInputStream(fTemp1));
          bmp1 = BitmapFactory.decodeStream(is);
          finalHeight = bmp1.getHeight();
          finalWidth = bmp1.getWidth();
          if(finalHeight % 4 != 0){
            finalHeight += (4 - (finalHeight % 4));
          }
          if(finalWidth % 4 != 0){
            finalWidth += (4 - (finalWidth % 4));
          }

          bmp1 = Bitmap.createScaledBitmap(bmp1, finalWidth, finalHeight, true);
          m1 = new Matrix();
          m1.postScale(scale,scale);
          // distance1 and distance2 already include the base's x and y. This adds this layer's own
          // x and y, scaled by the same factor.
          m1.postTranslate(distance1+layers.x*scale, distance2+layers.y*scale);
          is.close();

        }

        catch (Exception e) {
          e.printStackTrace();
        }

        MyLayer temp3;
        temp3 = new MyLayer(true,bmp1,0);
        temp3.setMatrix(m1);
        temp1.setOriginMatrix(m1);

        layerList.add(0, temp3);
        setActiveLayer(0);

        relativeLayout.width = screenWidth2;
        relativeLayout.height = screenWidth2*bmp1.getHeight()/bmp1.getWidth();
        temp1.setLayoutParams(relativeLayout);
        temp1.setScaleType(ScaleType.CENTER);
        temp1.getLayoutParams().height = LayoutParams.FILL_PARENT;
        temp1.getLayoutParams().width = LayoutParams.FILL_PARENT;

        temp1.setImageBitmap(bmp1);
        temp1.setOriginBitmap(bmp1);
        temp1.imageChange(m1);
        temp3.setMyLayerView(temp1);

        saveLayersStatus(
            myLayerViewList.indexOf(temp1),
            temp1.getBitmap(), temp1.getMatrix());
      }

      photoMain.setMode(1);
      layerListViewAdapter.notifyDataSetChanged();

      // Clears the chosen type and mid so the same scene is not applied again.
      MyApplication.getInstance().setType( -1);
      MyApplication.getInstance().setMid( -1);
    }

  };


  private LayerListViewAdapter layerListViewAdapter = null;
  //自定义的集合存放在photoMain中的myLayerEditView
  private List<View> myLayerViewList = null;


  //添加图片图层
  private void addLayer(Drawable drawable, LayoutParams relativeLayout, int flag) {
    float ratio = 0.0f;
   float ratio2 = 0.0f;
    int distance1 = 0;
    int smid = -1;
    int distance2 = 0;
    MyLayerView temp = new MyLayerView(context);


    LayoutParams layoutParams_text = new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams_text.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    layoutParams_text.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    photoMain.addView(temp, layoutParams_text);
    myLayerViewList.add(0, temp);

    screenWidth2=this.getWindowManager().getDefaultDisplay().getWidth();
    screenHeight2=photoMain.getHeight();



    try {

        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bitmapTemp = bd.getBitmap();
      if (flag == 0) {
        finalHeight = bitmapTemp.getHeight();
        finalWidth = bitmapTemp.getWidth();
        if(finalHeight % 4 != 0){
          finalHeight += (4 - (finalHeight % 4));
        }
        if(finalWidth % 4 != 0){
          finalWidth += (4 - (finalWidth % 4));
        }

        ratio = screenHeight2*1.0f/(finalHeight*1.0f);
        ratio2 = screenWidth2*1.0f/(finalWidth*1.0f);
        m1 = new Matrix();
        // A portrait image is fitted by height. A landscape or square image is fitted by width.
        // Either way it is centred in the view.
        if(finalHeight > finalWidth){
          m1.postScale(ratio,ratio);
          temp.setImageScale(ratio);
          //distance1、distance2：使图片居中的偏移量
          distance1 = (int)((screenWidth2-finalWidth*ratio)/2.0f);
          distance2 = (int)((screenHeight2-finalHeight*ratio)/2.0f);
          smid = 1;
        }else{
          m1.postScale(ratio2,ratio2);
          temp.setImageScale(ratio2);
          distance1 = (int)((screenWidth2-finalWidth*ratio2)/2.0f);
          distance2 = (int)((screenHeight2-finalHeight*ratio2)/2.0f);
          smid = 2;
        }
        m1.postTranslate(distance1, distance2);

        new Matrix();
        bitmapTemp = Bitmap.createScaledBitmap(bitmapTemp, finalWidth, finalHeight, true);
      }else{
        // Any flag other than 0 places the bitmap at a fifth of its size, without resizing it.
        // ratio2 is still 0 here, so distance1 is a third of the screen width, for example 360 on
        // a 1080-wide screen. distance2 stays 0.
        m1 = new Matrix();
        m1.postScale(0.2f, 0.2f);
        distance1 = (int)((screenWidth2-finalWidth*ratio2)*2.0f/6.0f);
        m1.postTranslate(distance1, distance2);

      }

      Paint paint = new Paint();

      MyLayer temp2 = new MyLayer(true, bitmapTemp, 0);
      temp2.setMatrix(m1);
      temp.setOriginMatrix(m1);
      // scale is set only when flag is 0, because only then has a ratio been worked out.
      if (smid == 1) {
        temp2.scale = ratio;
      } else if (smid == 2) {
        temp2.scale = ratio2;
      }

      layerList.add(0, temp2);
      setActiveLayer(0);

      relativeLayout.width = screenWidth2;
      relativeLayout.height = screenWidth2*bitmapTemp.getHeight()/bitmapTemp.getWidth();
      temp.setLayoutParams(relativeLayout);
      temp.setScaleType(ScaleType.CENTER);
      temp.getLayoutParams().height = LayoutParams.FILL_PARENT;
      temp.getLayoutParams().width = LayoutParams.FILL_PARENT;

        temp.setImageBitmap(bitmapTemp);
        temp.setOriginBitmap(bitmapTemp);
      temp.imageChange(m1);
      temp2.setMyLayerView(temp);

      saveLayersStatus(
          myLayerViewList.indexOf(temp),
          temp.getBitmap(), temp.getMatrix());

        photoMain.setMode(1);
      Log.d("111111", temp.getHeight() + "," + temp.getWidth());

      layerListViewAdapter.notifyDataSetChanged();

    } catch (Exception e) {
      e.printStackTrace();
    }

    // The toolbars are reset even when adding the layer failed.
    bubbleBox.setVisibility(View.INVISIBLE);
    functionBar.setVisibility(View.VISIBLE);
    commonActionbar.setVisibility(View.VISIBLE);
    textFunctionBar.setVisibility(View.INVISIBLE);
    forwardButton_0.setVisibility(View.VISIBLE);
    backButton_0.setVisibility(View.VISIBLE);
    commonFunctionBar.setVisibility(View.VISIBLE);
    commonFunctionBar.setEnabled(true);
    commonFunctionBar.setAlpha(1f);
    photoScrollView.setVisibility(View.VISIBLE);
    seekBarColorBackground.setVisibility(View.INVISIBLE);
    MyApplication.getInstance().clearMaterialPath();

  }

  /**
   * Only the views are removed. layerList is kept, so resetAllMyLayerView can rebuild the views
   * from it.
   */
  public void removeAllMyLayerView(){
    photoMain.removeAllViews();
    myLayerViewList.removeAll(myLayerViewList);
  }

  /**
   * Shows or hides the layer at position. The active layer can be shown but cannot be hidden.
   */
  public void setViewVisible(int position){
    for(int i = 0;i < layerList.size();i++){
      if(i == position){
        if(layerList.get(i).active == false){
          if(layerList.get(i).visible == true){
            layerList.get(i).visible = false;
            myLayerViewList.get(i).setVisibility(View.INVISIBLE);
          }else{
            layerList.get(i).visible = true;
            myLayerViewList.get(i).setVisibility(View.VISIBLE);
          }
        }else{
          if(layerList.get(i).visible == true){
            Toast.makeText(context, "选中状态下不能隐藏", Toast.LENGTH_SHORT).show();
          }else{
            layerList.get(i).visible = true;
            myLayerViewList.get(i).setVisibility(View.VISIBLE);
          }
        }
      }
    }
    layerListViewAdapter.notifyDataSetChanged();
  }

  /**
   * Only the view list changes here. The caller must remove the same index from layerList to keep
   * both lists lined up.
   */
  public void removeMyLayerView(int position){
    photoMain.removeView(myLayerViewList.get(position));
    myLayerViewList.remove(position);
  }

  /**
   * photoMain must be emptied first. Adding a view that already has a parent throws
   * IllegalStateException.
   */
  public void resetAllMyLayerView(){
    // Walks from the last layer to the first. Layer 0 is added last, so it is drawn on top, and
    // each is inserted at index 0, so myLayerViewList ends in the same order as layerList.
    for(int i = 0;i < layerList.size();i++){
      if(layerList.get(layerList.size() - 1 - i).viewMode == 0){
        MyLayerView layer = layerList.get(layerList.size() - 1 -i).getMyLayerView();
        layer.imageChange(layerList.get(layerList.size() - 1 - i).getMatrix());
        photoMain.addView(layer);
        myLayerViewList.add(0, layer);
      }else{
        MyTextView layer = layerList.get(layerList.size() - 1 -i).getMyTextView();
        layer.imageChange(layerList.get(layerList.size() - 1 - i).getMatrix());
        photoMain.addView(layer);
        myLayerViewList.add(0, layer);
      }
    }
    // Layers in front of the active one are dimmed to 0.6 so that the active layer can be seen
    // through them.
    for(int i = 0;i < layerList.size();i++){
      if(layerList.get(i).active == true){
        for(int j = 0;j < i;j++){
          myLayerViewList.get(j).setAlpha(0.6f);
        }
      }
    }

  }

}
