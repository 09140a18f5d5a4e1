package com.obbevel.callrecorder.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.RecorderSettings;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallPlayerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<CallPlayerActivity> controller;
    private CallPlayerActivity player;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RecordedCalls.mediaStore();
        RecorderSettings.getInstance(context).setUseExternalPlayer(false);
        RecorderSettings.getInstance(context).setShowInGallery(false);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open(CallRecord call, Intent intent) {
        intent.setClass(context, CallPlayerActivity.class).putExtra(Intent.EXTRA_TEXT, new Gson().toJson(call));
        controller = Robolectric.buildActivity(CallPlayerActivity.class, intent).setup();
        player = controller.get();
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
    }

    private static boolean touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        return view.dispatchTouchEvent(event);
    }

    @Test
    public void playTapPlaysTheRecordingAndItsProgressMoves() throws Exception {
        open(RecordedCalls.record(context, "+442079460000", "", 3000), new Intent());
        assertEquals("+442079460000", text(R.id.phone_number));
        click(R.id.play_btn);
        idle(Duration.ofMillis(1200));
        assertTrue(player.player.isPlaying());
        assertEquals("00:00:01", text(R.id.elapsed_time));
        assertTrue(((MySeekBar) player.findViewById(R.id.play_seek)).getProgress() >= 1000);
    }

    @Test
    public void pauseResumeAndTheEndOfTheRecordingResetTheProgress() throws Exception {
        open(RecordedCalls.record(context, "+442079460000", "", 3000), new Intent());
        MySeekBar seekBar = player.findViewById(R.id.play_seek);
        assertEquals(3000, seekBar.getMax());
        click(R.id.play_btn);
        idle(Duration.ofMillis(1200));
        click(R.id.play_btn);
        int paused = seekBar.getProgress();
        idle(Duration.ofMillis(1000));
        assertFalse(player.player.isPlaying());
        assertEquals(paused, seekBar.getProgress());
        click(R.id.play_btn);
        idle(Duration.ofMillis(2500));
        assertFalse(player.player.isPlaying());
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00:00", text(R.id.elapsed_time));
    }

    @Test
    public void draggingTheSeekBarPausesAndSeeks() throws Exception {
        open(RecordedCalls.record(context, "+442079460000", "", 4000), new Intent());
        MySeekBar seekBar = player.findViewById(R.id.play_seek);
        click(R.id.play_btn);
        idle(Duration.ofMillis(400));
        assertTrue(touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f));
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 3 / 4f);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 3 / 4f);
        idle(Duration.ZERO);
        assertFalse(player.player.isPlaying());
        int position = player.player.getCurrentPosition();
        assertTrue(position > 2000 && position < 4000);
        assertEquals(seekBar.getProgress(), position);
    }

    @Test
    public void withoutAPlayableFileTheSeekBarRefusesTouchesAndPlayTellsTheUser() throws Exception {
        CallRecord call = RecordedCalls.record(context, "+442079460000", "", 3000);
        call.setFilePath(call.getFilePath() + ".missing");
        open(call, new Intent());
        assertEquals(context.getString(R.string.failed_to_initialize_player), ShadowToast.getTextOfLatestToast());
        MySeekBar seekBar = player.findViewById(R.id.play_seek);
        assertFalse(touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f));
        click(R.id.play_btn);
        assertEquals(context.getString(R.string.failed_to_play_recording), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWithTheExternalPlayerSettingOpensAnotherApp() throws Exception {
        RecorderSettings.getInstance(context).setUseExternalPlayer(true);
        CallRecord call = RecordedCalls.record(context, "+442079460000", "", 3000);
        open(call, new Intent());
        MySeekBar seekBar = player.findViewById(R.id.play_seek);
        assertFalse(touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f));
        click(R.id.play_btn);
        assertEquals(context.getString(R.string.no_app_can_play_recording), ShadowToast.getTextOfLatestToast());
        RecordedCalls.install(context, Intent.ACTION_VIEW, "file", "audio/*");
        click(R.id.play_btn);
        Intent view = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(call.getFilePath())), view.getData());
    }

    @Test
    public void saveAfterConfirmMarksTheRowSavedAndMovesTheFileIntoTheSavedFolder() throws Exception {
        RecorderSettings.getInstance(context).setShowInGallery(true);
        CallRecord call = RecordedCalls.record(context, "+442079460000", "", 1000);
        open(call, new Intent());
        click(R.id.save_call);
        confirm();
        assertEquals(View.GONE, player.findViewById(R.id.save_call).getVisibility());
        String[] row = RecordedCalls.row(context, call.getId());
        assertEquals("1", row[0]);
        assertTrue(row[1].startsWith(CallRecorderService.savedDir));
        assertTrue(new File(row[1]).exists());
        assertFalse(new File(call.getFilePath()).exists());
    }

    @Test
    public void deleteAfterConfirmRemovesTheRowAndTheFileAndCloses() throws Exception {
        CallRecord call = RecordedCalls.record(context, "+442079460000", "", 1000);
        open(call, new Intent());
        click(R.id.delete_call);
        confirm();
        assertNull(RecordedCalls.row(context, call.getId()));
        assertFalse(new File(call.getFilePath()).exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aNoteOf41CharactersIsRefusedAndOneOf40IsStored() throws Exception {
        CallRecord call = RecordedCalls.record(context, "+442079460000", "", 1000);
        open(call, new Intent());
        String forty = "Call back about the invoice on Monday 9h";
        click(R.id.edit_call_note);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText note = dialog.findViewById(R.id.ed_add_note);
        note.setText(forty + "!");
        assertFalse(dialog.findViewById(R.id.ok).isEnabled());
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.exceed_characters_note_hint, 40), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", RecordedCalls.row(context, call.getId())[2]);
        note.setText(forty);
        dialog.findViewById(R.id.ok).performClick();
        idle(Duration.ZERO);
        assertFalse(dialog.isShowing());
        assertEquals(forty, RecordedCalls.row(context, call.getId())[2]);
        click(R.id.edit_call_note);
        assertEquals(forty, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_add_note)).getText().toString());
    }

    @Test
    public void shareDialContactAndCopyTheNumber() throws Exception {
        RecordedCalls.install(context, Intent.ACTION_SEND, null, "audio/*");
        RecordedCalls.install(context, Intent.ACTION_DIAL, "tel", null);
        CallRecord call = RecordedCalls.record(context, "+442079460000", "", 1000);
        open(call, new Intent());
        click(R.id.share_call);
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(call.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(R.id.call_number);
        Intent dial = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+442079460000"), dial.getData());

        click(R.id.call_info);
        ShadowActivity.IntentForResult add = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.intent.getAction());
        assertEquals("+442079460000", add.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        RecordedCalls.saveContact();
        shadowOf(player).receiveResult(add.intent, Activity.RESULT_OK, null);
        idle(Duration.ZERO);
        assertEquals("Alice", text(R.id.person_name));
        click(R.id.call_info);
        ShadowActivity.IntentForResult open = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Uri.parse("content://com.android.contacts/contacts/7"), open.intent.getData());

        assertTrue(player.findViewById(R.id.call_info).performLongClick());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+442079460000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCallWithoutANumberShowsUnknownAndOffersNoNumberActions() throws Exception {
        open(RecordedCalls.record(context, "", "", 1000), new Intent());
        assertEquals("Unknown", text(R.id.person_name));
        click(R.id.call_number);
        assertEquals(context.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        assertFalse(player.findViewById(R.id.call_info).performLongClick());
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void openedFromTheFinishedNotificationItPlaysAndBackGoesToTheMainScreen() throws Exception {
        open(RecordedCalls.record(context, "+442079460000", "", 2000),
                new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("fromNotification", true));
        click(R.id.play_btn);
        idle(Duration.ofMillis(1100));
        assertEquals("00:00:01", text(R.id.elapsed_time));
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
