/*
 * Dialog for entering a note of at most 40 characters, prefilled with the previous note. Each text
 * change enables or greys out OK by length. OK, or Done on the keyboard with a valid length,
 * passes the text to the listener and closes the dialog, while Cancel closes without calling it.
 * Focusing the field forces the keyboard visible and dismissing forces it hidden again.
 */
package com.obbevel.callrecorder.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;

/**
 * Popup shown to add a note
 */
public class AddNoteDialog extends Dialog implements DialogInterface.OnDismissListener, TextWatcher,
		View.OnClickListener, TextView.OnEditorActionListener {
	@BindView(R.id.ed_add_note) EditText mAddNote;
	@BindView(R.id.ok) Button mOK;
	@BindView(R.id.cancel) Button mCancel;

	/**
	 * May be null; both submission paths check it before calling.
	 */
	private OnNoteSubmitListener listener;

	public interface OnNoteSubmitListener {
		void onNoteSubmitted(String note);
	}

	public AddNoteDialog(Context context, String oldNote, OnNoteSubmitListener listener) {
		super(context);
		setContentView(R.layout.add_note_dialog);
		ButterKnife.bind(this);

		// The dialog is its own dismiss listener, so a listener set later by a caller replaces the
		// keyboard hiding in onDismiss.
		setOnDismissListener(this);

		this.listener = listener;
		mAddNote.setOnEditorActionListener(this);
		mAddNote.addTextChangedListener(this);
		// Set after the watcher is added so onTextChanged also runs for the old note; a
		// 45-character note, for example, opens with OK disabled.
		mAddNote.setText(oldNote);
		mAddNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					Window window = getWindow();
					if (window != null) {
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});

		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		setTitle(getContext().getString(R.string.add_note));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Window window = getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean accept = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			accept = true;
			// Over the limit, Done shows a toast and still returns true, consuming the action so
			// the dialog stays open with the text intact.
			if (mAddNote.getText().toString().length() > 40) {
				Toast.makeText(getContext().getApplicationContext(), getContext().
						getString(R.string.exceed_characters_note_hint, 40), Toast.LENGTH_LONG).show();
			} else {
				if (listener != null) {
					listener.onNoteSubmitted(mAddNote.getText().toString());
				}
				dismiss();
			}
		}
		return accept;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The limit is inclusive: 40 characters keep OK enabled, 41 disable it.
		mOK.setEnabled(s.toString().length() <= 40);
		if (mOK.isEnabled()) {
			mOK.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
		} else {
			mOK.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_btn_color));
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok:
				if (listener != null) {
					listener.onNoteSubmitted(mAddNote.getText().toString());
				}
				// falls through: submitting also closes the dialog
			case R.id.cancel:
				dismiss();
				break;
		}
	}

}
