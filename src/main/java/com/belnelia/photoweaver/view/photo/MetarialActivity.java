/*
 * Shows one material image with its tags and lets the user edit the tags, use the image in
 * PhotoActivity, delete it, or go back, with the behaviour picked by the intent_flag extra.
 * onCreate reads the launch extras in initData, which parses the '$'-separated tag string into
 * metarialTagList, and then initView binds the views and click handlers. The on-screen tag grid
 * and the tag-editing popup share metarialTagList. While the popup is open, keywordSelectList
 * holds one "0"/"1" selection flag per tag at the same index. Tag edits are written back as a
 * '$'-joined string, and deletions remove files and rows, both through MyDB guarded by getLock and
 * releaseLock.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.tool.FileManager;
import com.belnelia.photoweaver.view.MyImageView;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MetarialActivity extends Activity {

    /**
     * Values of the "intent_flag" extra that name the screen that opened this activity; the code
     * also handles a fifth value, 5, which picks the same button box as MINE and goes back by
     * finishing.
     */
    public static final int MATERIAL = 1;
    public static final int BUBBLE = 2;
    public static final int SCENE = 3;
    public static final int MINE = 4;

    private Context context;
    private MyDB myDB;
    private MyImageView metarialImage = null;
    private GridView metarialGridView = null;
    private ImageView metarialBack = null;
    private ImageView metarialUse = null;
    private ImageView metarialDelete = null;
    private ImageView mykeyword = null;
    private ImageView myUse = null;
    private ImageView myDelete = null;
    private LinearLayout metarialButtonBox = null;
    private LinearLayout metarialBackGround = null;
    private RelativeLayout myButtonBox = null;
    private RelativeLayout mainLayout = null;

    private PopupWindow popupWindow = null;

    private String metarialTag = null;
    private String metarialSrc = null;
    /**
     * Row key of the material; the SQL below uses it as mid in the material and scene tables and
     * as bid in the bubble table.
     */
    private int metarialMid = -1;
    /**
     * For MINE this holds the "mine_position" extra instead of a theme id; the back and delete
     * routes pass it on as "theme_id" or "item_id".
     */
    private int themeID = -1;
    /**
     * Type code read from the extras: 2 selects the bubble table and 3 the scene path in
     * deleteMaterial and updateMaterialKeyword; any other value uses the material table.
     */
    private int metarialType = -1;
    private int intentFlag = -1;

    private String[] metarialTags = null;

    private List<String> metarialTagList = null;
    /**
     * One "0" (not selected) or "1" (selected) per entry of metarialTagList at the same index; it
     * is rebuilt by initSelect and is only meaningful while the popup is open.
     */
    private List<String> keywordSelectList = null;

    private KeywordGridViewAdapter keywordGridViewAdapter = null;
    private MetarialGridViewAdapter metarialGridViewAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metarial);
        // initData must run before initView, since initView reads intentFlag and metarialSrc and
        // binds metarialGridViewAdapter, which initData creates.
        initData();
        initView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.metarial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //数据初始化
    private void initData() {

        context = this;

        // The launching intent must carry extras; every later branch depends on this flag, so it
        // is read first.
        intentFlag = getIntent().getExtras().getInt("intent_flag");

        // MINE launches use their own "mine_*" keys and leave metarialMid and metarialType at -1;
        // all other flags read the "metarial_*" keys.
        if (intentFlag != MINE) {
            metarialTag = getIntent().getExtras().getString("metarial_tag");
            metarialSrc = getIntent().getExtras().getString("metarial_img");
            metarialMid = getIntent().getExtras().getInt("metarial_mid");
            themeID = getIntent().getExtras().getInt("theme_id");
            metarialType = getIntent().getExtras().getInt("metarial_type");
        } else {
            metarialSrc = getIntent().getExtras().getString("mine_src");
            metarialTag = getIntent().getExtras().getString("mine_tag");
            themeID = getIntent().getExtras().getInt("mine_position");
        }

        if (metarialTag != null) {
            // Tags are stored as "$tag1$tag2". For example, "$cat$dog" splits into ["", "cat",
            // "dog"], and the leading "" is dropped later in arrayToList. If the string does not
            // start with '$', the first piece loses its first character, so "xcat$dog" gives
            // ["cat", "dog"]. String.split also drops trailing empty pieces.
            metarialTags = metarialTag.split("\\$");
            if (!metarialTags[0].equals("")) {
                metarialTags[0] = metarialTags[0].substring(1);
            }
        } else {
            // Without a tag string, the list starts from a single "" that arrayToList then
            // removes, so metarialTagList starts empty.
            metarialTags = new String[1];
            metarialTags[0] = "";
        }

        arrayToList();

        keywordGridViewAdapter = new KeywordGridViewAdapter();
        metarialGridViewAdapter = new MetarialGridViewAdapter();
        myDB = MyDB.getInstance(context);

    }

    /**
     * Copies metarialTags into a fresh metarialTagList. List.remove(Object) drops only the first
     * "" entry, which is the empty piece in front of the leading '$', so an empty piece between
     * two '$' signs would stay in the list.
     */
    private void arrayToList() {
        metarialTagList = new ArrayList<String>();
        for (int i = 0; i < metarialTags.length; i++) {
            metarialTagList.add(metarialTags[i].replace("$", ""));
        }
        metarialTagList.remove("");
    }

    private void initView() {

        metarialImage = (MyImageView) findViewById(R.id.metarial_img);
        metarialGridView = (GridView) findViewById(R.id.metarial_keyword);
        metarialBack = (ImageView) findViewById(R.id.metarial_back);
        metarialUse = (ImageView) findViewById(R.id.meterial_use);
        metarialDelete = (ImageView) findViewById(R.id.meterial_delete);
        mainLayout = (RelativeLayout) findViewById(R.id.metarial_layout);
        metarialBackGround = (LinearLayout) findViewById(R.id.metarial_background);
        mykeyword = (ImageView) findViewById(R.id.meterial_keyword_my);
        myUse = (ImageView) findViewById(R.id.meterial_use_my);
        myDelete = (ImageView) findViewById(R.id.meterial_delete_my);
        metarialButtonBox = (LinearLayout) findViewById(R.id.metarial_theme_button_box);
        myButtonBox = (RelativeLayout) findViewById(R.id.metarial_theme_button_box_my);

        // The main grid is bound here, after initData has filled metarialTagList, so it shows the
        // parsed tags from the start.
        metarialGridView.setAdapter(metarialGridViewAdapter);

        // MINE and 5 show the "my" button box, and every other flag shows the material box. With
        // flag 5 the "my" buttons still take their non-MINE branches, because those branches test
        // intentFlag != MINE.
        if (intentFlag == MINE || intentFlag == 5) {
            metarialButtonBox.setVisibility(View.INVISIBLE);
            myButtonBox.setVisibility(View.VISIBLE);
        } else {
            metarialButtonBox.setVisibility(View.VISIBLE);
            myButtonBox.setVisibility(View.INVISIBLE);
        }

        if (intentFlag != MINE) {
            // The placeholder drawable shows while loading. Decoded images stay in memory only,
            // never on disk, and RGB_565 uses 2 bytes per pixel instead of 4 with no alpha.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading_image)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            ImageLoader.getInstance().displayImage(metarialSrc, metarialImage, options);
        } else {
            metarialImage.setMyImage(metarialSrc, null);
        }

        mykeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 of metarialTagList holds the "新建标签+" entry while the popup is open. It is
                // inserted before initSelect() so that keywordSelectList gets a matching slot, and
                // removed again when the popup closes, before the confirm button saves.
                metarialTagList.add(0, "新建标签+");
                initSelect();
                // A new popup is built on every click. It fills the parent and is focusable, so it
                // can take typed input and closes on a touch outside it or on back, which fires
                // the dismiss listener below.
                popupWindow = new PopupWindow(keywordPopUpWindowView(), WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, true);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // ADJUST_PAN pans the popup when the keyboard opens instead of resizing it.
                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                // However the popup closes (confirm, a touch outside or back), the background is
                // hidden and the "新建标签+" entry dropped, so it is never written into the stored
                // tag string.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        metarialBackGround.setVisibility(View.INVISIBLE);
                        metarialTagList.remove(0);
                        metarialGridViewAdapter.notifyDataSetChanged();
                    }
                });
                popupWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                // The background layer is brought to the front and shown while the popup is open.
                // Closing the popup hides it again.
                metarialBackGround.bringToFront();
                metarialBackGround.requestLayout();
                metarialBackGround.setVisibility(View.VISIBLE);
                mainLayout.invalidate();
            }
        });

        metarialBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                //根据上级Activity的情况进行相应的跳转
                switch (intentFlag) {
                    case MATERIAL:
                        intent.putExtra("theme_id", themeID);
                        intent.setClass(MetarialActivity.this, ThemeActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case BUBBLE:
                        intent.putExtra("item_id", themeID);
                        intent.setClass(MetarialActivity.this, ItemActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case SCENE:
                        intent.setClass(MetarialActivity.this, BubbleActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case MINE:
                        finish();
                        break;
                    case 5:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });

        myUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (intentFlag != MINE) {
                    Intent intent = new Intent();

                    // The application object receives this activity, the file path resolved by
                    // FileManager under "theme", the type and the mid before PhotoActivity starts
                    // with intent_flag 0. finishAllActivity is then called last.
                    MyApplication.getInstance().pushOneActivity(MetarialActivity.this);
                    MyApplication.getInstance().setMaterialPath(FileManager.getImgPath(metarialSrc, "theme", context));
                    MyApplication.getInstance().setType(metarialType);
                    MyApplication.getInstance().setMid(metarialMid);
                    MyApplication.getInstance().singleMatial();

                    intent.putExtra("intent_flag", 0);
                    intent.setClass(MetarialActivity.this, PhotoActivity.class);
                    startActivity(intent);

                    MyApplication.getInstance().finishAllActivity();
                } else {
                    Intent intent = new Intent();

                    MyApplication.getInstance().pushOneActivity(MetarialActivity.this);
                    // In the MINE case the single source path is wrapped in a one-element list and
                    // passed through setMyImagesPath, and the multi-material mode is selected.
                    List<String> srcList = new ArrayList<String>();
                    srcList.add(metarialSrc);
                    MyApplication.getInstance().setMyImagesPath(srcList);
                    MyApplication.getInstance().multiMatrial();
                    MyApplication.getInstance().setMyImageFlage();

                    intent.putExtra("intent_flag", 0);
                    intent.setClass(MetarialActivity.this, PhotoActivity.class);
                    startActivity(intent);

                    MyApplication.getInstance().finishAllActivity();
                }
            }
        });

        metarialUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (intentFlag != MINE) {
                    Intent intent = new Intent();

                    MyApplication.getInstance().pushOneActivity(MetarialActivity.this);
                    MyApplication.getInstance().setMaterialPath(FileManager.getImgPath(metarialSrc, "theme", context));
                    // Same as the myUse handler except for ordering: here singleMatial runs before
                    // setType and setMid.
                    MyApplication.getInstance().singleMatial();
                    MyApplication.getInstance().setType(metarialType);
                    MyApplication.getInstance().setMid(metarialMid);

                    intent.putExtra("intent_flag", 0);
                    intent.setClass(MetarialActivity.this, PhotoActivity.class);
                    startActivity(intent);

                    MyApplication.getInstance().finishAllActivity();
                } else {
                    Intent intent = new Intent();

                    MyApplication.getInstance().pushOneActivity(MetarialActivity.this);
                    // In the MINE case the raw source path is stored as the material path, unlike
                    // myUse, which passes it as a one-element list.
                    MyApplication.getInstance().setMaterialPath(metarialSrc);
                    MyApplication.getInstance().multiMatrial();
                    MyApplication.getInstance().setMyImageFlage();

                    intent.putExtra("intent_flag", 0);
                    intent.setClass(MetarialActivity.this, PhotoActivity.class);
                    startActivity(intent);

                    MyApplication.getInstance().finishAllActivity();
                }
            }
        });

        myDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is confirmed first. Cancel only closes the dialog, and confirm deletes
                // the files and rows before routing.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确定删除素材？");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMaterial();
                        Intent intent = new Intent();
                        //根据上级Activity的情况进行相应的跳转
                        switch (intentFlag) {
                            case MATERIAL:
                                intent.putExtra("theme_id", themeID);
                                intent.setClass(MetarialActivity.this, ThemeActivity.class);
                                startActivity(intent);
                                break;
                            case BUBBLE:
                                intent.putExtra("item_id", themeID);
                                intent.setClass(MetarialActivity.this, ItemActivity.class);
                                startActivity(intent);
                                break;
                            case SCENE:
                                intent.setClass(MetarialActivity.this, BubbleActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            case MINE:
                                intent.putExtra("intent_flag", 1);
                                intent.setClass(MetarialActivity.this, DLCActivity.class);
                                startActivity(intent);
                                break;
                            case 5:
                                intent.putExtra("intent_flag", 1);
                                intent.setClass(MetarialActivity.this, DLCActivity.class);
                                startActivity(intent);
                                break;
                            default:

                                break;
                        }
                        finish();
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

        // Same confirm-then-delete flow as myDelete, with the same routes. The SCENE case here
        // relies only on the finish() after the switch.
        metarialDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确定删除素材？");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMaterial();
                        Intent intent = new Intent();
                        //根据上级Activity的情况进行相应的跳转
                        switch (intentFlag) {
                            case MATERIAL:
                                intent.putExtra("theme_id", themeID);
                                intent.setClass(MetarialActivity.this, ThemeActivity.class);
                                startActivity(intent);
                                break;
                            case BUBBLE:
                                intent.putExtra("item_id", themeID);
                                intent.setClass(MetarialActivity.this, ItemActivity.class);
                                startActivity(intent);
                                break;
                            case SCENE:
                                intent.setClass(MetarialActivity.this, BubbleActivity.class);
                                startActivity(intent);
                                break;
                            case MINE:
                                intent.putExtra("intent_flag", 1);
                                intent.setClass(MetarialActivity.this, DLCActivity.class);
                                startActivity(intent);
                                break;
                            case 5:
                                intent.putExtra("intent_flag", 1);
                                intent.setClass(MetarialActivity.this, DLCActivity.class);
                                startActivity(intent);
                                break;
                            default:

                                break;
                        }
                        finish();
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
    }

    /**
     * Resets every selection to "0" and matches keywordSelectList's size to metarialTagList. Any
     * change to the tag list that does not also insert into keywordSelectList must be followed by
     * this call, or the adapter will read out of range.
     */
    private void initSelect() {
        keywordSelectList = new ArrayList<String>();
        for (int i = 0; i < metarialTagList.size(); i++) {
            keywordSelectList.add("0");
        }
    }

    //构建标签编辑PopupWindow的视图
    private View keywordPopUpWindowView() {
        View view = LayoutInflater.from(context).inflate(R.layout.add_key_word_popupwindow, null);
        GridView keywordGridView = (GridView) view.findViewById(R.id.add_collection_keyword_gridview);
        ImageView deleteButton = (ImageView) view.findViewById(R.id.add_collection_keyword_delete);
        ImageView confirmButton = (ImageView) view.findViewById(R.id.add_collection_keyword_save);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() runs the dismiss listener first, which removes the "新建标签+" entry at
                // index 0. The list that updateMaterialKeyword then saves therefore holds only
                // real tags. Reversing these two calls would store that entry as a tag.
                popupWindow.dismiss();
                updateMaterialKeyword();
                metarialGridViewAdapter.notifyDataSetChanged();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the tags whose flag is "1". For example, with tags [新建标签+, a, b, c] and
                // flags [0, 1, 0, 1], it collects a and c, leaving [新建标签+, b]. Position 0 never
                // becomes "1" because tapping it opens the new-tag dialog, so the "新建标签+" entry is
                // never removed here.
                List<String> selectedTags = new ArrayList<String>();
                for (int i = 0; i < keywordSelectList.size(); i++) {
                    if (keywordSelectList.get(i).equals("1")) {
                        selectedTags.add(metarialTagList.get(i));
                    }
                }
                // removeAll removes every entry equal to a selected string. initSelect must follow
                // because the list got shorter and the old flags no longer line up.
                metarialTagList.removeAll(selectedTags);
                initSelect();
                keywordGridViewAdapter.notifyDataSetChanged();

            }
        });

        keywordGridView.setAdapter(keywordGridViewAdapter);

        keywordGridView.setOnItemClickListener(KeywordGridOnItemClickListener);

        return view;
    }

    private AdapterView.OnItemClickListener KeywordGridOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the "新建标签+" entry, which opens the dialog for a new tag; every other
            // position toggles that tag's selection.
            if (position == 0) {

                final EditText keywordText;
                View v = (View) LayoutInflater.from(context).inflate(R.layout.dialog_material_keyword, null);
                keywordText = (EditText) v.findViewById(R.id.metarial_keyword_edittext);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                keywordText.setSingleLine();
                builder.setTitle("标签").setView(v);

                // The soft keyboard is shown 500 ms later on the Timer thread, which then ends.
                // Calling it at once, before the dialog window exists, would not open it.
                final Timer timer = new Timer();

                // Focus is requested now so that the EditText is the focused view when the delayed
                // showSoftInput call reaches it.
                keywordText.requestFocus();
                //延迟弹出软键盘
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) keywordText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(keywordText, 0);
                        // Cancelling the Timer from inside its own task ends its background thread
                        // after this single run.
                        timer.cancel();
                    }
                }, 500);

                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean exists = false;
                        String keyword = keywordText.getText().toString();
                        // The duplicate check runs over the whole list, including "新建标签+", so that
                        // exact text is also rejected as an existing tag.
                        for (int i = 0; i < metarialTagList.size(); i++) {
                            if (metarialTagList.get(i).equals(keyword)) {
                                Toast.makeText(context, "标签已存在", Toast.LENGTH_SHORT).show();
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            // Only plain spaces are removed before this emptiness check, so a
                            // keyword made only of spaces is rejected, while other whitespace
                            // counts as content.
                            if (keyword.replace(" ", "").length() != 0) {
                                // The list still holds "新建标签+" at index 0, so a size of 7 means 6
                                // real tags. With 5 real tags the size is 6, the add is allowed,
                                // and the result is 6 real tags. With 6 it is refused.
                                if (metarialTagList.size() > 6) {
                                    Toast.makeText(context, "最多只能有6个标签", Toast.LENGTH_SHORT).show();
                                } else {
                                    // length() counts UTF-16 chars, spaces included, so "a b c" (5
                                    // chars) passes and "abcdef" fails. The builder's button
                                    // closes the dialog after this handler returns, so a rejected
                                    // keyword shows its toast and the dialog closes as well.
                                    if ((keyword.length() <= 5) && (keyword.length() > 0)) {
                                        // The new tag goes to index 1, right after the "新建标签+"
                                        // entry, and a "0" is inserted at the same index so both
                                        // lists keep the same size and alignment.
                                        metarialTagList.add(1, keyword);
                                        keywordSelectList.add(1, "0");
                                        dialog.dismiss();
                                        keywordGridViewAdapter.notifyDataSetChanged();
                                    } else if (keyword.length() > 5) {
                                        Toast.makeText(context, "标签不能超过5个字符", Toast.LENGTH_SHORT).show();
                                    } else if (keyword.length() == 0) {
                                        Toast.makeText(context, "标签不能为空", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(context, "标签不能全部为空格", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The keyboard is hidden using the EditText's window token before the
                        // dialog closes.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(keywordText.getWindowToken(), 0);
                        dialog.dismiss();

                    }
                });
                builder.show();
            } else {
                // Selection is kept as the strings "0" and "1" in keywordSelectList, at the same
                // position as the tag in metarialTagList.
                if (keywordSelectList.get(position).equals("0")) {
                    keywordSelectList.set(position, "1");
                } else {
                    keywordSelectList.set(position, "0");
                }
                keywordGridViewAdapter.notifyDataSetChanged();
            }
        }
    };

    private void updateMaterialKeyword() {
        if (intentFlag != MINE) {
            // Builds "$tag1$tag2" from the list, the format initData parses. For example, [cat,
            // dog] gives "$cat$dog", and an empty list gives "".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < metarialTagList.size(); i++) {
                sb.append("$" + metarialTagList.get(i));
            }

            // If the database lock is not granted, nothing is written and the edited tags remain
            // only in memory for this screen.
            if (!myDB.getLock()) {
                return;
            }
            String sql = "";
            // Type 2 rows live in the bubble table keyed by bid; every other non-MINE type updates
            // the material table by mid. Both pass the values as bind arguments.
            if (metarialType != 2) {
                sql = "update material set tag = ? where mid = ?";
                myDB.db.execSQL(sql, new Object[]{sb.toString(), metarialMid});

            } else {
                sql = "update bubble set tag = ? where bid = ?";
                myDB.db.execSQL(sql, new Object[]{sb.toString(), metarialMid});
            }
            myDB.releaseLock();
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < metarialTagList.size(); i++) {
                sb.append("$" + metarialTagList.get(i));
            }
            if (myDB.getLock()) {
                // MINE images store their tags in the key column of myimage, matched by the source
                // path in the escaped form that MyDB.sqliteEscape produces.
                String sql = "update myimage set key = ? where src = ?";
                myDB.db.execSQL(sql, new Object[]{sb.toString(), MyDB.sqliteEscape(metarialSrc)});
                myDB.releaseLock();
            }
        }

    }

    private void deleteMaterial() {
        if (intentFlag != MINE) {
            // Non-scene materials are a single file under the "theme" image path plus one row, in
            // material or, for type 2, in bubble, matched by source. Type 3 scenes also own
            // several files listed in the scene table.
            if (metarialType != 3) {
                File file = new File(FileManager.getImgPath(metarialSrc, "theme", context));

                // A missing file shows a toast, but the database row is still deleted below.
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                        Toast.makeText(context, "素材已删除", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "该素材不存在", Toast.LENGTH_SHORT).show();
                }

                try {
                    if (myDB.getLock()) {
                        String sql = "";
                        if (metarialType != 2) {
                            sql = "delete from material where materialSrc = \"" + MyDB.sqliteEscape(metarialSrc) + "\"";
                        } else {
                            sql = "delete from bubble where src = \"" + MyDB.sqliteEscape(metarialSrc) + "\"";
                        }
                        myDB.db.execSQL(sql, new Object[0]);
                        myDB.releaseLock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                List<String> paths = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                try {
                    if (!myDB.getLock()) {
                        return;
                    }
                    // Column index 4 of each scene row for this mid holds an escaped file name.
                    // sqliteRegain restores it, and it is appended to the "theme" directory path
                    // from FileManager to get the full file path.
                    String sql = "select * from scene where mid = " + metarialMid;
                    Cursor c = myDB.db.rawQuery(sql, new String[]{});

                    while (c.moveToNext()) {
                        paths.add(FileManager.getImgPath("", "theme", context) + MyDB.sqliteRegain(c.getString(4)));
                        names.add(MyDB.sqliteRegain(c.getString(4)));
                    }
                    c.close();

                    // The lock is held only for the query, and the per-file deletes below take it
                    // again for each row.
                    myDB.releaseLock();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (paths.size() != 0) {
                    for (int i = 0; i < paths.size(); i++) {
                        // Each scene row is removed only when its file exists and is deleted. A
                        // missing file leaves its row in place and shows a toast. If the lock is
                        // refused mid-loop, the method returns before the material row is deleted.
                        File file = new File(paths.get(i));
                        if (file.exists()) {
                            if (file.isFile()) {
                                file.delete();

                                if (!myDB.getLock()) {
                                    return;
                                }
                                String sql = "delete from scene where src = \"" + MyDB.sqliteEscape(names.get(i)) + "\"";
                                myDB.db.execSQL(sql, new Object[0]);
                                myDB.releaseLock();
                                Toast.makeText(context, "素材已删除", Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            Toast.makeText(context, "该素材不存在", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                try {
                    if (myDB.getLock()) {
                        String sql = "";
                        // After the scene files, the material row itself is deleted by its escaped
                        // source path.
                        sql = "delete from material where materialSrc = \"" + MyDB.sqliteEscape(metarialSrc) + "\"";

                        myDB.db.execSQL(sql, new Object[0]);
                        myDB.releaseLock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For MINE, metarialSrc is a full file path used directly, and the rows for that path
            // in both myimage and myscene are deleted under one lock.
            File file = new File(metarialSrc);

            List<String> names = new ArrayList<String>();
            List<String> scenePaths = new ArrayList<String>();
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                    Toast.makeText(context, "素材已删除", Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(context, "该素材不存在", Toast.LENGTH_SHORT).show();
            }
            try {
                if (myDB.getLock()) {
                    String sql = "delete from myimage where src = \"" + MyDB.sqliteEscape(metarialSrc) + "\"";
                    myDB.db.execSQL(sql, new Object[0]);
                    sql = "delete from myscene where src = \"" + MyDB.sqliteEscape(metarialSrc) + "\"";
                    myDB.db.execSQL(sql, new Object[0]);
                    myDB.releaseLock();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }


    }

    /**
     * This grid shows the tags inside the popup. It reads metarialTagList and keywordSelectList by
     * the same position, so both lists must have the same size.
     */
    private class KeywordGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return metarialTagList.size();
        }

        @Override
        public Object getItem(int position) {
            return metarialTagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Views are reused through a ViewHolder kept in the view's tag, so findViewById runs
            // only when a new row is inflated.
            String s = (String) getItem(position);
            ViewHolder viewHolder;

            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_material_keyword_add, null);
                viewHolder.metarialTag = (TextView) convertView.findViewById(R.id.keyword_item);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if(s != null) {
                viewHolder.metarialTag.setText(s);
            }

            // The adapter reads keywordSelectList at the same position it shows from
            // metarialTagList. Selected tags are drawn in rgb(115, 60, 133) and the rest in white.
            if (keywordSelectList.get(position).equals("1")) {
                viewHolder.metarialTag.setTextColor(Color.rgb(115, 60, 133));
            } else {
                viewHolder.metarialTag.setTextColor(Color.WHITE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView metarialTag = null;
        }
    }

    /**
     * This grid shows the material's tags on the main screen. It shares metarialTagList with the
     * popup, so edits show up after notifyDataSetChanged.
     */
    private class MetarialGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return metarialTagList.size();
        }

        @Override
        public Object getItem(int position) {
            return metarialTagList.get(position);
        }

        /**
         * Every item reports id 0, so the click handler identifies a tag by position only.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String s = (String) getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_metarial_gridview, null);
                viewHolder.metarialTag = (TextView) convertView.findViewById(R.id.metarial_tag);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only non-empty tags set text; an empty entry leaves whatever text the TextView
            // already has.
            if (!s.equals("")) {
                viewHolder.metarialTag.setText(s);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView metarialTag = null;
        }
    }
}
