/*
 * Answers MediaStore queries from the static files list. A URI whose last segment is a number gets
 * a one-row orientation cursor. Any other URI gets _ID and DATA rows for every path that starts
 * with the selection prefix, in sorted order. Insert, update and delete change nothing.
 */
package in.solrato.ImageSearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's MediaStore, for the local gallery test: the image files in its list, queried as the
 * gallery queries them (all, or a folder by a LIKE prefix), and each image's orientation.
 */
public class MediaStoreProvider extends ContentProvider {
	/**
	 * Paths added by tests. The list is static so that the provider instance Robolectric creates
	 * reads the same data. Nothing in this class clears it.
	 */
	static final List<String> files = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> sorted = new ArrayList<String>(files);
		Collections.sort(sorted);
		// A numeric last segment, such as .../media/3, is treated as a single-image lookup, and
		// every such lookup reports orientation 0.
		if (uri.getLastPathSegment().matches("\\d+")) {
			MatrixCursor one = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.ORIENTATION });
			one.addRow(new Object[] { 0 });
			return one;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
		for (String path : sorted) {
			// The % signs are stripped from the first selection argument, so a LIKE pattern such
			// as "path/DCIM/Camera/%" becomes a plain prefix. With no arguments, every path
			// matches. The selection string itself is never read.
			String prefix = selectionArgs == null ? "" : selectionArgs[0].replace("%", "");
			if (path.startsWith(prefix)) {
				// The ID is the path's position in the unsorted list plus one, while rows come out
				// sorted. With files [b, a], for example, a is listed first with ID 2.
				cursor.addRow(new Object[] { (long) files.indexOf(path) + 1, path });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
