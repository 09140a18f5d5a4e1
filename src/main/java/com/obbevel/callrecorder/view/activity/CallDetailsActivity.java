/*
 * Shows one recorded call, loaded from the content URI passed as the intent's data, and lets the
 * user play, save, share, delete or annotate it and manage the caller's contact, ignore and
 * auto-save settings. onCreate binds the views and sets up prefs and database before handleIntent,
 * because loadCallRecord ends in updateViews, which reads both. The shared callRecord is the
 * single source for every view and action, and updateViews redraws everything from it. The screen
 * is registered on EventBus from onResume until onDestroy; incoming record events replace
 * callRecord and redraw, and a matching delete event closes the screen.
 */
package com.obbevel.callrecorder.view.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.CallListHolder;
import com.obbevel.callrecorder.event.RecordHolder;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.dialog.AddNoteDialog;
import com.obbevel.callrecorder.view.widget.CircleImageView;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Clicks come in by two routes: the play and call-info rows use this activity's onClick, while the
 * action rows use the clickListener field.
 */
public class CallDetailsActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Only the newest photo load may draw: updateViews cancels any running task before starting a
     * new one, and onDestroy cancels the last one. A cancelled AsyncTask never reaches
     * onPostExecute.
     */
    IconLoadTask iconTask;
    @BindView(R.id.play_recording)
    LinearLayout mPlayRecording;
    @BindView(R.id.user_icon)
    CircleImageView mUserIcon;
    @BindView(R.id.call_icon)
    FrameLayout mCallIcon;
    @BindView(R.id.direction_icon)
    ImageView mDirectionIcon;
    @BindView(R.id.person_name)
    TextView mPersonName;
    @BindView(R.id.person_character)
    TextView mPersonCharacter;
    @BindView(R.id.call_time)
    TextView mCallTime;
    @BindView(R.id.phone_number)
    TextView mTextPhoneNumber;
    @BindView(R.id.ignore_contact)
    LinearLayout mIgnoreContact;
    @BindView(R.id.call_info)
    LinearLayout mCallInfo;
    @BindView(R.id.contact_history)
    LinearLayout mContactHistory;
    @BindView(R.id.call_contact)
    LinearLayout mCallContact;
    @BindView(R.id.contact_details)
    LinearLayout mContactDetails;
    @BindView(R.id.auto_save)
    LinearLayout mAutoSave;
    @BindView(R.id.share_call)
    LinearLayout mShareRecording;
    @BindView(R.id.save_recording)
    LinearLayout mSaveRecording;
    @BindView(R.id.save_divider)
    View mSaveDivider;
    @BindView(R.id.icon_exclude_contact)
    ImageView mIconIgnoreContact;
    @BindView(R.id.icon_auto_save)
    ImageView mIconAutoSave;
    @BindView(R.id.share_call_divider)
    View mShareRecordingDivider;
    @BindView(R.id.edit_note)
    LinearLayout mEditRecordingNote;
    @BindView(R.id.edit_note_divider)
    View mEditRecordingNoteDivider;
    @BindView(R.id.ignore_contact_divider)
    View mIgnoreContactDivider;
    @BindView(R.id.contact_history_divider)
    View mContactHistoryDivider;
    @BindView(R.id.delete_recording)
    LinearLayout mDeleteRecording;
    @BindView(R.id.delete_recording_divider)
    View mDeleteRecordingDivider;
    @BindView(R.id.call_contact_divider)
    View mCallContactDivider;
    @BindView(R.id.contact_details_divider)
    View mContactDetailsDivider;
    @BindView(R.id.auto_save_divider)
    View mAutoSaveDivider;
    @BindView(R.id.tv_exclude_contact)
    TextView mTextIgnoreContact;
    @BindView(R.id.contact_details_tv)
    TextView mTextContactDetails;
    @BindView(R.id.txt_auto_save)
    TextView mTxtAutoSave;
    /**
     * Holds whichever confirm dialog was built most recently, by either the save or the delete
     * action; each new one overwrites it.
     */
    private AlertDialog dialog;
    /**
     * prefs and database are both set in onCreate, before handleIntent runs, and are used for the
     * whole life of the screen.
     */
    private RecorderSettings prefs;
    private CallRepository database;
    /**
     * Stays null until loadCallRecord succeeds; after that, the save, note, activity-result and
     * EventBus paths each update it or replace it.
     */
    private CallRecord callRecord;
    /**
     * The contact_details case forwards to mCallInfo.callOnClick, so that row and the call-info
     * row share the same branch in onClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ignore_contact:
                    toggleIgnoreContact();
                    break;

                case R.id.auto_save:
                    toggleAutoSave();
                    break;

                case R.id.save_recording:
                    showSaveConfirmDialog();
                    break;

                case R.id.share_call:
                    shareRecording();
                    break;

                case R.id.delete_recording:
                    confirmDelete();
                    break;

                case R.id.edit_note:
                    showEditNote();
                    break;

                case R.id.call_contact:
                    callContact();
                    break;

                case R.id.contact_history:
                    openContactHistory();
                    break;

                case R.id.contact_details:
                    mCallInfo.callOnClick();
                    break;
            }

        }
    };

    /**
     * Columns are read by position, not by name: 0 duration, 1 id, 2 direction, 3 timestamp, 4
     * number, 5 path, 6 seen, 7 note, 8 name. The provider's column order must match this list.
     * The contact name comes from a separate contacts lookup, not from column 8. When there is no
     * cursor or no first row, a toast is shown and the screen finishes.
     */
    private void loadCallRecord(Uri uri) {
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            long duration = cursor.getLong(0);
            long id = cursor.getLong(1);
            int direction = cursor.getInt(2);
            long timestamp = cursor.getLong(3);
            String phoneNumber = cursor.getString(4);
            String name = cursor.getString(8);
            String path = cursor.getString(5);
            String note = cursor.getString(7);
            int seen = cursor.getInt(6);
            // The cursor is closed before getContactName runs, so it is not held open during the
            // second query.
            this.closeQuietly(cursor);
            String contactName = CallRecorderUtils.getContactName(this, phoneNumber);
            this.callRecord = new CallRecord(duration, id, direction, phoneNumber, timestamp, name, path, contactName, note, -1L, seen);
            this.updateViews();
        } else {
            this.closeQuietly(cursor);
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.invalid_data), Toast.LENGTH_LONG).show();
            // This finish goes through the overridden finish, so a screen opened as the task root
            // moves on to MainActivity.
            this.finish();
        }

    }

    /**
     * Sends the whole record as a JSON string in EXTRA_TEXT. The other screen works on that
     * serialized snapshot, not on this object.
     */
    private void openContactHistory() {
        Intent myIntent = new Intent(this, ContactHistory.class);
        Gson gson = new Gson();
        myIntent.putExtra(Intent.EXTRA_TEXT, gson.toJson(this.callRecord));
        this.startActivity(myIntent);
    }

    /**
     * Checks the number against the auto-save list and flips its membership. It sets the same icon
     * and text pair that updateViews picks for the new state, so a later redraw does not change
     * how the row looks.
     */
    private void toggleAutoSave() {
        if (this.prefs.isImportantNumber(this.callRecord.getPhoneNumber())) {
            this.prefs.removeImportantContact(new Contact(this.callRecord.getPhoneNumber(), this.callRecord.getContactName()));
            this.mIconAutoSave.setImageResource(R.drawable.ic_call_auto_save_false);
            this.mTxtAutoSave.setText(this.getString(R.string.auto_save_true));
        } else {
            this.prefs.addImportantContact(new Contact(this.callRecord.getPhoneNumber(), this.callRecord.getContactName()));
            this.mIconAutoSave.setImageResource(R.drawable.ic_call_auto_save_true);
            this.mTxtAutoSave.setText(this.getString(R.string.auto_save_false));
        }

    }

    /**
     * Removal needs only the number, while adding stores a Contact with the number and name. As
     * with auto-save, the text and icon match what updateViews shows for the new state.
     */
    private void toggleIgnoreContact() {
        if (this.prefs.isIgnoredNumber(this.callRecord.getPhoneNumber())) {
            this.prefs.removeIgnoredContact(this.callRecord.getPhoneNumber());
            this.mTextIgnoreContact.setText(this.getString(R.string.exclude_contact));
            this.mIconIgnoreContact.setImageResource(R.drawable.ic_call_contact_record_false);
        } else {
            this.prefs.addIgnoredContact(new Contact(this.callRecord.getPhoneNumber(), this.callRecord.getContactName()));
            this.mTextIgnoreContact.setText(this.getString(R.string.include_contact));
            this.mIconIgnoreContact.setImageResource(R.drawable.ic_call_contact_record_true);
        }

    }

    /**
     * Only the Yes button saves. Cancel, back or a tap outside just close the dialog and leave the
     * record unsaved.
     */
    private void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.save_recorded_call_confirm)).setTitle(R.string.confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CallDetailsActivity.this.saveRecording();
            }
        }).setNegativeButton(R.string.cancel, null).setCancelable(true);
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * updateCall writes the row with the current time as its timestamp, and success means at least
     * one row changed. On failure only a toast is shown and callRecord is untouched. On success
     * the record is marked saved and may be moved. It is then posted in a RecordListHolder, which
     * this screen also receives, so updateViews runs again with the same id.
     */
    private void saveRecording() {
        boolean updated = this.database.updateCall(this.callRecord.getId(), System.currentTimeMillis(), this.callRecord.getDirection(), this.callRecord.getPhoneNumber(), this.callRecord.getDuration(), this.callRecord.getFilePath(), this.callRecord.getFileName(), this.callRecord.getNote()) > 0;
        if (!updated) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.failed_to_saved), Toast.LENGTH_LONG).show();
        } else {
            this.callRecord.setSaved(1);
            // With show-in-gallery on, the file is moved into a per-day folder. If the move fails the
            // old path is kept and no media scan is run; only a new path is scanned.
            if (this.prefs.isShowInGallery()) {
                String newPath = this.moveToDateFolder();
                if (newPath == null) {
                    newPath = this.callRecord.getFilePath();
                } else {
                    CallRecorderUtils.scanMediaFile(this, newPath);
                    // updatePath is keyed on the old path, which callRecord still holds at this
                    // point. It must therefore run before setFilePath replaces that path.
                    this.database.updatePath(this.callRecord.getFilePath(), newPath);
                }

                this.callRecord.setFilePath(newPath);
            }

            EventBus.getDefault().post(new RecordListHolder(Arrays.asList(this.callRecord)));
            this.mSaveRecording.setVisibility(View.GONE);
            this.mSaveDivider.setVisibility(View.GONE);
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the new path, or null when the folder cannot be made, the source file is missing, or
     * the move fails. The folder is named from today's date in the "yyyy-MM-dd" pattern under
     * savedDir, not from the call's own timestamp.
     */
    private String moveToDateFolder() {
        // Stays null unless every step succeeds, so saveRecording treats null as keeping the file
        // where it is.
        String result = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dir = sdf.format(new Date());
        // ensureDirectory returns null when the folder cannot be made, and in that case no move is
        // tried.
        File target = CallRecorderUtils.ensureDirectory(this, CallRecorderService.savedDir + File.separator + dir);
        if (target != null) {
            String name = this.callRecord.getFileName();
            // The file keeps its own name and only changes folder.
            String sTarget = target.getPath() + File.separator + name;
            File fileTarget = new File(sTarget);
            File fileSource = new File(this.callRecord.getFilePath());
            if (fileSource.exists()) {
                // moveFile reporting false becomes null, so the caller keeps the old path.
                result = !CallRecorderUtils.moveFile(fileSource, fileTarget) ? null : sTarget;
            }
        }

        return result;
    }

    /**
     * A missing intent sends the user to MainActivity. A URI in the data loads the record. Any
     * other case shows the invalid-data toast and closes the screen.
     */
    private void handleIntent() {
        Intent intent = this.getIntent();
        if (intent == null) {
            this.openMainActivity();
            this.finish();
        } else {
            Uri recordingUri = intent.getData();
            if (recordingUri != null) {
                this.loadCallRecord(recordingUri);
                // The log line runs even when loadCallRecord has just called finish because of a
                // bad URI.
                AppLog.logInfo("RecordingUri:", recordingUri.getPath() + ", " + recordingUri.getAuthority() + ", " + recordingUri.getEncodedAuthority() + ", " + recordingUri.toString());
            } else {
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.invalid_data), Toast.LENGTH_LONG).show();
                this.finish();
            }
        }

    }

    /**
     * Redraws everything from callRecord and starts a fresh photo load each time. Rows hidden here
     * (history when fromHistory is set, and all contact rows when the number is empty) are never
     * made visible again in this method. They stay hidden even if a later event brings in a record
     * that has a number.
     */
    private void updateViews() {
        if (this.iconTask != null) {
            this.iconTask.cancel(true);
            this.iconTask = null;
        }

        this.iconTask = new IconLoadTask();
        this.iconTask.execute();
        if (this.callRecord.isSaved()) {
            this.mSaveRecording.setVisibility(View.GONE);
            this.mSaveDivider.setVisibility(View.GONE);
        } else {
            this.mSaveRecording.setVisibility(View.VISIBLE);
            this.mSaveDivider.setVisibility(View.VISIBLE);
        }

        if (this.getIntent().getBooleanExtra("fromHistory", false)) {
            this.mContactDetailsDivider.setVisibility(View.GONE);
            this.mContactHistory.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(this.callRecord.getPhoneNumber())) {
            this.mCallContact.setVisibility(View.GONE);
            this.mCallContactDivider.setVisibility(View.GONE);
            this.mContactDetails.setVisibility(View.GONE);
            this.mContactDetailsDivider.setVisibility(View.GONE);
            this.mContactHistory.setVisibility(View.GONE);
            this.mContactDetailsDivider.setVisibility(View.GONE);
            this.mIgnoreContact.setVisibility(View.GONE);
            this.mIgnoreContactDivider.setVisibility(View.GONE);
            this.mAutoSave.setVisibility(View.GONE);
            this.mAutoSaveDivider.setVisibility(View.GONE);
        }

        // An empty or missing number is still passed to isIgnoredNumber and isImportantNumber, so
        // their labels are set even while those rows are hidden.
        if (this.prefs.isIgnoredNumber(this.callRecord.getPhoneNumber())) {
            this.mTextIgnoreContact.setText(this.getString(R.string.include_contact));
            this.mIconIgnoreContact.setImageResource(R.drawable.ic_call_contact_record_true);
        } else {
            this.mTextIgnoreContact.setText(this.getString(R.string.exclude_contact));
            this.mIconIgnoreContact.setImageResource(R.drawable.ic_call_contact_record_false);
        }

        if (this.prefs.isImportantNumber(this.callRecord.getPhoneNumber())) {
            this.mIconAutoSave.setImageResource(R.drawable.ic_call_auto_save_true);
            this.mTxtAutoSave.setText(this.getString(R.string.auto_save_false));
        } else {
            this.mIconAutoSave.setImageResource(R.drawable.ic_call_auto_save_false);
            this.mTxtAutoSave.setText(this.getString(R.string.auto_save_true));
        }

        // Direction 0 picks the incoming background and icon; any other value picks the outgoing
        // ones.
        if (this.callRecord.getDirection() == 0) {
            this.mCallIcon.setBackgroundResource(R.drawable.incoming_person_photo_bg);
            this.mDirectionIcon.setImageResource(R.drawable.ic_income);
        } else {
            this.mCallIcon.setBackgroundResource(R.drawable.outcoming_person_photo_bg);
            this.mDirectionIcon.setImageResource(R.drawable.ic_outcome);
        }

        this.updatePersonHeader();
        this.mCallTime.setText(CallRecorderUtils.TimestampFormatter.formatTimestamp(this.callRecord.getDate()));
    }

    /**
     * The round badge shows the first character of the contact name, or of the number if there is
     * no name. For example, an empty name and the number "+4412" give "+". When both are empty,
     * the name view shows the unknown string and the badge takes that string's first character,
     * and the number view is not touched.
     */
    private void updatePersonHeader() {
        String name = this.callRecord.getContactName();
        String number = this.callRecord.getPhoneNumber();
        if (!TextUtils.isEmpty(name)) {
            this.mPersonCharacter.setText(Character.toString(name.charAt(0)));
        } else if (!TextUtils.isEmpty(number)) {
            this.mPersonCharacter.setText(Character.toString(number.charAt(0)));
        }

        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)) {
            this.mPersonName.setText(this.getString(R.string.unknown));
            this.mPersonCharacter.setText(Character.toString(this.mPersonName.getText().toString().charAt(0)));
        } else {
            this.mPersonName.setText(name);
            this.mTextPhoneNumber.setText(number);
        }

    }

    /**
     * The dialog opens with the current note. Nothing is written when the submitted note equals
     * the stored one, and getNote must not be null here, because equals is called on it. Unlike
     * saveRecording, updateCallInfo keeps the stored date. The local note changes only after the
     * database reports a changed row. The RecordHolder post then reaches onUpdateRecordingEvent
     * here as well.
     */
    private void showEditNote() {
        final AddNoteDialog dialog = new AddNoteDialog(this, this.callRecord.getNote(), new AddNoteDialog.OnNoteSubmitListener() {
            @Override
            public void onNoteSubmitted(String note) {
                if (!CallDetailsActivity.this.callRecord.getNote().equals(note)) {
                    boolean updated = CallDetailsActivity.this.database.updateCallInfo(CallDetailsActivity.this.callRecord.getId(), CallDetailsActivity.this.callRecord.getDate(), CallDetailsActivity.this.callRecord.getDirection(), CallDetailsActivity.this.callRecord.getPhoneNumber(), CallDetailsActivity.this.callRecord.getDuration(), CallDetailsActivity.this.callRecord.getFilePath(), CallDetailsActivity.this.callRecord.getFileName(), note) > 0;
                    if (updated) {
                        CallDetailsActivity.this.callRecord.setNote(note);
                        Toast.makeText(CallDetailsActivity.this.getApplicationContext(), CallDetailsActivity.this.getString(R.string.saved), Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post(new RecordHolder(CallDetailsActivity.this.callRecord));
                    }
                }

            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Does nothing when no share intent is built or no installed app can handle it.
     */
    private void shareRecording() {
        Intent shareIntent = CallRecorderUtils.createSingleFileShareIntent(this.callRecord, this);
        if (shareIntent != null && shareIntent.resolveActivity(this.getPackageManager()) != null) {
            this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share_with)));
        }

    }

    /**
     * Opens the dialer with the number filled in, not a direct call. When no app handles
     * ACTION_DIAL, it falls back to opening the contact with request code 200, which
     * onActivityResult handles.
     */
    private void callContact() {
        if (TextUtils.isEmpty(this.callRecord.getPhoneNumber())) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_number), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + this.callRecord.getPhoneNumber()));
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivity(intent);
            } else {
                CallRecorderUtils.openContact(this, 200, this.callRecord.getPhoneNumber(), this.callRecord.getContactName());
            }
        }

    }

    /**
     * On Yes, the database row is deleted first. The media entry, the file, the media scan and the
     * CallListHolder post follow only when at least one row was removed. The scan runs on the
     * now-deleted path. If the delete count is zero, the dialog just closes and the screen stays
     * open.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.delete_recorded_call_confirm)).setTitle(R.string.confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deleted = CallDetailsActivity.this.database.deleteCall(CallDetailsActivity.this.callRecord.getId()) > 0;
                if (deleted) {
                    CallRecorderUtils.deleteMediaEntry(CallDetailsActivity.this.getContentResolver(), new File(CallDetailsActivity.this.callRecord.getFilePath()));
                    CallRecorderUtils.deleteRecursively(CallDetailsActivity.this.callRecord.getFilePath());
                    CallRecorderUtils.scanMediaFile(CallDetailsActivity.this, CallDetailsActivity.this.callRecord.getFilePath());
                    EventBus.getDefault().post(new CallListHolder(Arrays.asList(CallDetailsActivity.this.callRecord)));
                    Toast.makeText(CallDetailsActivity.this.getApplicationContext(), CallDetailsActivity.this.getString(R.string.deleted), Toast.LENGTH_LONG).show();
                    CallDetailsActivity.this.finish();
                }

            }
        }).setNegativeButton(R.string.cancel, null).setCancelable(true);
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Request code 300 is not one of the codes onActivityResult acts on, so the player's result
     * goes straight to super.
     */
    private void playRecording() {
        String json = (new Gson()).toJson(this.callRecord);
        Intent myIntent = new Intent(this, CallPlayerActivity.class);
        myIntent.putExtra(Intent.EXTRA_TEXT, json);
        this.startActivityForResult(myIntent, 300);
        this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Accepts null and ignores close failures, so both branches of loadCallRecord can call it
     * whether or not the query returned a cursor.
     */
    void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // closing failures are ignored
        }

    }

    /**
     * Opens the system insert-contact form with the number filled in and an empty name. Request
     * code 100 makes onActivityResult check afterwards whether the contact now exists.
     */
    public void addContact(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
        this.startActivityForResult(intent, 100);
    }

    /**
     * Back, up, delete, invalid data and the delete event all close the screen through this
     * override.
     */
    @Override
    public void finish() {
        // return to the main screen when this is the last activity of the task
        if (this.isTaskRoot()) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(i);
        }

        super.finish();
    }

    /**
     * CLEAR_TASK clears the current task before MainActivity starts. Callers follow this with
     * finish, which closes this screen.
     */
    void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(i);
    }

    /**
     * Code 100 comes from the add-contact form and code 200 from the contact or dialer fallback;
     * resultCode is ignored. For 100, the label becomes contact_details if the contact now exists.
     * For 200, it becomes save_contact if the contact is gone. In both cases the name is read
     * again and a RecordHolder is posted, which redraws this screen through
     * onUpdateRecordingEvent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 || requestCode == 200) {
            AppLog.logInfo("onActivityResult::", "" + requestCode);
            if (100 == requestCode && CallRecorderUtils.contactExists(this, this.callRecord.getPhoneNumber())) {
                this.mTextContactDetails.setText(this.getString(R.string.contact_details));
            } else if (200 == requestCode && !CallRecorderUtils.contactExists(this, this.callRecord.getPhoneNumber())) {
                this.mTextContactDetails.setText(this.getString(R.string.save_contact));
            }

            String contactName = CallRecorderUtils.getContactName(this, this.callRecord.getPhoneNumber());
            this.callRecord.setContactName(contactName);
            EventBus.getDefault().post(new RecordHolder(this.callRecord));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Of these ids, this listener is attached only to mPlayRecording and mCallInfo in
        // onCreate.
        switch (v.getId()) {
            case R.id.play_recording:
                this.playRecording();
                break;

            case R.id.share_call:
                this.shareRecording();
                break;

            case R.id.edit_call_note:
                this.showEditNote();
                break;

            case R.id.call_number:
                this.callContact();
                break;

            case R.id.delete_call:
                this.confirmDelete();
                break;

            case R.id.call_info:
                // The call-info row has three cases. With no number it shows a toast. With a
                // number but no matching contact it opens the add form (request 100). Otherwise it
                // opens the existing contact (request 200).
                if (TextUtils.isEmpty(this.callRecord.getPhoneNumber())) {
                    Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_number), Toast.LENGTH_LONG).show();
                } else if (!TextUtils.isEmpty(this.callRecord.getPhoneNumber()) && !CallRecorderUtils.contactExists(this, this.callRecord.getPhoneNumber())) {
                    this.addContact(this.callRecord.getPhoneNumber());
                } else {
                    CallRecorderUtils.openContact(this, 200, this.callRecord.getPhoneNumber(), this.callRecord.getContactName());
                }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_call_details);
        // Views must be bound before any listener is set or any view is touched below.
        ButterKnife.bind(this);
        // launched from recent apps history: go to the main screen instead
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // openMainActivity starts MainActivity; this screen then closes without loading any
            // record.
            this.openMainActivity();
            this.finish();
        } else {
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // prefs and database are set before handleIntent, because the load ends in
            // updateViews, which reads prefs.
            this.prefs = RecorderSettings.getInstance(this);
            this.mPlayRecording.setOnClickListener(this);
            this.mCallInfo.setOnClickListener(this);
            // A long press copies the number to the clipboard and returns true to consume the
            // press. With no record or no number it returns false, so the press is not consumed.
            this.mCallInfo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (CallDetailsActivity.this.callRecord != null && !TextUtils.isEmpty(CallDetailsActivity.this.callRecord.getPhoneNumber())) {
                        ClipboardManager clipboard = (ClipboardManager) CallDetailsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text", CallDetailsActivity.this.callRecord.getPhoneNumber());
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(CallDetailsActivity.this.getApplicationContext(), CallDetailsActivity.this.getString(R.string.number_copied), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            this.mSaveRecording.setOnClickListener(this.clickListener);
            this.mDeleteRecording.setOnClickListener(this.clickListener);
            this.mEditRecordingNote.setOnClickListener(this.clickListener);
            this.mCallContact.setOnClickListener(this.clickListener);
            this.mShareRecording.setOnClickListener(this.clickListener);
            this.mContactDetails.setOnClickListener(this.clickListener);
            this.mIgnoreContact.setOnClickListener(this.clickListener);
            this.mAutoSave.setOnClickListener(this.clickListener);
            this.mContactHistory.setOnClickListener(this.clickListener);
            // The photo view starts hidden behind the direction icon; IconLoadTask swaps them only
            // when it finds a photo.
            this.mUserIcon.setVisibility(View.INVISIBLE);
            this.mCallIcon.setVisibility(View.VISIBLE);
            this.database = new CallRepository(this);
            this.handleIntent();
        }

    }

    /**
     * Closes the screen as soon as any deleted record has the same id as the one shown. Null
     * entries are skipped, and the loop stops at the first match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN
    )
    public void onDeleteRecordingsEvent(CallListHolder event) {
        if (event != null && event.getCalls() != null) {
            List<CallRecord> calls = event.getCalls();

            for (int i = 0; i < calls.size(); ++i) {
                CallRecord temp = calls.get(i);
                if (temp != null) {
                    long id = temp.getId();
                    if (this.callRecord.getId() == id) {
                        this.finish();
                        break;
                    }
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The registration check matters because registration happens only in onResume. A screen
        // finished in onCreate never registers, and unregistering an unregistered subscriber would
        // throw.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Cancelling stops the pending result from drawing into views of a destroyed screen.
        if (this.iconTask != null) {
            this.iconTask.cancel(true);
        }

        this.iconTask = null;
    }

    /**
     * The do-while finds the first non-null entry whose id matches the current record, and returns
     * if there is none. For example, with the list [null, id 7, id 5] and id 5 shown, it skips the
     * null, skips 7, and takes 5. That entry then replaces callRecord and the screen is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN
    )
    public void onNewSavedRecordingsEvent(RecordListHolder event) {
        if (event != null && event.getCalls() != null) {
            List<CallRecord> calls = event.getCalls();
            Iterator<CallRecord> iterator = calls.iterator();

            CallRecord temp;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                temp = iterator.next();
            } while (temp == null || temp.getId() != this.callRecord.getId());

            this.callRecord = temp;
            this.updateViews();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // The toolbar's up arrow closes the screen through the overridden finish.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The isRegistered check keeps repeated resumes from registering twice. The contact label is
     * checked again on every resume, so it follows contact changes made while the screen was in
     * the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (this.callRecord != null) {
            if (CallRecorderUtils.contactExists(this, this.callRecord.getPhoneNumber())) {
                this.mTextContactDetails.setText(this.getString(R.string.contact_details));
            } else {
                this.mTextContactDetails.setText(this.getString(R.string.save_contact));
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Takes the event's record whatever its id, so any RecordHolder that is posted replaces what
     * this screen shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN
    )
    public void onUpdateRecordingEvent(RecordHolder event) {
        if (event != null && event.getCall() != null) {
            this.callRecord = event.getCall();
            this.updateViews();
        }

    }

    /**
     * loadIcon runs on a background thread and reads callRecord when it runs, not when the task is
     * created. Any Throwable from the photo lookup becomes a null bitmap. showIcon runs on the
     * main thread and shows the photo view only when a bitmap came back. It does nothing while the
     * screen is finishing.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private IconLoadTask() {
        }

        protected Bitmap loadIcon(Void... params) {
            Bitmap bmp = null;

            try {
                bmp = CallRecorderUtils.getContactPhoto(CallDetailsActivity.this, CallDetailsActivity.this.callRecord.getPhoneNumber(), CallDetailsActivity.this.callRecord.getContactName());
                return bmp;
            } catch (Throwable ignored) {
                return bmp;
            }
        }

        protected void showIcon(Bitmap bitmap) {
            if (!CallDetailsActivity.this.isFinishing()) {
                if (bitmap != null) {
                    CallDetailsActivity.this.mUserIcon.setVisibility(View.VISIBLE);
                    CallDetailsActivity.this.mCallIcon.setVisibility(View.INVISIBLE);
                    CallDetailsActivity.this.mUserIcon.setImageBitmap(bitmap);
                } else {
                    CallDetailsActivity.this.mCallIcon.setVisibility(View.VISIBLE);
                    CallDetailsActivity.this.mUserIcon.setVisibility(View.INVISIBLE);
                }
            }

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return this.loadIcon(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            this.showIcon(result);
        }
    }
}
