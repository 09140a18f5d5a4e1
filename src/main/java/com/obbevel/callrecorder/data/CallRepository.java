/*
 * Wraps content resolver calls on the call table URI into typed operations for inserting,
 * updating, deleting, counting and listing recorded calls, and for finding other calls from the
 * same number. All writes of call details go through buildValues, so they set the same seven
 * columns, with the saved flag added only by insertSaved and updateCall. Single-row operations
 * build a row URI from the id and return 0 without touching the provider when the id is not
 * positive. The held context supplies the content resolver for every request.
 */
package com.obbevel.callrecorder.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class CallRepository {
    private Context context;

    public CallRepository(Context context) {
        this.context = context;
    }

    /**
     * Returns one flag per id in the same order, true when that row was deleted; an id of 0 or
     * below and an id with no row both give false. Each id is a separate provider delete with its
     * own change notification.
     */
    public Boolean[] deleteCalls(List<Long> ids) {
        Boolean[] res = new Boolean[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            int cnt = deleteCall(ids.get(i));
            res[i] = cnt > 0;
        }
        return res;
    }

    public int deleteCall(long id) {
        Uri uri = CallContract.CallColumns.buildUri(id);
        if(uri != null) {
            return context.getContentResolver().delete(uri, null, null);
        }
        return 0;
    }

    /**
     * Rewrites every detail column and marks the row saved with 1; updateCallInfo writes the same
     * columns but leaves saved unchanged.
     */
    public int updateCall(long id, long date, int direction, String number, long duration, String path, String fileName, String note) {
        return updateCallSaved(id, date, direction, number, duration, path, 1, fileName, note);
    }


    /**
     * Changes every row whose path equals oldPath, not just one, and returns how many rows were
     * updated.
     */
    public int updatePath(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put(CallContract.CallColumns.PATH, newPath);
        return context.getContentResolver().update(CallContract.CallColumns.callUri, values, CallContract.CallColumns.PATH + "=?", new String[]{String.valueOf(oldPath)});
    }

    public int updateCallInfo(long id, long date, int direction, String number, long duration, String path, String fileName, String note) {
        ContentValues values = buildValues(date, direction, number, duration, path, fileName, note);
        Uri uri = CallContract.CallColumns.buildUri(id);
        if(uri != null) {
            return context.getContentResolver().update(uri, values, null, null);
        }

        return 0;
    }

    public long countUnsaved() {
        long res = -1;
        // The count arrives as the single column of the single result row; res stays -1 only when
        // the resolver returns no cursor.
        Cursor c = context.getContentResolver().query(CallContract.CallColumns.callUri, new String[] {"count(*) AS count"}, CallContract.CallColumns.SAVED + "=?", new String[] {String.valueOf(0)}, null);
        if(c != null) {
            c.moveToFirst();
            res = c.getInt(0);
            c.close();
        }
        return res;
    }

    public Cursor queryUnsaved() {
        // Newest inserted first, by descending id, whereas querySaved orders by call date; the
        // caller owns the returned cursor and must close it.
        return context.getContentResolver().query(CallContract.CallColumns.callUri, null, CallContract.CallColumns.SAVED + "=?", new String[]{String.valueOf(0)}, CallContract.CallColumns._ID + " DESC");
    }

    public Cursor querySaved() {
        return context.getContentResolver().query(CallContract.CallColumns.callUri, null, CallContract.CallColumns.SAVED + "=?", new String[]{String.valueOf(1)}, CallContract.CallColumns.DATE + " DESC");
    }

    public Uri insertSaved(long date, int direction, String number, long duration, String path, String fileName, int saved, String note) {
        ContentValues values = buildValues(date, direction, number, duration, path, fileName, note);
        values.put(CallContract.CallColumns.SAVED, saved);
        return context.getContentResolver().insert(CallContract.CallColumns.callUri, values);
    }

    /**
     * Saved is not set, so the new row takes the schema default 0 and appears in countUnsaved and
     * queryUnsaved until updateCall marks it saved.
     */
    public Uri insertCall(long date, int direction, String number, long duration, String path, String fileName, String note) {
        ContentValues values = buildValues(date, direction, number, duration, path, fileName, note);
        return context.getContentResolver().insert(CallContract.CallColumns.callUri, values);
    }

    private ContentValues buildValues(long date, int direction, String number, long duration, String path, String fileName, String note) {
        ContentValues values = new ContentValues();
        values.put(CallContract.CallColumns.DATE, date);
        values.put(CallContract.CallColumns.DIRECTION, direction);
        values.put(CallContract.CallColumns.NUMBER, number);
        values.put(CallContract.CallColumns.DURATION, duration);
        values.put(CallContract.CallColumns.PATH, path);
        // The fileName argument is stored in the file_name column.
        values.put(CallContract.CallColumns.FILE_NAME, fileName);
        values.put(CallContract.CallColumns.NOTE, note);

        return values;
    }

    private int updateCallSaved(long id, long date, int direction, String number, long duration, String path, int saved, String fileName, String note) {
        ContentValues values = buildValues(date, direction, number, duration, path, fileName, note);
        values.put(CallContract.CallColumns.SAVED, saved);
        Uri uri = CallContract.CallColumns.buildUri(id);
        if(uri != null) {
            return context.getContentResolver().update(uri, values, null, null);
        }
        return 0;
    }

    /**
     * Scans every row, highest id first, and keeps those whose stored number matches the given
     * call's number under libphonenumber as an exact, national-number or short national-number
     * match, skipping the row with the call's own id. The contact name is looked up once for the
     * given number and copied into every result.
     */
    public List<CallRecord> findMatchingCalls(CallRecord call) {
        Cursor cursor = queryAll();
        String name = CallRecorderUtils.getContactName(context, call.getPhoneNumber());

        List<CallRecord> res = new ArrayList<>();
        if(cursor != null && cursor.moveToFirst()) {
            do {
                // columns in table order: _id, date, direction, duration, count, file_name, saved, note, path
                long id = cursor.getLong(0),
                        time = cursor.getLong(1),
                        duration = cursor.getLong(3);
                int direction = cursor.getInt(2),
                        saved = cursor.getInt(6); // saved
                String number = cursor.getString(4),
                        path = cursor.getString(8),
                        fileName = cursor.getString(5); // file_name
                String note = cursor.getString(7);

                PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(call.getPhoneNumber(), number);
                // Any other match type, such as NO_MATCH or NOT_A_NUMBER, leaves the row out.
                boolean isMatch = (matchType == PhoneNumberUtil.MatchType.EXACT_MATCH) || (matchType == PhoneNumberUtil.MatchType.NSN_MATCH) || (matchType == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH);
                if (isMatch && id != call.getId()) {
                    res.add(new CallRecord(id, time, direction, number, duration, path, fileName, name, note, -1L, saved));
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not any row matched; an empty table yields an empty
        // list.
        if(cursor != null) {
            cursor.close();
        }

        return res;
    }

    private Cursor queryAll() {
        return context.getContentResolver().query(CallContract.CallColumns.callUri, null, null, null, CallContract.CallColumns._ID + " DESC");
    }
}
