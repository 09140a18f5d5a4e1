package com.obbevel.callrecorder.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts app, which the host provides: phone rows reached by data/&lt;id&gt; (what the
 * picker returns) or by phone_lookup/&lt;number&gt;.
 */
public class PhoneContacts extends ContentProvider {
    static final String[] COLUMNS = {"_id", "display_name", "data1", "contact_id", "has_phone_number"};
    static final Object[][] ROWS = {
            {1L, "Bob Stone", "5552222", 11L, 1},
            {2L, "Nina Quiet", "", 12L, 0},
            {3L, "Carl Ray", "+1 650-555-0100", 13L, 1},
    };

    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    public static Uri pick(long id) {
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (Object[] row : ROWS) {
            if (uri.getLastPathSegment().equals(String.valueOf(row[lookup ? 2 : 0]))) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (int i = 0; i < COLUMNS.length; i++) {
                    builder.add(COLUMNS[i], row[i]);
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
