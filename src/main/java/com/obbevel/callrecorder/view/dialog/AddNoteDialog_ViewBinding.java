/*
 * Binds the dialog's note field and its two buttons by id under the given root view, and unbind
 * clears them again; a second unbind throws because the target reference is already null.
 */
package com.obbevel.callrecorder.view.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;

public class AddNoteDialog_ViewBinding implements Unbinder {
	private AddNoteDialog target;

	public AddNoteDialog_ViewBinding(AddNoteDialog target, View source) {
		this.target = target;

		// Throws if the layout lacks any of these ids or holds a different view type there, so the
		// layout must keep all three.
		target.mAddNote = Utils.findRequiredViewAsType(source, R.id.ed_add_note, "field 'mAddNote'", EditText.class);
		target.mOK = Utils.findRequiredViewAsType(source, R.id.ok, "field 'mOK'", Button.class);
		target.mCancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'mCancel'", Button.class);
	}

	@Override
	public void unbind() {
		AddNoteDialog target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mAddNote = null;
		target.mOK = null;
		target.mCancel = null;
	}
}
