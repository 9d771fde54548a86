package com.pridebex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Plain stand-in for the phone's media provider (authority "media"), which a phone has and
 * Robolectric lacks: the audio table of the internal and external volumes, backed by SQLite, so
 * that RingtoneManager finds the phone's ringtones. Host.prepare registers it with a few ringtones.
 */
public class MediaStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT, title_key TEXT, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
		return true;
	}

	private static String volume(Uri uri) {
		return uri.getPathSegments().get(0).startsWith("external") ? "external" : "internal";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = "volume = '" + volume(uri) + "'" + (selection == null ? "" : " AND (" + selection + ")");
		return db.query("audio", projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("volume", volume(uri));
		values.put("title_key", values.getAsString("title").toLowerCase());
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Ignores the uri's volume, unlike query, so rows of both volumes match.
		return db.update("audio", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every uri, where the phone's media provider returns a MIME type.
		return null;
	}
}
