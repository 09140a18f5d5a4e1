/*
 * Drives the ignored-contacts screen. Contacts reach it either as a picked phone contact returned
 * to the activity, or from the call details screen. They are shown in a sticky-header list, and
 * each row opens an options dialog that can open the contact or remove it. Before each test Device
 * prepares a fresh install and an app for ACTION_PICK on content data, and tearDown restores
 * default settings so no ignored contacts leak between tests. The helpers read the list wrapped
 * inside the sticky view, feed a pick result back and idle the looper, and read the newest
 * dialog's message.
 */
package com.obbevel.callrecorder.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.CallDetailsActivity;
import com.obbevel.callrecorder.view.activity.ContactsIgnoreActivity;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obbevel.callrecorder.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsIgnoreActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assertions on this object see what the activity stored, for example the count of 2 after the
     * first pick.
     */
    private final RecorderSettings settings = RecorderSettings.getInstance(context);
    private ContactsIgnoreActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.freshInstall();
        Device.installApp(Intent.ACTION_PICK, "content", null);
    }

    /** No ignored contacts are left for the next test. */
    @After
    public void tearDown() {
        Device.defaultSettings();
    }

    private ListView list() {
        return ((StickyListHeadersListView) activity.findViewById(R.id.sticky_list_view)).getWrappedList();
    }

    private String nameShownAt(int position) {
        // getChildAt counts visible rows, which match adapter positions only while the list is
        // short enough to show from the top.
        return Device.text(list().getChildAt(position), R.id.contact_name);
    }

    private void pick(long contactId) {
        // The add menu item must start a pick on the phone content URI, or the asserts below fail
        // before any result is delivered.
        shadowOf(activity).clickMenuItem(R.id.add_contact);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, request.intent.getData());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Device.pickedContact(contactId)));
        // The result is handled asynchronously, so the looper is idled before any list or settings
        // check.
        idle();
    }

    private String latestMessage() {
        // Only the most recent dialog is read, so each check must come right after the pick that
        // opened it.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void listsAndAddsPickedContactsRefusingNoNumberAndDuplicates() {
        // Seeded before the activity is built, so the initial load already shows it.
        settings.addIgnoredContact(new Contact("5559999", "Zed"));
        activity = Robolectric.buildActivity(ContactsIgnoreActivity.class).setup().get();
        idle();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Zed", nameShownAt(0));

        pick(1);
        assertEquals(context.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getCount());
        // Bob Stone lands at row 0, ahead of the older Zed, so the list is ordered by name rather
        // than by insertion.
        assertEquals("Bob Stone", nameShownAt(0));
        assertEquals(2, settings.getIgnoredContacts().size());

        // Picking the same contact again shows the already-ignored dialog, and contact 2 shows the
        // no-number dialog; neither adds to settings or the list.
        pick(1);
        assertEquals(context.getString(R.string.contact_is_already_ignore), latestMessage());
        pick(2);
        assertEquals(context.getString(R.string.contact_has_no_phone_number), latestMessage());
        assertEquals(2, settings.getIgnoredContacts().size());
        assertEquals(2, list().getAdapter().getCount());
    }

    /** An unknown caller ignored from Call details has no name and is listed by its number. */
    @Test
    public void optionsDialogOpensOrRemovesTheContact() throws Exception {
        settings.addIgnoredContact(new Contact("5552222", "Bob Stone"));
        // The call is recorded with an empty name, and its id forms the content URI that the
        // details screen opens.
        Intent call = new Intent(context, CallDetailsActivity.class).setData(Uri.parse(
                "content://com.obbevel.callrecorder/call/" + Device.record("+4721234567", "", 1000).getId()));
        Device.click(Robolectric.buildActivity(CallDetailsActivity.class, call).setup().get(), R.id.ignore_contact);
        activity = Robolectric.buildActivity(ContactsIgnoreActivity.class).setup().get();
        idle();
        // The nameless caller is listed by its number, which sorts before Bob Stone because '+'
        // precedes letters.
        assertEquals("+4721234567", nameShownAt(0));
        assertEquals("Bob Stone", nameShownAt(1));

        shadowOf(list()).performItemClick(1);
        // Option 1 opens the contact's page in the contacts provider rather than removing it.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.android.contacts/contacts/1", open.getDataString());

        shadowOf(list()).performItemClick(0);
        // Option 0 removes the row. The first removal takes the numbered caller at row 0, which
        // leaves only 5552222 in settings.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(1, settings.getIgnoredContacts().size());
        assertEquals("5552222", settings.getIgnoredContacts().get(0).getNumber());
        shadowOf(list()).performItemClick(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(0, settings.getIgnoredContacts().size());
        assertEquals(0, list().getAdapter().getCount());
        // Once the list is empty, the placeholder text becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_txt).getVisibility());
    }
}
