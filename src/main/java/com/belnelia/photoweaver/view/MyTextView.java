/*
 * Renders an editable text label as a bitmap layer for the photo editor: text, or a grey hint when
 * empty, is drawn onto a copy of a base bitmap and shown as the view's image. init builds a blank
 * base the size of the background, renders the hint and centres it through the parent's matrix;
 * setText, setColor and setHint then re-render. setTexture switches to a bubble mode in which each
 * render draws a texture image first and centres the text on it, shrinking the size until it fits
 * the inner box given by the remark margins. reverseBackground mirrors that texture, and
 * cancelTexture returns to plain mode. backgroundFlag and reverseFlag choose the render path,
 * while textSize, maxWidth and maxHeight are changed by texture mode and reset by cancelTexture.
 */
package com.belnelia.photoweaver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belnelia.photoweaver.model.MyLayer;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.Common;
import com.belnelia.photoweaver.view.photo.PhotoActivity;

import java.io.FileInputStream;

public class MyTextView extends MyLayerView {
    private static final int ANIMATION_SPEED = 270;
    private static final int DRAG = 1;
    private static final int NONE = 0;
    private static final int ZOOM = 2;
    private Matrix matrix = new Matrix();
    /**
     * Base for every render: a blank image of the background size, later replaced by a loaded
     * photo in setMyImage. Renders draw on a mutable copy, so the base itself stays unpainted.
     */
    private Bitmap bitmap = null;
    boolean flag = true;
    int newTop = 0;
    int newbottom = 0;
    int newLeft = 0;
    int newRight = 0;
    int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
    float scale = 1f;
    float rotation = 0;
    float tempScale = 1f;
    int tempRotation = 0;
    int backgroundHeight = 0;
    int backgroundWidth = 0;
    private View view;
    private CharSequence mText;
    private CharSequence hintText;
    private CharSequence backUpText;   // used to back up text when user cancel editing
    private SpannableStringBuilder editableText;
    private Network.Remark remark = null;
    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private boolean mEnableAnimation = true;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;
    int mode = 0;
    InputMethodManager input = null;
    private int hintColor;
    private int textColor;
    /**
     * True while a texture is shown; setHint, setText and setColor then redraw through the texture
     * path instead of drawing straight onto the base.
     */
    private boolean backgroundFlag;
    private long lastClick;
    /**
     * Inner height of the current texture, set by setTexture; a taller text layer is rebuilt
     * smaller.
     */
    private int maxHeight;
    private String path;
    private Bitmap textureBitmap;
    /**
     * Palette indexed by setColor; its 27 entries allow positions 0 to 26, and any other index
     * throws.
     */
    private int[] colorList = {Color.rgb(194, 255, 58), Color.rgb(117, 224, 37), Color.rgb(0, 178, 17),
            Color.rgb(0, 211, 128), Color.rgb(0, 242, 211), Color.rgb(10, 177, 242), Color.rgb(14, 120, 240),
            Color.rgb(11, 54, 193), Color.rgb(5, 36, 138), Color.rgb(78, 79, 253), Color.rgb(110, 69, 192),
            Color.rgb(150, 91, 253), Color.rgb(209, 129, 253), Color.rgb(255, 158, 253), Color.rgb(255, 108, 150),
            Color.rgb(230, 63, 86), Color.rgb(180, 1, 1), Color.rgb(232, 63, 45), Color.rgb(247, 106, 61),
            Color.rgb(254, 184, 61), Color.rgb(251, 254, 54), Color.rgb(253, 254, 158), Color.rgb(96, 96, 139),
            Color.rgb(152, 152, 152), Color.rgb(59, 59, 59), Color.rgb(0, 0, 0), Color.rgb(255, 255, 255)};
    private int textureHeight = 0;
    private int textureWidth = 0;
    /**
     * Size in sp, converted to pixels by sp2px inside getTextLayer. Texture rendering lowers it to
     * fit, and the lower value stays until cancelTexture resets it to 26.
     */
    private int textSize = 0;
    private int bubbleLocationX = 0;
    private int bubbleLocationY = 0;
    private MyLayer layer = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Tracks whether textureBitmap is currently mirrored; the redraw methods read it so that they
     * reuse the mirrored texture instead of reloading the file.
     */
    public boolean reverseFlag = false;
    private Bitmap textBitmap = null;
    private Context context;
    /**
     * Wrap width in pixels: 90% of the display width in plain mode, the texture's inner width
     * after setTexture.
     */
    private int maxWidth;

