/*
 * Turns the text of five TextViews into underlined clickable links once the layout is inflated and
 * bound. onCreate binds the views, then each make*Link method wraps text in a LinkSpan, whose
 * click handler picks an action by the id of the clicked view: four views open a web page through
 * openUrl, and the fifth starts a mail chooser through sendEmail.
 */
package com.obbevel.callrecorder.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;

public class AboutActivity extends ToolbarActivity {

    @BindView(R.id.icons_from)
    TextView mIconsFrom;

    @BindView(R.id.freepick)
    TextView mFreepick;

    @BindView(R.id.smashicons)
    TextView mSmashicons;

    @BindView(R.id.gregor_cresnar)
    TextView mGregorCresnar;


    @BindView(R.id.email_us)
    TextView mEmailUs;

    /**
     * Does nothing for a null or empty link; otherwise shows an app chooser for viewing it, and
     * any exception from parsing or starting is only printed, so a failed launch leaves the screen
     * unchanged.
     */
    private void openUrl(String link) {
        try {
            if (!TextUtils.isEmpty(link)) {
                final Intent intent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(link));
                // From API 21 the page opens as a new document; older versions fall back to a new
                // task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(Intent.createChooser(intent, "Open using"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ActivityNotFoundException is caught, so a device with no mail app simply shows nothing;
     * other exceptions still propagate.
     */
    private void sendEmail(String subject, String message) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The rfc822 type narrows the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } catch (ActivityNotFoundException e) {
        }
    }

    private void makeEmailLink() {

        String text=mEmailUs.getText().toString();
        SpannableString ss = new SpannableString(text);
        // The span covers the whole text, so a tap anywhere on the view triggers the link.
        ss.setSpan(new LinkSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEmailUs.setText(ss);
        mEmailUs.setClickable(true);
        mEmailUs.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeGregorLink() {
        String text=mGregorCresnar.getText().toString();
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new LinkSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mGregorCresnar.setText(ss);
        mGregorCresnar.setClickable(true);
        mGregorCresnar.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeSmashiconsLink() {
        String text=mSmashicons.getText().toString();
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new LinkSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSmashicons.setText(ss);
        mSmashicons.setClickable(true);
        mSmashicons.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeFreepickLink() {
        String text=mFreepick.getText().toString();
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new LinkSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFreepick.setText(ss);
        mFreepick.setClickable(true);
        mFreepick.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The link covers only the inserted website text. Its start is the index of "%s" in the view's
     * text as inflated from the layout, so that text must hold the placeholder at the same offset
     * as the formatted string; with "%s" at index 20, the span runs from 20 to 36, the 16
     * characters of websiteUrl.
     */
    private void makeIconsLink() {
        String originalText=mIconsFrom.getText().toString();
        int argPosition=originalText.indexOf("%s");

        final String websiteUrl="www.flaticon.com";
        String text = getString(R.string.about_we_used_icons,websiteUrl);
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new LinkSpan(), argPosition, argPosition + websiteUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mIconsFrom.setText(ss);
        mIconsFrom.setClickable(true);
        mIconsFrom.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before binding, because binding looks the views up in it.
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);
        // These calls read bound fields, so they must follow ButterKnife.bind.
        makeIconsLink();
        makeFreepickLink();
        makeSmashiconsLink();
        makeGregorLink();
        makeEmailLink();
    }

    /**
     * One span type serves all five views, since the action depends only on the clicked view's id.
     */
    private class LinkSpan extends ClickableSpan {

        @Override
        public void onClick(View view) {

            switch (view.getId()){

                case R.id.icons_from:
                    openUrl("http://www.flaticon.com");
                    break;

                case R.id.freepick:
                    openUrl("https://www.flaticon.com/authors/freepik");
                    break;

                case R.id.smashicons:
                    openUrl("https://www.flaticon.com/authors/smashicons");
                    break;

                case R.id.gregor_cresnar:
                    openUrl("https://www.flaticon.com/authors/gregor-cresnar");
                    break;

                case R.id.email_us:
                    // Empty subject and body leave the message for the user to fill in.
                    sendEmail("","");
                    break;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link styling with an underline and a fixed color, so every link
            // here looks the same.
            ds.setUnderlineText(true);
            ds.setColor(Color.parseColor("#18A1C4"));
        }
    }
}
