/*
 * Records phone calls in a background service driven by intents. The call_number and
 * outgoing_number actions set the direction and number and start an AudioRecorder. stop_recording
 * stops it and posts a task to the main thread that measures the file and saves it. Saving inserts
 * a database row, posts the record on the EventBus, may show a notification, trims old unsaved
 * entries and, for .wav output, starts a background encode. Static recording, phoneNumber and
 * callDirection, plus outputPath, startTime and stopTime, carry one call from start to save.
 * resetState clears them after every save or failed start.
 */
package com.obbevel.callrecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.model.timer.CallTimer;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.recording.AudioRecorder;
import com.obbevel.callrecorder.unused.PcmEncoder;
import com.obbevel.callrecorder.recording.encoder.WavWriter;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

public class CallRecordService extends Service {
    /**
     * Static, so isRecording can read it without an instance; startRecording returns early while
     * it is true.
     */
    private static boolean recording;
    private static String phoneNumber;

    public static File externalStorage = Environment.getExternalStorageDirectory();
    public static String baseDirectory = externalStorage.getAbsolutePath() +"/callrecorderdemo";

    public static String recordedDirectory = baseDirectory + "/recorded";
    public static String savedDirectory = baseDirectory + "/saved";
    MediaRecorder mediaRecorder;

    /**
     * Set to 0 for the call_number action and 1 for outgoing_number; -1 means no call is in
     * progress.
     */
    private  static int callDirection = -1;

    AudioRecorder recorder;
    private RecorderSettings settings;
    private CallRepository callDatabase;
    private MediaPlayer mediaPlayer;

    private String outputPath;
    private String outputFileName;



    private WavWriter wavRecorder;

    private long startTime= -1, stopTime=-1;
    private AudioManager audioManager;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * In milliseconds; shorter recordings are deleted instead of saved.
     */
    private int minimumDuration = 1000;

