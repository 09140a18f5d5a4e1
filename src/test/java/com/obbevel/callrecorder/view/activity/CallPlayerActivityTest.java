/*
 * Robolectric tests open CallPlayerActivity with a call passed as Gson JSON in EXTRA_TEXT and
 * check playback, seeking, audio focus, errors, the external player, saving, deleting, notes and
 * the number actions. The three open overloads chain: record a call of a given length, put its
 * JSON on an intent aimed at the player, then build and set up the activity and let it idle.
 * Playback is checked through the activity's player field, the seek bar progress in milliseconds
 * and the elapsed-time text, with Device.idle moving the clock. touch sends motion events to the
 * seek bar so the test can assert whether the bar accepts them. tearDown ends only the player's
 * controller, so a test that also launches the main screen ends that one itself.
 */
package com.obbevel.callrecorder.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.fragment.RecordedCallsInbox;
import com.obbevel.callrecorder.view.fragment.SavedRecordedCalls;
import com.obbevel.callrecorder.view.widget.MySeekBar;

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
public class CallPlayerActivityTest {
    private static final String NUMBER = "+442079460000";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by every open; tearDown relies on it.
     */
    private ActivityController<CallPlayerActivity> controller;
    private CallPlayerActivity player;

    @Before
    public void setUp() {
        Device.freshInstall();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private CallRecord open(int durationMs) throws Exception {
        CallRecord call = Device.record(NUMBER, "", durationMs);
        // A bare Intent, with no notification extra and no flags.
        open(call, new Intent());
        return call;
    }

    private void open(CallRecord call, Intent intent) {
        // setClass aims the caller's intent at the player while keeping any flags and extras it
        // already carries.
        open(intent.setClass(context, CallPlayerActivity.class).putExtra(Intent.EXTRA_TEXT, new Gson().toJson(call)));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(CallPlayerActivity.class, intent).setup();
        player = controller.get();
        // idle lets the player prepare the file before the test reads views.
        Device.idle();
    }

    private String text(int id) {
        return Device.text(player, id);
    }

    private void click(int id) {
        Device.click(player, id);
    }

    /** A finger on the seek bar at this fraction of its width; true when the bar takes it. */
    private boolean touch(int action, float fraction) {
        MySeekBar bar = player.findViewById(R.id.play_seek);
        // x is that fraction of the bar's width, so 0.5 on a 4000 ms call lands near 2000 ms, and
        // y is the bar's vertical middle.
        return bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                bar.getWidth() * fraction, bar.getHeight() / 2f, 0));
    }

    private int progress() {
        // Progress counts milliseconds of playback and is compared with getCurrentPosition below.
        return ((MySeekBar) player.findViewById(R.id.play_seek)).getProgress();
    }

    @Test
    public void openedFromTheFinishedNotificationPlayMovesTheProgressAndBackGoesToTheMainScreen() throws Exception {
        open(Device.record(NUMBER, "", 3000),
                new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("fromNotification", true));
        assertEquals(NUMBER, text(R.id.phone_number));
        click(R.id.play_btn);
        // After 1200 ms of playback the elapsed time shows 00:00:01 because only whole seconds are
        // shown, and the progress is at least 1000.
        Device.idle(1200);
        assertTrue(player.player.isPlaying());
        assertEquals("00:00:01", text(R.id.elapsed_time));
        assertTrue(progress() >= 1000);
        // When opened this way, Back finishes the player and starts MainActivity, so the user
        // lands on the main screen.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseSeekAndTheEndOfTheRecording() throws Exception {
        open(4000);
        click(R.id.play_btn);
        // At 400 ms, playback is running when the focus changes arrive.
        Device.idle(400);
        // A short loss of audio focus (a notification sound) pauses; its end resumes only what it paused.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.player.isPlaying());
        // The user now pauses by hand, and a later short loss and regain must not restart
        // playback.
        click(R.id.play_btn);
        int paused = progress();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Device.idle(1000);
        assertFalse(player.player.isPlaying());
        // The progress has not moved over a further second, so playback stayed paused.
        assertEquals(paused, progress());

        // A paused player with a loaded file still lets the bar take touches.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0.5f));
        touch(MotionEvent.ACTION_MOVE, 0.75f);
        touch(MotionEvent.ACTION_UP, 0.75f);
        Device.idle();
        int position = player.player.getCurrentPosition();
        // Releasing at three quarters of a 4000 ms call seeks near 3000 ms; the check allows a
        // range rather than an exact value.
        assertTrue(position > 2000 && position < 4000);
        // The bar and the player agree on the new position.
        assertEquals(progress(), position);

        click(R.id.play_btn);
        // From about 3000 ms, two more seconds pass the 4000 ms end: playback stops and the bar
        // and time reset to zero.
        Device.idle(2000);
        assertFalse(player.player.isPlaying());
        assertEquals(0, progress());
        assertEquals("00:00:00", text(R.id.elapsed_time));
    }

    @Test
    public void withoutAPlayableFileTheSeekBarRefusesTouchesAndPlayTellsTheUser() throws Exception {
        CallRecord call = Device.record(NUMBER, "", 3000);
        // The .missing suffix points the record at a file that does not exist, so the player
        // cannot prepare it.
        call.setFilePath(call.getFilePath() + ".missing");
        open(call, new Intent());
        // The failure is reported as soon as the screen opens.
        assertEquals(context.getString(R.string.failed_to_initialize_player), ShadowToast.getTextOfLatestToast());
        // false: with nothing loaded, the seek bar refuses the touch.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0.5f));
        click(R.id.play_btn);
        assertEquals(context.getString(R.string.failed_to_play_recording), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheExternalPlayerSettingPlayOpensAnotherApp() throws Exception {
        RecorderSettings.getInstance(context).setUseExternalPlayer(true);
        CallRecord call = open(3000);
        // With the external player on, the built-in bar never takes touches.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0.5f));
        click(R.id.play_btn);
        // No app can view file audio yet, so play only shows a toast.
        assertEquals(context.getString(R.string.no_app_can_play_recording), ShadowToast.getTextOfLatestToast());
        Device.installApp(Intent.ACTION_VIEW, "file", "audio/*");
        click(R.id.play_btn);
        // Play goes through a chooser whose inner intent views the recording's file URI.
        Intent view = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(call.getFilePath())), view.getData());
    }

    @Test
    public void savingACallOpenedFromTheInboxMovesItAndItsFileToTheSavedList() throws Exception {
        RecorderSettings.getInstance(context).setShowInGallery(true);
        CallRecord call = Device.record(NUMBER, "", 1000);
        Device.grantPermissions();
        ActivityController<MainActivity> main = Device.launchApp();
        ListAdapter inbox = Device.page(main.get(), RecordedCallsInbox.class).getListView().getAdapter();
        // The new call is the first item in the inbox.
        assertEquals(call.getId(), ((CallRecord) inbox.getItem(0)).getId());
        // A tap on the first inbox row queues the player intent on the main activity, and that
        // intent is then opened as its own player screen.
        Device.page(main.get(), RecordedCallsInbox.class).getListView().performItemClick(null, 0, 0);
        open(shadowOf(main.get()).getNextStartedActivity());
        click(R.id.save_call);
        Device.confirm();
        assertEquals(View.GONE, player.findViewById(R.id.save_call).getVisibility());
        String[] row = Device.row(call.getId());
        assertEquals("1", row[0]);
        assertTrue(row[1].startsWith(CallRecorderService.savedDir));
        assertTrue(new File(row[1]).exists());
        assertFalse(new File(call.getFilePath()).exists());
        // The inbox adapter fetched before the save is now empty, so the main screen's lists
        // follow the database change while both screens are alive.
        assertEquals(0, inbox.getCount());
        // The first item in the Saved list carries the moved path.
        assertEquals(row[1], ((CallRecord) Device.page(main.get(), SavedRecordedCalls.class).getListView().getAdapter()
                .getItem(0)).getFilePath());
        // Ended here because tearDown only ends the player's controller.
        main.pause().stop().destroy();
    }

    @Test
    public void deleteAfterConfirmRemovesTheRowAndTheFileAndCloses() throws Exception {
        CallRecord call = open(1000);
        click(R.id.delete_call);
        Device.confirm();
        assertNull(Device.row(call.getId()));
        assertFalse(new File(call.getFilePath()).exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aNoteOf41CharactersIsRefusedAndOneOf40IsStored() throws Exception {
        CallRecord call = open(1000);
        // Exactly 40 characters, the limit, so one more character must be refused.
        String forty = "Call back about the invoice on Monday 9h";
        click(R.id.edit_call_note);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText note = dialog.findViewById(R.id.ed_add_note);
        note.setText(forty + "!");
        // At 41 characters the OK button is disabled.
        assertFalse(dialog.findViewById(R.id.ok).isEnabled());
        // Done on the keyboard at 41 characters shows the limit toast and keeps the dialog open,
        // and no note is stored.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.exceed_characters_note_hint, 40), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", Device.row(call.getId())[2]);
        note.setText(forty);
        // At 40 characters OK works again and saves the note.
        dialog.findViewById(R.id.ok).performClick();
        Device.idle();
        assertFalse(dialog.isShowing());
        assertEquals(forty, Device.row(call.getId())[2]);
        click(R.id.edit_call_note);
        // Reopening the note dialog fills it with the stored note.
        assertEquals(forty, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_add_note)).getText().toString());
    }

    @Test
    public void shareDialContactAndCopyTheNumber() throws Exception {
        Device.installApp(Intent.ACTION_SEND, null, "audio/*");
        Device.installApp(Intent.ACTION_DIAL, "tel", null);
        CallRecord call = open(1000);
        click(R.id.share_call);
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(call.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(R.id.call_number);
        Intent dial = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + NUMBER), dial.getData());

        click(R.id.call_info);
        ShadowActivity.IntentForResult add = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.intent.getAction());
        // The insert intent carries the number as its phone extra, so the new contact starts with
        // that number filled in.
        assertEquals(NUMBER, add.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Device.saveContact(7, "Alice", NUMBER);
        shadowOf(player).receiveResult(add.intent, Activity.RESULT_OK, null);
        Device.idle();
        // After RESULT_OK the name of contact 7 is shown.
        assertEquals("Alice", text(R.id.person_name));
        click(R.id.call_info);
        // Once a contact exists, call_info opens that contact's URI instead of adding a new one.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/7"),
                shadowOf(player).getNextStartedActivityForResult().intent.getData());

        // A long press copies the number to the clipboard, and true means the press was taken.
        assertTrue(player.findViewById(R.id.call_info).performLongClick());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(NUMBER, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCallWithoutANumberShowsUnknownAndOffersNoNumberActions() throws Exception {
        open(Device.record("", "", 1000), new Intent());
        assertEquals("Unknown", text(R.id.person_name));
        click(R.id.call_number);
        // Dialling shows the no_number toast instead of starting anything.
        assertEquals(context.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        // The long press is not taken, and neither action started an activity.
        assertFalse(player.findViewById(R.id.call_info).performLongClick());
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
