/*
 * Exposes the call table through content URIs, routing each request by matching its URI to either
 * the whole table or one row by numeric id, then running it on a database reached through the
 * helper that onCreate builds. Delete, insert and update notify observers of the request URI only
 * when a row actually changed, and query registers that same URI on the cursor it returns. URIs
 * that match neither pattern fall through every switch: delete and update return 0, insert and
 * query return null.
 */
package com.obbevel.callrecorder.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CRProvider extends ContentProvider {
    /**
     * Code 100 is the whole table and 101 a single row; "/#" matches only a numeric last segment,
     * so "call/7" gives 101 while "call/abc" gives no match.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private CallDatabaseHelper dbHelper;

    static {
        uriMatcher.addURI(CallContract.AUTHORITY, CallContract.CallColumns.CALL_TABLE_NAME, 100);
        uriMatcher.addURI(CallContract.AUTHORITY, CallContract.CallColumns.CALL_TABLE_NAME + "/#", 101);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 100:
                count = db.delete(CallDatabaseHelper.TABLE_NAME, where, whereArgs);
                break;
            // For a row URI the caller's selection is dropped and replaced by an id match, so
            // "call/7" deletes at most the row whose _id is 7.
            case 101:
                String callId = String.valueOf(ContentUris.parseId(uri));
                count = db.delete(CallDatabaseHelper.TABLE_NAME, CallContract.CallColumns._ID + "=?", new String[] { callId });
        }

        Context context = getContext();

        // No notification goes out when nothing was deleted, so observers are not refreshed by
        // deletes that removed no rows.
        if(context != null && count > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri newUri = null;

        // Only the table URI inserts; a row URI or an unmatched URI leaves newUri null and writes
        // nothing.
        switch(uriMatcher.match(uri)) {
            case 100:
                long rowId = db.insert(CallDatabaseHelper.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure, for instance when a NOT NULL column
                // is missing, so only a positive row id yields a URI.
                if(rowId > 0) {
                    newUri = CallContract.CallColumns.buildUri(rowId);
                }
                break;
        }

        Context context = getContext();

        if(context != null && newUri != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return newUri;
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database file; the first getReadableDatabase or
        // getWritableDatabase call in a request opens it.
        dbHelper = new CallDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        switch(uriMatcher.match(uri)) {
            case 100:
                c = db.query(CallDatabaseHelper.TABLE_NAME, projection, where, whereArgs, null, null, sortOrder);
                break;
            case 101:
                String callId = String.valueOf(ContentUris.parseId(uri));
                c = db.query(CallDatabaseHelper.TABLE_NAME, projection, CallContract.CallColumns._ID + "=?", new String[] { callId }, null, null, sortOrder);
                break;
        }

        if(c != null && getContext() != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 100:
                count = db.update(CallDatabaseHelper.TABLE_NAME, values, where, whereArgs);
                break;
            // As in delete, a row URI ignores the where arguments and updates only the row with
            // that id.
            case 101:
                String callId = String.valueOf(ContentUris.parseId(uri));
                count = db.update(CallDatabaseHelper.TABLE_NAME, values, CallContract.CallColumns._ID + "=?", new String[] { callId });
        }

        Context context = getContext();

        if(context != null && count > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
}
