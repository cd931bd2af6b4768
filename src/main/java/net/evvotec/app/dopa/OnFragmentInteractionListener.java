/*
 * Callbacks a host activity implements so its fragments can switch tabs, open an episode in the
 * program guide, program details or the player, warn of a failed connection, and show busy
 * indicators and snackbars.
 */
package net.evvotec.app.dopa;

import android.view.View;

import net.evvotec.lib.media.util.EpisodeHolder;

public interface OnFragmentInteractionListener {

	void onWarningConnectionFailed();

	void doSelectTab(int action);

	void showTVGuideEpgByHolder(EpisodeHolder holder);

	void startProgramInfoActivity(EpisodeHolder holder);

	boolean startMediaPlayer(EpisodeHolder holder);

	void showWorkingBar();

	void hideWorkingBar();

	// GUI: snack bar
	void showSnackbar(final int strId, final int duration, final int actionStringResId, final View.OnClickListener listener);
	void showSnackbar(final int strId, final int duration);
	void hideSnackbar();
}
