/*
 * Static helpers with no state of their own. They cover copying, moving and deleting files,
 * updating the media store, looking up contacts by number, building share, view and store intents,
 * and turning times into text. Every contact query goes through lookupContact, which reads one
 * PhoneLookup column from the first contact that matches the number.
 */
package com.obbevel.callrecorder.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for recording files, the media store, contacts, intents and date text.
 */
public class CallRecorderUtils {

    private CallRecorderUtils() {
    }

    /**
     * Creates the folder at the given absolute path when missing. Returns null when it can't be made.
     */
    public static File ensureDirectory(Context context, String path) {
        File dir = new File(path);
        // isDirectory is checked first, so an existing folder is returned without calling mkdirs,
        // and mkdirs also creates missing parents. If the path is an existing plain file, both
        // tests fail and null is returned.
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        return null;
    }

    /**
     * Returns true only after every byte has been written. Any IOException, including a missing
     * source, returns false and can leave a partial target file. Closing both streams is attempted
     * in finally on either outcome.
     */
    public static boolean copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Renames when both files are on one volume, otherwise copies and deletes the source.
     */
    public static boolean moveFile(File source, File target) {
        // Short-circuit order: the copy runs only when rename fails, and the source is deleted
        // only after a successful copy, so a failed copy keeps the original. A false result can
        // still follow a full copy if the delete fails, which leaves both files in place.
        return source.renameTo(target) || (copyFile(source, target) && source.delete());
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursively(String path) {
        // A null path returns quietly, so a record without a file can be passed in as is.
        if (path == null) {
            return;
        }
        File file = new File(path);
        // listFiles is null for a plain file or a missing path, so those skip the loop. Children
        // go first because a folder can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child.getPath());
            }
        }
        // The delete result is ignored, so a failure leaves that entry behind without any signal
        // to the caller.
        file.delete();
    }

    public static void deleteMediaEntry(ContentResolver resolver, File file) {
        // Removes only the media-store row whose DATA column equals the file's absolute path; the
        // file on disk is not touched.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
    }

    /**
     * Lets the media scanner add the file, or drop it when it no longer exists.
     */
    public static void scanMediaFile(Context context, String path) {
        // The scan is asynchronous and has no callback, so the media store may not reflect the
        // file when this returns.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Reads one PhoneLookup column for the contact that has this number; null when none does.
     */
    private static String lookupContact(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // The number is URI-encoded so characters such as '+' or '#' stay inside the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        String value = null;
        if (cursor != null) {
            // When several contacts share the number, only the first row returned is read.
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        return value;
    }

    public static String getContactName(Context context, String number) {
        return lookupContact(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static boolean contactExists(Context context, String number) {
        // One matching row with any id is enough for true.
        return lookupContact(context, number, ContactsContract.PhoneLookup._ID) != null;
    }

    /**
     * The contact's photo, found by number; null when there is no contact or no photo.
     */
    public static Bitmap getContactPhoto(Context context, String number, String name) {
        String id = lookupContact(context, number, ContactsContract.PhoneLookup._ID);
        if (id == null) {
            return null;
        }
        // The PhoneLookup _ID is the contact's id, so it addresses the contact's row under
        // Contacts.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        // This overload returns the thumbnail photo stream, or null when the contact has no photo.
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        if (in == null) {
            return null;
        }
        // decodeStream returns null for data it can't decode, so a null result can also mean an
        // unusable photo.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * Shows the contact that has this number, or the new-contact screen filled with the number and
     * name when there is none. The result comes back to the activity under requestCode.
     */
    public static void openContact(Activity activity, int requestCode, String number, String name) {
        String id = lookupContact(activity, number, ContactsContract.PhoneLookup._ID);
        Intent intent;
        // A found id opens the existing contact. Otherwise the insert form gets the number and
        // name filled in.
        if (id != null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
        } else {
            intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends every recording's file; null when there is nothing to share.
     */
    public static Intent createShareIntent(Context context, List<CallRecord> calls) {
        // A null list and an empty list are treated alike.
        if (calls == null || calls.isEmpty()) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (CallRecord call : calls) {
            // Each record's stored path becomes a file URI; whether the file still exists is not
            // checked.
            uris.add(Uri.fromFile(new File(call.getFilePath())));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent;
    }

    public static Intent createSingleFileShareIntent(CallRecord call, Context context) {
        // Returns null for a missing record or one with no file path, as createViewIntent does for
        // an empty path.
        if (call == null || TextUtils.isEmpty(call.getFilePath())) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(call.getFilePath())));
        return intent;
    }

    /**
     * Plays the recording in another app.
     */
    public static Intent createViewIntent(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
        return intent;
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapped in a chooser titled with the share_with string, so the user picks the target app
        // each time.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
    }

    /**
     * Opens the app's store page, in the browser when no store app is installed.
     */
    public static void openMarketPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles the market scheme, so the web
        // address of the same page is used instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }

    /**
     * Does nothing when no app can open the address.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Without this check, startActivity would throw ActivityNotFoundException when no app
        // matches.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * A point in time, in the device's time zone.
     */
    public static String formatDate(String pattern, long time) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A length of time in milliseconds; formatted in UTC so the zone adds no offset.
     */
    public static String formatDuration(String pattern, long duration) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Example: 65000 ms with "mm:ss" gives "01:05", while a +5:30 zone would give "31:05".
        // Lengths of 24 hours or more wrap, because the value is read as a time of day.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(duration));
    }

    /**
     * "Today", "Yesterday", or the date for older days.
     */
    public static String getRelativeDateLabel(Context context, long time) {
        // The second test is true for any time during yesterday, because adding one day lands it
        // in today. Both cases get a day-granular relative label from DateUtils.
        if (DateUtils.isToday(time) || DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS).toString();
        }
        // Older days show the date with its year and no time.
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static boolean isNullOrEmpty(String s) {
        // A string of only spaces counts as not empty.
        return s == null || s.length() == 0;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token, and the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static class TimestampFormatter {

        /**
         * Date and time of a call, in the device's locale and time zone.
         */
        public static String formatTimestamp(long timestamp) {
            // Uses the medium date style and short time style, so the exact text depends on the
            // locale.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp));
        }
    }
}
