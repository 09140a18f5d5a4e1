/*
 * Starts the call player with a call record passed as Gson JSON in EXTRA_TEXT, then checks the
 * layout when no ad has loaded: the contact placeholder stays visible and the ad view stays
 * invisible. It then drives the activity through its remaining lifecycle, so the test fails if any
 * of those callbacks throws.
 */
package com.obbevel.callrecorder.view;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void playerKeepsTheContactPlaceholderWithoutAnAdAndLifecycleRuns() {
        CallRecord call = new CallRecord(1, 0, 1, "5551111", 1000, "/sdcard/a.wav", "a.wav", null, null, -1, 0);
        // The player reads its record from this JSON extra, so the record must serialize with the
        // same Gson mapping the activity uses.
        Intent intent = new Intent().putExtra(Intent.EXTRA_TEXT, new Gson().toJson(call));
        ActivityController<CallPlayerActivity> controller =
                Robolectric.buildActivity(CallPlayerActivity.class, intent).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.user_place_holder).getVisibility());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.adView).getVisibility());
        // Pausing, resuming and pausing again runs the resume path after a real pause before the
        // activity is stopped and destroyed.
        controller.pause().resume().pause().stop().destroy();
    }
}
