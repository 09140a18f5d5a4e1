/*
 * Shows the recording history for one phone number, which arrives as a JSON CallRecord in the
 * intent's EXTRA_TEXT. onCreate binds the views and builds the sticky list, then handleIntent
 * parses the record and starts LoadRecordingsTask, which queries the repository on a pool thread
 * and fills the adapter. A long-press starts a contextual action mode whose menu deletes, shares,
 * saves or selects all rows; delete and save ask for confirmation, then run background tasks that
 * post EventBus events. The activity registers on the bus in onResume and unregisters in
 * onDestroy, and its subscribers add, update or remove rows, including for the events its own
 * tasks post. The shared loading flag holds back filtering and empty-state changes while a load
 * runs.
 */
package com.obbevel.callrecorder.view.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallContract;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.CallHolder;
import com.obbevel.callrecorder.event.CallListHolder;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.event.RecordHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.adapter.RecordedStickyAdapter;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as both item-click listeners for the list; setupList registers this instance for each,
 * and both handlers subtract the list's header view count from the position.
 */
public class ContactHistory extends ToolbarActivity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * ButterKnife assigns these three views in onCreate's bind call, so they are null until then
     * and setupList must run after it.
     */
    @BindView(R.id.sticky_list_view)
    StickyListHeadersListView mStickyListHeadersListView;
    @BindView(R.id.tv_no_recorded)
    TextView mNoRecorded;
    @BindView(R.id.loading_container)
    RelativeLayout mLoadingContainer;

    /**
     * Created in onCreate and then read from background threads by the load, delete and save
     * tasks.
     */
    CallRepository database;
    RecordedStickyAdapter adapter;
    /**
     * Non-null only while the selection bar is shown; onDestroyActionMode sets it back to null,
     * and the click handlers branch on it to choose between selecting and opening a row.
     */
    ActionMode actionMode;
    private RecorderSettings settings;
    private MenuItem searchMenuItem;
    /**
     * True while the search view is open; long-press selection is refused while it is set, and
     * onStart collapses the search item only when it is false.
     */
    private boolean searchActive;
    /**
     * Set in LoadRecordingsTask.onPreExecute and cleared in its onPostExecute or onCancelled;
     * while true, setSearchQuery and updateEmptyState do nothing, so the loading container is not
     * hidden early.
     */
    private boolean loading = false;
    private LoadRecordingsTask loadTask;
    private DeleteRecordingsTask deleteTask;
    private SaveRecordingsTask saveTask;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Record parsed from the intent; its phone number selects the rows to load and is matched
     * against the numbers in incoming events.
     */
    private CallRecord contactRecording;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes the status-bar tint applied in startSelectionMode and clears the selection;
            // nulling the field lets the next long-press start a fresh mode.
            resetStatusBarColor();
            if (adapter != null) {
                adapter.clearSelection();
            }
            actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.contact_history_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Handing off the current selection here leaves each menu action to decide whether the
            // mode finishes.
            List<CallRecord> selectedCalls = adapter.getSelectedCalls();
            handleMenuItem(selectedCalls, item);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again on each invalidate() after a toggle, so the title follows the selection;
            // with 4 rows and 4 selected it reads deselect all, with 3 of 4 it reads select all.
            boolean allSelected = adapter.countSelected() == adapter.getCount();
            MenuItem selectAllMenuItem = menu.findItem(R.id.select_all);
            if (allSelected) {
                selectAllMenuItem.setTitle(R.string.deselect_all);
            } else {
                selectAllMenuItem.setTitle(R.string.select_all);
            }
            // Save is offered only when at least one selected call is not yet saved; if every
            // selected call is saved the item is hidden, matching markRecordingsSaved, which skips
            // saved calls anyway.
            boolean shouldShowSave = false;
            List<CallRecord> selectedCalls = adapter.getSelectedCalls();

            for (CallRecord call : selectedCalls) {
                if (!call.isSaved()) {
                    shouldShowSave = true;
                    break;
                }
            }
            menu.findItem(R.id.save_recordings).setVisible(shouldShowSave);
            return true;
        }
    };

    /**
     * Copies the recording into a subfolder of the saved directory named with the current date as
     * yyyy-MM-dd, keeping the original file name. It returns the new path, or null when the folder
     * cannot be ensured, the source file is missing or the copy fails. It runs on the save task's
     * background thread.
     */
    private String copyToSavedFolder(CallRecord callRecord) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateFolderName = format.format(new Date());
        File targetDateFolder = CallRecorderUtils.ensureDirectory(this,
                CallRecorderService.savedDir + File.separator + dateFolderName);
        if (targetDateFolder != null) {
            String currentFilename = callRecord.getFileName();
            String currentTargetFilename =
                    targetDateFolder.getPath() + File.separator + currentFilename;
            File targetFile = new File(currentTargetFilename);
            File source = new File(callRecord.getFilePath());
            if (source.exists()) {
                if (CallRecorderUtils.copyFile(source, targetFile)) {
                    return currentTargetFilename;
                }
            }
        }
        return null;
    }

    /**
     * The yes button finishes the action mode, which clears the adapter selection, and then starts
     * SaveRecordingsTask on the default serial executor. The cancel button only finishes the mode,
     * while dismissing with back or an outside tap leaves the mode and selection in place.
     */
    private void confirmSave(final List<CallRecord> recordings) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String message = getString(R.string.save_recorded_calls_confirm);
        builder.setMessage(message)
                .setTitle(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                            int i) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        saveTask = new SaveRecordingsTask(recordings);
                        saveTask.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                            int i) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                })
                .setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Menu ids not listed here are ignored and leave the action mode open.
     */
    private void handleMenuItem(List<CallRecord> selectedRecordings, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_recordings:
                confirmDelete(selectedRecordings);
                break;
            case R.id.share_recordings:
                shareRecordings(selectedRecordings);
                break;
            case R.id.save_recordings:
                confirmSave(selectedRecordings);
                break;
            case R.id.select_all:
                toggleSelectAll();
                break;
        }
    }

    /**
     * Runs on a background thread. For each non-null, unsaved record it copies the file to the
     * dated saved folder when the gallery setting is on, and triggers a media scan only when the
     * copy succeeds. A failed copy keeps the original path, so the row is still updated. The map
     * holds true when updateCall reports more than zero rows changed; null or already-saved
     * records get no entry.
     */
    private HashMap<CallRecord, Boolean> markRecordingsSaved(
            List<CallRecord> recordings) {
        HashMap<CallRecord, Boolean> resultMap = new HashMap<>();
        boolean showInGallery = settings.isShowInGallery();
        for (CallRecord callRecord : recordings) {
            if (callRecord != null && !callRecord.isSaved()) {
                if (showInGallery) {
                    String filePath = copyToSavedFolder(callRecord);
                    if (filePath == null) {
                        filePath = callRecord.getFilePath();
                    } else {
                        CallRecorderUtils.scanMediaFile(this, filePath);
                    }
                    callRecord.setFilePath(filePath);
                }
                // Rewrites the whole row with the record's current fields, passing the current
                // time in milliseconds as the second argument.
                boolean updated = database.updateCall(
                        callRecord.getId(),
                        System.currentTimeMillis(),
                        callRecord.getDirection(),
                        callRecord.getPhoneNumber(),
                        callRecord.getDuration(),
                        callRecord.getFilePath(),
                        callRecord.getFileName(),
                        callRecord.getNote()) > 0;
                resultMap.put(callRecord, updated);
            }
        }
        return resultMap;
    }

    /**
     * Ignored during a load so the loading container stays the only visible view;
     * LoadRecordingsTask.onPostExecute clears the flag before it calls this.
     */
    private void updateEmptyState(boolean listNotEmpty) {
        if (!loading) {
            if (listNotEmpty) {
                mStickyListHeadersListView.setVisibility(View.VISIBLE);
                mNoRecorded.setVisibility(View.INVISIBLE);
            } else {
                mStickyListHeadersListView.setVisibility(View.INVISIBLE);
                mNoRecorded.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When createShareIntent returns null no chooser opens, but the action mode still finishes and
     * the selection is cleared.
     */
    private void shareRecordings(List<CallRecord> selectedRecordings) {
        Intent intent = CallRecorderUtils.createShareIntent(this, selectedRecordings);
        if (intent != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Works like confirmSave, but starts DeleteRecordingsTask and skips showing the dialog when
     * the activity is already finishing.
     */
    private void confirmDelete(final List<CallRecord> calls) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String message = getString(R.string.delete_recordings_confirm);
        builder.setMessage(message)
                .setTitle(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                            int i) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        deleteTask = new DeleteRecordingsTask(calls);
                        deleteTask.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                            int i) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                })
                .setCancelable(true);
        alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * DeleteRecordingsTask reads the returned array by the same index as the id list, so it relies
     * on one status per id in the same order.
     */
    private Boolean[] deleteFromDatabase(List<Long> deletions) {
        return database.deleteCalls(deletions);
    }

    /**
     * Selects all rows unless every row is already selected. For example, with 5 rows and 2
     * selected it selects all 5 and titles the mode 5; with 5 of 5 it deselects all and finishes
     * the mode.
     */
    private void toggleSelectAll() {
        // if not all selected, will select all
        boolean selectionState = adapter.countSelected() != adapter.getCount();
        adapter.selectAll(selectionState);
        if (actionMode != null) {
            if (!selectionState) {
                actionMode.finish();
            } else {
                actionMode.setTitle(Integer.toString(adapter.countSelected()));
                actionMode.invalidate();
            }
        }
    }

    /**
     * Each failed check shows a toast and finishes the activity: a missing intent, empty JSON,
     * JSON that parses to null, or a record without a phone number. Only a record that passes
     * every check starts loading.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            String json = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(json)) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_data),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                Gson gson = new Gson();
                contactRecording = gson.fromJson(json, CallRecord.class);
                if (contactRecording == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_data),
                            Toast.LENGTH_LONG).show();
                    finish();
                } else if (TextUtils.isEmpty(contactRecording.getPhoneNumber())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_number),
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    loadRecordings();
                }
            }
        }
    }

    /**
     * The adapter starts empty here; LoadRecordingsTask.onPostExecute fills it later with
     * setCalls. Headers are set to scroll with the list instead of pinning.
     */
    private void setupList() {
        adapter = new RecordedStickyAdapter(this);
        adapter.setShowSaved(true);
        mStickyListHeadersListView.setAreHeadersSticky(false);
        mStickyListHeadersListView.setOnItemClickListener(this);
        mStickyListHeadersListView.setOnItemLongClickListener(this);
        mStickyListHeadersListView.setPadding(0, 0, 0, 0);
        mStickyListHeadersListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mStickyListHeadersListView.getWrappedList().setHeaderDividersEnabled(false);
        mStickyListHeadersListView.getWrappedList().setSelectionAfterHeaderView();
        mStickyListHeadersListView.setAdapter(adapter);
    }

    /**
     * Search collapse and close pass null here; the call is skipped before setupList has run or
     * while a load is in progress.
     */
    public void setSearchQuery(String text) {
        if (adapter != null && !loading) {
            adapter.applyFilter(text);
        }
    }

    /**
     * Returns null when the mode did not start, and the status bar is tinted only on Lollipop and
     * later; resetStatusBarColor restores the normal colour when the mode ends.
     */
    public ActionMode startSelectionMode(ActionMode.Callback callback) {
        ActionMode actionMode = super.startSupportActionMode(callback);
        if (actionMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.actionModePrimaryDark));
            }
        }
        return actionMode;
    }

    /**
     * A load that is still running is cancelled with interruption before a new one starts. The
     * thread-pool executor lets the query run alongside delete or save tasks, which use the serial
     * executor.
     */
    public void loadRecordings() {
        if (!isFinishing()) {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new LoadRecordingsTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void resetStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Order matters: views are bound before setText and setupList, and the repository and settings
     * exist before handleIntent starts the load task that reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_history);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.contact_history));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        database = new CallRepository(this);
        settings = RecorderSettings.getInstance(this);
        mNoRecorded.setText(getString(R.string.no_history));
        setupList();
        handleIntent();
    }

    /**
     * The expand, collapse, close and search-click listeners keep searchActive in step with the
     * search view. Typed text is trimmed before filtering, and returning false on submit leaves
     * the SearchView's default submit handling in place.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                searchActive = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchActive = false;
                setSearchQuery(null);
                return true;
            }
        });
        SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setSearchQuery(newText.trim());
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchActive = false;
                setSearchQuery(null);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchActive = true;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);
        searchAutoComplete.setHint(R.string.search_hint);
        searchAutoComplete.setHintTextColor(Color.parseColor("#b6b6b6"));
        searchAutoComplete.setTextColor(Color.WHITE);
        return true;
    }

    /**
     * Removes each deleted call by id, passing true only for the last element; three calls give
     * false, false, true. The empty state is rechecked once at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteRecordingsEvent(CallListHolder callListHolder) {
        if (callListHolder != null) {
            if (callListHolder.getCalls() != null && adapter != null) {
                List<CallRecord> calls = callListHolder.getCalls();
                for (int i = 0; i < calls.size(); i++) {
                    CallRecord callRecord = calls.get(i);
                    if (callRecord != null) {
                        long id = callRecord.getId();
                        adapter.removeById(id, i == calls.size() - 1);
                    }
                }
                updateEmptyState(!adapter.isEmpty());
            }
        }
    }

    /**
     * A load is cancelled only while one is in progress; open dialogs are dismissed and their
     * fields cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (loading && loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        alertDialog = null;
        loading = false;
    }

    /**
     * Clicks on header views are ignored. In selection mode a click toggles the row and finishes
     * the mode when nothing is left selected. Otherwise it opens the call's details by content URI
     * with the fromHistory extra, and clearing searchActive makes onStart collapse the search view
     * on return.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int headerViewCount = mStickyListHeadersListView.getHeaderViewsCount();
        if (headerViewCount <= position) {
            position = position - headerViewCount;
            if (actionMode != null) {
                int countSelected = adapter.toggleSelection(position);
                if (countSelected == 0) {
                    actionMode.finish();
                } else {
                    actionMode.setTitle(Integer.toString(countSelected));
                    actionMode.invalidate();
                }
            } else {
                CallRecord itemCallRecord = adapter.getCallAt(position);
                if (itemCallRecord != null) {

                    Intent intent = new Intent(this, CallDetailsActivity.class);
                    intent.setData(CallContract.CallColumns.buildUri(itemCallRecord.getId()));
                    intent.putExtra("fromHistory", true);
                    startActivity(intent);
                    searchActive = false;
                }
            }
        }
    }

    /**
     * While searching, returning false leaves the long-press unconsumed and selects nothing.
     * Otherwise the first selected row starts the action mode; for example, toggling gives 1, a
     * mode starts and is titled 1. Deselecting the last row finishes the mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        boolean consumeLongClick = true;
        int headerViewCount = mStickyListHeadersListView.getHeaderViewsCount();
        AppLog.logInfo("POSITIONS::", headerViewCount + ", " + position);
        if (headerViewCount <= position) {
            if (searchActive) {
                // disable hold while searching
                consumeLongClick = false;
            } else {
                position = position - headerViewCount;
                int countSelected = adapter.toggleSelection(position);
                if (countSelected == 0 && actionMode != null) {
                    actionMode.finish();
                } else {
                    if (actionMode == null && countSelected > 0) {
                        actionMode = startSelectionMode(actionModeCallback);
                    }
                    if (actionMode != null) {
                        actionMode.setTitle(Integer.toString(countSelected));
                        actionMode.invalidate();
                    }
                }
            }
        }
        return consumeLongClick;
    }

    /**
     * A new recording is added only when libphonenumber rates its number an exact, national or
     * short national match with the contact's number; no match or a non-number is ignored. The
     * list then scrolls to position 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewRecordingEvent(CallHolder event) {
        if (event != null && event.getCall() != null) {
            CallRecord addCall = event.getCall();
            if (adapter != null && contactRecording != null) {
                if (!TextUtils.isEmpty(addCall.getPhoneNumber())) {
                    PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance()
                            .isNumberMatch(addCall.getPhoneNumber(), contactRecording.getPhoneNumber());
                    boolean isContactMatch =
                            match == PhoneNumberUtil.MatchType.EXACT_MATCH
                                    || match == PhoneNumberUtil.MatchType.NSN_MATCH
                                    || match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
                    if (isContactMatch) {
                        adapter.addCall(addCall);
                        if (mStickyListHeadersListView != null) {
                            mStickyListHeadersListView.setSelection(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs synchronously for the list posted by SaveRecordingsTask and also for lists from other
     * posters. Only entries whose number matches the contact, by the same three match types, are
     * updated, with false as the second argument.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewSavedRecordingsEvent(RecordListHolder event) {
        if (event != null) {
            if (event.getCalls() != null && adapter != null) {
                List<CallRecord> calls = event.getCalls();
                for (int i = 0; i < calls.size(); i++) {
                    CallRecord callRecord = calls.get(i);
                    if (callRecord != null) {
                        if (!TextUtils.isEmpty(callRecord.getPhoneNumber())) {
                            PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance()
                                    .isNumberMatch(callRecord.getPhoneNumber(), contactRecording.getPhoneNumber());
                            boolean isContactMatch =
                                    match == PhoneNumberUtil.MatchType.EXACT_MATCH
                                            || match == PhoneNumberUtil.MatchType.NSN_MATCH
                                            || match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
                            if (isContactMatch) {
                                adapter.updateCall(callRecord, false);
                            }
                        }
                    }
                }
                updateEmptyState(!adapter.isEmpty());
            }
        }
    }

    /**
     * The home button finishes this activity instead of navigating up to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * onResume runs on every return to the foreground, so registration is guarded; since
     * unregistering happens only in onDestroy, events also arrive while the activity is paused or
     * stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Collapses a leftover search view, for example after returning from call details, which
     * cleared searchActive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!searchActive && searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Refreshes a single changed recording in place, passing true as the second argument.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRecordingEvent(RecordHolder event) {
        if (event != null && event.getCall() != null && adapter != null) {
            adapter.updateCall(event.getCall(), true);
        }
    }

    /**
     * Copies the given list into its own list when constructed; a null list leaves it empty.
     */
    private class DeleteRecordingsTask extends AsyncTask<Void, Void, HashMap<CallRecord, Boolean>> {

        List<CallRecord> recordings = new ArrayList<>();

        DeleteRecordingsTask(List<CallRecord> recordings) {
            if (recordings != null) {
                this.recordings.addAll(recordings);
            }
        }

        @Override
        protected HashMap<CallRecord, Boolean> doInBackground(Void... args) {
            HashMap<CallRecord, Boolean> resultsMap = new HashMap<>();
            List<Long> ids = new ArrayList<>();
            for (CallRecord item : recordings) {
                ids.add(item.getId());
            }
            //items deleted
            Boolean[] statuses = deleteFromDatabase(ids);

            //loop through to update statuses
            for (int i = 0; i < recordings.size(); i++) {
                CallRecord callRecord = recordings.get(i);
                if (statuses[i]) {
                    CallRecorderUtils
                            .deleteMediaEntry(getContentResolver(), new File(callRecord.getFilePath()));
                    CallRecorderUtils.deleteRecursively(callRecord.getFilePath());
                    CallRecorderUtils
                            .scanMediaFile(ContactHistory.this, callRecord.getFilePath());
                }
                resultsMap.put(callRecord, statuses[i]);
            }
            return resultsMap;
        }

        @Override
        protected void onPostExecute(HashMap<CallRecord, Boolean> deleted) {
            super.onPostExecute(deleted);
            Set<CallRecord> deletedRecords = deleted.keySet();
            List<CallRecord> finalDeleted = new ArrayList<>();
            //loop through items that were deleted from the db and add to a list to be pushed to the events
            for (CallRecord callRecord : deletedRecords) {
                if (callRecord != null) {
                    if (deleted.get(callRecord)) {
                        finalDeleted.add(callRecord);
                    }
                }
            }
            //push event for deleted items
            EventBus.getDefault().post(new CallListHolder(finalDeleted));
            //dismiss progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            adapter.notifyDataSetChanged();
            updateEmptyState(!adapter.isEmpty());
            Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ContactHistory.this);
            progressDialog.setMessage(getString(R.string.delete_recordings_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Loads the contact's calls on a background thread; cancellation clears the loading flag so
     * filtering works again.
     */
    private class LoadRecordingsTask extends AsyncTask<Void, Void, List<CallRecord>> {

        @Override
        protected List<CallRecord> doInBackground(Void... args) {
            return database.findMatchingCalls(contactRecording);
        }

        @Override
        protected void onCancelled(List<CallRecord> result) {
            super.onCancelled(result);
            loading = false;
        }

        @Override
        protected void onPostExecute(List<CallRecord> result) {
            // The loading flag must be cleared before updateEmptyState, which does nothing while
            // it is set. The UI is left alone if the activity is finishing.
            loading = false;
            if (!isFinishing()) {
                adapter.setCalls(result);
                updateEmptyState(!adapter.isEmpty());
                mLoadingContainer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides both the list and the empty text so that only the loading container shows
            // until the result arrives.
            loading = true;
            mStickyListHeadersListView.setVisibility(View.INVISIBLE);
            mNoRecorded.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the selected recordings through markRecordingsSaved on a background thread, behind the
     * same non-cancelable progress dialog used for deletion.
     */
    private class SaveRecordingsTask extends AsyncTask<Void, Void, HashMap<CallRecord, Boolean>> {

        List<CallRecord> recordings = new ArrayList<>();

        SaveRecordingsTask(List<CallRecord> recordings) {
            if (recordings != null) {
                this.recordings.addAll(recordings);
            }
        }

        @Override
        protected HashMap<CallRecord, Boolean> doInBackground(Void... args) {
            return markRecordingsSaved(recordings);
        }

        @Override
        protected void onPostExecute(HashMap<CallRecord, Boolean> saved) {
            super.onPostExecute(saved);
            Set<CallRecord> savedRecords = saved.keySet();
            List<CallRecord> finalSaved = new ArrayList<>();
            // Only records whose row update succeeded are marked saved and posted.
            // onNewSavedRecordingsEvent receives them synchronously before the adapter is
            // refreshed.
            for (CallRecord callRecord : savedRecords) {
                if (callRecord != null) {
                    if (saved.get(callRecord)) {
                        callRecord.setSaved(1);
                        finalSaved.add(callRecord);
                    }
                }
            }
            EventBus.getDefault().post(new RecordListHolder(finalSaved));
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            adapter.notifyDataSetChanged();
            updateEmptyState(!adapter.isEmpty());
            Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ContactHistory.this);
            progressDialog.setMessage(getString(R.string.save_recordings_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
