package com.obbevel.callrecorder.view;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the screen tests: other apps, the contacts app's provider, the main looper.
 */
class Host {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Installs an app whose activity answers action on URIs of scheme (and authority, when given).
     */
    static void installApp(String action, String scheme, String authority) {
        ComponentName app = new ComponentName("other." + scheme, "other." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (authority != null) {
            filter.addDataAuthority(authority, null);
        }
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    /**
     * Phone rows of the contacts app, reached by data/&lt;id&gt; (what its picker returns) or by
     * phone_lookup/&lt;number&gt;.
     */
    public static class Contacts extends ContentProvider {
        static final String[] COLUMNS = {"_id", "display_name", "data1", "contact_id", "has_phone_number"};
        static final Object[][] ROWS = {{1L, "Bob Stone", "5552222", 11L, 1}, {2L, "Nina Quiet", "", 12L, 0}};

        static void install() {
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        static Uri picked(long id) {
            return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            int key = uri.getPathSegments().get(0).equals("phone_lookup") ? 2 : 0;
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (Object[] row : ROWS) {
                if (uri.getLastPathSegment().equals(String.valueOf(row[key]))) {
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
}
