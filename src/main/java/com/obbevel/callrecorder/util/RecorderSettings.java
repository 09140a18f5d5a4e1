/*
 * Keeps the recorder's user settings in a private SharedPreferences file named "pref", reached
 * through one lazily created shared instance. Scalar settings are typed get/set pairs: each setter
 * commits at once through a single reused editor, and each getter supplies its own default while
 * the key is absent. Ignored and important contacts are stored as Gson JSON arrays, so every add,
 * remove or lookup reparses the whole list, edits that fresh copy and writes it all back. Inbox
 * size is stored as a key string from a resource array and turned into a number through a parallel
 * value array by position.
 */
package com.obbevel.callrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.Contact;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecorderSettings {

  private static RecorderSettings instance;
  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;
  /**
   * Parallel to inboxSizeValues: the string at index i is what gets persisted, and the int at the
   * same i is the size it means.
   */
  private final String[] inboxSizeKeys;
  private final int[] inboxSizeValues;
  /**
   * These key strings are the names already persisted on devices, so renaming one makes its stored
   * value unreachable and the getter falls back to its default.
   */
  private String enableRecordingKey = "enable_recording";
  private String inboxSizeKey = "inbox_size";
  private String ignoredContactsKey = "ignored_contacts";
  private String useExternalPlayerKey = "use_external_player";
  private String showInGalleryKey = "show_in_gallery";
  private String showNotificationKey = "show_notification";
  private String audioSourceKey = "audio_source";
  private String audioFormatKey = "audio_format";
  private String audioLoudnessKey = "audio_loudness";
  private String outgoingDelayKey = "outgoing_delay";
  private String incomingDelayKey = "incoming_delay";
  private String importantContactsKey = "important_contact";
  private String recordingModeKey = "recording_mode";
  private String enableIgnoredKey = "enable_ingored";
  private String batteryOptimizeShowAgainKey = "batter_optimize_show_again";

  /**
   * Both arrays are read once here, and the instance keeps the preferences and editor but not the
   * context itself.
   */
  private RecorderSettings(Context context) {

    inboxSizeKeys = context.getResources().getStringArray(R.array.inbox_size_keys);
    inboxSizeValues = context.getResources().getIntArray(R.array.inbox_size_values);
    preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    // One editor is shared by every setter; commit() writes synchronously, so each setter returns
    // only after its value is on disk.
    editor = preferences.edit();
  }

  /**
   * Scans from the end, so with duplicate entries the highest index wins; returns -1 for a null
   * array, a null value or no match.
   */
  private int indexOfValue(String[] array, String value) {

    if (value == null || array == null) {
      return -1;
    }

    for (int index = array.length - 1; index >= 0; index--) {
      if (array[index].equals(value)) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Not synchronized; the first caller's context decides which resources and preferences are used,
   * and later contexts are ignored.
   */
  public static RecorderSettings getInstance(Context context) {
    if (instance == null) {
      instance = new RecorderSettings(context);
    }

    return instance;
  }

  /**
   * An empty list removes the key rather than storing "[]", which getIgnoredContacts reads back as
   * an empty list either way.
   */
  private void saveIgnoredContacts(List<Contact> contacts) {
    if (contacts == null || contacts.size() == 0) {
      editor.remove(ignoredContactsKey).commit();
      return;
    }
    String json = new Gson().toJson(contacts);
    editor.putString(ignoredContactsKey, json).commit();
  }

  private void saveImportantContacts(List<Contact> contacts) {
    if (contacts == null || contacts.size() == 0) {
      editor.remove(importantContactsKey).commit();
      return;
    }
    String json = new Gson().toJson(contacts);
    editor.putString(importantContactsKey, json).commit();
  }

  public void setOutgoingDelay(float delay) {
    editor.putFloat(outgoingDelayKey, delay);
    editor.commit();
  }

  /**
   * Persists the key string at that index, not the index itself; an out-of-range index is ignored
   * and the old setting stays. For example, setInboxSize(2) stores inboxSizeKeys[2], and
   * getInboxSizeIndex later finds that string again.
   */
  public void setInboxSize(int value) {
    if (value >= 0 && value < inboxSizeKeys.length) {
      editor.putString(inboxSizeKey, inboxSizeKeys[value]);
      editor.commit();
    }
  }

  /**
   * Matching here is plain string equality on the stored number, unlike the libphonenumber
   * matching in isIgnoredNumber; only the first equal entry is removed.
   */
  public void removeIgnoredContact(Contact contact) {
    if (contact == null) {
      return;
    }

    List<Contact> contacts = getIgnoredContacts();
    for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext(); ) {
      if (iterator.next().getNumber().equals(contact.getNumber())) {
        iterator.remove();
        break;
      }
    }
    // Rewrites the whole list, which removes the key once the last contact is gone.
    saveIgnoredContacts(contacts);
  }

  public void removeIgnoredContact(String number) {
    if (number == null) {
      return;
    }

    List<Contact> contacts = getIgnoredContacts();
    for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext(); ) {
      if (iterator.next().getNumber().equals(number)) {
        iterator.remove();
        break;
      }
    }
    saveIgnoredContacts(contacts);
  }


  public void setEnableRecording(boolean value) {
    editor.putBoolean(enableRecordingKey, value);
    editor.commit();
  }

  public boolean isEnableRecording() {
    return preferences.getBoolean(enableRecordingKey, true);
  }

  /**
   * Maps a position straight into the value array, giving -1 for any index outside it.
   */
  public int getInboxSizeValue(int index) {
    return index >= 0 && index < inboxSizeValues.length ? inboxSizeValues[index] : -1;
  }

  public void setIncomingDelay(float value) {
    editor.putFloat(incomingDelayKey, value);
    editor.commit();
  }

  public void removeImportantContact(Contact contact) {
    if (contact == null) {
      return;
    }
    List<Contact> contacts = getImportantContacts();
    for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext(); ) {

      if (iterator.next().getNumber().equals(contact.getNumber())) {
        iterator.remove();
        break;
      }
    }
    saveImportantContacts(contacts);
  }

  public void setUseExternalPlayer(boolean externalPlayer) {
    editor.putBoolean(useExternalPlayerKey, externalPlayer);
    editor.commit();
  }

  public boolean isUseExternalPlayer() {
    return preferences.getBoolean(useExternalPlayerKey, false);
  }

  /**
   * A null number is treated as the empty string so the comparisons below never see null.
   */
  public boolean isIgnoredNumber(String number) {
    if (number == null) {
      number = "";
    }
    for (Contact contact : getIgnoredContacts()) {
      if (contact == null) {
        continue;
      }
      boolean isMatch;
      // Exact, national or short national number matches count as the same number
      PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance()
              .isNumberMatch(number, contact.getNumber());
      isMatch = matchType == PhoneNumberUtil.MatchType.EXACT_MATCH ||
              matchType == PhoneNumberUtil.MatchType.NSN_MATCH ||
              matchType == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
      AppLog.logInfo("ENcoded::", matchType + "");
      // The string-equality fallback still catches two identical numbers when libphonenumber
      // reports no match for them.
      if (isMatch || number.equals(contact.getNumber())) {
        return true;
      }
    }
    return false;
  }


  public void setAudioSource(int source) {
    editor.putInt(audioSourceKey, source);
    editor.commit();
  }

  public void setEnableIgnored(boolean isIgnored) {
    editor.putBoolean(enableIgnoredKey, isIgnored);
    editor.commit();
  }

  public boolean isEnableIgnored() {
    return preferences.getBoolean(enableIgnoredKey, true);
  }

  /**
   * Delegates to number matching, so a contact with a different name but a matching number counts
   * as ignored.
   */
  public boolean isIgnoredContact(Contact contact) {
    return contact != null && isIgnoredNumber(contact.getNumber());
  }

  public boolean isImportantNumber(String number) {
    if (number == null) {
      number = "";
    }
    for (Contact savedContact : getImportantContacts()) {
      if (savedContact == null) {
        continue;
      }
      boolean isMatch;
      // Exact, national or short national number matches count as the same number
      PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance()
              .isNumberMatch(number, savedContact.getNumber());
      isMatch = matchType == PhoneNumberUtil.MatchType.EXACT_MATCH ||
              matchType == PhoneNumberUtil.MatchType.NSN_MATCH ||
              matchType == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
      AppLog.logInfo("ENcoded::", matchType + "");
      if (isMatch || number.equals(savedContact.getNumber())) {
        return true;
      }
    }
    return false;
  }

  public void setRecordingMode(int mode) {
    editor.putInt(recordingModeKey, mode);
    editor.commit();
  }

  public void addIgnoredContact(Contact contact) {

    // The match check runs before the emptiness check; contacts whose number is empty are never
    // stored.
    if (contact == null || isIgnoredContact(contact) || TextUtils.isEmpty(contact.getNumber())) {
      return;
    }

    List<Contact> contacts = getIgnoredContacts();
    // Inserting at index 0 keeps the most recently added contact first in the saved JSON.
    contacts.add(0, contact);

    saveIgnoredContacts(contacts);
  }

  public void setShowNotification(boolean showNotification) {
    editor.putBoolean(showNotificationKey, showNotification);
    editor.commit();
  }

  public boolean isShowNotification() {
    return preferences.getBoolean(showNotificationKey, true);
  }

  public void setAudioLoudness(int loudness) {
    editor.putInt(audioLoudnessKey, loudness);
    editor.commit();
  }

  public void addImportantContact(Contact contact) {

    // Inserts at the front unless the number already matches an important contact, as for ignored
    // contacts.
    if (contact == null || isImportantNumber(contact.getNumber()) || TextUtils.isEmpty(contact.getNumber())) {
      return;
    }

    List<Contact> contacts = getImportantContacts();
    contacts.add(0, contact);

    saveImportantContacts(contacts);
  }

  public void setShowInGallery(boolean showInGallery) {
    editor.putBoolean(showInGalleryKey, showInGallery);
    editor.commit();
  }

  public boolean isShowInGallery() {
    return preferences.getBoolean(showInGalleryKey, false);
  }

  /**
   * Reads the stored key, defaulting to "100", and returns its position in inboxSizeKeys, or -1 if
   * that string is not in the array.
   */
  public int getInboxSizeIndex() {
    String key = preferences.getString(inboxSizeKey, "100");
    return indexOfValue(inboxSizeKeys, key);
  }

  public void setAudioFormat(int format) {
    editor.putInt(audioFormatKey, format);
    editor.commit();
  }

  /**
   * Resolves the stored key to its index, then reads the value at that same index, relying on both
   * resource arrays being aligned.
   */
  public int getInboxSize() {
    String key = preferences.getString(inboxSizeKey, "100");
    return inboxSizeValues[indexOfValue(inboxSizeKeys, key)];
  }

  /**
   * Returns the raw persisted key string rather than the number it maps to.
   */
  public String getInboxSizeText() {
    return preferences.getString(inboxSizeKey, "100");
  }

  /**
   * Defaults to the microphone source until setAudioSource writes the key.
   */
  public int getAudioSource() {
    return preferences.getInt(audioSourceKey, MediaRecorder.AudioSource.MIC);
  }

  public int getRecordingMode() {
    return preferences.getInt(recordingModeKey, 0);
  }

  public int getAudioLoudness() {
    return preferences.getInt(audioLoudnessKey, 20);
  }

  public int getAudioFormat() {
    return preferences.getInt(audioFormatKey, 0);
  }

  /**
   * Default is 1 for outgoing calls, against 0.5 in getIncomingDelay.
   */
  public float getOutgoingDelay() {
    return preferences.getFloat(outgoingDelayKey, 1f);
  }

  public float getIncomingDelay() {
    return preferences.getFloat(incomingDelayKey, 0.5f);
  }

  /**
   * Always returns a new mutable ArrayList, which callers edit and hand back to
   * saveIgnoredContacts; a missing key, an empty string or JSON that parses to null all give an
   * empty list.
   */
  public List<Contact> getIgnoredContacts() {
    List<Contact> contacts = new ArrayList<>();
    if (preferences.contains(ignoredContactsKey)) {
      String json = preferences.getString(ignoredContactsKey, null);
      if (TextUtils.isEmpty(json)) {
        return contacts;
      }
      // Parses to an array first because Gson cannot recover List<Contact> from a raw class token.
      Contact[] contactArray = new Gson().fromJson(json, Contact[].class);
      if (contactArray != null) {
        contacts.addAll(Arrays.asList(contactArray));
      }
    }
    return contacts;
  }

  /**
   * Same parsing as getIgnoredContacts, applied to the important-contacts key.
   */
  public List<Contact> getImportantContacts() {
    List<Contact> contacts = new ArrayList<>();
    if (preferences.contains(importantContactsKey)) {
      String json = preferences.getString(importantContactsKey, null);
      if (TextUtils.isEmpty(json)) {
        return contacts;
      }
      Contact[] contactArray = new Gson().fromJson(json, Contact[].class);
      if (contactArray != null) {
        contacts.addAll(Arrays.asList(contactArray));
      }
    }
    return contacts;
  }



}
