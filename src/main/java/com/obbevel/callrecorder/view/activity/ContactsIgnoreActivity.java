/*
 * Shows the ignored contacts kept in RecorderSettings as a list sorted by name, and lets the user
 * remove one or add one picked from the phone's contacts. On create, the views are bound and the
 * list and adapter are set up. A LoadContactsTask then reads and sorts the stored contacts off the
 * main thread and hands them to the adapter. Removing or adding a contact writes to the store
 * first and then to the adapter, after which updateEmptyState swaps between the list and the empty
 * text. The loading flag is shared by the task and the UI methods, and empty-state changes are
 * held back while it is set.
 */
package com.obbevel.callrecorder.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.adapter.ContactAdapter;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsIgnoreActivity extends ToolbarActivity {

  /**
   * True from the task's onPreExecute until its result is shown or it is cancelled; while true,
   * updateEmptyState leaves visibility alone.
   */
  private boolean loading;

    @BindView(R.id.sticky_list_view)
    StickyListHeadersListView mStickyListHeadersListView;
    @BindView(R.id.loading_container)
    RelativeLayout mLoadingContainer;
    @BindView(R.id.no_items_txt)
    TextView mNoContacts;


    /**
     * The current load, kept so that a new load or onDestroy can cancel it while loading is true.
     */
    LoadContactsTask loadTask;
    ContactAdapter adapter;

  /**
   * Returns false, so a long press is not consumed here.
   */
  private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      return false;
    }
  };

    /**
     * The last dialog built by showOptionsDialog or showMessage, held so onStop can dismiss it.
     */
    AlertDialog dialog;

  private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter item at the tapped row is cast to Contact; a null item is ignored and no
      // dialog opens.
      Contact ignoredContact = (Contact) adapter.getItem(position);
      if (ignoredContact == null) {
        return;
      }
      showOptionsDialog(ignoredContact);
    }
  };

  /**
   * Assigned in onCreate before the first load, because doInBackground reads it.
   */
  RecorderSettings contactStore;

    /**
     * Only doInBackground runs off the main thread, so it reads the store and sorts but touches no
     * views; the other callbacks run on the main thread.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {
        protected List<Contact> doInBackground(Void... params) {
            return loadIgnoredContacts(params);
        }

        /**
         * Runs instead of onPostExecute after cancel; it only clears the flag and leaves the views
         * as onPreExecute set them.
         */
        protected void onCancelled(List<Contact> contacts) {
            resetLoading(contacts);
        }

        protected void onPreExecute() {
            loading = true;
            mStickyListHeadersListView.setVisibility(View.INVISIBLE);
            mNoContacts.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(List<Contact> contacts) {
            showContacts(contacts);
        }

        protected List<Contact> loadIgnoredContacts(Void[] params) {
            List<Contact> contacts = contactStore.getIgnoredContacts();
            sortContacts(contacts);
            return contacts;
        }

        protected void resetLoading(List<Contact> contacts) {
            // super here is AsyncTask's own onCancelled, not this class's override, so there is no
            // recursion.
            super.onCancelled(contacts);
            loading = false;
        }

        protected void showContacts(List<Contact> contacts) {
            // The flag is cleared before updateEmptyState; otherwise that call would do nothing
            // and leave both the list and the empty text hidden.
            loading = false;
            mLoadingContainer.setVisibility(View.INVISIBLE);
            adapter.setContacts(contacts);
            updateEmptyState(!adapter.isEmpty());
        }
    }

  private void showOptionsDialog(final Contact contact) {
    // The order of this array must match the switch below: position 0 removes the contact from the
    // ignore list, position 1 opens it, and any other index only dismisses.
    final String[] options = getResources().getStringArray(R.array.ignored_contact_options);

    // Setup builder
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    ListAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialogInterface, final int idx) {
        dialogInterface.dismiss();
        switch (idx) {
          case 0:
            removeContact(contact);
            break;
          case 1:
            CallRecorderUtils.openContact(ContactsIgnoreActivity.this, -1, contact.getNumber(), contact.getName());
            break;
          default:
        }
      }
    }).setCancelable(true).setTitle(getString(R.string.options));
    // Kept in the field so onStop can dismiss it; it is shown only while the activity is not
    // finishing, so no window is attached to an activity that is going away.
    dialog = builder.create();

    // Show the dialog
    if (!isFinishing()) {
      dialog.show();
    }
  }

  private void sortContacts(List<Contact> contacts) {
    Collections.sort(contacts, new Comparator<Contact>() {
      @Override
      public int compare(Contact contact, Contact otherContact) {
        // Lower-cases both names, so case is ignored: "bob" and "Alice" compare as "bob" and
        // "alice", and Alice sorts first. The list is sorted in place.
        return contact.getName().toLowerCase().compareTo(otherContact.getName().toLowerCase());
      }
    });
  }

  private void removeContact(Contact ignoredContact) {
    // The store is changed first, then the adapter, so the saved list and the shown list stay
    // alike; removing the last contact brings up the empty text.
    contactStore.removeIgnoredContact(ignoredContact);
    adapter.removeContact(ignoredContact);
    updateEmptyState(!adapter.isEmpty());
  }

  /**
   * hasItems means the adapter holds at least one contact.
   */
  private void updateEmptyState(boolean hasItems) {
    // While a load runs, its onPostExecute sets the visibility when it ends, so calls made in the
    // meantime change nothing.
    if (!loading) {
      if (hasItems) {
        mStickyListHeadersListView.setVisibility(View.VISIBLE);
        mNoContacts.setVisibility(View.INVISIBLE);
      } else {
        mStickyListHeadersListView.setVisibility(View.INVISIBLE);
        mNoContacts.setVisibility(View.VISIBLE);
      }
    }
  }

  private void showMessage(int messageId) {
    // The OK button has no listener; an AlertDialog button dismisses the dialog by itself.
    dialog = new AlertDialog.Builder(this).setMessage(messageId).setCancelable(true)
            .setPositiveButton(R.string.ok, null).create();
    if (!isFinishing()) {
      dialog.show();
    }
  }

  private void handlePickedContact(Intent intent) {
    Cursor cursor = null;
    try {
      Uri contactUri = intent.getData();
      // The URI comes from the phone picker started in pickContact, so the single row read here is
      // one phone entry.
      cursor = this.getContentResolver().query(contactUri, null, null, null, null);
      if (cursor == null) {
        return;
      }
      // Any exception while reading the row is caught and logged below; the store is only written
      // after all reads succeed, so a failed read adds nothing.
      cursor.moveToFirst();
      int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
      int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
      int idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
      int hasPhoneIdx = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
      String phoneNo = cursor.getString(phoneIdx);
      String name = cursor.getString(nameIdx);
      cursor.getLong(idIdx);
      int hasPhone = cursor.getInt(hasPhoneIdx);
      // Rejected with a message, and nothing stored, when the contact has no phone number or the
      // number is empty.
      if ((hasPhone == 0) || TextUtils.isEmpty(phoneNo)) {
        showMessage(R.string.contact_has_no_phone_number);
        return;
      }
      Contact ignoredContact = new Contact(phoneNo, name);
      // The duplicate check asks the store, so a contact that is already ignored is not added
      // twice.
      if (contactStore.isIgnoredContact(ignoredContact)) {
        showMessage(R.string.contact_is_already_ignore);
        return;
      }

      contactStore.addIgnoredContact(ignoredContact);
      // The new contact goes in at position 0. The list returned by insertContact is then re-sorted,
      // so it lands in name order before the refresh.
      sortContacts(adapter.insertContact(0, ignoredContact));
      adapter.notifyDataSetChanged();
      updateEmptyState(!adapter.isEmpty());
      Toast.makeText(getApplicationContext(), getString(R.string.contact_added), Toast.LENGTH_LONG).show();
      AppLog.logInfo("SettingsFragment::", name + ", " + phoneNo);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.logInfo("SettingsFragment::", e.getMessage());
    } finally {
      // Runs on every path, including the early returns, so an opened cursor is always closed.
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public Intent getParentActivityIntent() {
    Intent intent = super.getParentActivityIntent();
    if (intent != null) {
      // CLEAR_TOP closes the activities above the parent when it is already in the task, instead
      // of stacking a new parent on top; setFlags replaces any flags already set.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    return intent;
  }

  public void pickContact() {
    // Picks among phone entries rather than whole contacts, so the result points at a single
    // number.
    Intent contactChooserIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    // If no app can handle the pick, nothing happens and no message is shown.
    if (contactChooserIntent.resolveActivity(getPackageManager()) != null) {
      startActivityForResult(contactChooserIntent, 110);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        // Must match the request code used in pickContact.
        case 110:
          handlePickedContact(data);
          break;
        default:
        }
    } else {
      // Any non-OK result, including the user backing out of the picker, is only logged.
      AppLog.logInfo("SettingsFragment", "Failed to pick contact");
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_contacts_ignore);
      // The layout must be set before binding, because the @BindView fields are looked up in it.
      ButterKnife.bind(this);
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.ignored_contacts);
    }
    // setupList creates the adapter and contactStore is assigned before loadContacts, because the
    // task's callbacks use the adapter and its background step reads the store.
    setupList();
    contactStore = RecorderSettings.getInstance(this);
    loadContacts();
  }

  private void loadContacts() {
    // A load still running is cancelled before a new one starts, so only the latest result reaches
    // the adapter.
    if (loadTask != null && loading) {
      loadTask.cancel(true);
      loadTask = null;
    }
    loadTask = new LoadContactsTask();
    loadTask.execute();
  }

  private void setupList() {
    adapter = new ContactAdapter(this);
    // Headers scroll with the list instead of sticking to the top.
    mStickyListHeadersListView.setAreHeadersSticky(false);
    mStickyListHeadersListView.setOnItemClickListener(clickListener);
    mStickyListHeadersListView.setOnItemLongClickListener(longClickListener);
    mStickyListHeadersListView.getWrappedList().setSelectionAfterHeaderView();
    mStickyListHeadersListView.setAdapter(adapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.ignore_contact_menu, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After cancel, onPostExecute does not run, so the task cannot touch the views of a destroyed
    // activity; only onCancelled runs and clears the flag.
    if (loading && loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    loading = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      // Starts the picker; the chosen contact comes back through onActivityResult.
      case R.id.add_contact:
        pickContact();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Dismissing here keeps a dialog from outliving the visible activity; the field is cleared so
    // a later onStop does not touch it again.
    if (dialog != null) {
        dialog.dismiss();
    }
    dialog = null;
  }
}
