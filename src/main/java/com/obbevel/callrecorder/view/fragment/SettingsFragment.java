/*
 * Builds the settings screen of the call recorder. Each row reads its current value from the
 * shared RecorderSettings instance, and clicking the row either flips that value, opens a picker
 * or seekbar dialog, or launches another screen. Every change is written to prefs first, and the
 * matching refresh or update method then re-reads prefs to redraw the row, so the views always
 * show what was stored. Shrinking the inbox size goes through a confirmation and trimInbox, which
 * deletes the excess unsaved records through CallRepository. The only dialog tracked is the one in
 * currentDialog, which onDestroy dismisses.
 */
package com.obbevel.callrecorder.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.EmptyHolder;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.ContactsIgnoreActivity;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts the settings layout. The views are bound by ButterKnife in onCreateView, and prefs and
 * repository are assigned there too, so none of the listeners or refresh methods below may run
 * before that point.
 */
public class SettingsFragment extends Fragment {

    /**
     * Source and sink for every setting on this screen. It stays null until
     * initPreferencesAndListeners runs.
     */
    RecorderSettings prefs;
    /**
     * Used only to count and query unsaved records and delete them when the inbox limit is
     * lowered.
     */
    CallRepository repository;
    /**
     * Holds the most recently created dialog so it can be dismissed when another seekbar dialog
     * opens or when the fragment is destroyed. Each dialog builder below overwrites it.
     */
    private AlertDialog currentDialog;
    @BindView(R.id.enable_recording_switch)
    SwitchCompat mEnableRecordingSwitch;
    @BindView(R.id.inbox_size_summary)
    TextView mInboxSizeSummary;
    @BindView(R.id.inbox_size_settings)
    LinearLayout mInboxSizeSettings;
    @BindView(R.id.enable_recording_settings)
    LinearLayout mEnableRecordingSettings;
    @BindView(R.id.contacts_ignore_summary)
    TextView mContactsToIgnoreSummary;
    @BindView(R.id.contacts_ignore_title)
    TextView mContactsToIgnoreTitle;
    @BindView(R.id.contacts_ignore_settings)
    LinearLayout mContactsToIgnoreSettings;
    @BindView(R.id.export_external_player_switch)
    SwitchCompat mExternalPlayerSwitch;
    @BindView(R.id.export_external_player_settings)
    LinearLayout mPrefExternalPlayerSettings;
    @BindView(R.id.share_app_settings)
    LinearLayout mPrefShareAppSettings;
    @BindView(R.id.rate_app_settings)
    LinearLayout mPrefRateAppSettings;
    @BindView(R.id.lock_app_settings)
    LinearLayout mPrefLockAppSettings;
    @BindView(R.id.show_in_gallery_switch)
    SwitchCompat mShowInGallerySwitch;
    @BindView(R.id.show_in_gallery_settings)
    LinearLayout mPrefShowInGallerySettings;
    @BindView(R.id.show_notif_settings)
    LinearLayout mPrefNotificationSettings;
    @BindView(R.id.show_notif_switch)
    SwitchCompat mShowNotificationSwitch;
    @BindView(R.id.app_version_summary)
    TextView mPrefAppVersionSummary;
    @BindView(R.id.audio_source_summary)
    TextView mAudioSourceSummary;
    @BindView(R.id.audio_source_settings)
    LinearLayout mAudioSourceSettings;
    @BindView(R.id.format_settings)
    LinearLayout mAudioFormatSettings;
    @BindView(R.id.format_summary)
    TextView mAudioFormatSummary;
    @BindView(R.id.loudness_title)
    TextView mAudioLoudnessTitle;
    @BindView(R.id.loudness_settings)
    LinearLayout mAudioLoudnessSettings;
    @BindView(R.id.loudness_summary)
    TextView mAudioLoudnessSummary;
    @BindView(R.id.recording_mode_summary)
    TextView mPrefRecordingModeSummary;
    @BindView(R.id.recording_mode_settings)
    LinearLayout mPrefRecordingMode;
    @BindView(R.id.delay_outgoing_title)
    TextView mOutgoingDelayTitle;
    @BindView(R.id.delay_outgoing_settings)
    LinearLayout mOutgoingDelaySettings;
    @BindView(R.id.delay_outgoing_summary)
    TextView mOutgoingDelaySummary;
    @BindView(R.id.delay_incoming_title)
    TextView mIncomingDelayTitle;
    @BindView(R.id.delay_incoming_settings)
    LinearLayout mIncomingDelaySettings;
    @BindView(R.id.delay_incoming_summary)
    TextView mIncomingDelaySummary;
    @BindView(R.id.recording_mode_title)
    TextView mRecordingModeTitle;
    @BindView(R.id.enable_ignored_list_switch)
    SwitchCompat mEnableIgnoredListSwitch;
    @BindView(R.id.enable_ignored_list_settings)
    LinearLayout mEnableIgnoredListSettings;
    /**
     * Handles a click on the recording row, not on the switch itself. The switch is then set from
     * the stored value, so it shows what was actually saved.
     */
    private View.OnClickListener recordingToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Computes the value the click would produce. Turning recording off needs the user's
            // confirmation, while turning it on takes effect at once.
            boolean isRecording = prefs.isEnableRecording();
            isRecording = !isRecording;

