/*
 * Serves one SQLite table as a content provider: the collection uri addresses all rows, and a
 * numeric last segment addresses one row by _id. query, delete and update pass the uri through
 * where and whereArgs to build the SQL filter, and insert accepts only the collection uri. Each
 * write notifies the uri it was given, so cursors registered on that uri can reload.
 */
package com.myapp.tongyao.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The song rows: content://com.myapp.tongyao.provider/songs, and one row at .../songs/&lt;_id&gt;.
 */
public class TongYaoProvider extends ContentProvider {

	private static final String AUTHORITY = "com.myapp.tongyao.provider";
	private static final String TABLE = "songs";
	private static final int SONGS = 1;
	private static final int SONG_ID = 2;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, TABLE, SONGS);
		// The # wildcard matches only a numeric segment, so .../songs/abc matches neither pattern
		// and is rejected as unknown.
		uriMatcher.addURI(AUTHORITY, TABLE + "/#", SONG_ID);
	}

	private SQLiteOpenHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The database file is tongyao.db at schema version 1; onCreate runs only when that
			// file does not yet exist.
			super(context, "tongyao.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + TongYaoData._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + TongYaoData.COLUMN_NAME + " TEXT, "
					+ TongYaoData.COLUMN_ICON + " TEXT, " + TongYaoData.COLUMN_VEDIO + " TEXT, "
					+ TongYaoData.COLUMN_STATUS + " INTEGER, " + TongYaoData.COLUMN_TYPE + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The caller's selection, narrowed to the row of a .../songs/&lt;_id&gt; uri.
	 */
	private static String where(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case SONGS:
			return selection;
		case SONG_ID:
			// The caller's selection is put in parentheses so that an OR inside it cannot reach
			// past the id. For example, .../songs/7 with "status=?" gives "_id=? AND (status=?)".
			return TongYaoData._ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uriMatcher.match(uri) != SONG_ID) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		// The id goes in the first slot to match the leading _id=? from where; with args ["1"] for
		// .../songs/7 the result is ["7", "1"].
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = dbHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Ties the cursor to the queried uri, so a notifyChange from the write methods reaches its
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Unknown uris fall through to the directory type instead of throwing.
		return uriMatcher.match(uri) == SONG_ID ? "vnd.android.cursor.item/vnd.tongyao.song"
				: "vnd.android.cursor.dir/vnd.tongyao.song";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != SONGS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// SQLiteDatabase.insert returns -1 when no row is added, and the returned uri then ends in
		// -1.
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
