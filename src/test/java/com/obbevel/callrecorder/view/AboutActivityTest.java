/*
 * Checks that each credit line on the about screen carries exactly one link, and that tapping it
 * starts a chooser wrapping either a view intent for a web page or a send intent for mail. The tap
 * helper does the shared work: it finds the single clickable span in a TextView, clicks it, takes
 * the chooser the activity started and returns the intent inside it.
 */
package com.obbevel.callrecorder.view;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Must be assigned before tap is called; the test sets it when it builds the activity.
     */
    private AboutActivity activity;

    /**
     * Taps the link in the line and returns what the chooser was asked to open.
     */
    private Intent tap(int line) {
        TextView view = activity.findViewById(line);
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one link per line is required, so links[0] cannot silently pick the wrong span.
        assertEquals(1, links.length);
        links[0].onClick(view);
        // Reading the next started activity also removes it from the shadow's queue, so
        // consecutive taps each see only their own chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real target travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void creditsOpenTheirPagesAndEmailUsOpensAMailChooser() {
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView icons = activity.findViewById(R.id.icons_from);
        Spanned text = (Spanned) icons.getText();
        // Only the site name is linked, as the span's start and end show, while the tap below
        // opens a full URL.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("www.flaticon.com",
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        Intent page = tap(R.id.icons_from);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.flaticon.com", page.getDataString());
        assertEquals("https://www.flaticon.com/authors/freepik", tap(R.id.freepick).getDataString());
        assertEquals("https://www.flaticon.com/authors/smashicons", tap(R.id.smashicons).getDataString());
        assertEquals("https://www.flaticon.com/authors/gregor-cresnar", tap(R.id.gregor_cresnar).getDataString());

        Intent mail = tap(R.id.email_us);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type limits the chooser to mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }
}
