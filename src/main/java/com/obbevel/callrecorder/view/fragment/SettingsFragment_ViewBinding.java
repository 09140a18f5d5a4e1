/*
 * Connects each settings row, switch and summary text to a field of SettingsFragment by view id,
 * all inside the constructor. unbind sets the same fields back to null. The binding holds the
 * fragment so unbind can reach it, and unbind may run only once. Every listed id must be in the
 * layout with the expected view type, or the constructor throws before the fragment gets its
 * fields.
 */
package com.obbevel.callrecorder.view.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;

/**
 * Fills the settings fragment's view fields from the inflated layout and clears them again in
 * unbind.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
	/**
	 * Holds the fragment until unbind. A null value afterwards marks the binding as already
	 * cleared.
	 */
	private SettingsFragment target;

	/**
	 * source is the root of the inflated settings layout, and every lookup searches beneath it.
	 */
	public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
		this.target = target;

		// findRequiredViewAsType throws an IllegalStateException that names the field when the id
		// is missing or the view has the wrong type. The quoted text is used only in that message.
		target.mEnableRecordingSwitch = Utils.findRequiredViewAsType(source, R.id.enable_recording_switch, "field 'mEnableRecordingSwitch'", SwitchCompat.class);
		// Inbox size binds only its summary and its row container; no title field is bound for it.
		target.mInboxSizeSummary = Utils.findRequiredViewAsType(source, R.id.inbox_size_summary, "field 'mInboxSizeSummary'", TextView.class);
		target.mInboxSizeSettings = Utils.findRequiredViewAsType(source, R.id.inbox_size_settings, "field 'mInboxSizeSettings'", LinearLayout.class);
		// The recording switch and its row are bound separately, so the row and the switch are
		// distinct views that code must keep in step.
		target.mEnableRecordingSettings = Utils.findRequiredViewAsType(source, R.id.enable_recording_settings, "field 'mEnableRecordingSettings'", LinearLayout.class);
		// The contacts-to-ignore row binds its title as well as its summary, so the fragment can
		// change both texts.
		target.mContactsToIgnoreSummary = Utils.findRequiredViewAsType(source, R.id.contacts_ignore_summary, "field 'mContactsToIgnoreSummary'", TextView.class);
		target.mContactsToIgnoreTitle = Utils.findRequiredViewAsType(source, R.id.contacts_ignore_title, "field 'mContactsToIgnoreTitle'", TextView.class);
		target.mContactsToIgnoreSettings = Utils.findRequiredViewAsType(source, R.id.contacts_ignore_settings, "field 'mContactsToIgnoreSettings'", LinearLayout.class);
		// The external-player switch ids begin with "export", while the fields say ExternalPlayer.
		// Renaming either side means changing this line to match.
		target.mExternalPlayerSwitch = Utils.findRequiredViewAsType(source, R.id.export_external_player_switch, "field 'mExternalPlayerSwitch'", SwitchCompat.class);
		target.mPrefExternalPlayerSettings = Utils.findRequiredViewAsType(source, R.id.export_external_player_settings, "field 'mPrefExternalPlayerSettings'", LinearLayout.class);
		// Share, rate and lock bind only their row containers, so none of their text is reachable
		// through this binding.
		target.mPrefShareAppSettings = Utils.findRequiredViewAsType(source, R.id.share_app_settings, "field 'mPrefShareAppSettings'", LinearLayout.class);
		target.mPrefRateAppSettings = Utils.findRequiredViewAsType(source, R.id.rate_app_settings, "field 'mPrefRateAppSettings'", LinearLayout.class);
		target.mPrefLockAppSettings = Utils.findRequiredViewAsType(source, R.id.lock_app_settings, "field 'mPrefLockAppSettings'", LinearLayout.class);
		// Gallery and notification each bind a switch and a row container. For notification the
		// container is bound before the switch, which does not matter, because each lookup is
		// independent.
		target.mShowInGallerySwitch = Utils.findRequiredViewAsType(source, R.id.show_in_gallery_switch, "field 'mShowInGallerySwitch'", SwitchCompat.class);
		target.mPrefShowInGallerySettings = Utils.findRequiredViewAsType(source, R.id.show_in_gallery_settings, "field 'mPrefShowInGallerySettings'", LinearLayout.class);
		target.mPrefNotificationSettings = Utils.findRequiredViewAsType(source, R.id.show_notif_settings, "field 'mPrefNotificationSettings'", LinearLayout.class);
		target.mShowNotificationSwitch = Utils.findRequiredViewAsType(source, R.id.show_notif_switch, "field 'mShowNotificationSwitch'", SwitchCompat.class);
		// The version summary is the only text bound for its row.
		target.mPrefAppVersionSummary = Utils.findRequiredViewAsType(source, R.id.app_version_summary, "field 'mPrefAppVersionSummary'", TextView.class);
		// Audio source, format and loudness each bind a summary and a container, and loudness also
		// binds its title.
		target.mAudioSourceSummary = Utils.findRequiredViewAsType(source, R.id.audio_source_summary, "field 'mAudioSourceSummary'", TextView.class);
		target.mAudioSourceSettings = Utils.findRequiredViewAsType(source, R.id.audio_source_settings, "field 'mAudioSourceSettings'", LinearLayout.class);
		target.mAudioFormatSettings = Utils.findRequiredViewAsType(source, R.id.format_settings, "field 'mAudioFormatSettings'", LinearLayout.class);
		target.mAudioFormatSummary = Utils.findRequiredViewAsType(source, R.id.format_summary, "field 'mAudioFormatSummary'", TextView.class);
		target.mAudioLoudnessTitle = Utils.findRequiredViewAsType(source, R.id.loudness_title, "field 'mAudioLoudnessTitle'", TextView.class);
		target.mAudioLoudnessSettings = Utils.findRequiredViewAsType(source, R.id.loudness_settings, "field 'mAudioLoudnessSettings'", LinearLayout.class);
		target.mAudioLoudnessSummary = Utils.findRequiredViewAsType(source, R.id.loudness_summary, "field 'mAudioLoudnessSummary'", TextView.class);
		// The recording-mode summary and container are bound here, and the mode's title follows
		// further down; the order of lookups has no effect.
		target.mPrefRecordingModeSummary = Utils.findRequiredViewAsType(source, R.id.recording_mode_summary, "field 'mPrefRecordingModeSummary'", TextView.class);
		target.mPrefRecordingMode = Utils.findRequiredViewAsType(source, R.id.recording_mode_settings, "field 'mPrefRecordingMode'", LinearLayout.class);
		// The outgoing and incoming delay rows each bind a title, a container and a summary, in
		// the same pattern as loudness.
		target.mOutgoingDelayTitle = Utils.findRequiredViewAsType(source, R.id.delay_outgoing_title, "field 'mOutgoingDelayTitle'", TextView.class);
		target.mOutgoingDelaySettings = Utils.findRequiredViewAsType(source, R.id.delay_outgoing_settings, "field 'mOutgoingDelaySettings'", LinearLayout.class);
		target.mOutgoingDelaySummary = Utils.findRequiredViewAsType(source, R.id.delay_outgoing_summary, "field 'mOutgoingDelaySummary'", TextView.class);
		target.mIncomingDelayTitle = Utils.findRequiredViewAsType(source, R.id.delay_incoming_title, "field 'mIncomingDelayTitle'", TextView.class);
		target.mIncomingDelaySettings = Utils.findRequiredViewAsType(source, R.id.delay_incoming_settings, "field 'mIncomingDelaySettings'", LinearLayout.class);
		target.mIncomingDelaySummary = Utils.findRequiredViewAsType(source, R.id.delay_incoming_summary, "field 'mIncomingDelaySummary'", TextView.class);
		target.mRecordingModeTitle = Utils.findRequiredViewAsType(source, R.id.recording_mode_title, "field 'mRecordingModeTitle'", TextView.class);
		// The ignored-list switch and its row are bound last. The constructor only returns once
		// all thirty-five lookups have succeeded.
		target.mEnableIgnoredListSwitch = Utils.findRequiredViewAsType(source, R.id.enable_ignored_list_switch, "field 'mEnableIgnoredListSwitch'", SwitchCompat.class);
		target.mEnableIgnoredListSettings = Utils.findRequiredViewAsType(source, R.id.enable_ignored_list_settings, "field 'mEnableIgnoredListSettings'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		// A local copy lets the shared field be cleared before the view fields are reset.
		SettingsFragment target = this.target;
		// A second unbind throws instead of silently doing nothing.
		if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
		this.target = null;

		// After this, code that touches any of these fields gets null, so the fragment no longer
		// holds views from the released layout.
		target.mEnableRecordingSwitch = null;
		target.mInboxSizeSummary = null;
		target.mInboxSizeSettings = null;
		target.mEnableRecordingSettings = null;
		target.mContactsToIgnoreSummary = null;
		target.mContactsToIgnoreTitle = null;
		target.mContactsToIgnoreSettings = null;
		target.mExternalPlayerSwitch = null;
		target.mPrefExternalPlayerSettings = null;
		target.mPrefShareAppSettings = null;
		target.mPrefRateAppSettings = null;
		target.mPrefLockAppSettings = null;
		target.mShowInGallerySwitch = null;
		target.mPrefShowInGallerySettings = null;
		target.mPrefNotificationSettings = null;
		target.mShowNotificationSwitch = null;
		target.mPrefAppVersionSummary = null;
		target.mAudioSourceSummary = null;
		target.mAudioSourceSettings = null;
		target.mAudioFormatSettings = null;
		target.mAudioFormatSummary = null;
		target.mAudioLoudnessTitle = null;
		target.mAudioLoudnessSettings = null;
		target.mAudioLoudnessSummary = null;
		target.mPrefRecordingModeSummary = null;
		target.mPrefRecordingMode = null;
		target.mOutgoingDelayTitle = null;
		target.mOutgoingDelaySettings = null;
		target.mOutgoingDelaySummary = null;
		target.mIncomingDelayTitle = null;
		target.mIncomingDelaySettings = null;
		target.mIncomingDelaySummary = null;
		target.mRecordingModeTitle = null;
		target.mEnableIgnoredListSwitch = null;
		// Every field assigned in the constructor is reset here. A field added there must also be
		// added here, or the fragment keeps that view after unbind.
		target.mEnableIgnoredListSettings = null;
	}
}
