/*
 * Fetches device registration, feedback, bubble, banner, theme and material data from a remote
 * service through NetworkTool, and turns the JSON replies into the holder classes declared here.
 * Each public fetch first checks ConnStatus. When offline it returns an empty result or a failed
 * MyReturn, and it prints and swallows any exception, so callers get partial or empty data instead
 * of errors. The bubble and material parsers read the local SQLite tables through MyDB once per
 * reply and mark items whose mid is already stored. Chinese titles are cut out of JSON text by
 * fixed character offsets.
 */
package com.belnelia.photoweaver.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;

import com.belnelia.photoweaver.tool.ConnStatus;
import com.belnelia.photoweaver.tool.NetworkTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context used for connectivity checks, preferences and requests, plus the shared MyDB
 * instance. The nested holder classes are non-static, so creating one needs an enclosing Network
 * instance.
 */
@SuppressWarnings("All")
public class Network {

    private Context context;
    /**
     * Obtained once in the constructor through MyDB.getInstance. Every local read and the theme
     * cache go through its db handle.
     */
    private MyDB myDB;

    public class Material {
        public int mid;
        public int type;
        public int tid;
        public String materialTitle;
        public String materialSrc;
        public String materialThumb;
        public String zipSrc;
        public String tag;
        public int width;
        public int height;
        /**
         * Set to 1 when this mid is found in the local material or bubble list read during
         * parsing, and to 0 otherwise.
         */
        public int dowloadFlag;
        /**
         * Pre-allocated so the cursor readers can assign remark.top and the other fields directly.
         * Server parsing replaces it only for bubbles and for type 2 materials.
         */
        public Remark remark = new Remark();
        /**
         * Filled by analyseLayers in server order. It stays empty when the reply has no layer
         * text.
         */
        public List<Layers> layerList = new ArrayList<Layers>();
    }

    public class Remark {
        public float top;
        public float bottom;
        public float left;
        public float right;
        public float alpha;
        /**
         * Packed colour from Color.rgb, so its alpha byte is always opaque. The separate alpha
         * field carries the server's alpha value.
         */
        public int color;
    }

    public class Layers {
        public int type;
        /**
         * Set only for type 1 layers. For any other type the server's src string goes into text
         * instead.
         */
        public String src;
        public String text;
        public int alpha;
        public float angle;
        public int height;
        public int width;
        public int x;
        public int y;
    }

    public class Theme {
        public String title;
        public String cover;
        public int id;
        /**
         * In getThemeList this comes from the "theme_isnew<id>" preference, with 0 when unset.
         * getPopular always sets 0, and searchThemeList leaves it at the default 0.
         */
        public int flag;
    }

    public class ThemeMaterial {
        public String title;
        public String cover;
        public int id;
        public List<Material> materialList = new ArrayList<Material>();
        public String remark;
    }

    public class Item {
        public String title;
        public String cover;
        public int id;
        /**
         * Comes from the "item_isnew<id>" preference, which defaults to true, so an item never
         * marked counts as new.
         */
        public boolean flag;
        public String tag;
    }

    public class ChatMsg {
        public String text;
        /**
         * Read from the feedback's "type" field. sendReview always posts type 0.
         */
        public int type = 0;
    }

    public class Banner {
        public String img;
        public String link;
    }


    public Network(Context context) {
        this.context = context;

        // Taking the singleton means every Network instance shares one database object and its
        // lock.
        myDB = MyDB.getInstance(context);
    }

    //缓存素材集信息
    public void insertListTheme(List<Theme> listTheme) {
        // An empty list returns at once without taking the database lock.
        int size = listTheme.size();
        if (size != 0) {
            // When the lock is not granted, the whole list is skipped silently and nothing is
            // cached. The lock is released only on the path that acquired it.
            if (myDB.getLock()) {
                String sql = "replace into theme_serial " +
                        "(id,cover,title,flag) " +
                        "values (?,?,?,?)";
                for (int i = 0; i < size; i++) {
                    Theme theme = listTheme.get(i);
                    // REPLACE INTO overwrites any row that clashes on a unique key, so caching the
                    // same theme again updates it instead of failing. Text columns pass through
                    // MyDB.sqliteEscape and are read back with sqliteRegain elsewhere.
                    myDB.db.execSQL(sql, new Object[]{theme.id, MyDB.sqliteEscape(theme.cover), MyDB.sqliteEscape(theme.title), theme.flag});
                }
                myDB.releaseLock();
            }
        }
    }