    /**
     * Posted only after stopRecording has run, so the player measures a recorder that has already
     * stopped.
     */
    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {

            playAndMeasure();

            if(recording){

            }
        }

    };


    /**
     * Opens the WAV input n times, skips its 44-byte header each time and feeds the rest to
     * PcmEncoder. The encoder uses fixed settings of 64 kbps, 44100 Hz and one channel. An
     * IOException is only logged, with no retry.
     */
    private Runnable buildEncodeTask(final int n, final String filePath, final String outputFilePath){
        return new Runnable() {
            @Override
            public void run() {

                try {

                PcmEncoder encoder = new PcmEncoder(CallRecordService.this, 64*1000,
                        44100,
                        1);
                    encoder.setOutput(filePath, outputFilePath);
                    encoder.prepare();

                    for(int i = 0; i < n; i++) {
                        InputStream fileInputStream = new FileInputStream(filePath);
                        // Skip the 44-byte WAV header
                        fileInputStream.skip(44);
                        encoder.encode(fileInputStream, 44100);
                    }
                }
                catch (IOException e){
                    AppLog.logInfo("IOEXception::",e.getMessage());

                }

            }
        };
    }



    /**
     * Rejects the recording and deletes its file when the duration is under minimumDuration, when
     * no start time was set, or when the start time is not in the past. For example, 800 ms is
     * deleted. Otherwise it stores a row, using an empty string for a null number. Both branches
     * end in resetState, so the call state is always cleared.
     */
    private void saveRecording(long duration) {
        AppLog.logInfo("Saving::",duration + ", "+startTime);
        if(duration < minimumDuration || startTime == -1 ||  startTime >= System.currentTimeMillis()) {
            if(outputPath != null)CallRecorderUtils.deleteRecursively(outputPath);
            AppLog.logInfo("Saving::","ignore");
        }
        else {
            AppLog.logInfo("Saving::","yes");
            Uri savedUri = callDatabase.insertCall(startTime, callDirection,
                    (phoneNumber == null) ? "" : phoneNumber, duration, outputPath, outputFileName, "");
            if (savedUri != null) {

                String name = CallRecorderUtils.getContactName(CallRecordService.this, phoneNumber);
                // The literal string "null" is treated as a missing contact name as well.
                if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("null")) name = "Unknown";
                CallRecord call = new CallRecord(
                        ContentUris.parseId(savedUri),
                        startTime,
                        callDirection,
                        (phoneNumber == null) ? "" : phoneNumber,
                        duration,
                        outputPath,
                        outputFileName,
                        name,
                        "",
                        0L,
                        0
                );
                // Listeners receive the new call as a single-element list.
                EventBus.getDefault().post(new RecordListHolder(Arrays.asList(call)));

                if (settings.isShowNotification()) {
                    showFinishedNotification(call);
                }
                trimOldRecordings();

                // The encoded target is the same path with ".wav" replaced by ".m4a".
                if(outputPath.endsWith(".wav"))encodeInBackground(outputPath, outputPath.replace(".wav", ".m4a"));
            }
        }
        resetState();
    }



    /**
     * A null intent, an empty action or an unknown action is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        switch (action) {

            case "com.obbevel.callrecorder.intent.call_number":
                callDirection = 0;
                phoneNumber = intent.getStringExtra("PHONE_NUMBER");
                startRecording();
                break;
            case "com.obbevel.callrecorder.intent.outgoing_number":
                callDirection = 1;
                phoneNumber = intent.getStringExtra("PHONE_NUMBER");
                startRecording();
                break;
            // The recorder is stopped first, so stopTask later measures a finished file; post
            // defers the measuring to the main looper.
            case "com.obbevel.callrecorder.intent.stop_recording":
                stopRecording();

                handler.post(stopTask);
                break;
        }

    }



    /**
     * The record travels to CallPlayerActivity as JSON in EXTRA_TEXT. FLAG_CANCEL_CURRENT replaces
     * any earlier pending intent, so the latest record's extras are used.
     */
    private void showFinishedNotification(CallRecord record) {

        String jsonString = new Gson().toJson(record);
        Intent intent = new Intent(this, CallPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_TEXT, jsonString);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CallRecordService.this)
                .setContentTitle(getString(R.string.notification_finished_recording_title))
                .setContentText(record.getContactName())
                .setSmallIcon(R.drawable.ic_call_32)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        notificationBuilder.setAutoCancel(true);
        Notification notification = notificationBuilder.build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 is cancelled and then reused, so only the newest finished-recording
        // notification remains.
        int notificationId = 0;
        manager.cancel(notificationId);
        manager.notify(notificationId, notification);
    }

    /**
     * Creates an empty .nomedia marker, which media scanners use to skip the directory. A failure
     * is only printed.
     */
    private void createNoMediaFile(String baseDirectory) {
        try {
            File file = new File(baseDirectory+"/.nomedia");
            if(!file.exists()){
                boolean ok = file.createNewFile();
                AppLog.logInfo("RecordService/addNoMed", "no media is: "+ok);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Each call creates its own single-thread executor, so the encode runs off the caller's
     * thread.
     */
    private void encodeInBackground(final String wavPath, final String m4aPath) {
        Executors.newSingleThreadExecutor().submit(buildEncodeTask(1, wavPath, m4aPath));

    }

    public static boolean isRecording(){
        return recording;
    }


    /**
     * Builds recordedDirectory/<yyyy-MM-dd>/<HH-mm-ss-SS>.m4a, where SS is milliseconds. It stores
     * the file name in outputFileName as a side effect. It returns "" when the day directory
     * cannot be ensured, and then no .nomedia files are created.
     */
    private String createOutputPath() {
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String dayDirectoryPath = recordedDirectory + File.separator + dateString;

        String fileName;
        final File directoryPath = CallRecorderUtils.ensureDirectory(this, dayDirectoryPath);
        if (directoryPath == null) {
            return "";
        } else {
            createNoMediaFile(recordedDirectory);
            createNoMediaFile(dayDirectoryPath);

            fileName = new SimpleDateFormat("HH-mm-ss-SS", Locale.ENGLISH).format(new Date())+".m4a";
            String outputFile = dayDirectoryPath + File.separator + fileName;
            outputFileName = fileName;
            return outputFile;
        }
    }

    private void startForegroundNotification(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String name = !TextUtils.isEmpty(phoneNumber) && !phoneNumber.equalsIgnoreCase("null")?phoneNumber:"Unknown";
        String message = new StringBuilder(getString(R.string.notification_content_text)).append(":")
                .append(name).toString();

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_call_32)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        // Id 100 keeps the service in the foreground until stopForeground in stopRecording.
        startForeground(100, notification);
    }

    /**
     * Synchronized, and it returns at once if a recording is already running. Any earlier recorder
     * is stopped first. recording is set true before preparing, and each failure path resets it
     * through resetState. The notification, volume changes, start time and timer happen only after
     * a successful start.
     */
    private synchronized void startRecording() {
        if (recording){
            return;
        }
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        outputPath = createOutputPath();
        recording = true;
        try {
            boolean prepared = false;
            // Tried in order. If 44100 and 22050 fail but 11025 succeeds, the loop ends with index
            // 3.
            int[] sampleRates = {44100, 22050, 11025, 8000};



            recorder = new AudioRecorder();
            int index=0;
            // Try the sample rates from highest to lowest until one works
            do {
                prepared = recorder.prepare(
                        outputPath,
                        "amr",
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        sampleRates[index],
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        64 * 1000);
                index++;

            } while (index < sampleRates.length && !prepared);

            // Only reached when all four rates failed.
            if (!prepared) {
                Toast.makeText(getApplicationContext(), getString(R.string
                            .problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
                recorder = null;
                resetState();
                return;
            }

            recorder.setInputLevel(25);
            // A false result is turned into an exception so it takes the same catch path as a
            // thrown failure.
            if (!recorder.start(outputPath)) {
                throw new IOException("Recording did not start: " + outputPath);
            }
        }catch (Throwable t){
            // Handled as a failed prepare: no notification, no start time, nothing saved.
            t.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string
                        .problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
            recorder = null;
            resetState();
            return;
        }


        startForegroundNotification();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The call volume is set to its maximum and then raised once more, without showing UI,
        // since the flags are 0.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, 0);

        // Set last, so a failed start leaves -1, and saveRecording rejects -1.
        startTime = System.currentTimeMillis();
        CallTimer.start();

    }

    /**
     * Marks recording as false, records stopTime and releases every recorder, including closing
     * the WAV writer so its header sizes are written. It then drops the foreground notification.
     * Call state is not cleared here, because stopTask still needs it for saving.
     */
    private void stopRecording(){


        recording = false;
        AppLog.logInfo("StopRecord::",""+recording);
        stopTime = System.currentTimeMillis();

        if(recorder != null) {
            recorder.stop();
            recorder = null;
        }
        if(wavRecorder != null){
            try {
                wavRecorder.close();
            }
            catch (Throwable e){
                e.printStackTrace();
            }


        }

        wavRecorder = null;

        if(mediaRecorder != null){
            releaseMediaRecorder();
        }


        stopForeground(true);
    }

    private void releaseMediaRecorder(){
        if (mediaRecorder != null) {

            mediaRecorder.release();
            mediaRecorder = null;
        }
    }


   /**
    * Reads the duration from a MediaPlayer prepared on the output file. If that duration is under
    * minimumDuration, it falls back to CallTimer and then to stopTime - startTime - 500 ms. For
    * example, an elapsed time of 0, a start of 1000 and a stop of 6000 give 4500. Any throwable
    * takes the same fallback without the player's duration.
    */
   private void playAndMeasure(){
       mediaPlayer = new MediaPlayer();
       try{
           mediaPlayer.setDataSource(outputPath);
           mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
               @Override
               public void onPrepared(MediaPlayer mediaPlayer) {
                   AppLog.logInfo("TotalDuration::",""+mediaPlayer.getDuration()+", "+(stopTime-startTime-500));
                   if(mediaPlayer.getDuration() < minimumDuration){
                       // Fall back to the call timer, then to the measured start/stop time
                       long diff = (long)(CallTimer.getElapsedSeconds()*1000);
                       CallTimer.reset();
                       if(diff <= 0) {
                           diff = stopTime - startTime - 500;
                       }
                       else{
                           AppLog.logInfo("TotalDuration2::",""+diff);
                       }
                       saveRecording(diff);
                   }
                   else  {
                       saveRecording(mediaPlayer.getDuration());
                   }
               }
           });
           mediaPlayer.prepare();
       }
       catch (Throwable t){
           long diff = (long)(CallTimer.getElapsedSeconds()*1000);
           if(diff <= 0) {
               diff = stopTime-startTime-500;
           }

           AppLog.logInfo("TotalDurationOops::",""+diff+", "+t.getMessage());
           saveRecording(diff);
       }

   }

    /**
     * Keeps at most settings.getInboxSize() unsaved rows by deleting the cursor's last rows. With
     * 12 rows and a limit of 10, positions 10 and 11 go. Column 0 is read as the id and column 8
     * as the file path. A file is removed only when its row delete affected at least one row. Any
     * throwable is printed and trimming stops.
     */
    private void trimOldRecordings() {
        try{

            int numToKeep = settings.getInboxSize();

            final Cursor cursor = callDatabase.queryUnsaved();
            if (cursor != null && cursor.getCount() > numToKeep) {
                int numToDelete = cursor.getCount() - numToKeep;
                int count = cursor.getCount();
                for (int i = count - numToDelete; i < count; ++i) {
                    cursor.moveToPosition(i);
                    long id = cursor.getLong(0);
                    String filePath = cursor.getString(8);
                    if(callDatabase.deleteCall(id) > 0){
                        CallRecorderUtils.deleteRecursively(filePath);
                    }
                }
            }
            if (cursor != null) cursor.close();
        }catch (Throwable th){
            th.printStackTrace();
        }



    }

    /**
     * phoneNumber becomes "" rather than null. Releasing the player here ends the measuring
     * started by playAndMeasure.
     */
    private void resetState(){
        recording = false;
        callDirection = -1;
        phoneNumber = "";
        outputPath = null;
        outputFileName = null;
        startTime = -1;
        stopTime = -1;
        if(mediaPlayer != null)mediaPlayer.release();mediaPlayer = null;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        settings = RecorderSettings.getInstance(this);
        callDatabase = new CallRepository(this);
    }

    @Override
    public void onDestroy() {
        // Stops and resets without saving, so a call still in progress at destroy gets no database
        // row.
        if (recording){
            stopRecording();

            resetState();
        }

        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-fetched on every start command, before the intent is handled.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handleIntent(intent);

        return super.onStartCommand(intent, flags, startId);
    }
}
