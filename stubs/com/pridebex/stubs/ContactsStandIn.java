package com.pridebex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.robolectric.Shadows;

/**
 * Plain stand-in for the phone's contacts provider (authority "com.android.contacts"), which a
 * phone has and Robolectric lacks, backed by SQLite in memory. It answers the URIs the program
 * queries: contacts (with the caller's filter and sort order), contacts/<id>/photo (also opened
 * as a stream, through the host's content resolver), data and data/phones, and
 * phone_lookup/<number>, which matches the number as stored, without separators. Contacts are
 * added with an insert on contacts (display_name), their numbers, SIP addresses and photos with
 * inserts on data (contact_id, mimetype, data1, data6, data15), and data rows are removed with a
 * delete. Host.prepare registers it empty.
 */
public class ContactsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data4 TEXT, data6 TEXT, data15 BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("contacts") && path.size() == 3)
			return db.query("data", projection, "contact_id = ? AND mimetype = ?", new String[] { path.get(1), Photo.CONTENT_ITEM_TYPE }, null, null, null);
		if (path.get(0).equals("contacts"))
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		if (path.get(0).equals("phone_lookup"))
			return db.query("contacts JOIN data ON data.contact_id = contacts._id", lookupColumns(projection), "mimetype = ? AND data4 = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE, PhoneNumberUtils.stripSeparators(path.get(1)) }, null, null, null);
		if (path.size() == 2) { // data/phones
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = Phone.CONTENT_ITEM_TYPE;
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			return db.query("data", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, sortOrder);
		}
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** The phone lookup's columns: its _id is the contact's. */
	private static String[] lookupColumns(String[] projection) {
		String[] columns = projection.clone();
		for (int i = 0; i < columns.length; i++)
			if (columns[i].equals("_id"))
				columns[i] = "contacts._id AS _id";
		return columns;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPathSegments().get(0).equals("contacts"))
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("contacts", null, values)));
		if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
			Uri photo = Uri.parse("content://com.android.contacts/contacts/" + values.getAsString("contact_id") + "/photo");
			Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(photo, () -> photo(photo));
		}
		if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
			values.put("data4", PhoneNumberUtils.stripSeparators(values.getAsString("data1")));
		// Unlike the platform contacts provider, no insert here tells the observers of the change.
		Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
		countPhones();
		return row;
	}

	/** Keeps has_phone_number of each contact in step with its phone rows. */
	private void countPhones() {
		db.execSQL("UPDATE contacts SET has_phone_number = EXISTS (SELECT 1 FROM data WHERE contact_id = contacts._id AND mimetype = ?)", new Object[] { Phone.CONTENT_ITEM_TYPE });
	}

	/** The photo of contacts/<id>/photo as the stream the host opens for it, read when opened. */
	private InputStream photo(Uri uri) {
		try (Cursor c = query(uri, new String[] { Photo.PHOTO }, null, null, null)) {
			return c.moveToFirst() && c.getBlob(0) != null ? new ByteArrayInputStream(c.getBlob(0)) : null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and answers 0 for every update, unlike the platform provider, which
		// updates the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes from data whatever the uri names, and tells no observer, unlike the platform
		// provider, which acts on the URI given and notifies observers of the change.
		int rows = db.delete("data", selection, selectionArgs);
		countPhones();
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the platform provider, which returns the MIME type of
		// contacts and data URIs.
		return null;
	}
}
