/*
 * Plays one media item full screen and in landscape by hosting a MediaPlayerCommonFragment in
 * standalone mode. The title, URL, ID, type, episode holder and time-shift flag are read from the
 * intent extras in onCreate, and again in onNewIntent, which builds a new player fragment in place
 * of the old one. The activity registers itself as the fragment's state and EPG listener. It logs
 * watching start and stop times in Globals, retries playback once with the software decoder after
 * an error, and returns the channel reference to the caller when the EPG is requested.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import net.evvotec.lib.CommonAppInterface;
import net.evvotec.lib.media.FrameworkManager;
import net.evvotec.lib.media.MediaPlayerCommonFragment;
import net.evvotec.lib.media.PlayerControlListener;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

public class MediaPlayerCommonActivity extends AppCompatActivity implements CommonAppInterface, PlayerControlListener.PlayerStateListener, PlayerControlListener.EpgListener {

    public static final String TAG = "CommonPlayerActivity";
    /**
     * Extra keys that a caller must use to pass the content; any key left out falls back to the
     * field defaults below.
     */
    public static final String EXTRAS_MEDIA_TYPE = "EXTRAS_MEDIA_TYPE";
    public static final String EXTRAS_MEDIA_TITLE = "EXTRAS_MEDIA_TITLE";
    public static final String EXTRAS_MEDIA_URL = "EXTRAS_MEDIA_URL";
    public static final String EXTRAS_MEDIA_ID = "EXTRAS_MEDIA_ID";
    public static final String EXTRAS_MEDIA_EPISODE_HOLDER = "EXTRAS_MEDIA_EPISODE_HOLDER";
    public static final String EXTRAS_MEDIA_USE_TIMESHIFT = "EXTRAS_MEDIA_USE_TIMESHIFT";

    private boolean mUseTimeShift = false;
    private int mMediaType = -1;
    private String mTitle = "untitled";
    private String mMediaUrl = "";
    private String mMediaId = "";
    private EpisodeHolder mEpisodeHolder = null;

    /**
     * The player currently shown; it stays null when the activity starts without extras.
     */
    private MediaPlayerCommonFragment mCommonPlayer = null;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Utils.lockDeviceOrientationLandscape(this); // No portrait mode for this activity

        setContentView(R.layout.activity_common_media_player);

        // Get data from calling activity
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            mTitle = extras.getString(EXTRAS_MEDIA_TITLE, "untitled");
            mMediaUrl = extras.getString(EXTRAS_MEDIA_URL, "");
            mMediaId = extras.getString(EXTRAS_MEDIA_ID, "");
            mMediaType = extras.getInt(EXTRAS_MEDIA_TYPE, -1);
            // getSerializable yields null when the extra is absent; onGotoEpg reads chRefId from
            // this holder, so content that can raise the EPG callback needs this extra.
            mEpisodeHolder = (EpisodeHolder) extras.getSerializable(EXTRAS_MEDIA_EPISODE_HOLDER);
            mUseTimeShift = extras.getBoolean(EXTRAS_MEDIA_USE_TIMESHIFT, false);

            mCommonPlayer = buildCommonPlayerFragment();
            // Called in addition to passing mUseTimeShift to newInstance.
            if (mUseTimeShift) mCommonPlayer.setUseTimeShift();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_fbb_media_player, mCommonPlayer)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-start the player with new content.
        setIntent(intent);

        // Repeats the onCreate parsing with the new intent, so every field is reset to the new
        // content or its default.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            mTitle = extras.getString(EXTRAS_MEDIA_TITLE, "untitled");
            mMediaUrl = extras.getString(EXTRAS_MEDIA_URL, "");
            mMediaId = extras.getString(EXTRAS_MEDIA_ID, "");
            mMediaType = extras.getInt(EXTRAS_MEDIA_TYPE, -1);
            mEpisodeHolder = (EpisodeHolder) extras.getSerializable(EXTRAS_MEDIA_EPISODE_HOLDER);
            mUseTimeShift = extras.getBoolean(EXTRAS_MEDIA_USE_TIMESHIFT, false);

            mCommonPlayer = buildCommonPlayerFragment();
            if (mUseTimeShift) mCommonPlayer.setUseTimeShift();

            FragmentManager fm = getSupportFragmentManager();
            // Pops back to and including the first back-stack entry, clearing every stacked entry
            // before the new player replaces the container.
            if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            fm.beginTransaction()
                    .replace(R.id.fragment_fbb_media_player, mCommonPlayer)
                    .commit();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Each new fragment gets this activity as its state and EPG listener, so the callbacks below
     * always refer to the newest player.
     */
    private MediaPlayerCommonFragment buildCommonPlayerFragment() {

        MediaPlayerCommonFragment playerFragment = MediaPlayerCommonFragment.newInstance(mMediaUrl, mTitle, mMediaId, mMediaType, mEpisodeHolder, mUseTimeShift);
        playerFragment.setModeStandalonePlayer();
        playerFragment.setPlayerStateListener(this);
        playerFragment.setEpgListener(this);
        playerFragment.setShowVideoTitle(true);

        return playerFragment;
    }

    @Override
    public void warningNoConnection() {

    }

    @Override
    public void warningConnectionFailed() {

    }

    @Override
    public void showWorkingBar() {
        // Looked up on each call; a layout without this bar makes the call do nothing.
        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progressbar_loading);
        if (pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideWorkingBar() {
        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progressbar_loading);
        if (pbLoading != null) {
            // GONE also removes the bar from layout, not just from view.
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAlertDialog(int resTitle, int resText) {
        Utils.showAlertDialog(this, resTitle, resText);
    }

    @Override
    public void showAlertDialog(int resTitle, String text) {
        Utils.showAlertDialog(this, resTitle, text);
    }

    @Override
    public void onPlayerPause() {
        // Pause and play mark the end and start of watching time; the start entry carries the
        // episode holder.
        Globals.logStopMediaPlayerDate();
    }

    @Override
    public void onPlayerPlay() {
        Globals.logStartMediaPlayerDate(mEpisodeHolder);
    }

    @Override
    public void onPlayerError(Exception e) {
        // Try ffmpeg software decoder once if the current decoder failed
        if (FrameworkManager.getPrefDecoderType() != FrameworkManager.DECODER_TYPE_SOFTWARE) {
            Log.d(TAG, "onPlayerError: Try fallback to play with ffmpeg s/w decoder");

            if (mCommonPlayer != null) {
                // Change decoder type
                FrameworkManager.setPrefDecoderType(FrameworkManager.DECODER_TYPE_SOFTWARE);

                mCommonPlayer.doPlayVDO();
                return;
            }
        }

        Globals.logStopMediaPlayerDate();
    }

    @Override
    public void hideWarning() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The state is kept globally, and a value of 4 also logs the stop time.
        Globals.playbackState = playbackState;
        if (playbackState == 4) {
            Globals.logStopMediaPlayerDate();
        }
    }

    @Override
    public void onGotoEpg() {
        // Return the channel reference to the caller as result data
        Intent intentResult = new Intent();
        // The channel reference goes back as the result's data URI with result code 901, and the
        // activity closes.
        Uri uriChno = Uri.parse(mEpisodeHolder.chRefId);
        intentResult.setData(uriChno);

        setResult(901, intentResult);
        finish();
    }
}