    //注册
    public MyReturn registerDevice(String id) {
        String req_type = "device";
        // Returns a failed MyReturn with a fixed message when offline or when id is null.
        // Otherwise it posts the uuid, platform and a fixed channel to the device "create" action,
        // and MyReturn.getReturn interprets the reply.
        if (ConnStatus.getStatus(context) == false) {
            return MyReturn.getFailedReturn("网络不给力");
        } else {
            try {
                if (id != null) {
                    List<String> keys = new ArrayList<String>();
                    List<String> values = new ArrayList<String>();

                    String channel = "baidu";

                    keys.add("uuid");
                    values.add(id);
                    keys.add("type");
                    values.add("ANDROID");
                    keys.add("channel");
                    values.add(channel);

                    String data = NetworkTool.post(req_type, "create", keys, values, context);

                    return MyReturn.getReturn(data);
                } else {
                    return MyReturn.getFailedReturn("参数错误");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the post or reply handling becomes a generic failed MyReturn
                // instead of reaching the caller.
                return MyReturn.getFailedReturn("出错了");
            }
        }
    }

    //发送意见
    public MyReturn sendReview(String id, String msg) {
        String req_type = "feedback";
        if (ConnStatus.getStatus(context) == false) {
            return MyReturn.getFailedReturn("网络不给力");
        } else {
            try {
                if (id != null && msg != null) {
                    List<String> keys = new ArrayList<String>();
                    List<String> values = new ArrayList<String>();

                    // The manufacturer and device name are joined with a space and sent as the
                    // feedback's remark field.
                    String deviceInfo = Build.MANUFACTURER + " " + Build.DEVICE;

                    keys.add("uuid");
                    values.add(id);
                    keys.add("msg");
                    values.add(msg);
                    keys.add("type");
                    // Feedback sent from the app is always type 0, which matches the default of
                    // ChatMsg.type.
                    values.add(Integer.toString(0));
                    keys.add("remark");
                    values.add(deviceInfo);

                    String data = NetworkTool.post(req_type, "create", keys, values, context);

                    return MyReturn.getReturn(data);

                } else {
                    return MyReturn.getFailedReturn("参数错误");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return MyReturn.getFailedReturn("出错了");
            }
        }
    }

    //获取意见
    public List<ChatMsg> getReviews(String id, int start, int size) {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        String req_type = "feedback";
        if (ConnStatus.getStatus(context) == false) {
            return list;
        }

        try {
            String params = "";

            // The start offset is always sent. The size is sent only when it is positive or
            // exactly -1, so 0 and other negatives leave the server's default paging. For example,
            // start 0 and size 20 give "&start=0&size=20".
            params += "&start=" + start;

            if (size > 0) {
                params += "&size=" + size;
            } else if (size == -1) {
                params += "&size=" + size;
            }

            // The device id becomes part of the request path, so a null id produces the path
            // "device/null".
            String data = NetworkTool.get(req_type, "device/" + id, params, context);
            list = getReviewsByJSON(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<ChatMsg> getReviewsByJSON(String data) {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        try {
            JSONObject jo = new JSONObject(data);
            // When the reply lacks success:true, an empty list is returned. A malformed reply is
            // caught below, and the list holds whatever entries were added before the failure.
            if (jo.optBoolean("success")) {

                JSONArray ja = jo.optJSONArray("feedbacks");

                // If "feedbacks" is absent, ja is null and the resulting exception is caught
                // below, which leaves the list empty.
                for (int i = 0; i < ja.length(); i++) {
                    ChatMsg chatMsg = new ChatMsg();
                    jo = ja.getJSONObject(i);
                    chatMsg.text = jo.optString("msg");
                    chatMsg.type = jo.optInt("type");
                    list.add(chatMsg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //获取气泡
    public List<Material> getBubbles(int size) {
        List<Material> listPic = new ArrayList<Material>();
        String req_type = "material";
        if (ConnStatus.getStatus(context) == false) {
            return listPic;
        }

        try {
            String params = "";

            // Bubbles are requested as material type 2, the same type value that enables remark
            // parsing in the material parsers.
            params += "&type=" + 2;

            if (size > 0) {
                params += "&size=" + size;
            } else if (size == -1) {
                params += "&size=" + size;
            }

            String data = NetworkTool.get(req_type, "search", params, context);
            listPic = getBubblesByJSON(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listPic;
    }

    private List<Material> getBubblesByJSON(String data) {
        List<Material> listBubble = new ArrayList<Material>();
        try {
            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {
                JSONArray ja = jo.optJSONArray("materials");
                // The local bubble table is read once per reply instead of once per bubble. The
                // check for each bubble is then a linear scan of this list.
                List<Material> localList = getLocalBubbles();
                for (int i = 0; i < ja.length(); i++) {
                    Material myBubble = new Material();
                    jo = ja.getJSONObject(i);
                    myBubble.materialThumb = jo.optString("thumbnail");
                    myBubble.materialSrc = jo.optString("source");
                    myBubble.mid = jo.optInt("id");
                    myBubble.materialTitle = jo.optString("title");
                    // The title field is itself JSON text, so it is parsed a second time and only
                    // its name_zh value is kept. An empty or non-JSON title throws and ends the
                    // loop with the bubbles parsed so far.
                    myBubble.materialTitle = new JSONObject(myBubble.materialTitle).optString("name_zh");
                    myBubble.type = jo.optInt("type");
                    JSONArray ja2 = jo.optJSONArray("tags");
                    if (ja2 != null && ja2.length() > 0) {
                        String str = ja2.getJSONObject(0).getString("title");
                        // The tag title is raw JSON text such as {"name_zh":"A","name_en":"B"}.
                        // Adding 10 to the name_zh index skips the key and the three characters
                        // ":" to reach the value, and subtracting 3 from the name_en index backs
                        // over ",". Only the first tag is used, and it is prefixed with "$".
                        myBubble.tag = "$" + getJsonString(str, str.indexOf("name_zh") + 10, str.indexOf("name_en") - 3);
                    }

                    if (isBubbleDownload(myBubble.mid, localList)) {
                        myBubble.dowloadFlag = 1;
                    } else {
                        myBubble.dowloadFlag = 0;
                    }

                    // optString returns an empty string rather than null for a missing field. In
                    // that case analyseRemark fails to parse and returns a Remark with every field
                    // at zero.
                    String s = jo.optString("remark");

                    if (s != null) {
                        myBubble.remark = analyseRemark(s);
                    }

                    listBubble.add(myBubble);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return listBubble;
    }

    /**
     * Builds a Remark from JSON text holding top, bottom, left, right, alpha and a "r,g,b" colour.
     * Any exception is printed, and the fields assigned before the failure are kept.
     */
    private Remark analyseRemark(String str) {
        Remark remark = new Remark();
        try {
            JSONObject remarkJO = new JSONObject(str);
            // optDouble yields NaN for a missing key, so an absent edge becomes Float.NaN instead
            // of 0.
            remark.top = (float) remarkJO.optDouble("top");
            remark.bottom = (float) remarkJO.optDouble("bottom");
            remark.left = (float) remarkJO.optDouble("left");
            remark.right = (float) remarkJO.optDouble("right");
            remark.alpha = (float) remarkJO.optDouble("alpha");

            // For example, "255,128,0" gives Color.rgb(255,128,0), which is 0xFFFF8000. A missing
            // colour splits into a single empty string, so parseInt throws and color stays 0 while
            // the edges and alpha remain set.
            String[] colors = remarkJO.optString("color").split(",");
            int red = Integer.parseInt(colors[0]);
            int green = Integer.parseInt(colors[1]);
            int blue = Integer.parseInt(colors[2]);
            remark.color = Color.rgb(red, green, blue);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return remark;
    }

    //获取折页广告
    public List<Banner> getBanner() {
        List<Banner> list = new ArrayList<Banner>();
        String req_type = "banner";
        if (ConnStatus.getStatus(context) == false) {
            return list;
        }

        try {
            // Banners are requested with no query parameters. Each entry keeps only its image
            // source and link.
            String data = NetworkTool.get(req_type, "list", null, context);
            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {
                JSONArray ja = jo.optJSONArray("banners");

                for (int i = 0; i < ja.length(); i++) {
                    Banner banner = new Banner();
                    jo = ja.getJSONObject(i);
                    banner.img = jo.optString("source");
                    banner.link = jo.optString("link");
                    list.add(banner);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //获取热门素材
    public List<Theme> getPopular() {
        List<Theme> list = new ArrayList<Theme>();
        String req_type = "popular";
        if (ConnStatus.getStatus(context) == false) {
            return list;
        }
        try {
            String params;
            params = "type=" + 1;
            String data = NetworkTool.get(req_type, "search", params, context);
            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {
                JSONArray ja = jo.optJSONArray("populars");
                for (int i = 0; i < ja.length(); i++) {
                    Theme myTheme = new Theme();
                    JSONObject tag = ja.getJSONObject(i).optJSONObject("tag");
                    // The tag is read here as a JSONObject, so its title is unescaped text. The
                    // same +10 and -3 offsets used by getThemeChineseTitle apply to it.
                    myTheme.title = tag.optString("title").
                            substring(tag.optString("title").indexOf("name_zh") + 10,
                                    tag.optString("title").indexOf("name_en") - 3);
                    myTheme.cover = tag.optString("cover");
                    myTheme.id = tag.optInt("id");
                    myTheme.flag = 0;
                    list.add(myTheme);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //获取分组级列表
    public List<Theme> getThemeList() {
        List<Theme> list = new ArrayList<Theme>();
        String req_type = "tag";
        if (ConnStatus.getStatus(context) == false) {
            return list;
        }

        try {
            String params = "level=2";
            String data = NetworkTool.get(req_type, "list", params, context);
            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {
                JSONArray ja = jo.optJSONArray("tags");

                for (int i = 0; i < ja.length(); i++) {
                    Theme myTheme = new Theme();
                    jo = ja.getJSONObject(i);
                    myTheme.title = getThemeChineseTitle(jo.optString("title"));
                    myTheme.cover = jo.optString("cover");
                    myTheme.id = jo.optInt("id");
                    // Each theme costs one SharedPreferences lookup to decide whether it is shown
                    // as having new material.
                    myTheme.flag = getThemeNewFlag(myTheme.id);
                    list.add(myTheme);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //获取本主题的新素材
    private int getThemeNewFlag(int themeID) {
        SharedPreferences preferences = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
        // The key is the prefix followed by the decimal id, so theme 42 reads "theme_isnew42".
        return preferences.getInt("theme_isnew" + themeID, 0);
    }


    private String getThemeChineseTitle(String s) {
        // This assumes compact JSON with name_zh placed before name_en. For
        // {"name_zh":"Cat","name_en":"cat"}, name_zh starts at 2 and name_en at 18, which gives
        // substring(12,15) = "Cat". If either key is missing, indexOf returns -1 and substring
        // throws.
        return s.substring(s.indexOf("name_zh") + 10, s.indexOf("name_en") - 3);
    }

    //获取3级表情列表
    public List<Item> getItemList() {
        List<Item> list = new ArrayList<Item>();
        String req_type = "tag";
        if (ConnStatus.getStatus(context) == false) {
            return list;
        }

        try {
            String params = "level=3";
            String data = NetworkTool.get(req_type, "list", params, context);
            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {
                JSONArray ja = jo.optJSONArray("tags");

                for (int i = 0; i < ja.length(); i++) {
                    Item item = new Item();
                    jo = ja.getJSONObject(i);
                    item.title = getThemeChineseTitle(jo.optString("title"));
                    item.cover = jo.optString("cover");
                    item.id = jo.optInt("id");
                    // Unlike themes, items use a boolean preference that defaults to true.
                    item.flag = getItemNewFlag(item.id);

                    list.add(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //获取本表情的新素材
    private Boolean getItemNewFlag(int itemID) {
        SharedPreferences preferences = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
        return preferences.getBoolean("item_isnew" + itemID, true);
    }

    //获取表情级素材
    public ThemeMaterial getItemMaterials(int id) {
        ThemeMaterial themeMaterial = new ThemeMaterial();
        String req_type = "tag";
        if (ConnStatus.getStatus(context) == false) {
            return themeMaterial;
        }

        try {

            // The tag id is placed in the path, as in "7/materials". The reply carries both the
            // tag object and its materials.
            String data = NetworkTool.get(req_type, id + "/materials", null, context);
            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {
                String tag = jo.optString("tag");
                JSONObject tagJo = new JSONObject(tag);
                themeMaterial.cover = tagJo.optString("cover");
                // The tag is taken here as serialized JSON text, in which the nested title's
                // quotes appear escaped as \". The offsets therefore grow to +12 and -5 to skip
                // ":" and "," along with their backslashes.
                themeMaterial.title = getJsonString(tag, tag.indexOf("name_zh") + 12, tag.indexOf("name_en") - 5);
                themeMaterial.remark = tagJo.optString("remark");
                themeMaterial.id = tagJo.optInt("id");
                JSONArray JA = jo.optJSONArray("materials");
                // This list holds the stored materials of this tag together with every stored
                // bubble, so a mid matching either counts as downloaded.
                List<Material> localList = getLocalMaterials(themeMaterial.id);
                for (int i = 0; i < JA.length(); i++) {
                    Material material = new Material();
                    jo = JA.getJSONObject(i);
                    material.materialTitle = getThemeChineseTitle(jo.optString("title"));
                    material.materialThumb = jo.optString("thumbnail");
                    material.materialSrc = jo.optString("source");
                    material.mid = jo.optInt("id");
                    material.type = jo.optInt("type");

                    // Only type 2 entries, the same type requested for bubbles, carry a remark
                    // worth parsing. Other types keep the default zeroed Remark.
                    if (material.type == 2) {
                        String s = jo.optString("remark");
                        if (s != null) {
                            material.remark = analyseRemark(s);
                        }
                    }

                    material.tid = themeMaterial.id;
                    // The layer field is JSON text. When present it fills layerList, zipSrc and
                    // the canvas size on the same Material.
                    if (jo.optString("layer").length() > 0) {
                        material = analyseLayers(material, new JSONObject(jo.optString("layer")));
                    }

                    if (isDownload(material.mid, localList)) {
                        material.dowloadFlag = 1;
                    } else {
                        material.dowloadFlag = 0;
                    }

                    JSONArray ja = jo.optJSONArray("tags");
                    // The tags are joined as "$" followed by each Chinese title, so two tags give
                    // "$A$B" and no tags give an empty string.
                    material.tag = new String();
                    for (int j = 0; ja != null && j < ja.length(); j++) {
                        JSONObject jo2 = ja.getJSONObject(j);
                        material.tag += "$" + getThemeChineseTitle(jo2.optString("title"));
                    }

                    themeMaterial.materialList.add(material);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return themeMaterial;
    }

    //获取分组级素材
    public ThemeMaterial getThemeMaterials(int id) {
        // The request and parsing match getItemMaterials step for step, including the
        // escaped-title offsets and the local download check.
        ThemeMaterial themeMaterial = new ThemeMaterial();
        String req_type = "tag";
        if (ConnStatus.getStatus(context) == false) {
            return themeMaterial;
        }
        try {
            String response = NetworkTool.get(req_type, id + "/materials", null, context);
            JSONObject jo = new JSONObject(response);
            if (jo.optBoolean("success")) {
                String tag = jo.optString("tag");
                JSONObject tagJo = new JSONObject(tag);
                themeMaterial.cover = tagJo.optString("cover");
                themeMaterial.title = getJsonString(tag, tag.indexOf("name_zh") + 12, tag.indexOf("name_en") - 5);
                themeMaterial.remark = tagJo.optString("remark");
                themeMaterial.id = tagJo.optInt("id");
                JSONArray JA = jo.optJSONArray("materials");
                List<Material> localList = getLocalMaterials(themeMaterial.id);
                for (int i = 0; i < JA.length(); i++) {
                    Material material = new Material();
                    jo = JA.getJSONObject(i);
                    material.materialTitle = getThemeChineseTitle(jo.optString("title"));
                    material.materialThumb = jo.optString("thumbnail");
                    material.materialSrc = jo.optString("source");
                    material.mid = jo.optInt("id");
                    material.type = jo.optInt("type");

                    if (material.type == 2) {
                        String s = jo.optString("remark");
                        if (s != null) {
                            material.remark = analyseRemark(s);
                        }
                    }

                    material.tid = themeMaterial.id;
                    if (jo.optString("layer").length() > 0) {
                        material = analyseLayers(material, new JSONObject(jo.optString("layer")));
                    }

                    if (isDownload(material.mid, localList)) {
                        material.dowloadFlag = 1;
                    } else {
                        material.dowloadFlag = 0;
                    }

                    JSONArray ja = jo.optJSONArray("tags");
                    material.tag = new String();
                    for (int j = 0; ja != null && j < ja.length(); j++) {
                        JSONObject jo2 = ja.getJSONObject(j);
                        material.tag += "$" + getThemeChineseTitle(jo2.optString("title"));
                    }

                    themeMaterial.materialList.add(material);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return themeMaterial;
    }

    private Material analyseLayers(Material m, JSONObject src) {
        // When the layer JSON has no "layers" array, layerArray is null and the exception reaches
        // the caller's catch, which ends that caller's material loop.
        JSONArray layerArray = src.optJSONArray("layers");
        for (int j = 0; j < layerArray.length(); j++) {
            Layers layers = new Layers();
            try {
                // A JSONException on one layer only skips that layer. The remaining layers and the
                // zip and size fields are still read.
                JSONObject jo = layerArray.getJSONObject(j);
                layers.type = jo.optInt("type");
                layers.alpha = jo.optInt("opacity");
                if (layers.type == 1) {
                    layers.src = jo.optString("src");
                } else {
                    layers.text = jo.optString("src");
                }
                // angle stays 0 when the layer has no angle field. A value that is not numeric
                // throws NumberFormatException, which this catch does not handle.
                if (jo.has("angle")) {
                    layers.angle = Float.parseFloat(jo.optString("angle"));
                }
                layers.height = jo.optInt("height");
                layers.width = jo.optInt("width");
                layers.x = jo.optInt("x");
                layers.y = jo.optInt("y");
                m.layerList.add(layers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // These values describe the whole layered material, not any single layer.
        m.zipSrc = src.optString("zip");
        m.width = src.optInt("width");
        m.height = src.optInt("height");
        return m;
    }

    //截取JSON字符串中的一段
    private String getJsonString(String str, int start, int end) {

        // Throws StringIndexOutOfBoundsException when an index is negative or the range is
        // reversed. The callers' catch blocks absorb it.
        return str.substring(start, end);
    }

    private int getJsonInt(String str, int start, int end) {
        // Parses the cut range as a decimal int. Text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(str.substring(start, end));
    }

    //查找素材
    public List<Theme> searchThemeList(String key) {
        List<Theme> list = new ArrayList<Theme>();
        String req_type = "tag";
        if (ConnStatus.getStatus(context) == false) {
            return list;
        }

        try {
            String params = "";

            // An empty key sends no key parameter. A null key throws here, and the catch turns
            // that into an empty list.
            if (!key.equals("")) {
                params += "&key=" + key;
            }

            String data = NetworkTool.get(req_type, "search", params, context);

            JSONObject jo = new JSONObject(data);
            if (jo.optBoolean("success")) {

                JSONArray ja = jo.optJSONArray("tags");

                for (int i = 0; i < ja.length(); i++) {
                    Theme myTheme = new Theme();
                    jo = ja.getJSONObject(i);
                    myTheme.title = getThemeChineseTitle(jo.optString("title"));
                    myTheme.cover = jo.optString("cover");
                    myTheme.id = jo.optInt("id");

                    list.add(myTheme);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    //获取本地已下载的素材和气泡
    public List<Material> getLocalMaterials(int themeID) {
        List<Material> list = new ArrayList<Material>();
        // The theme id is an int, so building the query by concatenation cannot inject text.
        String sql = "select * from material where tid = " + themeID;


        try {
            Cursor c = myDB.db.rawQuery(sql, new String[]{});
            c.getCount();
            while (c.moveToNext()) {
                Material material = new Material();
                // Columns are read by position from 1 to 10, skipping column 0. These indices must
                // follow the material table's column order.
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
                list.add(material);
            }
            c.close();

            // All stored bubbles are appended regardless of themeID, so the download checks in the
            // material parsers also match bubble mids.
            sql = "select * from bubble";
            c = myDB.db.rawQuery(sql, new String[]{});
            c.getCount();
            while (c.moveToNext()) {
                Material myBubble = new Material();
                // Bubble columns are read by position as well. The bubble table's column order
                // must match these indices, and getLocalBubbles uses the same ones.
                myBubble.materialSrc = MyDB.sqliteRegain(c.getString(1));
                myBubble.materialThumb = MyDB.sqliteRegain(c.getString(2));
                myBubble.materialTitle = MyDB.sqliteRegain(c.getString(3));
                myBubble.tag = MyDB.sqliteRegain(c.getString(4));
                myBubble.remark.top = c.getFloat(5);
                myBubble.remark.left = c.getFloat(6);
                myBubble.remark.right = c.getFloat(7);
                myBubble.remark.bottom = c.getFloat(8);
                myBubble.remark.alpha = c.getFloat(9);
                myBubble.remark.color = c.getInt(10);
                myBubble.mid = c.getInt(11);
                myBubble.type = c.getInt(12);
                list.add(myBubble);
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //判定是否已经下载
    private boolean isDownload(int mid, List<Material> list) {
        // This is a linear scan by mid, so checking every item in a reply costs replies × stored
        // rows comparisons. The first match returns true.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).mid == mid) {
                return true;
            }
        }

        return false;
    }

    //获取本地气泡
    public List<Material> getLocalBubbles() {
        // Returns an empty list when the table read fails, so every bubble then parses as not
        // downloaded.
        List<Material> list = new ArrayList<Material>();

        try {
            String sql = "select * from bubble";
            Cursor c = myDB.db.rawQuery(sql, new String[]{});
            c.getCount();
            while (c.moveToNext()) {
                Material myBubble = new Material();
                myBubble.materialSrc = MyDB.sqliteRegain(c.getString(1));
                myBubble.materialThumb = MyDB.sqliteRegain(c.getString(2));
                myBubble.materialTitle = MyDB.sqliteRegain(c.getString(3));
                myBubble.tag = MyDB.sqliteRegain(c.getString(4));
                myBubble.remark.top = c.getFloat(5);
                myBubble.remark.left = c.getFloat(6);
                myBubble.remark.right = c.getFloat(7);
                myBubble.remark.bottom = c.getFloat(8);
                myBubble.remark.alpha = c.getFloat(9);
                myBubble.remark.color = c.getInt(10);
                myBubble.mid = c.getInt(11);
                myBubble.type = c.getInt(12);
                list.add(myBubble);
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Works like isDownload: it scans the list for an equal mid and returns false when the list is
     * empty.
     */
    private boolean isBubbleDownload(int id, List<Material> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).mid == id) {
                return true;
            }
        }

        return false;
    }
}
