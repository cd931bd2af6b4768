/*
 * Asks whether to resume the paused episode. newInstance stores the EpisodeHolder in the fragment
 * arguments, and onCreateDialog reads it back to title the dialog. On OK the holder goes to
 * Globals.startMediaPlayerMcbProtocol; Cancel just closes the dialog.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import net.evvotec.lib.media.util.EpisodeHolder;

/**
 * Asks whether to resume the stream the user paused last time (see Globals.checkAppLastPauseService)
 * and, on yes, plays it again.
 */
public class ConfirmLastPauseDialog extends DialogFragment {

	public static ConfirmLastPauseDialog newInstance(EpisodeHolder eh) {
		ConfirmLastPauseDialog frag = new ConfirmLastPauseDialog();
		Bundle args = new Bundle();
		// The holder goes in the arguments Bundle so it is still there when the fragment is
		// re-created. The key must match the one read in onCreateDialog.
		args.putSerializable("episode_holder", eh);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EpisodeHolder eh = (EpisodeHolder) getArguments().getSerializable("episode_holder");
		final Activity act = getActivity();

		return new AlertDialog.Builder(act)
				.setTitle(eh.vdoTitle)
				.setMessage(R.string.msg_confirm_last_pause)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the activity captured when the dialog was built, not a fresh lookup
						// at click time.
						Globals.startMediaPlayerMcbProtocol(act, eh);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
