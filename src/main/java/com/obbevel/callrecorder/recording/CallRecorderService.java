/*
 * Runs call recording as an Android started service driven by intent actions. onStartCommand
 * routes each action through handleIntent. Incoming and outgoing calls store the direction and
 * number, and startRecording posts startTask after a configurable delay. startTask builds a dated
 * output path, picks CompressedRecorder or AudioRecorder by file format, prepares and starts it,
 * and goes foreground. The stop action stops the engine and posts saveTask to the main looper.
 * saveTask measures the duration, stores a row through CallRepository, posts an EventBus event and
 * trims old recordings. isRecording, callDirection and phoneNumber are static and are cleared by
 * resetState.
 */
package com.obbevel.callrecorder.recording;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.CallHolder;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.telephony.PhoneStateMonitor;
import com.obbevel.callrecorder.unused.CallReceiver;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CallRecorderService extends Service {

    /**
     * Recordings go under the external storage root in CRCalls/recorded, which gets .nomedia
     * markers. Whitelisted numbers go in CRCalls/saved when gallery display is on.
     */
    public static File externalStorageDir;
    public static String appDir;
    public static String recordedDir;
    public static String savedDir;
    private static boolean isRecording;
    private static CallDirection callDirection;
    private static String phoneNumber;

    static {
        externalStorageDir = Environment.getExternalStorageDirectory();
        appDir = externalStorageDir.getAbsolutePath() + "/CRCalls";
        recordedDir = appDir + "/recorded";
        savedDir = appDir + "/saved";
        callDirection = CallDirection.UNKNOWN;
    }
    RecorderEngine recorder;
    /**
     * -1 means no recording has started, and saveRecording will not keep a file while it is still
     * -1.
     */
    private long startTimeMs = -1L;
    private AudioManager audioManager;
    private long stopTimeMs = -1L;
    private RemoteViews notificationViews;
    private NotificationCompat.Builder notificationBuilder;
    private String recordingPath;
    private RecorderSettings settings;
    private String fileName;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Recordings shorter than 500 ms are discarded and their file is deleted. The same bound
     * decides whether the duration reported by the player is believed.
     */
    private int minDurationMs = 500;
    /**
     * delayHandler and timerHandler use the looper of the thread that builds the service, while
     * mainHandler is bound to the main looper.
     */
    private Handler delayHandler = new Handler();
    private Handler timerHandler = new Handler();
    // Timer ///////////////////////////////////////////////////////////////////////////////////////
    Runnable timerTask = new Runnable() {
        // Does nothing but reschedule itself every second until removeTimer cancels it.
        @Override
        public void run() {
            timerHandler.postDelayed(this, 1000);
        }
    };
    private boolean isWhitelisted;
    // Save Task
    private Runnable saveTask = new Runnable() {
        // stopRecording posts this, so the file is measured and stored on the main looper after
        // the engine has been released.
        @Override
        public void run() {
            finishAndSave();
        }
    };
    // Start Record Task
    private Runnable startTask = new Runnable() {
        // Runs after the start delay. Settings hold indexes into the resource arrays: the audio
        // source value is parsed as an int, and the format string picks both the extension and the
        // engine.
        @Override
        public void run() {
            String[] audioSources = getResources().getStringArray(R.array.audio_sources_values);
            String[] fileFormats = getResources().getStringArray(R.array.audio_format_values);
            boolean compressed;
            int bitRate = 12200;

            int audioSource = Integer.parseInt(audioSources[settings.getAudioSource()]);
            final String fileFormat = fileFormats[settings.getAudioFormat()];

            if (fileFormat.equalsIgnoreCase("m4a") || fileFormat.equalsIgnoreCase("mp3")) {
                bitRate = 128000;
            }


            recordingPath = createRecordingPath(fileFormat);
            // By operator precedence this means 3gp, aac or m4a, or amr only on API 21 and below.
            // On API 23, amr goes to AudioRecorder, and mp3 goes to AudioRecorder on every
            // version.
            compressed = (fileFormat.equalsIgnoreCase("3gp")
                    || !isAboveLollipop() && fileFormat.equalsIgnoreCase("amr"))
                    || fileFormat.equalsIgnoreCase("aac")
                    || fileFormat.equalsIgnoreCase("m4a");
            if (compressed) {
                recorder = new CompressedRecorder();
                AppLog.logInfo("AudioRecorder::", "Compressed: " + fileFormat);

            } else {
                recorder = new AudioRecorder();
                AppLog.logInfo("AudioRecorder::", "UnCompressed: " + fileFormat);
            }
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

                // 44100 Hz mono 16-bit is requested for every format, and CompressedRecorder
                // replaces the rate for its formats.
                int sampleRate = 44100;
                int channels = AudioFormat.CHANNEL_IN_MONO;
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                // A failed prepare leaves no recorder and clears the call state. The later stop
                // then finds isRecording false and saves nothing.
                if (!recorder.prepare(recordingPath, fileFormat, audioSource, sampleRate, channels, encoding, bitRate)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
                    recorder = null;
                    resetState();
                    return;
                }
                AppLog.logInfo("MaxVolume:", audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + "");
                recorder.setInputLevel(settings.getAudioLoudness());
                if (!recorder.start(recordingPath)) {
                    throw new IOException("Recording did not start: " + recordingPath);
                }

            } catch (Throwable e) {
                // A recorder that failed to start is dropped like one that failed to prepare, so
                // no recording is marked and nothing is saved.
                AppLog.logInfo("throwabless", e.getMessage());
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
                recorder = null;
                resetState();
                return;
            }

            // The start time and the recording flag are set only after a successful start.
            // saveRecording needs startTimeMs both for its guard and for the stored row.
            startTimeMs = System.currentTimeMillis();
            isRecording = true;

            showForegroundNotification(true);
        }
    };

    /**
     * Builds dir/yyyy-MM-dd/HH-mm-ss-SS.ext and returns an empty string when the date folder
     * cannot be made. It also sets isWhitelisted, which saveRecording later uses for the stored
     * flag, the event type and the media scan.
     */
    private String createRecordingPath(String fileFormat) {
        String outputPath;
        String datePart = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String dir = recordedDir;
        isWhitelisted = settings.isImportantNumber(phoneNumber);
        if (isWhitelisted && settings.isShowInGallery()) {
            dir = savedDir;
        }

        String fullPath = dir + File.separator + datePart;

        outputPath = "";
        if (CallRecorderUtils.ensureDirectory(this, fullPath) != null) {

            // Only the recorded tree gets .nomedia markers, at its root and in the date folder, so
            // media scanners skip those recordings.
            if (dir.equals(recordedDir)) {
                createNoMediaFile(dir);
                createNoMediaFile(fullPath);
            }

            // SS gives milliseconds padded to at least two digits. A call at 14:05:09.007 recorded
            // as m4a becomes 14-05-09-07.m4a, while .123 would give -123.
            fileName = new SimpleDateFormat("HH-mm-ss-SS", Locale.ENGLISH).format(new Date()) + "." + fileFormat;
            outputPath = fullPath + File.separator + fileName;
        }
        return outputPath;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Keeps or discards the file from the last recording. The file is kept when the duration
     * reaches minDurationMs and startTimeMs lies in the past. In that case a missing number falls
     * back to CallReceiver and then PhoneStateMonitor. After a row is inserted, the record is
     * posted on EventBus, old inbox entries are trimmed and a finished notification may be shown.
     * Both return paths end in resetState.
     */
    private void saveRecording(long duration) {
        if ((recordingPath == null)) {
            resetState();
            return;
        }

        if (duration >= minDurationMs && startTimeMs != -1 && startTimeMs < System.currentTimeMillis()) {
            AppLog.logInfo("Saving::", "yes");
            if (CallRecorderUtils.isNullOrEmpty(phoneNumber)) {
                phoneNumber = CallReceiver.getPhoneNumber();
                if (CallRecorderUtils.isNullOrEmpty(phoneNumber)) {
                    PhoneStateMonitor inst = PhoneStateMonitor.getInstance(this);
                    phoneNumber = inst.getNumber();
                }
            }

            // reset the phone state data.
            PhoneStateMonitor.getInstance(this).reset();
            // Both number sources are cleared after their value was copied, so the next call does
            // not inherit this number.
            CallReceiver.clearPhoneNumber();

            String description = "";

            // Direction is stored as 0 for INCOMING and 1 for anything else, UNKNOWN included. A
            // null number is stored as an empty string and the whitelist flag as 1 or 0.
            Uri uri = recordingRepository.insertSaved(startTimeMs, ((callDirection == CallDirection.INCOMING) ?
                    0 : 1), ((phoneNumber) == null ? "" : phoneNumber), duration, recordingPath, fileName, isWhitelisted ? 1 : 0, description);

            // When the insert yields no URI, the file stays on disk but no event, trimming or
            // notification follows.
            if (uri != null) {
                String name = CallRecorderUtils.getContactName(this, phoneNumber);
                if (TextUtils.isEmpty(name)) {
                    name = getString(R.string.unknown);
                }
                CallRecord r = new CallRecord(ContentUris.parseId(uri),
                        startTimeMs, ((callDirection == CallDirection.INCOMING) ? 0 : 1),
                        ((phoneNumber) == null ? "" : phoneNumber), duration, recordingPath,
                        fileName, name, description, 0L, isWhitelisted ? 1 : 0);
                // Whitelisted recordings are posted as a one-item RecordListHolder, and others as
                // a CallHolder.
                if (isWhitelisted) {
                    EventBus.getDefault().post(new RecordListHolder(Arrays.asList(r)));
                } else {
                    EventBus.getDefault().post(new CallHolder(r));
                }
                if (isWhitelisted && settings.isShowInGallery()) {
                    CallRecorderUtils.scanMediaFile(this, r.getFilePath());
                }
                deleteExcessRecordings();
                if (settings.isShowNotification()) {
                    showFinishedNotification(r);
                }
            }

        } else {
            // The recording is too short or never started, so the file is deleted instead of
            // stored.
            CallRecorderUtils.deleteRecursively(recordingPath);
            AppLog.logInfo("Saving::", "ignore");
        }

        resetState();
    }

    /**
     * Reuses the recording notification layout with the stop button, divider and timer hidden.
     * Tapping it opens CallPlayerActivity with the record serialized to JSON by Gson in
     * EXTRA_TEXT. FLAG_CANCEL_CURRENT replaces an older pending intent, so the extras match the
     * latest record.
     */
    private void showFinishedNotification(CallRecord r) {
        if (notificationViews == null) {
            notificationViews = new RemoteViews(this.getPackageName(), R.layout.recording_notification);
        }
        notificationViews.setTextViewText(R.id.title, getString(R.string.notification_finished_recording_title));
        notificationViews.setTextViewText(R.id.summary, r.getContactName());
        notificationViews.setTextColor(R.id.title, isAboveLollipop() ? Color.BLACK : Color.WHITE);
        notificationViews.setTextColor(R.id.summary, isAboveLollipop() ? Color.BLACK : Color.WHITE);
        notificationViews.setViewVisibility(R.id.stop_record, View.GONE);
        notificationViews.setViewVisibility(R.id.action_divider, View.GONE);
        notificationViews.setViewVisibility(R.id.timer, View.INVISIBLE);

        Gson gson = new Gson();
        String jsonCopy = gson.toJson(r);

        Intent intent = new Intent(this, CallPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(Intent.EXTRA_TEXT, jsonCopy);
        intent.putExtra("fromNotification", true);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_call_32)
                .setContent(notificationViews)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        notificationBuilder.setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 differs from the foreground id 100, so stopForeground does not remove this notice.
        // Cancelling first replaces any earlier finished notice.
        notificationManager.cancel(0);
        notificationManager.notify(0, notification);
    }


    private boolean isAboveLollipop() {
        // The test is strictly greater, so API 21 itself counts as not above Lollipop. It gets
        // white notification text and lets amr use the compressed engine.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    }

    private void removeTimer() {
        timerHandler.removeCallbacks(timerTask);
    }

    /**
     * Creates an empty .nomedia file in folder when it is absent. An IOException is only printed,
     * so recording goes on without the file.
     */
    private void createNoMediaFile(String folder) {
        try {
            File noMedia = new File(folder + "/.nomedia");
            if (!noMedia.exists()) {
                AppLog.logInfo("RecordService/" + "addNoMed", "no media is: " + noMedia.createNewFile());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the service foreground with notification id 100. With recording true, the button reads
     * Stop, sends stop_recording and a chronometer counts from now. With false, it reads Record,
     * sends force_recording and the timer is hidden. Tapping the body opens MainActivity.
     */
    private void showForegroundNotification(boolean recording) {
        removeTimer();

        //Notification Actions/////////////////////////////////////////////////////
        Intent recordStopIntent = new Intent(this, CallRecorderService.class);
        recordStopIntent.setAction("com.obbevel.ucallrecorder.intent.stop_recording");

        Intent recordForceIntent = new Intent(this, CallRecorderService.class);
        recordForceIntent.setAction("com.obbevel.ucallrecorder.intent.force_recording");

        if (notificationViews == null) {
            notificationViews = new RemoteViews(this.getPackageName(), R.layout.recording_notification);
        }
        notificationViews.setTextViewText(R.id.title, getString(R.string.app_name));
        notificationViews.setTextColor(R.id.title, isAboveLollipop() ? Color.BLACK : Color.WHITE);
        notificationViews.setTextColor(R.id.summary, isAboveLollipop() ? Color.BLACK : Color.WHITE);

        notificationViews.setTextViewText(R.id.summary, recording ? getString(R.string.notification_content_text)
                : getString(R.string.notification_not_recording_content_text));
        notificationViews.setTextViewText(R.id.action_text, recording ? getString(R.string.stop)
                : getString(R.string.record));
        notificationViews.setChronometer(R.id.timer, SystemClock.elapsedRealtime(), null, recording);
        notificationViews.setTextColor(R.id.action_text, isAboveLollipop() ? Color.BLACK : Color.WHITE);
        notificationViews.setViewVisibility(R.id.stop_record, View.VISIBLE);
        notificationViews.setViewVisibility(R.id.action_divider, View.VISIBLE);
        notificationViews.setViewVisibility(R.id.timer, recording ? View.VISIBLE : View.INVISIBLE);


        // Both service intents use request code 0 but differ in action, so they map to distinct
        // pending intents.
        notificationViews.setOnClickPendingIntent(R.id.stop_record,
                PendingIntent.getService(this, 0, recording ? recordStopIntent : recordForceIntent, 0));

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_call_32)
                .setContent(notificationViews)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = notificationBuilder.build();
        startForeground(100, notification);
    }


    // Repository
    private CallRepository recordingRepository;

    ///////////////////////////////////Creation//////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        // Settings, repository and audio manager are set here because handleIntent and startTask
        // depend on them.
        super.onCreate();
        settings = RecorderSettings.getInstance(this);
        recordingRepository = new CallRepository(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are handled one at a time under the service lock, which the synchronized
        // startRecording and stopRecording also take.
        synchronized (this) {
            handleIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null intents and empty actions are ignored. call_trigger only starts phone state listening,
     * and force_recording starts at once even for an ignored number. Incoming and outgoing calls
     * are taken only when not already recording: they set the direction, keep any earlier number
     * if the extra is empty, and start with the configured delay.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "com.obbevel.ucallrecorder.intent.call_trigger":
                PhoneStateMonitor.getInstance(this).startListening();
                break;
            case "com.obbevel.ucallrecorder.intent.force_recording":
                if (!isRecording) {
                    startRecording(true);
                }
                break;
            case "com.obbevel.ucallrecorder.intent.update_phone_number": {
                String number = intent.getStringExtra("PHONE_NUMBER");
                // only fill in the number when none is known yet
                if (!CallRecorderUtils.isNullOrEmpty(number) && CallRecorderUtils.isNullOrEmpty(phoneNumber)) {
                    phoneNumber = number;
                }
                break;
            }
            case "com.obbevel.ucallrecorder.intent.outgoing_call":
                PhoneStateMonitor.getInstance(this).startListening();
                if (!isRecording) {
                    callDirection = CallDirection.OUTCOMING;
                    String number = intent.getStringExtra("PHONE_NUMBER");
                    AppLog.logInfo("RecievedNumber::", number + ", " + CallRecorderUtils.isNullOrEmpty(number));
                    if (!CallRecorderUtils.isNullOrEmpty(number)) {
                        phoneNumber = number;
                    }
                    startRecording(false);
                }
                break;
            case "com.obbevel.ucallrecorder.intent.incoming_call":
                PhoneStateMonitor.getInstance(this).startListening();
                if (!isRecording) {
                    callDirection = CallDirection.INCOMING;
                    String number = intent.getStringExtra("PHONE_NUMBER");
                    if (!CallRecorderUtils.isNullOrEmpty(number)) {
                        phoneNumber = number;
                    }
                    startRecording(false);
                }
                break;
            case "com.obbevel.ucallrecorder.intent.stop_recording":
                stopRecording();
                AppLog.logInfo("Record::", "stop");
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any pending start and stops a leftover engine, so no earlier engine keeps running.
     * If recording is disabled or permissions are missing, nothing else happens. An ignored number
     * shows the not-recording notification with a Record button unless immediate is set.
     */
    private synchronized void startRecording(boolean immediate) {
        delayHandler.removeCallbacks(startTask);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Throwable ignore) {
            }
            recorder = null;
        }
        if (!canRecord()) {
            return;
        }
        if (!isIgnoredCall() || immediate) {
            // 1000 ms applies when the direction is UNKNOWN. The per-direction settings are in
            // seconds, so a delay of 2.5 becomes 2500 ms. immediate skips the delay entirely.
            long delayMs = 1000L;
            if (callDirection == CallDirection.INCOMING) {
                delayMs = (long) (settings.getIncomingDelay() * 1000F);
            } else if (callDirection == CallDirection.OUTCOMING) {
                delayMs = (long) (settings.getOutgoingDelay() * 1000F);
            }

            AppLog.logInfo("Delay::", "" + delayMs);
            delayHandler.postDelayed(startTask, immediate ? 0 : delayMs);
        } else {
            showForegroundNotification(false);
        }
    }

    private boolean canRecord() {
        // Both the recording switch in settings and the permission check must pass.
        return settings.isEnableRecording() && hasPermissions();
    }

    private boolean hasPermissions() {
        return MainActivity.requestPermissionsIfMissing(this, false);
    }

    private boolean isIgnoredCall() {
        // A number counts as ignored only when it is on the ignore list and the ignore feature is
        // enabled.
        return settings.isIgnoredNumber(phoneNumber) && settings.isEnableIgnored();
    }

    /**
     * Cancels a start that is still waiting out its delay and removes the foreground notification.
     * If a recording was running, the stop time is taken and saving is posted to the main looper;
     * otherwise the call state is reset.
     */
    private synchronized void stopRecording() {
        delayHandler.removeCallbacks(startTask);
        removeTimer();
        stopForeground(true);

        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Throwable ignore) {
            }
            recorder = null;
        }

        if (isRecording) {
            PhoneStateMonitor.getInstance(this).stopListening();
            stopTimeMs = System.currentTimeMillis();
            mainHandler.post(saveTask);
        } else {
            resetState();
        }
    }

    private void finishAndSave() {
        saveRecording(getRecordingDuration());
    }

    /**
     * Prefers the length that MediaPlayer reports for the file when it reaches minDurationMs.
     * Otherwise, or if the player cannot open or read the file, it falls back to wall-clock time:
     * started at 10000 and stopped at 12300 gives 2300 ms. The player is released in finally, also
     * on the early return.
     */
    private long getRecordingDuration() {
        AppLog.logInfo("Saving::", "start");
        long durationMs = -1L;
        MediaPlayer player = MediaPlayer.create(this, Uri.parse(recordingPath));
        try {
            if (player != null) {
                AppLog.logInfo("Saving::duration:", "" + player.getDuration());
                if (player.getDuration() >= minDurationMs) {
                    durationMs = player.getDuration();
                    return durationMs;
                }
            }
            durationMs = stopTimeMs - startTimeMs;
        } catch (Throwable ignore) {
            durationMs = stopTimeMs - startTimeMs;
        } finally {
            if (player != null) {
                try {
                    player.release();
                } catch (Throwable ignore) {
                }
            }
        }
        return durationMs;
    }

    /**
     * Trims unsaved recordings to the inbox size from settings by deleting the rows at the end of
     * the cursor order. A limit of 50 with 53 rows removes positions 50 to 52. A file is removed
     * only when its row was deleted, and any error is printed and ignored.
     */
    private void deleteExcessRecordings() {
        try {
            int recordingsLimit = settings.getInboxSize();
            Cursor cursor = recordingRepository.queryUnsaved();
            if (cursor != null && cursor.getCount() > recordingsLimit) {
                int deleteItemsCount = cursor.getCount() - recordingsLimit;
                int totalItems = cursor.getCount();
                for (int i = totalItems - deleteItemsCount; i < totalItems; i++) {
                    cursor.moveToPosition(i);
                    // Column 0 is read as the row id and column 8 as the file path, so this
                    // depends on the column order of queryUnsaved.
                    long id = cursor.getLong(0);
                    String filePath = cursor.getString(8);
                    if (recordingRepository.deleteCall(id) > 0) {
                        CallRecorderUtils.deleteRecursively(filePath);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all per-call state. isRecording, callDirection and phoneNumber are static, so the
     * next intent starts from these defaults.
     */
    private void resetState() {
        isRecording = false;
        callDirection = CallDirection.UNKNOWN;
        phoneNumber = "";
        recordingPath = null;
        fileName = null;
        startTimeMs = -1L;
        stopTimeMs = -1L;
        isWhitelisted = false;
    }

    /**
     * resetState sets UNKNOWN, and it stays until an incoming or outgoing call intent. UNKNOWN
     * gets the default 1000 ms delay and is stored as direction 1.
     */
    private enum CallDirection {
        INCOMING, OUTCOMING, UNKNOWN
    }
}
