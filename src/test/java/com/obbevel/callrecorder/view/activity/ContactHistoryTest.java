/*
 * Robolectric tests for the ContactHistory screen, which is opened with one CallRecord serialised
 * to JSON in EXTRA_TEXT and lists the other stored calls of that contact. setUp stores four calls:
 * the one opened, two more of the same number written in other formats, and one of another number.
 * It then builds and resumes the activity and keeps the wrapped ListView that every test reads.
 * The tests expect only the two other-format calls to be listed, and check that tapping a row
 * opens its details. They also check that search filters by note, and that save, share and delete
 * act on a select-all selection made through selectAllAnd.
 */
package com.obbevel.callrecorder.view.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy after each test.
     */
    private ActivityController<ContactHistory> controller;
    private ContactHistory history;
    private ListView list;
    /**
     * national and spaced are the two rows every test expects on screen; the opened call itself is
     * not among them.
     */
    private CallRecord national;
    private CallRecord spaced;

    /** The contact's call the screen is opened for, two more calls of the same number written otherwise, one of another number. */
    @Before
    public void setUp() throws Exception {
        // Runs before any record is stored, so the four calls below are what the screen is
        // expected to draw from.
        Device.freshInstall();
        CallRecord opened = Device.record("+442079460000", "", 1000);
        // Its note "invoice" is what searchFiltersTheList finds with an upper-case query, and
        // neither number contains that text.
        national = Device.record("020 7946 0000", "invoice", 1000);
        spaced = Device.record("+44 20 7946 0000", "", 1000);
        // A different number, expected never to be listed.
        Device.record("+15551234567", "", 1000);
        // Gson serialises the whole opened record, and the screen is built from that JSON text.
        Intent intent = new Intent(context, ContactHistory.class).putExtra(Intent.EXTRA_TEXT, new Gson().toJson(opened));
        controller = Robolectric.buildActivity(ContactHistory.class, intent).setup();
        history = controller.get();
        // Called after setup() and before the list is read, so the assertions see the rows the
        // screen fills in after it starts.
        Device.idle();
        // getWrappedList returns the plain ListView inside the sticky-header view; its adapter and
        // item listeners are what the tests drive.
        list = ((StickyListHeadersListView) history.findViewById(R.id.sticky_list_view)).getWrappedList();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads the adapter in display order, so its size reflects any active search filter; the casts
     * require every item to be a CallRecord.
     */
    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((CallRecord) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private void selectAllAnd(int action) {
        // A long press on row 0, with a null view, is what creates history.actionMode; the next
        // two lines dereference it, so it must come first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Select all comes before the action so the action covers both listed calls.
        history.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        history.actionMode.getMenu().performIdentifierAction(action, 0);
        Device.idle();
    }

    @Test
    public void listsTheOtherCallsOfTheSameNumberAndATapOpensTheirDetails() {
        assertEquals(2, shownIds().size());
        assertTrue(shownIds().contains(national.getId()));
        assertTrue(shownIds().contains(spaced.getId()));
        // The row is looked up rather than assumed, because the tests do not depend on how the two
        // equal-length calls are ordered.
        int row = shownIds().indexOf(national.getId());
        list.performItemClick(null, row, row);
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the call as a content URI ending in the call's id, not as JSON.
        assertEquals(Uri.parse("content://com.obbevel.callrecorder/call/" + national.getId()), details.getData());
        assertTrue(details.getBooleanExtra("fromHistory", false));
    }

    @Test
    public void searchFiltersTheList() {
        MenuItem search = Device.searchItem(history);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("INVOICE", false);
        assertEquals(1, shownIds().size());
        assertEquals(national.getId(), (long) shownIds().get(0));
        // Collapsing the search view is expected to clear the filter and bring both rows back.
        search.collapseActionView();
        assertEquals(2, shownIds().size());
    }

    @Test
    public void saveSelectedMarksTheRowsSavedWithCopiesInTheSavedFolder() {
        RecorderSettings.getInstance(context).setShowInGallery(true);
        selectAllAnd(R.id.save_recordings);
        Device.confirm();
        for (CallRecord call : new CallRecord[]{national, spaced}) {
            // Device.row returns the stored columns as strings; here index 0 is expected to be the
            // saved flag "1" and index 1 a path under savedDir that exists on disk.
            String[] row = Device.row(call.getId());
            assertEquals("1", row[0]);
            assertTrue(row[1].startsWith(CallRecorderService.savedDir));
            assertTrue(new File(row[1]).exists());
        }
        // Finishing the action is expected to end the action mode.
        assertNull(history.actionMode);
    }

    @Test
    public void shareSelectedSendsEveryFile() {
        selectAllAnd(R.id.share_recordings);
        // The started activity is a chooser; the share intent itself travels in its EXTRA_INTENT.
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.contains(Uri.fromFile(new File(national.getFilePath()))));
        assertTrue(files.contains(Uri.fromFile(new File(spaced.getFilePath()))));
        assertNull(history.actionMode);
    }

    @Test
    public void deleteSelectedAfterConfirmRemovesRowsAndFilesAndShowsTheEmptyText() {
        selectAllAnd(R.id.delete_recordings);
        Device.confirm();
        // A null from Device.row means the row is gone from storage.
        assertNull(Device.row(national.getId()));
        assertNull(Device.row(spaced.getId()));
        assertFalse(new File(national.getFilePath()).exists());
        assertEquals(0, shownIds().size());
        // With no rows left, the "no recordings" text is expected to show.
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_no_recorded).getVisibility());
    }
}
