/*
 * Shows unsaved call recordings in a sticky-header list, fills it from the repository on a
 * background task, and keeps it in step with events from the default EventBus while the fragment
 * is registered. A long press starts a contextual action mode whose menu saves, shares or deletes
 * the chosen records, or toggles selecting all of them. Save and delete ask for confirmation, then
 * run on background tasks whose results are applied on the main thread. While the load task runs,
 * the loading flag is set, so showList leaves visibility alone and search queries are dropped.
 * onCreateView must run first, because it binds the views and creates the repository, settings and
 * adapter that every handler uses.
 */
package com.obbevel.callrecorder.view.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.CallHolder;
import com.obbevel.callrecorder.event.CallListHolder;
import com.obbevel.callrecorder.event.EmptyHolder;
import com.obbevel.callrecorder.event.RecordHolder;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.actionmode.ActionModeHost;
import com.obbevel.callrecorder.view.adapter.RecordedStickyAdapter;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.widget.observallistview.ScrollCallbacks;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;
import com.google.gson.Gson;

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
 * Rows handle their own taps and long presses: a tap opens the player or toggles selection, and a
 * long press starts selection.
 */
public class RecordedCallsInbox extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @BindView(R.id.sticky_list_view)
    StickyListHeadersListView mStickyListHeadersListView;
    @BindView(R.id.tv_no_recorded)
    TextView mNoRecorded;

    @BindView(R.id.ad_container)
    FrameLayout mAdContainer;
    @BindView(R.id.loading_container)
    RelativeLayout mLoadingContainer;
    /**
     * Created in setupListView during onCreateView and null before that, which is why the event
     * handlers check it before use.
     */
    RecordedStickyAdapter adapter;
    CallRepository repository;
    // For the background tasks, which may still run after the user has left the page.
    private Context appContext;
    /**
     * Non-null only from the long press that starts the mode until onDestroyActionMode clears it;
     * tap handling branches on whether it is set.
     */
    ActionMode actionMode;
    private RecorderSettings settings;
    private SaveRecordingsTask saveTask;
    private DeleteRecordingsTask deleteTask;
    private LoadRecordingsTask loadTask;
    /**
     * Shared by the save and delete tasks; a second task started before the first ends replaces
     * the reference, and onDestroy dismisses only the latest one.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the load task's onPreExecute until its onPostExecute or onCancelled, and reset in
     * onDestroy.
     */
    private boolean loading = false;
    /**
     * Holds the latest save or delete confirmation so onDestroy can dismiss it if it is still
     * open.
     */
    private AlertDialog dialog;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            getActivity().getMenuInflater().inflate(R.menu.recording_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // An empty adapter counts as all selected (0 == 0); with 3 of 3 rows selected the item
            // reads "deselect all", with 2 of 3 it reads "select all".
            boolean allSelected = adapter.countSelected() == adapter.getCount();
            MenuItem selectMenu = menu.findItem(R.id.select_all);
            if (allSelected) {
                selectMenu.setTitle(R.string.deselect_all);
            } else {
                selectMenu.setTitle(R.string.select_all);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            List<CallRecord> selectedCalls = adapter.getSelectedCalls();
            handleMenuItem(selectedCalls, menuItem);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the mode ends; it restores the toolbar, clears row selection and resets
            // the field so the next long press starts a fresh mode.
            ActionModeHost host = getActionModeHost();
            if (host != null) {
                host.setupToolbar();
            }
            if (adapter != null) {
                adapter.clearSelection();
            }
            RecordedCallsInbox.this.actionMode = null;
        }
    };

    @Override
    public void finishActionMode() {
        // Finishing the mode leads to onDestroyActionMode, which does the cleanup; with no mode
        // open only the first log line is written.
        AppLog.logInfo("ActionMode::", "will_finished");
        if (actionMode != null) {
            actionMode.finish();
            AppLog.logInfo("ActionMode::", "finished");
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public ListView getListView() {
        // Returns the plain ListView inside the sticky wrapper, or null before the views are
        // bound.
        return mStickyListHeadersListView != null ? mStickyListHeadersListView.getWrappedList() : null;
    }

    @Override
    public void onSearchQueryChanged(String query) {
        // Queries that arrive while a load runs are dropped, not queued, so the list shows
        // unfiltered data after the load until the query changes again.
        if (adapter != null && !loading) {
            adapter.applyFilter(query);
        }
    }

    /**
     * Only the latest load delivers results: an earlier task is cancelled first, and its
     * onCancelled resets the loading flag. The thread pool executor lets it run alongside save and
     * delete tasks, which use execute() and so share AsyncTask's serial executor.
     */
    public void loadRecordings() {
        // Without an attached activity nothing is started, so the list keeps its current contents.
        if (!isAdded()) return;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadRecordingsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleMenuItem(List<CallRecord> callRecords, MenuItem menuItem) {

        // An item id not listed here does nothing, but onActionItemClicked still reports it
        // handled.
        switch (menuItem.getItemId()) {
            case R.id.save_recordings:
                showSaveConfirmation(callRecords);
                break;
            case R.id.share_recordings:
                shareCalls(callRecords);
                break;
            case R.id.delete_recordings:
                showDeleteConfirmation(callRecords);
                break;
            case R.id.select_all:
                toggleSelectAll();
                break;
        }

    }

    private void setupListView() {
        adapter = new RecordedStickyAdapter(getActivity());
        mStickyListHeadersListView.setAreHeadersSticky(false);
        mStickyListHeadersListView.setOnItemClickListener(this);
        mStickyListHeadersListView.setOnItemLongClickListener(this);
        // The hosting activity must implement ScrollCallbacks, or this cast throws
        // ClassCastException.
        mStickyListHeadersListView.setScrollViewCallbacks((ScrollCallbacks) getActivity());
        mStickyListHeadersListView.getWrappedList().setHeaderDividersEnabled(false);
        mStickyListHeadersListView.getWrappedList().setSelectionAfterHeaderView();
        mStickyListHeadersListView.setAdapter(adapter);
    }

    /**
     * Visibility is left alone while loading, so the load task's onPostExecute resets the flag
     * before calling this. For example, show true makes the list visible and the empty text
     * invisible; INVISIBLE keeps each view's layout space.
     */
    private void showList(boolean show) {
        if (!loading) {
            if (show) {
                mStickyListHeadersListView.setVisibility(View.VISIBLE);
                mNoRecorded.setVisibility(View.INVISIBLE);
            } else {
                mStickyListHeadersListView.setVisibility(View.INVISIBLE);
                mNoRecorded.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * If every row is already selected, this deselects all and calls finish(); otherwise it selects all
     * and passes the new count to the action mode. An empty adapter takes the deselect path.
     */
    private void toggleSelectAll() {
        int selected = adapter.countSelected();
        AppLog.logInfo("SELECT::", (selected != adapter.getCount()) + "");

        // Example: 2 of 5 rows selected gives selectAll true, so all 5 are selected and the title
        // becomes "5"; 5 of 5 gives false, which clears the selection and finishes the mode.
        boolean selectAll = selected != adapter.getCount();
        adapter.selectAll(selectAll);
        if (actionMode != null) {
            if (!selectAll) {
                actionMode.finish();
            } else {
                actionMode.setTitle(Integer.toString(adapter.countSelected()));
                actionMode.invalidate();
            }
        }
    }

    private void onLoadFinished() {
        // nothing to do once the inbox has been loaded
    }

    /**
     * Maps each non-null record to whether its update changed a row. Null entries are
     * skipped and get no entry.
     */
    private HashMap<CallRecord, Boolean> saveCalls(List<CallRecord> callRecordList) {
        // Runs on the save task's background thread, so it touches no views; the returned map is
        // read in that task's onPostExecute.
        HashMap<CallRecord, Boolean> recordBooleanMap = new HashMap<>();
        boolean showInGallery = settings.isShowInGallery();
        for (CallRecord callRecord : callRecordList) {
            if (callRecord == null)
                continue;
            // With moving enabled the file is moved before the update, so the stored path is
            // either the new location or, on failure, the original one.
            if (showInGallery) {
                String sPath = moveToSavedDir(callRecord);
                if (sPath == null) {
                    // transfer failed, keep the original path
                    sPath = callRecord.getFilePath();
                } else {
                    CallRecorderUtils.scanMediaFile(appContext, sPath);
                }
                // point the record at its new location
                callRecord.setFilePath(sPath);

            }
            // Writes the current time in milliseconds with the record's fields, including any path
            // changed above; a return above zero counts as saved, and zero or less does not.
            long res = repository.updateCall(callRecord.getId(), System.currentTimeMillis(),
                    callRecord.getDirection(), callRecord.getPhoneNumber(), callRecord.getDuration(), callRecord.getFilePath(),
                    callRecord.getFileName(), callRecord.getNote());
            boolean saved = res > 0;
            recordBooleanMap.put(callRecord, saved);
        }
        return recordBooleanMap;

    }

    /**
     * Transfers a recording into a folder named after today's date, so saved calls are kept in one place.
     * Returns the new path, or null on failure.
     */
    private String moveToSavedDir(CallRecord callRecord) {
        // Stays null when ensureDirectory returns null, so a folder that cannot be made also
        // reports failure to saveCalls.
        String sPath = null;
        // Saves made on the same day share one folder named by a four-digit year, two-digit month
        // and two-digit day, under savedDir.
        String newFolderName = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());
        // savedDir is a static field on CallRecorderService; all saves made on one day go into the
        // same subfolder.
        String parentFolderPath = CallRecorderService.savedDir + File.separator + newFolderName;

        File dir = CallRecorderUtils.ensureDirectory(getActivity(), parentFolderPath);
        if (dir != null) {
            //rebuild absolute call record filePath

            String sRecordedFileName = callRecord.getFileName();
            // The file keeps its name: a record named a.mp3 ends up at savedDir, then today's
            // folder, then a.mp3.
            sPath = dir.getPath() + File.separator + sRecordedFileName;
            File targetFile = new File(sPath);
            File sourceFile = new File(callRecord.getFilePath());
            // A missing source returns null, so saveCalls keeps the original path in the update
            // instead of a path to nothing.
            if (!sourceFile.exists()) {
                return null;
            }
            if (!CallRecorderUtils.moveFile(sourceFile, targetFile)) {
                return null;
            }
        }

        return sPath;
    }

    /**
     * ask for confirmation then save
     */
    private void showSaveConfirmation(final List<CallRecord> callRecords) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.save_recorded_calls_confirm)).setTitle(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishing the mode clears the adapter's selection, but callRecords was
                        // already taken from getSelectedCalls, so the task still gets the chosen
                        // records.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // execute() puts the task on AsyncTask's serial executor, so it waits
                        // behind any delete task still running there.
                        saveTask = new SaveRecordingsTask(callRecords);
                        saveTask.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (actionMode != null)
                            actionMode.finish();
                    }
                }).setCancelable(true);
        // Kept in the field so onDestroy can dismiss it if the page goes away while it is open.
        dialog = builder.create();
        dialog.show();

    }

    /**
     * The chooser opens only when an intent could be built; finish() is called either way.
     */
    private void shareCalls(List<CallRecord> callRecords) {
        // A null intent means nothing could be shared, so no chooser opens.
        Intent intent = CallRecorderUtils.createShareIntent(getActivity(), callRecords);
        if (intent != null)
            startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void showDeleteConfirmation(final List<CallRecord> callRecords) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_recordings_confirm)).setTitle(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // The records captured when the dialog was built are the ones deleted,
                        // whatever is selected by the time the user confirms.
                        deleteTask = new DeleteRecordingsTask(callRecords);
                        deleteTask.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                })
                .setCancelable(true);
        dialog = builder.create();
        // The dialog is shown only while the fragment is attached to its activity.
        if (isAdded()) {
            dialog.show();
        }
    }

    /**
     * DeleteRecordingsTask reads the result by index, one flag per id in the same order as the ids
     * list.
     */
    private Boolean[] deleteCallsByIds(List<Long> ids) {
        return repository.deleteCalls(ids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorded_calls_inbox, container, false);
        ButterKnife.bind(this, view);
        // The repository, settings and adapter are made here, so event handlers that run before
        // this see them as null.
        repository = new CallRepository(getActivity());
        // The application context outlives this fragment's activity, so background tasks use it
        // after the user has left.
        appContext = getActivity().getApplicationContext();
        AppLog.logInfo("COUNT::", repository.countUnsaved() + "");
        settings = RecorderSettings.getInstance(getActivity());
        setupListView();
        loadRecordings();
        // The ad area is always hidden in this list.
        mAdContainer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run many times, so registration is guarded; unregistering happens only in
        // onDestroy, so events still arrive while the fragment is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteRecordingsEvent(CallListHolder callRecordListHolder) {

        // The list is only changed when the event carries a list and the adapter exists.
        if (callRecordListHolder == null || callRecordListHolder.getCalls() == null || adapter == null)
            return;
        AppLog.logInfo("Ondelte::", "called");
        List<CallRecord> callRecords = callRecordListHolder.getCalls();
        for (int i = 0; i < callRecords.size(); i++) {
            CallRecord callRecord = callRecords.get(i);
            if (callRecord == null)
                continue;
            long id = callRecord.getId();
            // The flag is true only on the call for the list's last index; if that entry is null,
            // no call gets true.
            adapter.removeById(id, (i == (callRecords.size() - 1)));
        }
        showList(!adapter.isEmpty());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInboxSizeChangedEvent(EmptyHolder emptyHolder) {
        if (adapter == null)
            return;
        if (settings == null)
            settings = RecorderSettings.getInstance(getActivity());
        // Example: 12 rows with a limit of 10 drops the last 2; at or under the limit nothing
        // changes.
        int limit = settings.getInboxSize();
        if (adapter.getTotalCount() > limit) {
            adapter.dropLast(adapter.getTotalCount() - limit);
            showList(!adapter.isEmpty());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count header views first, so with 1 header a tap at position 3 maps to row 2,
        // and taps on headers are ignored.
        int headerViewCount = mStickyListHeadersListView.getHeaderViewsCount();
        if (headerViewCount > position)
            return;
        int listPosition = position - headerViewCount;
        // While the action mode is open, a tap toggles selection instead of opening the player.
        // Reaching zero selected calls finish(); otherwise the new count is passed to the action mode
        // as a string.
        if (actionMode != null) {
            int selectedCount = adapter.toggleSelection(listPosition);
            if (selectedCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(Integer.toString(selectedCount));
                actionMode.invalidate();
            }
        } else {
            CallRecord callRecord = adapter.getCallAt(listPosition);
            if (callRecord != null) {
                // The record goes to CallPlayerActivity as a JSON string in EXTRA_TEXT.
                Gson gson = new Gson();
                String callJsonString = gson.toJson(callRecord);
                Intent intent = new Intent(getActivity(), CallPlayerActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, callJsonString);
                startActivity(intent);
                ActionModeHost host = getActionModeHost();
                if (host != null) {
                    host.setOverlayVisible(false);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewRecordingEvent(CallHolder recordHolder) {
        if (recordHolder != null && recordHolder.getCall() != null) {
            CallRecord record = recordHolder.getCall();
            // Records already marked saved are not added to this list of unsaved recordings.
            if (adapter != null && !record.isSaved()) {
                adapter.addCall(record);
                if (settings == null)
                    settings = RecorderSettings.getInstance(getActivity());
                int limit = settings.getInboxSize();
                // its done to respect the inbox size limit
                if (adapter.getTotalCount() > limit) {
                    adapter.dropLast(adapter.getTotalCount() - limit);
                }
                // toggle between the list and the empty view
                showList(!adapter.isEmpty());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewSavedRecordingsEvent(RecordListHolder recordListHolder) {
        if (recordListHolder == null || recordListHolder.getCalls() == null)
            return;
        AppLog.logInfo("OnewSaved::", "true");
        List<CallRecord> calls = recordListHolder.getCalls();
        // j counts the entries so that only the call for the last entry gets a true flag.
        int j = 0;
        for (CallRecord callRecord : calls) {
            long id = callRecord.getId();
            adapter.removeById(id, (j == calls.size() - 1));
            j++;
        }
        showList(!adapter.isEmpty());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int headerViewCount = mStickyListHeadersListView.getHeaderViewsCount();
        AppLog.logInfo("POSITIONS::", headerViewCount + ", " + position);
        if (headerViewCount > position)
            return true;
        ActionModeHost actionModeHost = getActionModeHost();
        // Returning false leaves the long press unconsumed, so the list's normal click handling
        // may follow while another action mode is showing.
        if (actionModeHost != null && actionModeHost.isActionModeShowing()) {

            return false;
        } else {
            int listPosition = position - headerViewCount;


            // Example: the first long press selects one row, so the count is 1, a mode starts and
            // its title is "1". Long-pressing the only selected row gives 0 and finishes the mode.
            int selectedCount = adapter.toggleSelection(listPosition);
            // A count of zero with no mode open changes nothing.
            if (selectedCount == 0 && actionMode != null) {
                actionMode.finish();
            } else {
                if (actionMode == null && selectedCount > 0 && actionModeHost != null) {
                    actionMode = actionModeHost.startActionMode(actionModeCallback);
                }
                if (actionMode != null) {
                    actionMode.setTitle(Integer.toString(selectedCount));
                    actionMode.invalidate();
                }
            }
            return true;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRecordingEvent(RecordHolder holder) {
        if (holder == null || holder.getCall() == null || adapter == null)
            return;
        // The adapter replaces its row for this record; the second argument is passed as true.
        adapter.updateCall(holder.getCall(), true);

    }

    private class LoadRecordingsTask extends AsyncTask<Void, Void, List<CallRecord>> {

        @Override
        protected List<CallRecord> doInBackground(Void... args) {
            // Caches contact names by number, so 5 rows from 2 distinct numbers need only 2
            // lookups in one load.
            HashMap<String, String> numberName = new HashMap<>();
            List<CallRecord> callRecords = new ArrayList<>();
            Cursor cursor = repository.queryUnsaved();
            if (cursor == null) {
                return callRecords;
            }
            // An empty result still closes the cursor and returns an empty list, which
            // onPostExecute shows as the empty view.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return callRecords;
            }
            do {

                // Columns are read by index, so the query's column order must match: 0 id, 1 date,
                // 2 direction, 3 duration, 4 number, 5 file name, 8 path, 7 note. Column 6 is
                // not read.
                long id = cursor.getLong(0);
                long date = cursor.getLong(1);
                int direction = cursor.getInt(2);
                long duration = cursor.getLong(3);
                String number = cursor.getString(4);
                String filePath = cursor.getString(8);
                String fileName = cursor.getString(5);
                String note = cursor.getString(7);
                String contactName;

                if (numberName.containsKey(number)) {
                    contactName = numberName.get(number);
                } else {
                    contactName = CallRecorderUtils.getContactName(appContext, number);
                    numberName.put(number, contactName);
                }


                CallRecord callRecord = new CallRecord(id, date, direction, number, duration,
                        filePath, fileName, contactName, note, -1L, 0);
                callRecords.add(callRecord);

            } while (cursor.moveToNext());
            cursor.close();

            return callRecords;
        }

        @Override
        protected void onCancelled(List<CallRecord> callRecordList) {
            super.onCancelled(callRecordList);
            // onCancelled runs instead of onPostExecute, so the flag is reset here; the views are
            // not changed.
            loading = false;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, hiding both the list and the
            // empty text behind the loading view.
            loading = true;

            mStickyListHeadersListView.setVisibility(View.INVISIBLE);
            mNoRecorded.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<CallRecord> callRecordList) {
            loading = false;
            // The flag is reset even when the fragment is detached, but the views are updated only
            // while attached.
            if (!isAdded()) return;
            adapter.setCalls(callRecordList);
            showList(!adapter.isEmpty());
            mLoadingContainer.setVisibility(View.INVISIBLE);
            onLoadFinished();
        }
    }

    private class SaveRecordingsTask extends AsyncTask<Void, Void, HashMap<CallRecord, Boolean>> {
        /**
         * The constructor copies the given references into this list, so later changes to the
         * caller's list do not change what is saved; a null list saves nothing.
         */
        List<CallRecord> calls = new ArrayList<>();

        SaveRecordingsTask(List<CallRecord> calls) {
            super();
            if (calls != null)
                this.calls.addAll(calls);
        }

        @Override
        protected HashMap<CallRecord, Boolean> doInBackground(Void... args) {
            // saveCalls runs off the main thread, so it writes no views.
            return saveCalls(calls);
        }

        @Override
        protected void onPostExecute(HashMap<CallRecord, Boolean> result) {
            super.onPostExecute(result);

            // HashMap iteration order is not the order of the selection.
            Set<CallRecord> records = result.keySet();
            List<CallRecord> toBeUpdateRecords = new ArrayList<>();
            for (CallRecord callRecord : records) {
                // Records are marked saved only when the update changed a row.
                if (callRecord != null && result.get(callRecord)) {
                    callRecord.setSaved(1);
                    toBeUpdateRecords.add(callRecord);
                }
            }
            // Only records whose update succeeded are posted. onNewSavedRecordingsEvent receives
            // them and removes them from this list.
            EventBus.getDefault().post(new RecordListHolder(toBeUpdateRecords));

            if (progressDialog != null)
                progressDialog.dismiss();
            // The adapter is refreshed after any rows have been removed.
            adapter.notifyDataSetChanged();
            showList(!adapter.isEmpty());
            // A page that was left while the task ran has no activity to show the toast.
            if (isAdded())
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.saved),
                        Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cannot be cancelled by the user, so it stays up until onPostExecute or onDestroy
            // dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.save_recordings_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    private class DeleteRecordingsTask extends AsyncTask<Void, Void, HashMap<CallRecord, Boolean>> {
        List<CallRecord> calls = new ArrayList<>();

        DeleteRecordingsTask(List<CallRecord> calls) {
            super();
            if (calls != null)
                this.calls.addAll(calls);
        }

        @Override
        protected HashMap<CallRecord, Boolean> doInBackground(Void... args) {
            HashMap<CallRecord, Boolean> result = new HashMap<>();
            List<Long> ids = new ArrayList<>();
            // Ids are added in the same order as calls, which the index loop below relies on to
            // match each result flag to its record.
            for (CallRecord callRecord : calls) {
                ids.add(callRecord.getId());
            }
            Boolean[] res = deleteCallsByIds(ids);
            for (int i = 0; i < calls.size(); i++) {
                CallRecord callRecord = calls.get(i);
                // remove the file and its media entry
                if (res[i]) {
                    CallRecorderUtils.deleteMediaEntry(appContext.getContentResolver(), new File(
                            callRecord.getFilePath()));
                    CallRecorderUtils.deleteRecursively(callRecord.getFilePath());
                    CallRecorderUtils.scanMediaFile(appContext, callRecord.getFilePath());

                }
                // Every record gets an entry, whether or not its row was deleted.
                result.put(callRecord, res[i]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<CallRecord, Boolean> result) {
            super.onPostExecute(result);
            Set<CallRecord> records = result.keySet();
            int j = 0;
            for (CallRecord callRecord : records) {
                // drop deleted records from the adapter
                if (callRecord != null && result.get(callRecord)) {
                    // j rises only for deleted records, so the flag is true on the last removal
                    // only when every record was deleted; with 3 of 3 deleted the flags are false,
                    // false, true, and with one failure none is true.
                    adapter.removeById(callRecord.getId(), (++j >= records.size()));
                }
            }
            if (progressDialog != null)
                progressDialog.dismiss();
            adapter.notifyDataSetChanged();
            // The list or the empty view is shown again to match what is left.
            showList(!adapter.isEmpty());

            if (isAdded())
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.deleted),
                        Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The task's onPreExecute runs on the main thread, after the confirmation dialog has
            // finished the action mode.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.delete_recordings_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here ends event delivery; a save or delete task still running can still
        // post and update the adapter.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Only a load still in progress is cancelled; save and delete tasks keep running and use
        // the application context.
        if (loading && loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (dialog != null)
            dialog.dismiss();
        if (progressDialog != null)
            progressDialog.dismiss();
        // Both dialog references are cleared, so a later task or dismiss call does not reuse a
        // dialog from this view.
        progressDialog = null;
        dialog = null;
        loading = false;
    }

}
