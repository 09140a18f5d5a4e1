/*
 * Connects the call-details screen's layout to the activity's view fields through Butter Knife.
 * The constructor runs once, looks up each layout id inside the given root view and stores the
 * result in a matching field of the activity. After that, the activity reads those fields
 * directly. unbind drops this object's link to the activity; the activity's view fields are left
 * as they are.
 */
package com.obbevel.callrecorder.view.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.widget.CircleImageView;

public class CallDetailsActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity whose fields the constructor fills; unbind sets it back to null.
     */
    private CallDetailsActivity target;

    /**
     * source must be a view tree that holds every id listed below. If a lookup fails, the
     * constructor throws at that point, and the fields already assigned above it stay set on the
     * activity.
     */
    public CallDetailsActivity_ViewBinding(CallDetailsActivity target, View source) {
        this.target = target;
        // findRequiredViewAsType searches source for the id and casts the view it finds to the
        // given class. It throws if the view is missing or has a different type, and the quoted
        // string names the field in that error message.
        target.mCallInfo = Utils.findRequiredViewAsType(source, R.id.call_info, "field 'mCallInfo'", LinearLayout.class);
        target.mCallIcon = Utils.findRequiredViewAsType(source, R.id.call_icon, "field 'mCallIcon'", FrameLayout.class);
        target.mPersonCharacter = Utils.findRequiredViewAsType(source, R.id.person_character, "field 'mPersonCharacter'", TextView.class);
        target.mPersonName = Utils.findRequiredViewAsType(source, R.id.person_name, "field 'mPersonName'", TextView.class);
        target.mTextPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'mTextPhoneNumber'", TextView.class);
        target.mDirectionIcon = Utils.findRequiredViewAsType(source, R.id.direction_icon, "field 'mDirectionIcon'", ImageView.class);
        target.mCallTime = Utils.findRequiredViewAsType(source, R.id.call_time, "field 'mCallTime'", TextView.class);
        // The layout must declare user_icon as this project's CircleImageView, or the cast check
        // fails.
        target.mUserIcon = Utils.findRequiredViewAsType(source, R.id.user_icon, "field 'mUserIcon'", CircleImageView.class);
        target.mPlayRecording = Utils.findRequiredViewAsType(source, R.id.play_recording, "field 'mPlayRecording'", LinearLayout.class);
        target.mSaveRecording = Utils.findRequiredViewAsType(source, R.id.save_recording, "field 'mSaveRecording'", LinearLayout.class);
        // findRequiredView does no cast, so the divider fields accept any kind of View in the
        // layout, with only the missing-id check applied.
        target.mSaveDivider = Utils.findRequiredView(source, R.id.save_divider, "field 'mSaveDivider'");
        target.mDeleteRecording = Utils.findRequiredViewAsType(source, R.id.delete_recording, "field 'mDeleteRecording'", LinearLayout.class);
        target.mDeleteRecordingDivider = Utils.findRequiredView(source, R.id.delete_recording_divider, "field 'mDeleteRecordingDivider'");
        target.mEditRecordingNote = Utils.findRequiredViewAsType(source, R.id.edit_note, "field 'mEditRecordingNote'", LinearLayout.class);
        target.mEditRecordingNoteDivider = Utils.findRequiredView(source, R.id.edit_note_divider, "field 'mEditRecordingNoteDivider'");
        target.mCallContact = Utils.findRequiredViewAsType(source, R.id.call_contact, "field 'mCallContact'", LinearLayout.class);
        target.mCallContactDivider = Utils.findRequiredView(source, R.id.call_contact_divider, "field 'mCallContactDivider'");
        target.mShareRecording = Utils.findRequiredViewAsType(source, R.id.share_call, "field 'mShareRecording'", LinearLayout.class);
        target.mShareRecordingDivider = Utils.findRequiredView(source, R.id.share_call_divider, "field 'mShareRecordingDivider'");
        target.mContactDetails = Utils.findRequiredViewAsType(source, R.id.contact_details, "field 'mContactDetails'", LinearLayout.class);
        target.mContactDetailsDivider = Utils.findRequiredView(source, R.id.contact_details_divider, "field 'mContactDetailsDivider'");
        target.mTextContactDetails = Utils.findRequiredViewAsType(source, R.id.contact_details_tv, "field 'mTextContactDetails'", TextView.class);
        target.mContactHistory = Utils.findRequiredViewAsType(source, R.id.contact_history, "field 'mContactHistory'", LinearLayout.class);
        target.mContactHistoryDivider = Utils.findRequiredView(source, R.id.contact_history_divider, "field 'mContactHistoryDivider'");
        target.mIgnoreContact = Utils.findRequiredViewAsType(source, R.id.ignore_contact, "field 'mIgnoreContact'", LinearLayout.class);
        target.mIgnoreContactDivider = Utils.findRequiredView(source, R.id.ignore_contact_divider, "field 'mIgnoreContactDivider'");
        // The layout ids here (tv_exclude_contact and icon_exclude_contact) differ from the field
        // names. Renaming either the id or the field means editing this line, and the error string
        // uses the field name.
        target.mTextIgnoreContact = Utils.findRequiredViewAsType(source, R.id.tv_exclude_contact, "field 'mTextIgnoreContact'", TextView.class);
        target.mIconIgnoreContact = Utils.findRequiredViewAsType(source, R.id.icon_exclude_contact, "field 'mIconIgnoreContact'", ImageView.class);
        target.mAutoSave = Utils.findRequiredViewAsType(source, R.id.auto_save, "field 'mAutoSave'", LinearLayout.class);
        target.mIconAutoSave = Utils.findRequiredViewAsType(source, R.id.icon_auto_save, "field 'mIconAutoSave'", ImageView.class);
        target.mTxtAutoSave = Utils.findRequiredViewAsType(source, R.id.txt_auto_save, "field 'mTxtAutoSave'", TextView.class);
        target.mAutoSaveDivider = Utils.findRequiredView(source, R.id.auto_save_divider, "field 'mAutoSaveDivider'");
    }

    /**
     * Only this object's own reference is cleared. Calling unbind again just sets null once more,
     * and the activity keeps every view it was given.
     */
    @Override
    public void unbind() {
        // Releases the reference to the bound activity
        this.target = null;
    }
}
