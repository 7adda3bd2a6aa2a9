/*
 * Opens the app's SQLite database by file path, creating six tables on first run and storing the
 * app version code in SharedPreferences so later launches can detect an upgrade. getInstance
 * creates the shared instance on its first call and returns it afterwards. getLock and releaseLock
 * pair a volatile flag with a transaction: getLock waits up to about 30 seconds for the flag to
 * clear, then sets it and begins a transaction, and releaseLock commits and clears it. Each
 * successful getLock therefore needs exactly one releaseLock. sqliteEscape prefixes special
 * characters with a slash and doubles quotes, and sqliteRegain undoes those replacements.
 */
package com.belnelia.photoweaver.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.belnelia.photoweaver.tool.Config;
import com.belnelia.photoweaver.tool.FileManager;

import java.io.File;

public class MyDB {

	public static MyDB mInstance;
	public static synchronized MyDB getInstance(Context act)
	{
		if(mInstance == null)
			mInstance = new MyDB(act);
		return mInstance;
	}
	
	private String DB_FILE;
	private Context context;
	public SQLiteDatabase db;
	private volatile boolean isLocked;
	
	private String material_table, scene_table, my_image,my_scene,bubble_image,theme_serial;
	
	public MyDB(Context ctx) {
		// On devices where getDataDirectory is /data, this resolves to
		// /data/data/<package>/databases/photoweaver.db.
		DB_FILE = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + ctx.getPackageName() + "/databases/photoweaver.db";
		context = ctx;
		openDatabase();
		isLocked = false;
	}
	
