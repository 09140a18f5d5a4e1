/*
 * End-to-end checks of call recording driven by broadcasts and started-service intents, plus
 * direct checks of CallRecordService, PhoneStateListenerService, the encoders, AudioRecorder and
 * AudioAmplifier. setUp grants permissions, resets the shared RecorderSettings, and installs the
 * microphone source and the AAC and AMR encoders. The call helpers then send phone-state
 * broadcasts, hand every intent the app started to one ServiceController, and let the start delay
 * and the call length pass. Results are read back from the call table and the files on disk, and
 * tearDown ends any call or recording a test left open.
 */
package com.obbevel.callrecorder.recording;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallContract;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.recording.encoder.AacOutput;
import com.obbevel.callrecorder.recording.encoder.AmrOutput;
import com.obbevel.callrecorder.recording.encoder.AudioOutput;
import com.obbevel.callrecorder.recording.encoder.M4aOutput;
import com.obbevel.callrecorder.service.CallRecordService;
import com.obbevel.callrecorder.service.PhoneStateListenerService;
import com.obbevel.callrecorder.telephony.PhoneStateMonitor;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.obbevel.callrecorder.view.fragment.RecordedCallsInbox;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a call, the notification buttons, CallRecordService, PhoneStateListenerService and the encoders.
 * Robolectric is the phone: it sends the call broadcasts, delivers the started service intents, feeds
 * the microphone (samples of 100) and, as the device does, tells the recorder each period that audio is waiting.
 * All tests share one config: the LAME library loads once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallRecordingTest.RateShadow.class)
public class CallRecordingTest {
    /**
     * Used as the caller, the ignored contact and the important contact.
     */
    private static final String NUMBER = "5551234";

