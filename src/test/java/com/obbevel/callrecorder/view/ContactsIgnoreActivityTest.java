package com.obbevel.callrecorder.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.ContactsIgnoreActivity;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsIgnoreActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecorderSettings settings = RecorderSettings.getInstance(context);
    private ContactsIgnoreActivity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Contact contact : settings.getIgnoredContacts()) {
            settings.removeIgnoredcontact(contact);
        }
        PhoneContacts.install();
        // The phone's contacts app answers the pick.
        ComponentName picker = new ComponentName("com.android.contacts", "com.android.contacts.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority(ContactsContract.AUTHORITY, null);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return ((StickyListHeadersListView) activity.findViewById(R.id.sticky_list_view)).getWrappedList();
    }

    private String nameAt(int position) {
        return ((Contact) list().getAdapter().getItem(position)).getName();
    }

    private void pick(long contactId) {
        shadowOf(activity).clickMenuItem(R.id.add_contact);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, request.intent.getData());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(PhoneContacts.pick(contactId)));
        idle();
    }

    private String latestMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void listsAndAddsPickedContactsRefusingNoNumberAndDuplicates() {
        settings.addIgnoredContact(new Contact("5559999", "Zed"));
        activity = Robolectric.buildActivity(ContactsIgnoreActivity.class).setup().get();
        idle();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Zed", nameAt(0));

        pick(1);
        assertEquals(context.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Bob Stone", nameAt(0));
        assertEquals(2, settings.getIgnoredContacts().size());

        pick(1);
        assertEquals(context.getString(R.string.contact_is_already_ignore), latestMessage());
        pick(2);
        assertEquals(context.getString(R.string.contact_has_no_phone_number), latestMessage());
        assertEquals(2, settings.getIgnoredContacts().size());
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void optionsDialogOpensOrRemovesTheContact() {
        settings.addIgnoredContact(new Contact("5552222", "Bob Stone"));
        activity = Robolectric.buildActivity(ContactsIgnoreActivity.class).setup().get();
        idle();

        shadowOf(list()).performItemClick(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.android.contacts/contacts/1", open.getDataString());

        shadowOf(list()).performItemClick(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(0, settings.getIgnoredContacts().size());
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_txt).getVisibility());
    }
}
