/*
 * Fills the view fields of a CallPlayerActivity from a layout and later clears them. The
 * constructor looks up each id under the source view and stores the result in the matching
 * activity field. If a view is absent or has the wrong type, construction fails at once. unbind
 * sets the same fields back to null. The only shared state is the target reference: the
 * constructor sets it and the first unbind clears it, so each instance supports one bind and at
 * most one unbind.
 */
package com.obbevel.callrecorder.view.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.widget.CircleImageView;
import com.obbevel.callrecorder.view.widget.MySeekBar;
import com.google.android.gms.ads.NativeExpressAdView;

public class CallPlayerActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields this object fills; it stays non-null from construction until unbind.
   */
  private CallPlayerActivity target;

  /**
   * Every lookup searches under source. The string argument only names the field in the error
   * raised when a view is missing or cannot be cast. A layout lacking any of these ids therefore
   * makes construction throw rather than leave a null field behind.
   */
  public CallPlayerActivity_ViewBinding(CallPlayerActivity target, View source) {
    this.target = target;

    target.mCallInfo = Utils.findRequiredViewAsType(source, R.id.call_info, "field 'mCallInfo'", LinearLayout.class);
    target.mCallIcon = Utils.findRequiredViewAsType(source, R.id.call_icon, "field 'mCallIcon'", FrameLayout.class);
    target.mPersonCharacter = Utils.findRequiredViewAsType(source, R.id.person_character, "field 'mPersonCharacter'", TextView.class);
    target.mPersonName = Utils.findRequiredViewAsType(source, R.id.person_name, "field 'mPersonName'", TextView.class);
    target.mPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'mPhoneNumber'", TextView.class);
    target.mDirectionIcon = Utils.findRequiredViewAsType(source, R.id.direction_icon, "field 'mDirectionIcon'", ImageView.class);
    target.mCallTime = Utils.findRequiredViewAsType(source, R.id.call_time, "field 'mCallTime'", TextView.class);
    target.mDeleteCall = Utils.findRequiredViewAsType(source, R.id.delete_call, "field 'mDeleteCall'", FrameLayout.class);
    target.mCallNumber = Utils.findRequiredViewAsType(source, R.id.call_number, "field 'mCallNumber'", FrameLayout.class);
    target.mEditCallNote = Utils.findRequiredViewAsType(source, R.id.edit_call_note, "field 'mEditCallNote'", FrameLayout.class);
    target.mSaveCall = Utils.findRequiredViewAsType(source, R.id.save_call, "field 'mSaveCall'", FrameLayout.class);
    // The divider is fetched without a type check, so any View found under this id is accepted.
    target.mSaveCallDivider = Utils.findRequiredView(source, R.id.save_divider, "field 'mSaveCallDivider'");
    target.mElapsedTime = Utils.findRequiredViewAsType(source, R.id.elapsed_time, "field 'mElapsedTime'", TextView.class);
    target.mPlayBtn = Utils.findRequiredViewAsType(source, R.id.play_btn, "field 'mPlayBtn'", FrameLayout.class);
    target.mPlayIcon = Utils.findRequiredViewAsType(source, R.id.play_icon, "field 'mPlayIcon'", ImageView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.play_seek, "field 'mSeekBar'", MySeekBar.class);
    // The ad view is required like every other field, so a layout without this id fails
    // construction here.
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", NativeExpressAdView.class);
    target.mUserPlaceHolder = Utils.findRequiredViewAsType(source, R.id.user_place_holder, "field 'mUserPlaceHolder'", ImageView.class);
    target.mUserIcon = Utils.findRequiredViewAsType(source, R.id.user_icon, "field 'mUserIcon'", CircleImageView.class);
    target.mMainCallDataContainer = Utils.findRequiredViewAsType(source, R.id.data_container, "field 'mMainCallDataContainer'", LinearLayout.class);
    target.mContactInfoContainer = Utils.findRequiredViewAsType(source, R.id.contact_info_container, "field 'mContactInfoContainer'", LinearLayout.class);
    target.mNativeContainer = Utils.findRequiredViewAsType(source, R.id.native_container, "field 'mNativeContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CallPlayerActivity target = this.target;
    // A second call throws because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields marks this binding as spent, even for the rest of
    // this call.
    this.target = null;

    // Nulling every field removes the activity's references to the views. After this the fields
    // must not be used until the activity is bound again.
    target.mCallInfo = null;
    target.mCallIcon = null;
    target.mPersonCharacter = null;
    target.mPersonName = null;
    target.mPhoneNumber = null;
    target.mDirectionIcon = null;
    target.mCallTime = null;
    target.mDeleteCall = null;
    target.mCallNumber = null;
    target.mEditCallNote = null;
    target.mSaveCall = null;
    target.mSaveCallDivider = null;
    target.mElapsedTime = null;
    target.mPlayBtn = null;
    target.mPlayIcon = null;
    target.mSeekBar = null;
    target.mAdView = null;
    target.mUserPlaceHolder = null;
    target.mUserIcon = null;
    target.mMainCallDataContainer = null;
    target.mContactInfoContainer = null;
    target.mNativeContainer = null;
  }
}
