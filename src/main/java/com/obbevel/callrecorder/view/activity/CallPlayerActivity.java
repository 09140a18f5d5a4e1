/*
 * Plays back one call recording passed as JSON in the launch intent, shows its contact details,
 * and lets the user save, delete, annotate, share or dial it, or add the caller to contacts.
 * onCreate binds the views and reads settings, then loadRecordingFromIntent decodes the
 * CallRecord, binds it to the views, prepares a MediaPlayer unless an external player is chosen,
 * and loads an ad. The player, the handler-driven progressUpdater, the audio focus fields and the
 * wake lock together hold the playback state: startPlayback asks for focus and posts the updater,
 * and pausePlayback stops both. Changes to the record go through CallRepository and are announced
 * on EventBus, and the activity also listens for RecordHolder events so it rebinds when any screen
 * changes the record. Orientation changes switch the info and ad containers between a side-by-side
 * and a stacked arrangement.
 */
package com.obbevel.callrecorder.view.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.ads.AdHelper;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.CallListHolder;
import com.obbevel.callrecorder.event.RecordHolder;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.view.dialog.AddNoteDialog;
import com.obbevel.callrecorder.view.widget.CircleImageView;
import com.obbevel.callrecorder.view.widget.MySeekBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the completion listener for its own player, the click listener for its buttons and the
 * change listener for its seek bar, so all those callbacks land in this one instance.
 */
