package com.obbevel.callrecorder.view.fragment;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallContract.CallColumns;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.EmptyHolder;
import com.obbevel.callrecorder.event.RecordHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Inbox and Saved tabs of MainActivity, over rows stored through CRProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedListsTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final CallRepository repository = new CallRepository(context);
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private final long now = System.currentTimeMillis();
    private MainActivity activity;

    /**
     * The device's contacts and media store: one contact, Alice, with the number 5551234; media
     * entries are only deleted.
     */
    public static class DeviceProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/phone_lookup/5551234")) {
                cursor.addRow(new Object[]{projection[0].equals(ContactsContract.PhoneLookup._ID) ? "1" : "Alice"});
            }
            return uri.getPath().startsWith("/phone_lookup/") ? cursor : null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        // the device's clock shows the time of day, as the rows' dates do
        SystemClock.setCurrentTimeMillis(now);
        // AsyncTasks run their background part at once; their results still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        defaultSettings();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        defaultSettings();
    }

    /** The settings singleton outlives a test: show-in-gallery off, inbox size 100 (index 3). */
    private void defaultSettings() {
        RecorderSettings.getInstance(context).setShowInGallery(false);
        RecorderSettings.getInstance(context).setInboxSize(3);
    }

    private File recording(String name) throws IOException {
        File file = new File(CallRecorderService.recordedDir + "/2024-01-01/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    private long insert(long date, String number, File file, int saved) {
        Uri uri = repository.insertSaved(date, 0, number, 61000L, file.getPath(), file.getName(), saved, "");
        return Long.parseLong(uri.getLastPathSegment());
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        controllers.add(controller);
        activity = controller.get();
        idle();
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private ListView list(Fragment page) {
        return ((StickyListHeadersListView) page.getView().findViewById(R.id.sticky_list_view)).getWrappedList();
    }

    private View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private void longClick(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    private void menu(ActionMode mode, int id) {
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private MenuItem searchItem() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private CallRecord openedRecord() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), started.getComponent().getClassName());
        return new Gson().fromJson(started.getStringExtra(Intent.EXTRA_TEXT), CallRecord.class);
    }

    private List<Uri> sharedFiles() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private int rows(String where, String... args) {
        Cursor cursor = context.getContentResolver().query(CallColumns.callUri, null, where, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void inboxShowsCallsUnderDayHeadersNewestFirstAndTapOpensPlayer() throws IOException {
        insert(now - 3 * DAY, "", recording("old.wav"), 0);
        long id = insert(now, "5551234", recording("new.wav"), 0);
        launch();
        ListView inbox = list(page(RecordedCallsInbox.class));
        assertEquals(2, inbox.getCount());
        View newest = row(inbox, 0);
        assertEquals("Alice", text(newest, R.id.person_name));
        assertEquals("Today", text(newest, R.id.header_title));
        View oldest = row(inbox, 1);
        assertEquals(context.getString(R.string.unknown), text(oldest, R.id.person_name));
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.header_title).getVisibility());
        assertNotEquals("Today", text(oldest, R.id.header_title));

        click(inbox, 0);
        CallRecord opened = openedRecord();
        assertEquals(id, opened.getId());
        assertEquals("5551234", opened.getPhoneNumber());
        assertEquals("Alice", opened.getContactName());
        assertEquals(recording("new.wav").getPath(), opened.getFilePath());
    }

    @Test
    public void inboxSaveMarksSelectedCallsSavedAndMovesTheirFilesToTheSavedTab() throws IOException {
        RecorderSettings.getInstance(context).setShowInGallery(true);
        File first = recording("a.wav");
        File second = recording("b.wav");
        insert(now - 1000, "111", first, 0);
        insert(now, "222", second, 0);
        launch();
        RecordedCallsInbox inboxPage = page(RecordedCallsInbox.class);
        ListView inbox = list(inboxPage);

        longClick(inbox, 0);
        assertNotNull(inboxPage.actionMode);
        assertEquals(View.VISIBLE, row(inbox, 0).findViewById(R.id.active).getVisibility());
        click(inbox, 1);
        assertEquals("2", inboxPage.actionMode.getTitle().toString());
        menu(inboxPage.actionMode, R.id.save_recordings);
        yes();

        assertNull(inboxPage.actionMode);
        assertEquals(0, inbox.getCount());
        assertEquals(2, list(page(SavedRecordedCalls.class)).getCount());
        assertEquals(2, rows(CallColumns.SAVED + "=1"));
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File moved = new File(CallRecorderService.savedDir + "/" + day + "/a.wav");
        assertTrue(moved.exists());
        assertFalse(first.exists());
        assertEquals(1, rows(CallColumns.PATH + "=?", moved.getPath()));
    }

    @Test
    public void inboxShareSelectAllAndDeleteSelectedCalls() throws IOException {
        File first = recording("a.wav");
        File second = recording("b.wav");
        insert(now - 1000, "111", first, 0);
        insert(now, "222", second, 0);
        launch();
        RecordedCallsInbox inboxPage = page(RecordedCallsInbox.class);
        ListView inbox = list(inboxPage);

        longClick(inbox, 0);
        menu(inboxPage.actionMode, R.id.select_all);
        assertEquals("2", inboxPage.actionMode.getTitle().toString());
        menu(inboxPage.actionMode, R.id.share_recordings);
        assertNull(inboxPage.actionMode);
        List<Uri> files = sharedFiles();
        assertEquals(2, files.size());
        assertTrue(files.contains(Uri.fromFile(first)));
        assertTrue(files.contains(Uri.fromFile(second)));

        // select all when all are selected clears the selection and ends the mode
        longClick(inbox, 1);
        menu(inboxPage.actionMode, R.id.select_all);
        menu(inboxPage.actionMode, R.id.select_all);
        assertNull(inboxPage.actionMode);
        assertEquals(View.INVISIBLE, row(inbox, 1).findViewById(R.id.active).getVisibility());

        longClick(inbox, 1);
        menu(inboxPage.actionMode, R.id.delete_recordings);
        yes();
        assertEquals(1, inbox.getCount());
        assertEquals("222", text(row(inbox, 0), R.id.person_name));
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, rows(null));
    }

    @Test
    public void longPressOnAFilteredInboxSelectsTheCallShown() throws IOException {
        File first = recording("a.wav");
        File second = recording("b.wav");
        insert(now - 1000, "111", first, 0);
        insert(now, "222", second, 0);
        launch();
        RecordedCallsInbox inboxPage = page(RecordedCallsInbox.class);
        ListView inbox = list(inboxPage);
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery("111", false);
        idle();
        assertEquals(1, inbox.getCount());
        // the search stays filtered after a call was opened from it
        click(inbox, 0);
        assertEquals("111", openedRecord().getPhoneNumber());

        longClick(inbox, 0);
        menu(inboxPage.actionMode, R.id.delete_recordings);
        yes();
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void inboxSizeEventTrimsTheOldestCalls() throws IOException {
        for (int i = 0; i < 12; i++) {
            insert(now - (12 - i) * 1000, "10" + i, recording(i + ".wav"), 0);
        }
        launch();
        ListView inbox = list(page(RecordedCallsInbox.class));
        assertEquals(12, inbox.getCount());
        // what SettingsFragment does after trimming: store the new size (index 0 is 10) and post the event
        RecorderSettings.getInstance(context).setInboxSize(0);
        EventBus.getDefault().post(new EmptyHolder());
        idle();
        assertEquals(10, inbox.getCount());
        assertEquals("1011", text(row(inbox, 0), R.id.person_name));
        assertEquals("102", text(row(inbox, 9), R.id.person_name));
    }

    @Test
    public void savedTabListsSavedCallsOpensPlayerSharesSelectsAllAndDeletes() throws IOException {
        File first = recording("a.wav");
        File second = recording("b.wav");
        insert(now, "111", recording("inbox.wav"), 0);
        insert(now - 2000, "222", first, 1);
        long id = insert(now - 1000, "333", second, 1);
        launch();
        SavedRecordedCalls savedPage = page(SavedRecordedCalls.class);
        ListView saved = list(savedPage);
        assertEquals(2, saved.getCount());
        assertEquals("333", text(row(saved, 0), R.id.person_name));
        assertEquals("222", text(row(saved, 1), R.id.person_name));

        click(saved, 0);
        CallRecord opened = openedRecord();
        assertEquals(id, opened.getId());
        assertTrue(opened.isSaved());

        // while the search is open a long press selects nothing
        searchItem().expandActionView();
        longClick(saved, 0);
        assertNull(savedPage.actionMode);
        assertEquals(View.INVISIBLE, row(saved, 0).findViewById(R.id.active).getVisibility());
        searchItem().collapseActionView();

        longClick(saved, 0);
        assertEquals("1", savedPage.actionMode.getTitle().toString());
        menu(savedPage.actionMode, R.id.select_all);
        assertEquals("2", savedPage.actionMode.getTitle().toString());
        menu(savedPage.actionMode, R.id.share_recordings);
        assertNull(savedPage.actionMode);
        assertEquals(2, sharedFiles().size());

        longClick(saved, 0);
        menu(savedPage.actionMode, R.id.select_all);
        menu(savedPage.actionMode, R.id.select_all);
        assertNull(savedPage.actionMode);

        longClick(saved, 1);
        menu(savedPage.actionMode, R.id.delete_recordings);
        yes();
        assertEquals(1, saved.getCount());
        assertEquals("333", text(row(saved, 0), R.id.person_name));
        assertFalse(first.exists());
        assertEquals(1, rows(CallColumns.SAVED + "=1"));
        assertEquals(1, list(page(RecordedCallsInbox.class)).getCount());
    }

    @Test
    public void editedNoteIsShownInTheList() throws IOException {
        long date = now;
        File file = recording("a.wav");
        long id = insert(date, "111", file, 0);
        launch();
        ListView inbox = list(page(RecordedCallsInbox.class));
        // the player's note path: store the note, then post the updated record
        repository.updateCallInfo(id, date, 0, "111", 61000L, file.getPath(), file.getName(), "call back");
        EventBus.getDefault().post(new RecordHolder(new CallRecord(id, date, 0, "111", 61000L, file.getPath(),
                file.getName(), null, "call back", -1L, 0)));
        idle();
        assertEquals("call back", text(row(inbox, 0), R.id.note));

        launch();
        assertEquals("call back", text(row(list(page(RecordedCallsInbox.class)), 0), R.id.note));
    }
}
