package com.pridebex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Plain stand-in for the phone's call log provider (authority "call_log", CallLog.Calls.CONTENT_URI),
 * which a phone has and Robolectric lacks: the calls table with the columns the service reads and
 * writes, backed by SQLite in memory. Like the phone's provider it tells the call log's observers
 * of every change. Host.prepare registers it, empty.
 */
public class CallLogStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, is_read INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is ignored here, so calls/<id> gives every row the selection matches, unlike the
		// platform provider, which limits such a URI to that row.
		return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values));
		changed();
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = db.update("calls", values, selection, selectionArgs);
		if (rows != 0)
			changed();
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = db.delete("calls", selection, selectionArgs);
		if (rows != 0)
			changed();
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the platform provider, which returns the
		// calls MIME type.
		return null;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}
}