public class CallPlayerActivity extends ToolbarActivity implements MediaPlayer.OnCompletionListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Null when an external player is selected, when MediaPlayer.create fails, and after onDestroy
     * releases it; progressUpdater reads it without a check, so the updater must only run while a
     * player exists.
     */
    MediaPlayer player;
    @BindView(R.id.play_btn)
    FrameLayout mPlayBtn;
    @BindView(R.id.play_icon)
    ImageView mPlayIcon;
    @BindView(R.id.play_seek)
    MySeekBar mSeekBar;
    @BindView(R.id.elapsed_time)
    TextView mElapsedTime;
    @BindView(R.id.call_number)
    FrameLayout mCallNumber;
    @BindView(R.id.call_info)
    LinearLayout mCallInfo;
    @BindView(R.id.person_name)
    TextView mPersonName;
    @BindView(R.id.phone_number)
    TextView mPhoneNumber;
    @BindView(R.id.call_time)
    TextView mCallTime;
    @BindView(R.id.user_icon)
    CircleImageView mUserIcon;
    @BindView(R.id.call_icon)
    FrameLayout mCallIcon;
    @BindView(R.id.direction_icon)
    ImageView mDirectionIcon;
    @BindView(R.id.delete_call)
    FrameLayout mDeleteCall;
    @BindView(R.id.edit_call_note)
    FrameLayout mEditCallNote;
    @BindView(R.id.save_call)
    FrameLayout mSaveCall;
    @BindView(R.id.save_divider)
    View mSaveCallDivider;
    @BindView(R.id.adView)
    NativeExpressAdView mAdView;
    @BindView(R.id.user_place_holder)
    ImageView mUserPlaceHolder;
    @BindView(R.id.person_character)
    TextView mPersonCharacter;
    @BindView(R.id.native_container)
    RelativeLayout mNativeContainer;
    @BindView(R.id.data_container)
    LinearLayout mMainCallDataContainer;
    @BindView(R.id.contact_info_container)
    LinearLayout mContactInfoContainer;
    /**
     * Created while the activity is constructed, so it posts to the main thread, where
     * progressUpdater may touch views.
     */
    Handler handler = new Handler();
    /**
     * Read from settings in onCreate; when true no MediaPlayer is prepared and the play button
     * opens a chooser instead.
     */
    boolean openExternally;
    private RecorderSettings settings;
    private AudioManager audioManager;
    /**
     * Created once a record is decoded, acquired only in preparePlayer and released in onStop.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Decoded from the intent, replaced whole by RecordHolder events, and changed in place by
     * save, note edits and contact lookups.
     */
    private CallRecord recording;
    private CallRepository database;
    /**
     * Holds the last confirmation dialog; confirmSave and confirmDelete both overwrite it.
     */
    private AlertDialog dialog;

    /**
     * A null player here means preparation failed, so a toast is shown rather than a crash.
     * startPlayback gets force=true because a tap should play even if the focus request is
     * refused.
     */
    private void togglePlayback() {
        if (openExternally) {
            openInExternalApp();
        } else {
            if (player == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_play_recording),
                        Toast.LENGTH_LONG).show();
            } else {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback(true);
                }
            }
        }
    }

    /**
     * createViewIntent may return null, in which case nothing happens. On Lollipop and later
     * NEW_DOCUMENT opens the target as its own entry in recents; older versions use NEW_TASK.
     * resolveActivity checks that some app can handle the file before the chooser is shown,
     * otherwise a toast explains why nothing opened.
     */
    private void openInExternalApp() {
        Intent viewIntent = CallRecorderUtils.createViewIntent(this, recording.getFilePath());
        if (viewIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (viewIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(viewIntent, getString(R.string.open_with)));
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_app_can_play_recording),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Updates the icon and removes the updater even when the player is null or already paused, so
     * onStop, onDestroy, seek touches and focus loss can all call it without checking state. It
     * clears resumeOnFocusGain, so the transient-loss branches must set that flag after calling
     * this.
     */
    private void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        mPlayIcon.setImageResource(R.drawable.ic_play);
        handler.removeCallbacks(progressUpdater);
        resumeOnFocusGain = false;
    }

    /**
     * Reposts itself every 200 ms, so the seek bar and elapsed label follow the player position in
     * milliseconds, the same unit preparePlayer uses for the bar's maximum. It keeps running until
     * pausePlayback, onCompletion or onDestroy removes it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = player.getCurrentPosition();
            mSeekBar.setProgress(position);
            mElapsedTime.setText(CallRecorderUtils.formatDuration("HH:mm:ss", position));
            handler.postDelayed(this, 200);
        }
    };

    /**
     * The ad view and the placeholder share one slot: a loaded ad hides the placeholder, a closed
     * ad brings it back, and if loading fails the placeholder set visible in onCreate stays.
     */
    private void loadAd() {
        AdHelper.loadNativeAd(mAdView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
                mUserPlaceHolder.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mAdView.setVisibility(View.INVISIBLE);
                mUserPlaceHolder.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Portrait arrangement: contact info and the ad container are stacked at full width, and the
     * container's weight of 1 gives it the leftover height. The placeholder margin comes from the
     * same dimension in both arrangements.
     */
    private void useVerticalLayout() {
        mMainCallDataContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContactInfoContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mContactInfoContainer.setLayoutParams(lp);

        LinearLayout.LayoutParams nativeContainerlp = (LinearLayout.LayoutParams) mNativeContainer.getLayoutParams();
        nativeContainerlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        nativeContainerlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        nativeContainerlp.weight = 1;
        mNativeContainer.setLayoutParams(nativeContainerlp);

        RelativeLayout.LayoutParams mUserPlaceHolderlp = (RelativeLayout.LayoutParams) mUserPlaceHolder.getLayoutParams();
        int pad = getResources().getDimensionPixelSize(R.dimen.placehodler_contact_photo_margin);
        mUserPlaceHolderlp.setMargins(pad, pad, pad, pad);
        mUserPlaceHolder.setLayoutParams(mUserPlaceHolderlp);
    }

    /**
     * Landscape arrangement: both containers sit in one row with wrap width and weight 1, so they
     * split the leftover width equally and fill the full height.
     */
    private void useHorizontalLayout() {
        mMainCallDataContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContactInfoContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.weight = 1;
        mContactInfoContainer.setLayoutParams(lp);

        LinearLayout.LayoutParams nativeContainerlp = (LinearLayout.LayoutParams) mNativeContainer.getLayoutParams();
        nativeContainerlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        nativeContainerlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        nativeContainerlp.weight = 1;
        mNativeContainer.setLayoutParams(nativeContainerlp);

        RelativeLayout.LayoutParams mUserPlaceHolderlp = (RelativeLayout.LayoutParams) mUserPlaceHolder.getLayoutParams();
        int pad = getResources().getDimensionPixelSize(R.dimen.placehodler_contact_photo_margin);
        mUserPlaceHolderlp.setMargins(pad, pad, pad, pad);
        mUserPlaceHolder.setLayoutParams(mUserPlaceHolderlp);
    }

    /**
     * Focus is requested only when audioFocusState does not already equal AUDIOFOCUS_GAIN; -1
     * marks focus as not held. With force=false, as from a focus regain, playback starts only if
     * focus is held; with force=true, as from a tap, it starts regardless.
     */
    private void startPlayback(boolean force) {
        if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusState = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN || force) {
            if (player != null) {
                player.start();
            }
            mPlayIcon.setImageResource(R.drawable.ic_pause);
            handler.post(progressUpdater);
        }
    }

    /**
     * Only landscape needs changing here; portrait keeps the arrangement the layout was inflated
     * with.
     */
    private void applyOrientationLayout() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            useHorizontalLayout();
        }
    }

    /**
     * FULL_WAKE_LOCK keeps the screen and CPU on while held. The lock is only created here, not
     * acquired.
     */
    private void createWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "");
    }

    /**
     * The isHeld check avoids a second acquire, since wake locks count references by default and
     * would then need two releases.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * The isHeld check matters because releasing a lock that is not held throws.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * A null intent sends the user to the main screen; empty JSON, or JSON that decodes to null,
     * shows a toast and closes. On success the order matters: the wake lock is created before
     * preparePlayer acquires it, and the views are bound before the player resets them.
     */
    private void loadRecordingFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            openMainActivity();
            finish();
        } else {
            String json = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(json)) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_data),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                Gson gson = new Gson();
                recording = gson.fromJson(json, CallRecord.class);
                if (recording == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_data),
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    createWakeLock();
                    bindRecording();
                    if (!openExternally) {
                        preparePlayer();
                    }
                    loadAd();
                }
            }
        }
    }

    /**
     * Kept so that a rebind or onDestroy can cancel a lookup still running for an earlier record.
     */
    LoadAvatarTask avatarTask;

    /**
     * Looks up the contact photo off the main thread and treats any exception as no photo.
     * onPostExecute is skipped by AsyncTask after cancel, and the isFinishing check keeps it from
     * touching views of a closing activity; a photo replaces the direction-coloured call icon,
     * otherwise the icon is shown.
     */
    private class LoadAvatarTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                bitmap = CallRecorderUtils.getContactPhoto(CallPlayerActivity.this,
                        recording.getPhoneNumber(), recording.getContactName());
            } catch (Exception ignored) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isFinishing()) {
                if (bitmap != null) {
                    mUserIcon.setVisibility(View.VISIBLE);
                    mCallIcon.setVisibility(View.INVISIBLE);
                    mUserIcon.setImageBitmap(bitmap);
                } else {
                    mCallIcon.setVisibility(View.VISIBLE);
                    mUserIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Runs at load and on every RecordHolder event. Cancelling the old avatar task first keeps a
     * photo from an earlier record from arriving after the new one is bound. The save button and
     * its divider are hidden for records already saved.
     */
    private void bindRecording() {
        if (avatarTask != null) {
            avatarTask.cancel(true);
            avatarTask = null;
        }
        avatarTask = new LoadAvatarTask();
        avatarTask.execute();

        if (recording.isSaved()) {
            mSaveCall.setVisibility(View.GONE);
            mSaveCallDivider.setVisibility(View.GONE);
        } else {
            mSaveCall.setVisibility(View.VISIBLE);
            mSaveCallDivider.setVisibility(View.VISIBLE);
        }
        // direction 0 is an incoming call
        if (recording.getDirection() == 0) {
            mCallIcon.setBackgroundResource(R.drawable.incoming_person_photo_bg);
            mDirectionIcon.setImageResource(R.drawable.ic_income);
        } else {
            mCallIcon.setBackgroundResource(R.drawable.outcoming_person_photo_bg);
            mDirectionIcon.setImageResource(R.drawable.ic_outcome);
        }
        bindPersonName();
        mCallTime.setText(CallRecorderUtils.TimestampFormatter
                .formatTimestamp(recording.getDate()));
    }

    /**
     * The initial letter comes from the name, else the number, so an empty name with number
     * "+15551234" shows "+". When both are empty the name view shows the unknown string and its
     * first character, and the number view is left as it was.
     */
    private void bindPersonName() {
        String name = recording.getContactName();
        String number = recording.getPhoneNumber();
        if (!TextUtils.isEmpty(name)) {
            mPersonCharacter.setText(Character.toString(name.charAt(0)));
        } else if (!TextUtils.isEmpty(number)) {
            mPersonCharacter.setText(Character.toString(number.charAt(0)));
        }
        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(number)) {
            mPersonName.setText(name);
            mPhoneNumber.setText(number);
        } else {
            mPersonName.setText(getString(R.string.unknown));
            mPersonCharacter.setText(Character.toString(mPersonName.getText().toString().charAt(0)));
        }
    }

    /**
     * Pauses instead of stopping, so the player stays prepared for the next start. It also gives
     * up audio focus and sets the -1 marker, so the next startPlayback asks for focus again; it
     * runs after preparation and on completion.
     */
    private void resetPlayer() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        mSeekBar.setProgress(0);
        mElapsedTime.setText(CallRecorderUtils.formatDuration("HH:mm:ss", 0));
        mPlayIcon.setImageResource(R.drawable.ic_play);
        audioManager.abandonAudioFocus(audioFocusListener);
        audioFocusState = -1;
    }

    /**
     * Only "yes" saves; cancel or dismissing the dialog leaves the record unchanged.
     */
    private void confirmSave() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.save_recorded_call_confirm))
                .setTitle(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveRecording();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * A row count above zero counts as success. This call passes the current time where
     * showEditNoteDialog passes recording.getDate(). When gallery display is on the file is moved:
     * on success the new path is scanned and written to the database, and on failure the old path
     * stays. The local record is then marked saved, a one-item RecordListHolder is posted, and the
     * save button is hidden.
     */
    private void saveRecording() {
        boolean success = database.updateCall(recording.getId(), System.currentTimeMillis(),
                recording.getDirection(), recording.getPhoneNumber(),
                recording.getDuration(), recording.getFilePath(), recording.getFileName(),
                recording.getNote()) > 0;
        if (!success) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_saved),
                    Toast.LENGTH_LONG).show();
        } else {
            if (settings.isShowInGallery()) {
                String movedTo = moveToSaveFolder();
                if (movedTo == null) {
                    movedTo = recording.getFilePath();
                } else {
                    CallRecorderUtils.scanMediaFile(this, movedTo);
                    database.updatePath(recording.getFilePath(), movedTo);
                }
                recording.setFilePath(movedTo);
            }

            recording.setSaved(1);
            EventBus.getDefault().post(new RecordListHolder(Arrays.asList(recording)));
            mSaveCall.setVisibility(View.GONE);
            mSaveCallDivider.setVisibility(View.GONE);

            Toast.makeText(getApplicationContext(),
                    getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds savedDir plus a "yyyy-MM-dd" subfolder for today and keeps the original file name.
     * Returns the new path, or null when the folder can't be ensured, the source file is missing
     * or the move fails.
     */
    private String moveToSaveFolder() {
        String ret = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String subFolder = sdf.format(new Date());
        File dir = CallRecorderUtils.ensureDirectory(this, CallRecorderService.savedDir +
                File.separator + subFolder);
        if (dir != null) {
            String fileName = recording.getFileName();
            String filepath = dir.getPath() + File.separator + fileName;
            File newFile = new File(filepath);
            File oldFile = new File(recording.getFilePath());
            if (oldFile.exists()) {
                boolean success = CallRecorderUtils.moveFile(oldFile, newFile);
                if (success) {
                    ret = filepath;
                }
            }
        }
        return ret;
    }

    /**
     * The current note must be non-null, since equals is called on it. An unchanged note causes no
     * write and no toast. The local note changes only after the database reports a row updated,
     * and the RecordHolder post reaches this activity too, so it rebinds itself.
     */
    private void showEditNoteDialog() {
        AddNoteDialog addNoteDialog = new AddNoteDialog(this, recording.getNote(),
                new AddNoteDialog.OnNoteSubmitListener() {
                    @Override
                    public void onNoteSubmitted(String note) {
                        boolean success = false;
                        String oldNote = recording.getNote();
                        if (!oldNote.equals(note)) {
                            success = database.updateCallInfo(recording.getId(), recording.getDate(),
                                    recording.getDirection(), recording.getPhoneNumber(),
                                    recording.getDuration(), recording.getFilePath(),
                                    recording.getFileName(), note) > 0;
                        }
                        if (success) {
                            recording.setNote(note);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.saved), Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new RecordHolder(recording));
                        }
                    }
                });
        addNoteDialog.setCancelable(true);
        addNoteDialog.show();
    }

    /**
     * Does nothing when no intent can be built or no app can receive it.
     */
    private void shareRecording() {
        Intent sharingIntent = CallRecorderUtils.createSingleFileShareIntent(recording, this);
        if (sharingIntent != null && sharingIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer, so no call permission is involved. With no dialer app
     * it opens the contact under request code 200, so the name is refreshed when the user comes
     * back.
     */
    private void dialNumber() {
        if (TextUtils.isEmpty(recording.getPhoneNumber())) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_number),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent dial = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + recording.getPhoneNumber());
            dial.setData(data);
            if (dial.resolveActivity(getPackageManager()) != null) {
                startActivity(dial);
            } else {
                CallRecorderUtils.openContact(this, 200,
                        recording.getPhoneNumber(), recording.getContactName());
            }
        }
    }

    /**
     * Files are touched only after the database row is deleted. The media entry is removed, the
     * path is deleted recursively and then rescanned so the media index drops it, and a
     * CallListHolder lets lists remove the record before the activity closes. If no row is deleted
     * the dialog just closes.
     */
    private void confirmDelete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.delete_recorded_call_confirm))
                .setTitle(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean deleted = database.deleteCall(recording.getId()) > 0;
                        if (deleted) {
                            CallRecorderUtils.deleteMediaEntry(getContentResolver(), new File(recording.getFilePath()));
                            CallRecorderUtils.deleteRecursively(recording.getFilePath());
                            CallRecorderUtils.scanMediaFile(CallPlayerActivity.this, recording.getFilePath());
                            //notify list
                            EventBus.getDefault().post(new CallListHolder(Arrays.asList(recording)));
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.deleted), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Opens the insert-contact screen with the number filled in and an empty name. Request code
     * 100 makes onActivityResult re-read the contact name on return.
     */
    public void addToContacts(String number) {
        Intent intent = new Intent(Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(Intents.Insert.PHONE, number);
        intent.putExtra(Intents.Insert.NAME, "");
        startActivityForResult(intent, 100);
    }

    /**
     * Back, the home button and a delete all end here. When this activity is the only one in its
     * task, MainActivity is started in a cleared task, so leaving the player lands on the main
     * screen.
     */
    @Override
    public void finish() {
        super.finish();
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.finish();
    }

    /**
     * Used when there is no record to show: a null intent, or a launch from recents.
     */
    void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * MediaPlayer.create prepares synchronously and returns null on failure. The bar's maximum is
     * the player's duration in milliseconds; when the player reports zero or less, such as -1 for
     * unknown, the stored duration is used. Only a prepared player enables the seek bar and takes
     * the wake lock, and resetPlayer then sets the controls to zero.
     */
    public void preparePlayer() {
        player = MediaPlayer.create(this, Uri.parse(recording.getFilePath()));
        if (player != null) {
            player.setOnCompletionListener(this);
            AppLog.logInfo("Duration::", player.getDuration() + "");
            if (player.getDuration() > 0) {
                mSeekBar.setMax(player.getDuration());
            } else {
                mSeekBar.setMax((int) recording.getDuration());
            }
            mSeekBar.setEnable(true);
            acquireWakeLock();
            resetPlayer();
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.failed_to_initialize_player), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both request codes re-query the contact name by number, since the user may have added or
     * edited the contact. The RecordHolder post updates other screens and rebinds this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100: contact inserted, 200: contact displayed
        if (requestCode == 100 || requestCode == 200) {
            AppLog.logInfo("onActivityResult::", requestCode + "");
            String contactName = CallRecorderUtils.getContactName(this, recording.getPhoneNumber());
            recording.setContactName(contactName);
            EventBus.getDefault().post(new RecordHolder(recording));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Tapping the call info with no number shows a toast, an unknown number opens the
     * insert-contact screen, and a known one opens its contact under request code 200.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_btn:
                togglePlayback();
                break;
            case R.id.call_info:
                if (TextUtils.isEmpty(recording.getPhoneNumber())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_number),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (TextUtils.isEmpty(recording.getPhoneNumber()) || !CallRecorderUtils.contactExists(this, recording.getPhoneNumber())) {
                        addToContacts(recording.getPhoneNumber());
                    } else {
                        CallRecorderUtils.openContact(this, 200,
                                recording.getPhoneNumber(), recording.getContactName());
                    }
                }
                break;
            case R.id.delete_call:
                confirmDelete();
                break;
            case R.id.edit_call_note:
                showEditNoteDialog();
                break;
            case R.id.share_call:
                shareRecording();
                break;
            case R.id.call_number:
                dialNumber();
                break;
            case R.id.save_call:
                confirmSave();
                break;
            default:
                break;
        }
    }

    /**
     * resetPlayer leaves the updater running, so it is removed here; otherwise the updater would
     * keep moving the bar back to the final position.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        resetPlayer();
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Called only for configuration changes the activity handles itself; other orientation values
     * leave the arrangement as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.logInfo("Orient::", "landscape");
            useHorizontalLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppLog.logInfo("Orient::", "port");
            useVerticalLayout();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_player);
        ButterKnife.bind(this);
        applyOrientationLayout();
        // A launch from recents would replay an old intent, so the user is sent to the main screen
        // instead.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            openMainActivity();
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            settings = RecorderSettings.getInstance(this);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Read once, so a change to this setting takes effect the next time the player opens.
            openExternally = settings.isUseExternalPlayer();

            mSeekBar.setOnSeekBarChangeListener(this);
            // Stays disabled until preparePlayer succeeds, so no seek can happen without a player.
            mSeekBar.setEnable(false);
            mSeekBar.setProgress(0);
            mSeekBar.getProgressDrawable();

            mPlayBtn.setOnClickListener(this);
            mCallInfo.setOnClickListener(this);
            mDeleteCall.setOnClickListener(this);
            mCallNumber.setOnClickListener(this);
            mEditCallNote.setOnClickListener(this);
            mSaveCall.setOnClickListener(this);

            // The call icon and placeholder show until the avatar task and the ad replace them.
            mUserIcon.setVisibility(View.INVISIBLE);
            mCallIcon.setVisibility(View.VISIBLE);

            mUserPlaceHolder.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.INVISIBLE);

            // Created before loadRecordingFromIntent, since every save, note and delete action
            // needs it.
            database = new CallRepository(this);
            // Copies the number to the clipboard and returns true only when it did, so a long
            // press with no number is not consumed.
            mCallInfo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean ret = false;
                    if (recording != null && !TextUtils.isEmpty(recording.getPhoneNumber())) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("text", recording.getPhoneNumber());
                        clipboard.setPrimaryClip(clipData);
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.number_copied), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        ret = true;
                    }
                    return ret;
                }
            });
            loadRecordingFromIntent();
        }
    }

    /**
     * pausePlayback runs before release because a released player can't be paused. Focus is given
     * up and set to -1 only when a player existed; the avatar task is cancelled so it can't finish
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (avatarTask != null) {
            avatarTask.cancel(true);
        }
        avatarTask = null;
        if (player != null) {
            pausePlayback();
            player.release();
            player = null;
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusState = -1;
        }
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * The toolbar's home button closes the player the same way as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only drags by the user update the label; the player seeks only when the drag ends, and
     * updates from progressUpdater are ignored here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (player != null) {
                int current = seekBar.getProgress();
                mElapsedTime.setText(CallRecorderUtils.formatDuration("HH:mm:ss", current));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registration is done once and lasts through pause and stop until onDestroy, so RecordHolder
     * events arrive even while the screen is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Pausing stops the updater from moving the thumb during a drag; playback does not resume on
     * its own afterwards.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        pausePlayback();
    }

    /**
     * Pausing clears resumeOnFocusGain, so a later focus regain won't restart audio while the
     * screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
        releaseWakeLock();
    }

    /**
     * Moves the player to the dragged position in milliseconds and shows it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player != null) {
            int current = seekBar.getProgress();
            player.seekTo(current);
            mElapsedTime.setText(CallRecorderUtils.formatDuration("HH:mm:ss", current));
        }
    }

    /**
     * Delivered on the main thread. It replaces the whole record and rebinds the views and avatar,
     * but the player is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRecordingEvent(RecordHolder event) {
        if (event != null && event.getCall() != null) {
            recording = event.getCall();
            bindRecording();
        }
    }

    /**
     * -1 means focus is not held; otherwise it holds the last result of requestAudioFocus.
     */
    private int audioFocusState = -1;
    /**
     * True while a transient focus loss holds back a recording that was playing. Any other pause
     * clears it, so a regain does not restart what the user paused or left.
     */
    private boolean resumeOnFocusGain;
    /**
     * Every kind of loss pauses, including the duck case, so nothing plays at lowered volume.
     * Regaining focus resumes through startPlayback(false) only what a transient loss paused. A
     * permanent loss marks focus as not held, so the next play asks for it again.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pausePlayback();
                audioFocusState = -1;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeOnFocusGain) {
                    startPlayback(false);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Playing is read before pausePlayback, which stops the player and clears the
                // flag, and the flag is set afterwards.
                boolean playing = player != null && player.isPlaying();
                pausePlayback();
                resumeOnFocusGain = playing;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                boolean playing = player != null && player.isPlaying();
                pausePlayback();
                resumeOnFocusGain = playing;
            }
        }
    };

}
