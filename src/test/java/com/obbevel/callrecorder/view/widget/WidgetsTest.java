package com.obbevel.callrecorder.view.widget;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallContract.CallColumns;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.activity.MainActivity;
import com.obbevel.callrecorder.view.fragment.RecordedCallsInbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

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
        // The app's AsyncTasks (list loads, contact photos) run where they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void inboxRowsSitUnderDayHeadersAndTouchesReachTheirRows() {
        long today = System.currentTimeMillis();
        long yesterday = today - DateUtils.DAY_IN_MILLIS;
        insertCall(yesterday, "111");
        insertCall(today - 1, "222");
        insertCall(today, "333");
        MainActivity activity = launch();
        ListView list = inboxList(activity);

        assertEquals(3, list.getChildCount());
        assertEquals(CallRecorderUtils.getRelativeDateLabel(context, today), headerOf(list.getChildAt(0)));
        assertNull(headerOf(list.getChildAt(1)));
        assertEquals(CallRecorderUtils.getRelativeDateLabel(context, yesterday), headerOf(list.getChildAt(2)));
        assertEquals("111", ((TextView) list.getChildAt(2).findViewById(R.id.person_name)).getText().toString());

        // A tap on a row's header opens nothing; a tap below it opens that row's call in the player.
        View lastRow = list.getChildAt(2);
        tap(list, lastRow.getTop() + 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(list, lastRow.getBottom() - 5);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra(Intent.EXTRA_TEXT).contains("\"111\""));

        // A long press selects the row pressed, and only it.
        View middleRow = list.getChildAt(1);
        long time = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, middleRow.getTop() + 5, time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(list, MotionEvent.ACTION_UP, middleRow.getTop() + 5, time + 2000);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1, list.getChildAt(i).findViewById(R.id.active).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void dragsOnTheInboxMoveTheHeaderAndTheSelectedTabScrollsBackToTop() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            insertCall(now - i * 1000L, "55500" + i);
        }
        MainActivity activity = launch();
        ListView list = inboxList(activity);
        View header = activity.findViewById(R.id.header);
        int toolbarHeight = activity.findViewById(R.id.toolbar).getHeight();
        assertTrue(toolbarHeight > 0);

        long time = drag(list, 580, 100);
        assertTrue(header.getTranslationY() < 0);
        touch(list, MotionEvent.ACTION_UP, 100, time + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-toolbarHeight, header.getTranslationY(), 0);
        // Rows, not an empty band, fill the room the toolbar left under the tabs.
        assertTrue(rowAtScreenY(list, bottomOnScreen(activity.findViewById(R.id.tabs)) + 1));

        time = drag(list, 200, 250);
        touch(list, MotionEvent.ACTION_UP, 250, time + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, header.getTranslationY(), 0);
        assertTrue(list.getFirstVisiblePosition() > 0);

        // A tap on the tab already selected brings its list back to the top.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        tabStrip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(list.getPaddingTop(), list.getChildAt(0).getTop());
    }

    @Test
    public void seekBarTakesTouchesOnlyWhenEnabled() {
        MySeekBar seekBar = new MySeekBar(context);
        seekBar.setMax(100);
        seekBar.layout(0, 0, 200, 40);
        seekBar.setEnable(false);
        seekBarTouch(seekBar);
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
        assertEquals(Color.TRANSPARENT, screen.getPixel(3, 3));
        assertEquals(Color.RED, screen.getPixel(50, 50));
    }

    private static int bottomOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight();
    }

    private static boolean rowAtScreenY(ListView list, int y) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (bottomOnScreen(row) - row.getHeight() <= y && y < bottomOnScreen(row)) {
                return true;
            }
        }
        return false;
    }

    private void insertCall(long date, String number) {
        ContentValues values = new ContentValues();
        values.put(CallColumns.DATE, date);
        values.put(CallColumns.DIRECTION, 1);
        values.put(CallColumns.DURATION, 5000);
        values.put(CallColumns.NUMBER, number);
        values.put(CallColumns.FILE_NAME, number + ".wav");
        values.put(CallColumns.PATH, context.getFilesDir() + "/" + number + ".wav");
        context.getContentResolver().insert(CallColumns.callUri, values);
    }

    private MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView inboxList(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordedCallsInbox) {
                return ((RecordedCallsInbox) fragment).getListView();
            }
        }
        throw new AssertionError("no Inbox");
    }

    /** The day header shown in a row, or null. */
    private static String headerOf(View row) {
        TextView title = row.findViewById(R.id.header_title);
        return title != null && title.isShown() ? title.getText().toString() : null;
    }

    private static void touch(View view, int action, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View list, float y) {
        long time = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, y, time);
        touch(list, MotionEvent.ACTION_UP, y, time + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Finger down at fromY and moved to toY in 10 px steps; returns the time of the last move. */
    private static long drag(View list, int fromY, int toY) {
        long time = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, fromY, time);
        int step = toY < fromY ? -10 : 10;
        for (int y = fromY + step; y != toY + step; y += step) {
            touch(list, MotionEvent.ACTION_MOVE, y, time += 10);
        }
        return time;
    }

    private static void seekBarTouch(View seekBar) {
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 20, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 150, 20, 0);
        seekBar.dispatchTouchEvent(down);
        seekBar.dispatchTouchEvent(up);
    }
}
