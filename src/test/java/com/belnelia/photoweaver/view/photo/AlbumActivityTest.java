/*
 * Checks that AlbumActivity lists folders from the media provider and shows a chosen folder's
 * photos. On a photo pick it must store the path and a type on MyApplication, finish, and start
 * PhotoActivity. The nested Media provider is registered under the authority "media", so queries
 * the activity makes there get the three fixed rows.
 */
package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.view.main.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

	/** Stands in for the device's MediaStore: three images in two folders, newest first. */
	public static class Media extends ContentProvider {
		/**
		 * Each row is path, bucket id, bucket name; the two Camera rows share bucket id 1, which
		 * lets a folder view group a.jpg and c.jpg together.
		 */
		static final String[][] IMAGES = {
				{ "/sdcard/DCIM/Camera/a.jpg", "1", "Camera" },
				{ "/sdcard/Pictures/Screenshots/b.jpg", "2", "Screenshots" },
				{ "/sdcard/DCIM/Camera/c.jpg", "1", "Camera" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor has exactly the columns the caller asked for; a requested column outside
			// the three known ones gets null through the map lookup.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] image : IMAGES) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("_data", image[0]);
				row.put("bucket_id", image[1]);
				row.put("bucket_display_name", image[2]);
				// Values follow projection order, so the caller may ask for any subset of the
				// columns in any order.
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void pickingAPhotoHandsItsPathToTheEditor() {
		Robolectric.setupContentProvider(Media.class, "media");
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();

		ListView folders = (ListView) album.findViewById(R.id.album_lisview);
		// Three list rows although the data holds only two buckets, so the list has one row beyond
		// the folders themselves.
		assertEquals(3, folders.getAdapter().getCount());
		// Position 1 is expected to be the Camera folder, whose grid then holds its two images,
		// a.jpg and c.jpg.
		folders.performItemClick(null, 1, 1);
		GridView photos = (GridView) album.findViewById(R.id.photo_gridview);
		assertEquals(2, photos.getAdapter().getCount());
		// Grid position 1 is c.jpg, the second Camera image in provider order.
		photos.performItemClick(null, 1, 1);

		// The choice travels through the MyApplication singleton, not the intent, so that is where
		// it is read back.
		assertEquals("/sdcard/DCIM/Camera/c.jpg", MyApplication.getInstance().getMaterialPath());
		assertEquals(1, MyApplication.getInstance().getType());
		assertTrue(album.isFinishing());
		assertEquals(PhotoActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
	}
}
