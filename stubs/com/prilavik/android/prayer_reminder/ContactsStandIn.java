package com.prilavik.android.prayer_reminder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the phone's contacts, which Robolectric lacks: a plain ContentProvider for
 * ContactsContract.AUTHORITY that keeps the contacts a test inserts and answers a query with their
 * _ID and DISPLAY_NAME in name order. Not the device's provider.
 */
public class ContactsStandIn extends ContentProvider {

	private ArrayList<String> names = new ArrayList<String>();

	public boolean onCreate() {
		return true;
	}

	public Uri insert(Uri uri, ContentValues values) {
		names.add(values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
		return ContentUris.withAppendedId(uri, names.size());
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		ArrayList<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		MatrixCursor cursor = new MatrixCursor(new String[] {
				ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
		for(String name : sorted)
			cursor.addRow(new Object[] { names.indexOf(name) + 1, name });
		return cursor;
	}

	public String getType(Uri uri) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
