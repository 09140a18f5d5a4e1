/*
 * Exercises the app's content provider through the ContentResolver: inserting, reading, updating
 * and deleting rows by table URI and by row URI, and which URIs are notified for each change. Each
 * test registers an observer that appends notified URIs to changes, makes resolver calls with
 * values built by call, and then compares the results and the notification list. The first test
 * expects its two inserts to get ids 1 and 2, so it relies on an empty table at its start.
 */
package com.obbevel.callrecorder.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.obbevel.callrecorder.data.CallContract.CallColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CRProviderTest {
    /**
     * Resolver of the application Robolectric builds for each test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Filled by the observer in the order notifications arrive.
     */
    private final List<Uri> changes = new ArrayList<>();

    /**
     * Builds a row with date, duration, number, file name and path; the second test shows that an
     * insert without PATH fails.
     */
    private ContentValues call(String number) {
        ContentValues values = new ContentValues();
        values.put(CallColumns.DATE, 1000L);
        values.put(CallColumns.DURATION, 5000L);
        values.put(CallColumns.NUMBER, number);
        values.put(CallColumns.FILE_NAME, number + ".wav");
        values.put(CallColumns.PATH, "/rec/" + number + ".wav");
        return values;
    }

    /** Records every change notified under this URI in changes. */
    private void observe(Uri uri) {
        // notifyForDescendants is true, so row URIs under the observed URI are recorded too. With
        // a null Handler, onChange is delivered directly instead of being posted.
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
    }

    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertQueryUpdateDeleteOnTableAndRowNotifyObservers() {
        observe(CallColumns.callUri);
        Uri first = resolver.insert(CallColumns.callUri, call("111"));
        Uri second = resolver.insert(CallColumns.callUri, call("222"));
        assertEquals(Uri.parse("content://com.obbevel.callrecorder/call/1"), first);
        assertEquals(Uri.parse("content://com.obbevel.callrecorder/call/2"), second);

        Cursor row = resolver.query(second, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        assertEquals("222", row.getString(row.getColumnIndex(CallColumns.NUMBER)));
        // Columns not given at insert take the table's defaults: -1 for direction and 0 for saved.
        assertEquals(-1, row.getInt(row.getColumnIndex(CallColumns.DIRECTION)));
        assertEquals(0, row.getInt(row.getColumnIndex(CallColumns.SAVED)));
        row.close();
        assertEquals(2, count(CallColumns.callUri));

        ContentValues saved = new ContentValues();
        saved.put(CallColumns.SAVED, 1);
        assertEquals(1, resolver.update(first, saved, null, null));
        ContentValues note = new ContentValues();
        note.put(CallColumns.NOTE, "n");
        // A table URI with no selection updates every row, here both.
        assertEquals(2, resolver.update(CallColumns.callUri, note, null, null));
        // Only the first row has both saved 1 and the note, so one row matches.
        Cursor savedRows = resolver.query(CallColumns.callUri, null, CallColumns.SAVED + "=? AND " + CallColumns.NOTE
                + "=?", new String[]{"1", "n"}, null);
        assertEquals(1, savedRows.getCount());
        savedRows.close();

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, count(first));
        // Only the second row is left after the row delete, so the table delete removes 1.
        assertEquals(1, resolver.delete(CallColumns.callUri, null, null));
        assertEquals(0, count(CallColumns.callUri));

        // inserts notify the table, the other changes the URI they were given
        assertEquals(6, changes.size());
        assertEquals(CallColumns.callUri, changes.get(0));
        assertEquals(CallColumns.callUri, changes.get(1));
        assertEquals(first, changes.get(2));
        assertEquals(CallColumns.callUri, changes.get(3));
        assertEquals(first, changes.get(4));
        assertEquals(CallColumns.callUri, changes.get(5));
    }

    @Test
    public void unknownUriRowInsertAndFailedChangesDoNothingAndNotifyNobody() {
        // Observing the authority's root URI catches a notification on any path under it, so the
        // final empty list shows none was sent.
        observe(CallContract.contentUri);
        Uri unknown = Uri.withAppendedPath(CallContract.contentUri, "other");
        assertNull(resolver.insert(unknown, call("111")));
        // An unmatched URI gives a null cursor, not an empty one.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertEquals(0, resolver.update(unknown, call("111"), null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        // inserting on a row URI, or without a NOT NULL column, gives no URI
        assertNull(resolver.insert(CallColumns.buildUri(5), call("111")));
        ContentValues noPath = call("111");
        noPath.remove(CallColumns.PATH);
        assertNull(resolver.insert(CallColumns.callUri, noPath));
        // a missing row is neither updated nor deleted
        assertEquals(0, resolver.update(CallColumns.buildUri(9), call("111"), null, null));
        assertEquals(0, resolver.delete(CallColumns.buildUri(9), null, null));
        // None of the failed inserts left a row behind.
        assertEquals(0, count(CallColumns.callUri));
        assertTrue(changes.isEmpty());
    }
}
