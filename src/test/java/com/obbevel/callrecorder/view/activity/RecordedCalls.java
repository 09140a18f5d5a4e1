package com.obbevel.callrecorder.view.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.recording.encoder.WavWriter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the player screens (recordings on disk and in the table, installed apps, the contacts app and
 * media store) and the user's taps.
 */
final class RecordedCalls {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Yes on the latest confirmation dialog. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Writes a real WAV of the given length (8 kHz mono PCM), stores its row and tells the media player about it. */
    static CallRecord record(Context context, String number, String note, int durationMs) throws Exception {
        File dir = new File(CallRecorderService.recordedDir, "2024-01-01");
        dir.mkdirs();
        String name = System.nanoTime() + ".wav";
        String path = new File(dir, name).getPath();
        WavWriter wav = new WavWriter(8000, (short) 16, AudioFormat.CHANNEL_IN_MONO, (short) 1);
        wav.start2(path);
        wav.write(new byte[16 * durationMs], 0, 8000);
        wav.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        long date = System.currentTimeMillis();
        Uri uri = new CallRepository(context).insertCall(date, 0, number, durationMs, path, name, note);
        return new CallRecord(ContentUris.parseId(uri), date, 0, number, durationMs, path, name, null, note, 0L, 0);
    }

    /** The saved column, path and note of a row, or null when the row is gone. */
    static String[] row(Context context, long id) {
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obbevel.callrecorder/call/" + id),
                new String[]{"saved", "path", "note"}, null, null, null);
        String[] row = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        return row;
    }

    /** An app that answers intents with this action and, when given, this data scheme or type. */
    static void install(Context context, String action, String scheme, String type) throws Exception {
        ComponentName app = new ComponentName("org.example." + action.hashCode(), "App");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory("android.intent.category.DEFAULT");
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The device's media store, which the app asks to forget deleted recordings. */
    static void mediaStore() {
        Robolectric.setupContentProvider(Provider.class, "media");
    }

    /** The contacts app after the user saved a contact "Alice" (id 7) for any number looked up. */
    static void saveContact() {
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
    }

    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            if (!uri.getPath().startsWith("/phone_lookup")) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{projection[0].equals(ContactsContract.PhoneLookup._ID) ? "7" : "Alice"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