    /**
     * context must be a PhotoActivity for the maxWidth cast; height and width size the blank base
     * built in init. On a 1080 px wide display, maxWidth becomes (int) 972.0 = 972.
     */
    public MyTextView(Context context, int height, int width) {
        super(context);
        this.context = context;
        backgroundHeight = height;
        backgroundWidth = width;
        setFocusable(true);
        setFocusableInTouchMode(true);
        maxWidth = (int) ((((PhotoActivity) context).getWindowManager().getDefaultDisplay().getWidth()) * 0.9);
        init();
    }

    /**
     * These inflation constructors skip init, so mText, the bitmaps and maxWidth keep their
     * default values.
     */
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Order matters: setBackgroundBitmap must fill bitmap before setHint copies it, and setHint
     * fills backgroundBitmap and textBitmap, which the centring step then reads.
     */
    public void init() {
        mText = "";
        textSize = 26;
        backgroundFlag = false;
        editableText = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("");
        hintColor = Color.rgb(128, 128, 128);
        textColor = Color.rgb(0, 0, 0);
        setBackgroundBitmap();
        setHint("点击文字按钮输入...");
        // For a 1000x800 background and a 300x100 layer the translation is (350, 350); integer
        // division drops any half pixel.
        super.getMatrix().setTranslate((backgroundBitmap.getWidth() - textBitmap.getWidth()) / 2, (backgroundBitmap.getHeight() - textBitmap.getHeight()) / 2);
    }

    public void setMyLayer(MyLayer layer) {
        this.layer = layer;
        this.layer.setMatrix(super.getMatrix());
    }

    public void setHint(CharSequence cs) {
        // Each call starts from a fresh copy of the base, so earlier drawings vanish. Setting
        // backUpText to the hint is the marker cancelText tests.
        backgroundBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
        hintText = cs;
        backUpText = cs;
        if (backgroundFlag) {
            // As in setText: a mirrored bubble is redrawn as it is, not reloaded unmirrored.
            if (reverseFlag) {
                reverseColor();
            } else {
                setTexture(path, remark);
            }
        } else {
            Paint paint = new Paint();
            Canvas canvas = new Canvas(backgroundBitmap);
            textBitmap = getTextLayer(textSize, hintColor, cs);
            // The hint is drawn at the copy's top-left corner; textBitmap keeps the layer for
            // init's centring.
            canvas.drawBitmap(textBitmap, 0, 0, paint);
            setImageBitmap(backgroundBitmap);
        }
    }

