/*
 * Confirms removal of one program's reminder. The holder travels through the fragment arguments.
 * OK asks ReminderUtils to cancel that program's reminder, then searches the activity's fragment
 * tree for the reminder tab and refreshes its list. Cancel closes the dialog without changes.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.ReminderUtils;

/**
 * Asks before removing the reminder of the program in the tapped row of the reminder list, then
 * removes it and refreshes the list.
 */
public class ConfirmRemoveReminderDialog extends DialogFragment {

	public static ConfirmRemoveReminderDialog newInstance(EpisodeHolder holder) {
		ConfirmRemoveReminderDialog frag = new ConfirmRemoveReminderDialog();
		Bundle args = new Bundle();
		args.putSerializable("episode_holder", holder);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EpisodeHolder holder = (EpisodeHolder) getArguments().getSerializable("episode_holder");
		final Activity act = getActivity();

		return new AlertDialog.Builder(act)
				.setTitle(holder.pgName)
				.setMessage(R.string.msg_confirm_remove_reminder)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The reminder is cancelled before the refresh below, so the refreshed
						// list no longer shows it.
						ReminderUtils.updateReminderOfProgram(act, ReminderUtils.ACTION_CANCEL_REMINDER, null, holder);

						// Only a FragmentActivity has a support fragment manager to search. With
						// any other activity the reminder is still removed, but no list is
						// refreshed.
						if (act instanceof FragmentActivity) {
							ReminderTabFragment reminderTab = findReminderTab(((FragmentActivity) act).getSupportFragmentManager());
							// null when no reminder tab is open, so there is nothing to refresh.
							if (reminderTab != null)
								reminderTab.refreshReminderList();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	// The reminder tab may sit inside another fragment (a pager), so child managers are searched too
	private static ReminderTabFragment findReminderTab(FragmentManager fm) {
		// Depth-first search: returns the first ReminderTabFragment found at this level or in any
		// child manager below it.
		for (Fragment f : fm.getFragments()) {
			if (f instanceof ReminderTabFragment)
				return (ReminderTabFragment) f;
			// Null entries and fragments that are not added are skipped before their child
			// managers are asked for.
			if (f != null && f.isAdded()) {
				ReminderTabFragment child = findReminderTab(f.getChildFragmentManager());
				if (child != null)
					return child;
			}
		}
		// No fragment at this level or below is a reminder tab.
		return null;
	}
}
