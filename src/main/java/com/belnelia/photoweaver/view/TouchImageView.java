/*
 * Routes touch gestures to the active layers of a photo editor, held in two parallel lists of
 * views and layer models. One finger drags and a second finger pinches to scale and rotate, both
 * by building a Matrix that is pushed to the layer views. Brush, wand and magnifier modes map each
 * touch through the inverse of the active layer's matrix into image pixels. The field mode decides
 * each branch, and matrix plus the last touch point carry state from ACTION_DOWN through the moves
 * to ACTION_UP. setValue must run before touches arrive, since it supplies the lists and the
 * activity.
 */
package com.belnelia.photoweaver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.view.photo.PhotoActivity;

import java.util.List;

//이미지 조작 뷰
public class TouchImageView extends RelativeLayout {

   // Touch Mode
   public static final int NONE = 0;
   public static final int DRAG = 1;
   public static final int ZOOM = 2;
   public static final int ERASER = 3;
   public static final int RECOVER = 4;
   public static final int WAND = 5;
   public static final int CUT = 6;
   public static final int GRABCUT = 7;
   public static final int MAIN = 8;
   public static final int SETTING = 9;
   public static final int MOSAIC = 10;
   public static final int BLUR = 11;

   /**
    * Last touch point: raw screen coordinates for DRAG and GRABCUT, this view's own coordinates,
    * which the layer matrices map into, for the brushes and the wand.
    */
   float downX = 0f;
   float downY = 0f;
   float upX = 0f;
   float upY = 0f;
   PointF start = new PointF();
   PointF mid = new PointF();
   /**
    * Set at ACTION_POINTER_DOWN; each ZOOM move divides and subtracts against them, so scale and
    * rotation are measured from the moment the second finger landed, not from the previous move.
    */
   float oldDist = 1f;
   float oldRotation = 0f;
   /**
    * Working matrix: filled from the active layer at ACTION_DOWN, pushed to the layer views while
    * moving, inverted by getXByMatrix and getYByMatrix, and committed to the layer models on
    * release.
    */
   Matrix matrix = new Matrix();
   /**
    * Scratch matrix that DRAG and ZOOM moves reset from the layer matrix before adding the
    * gesture, so any value given through setMatrix is overwritten by the next such move.
    */
   Matrix matrix1 = new Matrix();
   Matrix savedMatrix = new Matrix();
   float degrees = 0f;
   /**
    * Latest pinch ratio newDist / oldDist, kept after the gesture ends for getScale.
    */
   float scale = 0f;

   private MagnifierView magnifierView = null;

   /**
    * Read in parallel with layerList: index i of each list describes the same layer, and most
    * loops bound i by this list's size.
    */
   private List<View> layerViewList = null;

   private List<MyLayer> layerList = null;

   /**
    * Chosen by setMode; ACTION_DOWN can switch it to DRAG, a second finger to ZOOM, and release
    * back to NONE.
    */
   int mode = NONE;

   int widthScreen;
   int heightScreen;

   boolean matrixCheck = false;

   private PhotoActivity photoActivity;

   public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public TouchImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public TouchImageView(Context context) {
      super(context);
   }

   /**
    * Leaves photoActivity unset, so setValue is still needed before drags or brush moves reach the
    * activity.
    */
   public TouchImageView(Context context, List<View> layerViewList, List<MyLayer> layerList, MagnifierView magnifierView) {
      super(context);

      matrix = new Matrix();
      this.layerViewList = layerViewList;
      this.layerList = layerList;
      this.magnifierView = magnifierView;
   }

   public void setMatrix(Matrix matrix) {
      this.matrix1 = matrix;
   }

   public void setLayerList(List<MyLayer> layerList) {
      this.layerList = layerList;
   }

   public void setMagnifier(MagnifierView magnifierView) {
      this.magnifierView = magnifierView;
   }

   public int getMode() {
      return mode;
   }

   /**
    * The context is cast to PhotoActivity and must be one. matrix is reset to identity here.
    */
   public void setValue(Context context, List<View> layerViewList, List<MyLayer> layerList, MagnifierView magnifierView) {
      matrix = new Matrix();
      photoActivity = (PhotoActivity) context;
      this.layerViewList = layerViewList;
      this.layerList = layerList;
      this.magnifierView = magnifierView;
   }