            // Pressing cancel, or dismissing the dialog, writes nothing, so recording stays
            // enabled and the switch is left unchanged.
            if (!isRecording) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.trun_off_recording_hint))
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.setEnableRecording(false);
                                        refreshRecordingSwitch();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null);

                currentDialog = builder.create();
                // A dialog is shown only while the fragment is attached to its activity. If it is
                // not attached, the dialog is still created and stored in currentDialog, but it is
                // never displayed.
                if (isAdded()) currentDialog.show();
            } else {
                prefs.setEnableRecording(true);
                refreshRecordingSwitch();
            }
        }
    };
    /**
     * Lets the user pick an inbox size from a list whose checked entry is the stored index.
     * Applying a size smaller than the number of unsaved records would leave extra records behind,
     * so that case is routed through a confirmation that deletes the excess.
     */
    private View.OnClickListener inboxSizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_inbox_size_label)
                    .setSingleChoiceItems(R.array.inbox_size_keys,
                            prefs.getInboxSizeIndex(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The chosen index is turned into an item count. For example,
                                    // picking a limit of 100 while 120 unsaved records exist goes
                                    // to confirmInboxSizeChange. Picking 200 in the same case, or
                                    // any size when countUnsaved returns -1, saves the index
                                    // directly.
                                    int itemsCount = prefs.getInboxSizeValue(which);
                                    long currentSize = repository.countUnsaved();

                                    AppLog.logDebug("NUMBERSSS::", itemsCount + ", " + currentSize);
                                    // A result of -1 from countUnsaved is treated as an unknown
                                    // count, so the new size is saved without trimming.
                                    if (currentSize != -1 && itemsCount < currentSize) {
                                        confirmInboxSizeChange(which);
                                    } else {
                                        prefs.setInboxSize(which);
                                        refreshInboxSizeSummary();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel, null);
            currentDialog = builder.create();
            if (isAdded()) currentDialog.show();
        }
    };
    /**
     * Single-choice picker for the audio source. The stored value is used both as the checked
     * position and as an index into R.array.audio_sources, so it must stay within that array's
     * bounds.
     */
    private View.OnClickListener audioSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_audio_source_label)
                    .setSingleChoiceItems(R.array.audio_sources,
                            prefs.getAudioSource(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The selected position is stored as is, and the summary is
                                    // then rebuilt from the same array.
                                    prefs.setAudioSource(which);
                                    updateAudioSourceSummary();
                                }
                            })
                    .setNegativeButton(R.string.cancel, null);
            currentDialog = builder.create();
            if (isAdded()) currentDialog.show();
        }
    };
    /**
     * Single-choice picker for the audio format. Saving a new format also re-runs the loudness
     * enable check in updateAudioFormatSummary.
     */
    private View.OnClickListener audioFormatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_audio_format_label)
                    .setSingleChoiceItems(R.array.audio_formats,
                            prefs.getAudioFormat(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    prefs.setAudioFormat(which);
                                    updateAudioFormatSummary();
                                }
                            })
                    .setNegativeButton(R.string.cancel, null);
            currentDialog = builder.create();
            if (isAdded()) currentDialog.show();
        }
    };
    /**
     * Single-choice picker for the recording mode. Like the other pickers, it stores the list
     * position, which updateRecordingModeSummary reads back as an array index.
     */
    private View.OnClickListener recordingModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.recording_mode)
                    .setSingleChoiceItems(R.array.recording_mode,
                            prefs.getRecordingMode(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    prefs.setRecordingMode(which);
                                    updateRecordingModeSummary();
                                }
                            })
                    .setNegativeButton(R.string.cancel, null);
            currentDialog = builder.create();
            if (isAdded()) currentDialog.show();
        }
    };
    /**
     * Opens the loudness seekbar dialog. Once updateAudioFormatSummary disables this row for some
     * formats, the row no longer responds to clicks.
     */
    private View.OnClickListener loudnessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoudnessDialog();
        }
    };

    private View.OnClickListener outgoingDelayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOutgoingDelayDialog();
        }
    };

    private View.OnClickListener incomingDelayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showIncomingDelayDialog();
        }
    };
    /**
     * Opens ContactsIgnoreActivity. Nothing on this screen is refreshed when the user returns from
     * it.
     */
    private View.OnClickListener contactsIgnoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ContactsIgnoreActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Opens the store page of a separate app, identified by a fixed package name.
     */
    private View.OnClickListener lockAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallRecorderUtils.openMarketPage(getActivity(), "com.obbevel.applocker2");
        }
    };
    /**
     * Flips and saves the show-in-gallery flag at once, with no confirmation, then redraws the
     * switch from prefs. The ignored-list and notification rows below follow the same pattern.
     */
    private View.OnClickListener showInGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean showInGallery = prefs.isShowInGallery();
            showInGallery = !showInGallery;
            prefs.setShowInGallery(showInGallery);
            refreshShowInGallerySwitch();
        }
    };

    private View.OnClickListener ignoredListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean showIgnoredList = prefs.isEnableIgnored();
            showIgnoredList = !showIgnoredList;
            prefs.setEnableIgnored(showIgnoredList);
            refreshIgnoredListSwitch();
        }
    };

    private View.OnClickListener notificationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean showNotif = prefs.isShowNotification();
            showNotif = !showNotif;
            prefs.setShowNotification(showNotif);
            refreshNotificationSwitch();
        }
    };
    /**
     * Opens the store page for this app's own package name.
     */
    private View.OnClickListener rateAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallRecorderUtils.openMarketPage(getActivity(), getActivity().getPackageName());
        }
    };
    /**
     * Builds a share subject from the app name and a body containing a store link for this
     * package. CallRecorderUtils.shareText then receives both.
     */
    private View.OnClickListener shareAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message_subject = getString(R.string.share_app_msg_subject,
                    getString(R.string.app_name));
            String message_body = getString(R.string.share_app_msg_body,
                    "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            CallRecorderUtils.shareText(getActivity(), message_subject, message_body);
        }
    };

    /**
     * The confirmation here runs the opposite way from recording: enabling the external player
     * needs confirmation, while disabling it takes effect immediately.
     */
    private View.OnClickListener externalPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean useExternal = prefs.isUseExternalPlayer();
            useExternal = !useExternal;

            // On cancel nothing is stored, so the switch stays off.
            if (useExternal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.use_external_player_hint))
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.setUseExternalPlayer(true);
                                        refreshExternalPlayerSwitch();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null);

                currentDialog = builder.create();
                if (isAdded()) currentDialog.show();
            } else {
                prefs.setUseExternalPlayer(false);
                refreshExternalPlayerSwitch();
            }
        }
    };

    /**
     * Shows the label at the stored audio-source index. An index outside R.array.audio_sources
     * throws ArrayIndexOutOfBoundsException.
     */
    private void updateAudioSourceSummary() {
        String[] sourceEntries = getResources().getStringArray(R.array.audio_sources);
        int source = prefs.getAudioSource();
        mAudioSourceSummary.setText(sourceEntries[source]);
    }

    /**
     * Shows the label at the stored recording-mode index, using the same indexing rule as the
     * audio source.
     */
    private void updateRecordingModeSummary() {
        String[] recordingModeEntries = getResources().getStringArray(R.array.recording_mode);
        int mode = prefs.getRecordingMode();
        mPrefRecordingModeSummary.setText(recordingModeEntries[mode]);
    }

    /**
     * Shows the format label, then decides whether the loudness row can be used for that format.
     * Because the check compares the displayed text, renaming an entry in R.array.audio_formats
     * changes this behavior.
     */
    private void updateAudioFormatSummary() {
        String[] formatEntries = getResources().getStringArray(R.array.audio_formats);
        int format = prefs.getAudioFormat();
        mAudioFormatSummary.setText(formatEntries[format]);
        // Loudness is disabled for 3gp, aac and m4a on every API level. It is disabled for amr
        // only below Lollipop, so on API 21 and later amr keeps the loudness row enabled. Other
        // formats enable the row.
        if (formatEntries[format].equalsIgnoreCase("3gp") || (!isLollipopOrLater() && formatEntries[format].equalsIgnoreCase("amr")) || formatEntries[format].equalsIgnoreCase("aac") || formatEntries[format].equalsIgnoreCase("m4a")) {
            mAudioLoudnessSettings.setEnabled(false);
            mAudioLoudnessTitle.setTextColor(Color.parseColor("#a39d9d"));
            // INVISIBLE hides the value but keeps its space in the layout, so the row height does
            // not change when the format switches.
            mAudioLoudnessSummary.setVisibility(View.INVISIBLE);
        } else {
            mAudioLoudnessSettings.setEnabled(true);
            mAudioLoudnessTitle.setTextColor(Color.parseColor("#272727"));
            mAudioLoudnessSummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the stored loudness as a plain integer.
     */
    private void updateLoudnessSummary() {
        mAudioLoudnessSummary.setText(String.valueOf(prefs.getAudioLoudness()));
    }

    /**
     * Formats the delay with exactly one decimal under Locale.ENGLISH, so the separator is always
     * a dot whatever the device locale. For example, 2.5 becomes "2.5" and 3 becomes "3.0" before
     * it is put into R.string.delay_txt.
     */
    private void updateOutgoingDelaySummary() {
        mOutgoingDelaySummary.setText(
                getString(R.string.delay_txt,
                        String.format(Locale.ENGLISH, "%.1f", prefs.getOutgoingDelay())
                )
        );
    }

    private void updateIncomingDelaySummary() {
        mIncomingDelaySummary.setText(
                getString(R.string.delay_txt,
                        String.format(Locale.ENGLISH, "%.1f", prefs.getIncomingDelay())
                )
        );
    }

    /**
     * Redraws every row from prefs. updateAudioFormatSummary runs before updateLoudnessSummary:
     * the first decides whether the loudness value is visible, and the second fills in its text.
     */
    private void refreshSettings() {
        refreshRecordingSwitch();
        refreshInboxSizeSummary();
        refreshExternalPlayerSwitch();
        refreshShowInGallerySwitch();
        refreshNotificationSwitch();
        updateAudioSourceSummary();
        updateAudioFormatSummary();
        updateLoudnessSummary();
        updateOutgoingDelaySummary();
        updateIncomingDelaySummary();
        updateRecordingModeSummary();
        refreshIgnoredListSwitch();
    }

    /**
     * The switch only mirrors the stored flag. Clicks on the surrounding row change the flag.
     */
    private void refreshRecordingSwitch() {
        mEnableRecordingSwitch.setChecked(prefs.isEnableRecording());
    }

    private void refreshShowInGallerySwitch() {
        mShowInGallerySwitch.setChecked(prefs.isShowInGallery());
    }

    private void refreshIgnoredListSwitch() {
        mEnableIgnoredListSwitch.setChecked(prefs.isEnableIgnored());
    }


    private void refreshNotificationSwitch() {
        mShowNotificationSwitch.setChecked(prefs.isShowNotification());
    }

    /**
     * The summary text comes from prefs, not from the list array used by the picker.
     */
    private void refreshInboxSizeSummary() {
        mInboxSizeSummary.setText(prefs.getInboxSizeText());
    }

    private void refreshExternalPlayerSwitch() {
        mExternalPlayerSwitch.setChecked(prefs.isUseExternalPlayer());
    }

    /**
     * Must run after ButterKnife.bind, because every bound view is dereferenced here. It must also
     * run before refreshSettings, which reads the prefs and repository assigned at the top.
     */
    private void initPreferencesAndListeners() {
        prefs = RecorderSettings.getInstance(getActivity());
        repository = new CallRepository(getActivity());

        mEnableRecordingSettings.setOnClickListener(recordingToggleListener);

        mInboxSizeSettings.setOnClickListener(inboxSizeListener);

        mContactsToIgnoreSettings.setOnClickListener(contactsIgnoreListener);

        mPrefExternalPlayerSettings.setOnClickListener(externalPlayerListener);

        mPrefShareAppSettings.setOnClickListener(shareAppListener);

        mPrefRateAppSettings.setOnClickListener(rateAppListener);

        mPrefLockAppSettings.setOnClickListener(lockAppListener);

        mPrefShowInGallerySettings.setOnClickListener(showInGalleryListener);
        mPrefNotificationSettings.setOnClickListener(notificationListener);

        mAudioSourceSettings.setOnClickListener(audioSourceListener);

        mAudioFormatSettings.setOnClickListener(audioFormatListener);

        mAudioLoudnessSettings.setOnClickListener(loudnessListener);

        mOutgoingDelaySettings.setOnClickListener(outgoingDelayListener);

        mIncomingDelaySettings.setOnClickListener(incomingDelayListener);

        mPrefRecordingMode.setOnClickListener(recordingModeListener);

        mEnableIgnoredListSettings.setOnClickListener(ignoredListListener);

        // The version summary is a fixed literal and is not read from the package info.
        mPrefAppVersionSummary.setText("2.0");
    }

    /**
     * Shows a seekbar whose value is written to prefs on every change. There is no OK or cancel
     * button, so closing the dialog keeps the last position.
     */
    private void showLoudnessDialog() {
        // Any tracked dialog is closed first, so at most one tracked dialog is on screen when a
        // seekbar dialog opens.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.seekbar_pref, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.loud_seek);
        final TextView loudText = (TextView) view.findViewById(R.id.loud_text);
        // The initial progress is set before the change listener is attached, so opening the
        // dialog does not write the current value back to prefs.
        seekBar.setProgress(prefs.getAudioLoudness());
        loudText.setText(String.valueOf(prefs.getAudioLoudness()));
        // Each progress step updates the stored loudness, the text inside the dialog and the row
        // summary together.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setAudioLoudness(progress);
                loudText.setText(String.valueOf(progress));
                updateLoudnessSummary();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The dialog has only the custom view and no title or buttons.
        currentDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        if (isAdded()) currentDialog.show();
    }

    /**
     * Edits the outgoing delay in half steps. The seekbar runs from 0 to 20 and stores progress /
     * 2, so the delay ranges from 0.0 to 10.0.
     */
    private void showOutgoingDelayDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.seekbar_pref, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.loud_seek);
        final TextView delayText = (TextView) view.findViewById(R.id.loud_text);
        // The maximum is set before the progress, so a stored value above 10 is clamped to 20 and
        // does not hit the seekbar's default maximum first.
        seekBar.setMax(20);
        // A stored 2.5 becomes progress 5. The cast truncates, so a stored 2.7 becomes 5.4 and
        // then 5, while the text still shows 2.7 until the bar is moved.
        seekBar.setProgress((int) (prefs.getOutgoingDelay() * 2f));
        delayText.setText(getString(R.string.delay_txt,
                String.format(Locale.ENGLISH, "%.1f", prefs.getOutgoingDelay())
        ));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 7 stores 3.5, which the text shows as "3.5".
                prefs.setOutgoingDelay(progress / 2f);
                delayText.setText(getString(R.string.delay_txt,
                        String.format(Locale.ENGLISH, "%.1f", prefs.getOutgoingDelay())
                ));
                updateOutgoingDelaySummary();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        if (isAdded()) currentDialog.show();
    }

    /**
     * Works the same way as showOutgoingDelayDialog, but reads and writes the incoming delay.
     */
    private void showIncomingDelayDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.seekbar_pref, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.loud_seek);
        final TextView delayText = (TextView) view.findViewById(R.id.loud_text);
        seekBar.setMax(20);
        // The same doubling and truncation apply: a stored 1.5 opens at progress 3.
        seekBar.setProgress((int) (prefs.getIncomingDelay() * 2f));
        delayText.setText(getString(R.string.delay_txt,
                String.format(Locale.ENGLISH, "%.1f", prefs.getIncomingDelay())
        ));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setIncomingDelay(progress / 2f);

                delayText.setText(getString(R.string.delay_txt,
                        String.format(Locale.ENGLISH, "%.1f", prefs.getIncomingDelay())
                ));
                updateIncomingDelaySummary();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        if (isAdded()) currentDialog.show();
    }

    /**
     * API 21 is the cut-off for treating amr as a format that supports loudness.
     */
    private boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Asks before trimming. Only the yes button calls trimInbox. Cancelling, including with the
     * back button since the dialog is cancelable, keeps both the old size and all records.
     */
    private void confirmInboxSizeChange(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.setting_inbox_size_hint)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is captured from the picker, and it is saved only inside
                        // trimInbox, after the deletions.
                        trimInbox(index);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true);

        currentDialog = builder.create();
        if (isAdded()) currentDialog.show();
    }

    /**
     * Deletes the records past the new limit, then saves the limit's index. With 120 rows and a
     * limit of 100, toRemove is 20 and start is 100, so cursor positions 100 to 119 are deleted.
     * Which records those are depends on the order queryUnsaved returns them in. The index is
     * saved even when the cursor is null or already within the limit.
     */
    private void trimInbox(int index) {
        // Any exception is only printed. If it happens before setInboxSize, the old size stays
        // stored.
        try {

            int maxCount = prefs.getInboxSizeValue(index);
            Cursor cursor = repository.queryUnsaved();

            // A null cursor or a count within the limit skips deletion, but the new index is still
            // saved below.
            if (cursor != null && cursor.getCount() > maxCount) {
                int toRemove = cursor.getCount() - maxCount;
                int start = cursor.getCount() - toRemove;
                int last = cursor.getCount();

                for (int i = start; i < last; i++) {
                    cursor.moveToPosition(i);
                    // column 0 holds the record id, column 8 the recording's file path
                    long id = cursor.getLong(0);
                    String path = cursor.getString(8);
                    AppLog.logDebug("PATH::", path);
                    // The recording's file is deleted only when the database row was actually
                    // removed, so a failed row delete leaves its file in place.
                    boolean deleted = repository.deleteCall(id) > 0;
                    if (deleted) {
                        CallRecorderUtils.deleteRecursively(path);
                    }
                }
            }
            // The cursor is closed whether or not anything was deleted.
            if (cursor != null) {
                cursor.close();
            }
            prefs.setInboxSize(index);
            refreshInboxSizeSummary();
            // Posts an EmptyHolder on the default EventBus, after the size is saved, so
            // subscribers elsewhere can react to the trimmed records.
            EventBus.getDefault().post(new EmptyHolder());
        } catch (Exception e) {
            // The failure is not shown to the user, and the summary keeps the previous size.
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout without attaching it, binds the views, wires the listeners and fills
     * every row from prefs, in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main_settings_fragment, container, false);
        // Binding must come first, because both calls below use the bound views.
        ButterKnife.bind(this, rootView);
        initPreferencesAndListeners();
        refreshSettings();
        return rootView;
    }

    /**
     * Dismisses the tracked dialog so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the dialog in currentDialog is dismissed.
        if (currentDialog != null) currentDialog.dismiss();
        currentDialog = null;
    }


}
