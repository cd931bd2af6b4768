/*
 * Hosts a child player fragment inside the video frame and forwards playback commands, mode flags
 * and listeners to it: an ExoPlayer-based player, a YouTube player or a 360-degree player.
 * Whenever more than one reference is set, the children are tried in that same order. Media
 * details come from the fragment arguments or from saved state, and onActivityCreated passes them
 * to doPlayVDO. doPlayVDO calls playVideoWithSuitablePlayerFragment, which picks the child by
 * video type, removes the previous children and commits the new one. Many setters store their
 * option in a field, so the next child gets it when it is built, and also pass it to the current
 * child straight away. Fullscreen is coordinated between configuration changes, a sensor-driven
 * orientation listener and fullscreen callbacks from the children, and the bDelayingLock,
 * bDelayingLockFullscreen and bMustToggleFullscreenOnRotate flags decide when device orientation
 * is unlocked again.
 */
package net.evvotec.lib.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.evvotec.lib.CommonDebugInterface;
import net.evvotec.lib.media.PlayerControlListener.CommentListener;
import net.evvotec.lib.media.PlayerControlListener.EpgListener;
import net.evvotec.lib.media.PlayerControlListener.FullscreenListener;
import net.evvotec.lib.media.PlayerControlListener.PlayerPrevNextListener;
import net.evvotec.lib.media.PlayerControlListener.PlayerStateListener;
import net.evvotec.lib.media.PlayerControlListener.PlaylistEventListener;
import net.evvotec.lib.media.PlayerControlListener.RemoteListener;
import net.evvotec.lib.media.PlayerControlListener.ShareListener;
import net.evvotec.lib.media.PlayerControlListener.UIControlListener;
import net.evvotec.lib.media.util.BaseUtils;
import net.evvotec.lib.media.util.DeviceUtils;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.lib.media.util.StreamUtils;

/**
 * Acts as the FullscreenListener of every child it creates, so that fullscreen changes reported by
 * a child come back through onGoToFullscreen and onReturnFromFullscreen here.
 */
