/*
 * Robolectric tests open the settings screen and check that each row writes RecorderSettings and
 * updates its own switch or summary text. Small helpers share one pattern: click a row, then act
 * on the latest AlertDialog by button, list item or seek bar. The settings object is read before
 * and after each action, and defaults runs around every test so values left by one test cannot
 * reach the next. The inbox-size test also counts rows straight from the calls content provider,
 * to see which recordings survive a trim.
 */
package com.obbevel.callrecorder.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;

import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallContract.CallColumns;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.ContactsIgnoreActivity;
import com.obbevel.callrecorder.view.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static com.obbevel.callrecorder.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched once per test and read after each action to see what the screen stored.
     */
    private final RecorderSettings settings = RecorderSettings.getInstance(context);
    /**
     * Set by open; every helper below needs open to have run first.
     */
    private SettingsActivity activity;

    /**
     * Each test starts and ends as a fresh install.
     */
    @Before
    @After
    public void defaults() {
        Device.freshInstall();
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void click(int row) {
        Device.click(activity, row);
    }

    private AlertDialog dialog() {
        // Always the most recent dialog, so each helper acts on whatever the last click raised.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // idle lets the button's handler finish before the settings are read.
        idle();
    }

    private void choose(int row, int item) {
        click(row);
        // Picks a list entry by position; the position, not the label, is stored, as
        // getAudioSource returning 4 shows.
        shadowOf(dialog()).clickOnItem(item);
    }

    private void slide(int row, int progress) {
        click(row);
        ((SeekBar) dialog().findViewById(R.id.loud_seek)).setProgress(progress);
    }

    private String text(int id) {
        return Device.text(activity, id);
    }

    private boolean checked(int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    /**
     * Checks that one click flips both the stored setting and the visible switch, starting from
     * whatever value the setting holds, so it works for rows that begin on or off.
     */
    private void assertToggles(int row, int switchId, BooleanSupplier setting) {
        boolean before = setting.getAsBoolean();
        click(row);
        assertEquals(!before, setting.getAsBoolean());
        assertEquals(!before, checked(switchId));
    }

    @Test
    public void switchRowsToggleTheirSettings() {
        open();
        // Recording starts enabled on a fresh install.
        assertTrue(checked(R.id.enable_recording_switch));
        click(R.id.enable_recording_settings);
        // Turning recording off asks first: Cancel keeps it on and OK turns it off.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings.isEnableRecording());
        click(R.id.enable_recording_settings);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(settings.isEnableRecording());
        assertFalse(checked(R.id.enable_recording_switch));
        // Turning it back on needs no confirmation, so the single click in assertToggles is
        // enough.
        assertToggles(R.id.enable_recording_settings, R.id.enable_recording_switch, settings::isEnableRecording);

        click(R.id.export_external_player_settings);
        // The external-player row asks before switching on, and the setting stays false until OK.
        assertFalse(settings.isUseExternalPlayer());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isUseExternalPlayer());
        assertTrue(checked(R.id.export_external_player_switch));
        // Switching it off again takes one click with no dialog.
        assertToggles(R.id.export_external_player_settings, R.id.export_external_player_switch, settings::isUseExternalPlayer);

        assertToggles(R.id.show_in_gallery_settings, R.id.show_in_gallery_switch, settings::isShowInGallery);
        assertToggles(R.id.show_notif_settings, R.id.show_notif_switch, settings::isShowNotification);
        assertToggles(R.id.enable_ignored_list_settings, R.id.enable_ignored_list_switch, settings::isEnableIgnored);
        assertEquals("2.0", text(R.id.app_version_summary));
    }

    @Test
    public void choiceRowsStoreTheChoiceAndFormatGatesLoudness() {
        open();
        // Item 4 is stored as 4 and shown as "Voice call".
        choose(R.id.audio_source_settings, 4);
        assertEquals(4, settings.getAudioSource());
        assertEquals("Voice call", text(R.id.audio_source_summary));

        choose(R.id.recording_mode_settings, 0);
        assertEquals(0, settings.getRecordingMode());
        assertEquals("Automatic", text(R.id.recording_mode_summary));

        String[] formats = context.getResources().getStringArray(R.array.audio_formats);
        // Whether the loudness row stays enabled for each format index: the first three formats
        // allow it and the rest disable it.
        boolean[] loudness = {true, true, true, false, false, false};
        for (int format = 0; format < formats.length; format++) {
            choose(R.id.format_settings, format);
            assertEquals(format, settings.getAudioFormat());
            assertEquals(formats[format], text(R.id.format_summary));
            // The format name is the failure message, so a mismatch names the format concerned.
            assertEquals(formats[format], loudness[format], activity.findViewById(R.id.loudness_settings).isEnabled());
        }
    }

    @Test
    public void slidersStoreLoudnessAndDelays() {
        open();
        slide(R.id.loudness_settings, 30);
        assertEquals(30, settings.getAudioLoudness());
        assertEquals("30", text(R.id.loudness_summary));

        // Delays are stored in half seconds: progress 7 gives 7 × 0.5 = 3.5 s and progress 3 gives
        // 1.5 s, while loudness keeps the raw progress, 30.
        slide(R.id.delay_outgoing_settings, 7);
        assertEquals(3.5f, settings.getOutgoingDelay(), 0f);
        assertEquals("3.5 s", text(R.id.delay_outgoing_summary));

        slide(R.id.delay_incoming_settings, 3);
        assertEquals(1.5f, settings.getIncomingDelay(), 0f);
        assertEquals("1.5 s", text(R.id.delay_incoming_summary));
    }

    @Test
    public void inboxSizeBelowTheCountAsksAndTrimsTheOldest() throws Exception {
        // Twenty-five inbox calls get ids 1 to 25, fewer than the default size of 100.
        for (int i = 1; i <= 25; i++) {
            Device.record(i, "555000" + i, null, 0, 1000);
        }
        open();
        assertEquals("100", text(R.id.inbox_size_summary));
        // Item 1 is a size below 25, so a confirmation appears; Cancel leaves the size at 100 and
        // every row in place.
        choose(R.id.inbox_size_settings, 1);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(100, settings.getInboxSize());
        assertEquals("25 from 1", calls());

        choose(R.id.inbox_size_settings, 0);
        // Item 0 is 10, as the asserts below show; the confirmation's message is the size hint.
        assertEquals(context.getString(R.string.setting_inbox_size_hint), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, settings.getInboxSize());
        assertEquals("10", text(R.id.inbox_size_summary));
        // Trimming to 10 drops the 15 oldest rows, ids 1 to 15, leaving 10 rows from id 16.
        assertEquals("10 from 16", calls());

        // Above the count: stored without asking.
        click(R.id.inbox_size_settings);
        AlertDialog sizes = dialog();
        shadowOf(sizes).clickOnItem(2);
        // The latest dialog is still the size list, so no confirmation was raised for 50, which is
        // above the 10 rows left.
        assertEquals(sizes, dialog());
        assertEquals(50, settings.getInboxSize());
        assertEquals("50", text(R.id.inbox_size_summary));
        // Nothing more is trimmed.
        assertEquals("10 from 16", calls());
    }

    /**
     * Returns the row count and the lowest _id as one string, for example "25 from 1", by having
     * SQLite join count(*) and min(_id) in the projection.
     */
    private String calls() {
        try (Cursor cursor = context.getContentResolver().query(CallColumns.callUri,
                new String[]{"count(*) || ' from ' || min(_id)"}, null, null, null)) {
            // An aggregate query with no grouping yields exactly one row, so the moveToFirst
            // result is not checked.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void linkRowsOpenIgnoredContactsShareAndMarketPages() {
        open();
        click(R.id.contacts_ignore_settings);
        // Each started intent is taken off the queue, so the next click's intent is read fresh.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsIgnoreActivity.class.getName(), next.getComponent().getClassName());

        click(R.id.share_app_settings);
        next = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser; the actual send intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        Intent share = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try Call Recorder", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                " https://play.google.com/store/apps/details?id=com.obbevel.callrecorder"));

        click(R.id.rate_app_settings);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Rating opens this app's own store page, while the lock row below opens another app's
        // page.
        assertTrue(next.getDataString().endsWith("details?id=com.obbevel.callrecorder"));

        click(R.id.lock_app_settings);
        next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getDataString().endsWith("details?id=com.obbevel.applocker2"));
    }
}