    /**
     * Builds a transparent bitmap holding cs, wrapped to maxWidth. Each line is fontMetrics.bottom
     * minus fontMetrics.top tall. The width is the measured text width, or maxWidth when wrapping,
     * or abs(ascent) plus twice the leading when cs is empty.
     */
    private Bitmap getTextLayer(int textSize, int textColor, CharSequence cs) {
        Paint paint = new Paint();
        paint.setTextSize(sp2px(textSize, context));
        Bitmap bitmap = null;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int offsetX = 0, offsetY = 0, baseY = 0;
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        float textWidth = Math.abs(fontMetrics.ascent);
        int top = 0, ascent = 0, descent = 0, bottom = 0, left = 0;
        int totalLine = 1;
        if (cs.length() > 0) {
            int textLengh = cs.length() * sp2px(textSize, context);
            offsetX = sp2px(textSize, context) * 2;
            offsetY = sp2px(textSize, context) * 2;
            // baseY shifts every metric by twice the pixel size; differences such as bottom - top
            // are unchanged, and top serves as the first baseline.
            baseY = offsetX + 0;
            top = (int) (baseY + fontMetrics.top);
            ascent = (int) (baseY + fontMetrics.ascent);
            descent = (int) (baseY + fontMetrics.descent);
            bottom = (int) (baseY + fontMetrics.bottom);
            left = (int) (textWidth + fontMetrics.leading * 2);
            if (getTextWidth(paint, cs.toString()) > maxWidth) {
                // With maxWidth 972 and a measured width of 2000, 2000 / 972 + 1 = 3 lines, so the
                // bitmap is 972 wide and three line heights tall.
                totalLine = getTextWidth(paint, cs.toString()) / maxWidth + 1;
                bitmap = Bitmap.createBitmap(maxWidth, (bottom - top) * totalLine, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(getTextWidth(paint, cs.toString()), bottom - top, Bitmap.Config.ARGB_8888);
            }
        } else {
            offsetX = sp2px(textSize, context) * 2;
            offsetY = sp2px(textSize, context) * 2;
            baseY = offsetX + 0;
            top = (int) (baseY + fontMetrics.top);
            ascent = (int) (baseY + fontMetrics.ascent);
            descent = (int) (baseY + fontMetrics.descent);
            bottom = (int) (baseY + fontMetrics.bottom);
            left = (int) (textWidth + fontMetrics.leading * 2);
            bitmap = Bitmap.createBitmap(left, bottom - top, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        if (totalLine != 1) {
            for (int i = 0; i < totalLine; i++) {
                // The remaining text is measured on each pass, so every line takes as many
                // characters as fit, and the last pass draws whatever is left.
                int num = getSingleLineTextNum(paint, cs.toString());
                if (cs.length() > num) {
                    CharSequence line = cs.subSequence(0, num);
                    cs = cs.subSequence(num, cs.length());
                    // The drawing y is the baseline: line i sits at top plus i line heights.
                    canvas.drawText(line.toString(), 0, top + (bottom - top) * i, paint);
                } else {
                    canvas.drawText(cs.toString(), 0, top + (bottom - top) * i, paint);
                }
            }
        } else {
            canvas.drawText(cs.toString(), 0, top, paint);
        }
        return bitmap;
    }

    private void setBackgroundBitmap() {
        // A new ARGB_8888 bitmap starts fully transparent; backgroundWidth and backgroundHeight
        // must be positive or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
        this.bitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * With a texture, only textColor changes before the redraw. Without one, empty text keeps the
     * grey hint and leaves textColor unchanged, so a pick counts only once text exists.
     */
    public void setColor(int position) {
        if (backgroundFlag) {
            textColor = colorList[position];
            if (reverseFlag) {
                reverseColor();
            } else {
                setTexture(path, remark);
            }
        } else {
            Bitmap backgroundBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            Canvas canvas = new Canvas(backgroundBitmap);
            if (mText.equals("")) {
                // The y offset is a new Paint's default text size, not the textSize field.
                canvas.drawBitmap(getTextLayer(textSize, hintColor, hintText), 0, paint.getTextSize(), paint);
            } else {
                canvas.drawBitmap(getTextLayer(textSize, colorList[position], mText), 0, paint.getTextSize(), paint);
                textColor = colorList[position];
            }
            setImageBitmap(backgroundBitmap);
        }
    }

    public void setText(CharSequence cs) {
        Bitmap backgroundBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
        // A String, as the checks against "" expect; the popup passes its Editable.
        mText = cs.toString();
        if (backgroundFlag) {
            // As in setColor: a mirrored bubble is redrawn as it is, not reloaded unmirrored.
            if (reverseFlag) {
                reverseColor();
            } else {
                setTexture(path, remark);
            }
        } else {
            Paint paint = new Paint();
            Canvas canvas = new Canvas(backgroundBitmap);
            canvas.drawBitmap(getTextLayer(textSize, textColor, cs), 0, paint.getTextSize(), paint);
            setImageBitmap(backgroundBitmap);
        }
    }

    public String getText() {
        return mText.toString();
    }

    /**
     * backgroundFlag, remark and path are stored before decoding, so they remain set even when the
     * file cannot be read and the exception is only printed.
     */
    public void setTexture(String path, Network.Remark remark) {
        backgroundFlag = true;
        this.remark = remark;
        this.path = path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            FileInputStream fis = new FileInputStream(path);
            textureBitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            // Inner height is the full height minus the top and bottom fractions: 400 px with top
            // 0.1 and bottom 0.2 gives 400 - 40 - 80 = 280.
            textureHeight = (int) (textureBitmap.getHeight() - textureBitmap.getHeight() * remark.top - textureBitmap.getHeight() * remark.bottom);
            textureWidth = (int) (textureBitmap.getWidth() - textureBitmap.getWidth() * remark.left - textureBitmap.getWidth() * remark.right);
            maxWidth = textureWidth;
            maxHeight = textureHeight;
            Bitmap backgroundBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
            bubbleLocationX = (backgroundBitmap.getWidth() - textureBitmap.getWidth()) / 2;
            bubbleLocationY = (backgroundBitmap.getHeight() - textureBitmap.getHeight()) / 2;
            Paint paint = new Paint();
            Canvas canvas = new Canvas(backgroundBitmap);
            canvas.drawBitmap(textureBitmap, 0, 0, paint);
            if (!mText.equals("")) {
                Bitmap textLayer = getTextLayer(textSize, textColor, mText);
                // textSize-- passes the current size and lowers the field afterwards, so starting
                // from 26 the first rebuild is still at 26 and the next at 25. The loop ends once
                // i reaches the shrinking textSize.
                for (int i = 0; i < textSize; i++) {
                    if (textLayer.getHeight() <= maxHeight) {
                        // Centring is relative to the whole texture, not the inner box: a 600x400
                        // texture and a 300x100 layer give (150, 150).
                        canvas.drawBitmap(textLayer, (textureBitmap.getWidth() - textLayer.getWidth()) / 2, (textureBitmap.getHeight() - textLayer.getHeight()) / 2, paint);
                    } else {
                        textLayer = getTextLayer(textSize--, textColor, mText);
                    }
                }
            } else {
                Bitmap hintLayer = getTextLayer(textSize, hintColor, hintText);
                for (int i = 0; i < textSize; i++) {
                    if (hintLayer.getHeight() <= maxHeight) {
                        canvas.drawBitmap(hintLayer, (textureBitmap.getWidth() - hintLayer.getWidth()) / 2, (textureBitmap.getHeight() - hintLayer.getHeight()) / 2, paint);
                    } else {
                        hintLayer = getTextLayer(textSize--, hintColor, hintText);
                    }
                }
            }
            setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips reverseFlag and replaces textureBitmap with its mirror, so two calls restore the
     * original orientation. The text comes from its own layer and is never mirrored. Without a
     * loaded texture the exception is printed after the flag has already flipped.
     */
    public void reverseBackground() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (reverseFlag) {
            reverseFlag = false;
        } else {
            reverseFlag = true;
        }
        try {
            Bitmap backgroundBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            Canvas canvas = new Canvas(backgroundBitmap);
            Matrix matrix = new Matrix();
            // 第一个值设为负1：水平翻转
            float[] values = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
            matrix.setValues(values);
            // createBitmap shifts the mirrored result back to positive coordinates, so its width
            // and height are unchanged.
            textureBitmap = Bitmap.createBitmap(textureBitmap, 0, 0, textureBitmap.getWidth(), textureBitmap.getHeight(), matrix, true);
            canvas.drawBitmap(textureBitmap, 0, 0, paint);
            if (!mText.equals("")) {
                Bitmap textLayer = getTextLayer(textSize, textColor, mText);
                for (int i = 0; i < textSize; i++) {
                    if (textLayer.getHeight() <= maxHeight) {
                        canvas.drawBitmap(textLayer, (textureBitmap.getWidth() - textLayer.getWidth()) / 2, (textureBitmap.getHeight() - textLayer.getHeight()) / 2, paint);
                    } else {
                        textLayer = getTextLayer(textSize--, textColor, mText);
                    }
                }
            } else {
                Bitmap hintLayer = getTextLayer(textSize, hintColor, hintText);
                for (int i = 0; i < textSize; i++) {
                    if (hintLayer.getHeight() <= maxHeight) {
                        canvas.drawBitmap(hintLayer, (textureBitmap.getWidth() - hintLayer.getWidth()) / 2, (textureBitmap.getHeight() - hintLayer.getHeight()) / 2, paint);
                    } else {
                        hintLayer = getTextLayer(textSize--, hintColor, hintText);
                    }
                }
            }
            setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws from the cached textureBitmap without reading the file, so any mirroring is kept;
     * the fit-and-centre loop is the same as in setTexture.
     */
    public void reverseColor() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            Bitmap backgroundBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            Canvas canvas = new Canvas(backgroundBitmap);
            canvas.drawBitmap(textureBitmap, 0, 0, paint);
            if (!mText.equals("")) {
                Bitmap textLayer = getTextLayer(textSize, textColor, mText);
                for (int i = 0; i < textSize; i++) {
                    if (textLayer.getHeight() <= maxHeight) {
                        canvas.drawBitmap(textLayer, (textureBitmap.getWidth() - textLayer.getWidth()) / 2, (textureBitmap.getHeight() - textLayer.getHeight()) / 2, paint);
                    } else {
                        textLayer = getTextLayer(textSize--, textColor, mText);
                    }
                }
            } else {
                Bitmap hintLayer = getTextLayer(textSize, hintColor, hintText);
                for (int i = 0; i < textSize; i++) {
                    if (hintLayer.getHeight() <= maxHeight) {
                        canvas.drawBitmap(hintLayer, (textureBitmap.getWidth() - hintLayer.getWidth()) / 2, (textureBitmap.getHeight() - hintLayer.getHeight()) / 2, paint);
                    } else {
                        hintLayer = getTextLayer(textSize--, hintColor, hintText);
                    }
                }
            }
            setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes the texture's fitting with a fresh Remark, textSize 26 and the screen-based maxWidth,
     * then redraws the text or hint. reverseFlag and textureBitmap keep their values.
     */
    public void cancelTexture() {
        backgroundFlag = false;
        Network network = new Network(context);
        remark = network.new Remark();
        textSize = 26;
        maxWidth = (int) ((((PhotoActivity) context).getWindowManager().getDefaultDisplay().getWidth()) * 0.9);
        if (!mText.equals("")) {
            setText(mText);
        } else {
            setHint(hintText);
        }
    }

    public void confirmText() {
        // The value that cancelText falls back to.
        backUpText = mText;
    }

    public void cancelText() {
        // Restores the last confirmed text. A backup still equal to hintText means nothing was
        // confirmed since the last setHint, so the text is empty again.
        if (backUpText.equals(hintText)) {
            mText = "";
            setHint(backUpText);
        } else {
            setText(backUpText);
        }
    }

    /**
     * 获取文字总宽度
     *
     * @param paint
     * @param str
     * @return
     */
    public int getTextWidth(Paint paint, String str) {
        // Each width is rounded up before summing, so the total is at least the raw sum; null or
        // empty input gives 0.
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * 获取单行最大文字数
     *
     * @param paint
     * @param str
     * @return
     */
    public int getSingleLineTextNum(Paint paint, String str) {
        // Returns the index where the running width first reaches maxWidth, which is the count of
        // characters before it. At 100 px per character and maxWidth 972, the sum hits 1000 at
        // index 9, so 9 characters (900 px) fit.
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
                if (iRet >= maxWidth) {
                    return j;
                }
            }
        }
        return str.length();
    }

    public void toggleInputMethod() {
        // input starts null and nothing here assigns it, so a caller must set it first.
        input.toggleSoftInput(0, 0);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true tells the framework this view accepts text input, so the soft keyboard
        // can attach to it.
        return true;
    }

    public void setRemark(Network.Remark remark) {
        // Takes effect at the next setBackground call or texture render.
        this.remark = remark;
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        // The remark sets the opacity, and sets the padding as fractions of the background size:
        // with backgroundWidth 1000 and remark.left 0.1, the left padding is 100 px.
        if (remark != null) {
            int left = (int) (remark.left * backgroundWidth);
            int right = (int) (remark.right * backgroundWidth);
            int top = (int) (remark.top * backgroundHeight);
            int bottom = (int) (remark.bottom * backgroundHeight);
            this.setAlpha(remark.alpha);
            this.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bmp;
        // Without a texture, returns only the text layer, or the hint when the text is empty,
        // sized to the text rather than the background; the flag is false again on return.
        if (!backgroundFlag) {
            backgroundFlag = true;
            if (mText.equals("")) {
                bmp = getTextLayer(textSize, hintColor, hintText);
                backgroundFlag = false;
            } else {
                bmp = getTextLayer(textSize, textColor, mText);
                backgroundFlag = false;
            }
        } else {
            bmp = super.getBitmap();

        }
        return bmp;
    }

    /**
     * （将sp值转换为px值）
     */
    public static int sp2px(float spValue, Context context) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 26 sp at scale 2.75 gives 71.5
        // + 0.5 = 72 px.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;//获取当前手机的像素密度（字体缩放比例） 
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Rasterises the drawable at its intrinsic size and returns a horizontally mirrored copy.
     * Opaque drawables use RGB_565, which has no alpha channel; a drawable that reports -1 for its
     * intrinsic size makes createBitmap throw.
     */
    public BitmapDrawable reverseBackground(Drawable drawable) {
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        Matrix m = new Matrix();
        // 第一个值设为负1：水平翻转
        float[] values = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
        m.setValues(values);
        return new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    @Override
    public void setMyImage(String filepath, String url) {
        setMyImage(null, filepath, url, null, Common.GetImgOptions());
    }

    @Override
    public void setMyImage(String apkName, String preFilePath, String resourceUrl, String defaultImgPath, BitmapFactory.Options option) {
        // A failed open or decode leaves the view unchanged and logs nothing.
        Bitmap decoded;
        try {
            if (preFilePath != null && preFilePath.length() > 0) {
                FileInputStream fis = new FileInputStream(preFilePath);
                if (option == null) {
                    decoded = BitmapFactory.decodeStream(fis);
                } else {
                    decoded = BitmapFactory.decodeStream(fis, null, option);
                }
                fis.close();
                if (decoded != null) {
                    BitmapDrawable bd = new BitmapDrawable(decoded);
                    // The background size is updated before setBackground so the remark padding
                    // scales to the new image, and bitmap becomes the mutable base that later text
                    // renders draw over.
                    backgroundHeight = bd.getBitmap().getHeight();
                    backgroundWidth = bd.getBitmap().getWidth();
                    this.bitmap = Bitmap.createBitmap(decoded).copy(Bitmap.Config.ARGB_8888, true);
                    setBackground(bd);
                }
            }
        } catch (Exception e) {
        }
    }
}
