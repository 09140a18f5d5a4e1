/*
 * Adds day headers to the filtered call list. Each row's header id comes from its call date, so
 * the list groups rows with equal ids. Each header's text is a relative date label built by
 * CallRecorderUtils. Rows and lookups come from the parent class through getCallAt and getContext.
 */
package com.obbevel.callrecorder.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.CallRecord;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersAdapter;

public class RecordedStickyAdapter extends RecordedCallAdapter implements
		StickyListHeadersAdapter {

	public RecordedStickyAdapter(Context context) {
		super(context);

	}

	private String getHeaderTitle(CallRecord record) {
		return CallRecorderUtils.getRelativeDateLabel(getContext(),
				record.getDate());
	}

	// Calls are grouped under one header per day
	@Override
	public long getHeaderId(int position) {
		// -1 is returned for positions past the end or when no day key is produced.
		long result = -1;

		CallRecord record = getCallAt(position);
		if (record != null) {
			// The yyyyMMdd pattern drops the time, so every call on one calendar day yields the
			// same string and hash, and therefore one shared header.
			String dayKey = CallRecorderUtils.formatDate(
					"yyyyMMdd", record.getDate());
			if (dayKey != null) {
				result = dayKey.hashCode();
			}
		}

		return result;
	}

	@Override
	public View getHeaderView(int position, View view, ViewGroup viewgroup) {

		HeaderHolder holder;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.recorded_sticky_header, viewgroup, false);
			holder = new HeaderHolder(view);
			view.setTag(holder);
		} else {
			holder = (HeaderHolder) view.getTag();

		}

		// For a position past the end the recycled header keeps whatever text it last showed.
		CallRecord record = getCallAt(position);

		if (record != null) {
			holder.divider.setVisibility(View.GONE);

			holder.title.setText(getHeaderTitle(record));

			if (position == 0)
				holder.divider.setVisibility(View.GONE);

		}

		return view;
	}

	/**
	 * Header child views, found once per inflated header and kept as its tag.
	 */
	private class HeaderHolder {

		TextView title;
		View divider;

		HeaderHolder(View view) {
			this.title = (TextView) view.findViewById(R.id.header_title);
			this.divider = view.findViewById(R.id.divider);
		}
	}

}
