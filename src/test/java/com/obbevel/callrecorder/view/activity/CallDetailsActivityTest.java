/*
 * Robolectric tests open CallDetailsActivity on a content URI for one recorded call and check its
 * actions: play, contact history, save, delete, note, share, dial, contacts and the ignore and
 * auto-save lists. Each test records a call through Device, opens the screen on that call's id,
 * clicks by view id and then checks the database row, the file on disk, settings or the intent
 * queued on the shadow. Device.row gives the stored row as strings, read here as saved flag, file
 * path and note, and gives null once the row is gone. open fills controller and tearDown ends
 * whichever controller it holds last, so every test must open the screen at least once.
 */
package com.obbevel.callrecorder.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.RecorderSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallDetailsActivityTest {
    private static final String NUMBER = "+442079460000";
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecorderSettings settings = RecorderSettings.getInstance(context);
    /**
     * Only the last opened screen is kept here; tearDown pauses, stops and destroys it.
     */
    private ActivityController<CallDetailsActivity> controller;
    private CallDetailsActivity details;

    @Before
    public void setUp() {
        Device.freshInstall();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open(long id) {
        Intent intent = new Intent(context, CallDetailsActivity.class)
                .setData(Uri.parse("content://com.obbevel.callrecorder/call/" + id));
        controller = Robolectric.buildActivity(CallDetailsActivity.class, intent).setup();
        details = controller.get();
        // idle lets the screen finish loading the call before any view is read.
        Device.idle();
    }

    private String text(int id) {
        return Device.text(details, id);
    }

    private void click(int id) {
        Device.click(details, id);
    }

    @Test
    public void showsTheCallAndPlayAndContactHistoryOpenWithIt() throws Exception {
        CallRecord call = Device.record(NUMBER, "", 1000);
        open(call.getId());
        assertEquals(NUMBER, text(R.id.phone_number));
        click(R.id.play_recording);
        // Play opens the player for a result and passes the call as JSON in EXTRA_TEXT; Gson turns
        // it back so id, path and number can be compared.
        ShadowActivity.IntentForResult play = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(CallPlayerActivity.class.getName(), play.intent.getComponent().getClassName());
        CallRecord played = new Gson().fromJson(play.intent.getStringExtra(Intent.EXTRA_TEXT), CallRecord.class);
        assertEquals(call.getId(), played.getId());
        assertEquals(call.getFilePath(), played.getFilePath());
        assertEquals(NUMBER, played.getPhoneNumber());
        click(R.id.contact_history);
        Intent history = shadowOf(details).getNextStartedActivity();
        assertEquals(ContactHistory.class.getName(), history.getComponent().getClassName());
        // Contact history gets the same JSON form but is started without a result.
        assertEquals(call.getId(), new Gson().fromJson(history.getStringExtra(Intent.EXTRA_TEXT), CallRecord.class).getId());
    }

    @Test
    public void saveAfterConfirmMarksTheRowSavedAndMovesTheFileIntoTheSavedFolder() throws Exception {
        settings.setShowInGallery(true);
        CallRecord call = Device.record(NUMBER, "", 1000);
        open(call.getId());
        click(R.id.save_recording);
        Device.confirm();
        // The save button hides once the call is saved.
        assertEquals(View.GONE, details.findViewById(R.id.save_recording).getVisibility());
        String[] row = Device.row(call.getId());
        // Column 0 holding "1" marks the row saved, and column 1 now lies under savedDir.
        assertEquals("1", row[0]);
        assertTrue(row[1].startsWith(CallRecorderService.savedDir));
        assertTrue(new File(row[1]).exists());
        // The file is moved, not copied: the old path no longer exists.
        assertFalse(new File(call.getFilePath()).exists());
    }

    @Test
    public void deleteAfterConfirmRemovesTheRowAndTheFileAndCloses() throws Exception {
        CallRecord call = Device.record(NUMBER, "", 1000);
        open(call.getId());
        click(R.id.delete_recording);
        Device.confirm();
        assertNull(Device.row(call.getId()));
        assertFalse(new File(call.getFilePath()).exists());
        // isFinishing shows the screen closes itself after the delete.
        assertTrue(details.isFinishing());
    }

    @Test
    public void noteShareAndCall() throws Exception {
        // Apps for sending audio and for dialling tel numbers are installed so the share and call
        // intents resolve.
        Device.installApp(Intent.ACTION_SEND, null, "audio/*");
        Device.installApp(Intent.ACTION_DIAL, "tel", null);
        CallRecord call = Device.record(NUMBER, "", 1000);
        open(call.getId());
        click(R.id.edit_note);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_add_note)).setText("Invoice");
        // OK in the note dialog writes the text straight to the row's note column.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("Invoice", Device.row(call.getId())[2]);

        click(R.id.share_call);
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a file URI for the recording's own path.
        assertEquals(Uri.fromFile(new File(call.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(R.id.call_contact);
        assertEquals(Uri.parse("tel:" + NUMBER), shadowOf(details).getNextStartedActivity().getData());
    }

    @Test
    public void contactDetailsAddsTheContactThenOpensIt() throws Exception {
        open(Device.record(NUMBER, "", 1000).getId());
        // With no matching contact, the row offers to save one.
        assertEquals(context.getString(R.string.save_contact), text(R.id.contact_details_tv));
        click(R.id.contact_details);
        ShadowActivity.IntentForResult add = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.intent.getAction());
        // Contact id 7 is added for the number before the result arrives, so the refresh after
        // RESULT_OK finds a name for it.
        Device.saveContact(7, "Alice", NUMBER);
        shadowOf(details).receiveResult(add.intent, Activity.RESULT_OK, null);
        Device.idle();
        assertEquals(context.getString(R.string.contact_details), text(R.id.contact_details_tv));
        assertEquals("Alice", text(R.id.person_name));
        click(R.id.contact_details);
        // With a contact known, the same row opens that contact's own URI, which ends in id 7.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/7"),
                shadowOf(details).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void ignoreAndAutoSaveAreStoredAndTheirRowsOfferTheOtherChoice() throws Exception {
        open(Device.record(NUMBER, "", 1000).getId());
        click(R.id.ignore_contact);
        // Ignore and auto-save are kept per number in RecorderSettings, and each row's label
        // switches to offer the opposite action.
        assertTrue(settings.isIgnoredNumber(NUMBER));
        assertEquals(context.getString(R.string.include_contact), text(R.id.tv_exclude_contact));
        click(R.id.ignore_contact);
        assertFalse(settings.isIgnoredNumber(NUMBER));
        assertEquals(context.getString(R.string.exclude_contact), text(R.id.tv_exclude_contact));

        click(R.id.auto_save);
        assertTrue(settings.isImportantNumber(NUMBER));
        assertEquals(context.getString(R.string.auto_save_false), text(R.id.txt_auto_save));
        click(R.id.auto_save);
        assertFalse(settings.isImportantNumber(NUMBER));
        assertEquals(context.getString(R.string.auto_save_true), text(R.id.txt_auto_save));
    }

    @Test
    public void aCallWithoutANumberHidesTheNumberActionsAndAMissingCallCloses() throws Exception {
        open(Device.record("", "", 1000).getId());
        assertEquals("Unknown", text(R.id.person_name));
        // Every action that needs a number is hidden.
        for (int id : new int[]{R.id.call_contact, R.id.contact_details, R.id.contact_history, R.id.ignore_contact, R.id.auto_save}) {
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        }
        // Ended here because open replaces controller, and tearDown ends only the last one.
        controller.pause().stop().destroy();
        // No call has id 999 after a fresh install, so the screen shows the invalid_data toast and
        // finishes.
        open(999);
        assertEquals(context.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }
}
