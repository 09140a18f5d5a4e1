/*
 * Robolectric tests drive the main screen through its launch, permission flow, recording prompt,
 * navigation drawer, search, hand-off to the player and ad banner. Each test begins from
 * Device.freshInstall. Most tests grant permissions, launch MainActivity and then check views,
 * dialogs or the intents the activity queues on its shadow. getNextStartedActivity takes the
 * oldest queued intent off the queue, so the drawer helper consumes exactly one intent per choice.
 * Drawer tests move the slide along with showFrames, and search tests read each tab's adapter
 * count after every query.
 */
package com.obbevel.callrecorder.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.activity.AboutActivity;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.obbevel.callrecorder.view.activity.SettingsActivity;
import com.obbevel.callrecorder.view.fragment.RecordedCallsInbox;
import com.obbevel.callrecorder.view.fragment.SavedRecordedCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.obbevel.callrecorder.Device.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context, shared by the settings object and the package manager shadow used
     * below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.freshInstall();
    }

    private static MainActivity launch() {
        // launchApp yields an ActivityController, as the player tests also show; only its activity
        // is needed here.
        return Device.launchApp().get();
    }

    @Test
    public void launcherShowsInboxAndSavedTabs() {
        // Permissions are granted before launch, so the tabs are built at once; the next test
        // shows the tab layout stays empty without them.
        Device.grantPermissions();
        TabLayout tabs = launch().findViewById(R.id.tabs);
        // Exactly two tabs, in the order Inbox then Saved.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Inbox", tabs.getTabAt(0).getText().toString());
        assertEquals("Saved", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void asksForMissingPermissionsAndShowsTabsOnceGranted() {
        MainActivity activity = launch();
        // Launching without permissions leaves a request on the shadow; its code and permission
        // list must match the app's own.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_CODE_ASK_PERMISSIONS, request.requestCode);
        assertArrayEquals(Device.PERMISSIONS, request.requestedPermissions);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // No tabs are built until every permission is granted.
        assertEquals(0, tabs.getTabCount());

        // Denied while the system may still ask: the app explains and, on OK, asks again.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Four results, one per requested permission; -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1, -1});
        Device.confirm();
        // A different request object proves the permission request was raised a second time after
        // the explanation's OK.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, tabs.getTabCount());

        Device.grantPermissions();
        // new int[4] holds four zeros, which is PERMISSION_GRANTED; the tabs then appear on the
        // same activity with no relaunch.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void promptsToEnableRecordingWhenItIsOff() {
        Device.grantPermissions();
        RecorderSettings settings = RecorderSettings.getInstance(context);
        // Recording switched off before launch is what makes the prompt appear; the same settings
        // object is read again after the click.
        settings.setEnableRecording(false);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enable", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the button's handler has run before the setting is read.
        idle();
        assertTrue(settings.isEnableRecording());
    }

    @Test
    public void drawerItemsOpenSettingsMarketPagesAndAbout() throws Exception {
        Device.grantPermissions();
        // Registers an app for ACTION_VIEW on the market scheme, so the two store entries have
        // something to start.
        Device.installApp(Intent.ACTION_VIEW, "market", null);
        MainActivity activity = launch();
        // Rows 0 to 3 open the settings screen, another app's store page, the publisher's store
        // search and the about screen; each call consumes one started intent.
        assertEquals(SettingsActivity.class.getName(), chooseDrawerItem(activity, 0).getComponent().getClassName());
        assertEquals("market://details?id=com.obbevel.applocker2", chooseDrawerItem(activity, 1).getDataString());
        assertEquals("market://search?q=pub:SamplePublisher", chooseDrawerItem(activity, 2).getDataString());
        assertEquals(AboutActivity.class.getName(), chooseDrawerItem(activity, 3).getComponent().getClassName());

        // Dragged a little open, the drawer falls back closed: the last choice is not made again.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // Three frames is about 48 ms, too little for the drawer to finish opening before it is
        // closed.
        showFrames(activity, 3);
        drawer.closeDrawer(Gravity.START);
        // Sixty frames, about 960 ms, let the close run out fully.
        showFrames(activity, 60);
        // Null means nothing was queued: the About choice made earlier does not fire again on this
        // close.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Opens the drawer, clicks a row, waits for the drawer to close and returns the intent that
     * click started; the open and closed checks make a stalled slide fail here rather than in the
     * caller.
     */
    private Intent chooseDrawerItem(MainActivity activity, int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // A second of frames lets the slide finish before the open state is checked.
        showFrames(activity, 60);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        showFrames(activity, 60);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The display's part: draws this many frames of 16 ms (60 are a second), which move the drawer's slide along.
     */
    private static void showFrames(MainActivity activity, int frames) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so each draw covers the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            // The clock moves before each draw, so every drawn frame already sees the new time.
            idle(16);
            screen.draw(canvas);
        }
        // A last idle runs whatever the final frame posted to the looper.
        idle();
    }

    @Test
    public void searchFiltersTheCurrentTabByNameNumberAndNote() throws Exception {
        Device.grantPermissions();
        long now = System.currentTimeMillis();
        // The fourth argument puts a call in the Inbox with 0 and in Saved with 1, as the counts
        // of 3 and 2 below show; two of the calls carry notes.
        Device.record(now, "5551111", "meeting notes", 0, 1000);
        Device.record(now, "5552222", null, 0, 1000);
        Device.record(now, "5553333", null, 0, 1000);
        Device.record(now, "5554444", "lunch", 1, 1000);
        Device.record(now, "5555555", null, 1, 1000);
        MainActivity activity = launch();
        ListView inbox = Device.page(activity, RecordedCallsInbox.class).getListView();
        ListView saved = Device.page(activity, SavedRecordedCalls.class).getListView();
        assertEquals(3, inbox.getAdapter().getCount());
        assertEquals(2, saved.getAdapter().getCount());

        SearchView searchView = openSearch(activity);
        // With submit false the list still filters, so it reacts to typing and not only to
        // submitting.
        searchView.setQuery("bob", false);
        assertEquals(1, inbox.getAdapter().getCount());
        // Surrounding spaces are ignored: " 3333 " matches only 5553333.
        searchView.setQuery(" 3333 ", false);
        assertEquals(1, inbox.getAdapter().getCount());
        // Upper-case MEETING matches the note "meeting notes", so note matching ignores case; the
        // Saved count staying at 2 shows that only the visible tab is filtered.
        searchView.setQuery("MEETING", false);
        assertEquals(1, inbox.getAdapter().getCount());
        assertEquals(2, saved.getAdapter().getCount());

        // Changing tab closes the search, showing every row again; a new search filters the Saved tab.
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // idle lets the tab change finish closing the search before the counts are read.
        idle();
        assertEquals(3, inbox.getAdapter().getCount());
        openSearch(activity).setQuery("lunch", false);
        assertEquals(1, saved.getAdapter().getCount());
        // The Inbox stays whole: the new query filters only the Saved tab.
        assertEquals(3, inbox.getAdapter().getCount());
    }

    private static SearchView openSearch(MainActivity activity) {
        // Expanding the action view opens the search field; the same menu item then hands back its
        // SearchView.
        Device.searchItem(activity).expandActionView();
        return (SearchView) Device.searchItem(activity).getActionView();
    }

    @Test
    public void goToDetailsForwardsItsExtrasToThePlayer() {
        Device.grantPermissions();
        // A launch with the GoToDetails action makes the activity start the player at once,
        // passing the EXTRA_TEXT value through unchanged.
        Intent intent = new Intent("GoToDetails").putExtra(Intent.EXTRA_TEXT, "{\"id\":7}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("{\"id\":7}", player.getStringExtra(Intent.EXTRA_TEXT));
        // assertEquals compares the whole flag set, so NO_HISTORY must be the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, player.getFlags());
    }

    @Test
    public void adsStandInLeavesTheBannerHiddenAndLifecycleRuns() {
        Device.grantPermissions();
        // setup runs create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The pages have an ad_container of their own: the banner's is the adView's parent.
        View banner = (View) controller.get().findViewById(R.id.adView).getParent();
        assertEquals(R.id.ad_container, banner.getId());
        // The banner stays hidden after setup.
        assertEquals(View.GONE, banner.getVisibility());
        // Runs the rest of the lifecycle, with an extra pause and resume, to show these steps
        // finish without throwing.
        controller.pause().resume().pause().stop().destroy();
    }
}