   /**
    * Returns the first active image layer's bitmap in list order, or null when no active layer is
    * an image; the magnifier draws from it.
    */
   private Bitmap getBitmap() {
      Bitmap bitmap = null;
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            bitmap = ((MyLayerView) layerViewList.get(i)).getBitmap();
            return bitmap;
         }
      }
      return bitmap;
   }

   /**
    * NONE resets only active image layers. Any other mode is pushed to every layer view and
    * casts each one to MyLayerView.
    */
   public void setMode(int mode) {
      this.mode = mode;
      if (mode == NONE) {

         for (int i = 0; i < layerViewList.size(); i++) {
            if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
               ((MyLayerView) layerViewList.get(i)).setMode(NONE);
            }
         }
      } else {
         for (int i = 0; i < layerViewList.size(); i++) {
            ((MyLayerView) layerViewList.get(i)).setMode(mode);
         }
      }

   }

   /**
    * Active image and text layers both take the matrix; textCancelAction runs once for each active
    * text layer reached.
    */
   private void setMatrixToLayer(Matrix matrix) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).imageChange(matrix);
         } else if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYTEXTVIEW) {
            ((MyTextView) layerViewList.get(i)).imageChange(matrix);
            photoActivity.textCancelAction();

         }
      }
   }

   /**
    * Passes the bare pinch ratio, not a matrix, to active image and text layers.
    */
   private void setMatrixToLayer(float scale) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).setImageScale(scale);
         } else if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYTEXTVIEW) {
            ((MyTextView) layerViewList.get(i)).setImageScale(scale);
         }
      }
   }

   /**
    * Takes a stroke segment already mapped into image pixels; the blur, mosaic and wand helpers
    * below follow the same rule, and all of them skip inactive and non-image layers.
    */
   private void layerEraser(float downx, float downy, float upx, float upy) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).eraser(downx, downy, upx, upy);
         }
      }
   }

   private void layerRecover(float downx, float downy, float upx, float upy) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).recover(downx, downy, upx, upy);
         }
      }
   }

   private void layerBlur(float downx, float downy, float upx, float upy) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).blur(downx, downy, upx, upy);
         }
      }
   }

   private void layerMosaic(float downx, float downy, float upx, float upy) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).mosaic(downx, downy, upx, upy);
         }
      }
   }

   private void LayerWand(float downx, float downy) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).wand(downx, downy);
         }
      }
   }

   private void LayerGrabCut(float downx, float downy) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active) {
            int viewMode = layerList.get(i).viewMode;
         }
      }
   }

   /**
    * With several active layers the last one in list order wins; with none, an identity matrix is
    * returned.
    */
   private Matrix getLayerMatrix() {
      Matrix matrix = new Matrix();
      for (int i = 0; i < layerList.size(); i++) {
         if (layerList.get(i).active == true) {
            matrix = layerList.get(i).getMatrix();
         }
      }
      return matrix;
   }

   /**
    * Writes to every active layer whatever its view type, unlike the brush helpers.
    */
   private void setLayerMatrix(Matrix matrix) {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active == true) {
            layerList.get(i).setMatrix(matrix);
         }
      }
   }

   private void saveEraserBitmapAfter() {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).saveEraserHistoryAfter();
         }
      }
   }

   private void saveEraserBitmapBefore() {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).saveEraserHistoryBefore();
         }
      }
   }

   private void saveRecoverBitmapAfter() {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).saveRecoverHistoryAfter();
         }
      }
   }

   private void saveRecoverBitmapBefore() {
      for (int i = 0; i < layerViewList.size(); i++) {
         if (layerList.get(i).active && layerList.get(i).viewMode == MyLayer.MYLAYERVIEW) {
            ((MyLayerView) layerViewList.get(i)).saveRecoverHistoryBefore();
         }
      }
   }

   /**
    * Ignores the active flag and sets all layers.
    */
   private void setMatrixAllLayer(Matrix matrix) {
      for (int i = 0; i < layerViewList.size(); i++) {
         layerList.get(i).setMatrix(matrix);
      }
   }

   /**
    * In MAIN mode child views get their own touches; in any other mode this view takes every
    * gesture.
    */
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (mode == MAIN) {
         return false;
      }

      return true;
   }

   public void setActiveLayer(int pos) {

   }

   private void changeToEditMode() {
      photoActivity.loadImage();

   }

   public boolean onTouchEvent(MotionEvent event) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
         // ACTION_UP commits the field matrix to the active layers, so it starts as theirs: a
         // tap without a move leaves them where they are.
         matrix.set(getLayerMatrix());
         // Blur and mosaic share the recover history in the else below; only ERASER and RECOVER
         // show the magnifier.
         if (mode == ERASER || mode == RECOVER || mode == BLUR || mode == MOSAIC) {
            downX = event.getX();
            // Brush modes take the touch in this view's coordinates, where the layers lie. DRAG
            // and GRABCUT use raw coordinates, but only their differences.
            downY = event.getY();

            if (mode == ERASER) {
               saveEraserBitmapBefore();
            } else {
               saveRecoverBitmapBefore();
            }

            // Touch mapped into image pixels; the magnifier receives it with the layer matrix.
            Point p = new Point(getXByMatrix(downX, downY), getYByMatrix(downX, downY));

            if (mode == ERASER || mode == RECOVER) {
               magnifierView.initMagnifier(getBitmap(), getWidth(), getHeight());
               magnifierView.show(p, matrix);
            }
         } else if (mode == WAND) {
            downX = event.getX();
            downY = event.getY();

            matrix.set(getLayerMatrix());
            // The wand acts once per press, at the mapped point; moves do nothing in WAND mode.
            LayerWand(getXByMatrix(downX, downY), getYByMatrix(downX, downY));
         } else if (mode == GRABCUT) {
            downX = event.getRawX();
            downY = event.getRawY();

         } else if (mode == MAIN) {

         } else if (mode == SETTING) {

         } else {
            // Any mode not named above, such as NONE or CUT, becomes DRAG on a first touch.
            mode = DRAG;

            downX = event.getRawX();
            downY = event.getRawY();
         }
         break;

      case MotionEvent.ACTION_MOVE:
         switch (mode) {

         case DRAG:
            // The offset is taken from the ACTION_DOWN point rather than the previous move, so it
            // is the whole drag so far, applied on top of the matrix getLayerMatrix returns now.
            matrix1.set(getLayerMatrix());

            // create the transformation in the matrix of points
            matrix1.postTranslate(event.getRawX() - downX, event.getRawY() - downY);

            matrix.set(matrix1);

            setMatrixToLayer(matrix);
            this.invalidate();
            break;

         case ZOOM:
            matrix1.set(getLayerMatrix());

            // Rotation is the angle change since the second finger went down: fingers first at 30
            // degrees and now at 45 give 15.
            float newRot = rotation(event) - oldRotation;
            float newDist = spacing(event);
            // Example: fingers 100 px apart at POINTER_DOWN and 150 px now give 1.5, scaled about
            // the midpoint saved at that time.
            scale = newDist / oldDist;

            matrix1.postScale(scale, scale, mid.x, mid.y);
            matrix1.postRotate(newRot, mid.x, mid.y);
            matrix.set(matrix1);

            setMatrixToLayer(scale);
            setMatrixToLayer(matrix);
            this.invalidate();

            break;

         case ERASER:
            upX = event.getX();
            upY = event.getY();

            matrix.set(getLayerMatrix());

            Point pp = new Point(getXByMatrix(upX, upY), getYByMatrix(upX, upY));

            // Thresholds compare image-pixel coordinates. Points with x from 201 to 299, or y
            // above 300, call neither method, so the magnifier stays where it was.
            if (pp.x <= 200 && pp.y <= 300) {
               photoActivity.switchMagnifier2();
            } else if (pp.x >= 300 && pp.y <= 300) {
               photoActivity.switchMagnifier1();
            }

            // The bitmap is re-read on every move so the magnifier shows the strokes just drawn.
            magnifierView.refresh(getBitmap());
            magnifierView.show(pp, matrix);

            Rect bounds = new Rect();
            magnifierView.getLocalVisibleRect(bounds);

            // 이미지 기준 좌표로 변환한 이전 점에서 현재 점까지 지움
            layerEraser(getXByMatrix(downX, downY), getYByMatrix(downX, downY), getXByMatrix(upX, upY), getYByMatrix(upX, upY));

            // The end of this segment becomes the start of the next, so a stroke is drawn as a
            // chain of short segments.
            downX = upX;
            downY = upY;
            break;
         case RECOVER:
            upX = event.getX();
            upY = event.getY();

            matrix.set(getLayerMatrix());
            Point pp2 = new Point(getXByMatrix(upX, upY), getYByMatrix(upX, upY));

            if (pp2.x <= 200 && pp2.y <= 300) {
               photoActivity.switchMagnifier2();
            } else if (pp2.x >= 300 && pp2.y <= 300) {
               photoActivity.switchMagnifier1();
            }

            magnifierView.refresh(getBitmap());
            magnifierView.show(pp2, matrix);

            Rect bounds2 = new Rect();
            magnifierView.getLocalVisibleRect(bounds2);

            layerRecover(getXByMatrix(downX, downY), getYByMatrix(downX, downY), getXByMatrix(upX, upY), getYByMatrix(upX, upY));

            downX = upX;
            downY = upY;
            break;

         case BLUR:
            upX = event.getX();
            upY = event.getY();

            matrix.set(getLayerMatrix());
            Point pp3 = new Point(getXByMatrix(downX, downY), getYByMatrix(downX, downY));

            layerBlur(getXByMatrix(downX, downY), getYByMatrix(downX, downY), getXByMatrix(upX, upY), getYByMatrix(upX, upY));

            downX = upX;
            downY = upY;
            break;

         case MOSAIC:
            upX = event.getX();
            upY = event.getY();

            matrix.set(getLayerMatrix());
            Point pp4 = new Point(getXByMatrix(downX, downY), getYByMatrix(downX, downY));

            layerMosaic(getXByMatrix(downX, downY), getYByMatrix(downX, downY), getXByMatrix(upX, upY), getYByMatrix(upX, upY));

            downX = upX;
            downY = upY;
            break;

         case GRABCUT:
            LayerGrabCut(event.getRawX() - downX, event.getRawY() - downY);

            break;

         case MAIN:
            break;

         default:
            break;
         }
         break;

      case MotionEvent.ACTION_UP:
         switch (mode) {
         case ERASER:
            magnifierView.hide();
            saveEraserBitmapAfter();
            break;

         case RECOVER:
            magnifierView.hide();
            saveRecoverBitmapAfter();
            break;

         default:
            break;

         }
         // Saves the working matrix into the active layer models so the next gesture starts from
         // it.
         setLayerMatrix(matrix);

      // ACTION_UP has no break and continues here: in drag, zoom and other non-tool modes the
      // matrix is set again and mode drops to NONE, so a new touch falls into the DRAG branch.
      case MotionEvent.ACTION_POINTER_UP:
         if (mode == ERASER || mode == RECOVER || mode == WAND || mode == GRABCUT || mode == SETTING || mode == BLUR || mode == MOSAIC) {

         } else {
            setLayerMatrix(matrix);

            mode = NONE;
         }

         break;

      case MotionEvent.ACTION_POINTER_DOWN:

         // GRABCUT is not excluded, so a second finger in that mode starts ZOOM.
         if (mode == ERASER || mode == RECOVER || mode == WAND || mode == SETTING || mode == BLUR || mode == MOSAIC) {
         } else if (mode == MAIN) {

         } else {
            // Distance, angle and midpoint are recorded once here; ZOOM moves are measured against
            // them.
            mode = ZOOM;
            oldDist = spacing(event);
            oldRotation = rotation(event);
            midPoint(mid, event);

         }
         break;
      }
      return true;
   }

   private int getXByMatrix(float downX, float downY) {

      // Example: matrix scale 2, translate (100, 50); its inverse is scale 0.5, translate (-50,
      // -25), so touch (300, 150) maps to (100, 50). If matrix cannot be inverted, mat stays
      // identity and the raw value comes back. The cast truncates toward zero.
      float[] v = new float[9];
      Matrix mat = new Matrix();
      matrix.invert(mat);
      mat.getValues(v);

      return (int) (v[0] * downX + v[1] * downY + 1 * v[2]);
   }

   private int getYByMatrix(float downX, float downY) {

      float[] v = new float[9];
      Matrix mat = new Matrix();
      matrix.invert(mat);
      mat.getValues(v);

      return (int) (v[3] * downX + v[4] * downY + 1 * v[5]);

   }

   public float getScale() {
      return this.scale;
   }

   private float spacing(MotionEvent event) {
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      // Uses the first two pointers only; it needs at least two, which holds for the POINTER_DOWN
      // and ZOOM calls.
      return FloatMath.sqrt(x * x + y * y);
   }

   private void midPoint(PointF point, MotionEvent event) {
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);

      float[] value = new float[9];

      RectF src = new RectF();

      matrix.mapRect(src);
      matrix.getValues(value);

      // The result is the mean of the first two pointers in this view's coordinates.
      point.set(x / 2f, y / 2f);
   }

   private float rotation(MotionEvent event) {
      double delta_x = (event.getX(0) - event.getX(1));
      double delta_y = (event.getY(0) - event.getY(1));
      double radians = Math.atan2(delta_y, delta_x);
      // Fingers at (0, 0) and (100, 100) give atan2(-100, -100), which is -135 degrees; the value
      // is also kept in degrees for getDegrees.
      degrees = (float) Math.toDegrees(radians);

      return degrees;
   }

   public float getDegrees() {
      return this.degrees;
   }

}