public class MediaPlayerCommonFragment
        extends Fragment
        implements CommonDebugInterface,
        PlayerControlListener.KeyDownListener,
        FullscreenListener
{
    private static final String TAG = "MediaPlayerCommon";
    private static final String STATE_VIDEO_FULLSCREEN = "STATE_VIDEO_FULLSCREEN";
    /**
     * Prefixed to the expiry timestamp before hashing when the signed query string for edge-hosted
     * HLS URLs is built.
     */
    private static final String CDN_SECRET = "CDN_SECRET_PLACEHOLDER";
    /**
     * One hour in milliseconds; it is added to the current time to get the expiry that is placed
     * in the signed stream URLs.
     */
    private static final long EXP_HLS_MSECS = 3600 * 1000;
    /**
     * A video id equal to this literal text is refused in the ExoPlayer branch, and a "cannot
     * play" toast is shown instead.
     */
    private static final String NULL_STR = "null";
    /**
     * Reaches the ExoPlayer child only when bEnableTitleOverwrite is true, which only
     * setShowVideoTitle sets.
     */
    private boolean bEnableTitle = false;
    private boolean bEnableTitleOverwrite = false; // if false (default), follow the setting of the player type
    /**
     * Lets onConfigurationChanged enter fullscreen on a landscape rotation; it also gates the
     * orientation unlock after leaving fullscreen and the unlock done before each new video.
     */
    private boolean bEnableAutoRotateGoToFullscreen = true;
    /**
     * Lets onConfigurationChanged leave fullscreen on a portrait rotation; it also gates the
     * unlock in the orientation callback and the one scheduled after entering fullscreen.
     */
    private boolean bEnableAutoRotateReturnFromFullscreen = true;
    private boolean bEnableMediaController = true;
    private boolean bEnableOverlayControl = true;
    private boolean bHideConfigMenuAfterSelected = true;
    /**
     * While set, setFullscreen, onGoToFullscreen and onReturnFromFullscreen return immediately,
     * and onConfigurationChanged ignores rotation.
     */
    private boolean bUseAdsMode = false;
    private boolean bUseChromelessMode = false;
    private boolean bUseBasicMode = false;
    private boolean bUseMinimalMode = false;
    private boolean bUseLiveOnly = false;
    private boolean bUseTimeShift = false;
    private boolean bUseStandalonePlayer = false;
    private boolean bUsePortraitVideo = false;
    private boolean bPlayerFullScreen = false;
    /**
     * Set by onConfigurationChanged just before it toggles a child's fullscreen, and cleared at
     * the end of onGoToFullscreen and onReturnFromFullscreen. It marks a toggle caused by rotation
     * rather than by the user.
     */
    private boolean bMustToggleFullscreenOnRotate = false;
    /**
     * True while a delayed orientation unlock is pending. During that window
     * onConfigurationChanged ignores rotations, so the rotation that follows a toggle does not
     * toggle straight back.
     */
    private boolean bDelayingLock = false;
    private boolean bDelayingLockFullscreen = false;  // set on entering fullscreen, cleared once the device turns to the orientation recorded for fullscreen
    private boolean bUseUnlockFullscreenAsYoutube = true;
    private int mDurationDelayingLockMSecs = 2000; // delay before unlocking the orientation after toggling fullscreen
    private int mVideoRotation = 0;
    private float mVideoScale = 1.0f;
    private String mMediaUrl = "";
    private String mTitle = "untitled";
    private EpisodeHolder mEpisodeHolder = null;
    private boolean bForceUseSoftwareDecoder = false;
    /**
     * A list of YouTube video ids to play in sequence. It is emptied by the single-video and
     * playlist-id entry points and replaced with a copy by playYoutubeVideos.
     */
    private List<String> mListVideoUrls = new ArrayList<>();
    private boolean bUsePlaylistLoop = false;
    /**
     * Start index and start position, shared by the playlist-id mode and the video-list mode, and
     * passed to the YouTube child when it is created.
     */
    private int mPlaylistStartIndex = 0;
    private int mPlaylistSeekTimeMs = 0;
    /**
     * A non-empty value wins over mListVideoUrls when the YouTube child is configured.
     */
    private String mPlaylistVideoId = "";
    /**
     * DRM settings kept by setExoDrmLicenseData and mirrored into the activity's launch Intent
     * extras, where other code can read them.
     */
    boolean drmMultiSession = false;
    UUID drmSchemeUuid = null;
    String drmLicenseUrl = "";
    String[] drmKeyRequestPropertiesArray = null;
    /**
     * Holds an ORIENTATION_* value copied from mOrientation in onConfigurationChanged while
     * fullscreen waits for rotation. The orientation callback unlocks the device once it turns to
     * this value.
     */
    private int mOrientationLockFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Rebuilt on every play request from the final title, id and type, including the YouTube
     * overrides.
     */
    private VideoItem mLastVideoItem;

    private UIControlListener mUIControlListener;
    private PlayerStateListener mPlayerStateListener;
    private PlaylistEventListener mPlaylistEventListener;
    private EpgListener mEpgListener;
    private CommentListener mCommentListener;
    private RemoteListener mRemoteListener;
    private PlayerPrevNextListener mPlayerPrevNextListener;
    private ShareListener mShareListener;
    private FullscreenListener mFullscreenListener;

    private Activity mAct;
    private String mMediaId;
    private int mMediaType;

    /**
     * Each play request creates at most one of these three references; the others are set to null
     * by releaseOldPlayerObjects before the new child is created.
     */
    private MediaPlayerExoFragment mExoPlayerFragment = null;
    private MediaPlayer360DegreeFragment mPlayer360Fragment = null;
    private MediaPlayerYouTubeFragment mYoutubeFragment = null;

    private RelativeLayout mVideoPlayerFrame;
    private OrientationEventListener mOrientationListener;
    /**
     * Static, so every instance of this fragment reads and writes the same reading. It holds one
     * of the ORIENTATION_* values, or -1 until the first known sensor reading.
     */
    private static int mOrientation = -1;
    /**
     * Raw sensor angle in degrees (0–359) from the last known reading; it is static and shared
     * like mOrientation.
     */
    private static int mOrientationRealDegree = -1;
    private static final int ORIENTATION_UNKNOWN = -1;
    /**
     * Values that onOrientationChangedCallback stores in mOrientation; they are separate from
     * ActivityInfo and Configuration orientation constants.
     */
    private static final int ORIENTATION_PORTRAIT = 0;
    private static final int ORIENTATION_LANDSCAPE = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 3;

    private int mTitleFontSizeSP = 0; // =0 means no explicitly set font size, will follow the setting from UI widget of video player
    private Typeface mTitleTypeface = null;

    /**
     * Values returned by getChildPlayerType, depending on which child reference is non-null.
     */
    public static final int PLAYER_TYPE_UNKNOWN = -1;
    public static final int PLAYER_TYPE_EXO = 0;
    public static final int PLAYER_TYPE_YOUTUBE = 1;
    public static final int PLAYER_TYPE_360DEGREE = 2;

    /**
     * Values returned by getExoPlayerVideoSurfaceType.
     */
    public static final int VIDEO_SURFACE_UNKNOWN = -1;
    public static final int VIDEO_SURFACE_SURFACE_VIEW = 0;
    public static final int VIDEO_SURFACE_TEXTURE_VIEW = 1;

    /**
     * A public no-argument constructor is required so that Android can re-create the fragment
     * after a configuration change or process death; the data travels in the arguments Bundle.
     */
    public MediaPlayerCommonFragment() {
    }

    /**
     * onActivityCreated reads these keys only when there is no saved state; useTimeShift is set on
     * the fragment, and saved state keeps it.
     */
    public static MediaPlayerCommonFragment newInstance(String mediaUrl,
                                                        String title,
                                                        String mediaId,
                                                        int mediaType,
                                                        EpisodeHolder episodeHolder,
                                                        boolean useTimeShift
                                                        ) {
        MediaPlayerCommonFragment fragment = new MediaPlayerCommonFragment();

        // These keys must match the ones read in onActivityCreated and written in
        // onSaveInstanceState, or restoring falls back to the defaults.
        Bundle args = new Bundle();
        args.putString("EXTRAS_MEDIA_TITLE", title);
        args.putString("EXTRAS_MEDIA_URL", mediaUrl);
        args.putString("EXTRAS_MEDIA_ID", mediaId);
        args.putInt("EXTRAS_MEDIA_TYPE", mediaType);
        args.putSerializable("EXTRAS_MEDIA_EPISODE_HOLDER", episodeHolder);
        fragment.setArguments(args);
        // Set directly on the instance instead of through the Bundle, so it exists only on this
        // object until onSaveInstanceState first writes it.
        fragment.bUseTimeShift = useTimeShift;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created here but enabled only in onResume; its callbacks update the shared orientation
        // fields.
        setupOrientationListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_media_player_common, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A child fragment can be asked before it has its own activity, so the parent fragment's
        // activity is used as a fallback. mAct may still be null afterwards.
        mAct = getActivity();
        if (mAct == null && this.getParentFragment() != null) {
            mAct = this.getParentFragment().getActivity();
        }
        // The frame resized by onGoToFullscreen and onReturnFromFullscreen when no external
        // FullscreenListener is set.
        mVideoPlayerFrame = (RelativeLayout) getView().findViewById(R.id.video_frame);

        // Saved state wins over the arguments, so a re-created fragment resumes with whatever was
        // last played, not with what it was first created for.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("EXTRAS_MEDIA_TITLE", "untitled");
            mMediaUrl = savedInstanceState.getString("EXTRAS_MEDIA_URL", "");
            mMediaId = savedInstanceState.getString("EXTRAS_MEDIA_ID", "");
            mMediaType = savedInstanceState.getInt("EXTRAS_MEDIA_TYPE", -1);
            mEpisodeHolder = (EpisodeHolder) savedInstanceState.getSerializable("EXTRAS_MEDIA_EPISODE_HOLDER");
            bForceUseSoftwareDecoder = savedInstanceState.getBoolean("EXTRAS_FORCE_SOFTWARE_DECODER", false);
            bUseTimeShift = savedInstanceState.getBoolean("EXTRAS_MEDIA_USE_TIMESHIFT", false);
            // The restored flag is only stored here; no fullscreen mode is re-entered from it in
            // this method.
            bPlayerFullScreen = savedInstanceState.getBoolean(STATE_VIDEO_FULLSCREEN, false);
        } else {
            // The argument keys match the saved-state keys, but time-shift and fullscreen are not
            // read from arguments.
            Bundle args = getArguments();
            if (args != null) {
                mTitle = args.getString("EXTRAS_MEDIA_TITLE", "untitled");
                mMediaUrl = args.getString("EXTRAS_MEDIA_URL", "");
                mMediaId = args.getString("EXTRAS_MEDIA_ID", "");
                mMediaType = args.getInt("EXTRAS_MEDIA_TYPE", -1);
                mEpisodeHolder = (EpisodeHolder) args.getSerializable("EXTRAS_MEDIA_EPISODE_HOLDER");
                bForceUseSoftwareDecoder = args.getBoolean("EXTRAS_FORCE_SOFTWARE_DECODER", false);
            }
        }
        // Bundle.getString with a default never returns null, so isEmpty is safe. An episode
        // holder alone is enough to start playback, even with an empty URL.
        if (!mMediaUrl.isEmpty() || mEpisodeHolder != null) {
            doPlayVDO();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (mOrientationListener != null) {
            // Devices without a usable sensor get the listener disabled, so mOrientation keeps its
            // last value.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            } else {
                mOrientationListener.disable();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOrientationListener != null) {
            // Stops the sensor callbacks while the fragment is in the background.
            mOrientationListener.disable();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written under the same keys that onActivityCreated reads, so a restore repeats the last
        // play request.
        outState.putString("EXTRAS_MEDIA_TITLE", mTitle);
        outState.putString("EXTRAS_MEDIA_URL", mMediaUrl);
        outState.putString("EXTRAS_MEDIA_ID", mMediaId);
        outState.putInt("EXTRAS_MEDIA_TYPE", mMediaType);
        outState.putSerializable("EXTRAS_MEDIA_EPISODE_HOLDER", mEpisodeHolder);
        outState.putBoolean("EXTRAS_FORCE_SOFTWARE_DECODER", bForceUseSoftwareDecoder);
        outState.putBoolean("EXTRAS_MEDIA_USE_TIMESHIFT", bUseTimeShift);
        outState.putBoolean(STATE_VIDEO_FULLSCREEN, bPlayerFullScreen);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Records the orientation the device reached while fullscreen waits for rotation; the
        // orientation callback later compares against it.
        if (bDelayingLockFullscreen && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientationLockFullscreen = mOrientation;
        }
        // Ads, standalone, portrait-video and tablet layouts, and any pending delayed lock, leave
        // rotation to the child player without toggling fullscreen.
        if (bUseAdsMode || bUseStandalonePlayer || bUsePortraitVideo || bDelayingLock || bDelayingLockFullscreen || DeviceUtils.isTablet(getActivity())) {
            return;
        }
        // Marks the upcoming fullscreen callback as caused by rotation; onGoToFullscreen then
        // takes the delayed-unlock path instead of waiting for rotation.
        bMustToggleFullscreenOnRotate = true;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && bEnableAutoRotateGoToFullscreen) {
            // Only the first child present is toggled, in the usual order of ExoPlayer, then
            // YouTube, then 360-degree.
            if (mExoPlayerFragment != null) {
                mExoPlayerFragment.setFullscreen(true);
            } else {
                if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
                    mYoutubeFragment.setFullscreen(true);
                    // Only the YouTube branch locks to landscape here, and only once its player
                    // object exists.
                    DeviceUtils.lockDeviceOrientationLandscape(mAct);
                } else {
                    if (mPlayer360Fragment != null) {
                        mPlayer360Fragment.setFullscreen(true);
                    }
                }
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && bEnableAutoRotateReturnFromFullscreen){
            if (mExoPlayerFragment != null) {
                mExoPlayerFragment.setFullscreen(false);
            } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
                mYoutubeFragment.setFullscreen(false);
                // The YouTube branch is reached only when mExoPlayerFragment is null, so
                // isStandalonePlayer returns false here and the outcome depends on the tablet
                // check.
                if (!isStandalonePlayer() && !DeviceUtils.isTablet(mAct)) {
                    DeviceUtils.lockDeviceOrientation(mAct);
                }
            } else if (mPlayer360Fragment != null) {
                mPlayer360Fragment.setFullscreen(false);
            }
        }
    }

    @Override
    public void showDebugInfo(String message) {
        // Messages starting with "ERROR" go to the error log and all others to verbose. The
        // default state listener relies on this prefix.
        if (message.startsWith("ERROR")) {
            Log.e(TAG, message);
        } else {
            Log.v(TAG, message);
        }
    }

    @Override
    public boolean onActivityKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mExoPlayerFragment != null) {
                // The first back press only closes an open configuration panel and does not leave
                // fullscreen.
                if (mExoPlayerFragment.isConfigControlShown()) {
                    mExoPlayerFragment.toggleConfigControl();
                    return true;
                } else {
                    if (bPlayerFullScreen) {
                        // On phones the video is paused when leaving fullscreen with back; on
                        // tablets it keeps playing.
                        if (!DeviceUtils.isTablet(getActivity())) {
                            mExoPlayerFragment.pause();
                        }
                        mExoPlayerFragment.setFullscreen(false, true);
                        return true;
                    }
                }
            } else if (bPlayerFullScreen && mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
                // The YouTube path applies the same phone-only pause and then locks orientation
                // before leaving fullscreen, matching the portrait-rotation path of
                // onConfigurationChanged.
                if (!DeviceUtils.isTablet(getActivity())) {
                    mYoutubeFragment.getPlayer().pause();
                }
                if (!isStandalonePlayer() && !DeviceUtils.isTablet(mAct)) {
                    DeviceUtils.lockDeviceOrientation(mAct);
                }
                mYoutubeFragment.setFullscreen(false);
                return true;
            } else if (bPlayerFullScreen && mPlayer360Fragment != null) {
                if (!DeviceUtils.isTablet(getActivity())) {
                    mPlayer360Fragment.pause();
                }
                mPlayer360Fragment.setFullscreen(false);
                // Only the 360-degree child is told to re-check orientation after leaving
                // fullscreen by back.
                mPlayer360Fragment.handleOrientationChange();
                return true;
            } else if (mYoutubeFragment != null && !mYoutubeFragment.isInitializationComplete()) {
                // While the YouTube player is still initialising, back is swallowed and the
                // fragment stays in place.
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mExoPlayerFragment != null) {
                // Volume keys are consumed only when the ExoPlayer child reports that it adjusted
                // the volume; otherwise the system handles them.
                if (mExoPlayerFragment.adjustVolume(keyCode)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setFullscreen(boolean enable) {
        if (bUseAdsMode) {
            return;
        }
        // The fullscreen flag is updated before the child is told, even when no child exists yet.
        bPlayerFullScreen = enable;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setFullscreen(enable, true);
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            // A YouTube child whose player object has not been created yet is skipped, and the
            // 360-degree child is tried instead.
            mYoutubeFragment.setFullscreen(enable);
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.setFullscreen(enable);
        }
    }

    public boolean isFullscreen() {
        return bPlayerFullScreen;
    }

    /**
     * Each query uses the same order as the commands. With no child, or with only a YouTube child
     * whose player is not ready, it returns false.
     */
    public boolean isPlaying() {
        if (mExoPlayerFragment != null) {
            return mExoPlayerFragment.isPlaying();
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            return mYoutubeFragment.getPlayer().isPlaying();
        } else if (mPlayer360Fragment != null) {
            return mPlayer360Fragment.isPlaying();
        } else {
            return false;
        }
    }

    public void start() {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.start();
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            mYoutubeFragment.getPlayer().play();
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.play();
        }
        // The state listener is notified even when no child accepted the command.
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onPlayerPlay();
        }
    }

    public void stop() {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.stop();
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            // The YouTube player has no stop here, so stopping means pausing and seeking back to
            // 0.
            mYoutubeFragment.getPlayer().pause();
            mYoutubeFragment.getPlayer().seekToMillis(0);
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.pause();
        }
        // stop reports a pause to the listener, the same as pause does.
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onPlayerPause();
        }
    }

    public void pause() {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.pause();
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            mYoutubeFragment.getPlayer().pause();
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.pause();
        }
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onPlayerPause();
        }
    }

    public int getDuration() {
        if (mExoPlayerFragment != null) {
            return mExoPlayerFragment.getDuration();
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            return mYoutubeFragment.getPlayer().getDurationMillis();
        } else if (mPlayer360Fragment != null) {
            // The 360-degree player's duration is cast to int, like its position below.
            return (int) mPlayer360Fragment.getDuration();
        } else {
            return 0;
        }
    }

    public int getCurrentPosition() {
        if (mExoPlayerFragment != null) {
            return mExoPlayerFragment.getCurrentPosition();
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            return mYoutubeFragment.getPlayer().getCurrentTimeMillis();
        } else if (mPlayer360Fragment != null) {
            return (int) mPlayer360Fragment.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public void seekTo(int pos) {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.seekTo(pos);
        } else if (mYoutubeFragment != null && mYoutubeFragment.getPlayer() != null) {
            mYoutubeFragment.getPlayer().seekToMillis(pos);
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.seekTo(pos);
        }
    }

    @Nullable
    public EpisodeHolder getEpisodeHolder() {
        // Only the ExoPlayer child is asked; mEpisodeHolder is not returned by this method, even
        // when it is set.
        if (mExoPlayerFragment == null)
            return null;
        else
            return mExoPlayerFragment.getEpisodeHolder();
    }

    public void showTitleControlBars() {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.showTitleControlBars();
        }
    }

    public void hideTitleControlBars() {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.hideTitleControlBars();
        }
    }

    private void setupOrientationListener() {
        // Uses the fragment's context, which is available from onCreate because the fragment is
        // attached by then.
        mOrientationListener  = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                onOrientationChangedCallback(orientation);
            }
        };
    }

    /**
     * Maps raw degrees to ORIENTATION_* with bands of ±15°: 165–194 is PORTRAIT_INVERTED, 255–284
     * is LANDSCAPE, 76–104 is LANDSCAPE_INVERTED. A reading below 15 or at 345 or above gives
     * PORTRAIT. Readings between the bands keep the previous value, which stops flicker near the
     * edges. For example, 270 gives LANDSCAPE, and 230 after that stays LANDSCAPE.
     */
    private void onOrientationChangedCallback(int orientation) {
        // Unknown readings (e.g. device lying flat) keep the last known orientation.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // The raw angle is stored before classification, so getCurrentOrientationRealDegree
        // follows every known reading.
        mOrientationRealDegree = orientation;
        // Kept so that the unlock below fires only on an actual change of class, not on each
        // reading inside the same band.
        int lastOrientation = mOrientation;
        // When the current class is PORTRAIT, the outer test passes for every reading, so readings
        // near 0° fall through the band checks and leave PORTRAIT unchanged.
        if ((orientation < (360-15) && orientation >= 15)
                || mOrientation == ORIENTATION_PORTRAIT) {
            if ((orientation < (180+15) && orientation >= (180-15))
                    && mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
            } else if ((orientation < (270+15) && orientation >= (270-15))
                    && mOrientation != ORIENTATION_LANDSCAPE) {
                mOrientation = ORIENTATION_LANDSCAPE;
            } else if ((orientation < (90+15) && orientation > (90-15))
                    && mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
            }
        } else {
            // Reached only for readings within 15° of 0 while the class is not already PORTRAIT.
            mOrientation = ORIENTATION_PORTRAIT;
        }
        // Ends the wait-for-rotation fullscreen lock once the device turns into the orientation
        // captured in onConfigurationChanged. A fullscreen change that rotation itself caused is
        // excluded.
        if (!bUseAdsMode && bEnableAutoRotateReturnFromFullscreen && lastOrientation != mOrientation && mOrientation == mOrientationLockFullscreen
                && bDelayingLockFullscreen && !bMustToggleFullscreenOnRotate) {
            bDelayingLockFullscreen = false;
            DeviceUtils.unlockDeviceOrientation(mAct);
        }
    }

    /**
     * Static, so it reflects readings from any instance's listener, and -1 until the first
     * reading.
     */
    public static int getCurrentOrientationRealDegree() {
        return mOrientationRealDegree;
    }

    public static int getCurrentOrientationMode() {
        return mOrientation;
    }

    @Override
    public void onGoToFullscreen() {
        if (bUseAdsMode) {
            return;
        }
        // An external listener takes over the layout change; otherwise the frame is stretched to
        // fill its parent.
        if (mFullscreenListener != null) {
            mFullscreenListener.onGoToFullscreen();
        } else if (mVideoPlayerFrame != null) {
            ViewGroup.LayoutParams params = mVideoPlayerFrame.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            mVideoPlayerFrame.setLayoutParams(params);
        }
        // The fullscreen flag and the window's FLAG_FULLSCREEN are set whichever path resized the
        // layout.
        bPlayerFullScreen = true;
        if (getActivity() != null)
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Orientation lock handling applies only to phones that are not in standalone or
        // portrait-video mode.
        if (!bUseStandalonePlayer && !bUsePortraitVideo && !DeviceUtils.isTablet(mAct)) {
            // With the YouTube-style policy and a user-initiated toggle, there is no timer; the
            // orientation callback unlocks once the device rotates to the recorded fullscreen
            // orientation.
            if (bUseUnlockFullscreenAsYoutube && !bMustToggleFullscreenOnRotate) {
                bDelayingLockFullscreen = true;
            } else {
                bDelayingLock = true;
                // A rotation-initiated toggle instead unlocks after mDurationDelayingLockMSecs,
                // 2000 ms by default, provided no wait-for-rotation lock started in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked when the timer fires, because a later toggle may have cleared
                        // bDelayingLock or set bDelayingLockFullscreen.
                        if (bDelayingLock && !bDelayingLockFullscreen) {
                            bDelayingLock = false;
                            if (bEnableAutoRotateReturnFromFullscreen) {
                                DeviceUtils.unlockDeviceOrientation(mAct);
                            }
                        }
                    }
                }, mDurationDelayingLockMSecs);
            }
        }
        // Cleared after each fullscreen entry, so the next toggle counts as user-initiated unless
        // onConfigurationChanged sets it again.
        bMustToggleFullscreenOnRotate = false;
    }

    @Override
    public void onReturnFromFullscreen() {
        if (bUseAdsMode) {
            return;
        }
        // Without an external listener, the frame is set to the screen width with a 16:9 height;
        // for example, a width of 1080 gives 1080 * 9 / 16 = 607 after integer division.
        if (mFullscreenListener != null) {
            mFullscreenListener.onReturnFromFullscreen();
        } else if (mVideoPlayerFrame != null && mAct != null) {
            Display display = mAct.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            ViewGroup.LayoutParams params = mVideoPlayerFrame.getLayoutParams();
            params.width = metrics.widthPixels;
            params.height = params.width * 9 / 16;
            mVideoPlayerFrame.setLayoutParams(params);
        }
        bPlayerFullScreen = false;
        // getActivity is checked again here because mAct may have come from the parent fragment.
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tablets with rotation enabled are pinned to the portrait variant that the sensor last
        // reported. Landscape readings request nothing here.
        if (!bUseStandalonePlayer && !bUsePortraitVideo && DeviceUtils.isTablet(mAct) && FrameworkManager.isEnableRotateOnLargeTablet()) {
            int currentOrientation = getCurrentOrientationMode();
            if (currentOrientation == ORIENTATION_PORTRAIT) {
                mAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation == ORIENTATION_PORTRAIT_INVERTED) {
                mAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }

        // Returning always takes the timed path and clears bDelayingLockFullscreen, so any pending
        // wait-for-rotation unlock is cancelled.
        if (!bUseStandalonePlayer && !bUsePortraitVideo && (!DeviceUtils.isTablet(mAct) || FrameworkManager.isEnableRotateOnLargeTablet())) {
            bDelayingLock = true;
            bDelayingLockFullscreen = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bDelayingLock && !bDelayingLockFullscreen) {
                        bDelayingLock = false;
                        // This unlock is gated on the go-to-fullscreen flag, because unlocking
                        // lets a later landscape rotation enter fullscreen again.
                        if (bEnableAutoRotateGoToFullscreen) {
                            DeviceUtils.unlockDeviceOrientation(mAct);
                        }
                    }
                }
            }, mDurationDelayingLockMSecs);
        }

        // Reset so that the next fullscreen change starts as user-initiated.
        bMustToggleFullscreenOnRotate = false;
    }

    private void releaseOldPlayerObjects() {
        // With no live activity, nothing is removed and the old references stay set, so the child
        // dispatch order still decides which of them gets commands.
        if (mAct == null || mAct.isFinishing()) {
            return;
        }
        // Activity.isDestroyed exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mAct.isDestroyed()) {
            return;
        }

        if (mExoPlayerFragment != null) {
            // Each removal is its own commit; commit only schedules the transaction, so the view
            // changes happen after this method returns.
            getChildFragmentManager().beginTransaction().remove(mExoPlayerFragment).commit();
            mExoPlayerFragment = null;
        }
        if (mYoutubeFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mYoutubeFragment).commit();
            mYoutubeFragment = null;
        }
        if (mPlayer360Fragment != null) {
            getChildFragmentManager().beginTransaction().remove(mPlayer360Fragment).commit();
            mPlayer360Fragment = null;
        }
    }

    public void doPlayVDO() {
        // A local that hides the field: the decision comes only from the decoder preference, and
        // the field restored in onActivityCreated is overwritten through
        // setForceUseSoftwareDecoder.
        boolean bForceUseSoftwareDecoder = false;
        if (FrameworkManager.getPrefDecoderType() == FrameworkManager.DECODER_TYPE_SOFTWARE) {
            bForceUseSoftwareDecoder = true;
        } else {
            // The capability list is only checked for presence and logged; the size limit itself
            // is computed from it later in StreamUtils.getVideoSizeLimit.
            if (FrameworkManager.getXmlCapabilityList() != null && FrameworkManager.getXmlCapabilityList().tags("phone_item") != null) {
                Log.v(TAG, "CapabilityList : OK, check suitable video size from the list");
            } else {
                Log.w(TAG, "CapabilityList : NULL, select suitable video size with fixed code");
            }
        }
        // Plays the fields set by arguments or saved state, with the YouTube video list left as it
        // is.
        playVideoWithSuitablePlayerFragment(mMediaUrl, mMediaType, mTitle, bForceUseSoftwareDecoder);
    }

    /**
     * Plays the given media without storing it in mMediaUrl, mMediaType or mTitle, so a later
     * saved state still holds the earlier values.
     */
    public void doPlayVDO(@NonNull String mediaUrl, int mediaType, @NonNull String title) {
        boolean bForceUseSoftwareDecoder = false;
        if (FrameworkManager.getPrefDecoderType() == FrameworkManager.DECODER_TYPE_SOFTWARE) {
            bForceUseSoftwareDecoder = true;
        } else {
            if (FrameworkManager.getXmlCapabilityList() != null && FrameworkManager.getXmlCapabilityList().tags("phone_item") != null) {
                Log.v(TAG, "CapabilityList : OK, check suitable video size from the list");
            } else {
                Log.w(TAG, "CapabilityList : NULL, select suitable video size with fixed code");
            }
        }
        // Clears any earlier YouTube video list so that the new URL is played alone.
        mListVideoUrls.clear();
        playVideoWithSuitablePlayerFragment(mediaUrl, mediaType, title, bForceUseSoftwareDecoder);
    }

    public void playYoutubeVideoWithAds(String videoId, String cpn, String title) {
        mListVideoUrls.clear();
        // A non-empty cpn makes the YouTube child be built with the two-argument newInstance;
        // software decoding is not used for YouTube.
        playVideoWithSuitablePlayerFragment(videoId, cpn, VideoItem.TYPE_YOUTUBE, title, false);
    }

    public void playYoutubePlaylistID(String playlistVideoId, boolean bUseLoop) {
        playYoutubePlaylistID(playlistVideoId, bUseLoop, 0, 0);
    }

    public void playYoutubePlaylistID(String playlistVideoId, boolean bUseLoop, int startIndex, int startTimeMs) {
        // A null or empty playlist id is ignored, and the current playback continues.
        if (playlistVideoId == null || playlistVideoId.isEmpty()) {
            return;
        }
        mListVideoUrls.clear();
        mPlaylistVideoId = playlistVideoId;
        bUsePlaylistLoop = bUseLoop;
        mPlaylistStartIndex = startIndex;
        mPlaylistSeekTimeMs = startTimeMs;
        // An empty id and title are enough, because the YouTube child reads the playlist set after
        // creation; the empty id is still used to build that child.
        playVideoWithSuitablePlayerFragment("", "", VideoItem.TYPE_YOUTUBE, "", false);
    }

    public void playYoutubeVideos(List<String> videoIds) {
        playYoutubeVideos(videoIds, 0, 0);
    }

    public void playYoutubeVideos(List<String> videoIds, int startIndex, int startTimeMs) {
        if (videoIds == null || videoIds.isEmpty()) {
            return;
        }
        // The playlist id is cleared so that the video list is chosen when the YouTube child is
        // configured.
        mPlaylistVideoId = "";
        bUsePlaylistLoop = false;
        // The caller's list is copied, so a later doPlayVDO(url, ...), playYoutubeVideoWithAds or
        // playYoutubePlaylistID clears only the copy.
        mListVideoUrls = new ArrayList<>(videoIds);
        mPlaylistStartIndex = startIndex;
        mPlaylistSeekTimeMs = startTimeMs;
        playVideoWithSuitablePlayerFragment("", "", VideoItem.TYPE_YOUTUBE, "", false);
    }

    /**
     * Convenience overload for callers without a cpn; an empty cpn selects the plain YouTube
     * constructor.
     */
    private void playVideoWithSuitablePlayerFragment(@NonNull String mediaUrl,
                                                     int mediaType,
                                                     @NonNull String title,
                                                     boolean bForceUseSoftwareDecoder
    ) {
        playVideoWithSuitablePlayerFragment(mediaUrl, "", mediaType, title, bForceUseSoftwareDecoder);
    }

    private void playVideoWithSuitablePlayerFragment(@NonNull String mediaUrl,
                                                 String cpn,
                                                 int mediaType,
                                                 @NonNull String title,
                                                 boolean bForceUseSoftwareDecoder
    ) {
        if (!bUseAdsMode && !bUseStandalonePlayer && !bUsePortraitVideo && mAct != null && !DeviceUtils.isTablet(mAct) && bEnableAutoRotateGoToFullscreen) {
            // always release lock orientation before playing new video
            DeviceUtils.unlockDeviceOrientation(mAct);
        }

        // Audio focus is requested with no change listener for the music stream with permanent
        // gain; nothing is told when focus is later lost.
        if (mAct != null) {
            AudioManager am = (AudioManager) mAct.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        // Stored before the type is chosen, so getForceUseSoftwareDecoder reflects the request
        // even when the video goes to a non-ExoPlayer child.
        setForceUseSoftwareDecoder(bForceUseSoftwareDecoder);
        int videoType;
        if (mediaType == VideoItem.TYPE_UNKNOWN) {    // unknown type, guess from the URL
            videoType = VideoItem.guessVideoType(mediaUrl);
        } else {
            videoType = mediaType;
        }

        // Trimmed so that the prefix and suffix checks below are not confused by whitespace around
        // the URL.
        String videoId = mediaUrl.trim();
        String videoTitle;

        // A recognised YouTube URL overrides the given type and title, even when the caller passed
        // an ExoPlayer type.
        if (videoId.contains("https://www.youtube.com/watch?v=") ||
                videoId.contains("https://www.youtube.com/embed/") ||
                videoId.contains("https://youtu.be/")) {
            videoId = MediaPlayerYouTubeFragment.stripYoutubePrefixForVideoId(videoId);
            videoTitle = "Youtube Video";
            videoType = VideoItem.TYPE_YOUTUBE;
        } else {
            videoTitle = title;
        }

        // Records the values after the YouTube overrides, so type and id match what is about to be
        // played.
        mLastVideoItem = new VideoItem(videoTitle, videoId, videoType);

        Fragment fragment;

        if (videoType == VideoItem.TYPE_YOUTUBE) {    // YouTube video

            // Old children are removed before the new fragment is built, which keeps the dispatch
            // methods from reaching a stale player.
            releaseOldPlayerObjects();

            videoId = videoId.trim();
            // Catches other http links, such as a YouTube typed URL with a prefix not listed
            // above, and strips them to a bare id as well.
            if (videoId.startsWith("http")) {
                videoId = MediaPlayerYouTubeFragment.stripYoutubePrefixForVideoId(videoId);
            }
            if (cpn == null || cpn.isEmpty()) {
                mYoutubeFragment = MediaPlayerYouTubeFragment.newInstance(videoId);
            } else {
                mYoutubeFragment = MediaPlayerYouTubeFragment.newInstance(videoId, cpn);
            }
            // A playlist id takes precedence; the video list is used only when no playlist id is
            // stored.
            if (mPlaylistVideoId != null && !mPlaylistVideoId.isEmpty()) {
                mYoutubeFragment.setPlaylistVideoID(mPlaylistVideoId, bUsePlaylistLoop, mPlaylistStartIndex, mPlaylistSeekTimeMs);
            } else if (mListVideoUrls != null && !mListVideoUrls.isEmpty()) {
                mYoutubeFragment.setPlaylistVideos(mListVideoUrls, mPlaylistStartIndex, mPlaylistSeekTimeMs);
            }
            // Registers this fragment so that YouTube fullscreen changes run through the
            // orientation handling here.
            mYoutubeFragment.setFullscreenListener(this);
            if (mPlayerStateListener != null) {
                mYoutubeFragment.setPlayerStateListener(mPlayerStateListener);
            }
            if (mPlaylistEventListener != null) {
                mYoutubeFragment.setPlaylistEventListener(mPlaylistEventListener);
            }
            if (bUseAdsMode) {
                mYoutubeFragment.setUseAdsVideoMode();
            }
            if (bUseChromelessMode) {
                mYoutubeFragment.setUseChromelessMode();
            }
            if (bUseMinimalMode) {
                mYoutubeFragment.setUseMinimalMode();
            }
            fragment = mYoutubeFragment;
            // replace swaps out whatever child currently sits in the video view container.
            getChildFragmentManager().beginTransaction().replace(R.id.video_view, fragment).commit();

        } else if (videoType == 2) {    // 360-degree video

            // Old children are removed before the stream URL is signed and the 360-degree child is
            // built.
            releaseOldPlayerObjects();

            // Expiry in whole seconds one hour ahead; for example, a current time of 1,000,000,000
            // ms gives (1,000,000,000 + 3,600,000) / 1000 = 1,003,600.
            final long expires = (System.currentTimeMillis() + EXP_HLS_MSECS) / 1000;
            // The hex MD5 text of secret plus expiry is Base64-encoded without line wraps.
            byte[] hash = Base64.encode(BaseUtils.md5(CDN_SECRET + expires).getBytes(), Base64.NO_WRAP);
            // "+", "/" and "=" are replaced or removed to make the Base64 text safe inside a URL
            // query.
            final String hashStr = new String(hash).replace("+", "-").replace("/", "_").replace("=", "");
            String videoToPlay;
            // A path without a .m3u8 or .mp4 ending is treated as a folder; for example, "x/clip"
            // becomes "x/clip/video.mp4".
            if (!(videoId.endsWith(".m3u8") || videoId.endsWith(".mp4"))) {
                videoToPlay = videoId + "/" + "video.mp4";
            } else {
                videoToPlay = videoId;
            }
            // Only edge-hosted HLS playlists get the signed query; this branch always starts it
            // with "?", and it also sends memberid=0.
            if (videoToPlay.contains("edge.cdn.example") && videoToPlay.endsWith(".m3u8")) {
                videoToPlay += "?md5=" + hashStr + "&expires=" + expires + "&memberid=0&os=android&version=" + Build.VERSION.RELEASE + "&hwcode=" + Build.HARDWARE + "_" + Build.MODEL;
            }
            try {
                mPlayer360Fragment = MediaPlayer360DegreeFragment.newInstance(videoToPlay, videoTitle);
                getChildFragmentManager().beginTransaction().replace(R.id.video_view, mPlayer360Fragment).commit();
            } catch (Exception e) {
                // If building or committing the 360-degree child throws, a toast is shown and the
                // method returns before any listener or mode is applied.
                BaseUtils.showNotifyToast(mAct, R.string.msg_streaming_unsupport);
                return;
            }
            // Listeners and modes are applied after the commit; the reference is already set, so
            // this works before the transaction runs.
            mPlayer360Fragment.setFullscreenListener(this);
            if (mPlayerStateListener != null) {
                mPlayer360Fragment.setPlayerStateListener(mPlayerStateListener);
            }
            if (bUseAdsMode) {
                mPlayer360Fragment.setUseAdsVideoMode();
            }
            if (bUseChromelessMode) {
                mPlayer360Fragment.setUseChromelessMode();
            }
            if (bUseMinimalMode) {
                mPlayer360Fragment.setUseMinimalMode();
            }

        } else if (videoType != VideoItem.TYPE_UNKNOWN) {
            // The literal text "null" counts as an empty id here and leads to the toast in the
            // else branch below.
            if (!(videoId == null || videoId.compareTo(NULL_STR) == 0)) {

                // Old children are removed only once the id is known to be playable, so a refused
                // id leaves the current child playing.
                releaseOldPlayerObjects();

                final long expires = (System.currentTimeMillis() + EXP_HLS_MSECS) / 1000;
                byte[] hash = Base64.encode(BaseUtils.md5(CDN_SECRET + expires).getBytes(), Base64.NO_WRAP);
                final String hashStr = new String(hash).replace("+", "-").replace("/", "_").replace("=", "");
                String videoToPlay;
                // Unlike the 360-degree branch, "&" is used when the URL already has a query; for
                // example, "…/live.m3u8?a=1" gets "&md5=…".
                if (videoId.contains("edge.cdn.example") && videoId.endsWith(".m3u8")) {
                    videoToPlay = videoId + (videoId.contains("?") ? "&" : "?") + "md5=" + hashStr + "&expires=" + expires + "&os=android&version=" + Build.VERSION.RELEASE + "&hwcode=" + Build.HARDWARE + "_" + Build.MODEL;
                } else {
                    videoToPlay = videoId;
                }
                // Only logs; the player is still built without the uuid parameter.
                if (videoId.contains("vlb.stream.example") && !videoId.contains("uuid=")) {
                    Log.e(TAG, "WARNING!! \"uuid\" parameter required for vlb streaming server, CANNOT play the redirected video!!");
                }
                // The vertical size limit comes from the capability list and is fixed when the
                // child is created.
                int maxVideoVerticalSize = StreamUtils.getVideoSizeLimit(FrameworkManager.getXmlCapabilityList());
                mExoPlayerFragment = MediaPlayerExoFragment.newInstance(videoToPlay, videoTitle, "", videoType, mEpisodeHolder, bUseTimeShift, maxVideoVerticalSize, bForceUseSoftwareDecoder);
                // Listeners and preferences are applied before the mode flags and before the
                // commit, so the child starts fully configured.
                setExoPlayerListeners();
                setExoPlayerPreference();

                // Standalone mode wins. Live-only or time-shift skips the default mode so that the
                // later setUseLiveOnly or setUseTimeShift calls are not reset.
                if (bUseStandalonePlayer) {
                    mExoPlayerFragment.setModeStandalonePlayer();
                } else if (bUseLiveOnly || bUseTimeShift) {
                    // keep the live / time-shift mode set below
                } else {
                    mExoPlayerFragment.setModeDefaultPlayerMode();
                }
                // Each stored flag is applied on its own; several modes can be combined on the
                // same child.
                if (bUsePortraitVideo) {
                    mExoPlayerFragment.setUsePortraitVideo();
                }
                if (bUseLiveOnly) {
                    mExoPlayerFragment.setUseLiveOnly();
                }
                if (bUseTimeShift) {
                    mExoPlayerFragment.setUseTimeShift();
                }
                if (bUseAdsMode) {
                    mExoPlayerFragment.setUseAdsVideoMode();
                }
                if (bUseBasicMode) {
                    mExoPlayerFragment.setUseBasicMode();
                }
                if (bUseChromelessMode) {
                    mExoPlayerFragment.setUseChromelessMode();
                }
                if (bUseMinimalMode) {
                    mExoPlayerFragment.setUseMinimalMode();
                }
                // Stored options are re-applied here because the child is new and starts with its
                // own defaults.
                mExoPlayerFragment.setEnableMediaController(bEnableMediaController);
                mExoPlayerFragment.setEnableOverlayControl(bEnableOverlayControl);
                mExoPlayerFragment.setEnableAutoRotateFullscreen(bEnableAutoRotateGoToFullscreen, bEnableAutoRotateReturnFromFullscreen);
                mExoPlayerFragment.setHideConfigMenuAfterSelected(bHideConfigMenuAfterSelected);
                mExoPlayerFragment.setVideoScale(mVideoScale);
                mExoPlayerFragment.setVideoRotation(mVideoRotation);
                // A font size of 0 means the child keeps its own size, as the field comment on
                // mTitleFontSizeSP says.
                mExoPlayerFragment.setTitleFont(mTitleTypeface, mTitleFontSizeSP);
                if (bEnableTitleOverwrite) {
                    mExoPlayerFragment.setShowVideoTitle(bEnableTitle);
                }
                // Software decoding that was forced without the global software preference may
                // also cap the video size by screen.
                if (bForceUseSoftwareDecoder && FrameworkManager.getPrefDecoderType() != FrameworkManager.DECODER_TYPE_SOFTWARE) {
                    if (StreamUtils.getSuitableDecoderType() == 0) {    // check for software only
                        // Starts at 9 and is lowered by the screen's shorter side: ≤480 gives 5,
                        // ≤720 gives 6, ≤800 gives 7, and larger screens keep 9. For example, a
                        // 1080×1920 screen gives 9, and 600×1024 gives 6.
                        int maxSize = 9;
                        DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
                        int shortestWidth = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
                        maxSize = (shortestWidth <= 480? 5 : (shortestWidth <= 720? 6 : (shortestWidth <= 800? 7 : maxSize)));
                        if (maxSize < FrameworkManager.getPrefVideoSizeLimit()) {    // use the screen-based limit only when it is lower than the user setting
                            mExoPlayerFragment.setVideoSizeLimit(maxSize);
                        }
                    }
                }
                fragment = mExoPlayerFragment;
                // The ExoPlayer child is committed last, after every setting above has been
                // applied.
                getChildFragmentManager().beginTransaction().replace(R.id.video_view, fragment).commit();
            } else {
                BaseUtils.showNotifyToast(mAct, R.string.msg_can_not_play_vdo);
            }
        } else {
            // Also reached when guessVideoType could not identify an unknown type.
            BaseUtils.showNotifyToast(mAct, R.string.msg_can_not_play_vdo);
        }
    }

    private void setExoPlayerListeners() {
        // Does nothing until an ExoPlayer child exists; playVideoWithSuitablePlayerFragment calls
        // it right after creation.
        if (mExoPlayerFragment == null) {
            return;
        }
        mExoPlayerFragment.setFullscreenListener(this);
        // Passed even when null, unlike the optional listeners below, which are set only when
        // present.
        mExoPlayerFragment.setUIControlListener(mUIControlListener);
        if (mEpgListener != null) {
            mExoPlayerFragment.setEpgListener(mEpgListener);
        }
        if (mCommentListener != null) {
            mExoPlayerFragment.setCommentListener(mCommentListener);
        }
        if (mRemoteListener != null) {
            mExoPlayerFragment.setRemoteListener(mRemoteListener);
        }
        if (mShareListener != null) {
            mExoPlayerFragment.setShareListener(mShareListener);
        }
        if (mPlayerPrevNextListener != null) {
            mExoPlayerFragment.setPlayerPrevNextListener(mPlayerPrevNextListener);
        }
        if (mPlayerStateListener != null) {
            mExoPlayerFragment.setPlayerStateListener(mPlayerStateListener);
        } else {
            // Without a caller listener, a local one logs play, pause and error through
            // showDebugInfo.
            mExoPlayerFragment.setPlayerStateListener(new PlayerControlListener.PlayerStateListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int state) {
                }

                @Override
                public void onPlayerError(Exception e) {
                    // The "ERROR" prefix routes this message to Log.e in showDebugInfo.
                    showDebugInfo("ERROR");
                }

                @Override
                public void onPlayerPause() {
                    showDebugInfo("PAUSED");
                }

                @Override
                public void onPlayerPlay() {
                    showDebugInfo("PLAY");
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int rotationDegrees, float pixelWidthHeightRatio) {
                }
            });
        }
    }

    /**
     * Public so a caller can re-apply the preference to the current child after changing it.
     */
    public void setExoPlayerPreference() {
        if (mExoPlayerFragment == null) {
            return;
        }
        mExoPlayerFragment.setExoPlayerPreference();
    }

    /**
     * playVideoWithSuitablePlayerFragment overwrites this on every play request.
     */
    public void setForceUseSoftwareDecoder(boolean bForce) {
        bForceUseSoftwareDecoder = bForce;
    }
    public boolean getForceUseSoftwareDecoder() {
        return bForceUseSoftwareDecoder;
    }

    /**
     * Listener setters only store the value; it reaches a child the next time one is created, not
     * the current one.
     */
    public void setUIControlListener(UIControlListener listener) {
        mUIControlListener = listener;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        mFullscreenListener = listener;
    }

    public void setPlayerStateListener(PlayerStateListener listener) {
        mPlayerStateListener = listener;
    }

    public void setPlaylistEventListener(PlaylistEventListener listener) {
        mPlaylistEventListener = listener;
    }

    public void setPlayerPrevNextListener(PlayerPrevNextListener listener) {
        mPlayerPrevNextListener = listener;
    }

    public void setEpgListener(EpgListener listener) {
        mEpgListener = listener;
    }

    public void setShareListener(ShareListener listener) {
        mShareListener = listener;
    }

    public void setCommentListener(CommentListener listener) {
        mCommentListener = listener;
    }

    public void setRemoteListener(RemoteListener listener) {
        mRemoteListener = listener;
    }

    /**
     * Icon setters reach only an existing ExoPlayer child and are not stored for later children.
     */
    public void setCommentIcon(int resId) {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setCommentIcon(resId);
        }
    }

    public void setRemoteIcon(int resId) {
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setRemoteIcon(resId);
        }
    }

    /**
     * Size 0 keeps the child's own font size.
     */
    public void setTitleFont(Typeface tf) {
        setTitleFont(tf, 0);
    }

    /**
     * Stored only; it takes effect when the next ExoPlayer child is created.
     */
    public void setTitleFont(Typeface tf, int fontSizeSP) {
        mTitleTypeface = tf;
        mTitleFontSizeSP = fontSizeSP;
    }

    public void setShowVideoTitle(boolean enabled) {
        // Switches title visibility from the player-type default to this explicit value, for later
        // children as well.
        bEnableTitleOverwrite = true;
        bEnableTitle = enabled;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setShowVideoTitle(enabled);
        }
    }

    /**
     * Not stored; it affects only the current ExoPlayer child.
     */
    public void setShowDebugPanel(boolean enabled) {
        if (mExoPlayerFragment == null) {
            return;
        }
        mExoPlayerFragment.setShowDebugPanel(enabled);
    }
    public void setEnableMediaController(boolean enable) {
        bEnableMediaController = enable;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setEnableMediaController(enable);
        }

    }

    public void setEnableOverlayControl(boolean enable) {
        bEnableOverlayControl = enable;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setEnableOverlayControl(enable);
        }
    }
    /**
     * Sets both stored flags but forwards through a single combined call on the child.
     */
    public void setEnableMediaControls(boolean enable) {
        bEnableMediaController = enable;
        bEnableOverlayControl = enable;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setEnableMediaControls(enable);
        }
    }

    /**
     * Stored values control the rotation handling here and are forwarded to the ExoPlayer child.
     */
    public void setEnableAutoRotateFullscreen(boolean enableGoToFullscreen, boolean enableReturnFromFullscreen) {
        bEnableAutoRotateGoToFullscreen = enableGoToFullscreen;
        bEnableAutoRotateReturnFromFullscreen = enableReturnFromFullscreen;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setEnableAutoRotateFullscreen(enableGoToFullscreen, enableReturnFromFullscreen);
        }
    }
    public void setHideConfigMenuAfterSelected(boolean enable) {
        bHideConfigMenuAfterSelected = enable;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setHideConfigMenuAfterSelected(enable);
        }
    }

    /* set video aspect ratio mode of the ExoPlayer fragment */
    public void setVideoAspectRatioMode(int mode) {
        if (mExoPlayerFragment == null) {
            return;
        }
        mExoPlayerFragment.setVideoAspectRatioMode(mode);
    }

    /**
     * Resets the mode flags but not portrait-video or basic mode; the title flag only takes effect
     * after setShowVideoTitle has been called.
     */
    public void setModeDefaultPlayerMode() {
        bUseLiveOnly = false;
        bUseTimeShift = false;
        bUseAdsMode = false;
        bUseChromelessMode = false;
        bUseMinimalMode = false;
        bUseStandalonePlayer = false;
        // bEnableTitle is forwarded only when bEnableTitleOverwrite is set, so this line alone
        // does not show the title.
        bEnableTitle = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setModeDefaultPlayerMode();
        }
        if (mYoutubeFragment != null) {
            mYoutubeFragment.setModeDefaultPlayerMode();
        }
    }

    /**
     * Only the ExoPlayer child has a standalone mode; the stored flag still changes the rotation
     * and fullscreen handling here.
     */
    public void setModeStandalonePlayer() {
        bUseStandalonePlayer = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setModeStandalonePlayer();
        }
    }

    public void setUsePortraitVideo() {
        bUsePortraitVideo = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUsePortraitVideo();
        }
    }

    public void setUseLiveOnly() {
        bUseLiveOnly = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUseLiveOnly();
        }
    }

    /**
     * Forwarded only to the first child present, in the usual ExoPlayer, YouTube, 360-degree
     * order.
     */
    public void setUseChromelessMode() {
        bUseChromelessMode = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUseChromelessMode();
        } else if (mYoutubeFragment != null) {
            mYoutubeFragment.setUseChromelessMode();
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.setUseChromelessMode();
        }
    }

    public void setUseBasicMode() {
        bUseBasicMode = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUseBasicMode();
        }
    }

    public void setUseMinimalMode() {
        bUseMinimalMode = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUseMinimalMode();
        } else if (mYoutubeFragment != null) {
            mYoutubeFragment.setUseMinimalMode();
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.setUseMinimalMode();
        }
    }

    /**
     * Once set, fullscreen toggling here is disabled until setModeDefaultPlayerMode clears it.
     */
    public void setUseAdsVideoMode() {
        bUseAdsMode = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUseAdsVideoMode();
        } else if (mYoutubeFragment != null) {
            mYoutubeFragment.setUseAdsVideoMode();
        } else if (mPlayer360Fragment != null) {
            mPlayer360Fragment.setUseAdsVideoMode();
        }
    }

    /**
     * The stored value is re-applied to each new ExoPlayer child.
     */
    public void setVideoRotation(int degree) {
        mVideoRotation = degree;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setVideoRotation(degree);
        }
    }

    public void setVideoScale(float scale) {
        mVideoScale = scale;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setVideoScale(scale);
        }
    }

    public void setUseTimeShift() {
        bUseTimeShift = true;
        if (mExoPlayerFragment != null) {
            mExoPlayerFragment.setUseTimeShift();
        }
    }

    /**
     * Takes seconds and stores milliseconds; for example, 3 becomes 3000 ms for both delayed
     * unlocks.
     */
    public void setDurationDelayingLock(int secs) {
        mDurationDelayingLockMSecs = secs * 1000;
    }

    /**
     * When false, onGoToFullscreen takes the timed-unlock path even for user-initiated toggles.
     */
    public void setUseYoutubePolicyForToggleFullscreen(boolean enable) {
        bUseUnlockFullscreenAsYoutube = enable;
    }

    /**
     * With no ExoPlayer child, the stored flag is returned; otherwise the child is asked.
     */
    public boolean isMediaControllerEnabled() {
        if (mExoPlayerFragment == null) {
            return bEnableMediaController;
        } else {
            return mExoPlayerFragment.isMediaControllerEnabled();
        }
    }

    public boolean isOverlayControlEnabled() {
        if (mExoPlayerFragment == null) {
            return bEnableOverlayControl;
        } else {
            return mExoPlayerFragment.isOverlayControlEnabled();
        }
    }

    /**
     * Asks the child, not bUseStandalonePlayer, so it returns false whenever there is no ExoPlayer
     * child.
     */
    public boolean isStandalonePlayer() {
        if (mExoPlayerFragment == null) {
            return false;
        }
        return mExoPlayerFragment.isStandalonePlayer();
    }

    public boolean isUsePortraitVideo() {
        if (mExoPlayerFragment == null) {
            return false;
        }
        return mExoPlayerFragment.isUsePortraitVideo();
    }

    public boolean isUseLiveOnly() {
        if (mExoPlayerFragment == null) {
            return false;
        }
        return mExoPlayerFragment.isUseLiveOnly();
    }

    public boolean isUseTimeShiftOfMCB() {
        if (mExoPlayerFragment == null) {
            return false;
        }
        return mExoPlayerFragment.isUseTimeShiftOfMCB();
    }

    /**
     * Defaults of 0 and 1.0 are returned without an ExoPlayer child, even if other values were
     * stored.
     */
    public int getVideoRotation() {
        return mExoPlayerFragment != null ? mExoPlayerFragment.getVideoRotation() : 0;
    }

    public float getVideoScale() {
        return mExoPlayerFragment != null ? mExoPlayerFragment.getVideoScale() : 1.0f;
    }

    /**
     * Uses the same order as command dispatch, so the type reported is the child that receives
     * commands.
     */
    public int getChildPlayerType() {
        if (mExoPlayerFragment != null)
            return PLAYER_TYPE_EXO;
        if (mYoutubeFragment != null)
            return PLAYER_TYPE_YOUTUBE;
        if (mPlayer360Fragment != null)
            return PLAYER_TYPE_360DEGREE;
        return PLAYER_TYPE_UNKNOWN;
    }

    @Nullable
    public final Fragment getChildPlayerFragment() {
        if (mExoPlayerFragment != null)
            return mExoPlayerFragment;
        if (mYoutubeFragment != null)
            return mYoutubeFragment;
        if (mPlayer360Fragment != null)
            return mPlayer360Fragment;
        return null;
    }

    /**
     * Reports which kind of view the ExoPlayer child renders into, telling callers which of the
     * two getters below can return a view.
     */
    public int getExoPlayerVideoSurfaceType() {
        if (mExoPlayerFragment == null) {
            return VIDEO_SURFACE_UNKNOWN;
        }
        return mExoPlayerFragment.isVideoUseTextureView()? VIDEO_SURFACE_TEXTURE_VIEW : VIDEO_SURFACE_SURFACE_VIEW;
    }

    @Nullable
    public final SurfaceView getExoPlayerSurfaceView() {
        if (mExoPlayerFragment == null)
            return null;
        else
            return mExoPlayerFragment.getPlayerSurfaceView();
    }

    @Nullable
    public final TextureView getExoPlayerTextureView() {
        if (mExoPlayerFragment == null)
            return null;
        else
            return mExoPlayerFragment.getPlayerTextureView();
    }

    @Nullable
    public final Bitmap getExoPlayerVideoBitmap() {
        if (mExoPlayerFragment == null)
            return null;
        else
            return mExoPlayerFragment.getVideoBitmap();
    }

    /**
     * Stores the DRM data and copies it into the activity's launch Intent; drmScheme must be
     * non-null when that Intent exists, since toString is called on it.
     */
    public void setExoDrmLicenseData(UUID drmScheme, String licenseUrl, boolean multiSession, String[] requestPropertiesArray) {
        drmSchemeUuid = drmScheme;
        drmLicenseUrl = licenseUrl;
        drmMultiSession = multiSession;
        drmKeyRequestPropertiesArray = requestPropertiesArray;

        if (mAct == null || mAct.getIntent() == null) {
            return;
        }
        Intent intent = mAct.getIntent();
        intent.putExtra("drm_scheme", drmSchemeUuid.toString());
        intent.putExtra("drm_license_url", drmLicenseUrl);
        intent.putExtra("drm_multi_session", drmMultiSession);
        intent.putExtra("drm_key_request_properties", drmKeyRequestPropertiesArray);
    }

    /**
     * Resets the fields and removes the same four Intent extras that setExoDrmLicenseData added.
     */
    public void clearExoDrmLicenseData() {
        drmSchemeUuid = null;
        drmLicenseUrl = "";
        drmMultiSession = false;
        drmKeyRequestPropertiesArray = null;

        if (mAct == null || mAct.getIntent() == null) {
            return;
        }
        Intent intent = mAct.getIntent();
        intent.removeExtra("drm_scheme");
        intent.removeExtra("drm_license_url");
        intent.removeExtra("drm_multi_session");
        intent.removeExtra("drm_key_request_properties");
    }
}
