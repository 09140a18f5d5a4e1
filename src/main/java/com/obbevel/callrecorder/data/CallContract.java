/*
 * Defines the provider authority, the table URI derived from it, the call table's column names and
 * a helper that turns a row id into a row URI; the provider, the database helper and the
 * repository all take their names from these constants.
 */
package com.obbevel.callrecorder.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class CallContract {
    public static final String AUTHORITY = "com.obbevel.callrecorder";
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY);

    public CallContract() {}

    public static final class CallColumns implements BaseColumns {
        public static final String CALL_TABLE_NAME = "call";
        public static final Uri callUri = Uri.withAppendedPath(contentUri, CALL_TABLE_NAME);

        public static final String DATE = "date";
        public static final String DIRECTION = "direction";
        public static final String DURATION = "duration";
        // column holding the phone number
        public static final String NUMBER = "count";
        public static final String FILE_NAME = "file_name";
        public static final String SAVED = "saved";
        public static final String NOTE = "note";
        public static final String PATH = "path";

        /**
         * Returns null for an id of 0 or below, which callers treat as no row: the repository's
         * single-row delete and update then return 0 without calling the resolver.
         */
        public static Uri buildUri(long id) {
            if(id > 0) {
                return ContentUris.withAppendedId(callUri, id );
            }
            return null;
        }
    }
}
