/*
 * Reads every image row from MediaStore once in onCreate and groups the paths by bucket into two
 * parallel lists, one of names and one of photo lists. It shows them first as a list of albums,
 * then as a grid of one album's photos. The album list, the back box and the back key switch
 * between the two views by visibility alone, and currentAlbum remembers which album fills the
 * grid. A tapped photo is handed to the editor through the MyApplication singleton as a single
 * material of type 1, PhotoActivity is started and this screen finishes. Cancel starts the editor
 * without handing anything over.
 */
package com.belnelia.photoweaver.view.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.GridViewAdapter;
import com.belnelia.photoweaver.view.main.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Album screen: the device's photo folders, then the photos of one folder in a grid. The tapped
 * photo goes to PhotoActivity through MyApplication, as a material image does.
 */
public class AlbumActivity extends Activity {

	private View albumBackBox = null;
	private TextView albumTitle = null;
	private TextView albumCancel = null;
	private ListView albumListView = null;
	private GridView photoGridView = null;

	private Context context = null;

	// 相册名, 和每个相册的照片(第一个是最近的全部照片)
	private List<String> albumNames = new ArrayList<String>();
	/**
	 * Kept parallel with albumNames, so index i of one belongs to index i of the other. After the
	 * recent entry at 0, each bucket follows in the order its first, and newest, photo was read.
	 */
	private List<List<Map<String, String>>> albumPhotos = new ArrayList<List<Map<String, String>>>();
	/**
	 * Stays -1 until an album is opened. The grid's click handler indexes albumPhotos with it, so
	 * showPhotos must set it before the grid can be tapped.
	 */
	private int currentAlbum = -1;
	private GridViewAdapter gridViewAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		initData();

		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.album, menu);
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

	// 从MediaStore读取照片, 按相册分组, 新的在前
	private void initData() {
		context = this;

		// Maps each BUCKET_ID to its index in albumNames and albumPhotos. The bucket id, not the
		// display name, decides the grouping, so two folders with the same display name stay
		// separate albums.
		Map<String, Integer> albumIndex = new HashMap<String, Integer>();
		albumNames.add(getString(R.string.title_activity_album_recently));
		albumPhotos.add(new ArrayList<Map<String, String>>());
		// The rows are sorted by DATE_ADDED descending, so every album list, the recent one
		// included, comes out newest first. The projection order fixes the column indexes used
		// below: 0 is the path, 1 the bucket id and 2 the bucket name.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		while (cursor.moveToNext()) {
			Map<String, String> photo = new HashMap<String, String>();
			photo.put("path", cursor.getString(0));
			// Example: rows from buckets A, B, A give albumNames [recent, A, B], with A at index 1
			// and B at 2. The recent list gets all three photos, A gets two and B one.
			Integer index = albumIndex.get(cursor.getString(1));
			if (index == null) {
				index = albumNames.size();
				albumIndex.put(cursor.getString(1), index);
				albumNames.add(cursor.getString(2));
				albumPhotos.add(new ArrayList<Map<String, String>>());
			}
			// The same map object goes into the recent list and into its own album's list.
			albumPhotos.get(0).add(photo);
			albumPhotos.get(index).add(photo);
		}
		cursor.close();
	}

	private void initView() {
		albumBackBox = findViewById(R.id.album_back_box);
		albumTitle = (TextView) findViewById(R.id.album_title);
		albumCancel = (TextView) findViewById(R.id.album_cancel);
		albumListView = (ListView) findViewById(R.id.album_lisview);
		photoGridView = (GridView) findViewById(R.id.photo_gridview);

		albumListView.setAdapter(new AlbumListAdapter());
		albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPhotos(position);
			}
		});
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 照片作为单张图片贴块交给编辑页
				String path = albumPhotos.get(currentAlbum).get(position).get("path");
				// The path comes from the list of the album that showPhotos opened, at the tapped
				// grid position; the grid adapter was given its paths in that same order.
				MyApplication.getInstance().setMaterialPath(path);
				MyApplication.getInstance().setType(1);
				MyApplication.getInstance().singleMatial();

				Intent intent = new Intent();
				intent.setClass(AlbumActivity.this, PhotoActivity.class);
				startActivity(intent);
				// Finishing here takes the album screen off the back stack, so back from the
				// editor does not return to it.
				finish();
			}
		});
		albumBackBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlbums();
			}
		});
		albumCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	// 显示一个相册的照片
	private void showPhotos(int position) {
		// A new GridViewAdapter is made each time an album is opened, built from a fresh path
		// array in the album's order.
		currentAlbum = position;
		List<Map<String, String>> photos = albumPhotos.get(position);
		String[] paths = new String[photos.size()];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = photos.get(i).get("path");
		}
		gridViewAdapter = new GridViewAdapter(context, R.layout.album_fragment_photo, paths, photoGridView, photos);
		photoGridView.setAdapter(gridViewAdapter);

		albumTitle.setText(albumNames.get(position));
		// Only visibilities change. The album list stays built, so going back to it needs no
		// reload.
		albumBackBox.setVisibility(View.VISIBLE);
		albumListView.setVisibility(View.GONE);
		photoGridView.setVisibility(View.VISIBLE);
	}

	// 回到相册列表
	private void showAlbums() {
		// This needs a grid adapter, so it is only correct after showPhotos has run; the back key
		// calls it only while the grid is visible.
		gridViewAdapter.cancelAllTasks();
		albumTitle.setText(R.string.title_activity_album_select);
		// INVISIBLE, unlike GONE, keeps the back box's space in the layout.
		albumBackBox.setVisibility(View.INVISIBLE);
		photoGridView.setVisibility(View.GONE);
		albumListView.setVisibility(View.VISIBLE);
	}

	// 不选照片, 回到编辑页
	private void cancel() {
		Intent intent = new Intent(AlbumActivity.this, PhotoActivity.class);
		startActivity(intent);
		finish();
	}

	// 系统物理键监听--返回键: 照片页回到相册列表, 相册列表回到编辑页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 acts only on the first down event of a held key, so holding back
		// steps one level and no more.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (photoGridView.getVisibility() == View.VISIBLE) {
				showAlbums();
			} else {
				cancel();
			}
			// Returning true consumes the key, so the default back handling does not finish the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class AlbumListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return albumNames.size();
		}

		@Override
		public Object getItem(int position) {
			return albumNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_album_listview, null);
			}
			ImageView cover = (ImageView) convertView.findViewById(R.id.album_cover);
			TextView name = (TextView) convertView.findViewById(R.id.album_name);
			List<Map<String, String>> photos = albumPhotos.get(position);
			name.setText(albumNames.get(position));
			// Only the recent entry at index 0 can be empty, because each bucket album is created
			// together with its first photo.
			if (photos.size() > 0) {
				ImageLoader.getInstance().displayImage("file://" + photos.get(0).get("path"), cover);
			}
			return convertView;
		}
	}
}
