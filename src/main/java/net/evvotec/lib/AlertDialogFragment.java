/*
 * Keeps an alert's title and message in the fragment arguments. Each newInstance writes one
 * message key. onCreateDialog uses the resource form when present, otherwise the text form, and
 * builds a dialog whose OK button just closes it.
 */
package net.evvotec.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A plain alert: a title, a message (a string resource or a text) and an OK button.
 */
public class AlertDialogFragment extends DialogFragment {

	public static AlertDialogFragment newInstance(int titleResId, int messageResId) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		// Only this factory sets message_id, which onCreateDialog checks first.
		args.putInt("message_id", messageResId);
		frag.setArguments(args);
		return frag;
	}

	public static AlertDialogFragment newInstance(int titleResId, String message) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// containsKey decides the form rather than getInt, because getInt returns 0 for a missing
		// key and could not tell the two factories apart.
		String message = args.containsKey("message_id") ? getString(args.getInt("message_id")) : args.getString("message");

		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt("title"))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