    /** The device's part: a phone reports its output rate, Robolectric reports 0. */
    @Implements(AudioTrack.class)
    public static class RateShadow extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int stream) {
            // The recorder takes this rate, as the WAV header check for 44100 shows.
            return 44100;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton the service reads, so changes made here take effect on the next call.
     */
    private final RecorderSettings settings = RecorderSettings.getInstance(app);
    /**
     * Built from the first started-service intent and then reused, so the service keeps its state
     * across the calls in one test.
     */
    private ServiceController<CallRecorderService> service;
    /**
     * Grows with each delivered command, giving each start its own id.
     */
    private int startId;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // RecorderSettings is a singleton that outlives a test: put back what the tests rely on.
        settings.setEnableRecording(true);
        settings.setEnableIgnored(true);
        settings.setShowInGallery(false);
        settings.setShowNotification(true);
        settings.setInboxSize(3); // 100 calls
        settings.setAudioFormat(0);
        settings.setAudioLoudness(20);
        settings.setOutgoingDelay(1f);
        settings.setIncomingDelay(0.5f);
        settings.removeIgnoredContact(NUMBER);
        settings.removeImportantContact(new Contact(NUMBER, null));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each sample pair as little-endian 100; the bound leaves an odd trailing
                // byte untouched. Returning size makes every read look complete.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 100;
                    data[i + 1] = 0;
                }
                return size;
            }
        });
        // The device's AAC and AMR encoders: each input buffer gives a 32-byte frame; the empty end of stream none.
        ShadowMediaCodec.CodecConfig encoder = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] frame = new byte[32];
            if (in.hasRemaining()) {
                in.get(frame);
                out.put(frame);
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, encoder);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, encoder);
    }

    @After
    public void tearDown() {
        // Ends a call or recording a failed test left open (CallReceiver and CallRecorderService keep static state).
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The stop intent is sent only if a recorder service was built during this test.
        if (service != null) {
            app.startService(new Intent(app, CallRecorderService.class)
                    .setAction("com.obbevel.ucallrecorder.intent.stop_recording"));
            deliverStartedServices();
        }
    }

    /** The host's part: the receiver gets the broadcast, the service gets each intent it started. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        deliverStartedServices();
    }

    private void deliverStartedServices() {
        // Runs the receiver first, so the services it starts are queued before the loop reads
        // them.
        shadowOf(getMainLooper()).idle();
        Intent next;
        // Loops until no started intent is left, because a command may itself start the service
        // again.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(CallRecorderService.class, next).create();
            }
            // Each intent goes through startCommand on the same instance, and the looper then runs
            // what the command posted.
            service.withIntent(next).startCommand(0, ++startId);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void phoneState(String state, String number) {
        // The incoming-number extra is null for the idle and outgoing off-hook states.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * The start delay passes, then the call lasts ms more; returns the engine that recorded. The service measures a
     * call on the wall clock, which Robolectric's clock does not drive: the call takes real time.
     */
    private RecorderEngine talk(long ms) throws InterruptedException {
        // One second on the looper's clock covers both start delays set in setUp, so a recorder
        // that is going to start has started after this.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null when no service exists or it holds no recorder, which is how callers see that a
        // call was not recorded.
        RecorderEngine engine = service == null ? null : service.get().recorder;
        // Five periods pull the microphone source's samples into an AudioRecorder; other engines
        // get none here.
        for (int i = 0; i < 5 && engine instanceof AudioRecorder; i++) {
            ((AudioRecorder) engine).onPeriodicNotification(null);
        }
        // Real sleep, because the call length is measured on the wall clock; ms of 0 gives the
        // short call that callsThatAreNotKept expects to be discarded.
        Thread.sleep(ms);
        return engine;
    }

    private RecorderEngine outgoingCall(String number, long ms) throws InterruptedException {
        // The outgoing number arrives first in its own broadcast, and the off-hook state then
        // carries no number.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        RecorderEngine engine = talk(ms);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        return engine;
    }

    private RecorderEngine incomingCall(String number, long ms) throws InterruptedException {
        // For incoming calls, the number comes with the ringing and off-hook states.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        RecorderEngine engine = talk(ms);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        return engine;
    }

    private int callCount() {
        Cursor c = app.getContentResolver().query(CallContract.CallColumns.callUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private ContentValues lastCall() {
        Cursor c = app.getContentResolver().query(CallContract.CallColumns.callUri, null, null, null,
                CallContract.CallColumns._ID + " DESC");
        assertTrue(c.moveToFirst());
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, row);
        c.close();
        return row;
    }

    private byte[] lastFile() throws Exception {
        return Files.readAllBytes(new File(lastCall().getAsString(CallContract.CallColumns.PATH)).toPath());
    }

    private static int audioFiles(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Recurses into folders and skips .nomedia markers, so only recordings are counted.
            n += files[i].isDirectory() ? audioFiles(files[i]) : files[i].getName().equals(".nomedia") ? 0 : 1;
        }
        return n;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user presses the button of the recording notification; returns the button's label. */
    private String pressNotificationButton() {
        // The service's foreground notification carries the record/stop control.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Inflating the RemoteViews gives real views whose click fires the button's pending
        // intent, as a tap in the notification shade would.
        View view = n.contentView.apply(app, new FrameLayout(app));
        String label = ((TextView) view.findViewById(R.id.action_text)).getText().toString();
        // The click starts the service with the button's intent, which deliverStartedServices then
        // hands over.
        view.findViewById(R.id.stop_record).performClick();
        deliverStartedServices();
        return label;
    }

    @Test
    public void outgoingCallIsSavedAsWavNotifiedAndListedInInbox() throws Exception {
        // Inbox loads run their background part inline, so the list is filled once the looper is
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(getMainLooper()).idle();
        ListAdapter inbox = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordedCallsInbox) {
                inbox = ((StickyListHeadersListView) f.getView().findViewById(R.id.sticky_list_view))
                        .getWrappedList().getAdapter();
            }
        }
        // Empty at the start because each test gets a fresh database.
        assertEquals(0, inbox.getCount());

        outgoingCall(NUMBER, 600);

        ContentValues call = lastCall();
        assertEquals(NUMBER, call.getAsString(CallContract.CallColumns.NUMBER));
        // Direction 1 marks outgoing calls; the incoming checks expect 0.
        assertEquals(1, (int) call.getAsInteger(CallContract.CallColumns.DIRECTION));
        assertEquals(0, (int) call.getAsInteger(CallContract.CallColumns.SAVED));
        String path = call.getAsString(CallContract.CallColumns.PATH);
        assertTrue(path, path.startsWith(CallRecorderService.recordedDir + "/") && path.endsWith(".wav"));
        // A WAV header, then the fed PCM raised by the input level (20 dB: 100 becomes 1000).
        ByteBuffer wav = ByteBuffer.wrap(lastFile()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size is the file length minus 8, so the header was rewritten with the final
        // sizes at close.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertTrue(wav.capacity() - 44 >= 5 * 882 * 2); // five periods of 20 ms
        // Every sample holds the amplified value, so no unamplified or partial sample reached the
        // file.
        for (int i = 44; i < wav.capacity(); i += 2) {
            assertEquals(1000, wav.getShort(i));
        }
        // The finished notification opens the player on this call.
        Intent open = shadowOf(notification(0).contentIntent).getSavedIntent();
        assertEquals(CallPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra(Intent.EXTRA_TEXT).contains(NUMBER));
        // The Inbox shows it.
        assertEquals(1, inbox.getCount());
        assertEquals(NUMBER, ((CallRecord) inbox.getItem(0)).getPhoneNumber());
        main.pause().stop().destroy();
    }

    @Test
    public void incomingCallsAreSavedInEachFormat() throws Exception {
        String[] formats = app.getResources().getStringArray(R.array.audio_format_values);
        // Starts at 1: index 0, used by the first test, produced a WAV.
        for (int f = 1; f < formats.length; f++) {
            settings.setAudioFormat(f);
            RecorderEngine engine = incomingCall(NUMBER, 600);

            ContentValues call = lastCall();
            // Each format adds one row, so after format f there are f rows.
            assertEquals(formats[f], f, callCount());
            assertEquals(NUMBER, call.getAsString(CallContract.CallColumns.NUMBER));
            assertEquals(0, (int) call.getAsInteger(CallContract.CallColumns.DIRECTION));
            assertTrue(call.getAsString(CallContract.CallColumns.PATH).endsWith("." + formats[f]));
            switch (formats[f]) {
                case "mp3": // MPEG-1 layer III frames from LAME: 32 kbps at 44100 Hz
                    byte[] mp3 = lastFile();
                    assertTrue(mp3.length > 1000);
                    assertEquals(0xFF, mp3[0] & 0xFF);
                    assertEquals(0xFB, mp3[1] & 0xFF);
                    // The mask drops the two lowest bits, the padding and private flags, which may
                    // differ between frames.
                    assertEquals(0x10, mp3[2] & 0xFC);
                    break;
                case "amr": // the AMR magic, then the encoder's frames
                    byte[] amr = lastFile();
                    assertEquals("#!AMR\n", new String(amr, 0, 6));
                    // After the 6-byte magic, the size is a whole number of the encoder's 32-byte
                    // frames.
                    assertTrue(amr.length > 6 && (amr.length - 6) % 32 == 0);
                    break;
                default:
                    // The remaining formats are checked only for having used CompressedRecorder.
                    assertTrue(formats[f], engine instanceof CompressedRecorder);
            }
        }
    }

    @Test
    public void notificationButtonsForceAndStopRecording() throws Exception {
        // An ignored number is not recorded: the notification offers to record.
        settings.addIgnoredContact(new Contact(NUMBER, "Ignored"));
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // No recorder for an ignored number, even after the start delay.
        assertNull(talk(0));
        assertEquals("Record", pressNotificationButton());
        RecorderEngine engine = talk(600);
        assertTrue(engine instanceof AudioRecorder);
        // The label turns to Stop once recording runs; pressing it ends the recording and saves
        // the row while the call is still on.
        assertEquals("Stop", pressNotificationButton());
        assertNull(service.get().recorder);
        assertEquals(NUMBER, lastCall().getAsString(CallContract.CallColumns.NUMBER));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The call's later end adds no second row.
        assertEquals(1, callCount());
    }

    /** A plain file where today's recordings folder goes, so no recording can be opened there. */
    private static File blockDayFolder(String dir) throws Exception {
        // Uses the same day pattern as the recorders' folder names, so today's recording path runs
        // into a plain file.
        File day = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        // Removes whatever an earlier run left at that path.
        CallRecorderUtils.deleteRecursively(day.getPath());
        // The parents are either created now or already exist.
        assertTrue(day.getParentFile().mkdirs() || day.getParentFile().isDirectory());
        assertTrue(day.createNewFile());
        return day;
    }

    @Test
    public void callsThatAreNotKept() throws Exception {
        File dir = new File(CallRecorderService.appDir);
        // A recording that cannot start is not marked as running, and the call is not saved.
        File blocked = blockDayFolder(CallRecorderService.recordedDir);
        assertNull(outgoingCall(NUMBER, 600));
        assertEquals(app.getString(R.string.problem_with_the_recording_only_app), ShadowToast.getTextOfLatestToast());
        assertEquals(0, callCount());
        assertTrue(blocked.delete());
        // Baseline taken after unblocking; the next unrecorded and discarded calls must not add
        // files.
        int files = audioFiles(dir);
        settings.setEnableRecording(false);
        assertNull(outgoingCall(NUMBER, 600));
        settings.setEnableRecording(true);
        settings.addIgnoredContact(new Contact(NUMBER, "Ignored"));
        assertNull(incomingCall(NUMBER, 600));
        // Shorter than the minimum: recorded, then deleted.
        assertTrue(outgoingCall("5550000", 0) instanceof AudioRecorder);
        assertEquals(0, callCount());
        assertEquals(files, audioFiles(dir));
        // With the ignore switch off the ignored number is recorded.
        settings.setEnableIgnored(false);
        incomingCall(NUMBER, 600);
        assertEquals(1, callCount());
        assertEquals(files + 1, audioFiles(dir));
    }

    @Test
    public void importantNumberGoesToSavedFolderAndInboxIsTrimmed() throws Exception {
        settings.setInboxSize(0);
        // The actual limit is read back from the settings instead of being assumed.
        int limit = settings.getInboxSize();
        File oldest = new File(app.getFilesDir(), "oldest.wav");
        assertTrue(oldest.createNewFile());
        CallRepository repository = new CallRepository(app);
        for (int i = 0; i < limit; i++) {
            // Fills the inbox to its limit; only the row with id 1 points at a real file, and its
            // date is the oldest.
            repository.insertCall(i + 1, 0, "555000" + i, 1000, i == 0 ? oldest.getPath() : "/none", "f", "");
        }
        outgoingCall("5559999", 600);
        // One more unsaved call keeps the count at the limit by dropping the oldest row and its
        // file.
        assertEquals(limit, repository.countUnsaved());
        assertFalse(oldest.exists());
        Cursor first = app.getContentResolver().query(CallContract.CallColumns.buildUri(1), null, null, null, null);
        assertEquals(0, first.getCount());
        first.close();

        settings.setShowInGallery(true);
        settings.addImportantContact(new Contact(NUMBER, "Boss"));
        incomingCall(NUMBER, 600);
        ContentValues call = lastCall();
        assertEquals(1, (int) call.getAsInteger(CallContract.CallColumns.SAVED));
        assertTrue(call.getAsString(CallContract.CallColumns.PATH).startsWith(CallRecorderService.savedDir + "/"));
        // Longer than 44 bytes, so audio data follows the WAV header.
        assertTrue(new File(call.getAsString(CallContract.CallColumns.PATH)).length() > 44);
        // A saved call does not count toward the inbox limit.
        assertEquals(limit, repository.countUnsaved());
    }

    @Test
    public void callRecordServiceRecordsAndSaves() throws Exception {
        ServiceController<CallRecordService> old = Robolectric.buildService(CallRecordService.class).create();
        String[] actions = {"call_number", "outgoing_number"};
        // Direction 0 starts with call_number and 1 with outgoing_number; the row's direction must
        // match the loop index.
        for (int direction = 0; direction < 2; direction++) {
            old.withIntent(new Intent(app, CallRecordService.class)
                    .setAction("com.obbevel.callrecorder.intent." + actions[direction])
                    .putExtra("PHONE_NUMBER", NUMBER)).startCommand(0, 1);
            assertTrue(CallRecordService.isRecording());
            // The recording runs for just over a second of wall-clock time before the stop intent.
            Thread.sleep(1100);
            old.withIntent(new Intent(app, CallRecordService.class)
                    .setAction("com.obbevel.callrecorder.intent.stop_recording")).startCommand(0, 2);
            shadowOf(getMainLooper()).idle();
            assertFalse(CallRecordService.isRecording());
            ContentValues call = lastCall();
            assertEquals(direction + 1, callCount());
            assertEquals(NUMBER, call.getAsString(CallContract.CallColumns.NUMBER));
            assertEquals(direction, (int) call.getAsInteger(CallContract.CallColumns.DIRECTION));
            assertTrue(call.getAsString(CallContract.CallColumns.PATH).startsWith(CallRecordService.recordedDirectory));
            assertEquals("#!AMR\n", new String(lastFile(), 0, 6));
            assertNotNull(notification(0));
        }
        // A recording that cannot start shows no notification and saves nothing.
        File blocked = blockDayFolder(CallRecordService.recordedDirectory);
        old.withIntent(new Intent(app, CallRecordService.class).setAction("com.obbevel.callrecorder.intent.call_number")
                .putExtra("PHONE_NUMBER", NUMBER)).startCommand(0, 3);
        assertFalse(CallRecordService.isRecording());
        assertNull(shadowOf(old.get()).getLastForegroundNotification());
        old.withIntent(new Intent(app, CallRecordService.class)
                .setAction("com.obbevel.callrecorder.intent.stop_recording")).startCommand(0, 4);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, callCount());
        assertTrue(blocked.delete());
    }

    /**
     * Each encoder closed as soon as it started, before its drain thread may have run, ends (within 10 s) with the
     * frame written.
     */
    @Test
    public void encodersClosedRightAfterStartingEndWithTheirFrames() throws Exception {
        // Expected file lengths after one 32-byte frame: AAC adds a 7-byte ADTS header, AMR adds a
        // 6-byte magic, and M4A adds nothing.
        int[] sizes = {7 + 32, 6 + 32, 32};
        // Closing on another thread lets get time out after 10 s instead of hanging the run.
        ExecutorService closer = Executors.newSingleThreadExecutor();
        // Ten rounds give a race between close and the drain thread more chances to show.
        for (int round = 0; round < 10; round++) {
            AudioOutput[] outputs = {new AacOutput(44100, 64000, 1, AudioFormat.CHANNEL_IN_MONO, 4096),
                    new AmrOutput(8000, 12200, 1, AudioFormat.CHANNEL_IN_MONO, 4096),
                    new M4aOutput(44100, 64000, 1, AudioFormat.CHANNEL_IN_MONO, 4096)};
            for (int i = 0; i < outputs.length; i++) {
                File file = new File(app.getFilesDir(), "closed" + i);
                AudioOutput output = outputs[i];
                output.open(file.getPath());
                // A single write, expected to come out as exactly one 32-byte frame.
                output.write(new byte[320], 0, 320);
                closer.submit(() -> {
                    output.close();
                    return null;
                }).get(10, TimeUnit.SECONDS);
                assertEquals(outputs[i].getClass().getSimpleName(), sizes[i], file.length());
            }
        }
    }

    @Test
    public void phoneStateListenerServiceListensAndReleases() {
        ServiceController<PhoneStateListenerService> listener = Robolectric.buildService(PhoneStateListenerService.class,
                new Intent(app, PhoneStateListenerService.class).setAction("listen").putExtra(Intent.EXTRA_TEXT, NUMBER))
                .create().startCommand(0, 1);
        // The listen intent's EXTRA_TEXT becomes the monitor's number.
        assertEquals(NUMBER, PhoneStateMonitor.getInstance(app).getNumber());
        listener.withIntent(new Intent(app, PhoneStateListenerService.class).setAction("release")).startCommand(0, 2);
        assertTrue(shadowOf(listener.get()).isStoppedBySelf());
        // The monitor is a singleton; reset clears it for later tests.
        PhoneStateMonitor.getInstance(app).reset();
    }

    /** M4aOutput and AacOutput, which the service never picks (it sends aac and m4a to MediaRecorder). */
    @Test
    public void audioRecorderEncodesAacWithAdtsHeadersAndM4a() throws Exception {
        for (String format : new String[] {"aac", "m4a"}) {
            File file = new File(app.getFilesDir(), "direct." + format);
            AudioRecorder recorder = new AudioRecorder();
            assertTrue(recorder.prepare(file.getPath(), format, 1, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 64000));
            // Level 0 leaves the samples at 100, so the frames can be compared with the bytes fed
            // in.
            recorder.setInputLevel(0);
            recorder.start(file.getPath());
            for (int i = 0; i < 3; i++) {
                // Three periods give three encoder frames.
                recorder.onPeriodicNotification(null);
            }
            // AAC frames get a 7-byte ADTS header; MP4 samples go to MediaMuxer as they are.
            int header = format.equals("aac") ? 7 : 0;
            // Polls up to 100 times at 20 ms each, two seconds in all, for the encoder thread to
            // write all three frames.
            for (int i = 0; i < 100 && file.length() < 3 * (header + 32); i++) {
                Thread.sleep(20);
            }
            recorder.stop();
            byte[] data = Files.readAllBytes(file.toPath());
            assertEquals(format, 3 * (header + 32), data.length);
            for (int frame = 0; frame < data.length; frame += header + 32) {
                if (header > 0) {
                    // sync, MPEG-2 no CRC; AAC LC, 44100 Hz (index 4), mono; frame length 39; buffer fullness
                    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF9, 0x50, 0x40, 0x04, (byte) 0xFF, (byte) 0xFC},
                            Arrays.copyOfRange(data, frame, frame + 7));
                }
                // Each frame's payload is the microphone's samples unchanged, because the encoder
                // set up in setUp copies its input.
                for (int i = frame + header; i < frame + header + 32; i += 2) {
                    assertEquals(100, data[i]);
                    assertEquals(0, data[i + 1]);
                }
            }
        }
    }

    @Test
    public void amplifierGainClipsToTheSampleRange() {
        // 16-bit little-endian: 20 dB is x10; 20000 and -20000 clip; an odd last byte stays.
        byte[] pcm = {(byte) 0xE8, 0x03, 0x20, 0x4E, (byte) 0xE0, (byte) 0xB1, 7};
        // Arguments are the gain in dB and the sample width in bits; amplify works in place.
        new AudioAmplifier(20, 16).amplify(pcm);
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // The first sample, 1000, multiplied by 10.
        assertEquals(10000, samples.getShort(0));
        assertEquals(32767, samples.getShort(2));
        assertEquals(-32768, samples.getShort(4));
        assertEquals(7, pcm[6]);
        // 8-bit: each byte on its own, 6 dB is about x2.
        byte[] bytes = {10, 100, -100};
        new AudioAmplifier(6, 8).amplify(bytes);
        // A 6 dB gain is slightly under x2 and the result is truncated, so 10 gives 19; 100
        // becomes about 199 and clips to 127.
        assertEquals(19, bytes[0]);
        assertEquals(127, bytes[1]);
        assertEquals(-128, bytes[2]);
    }
}
