/*
 * Shows saved call recordings in a sticky-header list and lets the user open, select, share or
 * delete them. onCreateView binds the views, builds the adapter and starts a LoadRecordingsTask;
 * while the loading flag is set, content visibility changes and search filtering are skipped. A
 * long press starts a contextual action mode through the host; after that, taps toggle selection.
 * The mode's menu leads to sharing, select-all or a confirm dialog that runs a
 * DeleteRecordingsTask. EventBus events arrive on the main thread from onResume until onDestroy,
 * and they remove, update or prepend records in the adapter.
 */
package com.obbevel.callrecorder.view.fragment;

import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.data.CallRepository;
import com.obbevel.callrecorder.event.CallListHolder;
import com.obbevel.callrecorder.event.RecordHolder;
import com.obbevel.callrecorder.event.RecordListHolder;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.view.actionmode.ActionModeHost;
import com.obbevel.callrecorder.view.adapter.RecordedStickyAdapter;
import com.obbevel.callrecorder.view.activity.CallPlayerActivity;
import com.obbevel.callrecorder.view.widget.observallistview.ScrollCallbacks;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SavedRecordedCalls extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@BindView(R.id.sticky_list_view)
	StickyListHeadersListView mStickyListHeadersListView;
	@BindView(R.id.loading_container)
	RelativeLayout mLoadingContainer;
	@BindView(R.id.tv_no_recorded)
	TextView mNoSavedRecorded;

	/**
	 * Holds both the rows and the selection state, so selection counts and removals all go through
	 * it; created in setupListView.
	 */
	RecordedStickyAdapter adapter;
	/**
	 * Non-null only while contextual selection is on; onDestroyActionMode sets it back to null.
	 */
	ActionMode actionMode;
	CallRepository database;
	// For the background tasks, which may still run after the user has left the page.
	private Context appContext;

	/**
	 * The current load, kept so a new load or onDestroy can cancel it.
	 */
	private LoadRecordingsTask loadTask;
	private DeleteRecordingsTask deleteTask;
	private ProgressDialog progressDialog;
	private AlertDialog dialog;

	/**
	 * True from LoadRecordingsTask.onPreExecute until its onPostExecute or onCancelled runs;
	 * meanwhile setContentVisible and filtering do nothing.
	 */
	private boolean loading = false;

	@Override
	public void finishActionMode() {
		// Finishing the mode triggers onDestroyActionMode below, which clears the selection and
		// this field.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Restores the host toolbar, drops every selection and forgets the mode, so the next
			// long press starts a new one.
			ActionModeHost actionModeHost = getActionModeHost();
			if (actionModeHost != null) {
				actionModeHost.setupToolbar();
			}
			if (adapter != null) {
				adapter.clearSelection();
			}
			SavedRecordedCalls.this.actionMode = null;
		}
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.saved_recording_menu, menu);
			return true;
		}
		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			List<CallRecord> calls = adapter.getSelectedCalls();
			SavedRecordedCalls.this.handleMenuItem(calls, item);
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Runs after each invalidate(). With 5 of 5 rows selected, the item reads "deselect
			// all"; with 3 of 5, it reads "select all".
			boolean selectAll = adapter.countSelected() == adapter.getCount();
			MenuItem toggleSelectAll = menu.findItem(R.id.select_all);
			if (selectAll) {
				toggleSelectAll.setTitle(R.string.deselect_all);
			} else {
				toggleSelectAll.setTitle(R.string.select_all);
			}
			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recorded_calls_inbox, viewGroup, false);
		ButterKnife.bind(this, rootView);
		this.database = new CallRepository(getActivity());
		appContext = getActivity().getApplicationContext();
		mNoSavedRecorded.setText(getString(R.string.no_saved_recorded));
		rootView.findViewById(R.id.ad_container).setVisibility(View.GONE);
		setupListView();
		loadRecordings();
		return rootView;
	}

	/**
	 * Flips between all and none. With 3 of 5 selected, every row gets selected and the title
	 * becomes "5". With 5 of 5 selected, every row is deselected and the mode is finished, because
	 * nothing is left selected.
	 */
	private void toggleSelectAll() {
		int checkedCount = adapter.countSelected();
		boolean selectAll = checkedCount != adapter.getCount();
		AppLog.logInfo("SELECT::", selectAll + "");
		adapter.selectAll(selectAll);
		if (actionMode != null) {
			if (!selectAll) {
				actionMode.finish();
			} else {
				String title = Integer.toString(adapter.countSelected());
				actionMode.setTitle(title);
				actionMode.invalidate();
			}
		}
	}

	private void shareRecordings(List<CallRecord> recordings) {
		// The chooser opens only when a share intent could be built. The mode ends either way.
		Intent shareIntent = CallRecorderUtils.createShareIntent(getActivity(), recordings);
		if (shareIntent != null) {
			Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
			startActivity(chooserIntent);
		}
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private void handleMenuItem(List<CallRecord> recordings, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share_recordings:
				shareRecordings(recordings);
				break;
			case R.id.select_all:
				toggleSelectAll();
				break;
			case R.id.delete_recordings:
				confirmDelete(recordings);
				break;
			default:
				break;
		}
	}

	/**
	 * Chooses between the list and the empty text; does nothing while a load is running, so the
	 * loading spinner layout stays as it is.
	 */
	private void setContentVisible(boolean hasContent) {
		if (!loading) {
			if (hasContent) {
				mStickyListHeadersListView.setVisibility(View.VISIBLE);
				mNoSavedRecorded.setVisibility(View.INVISIBLE);
			} else {
				mStickyListHeadersListView.setVisibility(View.INVISIBLE);
				mNoSavedRecorded.setVisibility(View.VISIBLE);
			}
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
		mStickyListHeadersListView.setAdapter(adapter);
	}

	/**
	 * Both buttons end the action mode, but only Yes deletes, using the records that were selected
	 * when the menu item was pressed. Dismissing with back or an outside touch runs neither
	 * listener, so the mode stays open.
	 */
	private void confirmDelete(final List<CallRecord> recordings) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.delete_recordings_confirm))
				.setTitle(R.string.confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (actionMode != null) {
							actionMode.finish();
						}
						// Each confirmation replaces the field with a new task; an earlier task
						// keeps running on its own.
						deleteTask = new DeleteRecordingsTask(recordings);
						deleteTask.execute();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (actionMode != null) {
							actionMode.finish();
						}
					}
				})
				.setCancelable(true);
		// Kept in a field so onDestroy() can dismiss it.
		dialog = dlgBuilder.create();
		dialog.show();
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	private Boolean[] deleteRecordingsByIds(List<Long> ids) {
		return database.deleteCalls(ids);
	}

	@Override
	public ListView getListView() {
		// Returns the inner ListView that the sticky view wraps, or null before views are bound.
		return mStickyListHeadersListView != null ? mStickyListHeadersListView.getWrappedList() : null;
	}

	public void loadRecordings() {
		// Before attachment there is no activity for the task's results.
		if (!isAdded())
			return;
		if (loadTask != null) {
			// A running load is cancelled, with interruption allowed, so only the newest query
			// fills the adapter.
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadRecordingsTask();
		// Runs on the parallel pool rather than the serial default executor, so it does not queue
		// behind other AsyncTasks.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onSearchQueryChanged(String key) {
		// Filtering is skipped during a load because setCalls will replace the adapter's
		// contents.
		if (adapter != null && !loading) {
			adapter.applyFilter(key);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		// Cancels only a load still in progress; a finished task needs nothing.
		if (loading && loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Dismissing the dialogs here keeps them from outliving the page's window.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		dialog = null;
		progressDialog = null;
		loading = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration happens on every resume but is undone only in onDestroy, so events keep
		// arriving while the page is paused.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeleteRecordingsEvent (CallListHolder event) {
		if (event != null && event.getCalls() != null) {
			if (adapter != null) {
				List<CallRecord> records = event.getCalls();
				// Only the last index passes true as the second argument to removeById.
				for (int i = 0; i < records.size(); i++) {
					CallRecord record = records.get(i);
					if (record != null) {
						long recordId = record.getId();
						adapter.removeById(recordId, i == records.size()-1);
					}
				}
				boolean hasData = !adapter.isEmpty();
				setContentVisible(hasData);
			}
		}
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateRecordingEvent(RecordHolder event) {
		if (event != null && event.getCall() != null && adapter != null) {
			// The changed record replaces its row in the adapter.
			adapter.updateCall(event.getCall(), true);
		}
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNewSavedRecordingsEvent (RecordListHolder event) {
		if (event != null && event.getCalls() != null) {
			// Prepends the new records, then refreshes the list and the empty text.
			adapter.prependCalls(event.getCalls());
			adapter.notifyDataSetChanged();
			boolean hasData = !adapter.isEmpty();
			setContentVisible(hasData);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		int adjustedPosition = position;
		// positions include the list's header views
		int headerCount = mStickyListHeadersListView.getHeaderViewsCount();
		if (headerCount <= position) {
			adjustedPosition = position - headerCount;
			if (actionMode != null) {
				int checkedCount = adapter.toggleSelection(adjustedPosition);
				if (checkedCount == 0) {
					actionMode.finish();
				} else {
					actionMode.setTitle(Integer.toString(checkedCount));
					actionMode.invalidate();
				}
			} else {
				CallRecord record = adapter.getCallAt(adjustedPosition);
				if (record != null) {
					Gson gson = new Gson();
					String jsonRecord = gson.toJson(record);
					Intent savedRecordingsIntent = new Intent(getActivity(), CallPlayerActivity.class);
					savedRecordingsIntent.putExtra(Intent.EXTRA_TEXT, jsonRecord);
					startActivity(savedRecordingsIntent);
					ActionModeHost actionModeHost = getActionModeHost();
					if (actionModeHost != null) {
						actionModeHost.setOverlayVisible(false);
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		ActionModeHost actionModeHost = getActionModeHost();
		if (actionModeHost != null && actionModeHost.isActionModeShowing()) {
			return false;
		}
		int checkedCount = adapter.toggleSelection(position);
		if (checkedCount == 0 && actionMode != null) {
			actionMode.finish();
		} else {
			if (actionMode == null && checkedCount > 0) {
				if (actionModeHost != null) {
					actionMode = actionModeHost.startActionMode(actionModeCallback);
				}
			}
			if (actionMode != null) {
				actionMode.setTitle(Integer.toString(checkedCount));
				actionMode.invalidate();
			}
		}
		return true;
	}

	/**
	 * Deletes the given records in the database, on disk and in the media store, behind a modal
	 * progress dialog, then removes the successes from the adapter.
	 */
	private class DeleteRecordingsTask extends AsyncTask <Void, Void, HashMap<CallRecord, Boolean>> {

		List<CallRecord> recordings = new ArrayList<>();

		/**
		 * Copies the caller's list so later changes to it do not reach the task; a null list gives
		 * an empty task.
		 */
		DeleteRecordingsTask (List<CallRecord> recordings) {
			if (recordings != null)  {
				this.recordings.addAll(recordings);
			}
		}

		@Override
		protected HashMap<CallRecord, Boolean> doInBackground(Void... arg0) {
			HashMap<CallRecord, Boolean> results = new HashMap<>();
			List<Long> ids = new ArrayList<>();
			for (CallRecord record : recordings) {
				ids.add(record.getId());
			}
			// resultsArray is read by the same index as recordings. So deleteCalls must
			// return one entry per id in list order, or the loop throws.
			Boolean[] resultsArray = deleteRecordingsByIds(ids);
			for (int i = 0; i < recordings.size(); i++) {
				CallRecord recording = recordings.get(i);
				boolean deleted = resultsArray[i];
				if (deleted && recording != null) {
					// Each deleted record has its media store entry removed and its file deleted,
					// and then its path is rescanned. Rows that failed to delete keep their files
					// and are recorded as false.
					ContentResolver contentResolver = appContext.getContentResolver();
					CallRecorderUtils.deleteMediaEntry(contentResolver, new File(recording.getFilePath()));
					CallRecorderUtils.deleteRecursively(recording.getFilePath());
					CallRecorderUtils.scanMediaFile(appContext, recording.getFilePath());
				}
				results.put(recording, deleted);
			}
			return results;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built in onPreExecute on the main thread, before any deletion starts; it cannot be
			// cancelled by the user.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.delete_recordings_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected void onPostExecute(HashMap<CallRecord, Boolean> results) {
			super.onPostExecute(results);
			Set<CallRecord> deletedRecorded = results.keySet();
			// Counts only successful deletes, so the second argument is true only when every entry
			// succeeded, on the last one. With 3 deleted, the third call passes true; with one
			// failure, the count stops at 2 and never reaches 3.
			int i = 0;
			for (CallRecord record : deletedRecorded) {
				if (record != null && results.get(record)) {
					i++;
					adapter.removeById(record.getId(), i >= deletedRecorded.size());
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The refresh and visibility update run even when nothing was removed.
			adapter.notifyDataSetChanged();
			boolean hasData = !adapter.isEmpty();
			setContentVisible(hasData);
			// A page that was left while the task ran has no activity to show the toast.
			if (isAdded()) {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads saved recordings from the repository off the main thread and hands them to the adapter
	 * when done.
	 */
	private class LoadRecordingsTask extends AsyncTask<Void, Void, List<CallRecord>> {

		@Override
		protected void onPreExecute() {
			// Hides both the list and the empty text behind the loading container until results
			// arrive.
			loading = true;
			mStickyListHeadersListView.setVisibility(View.INVISIBLE);
			mNoSavedRecorded.setVisibility(View.INVISIBLE);
			mLoadingContainer.setVisibility(View.VISIBLE);
		}
		@Override
		protected List<CallRecord> doInBackground(Void... args) {
			List<CallRecord> recordedCalls = new ArrayList<>();
			// Columns are read by index: 0 id, 1 date, 2 type, 3 duration, 4 number, 5 file name,
			// 7 note, 8 path; column 6 is not read. Each row also triggers a contact-name lookup
			// by number.
			Cursor cur = database.querySaved();
			if (cur != null && cur.moveToFirst()) {
				do {
					long id = cur.getLong(0);
					long date = cur.getLong(1);
					int type = cur.getInt(2);
					long duration = cur.getLong(3);
					String number = cur.getString(4);
					String filePath = cur.getString(8);
					String fileName = cur.getString(5);
					String note = cur.getString(7);

					String contactName = CallRecorderUtils.getContactName(appContext, number);
					recordedCalls.add(new CallRecord(id, date, type, number, duration, filePath, fileName, contactName, note, 0L, 1));
				} while (cur.moveToNext());
			}
			// The cursor is closed whether or not it had rows.
			if (cur != null) {
				cur.close();
			}
			return recordedCalls;
		}
		@Override
		protected void onCancelled(List<CallRecord> calls) {
			super.onCancelled(calls);
			loading = false;
		}
		@Override
		protected void onPostExecute(List<CallRecord> calls) {
			// Cleared first, because setContentVisible ignores calls while loading is true. If the
			// page was detached, the results are dropped.
			loading = false;
			if (isAdded()) {
				adapter.setCalls(calls);
				setContentVisible(!adapter.isEmpty());
				mLoadingContainer.setVisibility(View.INVISIBLE);
			}
		}
	}
}
