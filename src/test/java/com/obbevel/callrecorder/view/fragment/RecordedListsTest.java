/*
 * Robolectric tests for the Inbox and Saved tabs of MainActivity, over rows stored through the
 * content provider. Each test first stores calls with insert, then opens the app with launch.
 * launch keeps every controller so tearDown can destroy it. The helpers drive the screen the way a
 * user does: row lays the list out so its child views exist, click and longClick go through the
 * ListView's listeners, and menu presses action-mode items. openedRecord, sharedFiles and rows
 * then read the results back from the started intents and the provider. The tests cover day
 * headers, opening the player, save, share, select-all toggling, delete, search, trimming by inbox
 * size, and notes.
 */
package com.obbevel.callrecorder.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.obbevel.callrecorder.Device;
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
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
    /**
     * Milliseconds in one day; a call placed three days back falls under a different day header
     * from one placed now.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A list, because editedNoteIsShownInTheList launches the app twice; the last part of
     * savedTabListsSavedCallsOpensPlayerSharesSelectsAllAndDeletes destroys one early and takes it
     * out so tearDown does not destroy it again.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    /**
     * Taken once when the test object is created, so the device clock and every stored date share
     * one reference time.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity activity;

    @Before
    public void setUp() {
        Device.grantPermissions();
        Device.freshInstall();
        // the device's clock shows the time of day, as the rows' dates do
        SystemClock.setCurrentTimeMillis(now);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Runs after all screens are destroyed; tests here change RecorderSettings (show in
        // gallery, inbox size) before it.
        Device.defaultSettings();
    }

    private CallRecord insert(long date, String number, int saved) throws Exception {
        // Every row has an empty note and a 61000 ms duration; saved 0 puts a call in the Inbox
        // and saved 1 in the Saved tab.
        return Device.record(date, number, "", saved, 61000);
    }

    private static File file(CallRecord call) {
        return new File(call.getFilePath());
    }

    private void launch() {
        ActivityController<MainActivity> controller = Device.launchApp();
        controllers.add(controller);
        activity = controller.get();
    }

    private ListView list(Class<? extends BaseFragment> page) {
        // Device.page finds the page fragment of the given class, and the tests use its ListView.
        return Device.page(activity, page).getListView();
    }

    private View row(ListView list, int position) {
        // Measuring and laying out at 1080 by 8000 px makes the ListView create child views; the
        // height leaves room for every row these tests read, up to the tenth in the trim test.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        // Child views are indexed from the first visible row, so adapter position 1 with first
        // visible position 0 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void click(ListView list, int position) {
        // The real row view and item id are passed, so the listener gets the same arguments a tap
        // would give it.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Device.idle();
    }

    private void longClick(ListView list, int position) {
        // The listener is called directly with the row's view, position and id, then pending work
        // is run with Device.idle.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
        Device.idle();
    }

    private void menu(ActionMode mode, int id) {
        // The assert fails if the menu has no item with that id or the item is not handled.
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        Device.idle();
    }

    private CallRecord openedRecord() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player gets the call as CallRecord JSON in EXTRA_TEXT, which is decoded back here to
        // compare fields.
        return new Gson().fromJson(started.getStringExtra(Intent.EXTRA_TEXT), CallRecord.class);
    }

    private List<Uri> sharedFiles() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT holds a SEND_MULTIPLE intent with the
        // files as EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private int rows(String where, String... args) {
        // Counts provider rows matching the selection; rows(null) counts every row. The cursor is
        // closed before returning.
        Cursor cursor = context.getContentResolver().query(CallColumns.callUri, null, where, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void inboxShowsCallsUnderDayHeadersNewestFirstAndTapOpensPlayer() throws Exception {
        // An empty number is expected to show the "unknown" string as its name.
        insert(now - 3 * DAY, "", 0);
        // This number is expected to show with a contact name instead, and the record passed to
        // the player is expected to carry the same name.
        CallRecord call = insert(now, "5551234", 0);
        launch();
        ListView inbox = list(RecordedCallsInbox.class);
        assertEquals(2, inbox.getCount());
        View newest = row(inbox, 0);
        assertEquals("Alice", Device.text(newest, R.id.person_name));
        assertEquals("Today", Device.text(newest, R.id.header_title));
        View oldest = row(inbox, 1);
        assertEquals(context.getString(R.string.unknown), Device.text(oldest, R.id.person_name));
        // The older call starts its own day group, so its header is shown but reads something
        // other than "Today".
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.header_title).getVisibility());
        assertNotEquals("Today", Device.text(oldest, R.id.header_title));

        click(inbox, 0);
        CallRecord opened = openedRecord();
        assertEquals(call.getId(), opened.getId());
        assertEquals("5551234", opened.getPhoneNumber());
        assertEquals("Alice", opened.getContactName());
        assertEquals(call.getFilePath(), opened.getFilePath());
    }

    @Test
    public void inboxSaveMarksSelectedCallsSavedAndMovesTheirFilesToTheSavedTab() throws Exception {
        RecorderSettings.getInstance(context).setShowInGallery(true);
        // Dated 1 s before the other call, so with newest first it is row 1 and "222" is row 0.
        File first = file(insert(now - 1000, "111", 0));
        insert(now, "222", 0);
        launch();
        RecordedCallsInbox inboxPage = Device.page(activity, RecordedCallsInbox.class);
        ListView inbox = inboxPage.getListView();

        longClick(inbox, 0);
        assertNotNull(inboxPage.actionMode);
        assertEquals(View.VISIBLE, row(inbox, 0).findViewById(R.id.active).getVisibility());
        // While the action mode is on, a tap adds the row to the selection instead of opening the
        // player, so the title counts 2.
        click(inbox, 1);
        assertEquals("2", inboxPage.actionMode.getTitle().toString());
        menu(inboxPage.actionMode, R.id.save_recordings);
        Device.confirm();

        assertNull(inboxPage.actionMode);
        // Both calls leave the Inbox and appear in the Saved tab, and both rows carry SAVED=1.
        assertEquals(0, inbox.getCount());
        assertEquals(2, list(SavedRecordedCalls.class).getCount());
        assertEquals(2, rows(CallColumns.SAVED + "=1"));
        // The file is expected under savedDir in a folder named by today's date in yyyy-MM-dd
        // form, keeping its file name.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File moved = new File(CallRecorderService.savedDir + "/" + day + "/" + first.getName());
        assertTrue(moved.exists());
        assertFalse(first.exists());
        // Exactly one row's PATH must now point at the moved file.
        assertEquals(1, rows(CallColumns.PATH + "=?", moved.getPath()));
    }

    @Test
    public void inboxShareSelectAllAndDeleteSelectedCalls() throws Exception {
        File first = file(insert(now - 1000, "111", 0));
        File second = file(insert(now, "222", 0));
        launch();
        RecordedCallsInbox inboxPage = Device.page(activity, RecordedCallsInbox.class);
        ListView inbox = inboxPage.getListView();

        longClick(inbox, 0);
        // One row was selected by the long press; select all raises the count to 2.
        menu(inboxPage.actionMode, R.id.select_all);
        assertEquals("2", inboxPage.actionMode.getTitle().toString());
        menu(inboxPage.actionMode, R.id.share_recordings);
        // Sharing ends the action mode before the chooser is read.
        assertNull(inboxPage.actionMode);
        List<Uri> files = sharedFiles();
        assertEquals(2, files.size());
        assertTrue(files.contains(Uri.fromFile(first)));
        assertTrue(files.contains(Uri.fromFile(second)));

        // select all when all are selected clears the selection and ends the mode
        longClick(inbox, 1);
        // The first press selects both rows; the second press, with everything already selected,
        // clears the selection.
        menu(inboxPage.actionMode, R.id.select_all);
        menu(inboxPage.actionMode, R.id.select_all);
        assertNull(inboxPage.actionMode);
        assertEquals(View.INVISIBLE, row(inbox, 1).findViewById(R.id.active).getVisibility());

        // Row 1 is "111", the older call, so the delete removes the first file; "222" remains as
        // the only row and its file is kept.
        longClick(inbox, 1);
        menu(inboxPage.actionMode, R.id.delete_recordings);
        Device.confirm();
        assertEquals(1, inbox.getCount());
        assertEquals("222", Device.text(row(inbox, 0), R.id.person_name));
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, rows(null));
    }

    @Test
    public void longPressOnAFilteredInboxSelectsTheCallShown() throws Exception {
        File first = file(insert(now - 1000, "111", 0));
        File second = file(insert(now, "222", 0));
        launch();
        RecordedCallsInbox inboxPage = Device.page(activity, RecordedCallsInbox.class);
        ListView inbox = inboxPage.getListView();
        // The query "111" leaves one row, at position 0, where "222" sits when the list is not
        // filtered.
        Device.searchItem(activity).expandActionView();
        ((SearchView) Device.searchItem(activity).getActionView()).setQuery("111", false);
        Device.idle();
        assertEquals(1, inbox.getCount());
        // the search stays filtered after a call was opened from it
        click(inbox, 0);
        assertEquals("111", openedRecord().getPhoneNumber());

        // Position 0 is taken from the filtered list, so the delete must remove "111"; deleting
        // "222" would mean the position was read from the unfiltered list.
        longClick(inbox, 0);
        menu(inboxPage.actionMode, R.id.delete_recordings);
        Device.confirm();
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void inboxSizeEventTrimsTheOldestCalls() throws Exception {
        // Twelve calls 1 s apart, from now minus 12 s ("100") to now minus 1 s ("1011"), so "1011"
        // is the newest.
        for (int i = 0; i < 12; i++) {
            insert(now - (12 - i) * 1000, "10" + i, 0);
        }
        launch();
        ListView inbox = list(RecordedCallsInbox.class);
        assertEquals(12, inbox.getCount());
        // what SettingsFragment does after trimming: store the new size (index 0 is 10) and post the event
        RecorderSettings.getInstance(context).setInboxSize(0);
        // The EmptyHolder event is what makes the Inbox reload with the new size.
        EventBus.getDefault().post(new EmptyHolder());
        Device.idle();
        // With the size of 10, the two oldest calls, "100" and "101", are trimmed; the list runs
        // from "1011" at row 0 down to "102" at row 9.
        assertEquals(10, inbox.getCount());
        assertEquals("1011", Device.text(row(inbox, 0), R.id.person_name));
        assertEquals("102", Device.text(row(inbox, 9), R.id.person_name));
    }

    @Test
    public void savedTabListsSavedCallsOpensPlayerSharesSelectsAllAndDeletes() throws Exception {
        // "111" stays in the Inbox. The Saved tab lists "333" (now minus 1 s) above "222" (now
        // minus 2 s).
        insert(now, "111", 0);
        File first = file(insert(now - 2000, "222", 1));
        long id = insert(now - 1000, "333", 1).getId();
        launch();
        SavedRecordedCalls savedPage = Device.page(activity, SavedRecordedCalls.class);
        ListView saved = savedPage.getListView();
        assertEquals(2, saved.getCount());
        assertEquals("333", Device.text(row(saved, 0), R.id.person_name));
        assertEquals("222", Device.text(row(saved, 1), R.id.person_name));

        click(saved, 0);
        CallRecord opened = openedRecord();
        assertEquals(id, opened.getId());
        // A record opened from the Saved tab is expected to carry the saved flag.
        assertTrue(opened.isSaved());

        // while the search is open a long press selects nothing
        Device.searchItem(activity).expandActionView();
        longClick(saved, 0);
        assertNull(savedPage.actionMode);
        assertEquals(View.INVISIBLE, row(saved, 0).findViewById(R.id.active).getVisibility());
        Device.searchItem(activity).collapseActionView();

        longClick(saved, 0);
        // The long press selects only the pressed row, so the title counts 1.
        assertEquals("1", savedPage.actionMode.getTitle().toString());
        menu(savedPage.actionMode, R.id.select_all);
        assertEquals("2", savedPage.actionMode.getTitle().toString());
        menu(savedPage.actionMode, R.id.share_recordings);
        assertNull(savedPage.actionMode);
        assertEquals(2, sharedFiles().size());

        longClick(saved, 0);
        // The two presses select all and then clear, which is expected to end the mode.
        menu(savedPage.actionMode, R.id.select_all);
        menu(savedPage.actionMode, R.id.select_all);
        assertNull(savedPage.actionMode);

        // Row 1 is "222"; after the delete only "333" is saved, and the Inbox still holds its
        // single call.
        longClick(saved, 1);
        menu(savedPage.actionMode, R.id.delete_recordings);
        Device.confirm();
        assertEquals(1, saved.getCount());
        assertEquals("333", Device.text(row(saved, 0), R.id.person_name));
        assertFalse(first.exists());
        assertEquals(1, rows(CallColumns.SAVED + "=1"));
        assertEquals(1, list(RecordedCallsInbox.class).getCount());

        // The user leaves the screen while a delete runs: the delete still ends, with no screen to tell.
        List<Runnable> running = new ArrayList<>();
        // The executor now only collects tasks, so the delete's background work waits until the
        // screen has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        longClick(saved, 0);
        menu(savedPage.actionMode, R.id.delete_recordings);
        Device.confirm();
        // Destroys the only launched screen and takes its controller out so tearDown does not
        // destroy it a second time.
        controllers.remove(0).pause().stop().destroy();
        // The first collected task is taken to be the delete; running it after destroy must still
        // remove the last saved row.
        running.get(0).run();
        Device.idle();
        assertEquals(0, rows(CallColumns.SAVED + "=1"));
    }

    @Test
    public void editedNoteIsShownInTheList() throws Exception {
        CallRecord call = insert(now, "111", 0);
        launch();
        ListView inbox = list(RecordedCallsInbox.class);
        // the player's note path: store the note, then post the updated record
        new CallRepository(context).updateCallInfo(call.getId(), call.getDate(), 0, "111", call.getDuration(),
                call.getFilePath(), call.getFileName(), "call back");
        call.setNote("call back");
        // Posting the updated record is expected to refresh the shown row without a reload.
        EventBus.getDefault().post(new RecordHolder(call));
        Device.idle();
        assertEquals("call back", Device.text(row(inbox, 0), R.id.note));

        // A second launch reads from storage, so the note must have been persisted and not only
        // carried by the event.
        launch();
        assertEquals("call back", Device.text(row(list(RecordedCallsInbox.class), 0), R.id.note));
    }
}
