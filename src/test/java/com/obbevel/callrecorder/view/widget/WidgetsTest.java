/*
 * Robolectric tests, on a screen of 360 by 640 dp, for the list widgets through the Inbox of
 * MainActivity and for the seek bar and round contact picture on their own. The Inbox tests store
 * calls and launch the app. They then send real MotionEvents through touch, tap and drag, so taps,
 * long presses and drags take the same path as a finger. headerOf reads a row's day header only
 * when it is shown. bottomOnScreen and rowAtScreenY check, in screen coordinates, which part of
 * the screen rows cover. The last two tests build a MySeekBar and a CircleImageView directly and
 * check touch handling and drawn pixels.
 */
package com.obbevel.callrecorder.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obbevel.callrecorder.Device;
import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.obbevel.callrecorder.view.fragment.RecordedCallsInbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list widgets through the Inbox of MainActivity (day headers, taps, long-press, drags moving the header, tab
 * reselect), and the seek bar and round contact picture on their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.freshInstall();
    }

    @Test
    public void inboxRowsSitUnderDayHeadersAndTouchesReachTheirRows() throws Exception {
        // 333 and 222, 1 ms apart, share today's header, so only the first of them shows it; 111,
        // one day earlier, shows its own header as the third child.
        long today = System.currentTimeMillis();
        long yesterday = today - DateUtils.DAY_IN_MILLIS;
        Device.record(yesterday, "111", "", 0, 5000);
        Device.record(today - 1, "222", "", 0, 5000);
        Device.record(today, "333", "", 0, 5000);
        MainActivity activity = launch();
        ListView list = Device.page(activity, RecordedCallsInbox.class).getListView();

        // At this screen size all three rows are laid out as children.
        assertEquals(3, list.getChildCount());
        assertEquals(CallRecorderUtils.getRelativeDateLabel(context, today), headerOf(list.getChildAt(0)));
        assertNull(headerOf(list.getChildAt(1)));
        assertEquals(CallRecorderUtils.getRelativeDateLabel(context, yesterday), headerOf(list.getChildAt(2)));
        assertEquals("111", Device.text(list.getChildAt(2), R.id.person_name));

        // A tap on a row's header opens nothing; a tap below it opens that row's call in the player.
        View lastRow = list.getChildAt(2);
        // Coordinates are relative to the list. 5 px below the row's top lands on its header, and
        // 5 px above its bottom lands on the call part.
        tap(list, lastRow.getTop() + 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(list, lastRow.getBottom() - 5);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player's JSON is expected to hold the number "111" as a quoted string.
        assertTrue(player.getStringExtra(Intent.EXTRA_TEXT).contains("\"111\""));

        // A long press selects the row pressed, and only it.
        View middleRow = list.getChildAt(1);
        // The finger stays down for 2000 ms of idle time, well past the platform's long-press
        // timeout, before it lifts.
        long time = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, middleRow.getTop() + 5, time);
        Device.idle(2000);
        touch(list, MotionEvent.ACTION_UP, middleRow.getTop() + 5, time + 2000);
        Device.idle();
        // Only child 1, the row pressed, shows its active mark.
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1, list.getChildAt(i).findViewById(R.id.active).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void dragsOnTheInboxMoveTheHeaderAndTheSelectedTabScrollsBackToTop() throws Exception {
        long now = System.currentTimeMillis();
        // Twenty calls 1 s apart give enough rows to scroll at this screen height.
        for (int i = 0; i < 20; i++) {
            Device.record(now - i * 1000L, "55500" + i, "", 0, 5000);
        }
        MainActivity activity = launch();
        ListView list = Device.page(activity, RecordedCallsInbox.class).getListView();
        View header = activity.findViewById(R.id.header);
        int toolbarHeight = activity.findViewById(R.id.toolbar).getHeight();
        assertTrue(toolbarHeight > 0);

        // Dragging up from 580 to 100 px in 10 px steps scrolls the list and pushes the header up,
        // so its translation goes negative.
        long time = drag(list, 580, 100);
        assertTrue(header.getTranslationY() < 0);
        // After the lift and 1000 ms of idle time, the header is expected to rest exactly one
        // toolbar height up, with the toolbar hidden.
        touch(list, MotionEvent.ACTION_UP, 100, time + 1000);
        Device.idle(1000);
        assertEquals(-toolbarHeight, header.getTranslationY(), 0);
        // Rows, not an empty band, fill the room the toolbar left under the tabs.
        assertTrue(rowAtScreenY(list, bottomOnScreen(activity.findViewById(R.id.tabs)) + 1));

        // A short drag down, 200 to 250 px, is expected to bring the header fully back, while the
        // list stays scrolled past its first row.
        time = drag(list, 200, 250);
        touch(list, MotionEvent.ACTION_UP, 250, time + 1000);
        Device.idle(1000);
        assertEquals(0, header.getTranslationY(), 0);
        assertTrue(list.getFirstVisiblePosition() > 0);

        // A tap on the tab already selected brings its list back to the top.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        // Child 0 of the tab strip is the Inbox tab, already selected, so this click is a
        // reselect.
        tabStrip.getChildAt(0).performClick();
        Device.idle(1000);
        assertEquals(0, list.getFirstVisiblePosition());
        // The first row's top at the list's top padding means the list is scrolled fully to the
        // top, not just near it.
        assertEquals(list.getPaddingTop(), list.getChildAt(0).getTop());
    }

    @Test
    public void seekBarTakesTouchesOnlyWhenEnabled() {
        // 40 px tall and 200 px wide; a touch at x 150 is three quarters across, so enabled input
        // is expected to move progress past 50 of 100.
        MySeekBar seekBar = new MySeekBar(context);
        seekBar.setMax(100);
        seekBar.layout(0, 0, 200, 40);
        seekBar.setEnable(false);
        seekBarTouch(seekBar);
        // With setEnable(false) the same touch leaves progress at its starting 0.
        assertEquals(0, seekBar.getProgress());
        seekBar.setEnable(true);
        seekBarTouch(seekBar);
        assertTrue(seekBar.getProgress() > 50);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleImageShowsItsBitmapAsACircle() {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        CircleImageView view = new CircleImageView(context);
        view.setImageBitmap(picture);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The corner pixel (3, 3) lies outside the circle inscribed in the 100 px view, so it must
        // stay transparent, while the centre shows the bitmap's red.
        assertEquals(Color.TRANSPARENT, screen.getPixel(3, 3));
        assertEquals(Color.RED, screen.getPixel(50, 50));
    }

    private static int bottomOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // location[1] is the view's top on screen, so adding its height gives its bottom.
        return location[1] + view.getHeight();
    }

    private static boolean rowAtScreenY(ListView list, int y) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row covers y when its top <= y < its bottom, so a y on a shared edge belongs only
            // to the lower row.
            if (bottomOnScreen(row) - row.getHeight() <= y && y < bottomOnScreen(row)) {
                return true;
            }
        }
        return false;
    }

    private static MainActivity launch() {
        // Permissions are granted before the app is launched.
        Device.grantPermissions();
        return Device.launchApp().get();
    }

    /** The day header shown in a row, or null. */
    private static String headerOf(View row) {
        TextView title = row.findViewById(R.id.header_title);
        // isShown is false if the header or any parent is not visible, so a hidden header reads as
        // null.
        return title != null && title.isShown() ? title.getText().toString() : null;
    }

    private static void touch(View view, int action, float y, long time) {
        // x is fixed at 100 px and only y varies; each event is recycled after it is dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View list, float y) {
        long time = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, y, time);
        // The finger lifts 50 ms after going down, well short of a long press; the 1000 ms of idle
        // time lets the click run.
        touch(list, MotionEvent.ACTION_UP, y, time + 50);
        Device.idle(1000);
    }

    /** Finger down at fromY and moved to toY in 10 px steps; returns the time of the last move. */
    private static long drag(View list, int fromY, int toY) {
        long time = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, fromY, time);
        // The loop stops once y has reached toY. From 580 to 100 that is 48 moves, at 570 down to
        // 100, and the time returned is 480 ms after the down event.
        int step = toY < fromY ? -10 : 10;
        for (int y = fromY + step; y != toY + step; y += step) {
            touch(list, MotionEvent.ACTION_MOVE, y, time += 10);
        }
        return time;
    }

    private static void seekBarTouch(View seekBar) {
        long time = SystemClock.uptimeMillis();
        // x 150 of a 200 px width and y 20, the middle of a 40 px height.
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 20, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 150, 20, 0);
        seekBar.dispatchTouchEvent(down);
        seekBar.dispatchTouchEvent(up);
    }
}
