/*
 * Static helpers that play the device and the user around the app under Robolectric: granting
 * permissions, launching MainActivity, clicking and reading views, confirming dialogs, installing
 * other apps and running the main looper. freshInstall should run before the app starts: it makes
 * AsyncTask background work run inline, fills the contacts rows and resets the shared
 * RecorderSettings. record writes a real audio file and inserts its row. DeviceProvider answers
 * the app's contacts and media-store queries from the static ROWS list that freshInstall and
 * saveContact fill.
 */
package com.obbevel.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.recording.encoder.WavWriter;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: the user's grants and taps, other apps, the contacts app and media store,
 * recordings on disk and in the table, the main looper.
 */
public final class Device {

    /** The permissions MainActivity asks for, in its order. */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Robolectric's application is the context behind every helper.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Runs all work on the main looper that is due now, without moving its clock.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets this much time pass on the main looper. */
    public static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void grantPermissions() {
        // Grants all four permissions at once, so no permission prompt appears when the app
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Starts the app from the launcher. */
    public static ActivityController<MainActivity> launchApp() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup drives the activity through create, start, post-create and resume and makes it
        // visible; idle then runs what those callbacks posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    /** The page of MainActivity of this type, or null. */
    public static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        // Returns the first attached fragment of that type, in the fragment manager's order.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    public static MenuItem searchItem(Activity activity) {
        // Looks up the search item in the toolbar's menu; findItem gives null if the menu does not
        // hold it.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    public static void click(Activity activity, int id) {
        // performClick runs the listener at once; idle then runs whatever the listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Yes on the latest confirmation dialog. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The device as just after the app was installed: the contacts app and the media store in place, the settings at
     * their defaults. AsyncTasks run their background part where they are started; their results still wait for the
     * main looper.
     */
    public static void freshInstall() {
        // Done first so that tasks the app starts afterwards run their background part on the
        // calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installContactsAndMediaStore();
        defaultSettings();
    }

    /** RecorderSettings is one instance for the whole run: this puts it back as a fresh install has it. */
    public static void defaultSettings() {
        // This is the same instance the app reads, so these values are what it sees on its next
        // read.
        RecorderSettings settings = RecorderSettings.getInstance(context());
        settings.setEnableRecording(true);
        settings.setUseExternalPlayer(false);
        settings.setInboxSize(3);
        settings.setShowInGallery(false);
        settings.setShowNotification(true);
        settings.setEnableIgnored(true);
        settings.setAudioSource(MediaRecorder.AudioSource.MIC);
        settings.setAudioFormat(0);
        settings.setAudioLoudness(20);
        settings.setOutgoingDelay(1f);
        settings.setIncomingDelay(0.5f);
        for (Contact contact : settings.getIgnoredContacts()) {
            settings.removeIgnoredContact(contact);
        }
        for (Contact contact : settings.getImportantContacts()) {
            settings.removeImportantContact(contact);
        }
    }

    /** An app whose activity answers intents with this action and, when given, this data scheme or type. */
    public static void installApp(String action, String scheme, String type) throws Exception {
        // Every call uses this one component, and addActivityIfNotPresent keeps the first entry,
        // so repeated calls add filters to the same activity.
        ComponentName app = new ComponentName("other.app", "other.app.Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started as activities carry CATEGORY_DEFAULT, so the filter must list
        // it to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** An unsaved call of now; see the other record. */
    public static CallRecord record(String number, String note, int durationMs) throws Exception {
        // Uses the current time and saved value 0.
        return record(System.currentTimeMillis(), number, note, 0, durationMs);
    }

    /** Writes a real WAV of the given length (8 kHz mono PCM), stores its row and tells the media player about it. */
    public static CallRecord record(long date, String number, String note, int saved, int durationMs)
            throws Exception {
        // All recordings made here share one day folder under recordedDir; mkdirs does nothing
        // when the folder already exists.
        File dir = new File(CallRecorderService.recordedDir, "2024-01-01");
        dir.mkdirs();
        // nanoTime keeps file names distinct between calls in one run.
        String name = System.nanoTime() + ".wav";
        String path = new File(dir, name).getPath();
        WavWriter wav = new WavWriter(8000, (short) 16, AudioFormat.CHANNEL_IN_MONO, (short) 1);
        wav.open(path);
        // 8000 samples per second at 2 bytes each is 16 bytes per millisecond, so 600 ms gives
        // 9600 bytes. The array is all zeros, a silent recording.
        byte[] pcm = new byte[16 * durationMs];
        wav.write(pcm, 0, pcm.length);
        wav.close();
        // Registers the duration with Robolectric's media player for this path, so the app's
        // player reports durationMs when it opens the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The row id parsed from the returned URI goes into the CallRecord, so later lookups find
        // the same row.
        Uri uri = new CallRepository(context()).insertSaved(date, 0, number, durationMs, path, name, saved, note);
        return new CallRecord(ContentUris.parseId(uri), date, 0, number, durationMs, path, name, null, note, 0L, saved);
    }

    /** The saved column, path and note of a row, or null when the row is gone. */
    public static String[] row(long id) {
        Cursor c = context().getContentResolver().query(Uri.parse("content://com.obbevel.callrecorder/call/" + id),
                new String[]{"saved", "path", "note"}, null, null, null);
        // The three columns come back as strings in projection order; an empty cursor gives null.
        String[] row = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        return row;
    }

    /**
     * The contacts app with Bob Stone (5552222), Nina Quiet (no number) and Alice (5551234), and the media store,
     * which the app only asks to forget deleted recordings.
     */
    private static void installContactsAndMediaStore() {
        // Cleared first so each fresh install starts from the same three rows, whatever earlier
        // runs added.
        DeviceProvider.ROWS.clear();
        // Each row follows COLUMNS: id, display name, number, contact id (id plus 10) and a
        // has-number flag.
        DeviceProvider.ROWS.add(new Object[]{1L, "Bob Stone", "5552222", 11L, 1});
        DeviceProvider.ROWS.add(new Object[]{2L, "Nina Quiet", "", 12L, 0});
        DeviceProvider.ROWS.add(new Object[]{3L, "Alice", "5551234", 13L, 1});
        // One provider class serves both authorities, so media-store calls reach the same rows,
        // and its write methods change nothing.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
    }

    /** The user saves a contact in the contacts app. */
    public static void saveContact(long id, String name, String number) {
        // Follows the installed rows' layout; the next query sees it because ROWS is read on every
        // query.
        DeviceProvider.ROWS.add(new Object[]{id, name, number, id + 10, 1});
    }

    /** What the contacts app's picker returns for the phone row of this id. */
    public static Uri pickedContact(long id) {
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(id));
    }

    /** Phone rows of the contacts app, reached by data/&lt;id&gt; or phone_lookup/&lt;number&gt;. */
    public static class DeviceProvider extends ContentProvider {
        static final String[] COLUMNS = {"_id", "display_name", "data1", "contact_id", "has_phone_number"};
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // phone_lookup URIs match on the number column and any other path on the id. The last
            // segment is compared with the value's string form, so data/3 matches the row with id
            // 3.
            int key = uri.getPathSegments().get(0).equals("phone_lookup") ? 2 : 0;
            // Without a projection, all five columns are returned.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (Object[] row : ROWS) {
                if (uri.getLastPathSegment().equals(String.valueOf(row[key]))) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (int i = 0; i < COLUMNS.length; i++) {
                        // RowBuilder.add by name ignores columns outside the projection, so every
                        // column can be offered.
                        builder.add(COLUMNS[i], row[i]);
                    }
                }
            }
            return cursor;
        }

        /**
         * onCreate reports success; getType and the write methods return null or 0 and store
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