	private void openDatabase()
	{
		try {
			File dir;
			File file;
			dir = new File(FileManager.getPath(DB_FILE));
			if(!dir.exists()) {
				dir.mkdirs();
			}
			file = new File(DB_FILE);
			// Existence is checked before opening, because openOrCreateDatabase would create the
			// file and hide a first run.
			if(!file.exists()) {
				//创建文件并初始化数据库
				db = SQLiteDatabase.openOrCreateDatabase(DB_FILE, null);
				createTables();
				setVersion();
			} else {
				//加载数据库，如果需要更新则升级
				db = SQLiteDatabase.openOrCreateDatabase(DB_FILE, null);
				update();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits without taking the lock. 3000 sleeps of 10 ms cap the wait at about 30 seconds, and
	 * the result is true if the flag is still set after that.
	 */
	public boolean waitForLock() {
		int times = 0;
		while(isLocked) {
			try {
				Thread.sleep(10);
				if(++times > 3000) {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return isLocked;
	}
	
	/**
	 * Synchronized, so only one caller waits or acquires at a time; releaseLock is not
	 * synchronized and can clear the flag meanwhile. After a timeout it returns false and begins
	 * no transaction.
	 */
	public synchronized boolean getLock() {
		boolean ret = true;
		int times = 0;
		while(isLocked) {
			try {
				Thread.sleep(10);
				if(++times > 3000) {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(!isLocked) {
			isLocked = true;
			db.beginTransaction();
		} else {
			ret = false;
		}
		return ret;
	}
	
	public void releaseLock() {
		// Always marks success, so everything run since getLock is committed. It must follow a
		// successful getLock, because ending a transaction that was never begun throws.
		db.setTransactionSuccessful();
		db.endTransaction();
		isLocked = false;
	}
	
	private void setVersion() {
		SharedPreferences sp;
		sp = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);

		int appVersion = Config.getVerCode(context);
		sp.edit().putInt("appVersion", appVersion).apply();
	}
	
	private void update() {

		int appVersion = Config.getVerCode(context);
		SharedPreferences sp;
		sp = context.getSharedPreferences("photoweaver", Context.MODE_PRIVATE);
		// A version that was never stored reads as 1.
		int currentVersion = sp.getInt("appVersion", 1);
		if (currentVersion == appVersion) {
			return;
		}
		
		setTableSql();
		// The new version is stored before the migration runs, so the switch below runs once per
		// version change whatever its outcome.
		sp.edit().putInt("appVersion", appVersion).apply();
		
		switch (appVersion) {
		case 2:
			try {
				updateToVersion2(currentVersion);
			} catch (Exception e) {
				// On a failed migration, createTables drops and recreates all six tables,
				// discarding their rows.
				dropTables();
				createTables();
			}
			break;
		default:
			break;
		}
	}

	
	private void updateToVersion2(int currentVersion) throws Exception {
	}
	
	/**
	 * SQLite assigns column affinity from these declared types, so varchar(100) does not limit
	 * length and unsigned does not reject negatives.
	 */
	private void setTableSql() {
		material_table = "create table material("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"height int unsigned not null default 0,"
				+"materialSrc varchar(100) not null default '',"
				+"materialThumb varchar(100) not null default '',"
				+"materialTitle varchar(100) not null default '',"
				+"mid int unsigned not null,"
				+"tag varchar(100) not null default '',"
				+"tid int unsigned not null default 0,"
				+"type int unsigned not null default 0,"
				+"width int unsigned not null default 0,"
				+"zipsrc varchar(100) not null default ''"
				+");";
		
		scene_table = "create table scene("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"alpha int unsigned not null default 255,"
				+"angle float signed not null default 0,"
				+"height int unsigned not null default 0,"
				+"src varchar(100) not null default '',"
				+"text varchar(100) not null default '',"
				+"type int unsigned not null default 0,"
				+"width int unsigned not null default 0,"
				+"x int unsigned not null default 0,"
				+"y int unsigned not null default 0,"
				+"mid int unsigned not null default 0"
				+");";
		
		my_image = "create table myimage("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"src varchar(100) not null default '',"
				+"key varchar(100) not null default ''"
				+");";
		
		my_scene = "create table myscene("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"src varchar(100) not null default '',"
				+"layerSrc varchar(100) not null default '',"
				+"matrix1 float signed not null default 0,"
				+"matrix2 float signed not null default 0,"
				+"matrix3 float signed not null default 0,"
				+"matrix4 float signed not null default 0,"
				+"matrix5 float signed not null default 0,"
				+"matrix6 float signed not null default 0,"
				+"matrix7 float signed not null default 0,"
				+"matrix8 float signed not null default 0,"
				+"matrix9 float signed not null default 0"
				+");";
		
		bubble_image = "create table bubble("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"src varchar(100) not null default '',"
				+"thumb varchar(100) not null default '',"
				+"title varchar(100) not null default '',"
				+"tag varchar(100) not null default '',"
				+"top float signed not null default 0,"
				+"left float signed not null default 0,"
				+"right float signed not null default 0,"
				+"bottom float signed not null default 0,"
				+"alpha int unsigned not null default 0,"
                +"color int unsigned not null default 0,"
                +"bid int unsigned not null default 0,"
                +"type int unsigned not null default 0"
				+");";
		
		theme_serial = "create table theme_serial("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"id int unsigned not null unique,"
				+"cover varchar(100) not null default '',"
				+"title varchar(100) not null default '',"
				+"flag int unsigned not null default 0"
				+");";
	}
	
	/**
	 * Drops all six tables before creating them, so calling this on an existing database erases
	 * its data; afterwards it records the current version.
	 */
	public void createTables() {
		setTableSql();
		
		db.execSQL("drop table if exists material");
		db.execSQL("drop table if exists scene");
		db.execSQL("drop table if exists myimage");
		db.execSQL("drop table if exists myscene");
		db.execSQL("drop table if exists bubble");
		db.execSQL("drop table if exists theme_serial");
		
		db.execSQL(material_table);
		db.execSQL(scene_table);
		db.execSQL(my_image);
		db.execSQL(my_scene);
		db.execSQL(bubble_image);
		db.execSQL(theme_serial);

		setVersion();

	}	
	
	public void dropTables() {
		db.execSQL("drop table if exists " + "material_scene");
		db.execSQL("drop table if exists " + "scene_table");
	}
	
	//数据库关键字转义
	public static String sqliteEscape(String keyWord){
		if(keyWord == null) {
			return "";
		}
		// Slashes are doubled first so that the slashes added by later replacements are not
		// doubled again. For example, 50%_x becomes 50/%/_x, and It's becomes It''s.
		keyWord = keyWord.replace("/", "//");
		keyWord = keyWord.replace("'", "''");
		keyWord = keyWord.replace("[", "/[");
		keyWord = keyWord.replace("]", "/]");
		keyWord = keyWord.replace("%", "/%");
		keyWord = keyWord.replace("&","/&");
		keyWord = keyWord.replace("_", "/_");
		keyWord = keyWord.replace("(", "/(");
		keyWord = keyWord.replace(")", "/)");
		return keyWord;
	}
	//去转义还原化
	public static String sqliteRegain(String keyWord){
		if(keyWord == null) {
			return "";
		}
		// Collapses doubled slashes first, then strips the slash before each special character, so
		// 50/%/_x becomes 50%_x.
		keyWord = keyWord.replace("//", "/");
		keyWord = keyWord.replace("''", "'");
		keyWord = keyWord.replace("/[", "[");
		keyWord = keyWord.replace("/]", "]");
		keyWord = keyWord.replace("/%", "%");
		keyWord = keyWord.replace("/&","&");
		keyWord = keyWord.replace("/_", "_");
		keyWord = keyWord.replace("/(", "(");
		keyWord = keyWord.replace("/)", ")");
		return keyWord;
	}

	
}
