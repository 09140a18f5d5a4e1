/*
 * Keeps every loaded call record in allCalls and shows only those matching a lowercase text filter
 * through filteredCalls, which backs getCount, getItem and getView. Methods such as setCalls,
 * prependCalls, updateCall and dropLast change allCalls and then call applyFilter, which rebuilds
 * filteredCalls from scratch and notifies the list; addCall instead patches both lists directly.
 * Selection flags live on the records themselves and are counted over allCalls, so rows hidden by
 * the filter keep their selection. getView fills a recycled row and either uses a cached contact
 * photo or starts a ContactImageLoader, whose result is stored in bitmapCache for later rows with
 * the same name and number.
 */
package com.obbevel.callrecorder.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.view.widget.CircleImageView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordedCallAdapter extends BaseAdapter {

	private Context context;

	/**
	 * The rows the list shows, indexed by position; applyFilter rebuilds it from allCalls, keeping
	 * allCalls' order.
	 */
	private List<CallRecord> filteredCalls;

	/**
	 * Every record held, whether shown or not; removals, selection counts and getTotalCount work
	 * on this list.
	 */
	private List<CallRecord> allCalls;

	/**
	 * When true, rows whose record is saved show the saved badge; setting it does not refresh the
	 * list by itself.
	 */
	private boolean showSaved;

	/**
	 * Only applyFilter writes this, lowercasing any non-empty value; null or empty means every
	 * record is shown.
	 */
	private String filter;

	// Contact photos keyed by "name:number"; a null value means no photo
	private Map<String, Bitmap> bitmapCache;

	/**
	 * Package-private, so only code in this package, such as the RecordedStickyAdapter subclass,
	 * can construct one.
	 */
	RecordedCallAdapter(Context context) {
		this.context = context;
		filteredCalls = new ArrayList<CallRecord>();
		allCalls = new ArrayList<CallRecord>();
		bitmapCache = new HashMap<String, Bitmap>();
	}

	/**
	 * Case-insensitive substring test on number, contact name and note, with null fields read as
	 * empty; filter "ann" matches the name "Joanna". It lowercases only the record fields, relying
	 * on applyFilter having lowercased filter. A null record never matches.
	 */
	private boolean matchesFilter(CallRecord record) {
		boolean result = false;

		if (record != null) {
			if (isBlank(filter))
				result = true;
			else {

				String number = record.getPhoneNumber();
				String name = record.getContactName();
				String note = record.getNote();

				number = number == null ? "" : number.toLowerCase();
				name = name == null ? "" : name.toLowerCase();
				note = note == null ? "" : note.toLowerCase();

				result = number.contains(filter) || name.contains(filter)
						|| note.contains(filter);

			}
		}

		return result;
	}

	private boolean isBlank(String value) {
		return TextUtils.isEmpty(value);
	}

	// Newest calls first
	private void sortByDate(List<CallRecord> list) {
		Collections.sort(list, new Comparator<CallRecord>() {

			@Override
			public int compare(CallRecord lhs, CallRecord rhs) {

				// Comparing rhs to lhs reverses the natural order, so dates 200 and 100 sort as
				// 200 then 100.
				Date date1 = new Date(lhs.getDate());
				Date date2 = new Date(rhs.getDate());

				return date2.compareTo(date1);
			}
		});
	}

	/**
	 * Counts all held records regardless of the filter, unlike getCount.
	 */
	public int getTotalCount() {
		return allCalls.size();
	}

	/**
	 * Removes only the first record with this id. With applyFilter false the shown list still
	 * holds the record and no refresh is sent, so the row stays visible until applyFilter next
	 * runs.
	 */
	public void removeById(long id, boolean applyFilter) {

		Iterator<CallRecord> iter = allCalls.iterator();

		while (iter.hasNext()) {
			CallRecord record = iter.next();
			if (record != null && record.getId() == id) {
				iter.remove();
				break;
			}
		}

		if (applyFilter) {
			applyFilter(filter);
		}

	}

	/**
	 * The record is inserted at 0 and then sorted; Collections.sort is stable, so among equal
	 * dates the new record stays first. It joins the shown list only if it passes the current
	 * filter, avoiding a full rebuild.
	 */
	public void addCall(CallRecord record) {
		allCalls.add(0, record);
		sortByDate(allCalls);

		if (matchesFilter(record)) {
			filteredCalls.add(0, record);
			sortByDate(filteredCalls);
		}

		notifyDataSetChanged();

	}

	/**
	 * Copies the fields onto the stored record with the same id, since shown rows reference the
	 * objects in allCalls. The photo cache is cleared because name and number form its key. The
	 * list is refiltered and refreshed at the end whatever applyFilter is; that flag only decides
	 * whether the name spreads to other records.
	 */
	public void updateCall(CallRecord record, boolean applyFilter) {
		if (record != null) {
			bitmapCache.clear();
			for (CallRecord call : allCalls) {
				if (call.getId() == record.getId()) {
					call.setContactName(record.getContactName());
					call.setDirection(record.getDirection());
					call.setDuration(record.getDuration());
					call.setFileSize(record.getFileSize());
					call.setFilePath(record.getFilePath());
					call.setDate(record.getDate());
					call.setPhoneNumber(record.getPhoneNumber());
					call.setNote(record.getNote());

				} else if (applyFilter) {

					// Other calls with the same number take the updated name
					String number1 = call.getPhoneNumber();
					String number2 = record.getPhoneNumber();

					// isNumberMatch compares the two numbers as given; only EXACT_MATCH, NSN_MATCH
					// and SHORT_NSN_MATCH count, so NO_MATCH and NOT_A_NUMBER leave the name
					// unchanged.
					PhoneNumberUtil.MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(number1,
							number2);

					boolean match = result == PhoneNumberUtil.MatchType.EXACT_MATCH
							|| result == PhoneNumberUtil.MatchType.NSN_MATCH
							|| result == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;

					if (match) {
						call.setContactName(record.getContactName());
					}

				}
			}

			applyFilter(filter);
		}
	}

	/**
	 * An empty or null filter copies allCalls whole, null records included, while a real filter
	 * skips nulls. The list is always notified at the end.
	 */
	public void applyFilter(String filter) {
		this.filter = filter;

		filteredCalls.clear();

		if (TextUtils.isEmpty(this.filter)) {
			filteredCalls.addAll(allCalls);

		} else {
			// Stored lowercased so matchesFilter compares like with like: "ANN" is kept as "ann".
			this.filter = this.filter.toLowerCase();
			for (CallRecord record : allCalls) {
				if (record != null) {
					if (matchesFilter(record)) {
						filteredCalls.add(record);
					}
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Replaces all records and reapplies the current filter, so a search in progress survives a
	 * reload. The incoming list is not sorted here.
	 */
	public void setCalls(List<CallRecord> list) {

		filteredCalls.clear();

		allCalls.clear();

		if (list != null) {
			allCalls.addAll(list);

		}

		applyFilter(filter);

	}

	/**
	 * Marks every non-null record, including ones the filter hides.
	 */
	public void selectAll(boolean selected) {
		for (CallRecord call : allCalls) {
			if (call != null) {
				call.setSelected(selected);
			}
		}

		notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Positions at or past the end of the shown list give null.
	 */
	public CallRecord getCallAt(int position) {
		return position < filteredCalls.size() ? filteredCalls.get(position)
				: null;
	}

	@Override
	public int getCount() {
		return filteredCalls.size();
	}

	@Override
	public Object getItem(int position) {

		return getCallAt(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Sorting after the batch insert orders allCalls by date rather than by arrival, then the
	 * filter is reapplied.
	 */
	public void prependCalls(List<CallRecord> calls) {
		if (calls != null) {
			allCalls.addAll(0, calls);
			sortByDate(allCalls);
			applyFilter(filter);

		}
	}

	public void setShowSaved(boolean show) {
		this.showSaved = show;
	}

	/**
	 * position indexes the filtered rows, as getCallAt does. Returns the number of selected calls
	 * in allCalls, and refreshes only if position hit a non-null call.
	 */
	public int toggleSelection(int position) {
		boolean clicked = false;
		int selected = 0;
		for (int i = 0; i < allCalls.size(); i++) {
			CallRecord call = allCalls.get(i);

			if (call != null) {
				// Compares object references against the record shown at position, so only that
				// exact object toggles even if another record has the same id.
				if (call == getCallAt(position)) {
					call.setSelected(!call.isSelected());
					clicked = true;
				}

				if (call.isSelected())
					selected++;

			}

		}

		if (clicked)
			notifyDataSetChanged();

		return selected;
	}

	public void clearSelection() {
		for (CallRecord call : allCalls)
			call.setSelected(false);

		notifyDataSetChanged();
	}

	/**
	 * Counts over allCalls, so selected rows hidden by the filter are included.
	 */
	public int countSelected() {
		int result = 0;
		for (CallRecord call : allCalls)
			if (call.isSelected())
				result++;

		return result;
	}

	/**
	 * Keeps the first size minus count records: with 10 records and count 3, indices 0 to 6
	 * remain.
	 */
	public void dropLast(int count) {
		allCalls = allCalls.subList(0, allCalls.size() - count);

		applyFilter(filter);
	}

	/**
	 * Returns a new list in allCalls order, so selected records hidden by the filter are included.
	 */
	public List<CallRecord> getSelectedCalls() {
		List<CallRecord> list = new ArrayList<CallRecord>();
		for (CallRecord record : allCalls)
			if (record != null)
				if (record.isSelected())
					list.add(record);

		return list;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		RecordHolder holder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.recorded_item, parent, false);
			holder = new RecordHolder(view);

			view.setTag(holder);

		} else {
			holder = (RecordHolder) view.getTag();
		}

		CallRecord record = getCallAt(position);
		if (record != null) {
			String number = record.getPhoneNumber();
			String name = record.getContactName();

			// Shows getContactName() when it is non-empty, else getPhoneNumber(), else the "unknown" string.
			// The badge shows the first character of whichever text is shown.
			if (!TextUtils.isEmpty(name) && name.length() > 0) {
				char c = name.charAt(0);
				holder.characterView.setText(Character.toString(c));
				holder.nameView.setText(name);

			} else if (!TextUtils.isEmpty(number) && number.length() > 0) {
				char c = number.charAt(0);
				holder.characterView.setText(Character.toString(c));
				holder.nameView.setText(number);
			} else {
				holder.nameView.setText(context.getString(R.string.unknown));
				char c = holder.nameView.getText().charAt(0);
				holder.characterView.setText(Character.toString(c));
			}

			holder.timeView.setText(CallRecorderUtils.formatDate(
					"hh:mm", record.getDate()));
			holder.durationView.setText(CallRecorderUtils.formatDuration(
					"HH:mm:ss", record.getDuration()));

			// Direction 0 is drawn as incoming; any other value gets the outgoing background and
			// icon.
			if (record.getDirection() == 0) {
				holder.callIconLayout
						.setBackgroundResource(R.drawable.incoming_person_photo_bg);
				holder.directionView.setImageResource(R.drawable.ic_income);
			} else {
				holder.callIconLayout
						.setBackgroundResource(R.drawable.outcoming_person_photo_bg);
				holder.directionView.setImageResource(R.drawable.ic_outcome);

			}

			// INVISIBLE keeps the selection overlay's space in the layout, unlike the GONE used
			// for the saved badge.
			if (record.isSelected())
				holder.activeLayout.setVisibility(View.VISIBLE);

			else
				holder.activeLayout.setVisibility(View.INVISIBLE);

			if (showSaved && record.isSaved())
				holder.savedView.setVisibility(View.VISIBLE);
			else
				holder.savedView.setVisibility(View.GONE);

			holder.noteView.setText(record.getNote());

			// The loader checks this tag to skip recycled rows
			holder.contactIcon.setTag(Long.valueOf(record.getDate()));

			// Concatenating a null name gives "null" in the key, e.g. "null:123". A missing key
			// means no lookup has finished: the letter badge shows and a loader starts. A key
			// mapped to null means the lookup found no photo, so the badge shows without starting
			// another task.
			if (!bitmapCache.containsKey(record.getContactName() + ":" + record.getPhoneNumber())) {

				AppLog.logInfo("ContactImage::", "not loaded");

				holder.callIconLayout.setVisibility(View.VISIBLE);

				holder.contactIcon.setVisibility(View.INVISIBLE);

				// Each uncached row starts its own task, so quick scrolling can start several
				// lookups for one key before the first result is cached.
				new ContactImageLoader(holder)
						.execute(record);
			} else {
				AppLog.logInfo("ContactImage::", "loaded");

				Bitmap bitmap = bitmapCache
						.get(record.getContactName() + ":" + record.getPhoneNumber());
				if (bitmap != null) {
					holder.contactIcon.setImageBitmap(bitmap);
					holder.contactIcon.setVisibility(View.VISIBLE);
					holder.callIconLayout.setVisibility(View.INVISIBLE);
				} else {
					holder.callIconLayout.setVisibility(View.VISIBLE);
					holder.contactIcon.setVisibility(View.INVISIBLE);
				}

			}

		}

		return view;
	}

	/**
	 * Row child views, found once per inflated row and reused through the view tag.
	 */
	private static class RecordHolder {
		final TextView characterView;
		final TextView nameView;
		final TextView durationView;
		final TextView timeView;
		final TextView noteView;
		final ImageView directionView;
		final ImageView savedView;
		final RelativeLayout callIconLayout;
		final FrameLayout activeLayout;
		final CircleImageView contactIcon;

		RecordHolder(View view) {
			characterView = (TextView) view.findViewById(R.id.person_character);
			nameView = (TextView) view.findViewById(R.id.person_name);
			durationView = (TextView) view.findViewById(R.id.duration);
			timeView = (TextView) view.findViewById(R.id.time);
			noteView = (TextView) view.findViewById(R.id.note);
			directionView = (ImageView) view.findViewById(R.id.direction);
			savedView = (ImageView) view.findViewById(R.id.saved);
			callIconLayout = (RelativeLayout) view
					.findViewById(R.id.call_icon);
			activeLayout = (FrameLayout) view.findViewById(R.id.active);
			contactIcon = (CircleImageView) view
					.findViewById(R.id.contact_icon);
		}
	}

	/**
	 * Fetches a contact photo off the main thread for one row holder. The holder's row may have
	 * been recycled for another call by the time the task ends. So the result is applied and
	 * cached only when the icon's tag still equals this call's date.
	 */
	private class ContactImageLoader extends
			AsyncTask<CallRecord, Void, Bitmap> {

		private CallRecord call;
		private RecordHolder holder;

		public ContactImageLoader(RecordHolder holder) {

			this.holder = holder;
		}

		protected Bitmap doInBackground(CallRecord... calls) {
			Bitmap bitmap = null;
			try{
				// The record is kept for onPostExecute; any exception from the lookup leaves the
				// bitmap null, which is shown as no photo.
				call = calls[0];
				bitmap = CallRecorderUtils.getContactPhoto(context,
						calls[0].getPhoneNumber(), calls[0].getContactName());	
			}catch(Exception ex){
				
			}
			return bitmap;

		}

		protected void onPostExecute(Bitmap result) {
			if (holder.contactIcon != null) {

				Long dateTag = (Long) holder.contactIcon.getTag();

				// A recycled row carries the date of its new call, so a stale result is neither
				// shown nor cached; that row's own task fills it.
				if (dateTag != null && dateTag.longValue() == call.getDate()) {

					if (result != null) {

						holder.contactIcon.setVisibility(View.VISIBLE);
						holder.callIconLayout.setVisibility(View.INVISIBLE);
						holder.contactIcon.setImageBitmap(result);

					} else {

						holder.contactIcon.setVisibility(View.INVISIBLE);
						holder.callIconLayout.setVisibility(View.VISIBLE);
					}

					// The first result to arrive for a key is kept. A null result is stored too,
					// so getView starts no further lookup for that key.
					if (!bitmapCache.containsKey(call.getContactName() + ":" + call.getPhoneNumber()))
						bitmapCache.put(call.getContactName() + ":" + call.getPhoneNumber(), result);
				}
			}
		}

	}

}
