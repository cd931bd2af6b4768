/*
 * newInstance packs the stream settings into the arguments, and onCreate reads them back.
 * onCreateView binds the views, routes every overlay button to onClick, and ties the title bar to
 * the controller's visibility. onStart builds the player and onStop releases it, saving position
 * and play state, so mPlayer is null outside that span and every public call checks it. Player
 * events go to the state listener; on each track change the renderers are mapped and the size
 * limit is forced once. Setters store a flag and call updateControls, which reapplies every mode
 * to the views whenever they exist.
 */
package net.evvotec.lib.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import net.evvotec.lib.media.PlayerControlListener.CommentListener;
import net.evvotec.lib.media.PlayerControlListener.EpgListener;
import net.evvotec.lib.media.PlayerControlListener.FullscreenListener;
import net.evvotec.lib.media.PlayerControlListener.PlayerPrevNextListener;
import net.evvotec.lib.media.PlayerControlListener.PlayerStateListener;
import net.evvotec.lib.media.PlayerControlListener.RemoteListener;
import net.evvotec.lib.media.PlayerControlListener.ShareListener;
import net.evvotec.lib.media.PlayerControlListener.UIControlListener;
import net.evvotec.lib.media.exoplayer2.EventLogger;
import net.evvotec.lib.media.exoplayer2.TCExoPlayerView;
import net.evvotec.lib.media.exoplayer2.TCRenderersFactory;
import net.evvotec.lib.media.exoplayer2.TCTrackSelectionHelper;
import net.evvotec.lib.media.util.DeviceUtils;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.lib.media.util.StreamUtils;

/**
 * Plays one stream with ExoPlayer inside MediaPlayerCommonFragment: HLS when videoType is
 * VideoItem.TYPE_HLS (the streaming server's URLs carry no .m3u8), a progressive file otherwise.
 * The video shows in a TCExoPlayerView with ExoPlayer's controls; a title bar with the overlay
 * buttons (EPG, comment, remote, share, previous/next, config menu, fullscreen) comes and goes with
 * them, each button only while its listener is set. The player lives from onStart to onStop, and
 * its states go to the PlayerStateListener unchanged (Player.STATE_*).
 */
public class MediaPlayerExoFragment extends Fragment implements View.OnClickListener {
    /**
     * Also used as the name in the HTTP user agent built by Util.getUserAgent.
     */
    private static final String TAG = "MediaPlayerExo";

    /**
     * An empty or null URL makes initializePlayer build nothing.
     */
    private String mMediaUrl = "";
    private String mTitle = "";
    /**
     * Only TYPE_HLS chooses the HLS source; every other value, including TYPE_UNKNOWN, plays as a
     * progressive file.
     */
    private int mVideoType = VideoItem.TYPE_UNKNOWN;
    /**
     * Carried through the arguments and only handed back by getEpisodeHolder.
     */
    private EpisodeHolder mEpisodeHolder = null;
    /**
     * The largest video height to select, 0 for no limit (adaptive selection over every track).
     */
    private int mMaxVideoVerticalSize = 0;
    /**
     * Cleared with each new player and by setVideoSizeLimit, so the limit is forced once per
     * player and later menu choices are not overwritten.
     */
    private boolean bVideoSizeLimitApplied = false;
    /**
     * From the arguments; when set it overrides mExtensionRendererMode.
     */
    private boolean bForceUseSoftwareDecoder = false;
    /**
     * Set by setExoPlayerPreference and read only in initializePlayer, so a change applies to the
     * next player built.
     */
    private int mExtensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;

    /**
     * Mode flags read by updateControls and setFullscreen. Most setters can only turn a mode on;
     * setModeDefaultPlayerMode turns them off.
     */
    private boolean bUseStandalonePlayer = false;
    private boolean bUsePortraitVideo = false;
    private boolean bUseLiveOnly = false;
    private boolean bUseTimeShift = false;
    private boolean bUseAdsMode = false;
    private boolean bUseBasicMode = false;
    private boolean bUseChromelessMode = false;
    private boolean bUseMinimalMode = false;
    private boolean bEnableMediaController = true;
    private boolean bEnableOverlayControl = true;
    private boolean bEnableAutoRotateGoToFullscreen = true;
    private boolean bEnableAutoRotateReturnFromFullscreen = true;
    private boolean bHideConfigMenuAfterSelected = true;
    private boolean bShowTitle = true;
    private boolean bShowDebugPanel = false;
    /**
     * Only tracked here; the FullscreenListener does the layout for it.
     */
    private boolean bPlayerFullScreen = false;
    /**
     * Mirrors the controller's visibility. While a controller is used, the title bar shows only
     * when this is true.
     */
    private boolean bControlsShown = true;
    /**
     * Scale, rotation and resize mode act on the content frame in updateControls, not on the
     * controls.
     */
    private float mVideoScale = 1.0f;
    private int mVideoRotation = 0;
    private int mResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private Typeface mTitleTypeface = null;
    private int mTitleFontSizeSP = 0; // 0 keeps the size of the layout
    private int mCommentIconResId = 0;
    private int mRemoteIconResId = 0;

    /**
     * A null listener hides its button in updateControls, and onClick ignores it.
     */
    private FullscreenListener mFullscreenListener;
    private UIControlListener mUIControlListener;
    private EpgListener mEpgListener;
    private CommentListener mCommentListener;
    private RemoteListener mRemoteListener;
    private ShareListener mShareListener;
    private PlayerPrevNextListener mPlayerPrevNextListener;
    private PlayerStateListener mPlayerStateListener;

    /**
     * Non-null only between initializePlayer and releasePlayer.
     */
    private SimpleExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;
    private TCTrackSelectionHelper mTrackSelectionHelper;
    private EventLogger mEventLogger;
    /**
     * Where playback resumes when the player is built again after onStop; C.TIME_UNSET starts at
     * the default position (the live edge for live streams).
     */
    private long mResumePositionMs = C.TIME_UNSET;
    /**
     * Saved at release so a player rebuilt in onStart continues playing or stays paused.
     */
    private boolean bResumePlayWhenReady = true;

    /**
     * All view fields are null before onCreateView and after onDestroyView; the methods check for
     * that.
     */
    private TCExoPlayerView mPlayerView;
    private View mTitleBar;
    private TextView mTitleView;
    private TextView mDebugPanel;
    private View mConfigMenu;
    private LinearLayout mConfigMenuItems;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * settings then come back from the arguments.
     */
    public MediaPlayerExoFragment() {
    }

    public static MediaPlayerExoFragment newInstance(String mediaUrl,
                                                     String title,
                                                     String mediaId,
                                                     int videoType,
                                                     EpisodeHolder episodeHolder,
                                                     boolean useTimeShift,
                                                     int maxVideoVerticalSize,
                                                     boolean forceSoftwareDecoder) {
        MediaPlayerExoFragment fragment = new MediaPlayerExoFragment();

        Bundle args = new Bundle();
        args.putString("EXTRAS_MEDIA_URL", mediaUrl);
        args.putString("EXTRAS_MEDIA_TITLE", title);
        args.putString("EXTRAS_MEDIA_ID", mediaId);
        args.putInt("EXTRAS_MEDIA_TYPE", videoType);
        args.putSerializable("EXTRAS_MEDIA_EPISODE_HOLDER", episodeHolder);
        args.putInt("EXTRAS_MAX_VIDEO_VERTICAL_SIZE", maxVideoVerticalSize);
        args.putBoolean("EXTRAS_FORCE_SOFTWARE_DECODER", forceSoftwareDecoder);
        fragment.setArguments(args);
        // The other settings go only into the arguments and are copied into fields in onCreate.
        fragment.bUseTimeShift = useTimeShift;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the field defaults stay, the URL is empty, and no player is built.
        Bundle args = getArguments();
        if (args != null) {
            mMediaUrl = args.getString("EXTRAS_MEDIA_URL", "");
            mTitle = args.getString("EXTRAS_MEDIA_TITLE", "");
            mVideoType = args.getInt("EXTRAS_MEDIA_TYPE", VideoItem.TYPE_UNKNOWN);
            mEpisodeHolder = (EpisodeHolder) args.getSerializable("EXTRAS_MEDIA_EPISODE_HOLDER");
            mMaxVideoVerticalSize = args.getInt("EXTRAS_MAX_VIDEO_VERTICAL_SIZE", 0);
            bForceUseSoftwareDecoder = args.getBoolean("EXTRAS_FORCE_SOFTWARE_DECODER", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_player_exo, container, false);

        mPlayerView = (TCExoPlayerView) v.findViewById(R.id.player_view);
        mTitleBar = v.findViewById(R.id.player_title_bar);
        mTitleView = (TextView) v.findViewById(R.id.player_title);
        mDebugPanel = (TextView) v.findViewById(R.id.player_debug_panel);
        mConfigMenu = v.findViewById(R.id.player_config_menu);
        mConfigMenuItems = (LinearLayout) v.findViewById(R.id.player_config_menu_items);
        // All overlay buttons share this fragment as click listener; onClick tells them apart by
        // id.
        int[] buttons = {R.id.player_btn_epg, R.id.player_btn_comment, R.id.player_btn_remote, R.id.player_btn_share,
                R.id.player_btn_previous, R.id.player_btn_next, R.id.player_btn_config, R.id.player_btn_fullscreen};
        for (int id : buttons) {
            v.findViewById(id).setOnClickListener(this);
        }
        mTitleView.setText(mTitle);
        // The title bar follows ExoPlayer's controls: shown and hidden with them.
        mPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // Called on each show and hide of ExoPlayer's controls, so the title bar follows
                // them.
                bControlsShown = visibility == View.VISIBLE;
                updateControls();
                if (mUIControlListener != null) {
                    mUIControlListener.onControlVisibilityChanged(bControlsShown);
                }
            }
        });
        // The first run applies the modes and listeners set before the view existed.
        updateControls();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Building in onStart and releasing in onStop means the player only holds decoders while
        // the fragment is visible.
        initializePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is already released in onStop, so only view references are dropped here.
        mPlayerView = null;
        mTitleBar = null;
        mTitleView = null;
        mDebugPanel = null;
        mConfigMenu = null;
        mConfigMenuItems = null;
    }

    private void initializePlayer() {
        Context context = getContext();
        // The guard keeps a second call from building a second player and waits for the view and a
        // URL.
        if (mPlayer != null || context == null || mPlayerView == null || mMediaUrl == null || mMediaUrl.isEmpty()) {
            return;
        }
        // The decoder fallback forces the FFmpeg renderers ahead of MediaCodec.
        int extensionRendererMode = bForceUseSoftwareDecoder
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : mExtensionRendererMode;
        // The same factory goes to the selector and the helper, so the helper can hand back
        // adaptive selection.
        ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(context, adaptiveTrackSelectionFactory);
        mTrackSelectionHelper = new TCTrackSelectionHelper(mTrackSelector, adaptiveTrackSelectionFactory);
        // A new player starts with no renderer mapping and an unapplied size limit;
        // onTracksChanged fills both in.
        mTrackSelectionHelper.clearRendererIds();
        bVideoSizeLimitApplied = false;
        // The logger records decoder and format per track type for the debug panel.
        mEventLogger = new EventLogger(mTrackSelector);

        mPlayer = new SimpleExoPlayer.Builder(context, new TCRenderersFactory(context, extensionRendererMode))
                .setTrackSelector(mTrackSelector)
                .build();
        mPlayer.addListener(mPlayerListener);
        mPlayer.addAnalyticsListener(mEventLogger);
        // The view is attached before the media is set, so the first frame has a surface.
        mPlayerView.setPlayer(mPlayer);
        mPlayer.setMediaSource(buildMediaSource(context));
        // Set only after releasing a stream that was not live, so a restart resumes where it
        // stopped.
        if (mResumePositionMs != C.TIME_UNSET) {
            mPlayer.seekTo(mResumePositionMs);
        }
        // play-when-ready is set after preparing; onPlayWhenReadyChanged then reports it.
        mPlayer.prepare();
        // Set after the listener is added, so the start reaches it as onPlayerPlay.
        mPlayer.setPlayWhenReady(bResumePlayWhenReady);
    }

    private MediaSource buildMediaSource(Context context) {
        // Redirects between http and https are followed: streaming servers may redirect the request.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(context, TAG))
                        .setAllowCrossProtocolRedirects(true));
        // HLS needs its own source because the URL alone cannot show the type.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mMediaUrl));
        if (mVideoType == VideoItem.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    private void releasePlayer() {
        if (mPlayer == null) {
            return;
        }
        // Read before release, which drops this state. A live stream keeps TIME_UNSET so it
        // rejoins the live edge, not an old position.
        bResumePlayWhenReady = mPlayer.getPlayWhenReady();
        mResumePositionMs = mPlayer.isCurrentWindowLive() ? C.TIME_UNSET : mPlayer.getCurrentPosition();
        // Removed first, so no callback runs while the player shuts down.
        mPlayer.removeListener(mPlayerListener);
        mPlayer.release();
        mPlayer = null;
        if (mPlayerView != null) {
            mPlayerView.setPlayer(null);
            // Cleared here because onIsPlayingChanged no longer fires for this player.
            mPlayerView.setKeepScreenOn(false);
        }
        // release() reports no state of its own: the listener hears "idle", so it no longer takes
        // the stream for buffering or playing.
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onPlayerStateChanged(false, Player.STATE_IDLE);
        }
    }

    /**
     * Relays player events to the fragment's listeners and keeps the view and debug panel current.
     */
    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (mPlayerStateListener != null) {
                // Example: buffering after a seek while playing reports (true, STATE_BUFFERING);
                // while paused it reports (false, STATE_BUFFERING).
                mPlayerStateListener.onPlayerStateChanged(mPlayer != null && mPlayer.getPlayWhenReady(), state);
            }
            updateDebugPanel();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (mPlayerStateListener != null) {
                // A play or pause request is reported at once, before any buffering finishes.
                if (playWhenReady) {
                    mPlayerStateListener.onPlayerPlay();
                } else {
                    mPlayerStateListener.onPlayerPause();
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (mPlayerView != null) {
                // The screen stays on only while frames actually play, not while paused or
                // buffering.
                mPlayerView.setKeepScreenOn(isPlaying);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onPlayerError(error);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Runs on every track change: the mapping first, then the limit, which acts once per
            // player.
            mapTrackRenderers();
            applyVideoSizeLimit();
            updateDebugPanel();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (mPlayerStateListener != null) {
                // Passes the size along with rotation and pixel ratio, so the listener can lay out
                // the video.
                mPlayerStateListener.onVideoSizeChanged(videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
            updateDebugPanel();
        }
    };

    /**
     * Audio and video each have a MediaCodec and an FFmpeg renderer; a track type is mapped to the
     * renderer its tracks were given to.
     */
    private void mapTrackRenderers() {
        // Before any tracks are known there is no mapped info, and the old mapping stays.
        MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector == null ? null : mTrackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }
        // Rebuilt from scratch. Example: with video renderers at 0 and 2, video maps to 0 if it
        // took any track groups, otherwise to 2.
        mTrackSelectionHelper.clearRendererIds();
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            int trackType = trackInfo.getRendererType(i);
            // A negative id means the type is not yet mapped, so the first renderer with tracks
            // wins.
            if (trackInfo.getTrackGroups(i).length > 0 && mTrackSelectionHelper.getTrackRendererId(trackType) < 0) {
                mTrackSelectionHelper.setTrackRendererId(trackType, i);
            }
        }
    }

    /**
     * Fixes the video to the largest track within the size limit, once per player, when the
     * stream has video tracks; later choices from the config menu stay.
     */
    private void applyVideoSizeLimit() {
        // Leaves when there is no limit, it was already applied, no player exists, or video tracks
        // are not known yet; a later track change tries again.
        if (mMaxVideoVerticalSize <= 0 || bVideoSizeLimitApplied || mTrackSelectionHelper == null
                || !mTrackSelectionHelper.haveTracks(C.TRACK_TYPE_VIDEO)) {
            return;
        }
        // The flag is set before forcing, so this runs at most once per player.
        bVideoSizeLimitApplied = true;
        mTrackSelectionHelper.setForceSelectSingleVideoTrack(mMaxVideoVerticalSize);
    }

    /**
     * Applies the modes and settings to the views; the setters call it, and the view calls it once
     * built, since MediaPlayerCommonFragment sets them before this fragment is shown.
     */
    private void updateControls() {
        if (mPlayerView == null) {
            return;
        }
        // Ads, chromeless and minimal modes, or disabled overlay, remove the title bar whatever
        // else is set.
        boolean bNoOverlay = bUseAdsMode || bUseChromelessMode || bUseMinimalMode || !bEnableOverlayControl;
        boolean bAllButtons = !bUseBasicMode;
        // Ads and chromeless modes turn off ExoPlayer's controls even when the controller is
        // enabled.
        mPlayerView.setUseController(bEnableMediaController && !bUseChromelessMode && !bUseAdsMode);
        // Live only: no time-shift, so there is nothing to rewind or skip.
        mPlayerView.setShowRewindButton(!bUseLiveOnly);
        mPlayerView.setShowFastForwardButton(!bUseLiveOnly);
        // Without a controller, visibility callbacks never come, so the title bar then stays
        // shown.
        mTitleBar.setVisibility(!bNoOverlay && (bControlsShown || !mPlayerView.getUseController()) ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the title's space, so the buttons do not move.
        mTitleView.setVisibility(bShowTitle ? View.VISIBLE : View.INVISIBLE);
        // Null and 0 only skip the change; an earlier typeface or size stays on the view.
        if (mTitleTypeface != null) {
            mTitleView.setTypeface(mTitleTypeface);
        }
        if (mTitleFontSizeSP > 0) {
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleFontSizeSP);
        }
        // Basic mode hides every listener button and the config menu; the fullscreen button is
        // hidden only in standalone mode.
        showButton(R.id.player_btn_epg, bAllButtons && mEpgListener != null);
        showButton(R.id.player_btn_comment, bAllButtons && mCommentListener != null);
        showButton(R.id.player_btn_remote, bAllButtons && mRemoteListener != null);
        showButton(R.id.player_btn_share, bAllButtons && mShareListener != null);
        showButton(R.id.player_btn_previous, bAllButtons && mPlayerPrevNextListener != null);
        showButton(R.id.player_btn_next, bAllButtons && mPlayerPrevNextListener != null);
        showButton(R.id.player_btn_config, bAllButtons);
        showButton(R.id.player_btn_fullscreen, !bUseStandalonePlayer);
        // 0 keeps the icon from the layout.
        if (mCommentIconResId != 0) {
            ((ImageButton) mTitleBar.findViewById(R.id.player_btn_comment)).setImageResource(mCommentIconResId);
        }
        if (mRemoteIconResId != 0) {
            ((ImageButton) mTitleBar.findViewById(R.id.player_btn_remote)).setImageResource(mRemoteIconResId);
        }
        mPlayerView.setResizeMode(mResizeMode);
        // Scale and rotation go on the content frame, so the controls are neither scaled nor
        // turned.
        AspectRatioFrameLayout contentFrame = mPlayerView.getContentAspectRatioFrame();
        if (contentFrame != null) {
            contentFrame.setScaleX(mVideoScale);
            contentFrame.setScaleY(mVideoScale);
            contentFrame.setRotation(mVideoRotation);
        }
        // The panel follows the debug flag here too.
        updateDebugPanel();
    }

    private void showButton(int id, boolean show) {
        // Looks the button up inside the title bar.
        mTitleBar.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateDebugPanel() {
        if (mDebugPanel == null) {
            return;
        }
        // Visibility is applied even without a player; the text needs the logger.
        mDebugPanel.setVisibility(bShowDebugPanel ? View.VISIBLE : View.GONE);
        if (!bShowDebugPanel || mEventLogger == null) {
            return;
        }
        // Example: "video: MediaCodec ..." on one line and "audio: FFmpeg ..." on the next, each
        // with the format's log string.
        mDebugPanel.setText("video: " + getDecoderName(mEventLogger.getCurrentVideoDecoderType())
                + " " + Format.toLogString(mEventLogger.getCurrentVideoFormat())
                + "\naudio: " + getDecoderName(mEventLogger.getCurrentAudioDecoderType())
                + " " + Format.toLogString(mEventLogger.getCurrentAudioFormat()));
    }

    private static String getDecoderName(int decoderType) {
        // Maps the logger's codes: 1 shows FFmpeg, 0 MediaCodec, and anything else, such as no
        // track, "-".
        return decoderType == 1 ? "FFmpeg" : (decoderType == 0 ? "MediaCodec" : "-");
    }

    @Override
    public void onClick(View v) {
        // A button whose listener was cleared after it showed does nothing.
        int id = v.getId();
        if (id == R.id.player_btn_epg && mEpgListener != null) {
            mEpgListener.onGotoEpg();
        } else if (id == R.id.player_btn_comment && mCommentListener != null) {
            mCommentListener.onComment();
        } else if (id == R.id.player_btn_remote && mRemoteListener != null) {
            mRemoteListener.onRemote();
        } else if (id == R.id.player_btn_share && mShareListener != null) {
            mShareListener.onShare();
        } else if (id == R.id.player_btn_previous && mPlayerPrevNextListener != null) {
            mPlayerPrevNextListener.onPlayPrevious();
        } else if (id == R.id.player_btn_next && mPlayerPrevNextListener != null) {
            mPlayerPrevNextListener.onPlayNext();
        } else if (id == R.id.player_btn_config) {
            toggleConfigControl();
        } else if (id == R.id.player_btn_fullscreen) {
            // The button toggles with the orientation lock; rotation goes through
            // setFullscreen(boolean).
            setFullscreen(!bPlayerFullScreen, true);
        }
    }

    /**
     * Enters or leaves fullscreen from a rotation: the device already stands that way, so the
     * orientation is not locked. Skipped when auto-rotate is off for that direction.
     */
    public void setFullscreen(boolean enable) {
        // Example: a rotation into fullscreen with bEnableAutoRotateGoToFullscreen false returns
        // at once.
        if (enable ? !bEnableAutoRotateGoToFullscreen : !bEnableAutoRotateReturnFromFullscreen) {
            return;
        }
        setFullscreen(enable, false);
    }

    /**
     * Enters or leaves fullscreen and tells the FullscreenListener, which lays the player out. With
     * lockOrientation (the fullscreen button, Back) a phone in the default mode is turned to
     * landscape, or back to portrait, until MediaPlayerCommonFragment unlocks it again.
     */
    public void setFullscreen(boolean enable, boolean lockOrientation) {
        // Ads mode never changes fullscreen, and asking for the current state does nothing, so the
        // listener is not told twice.
        if (bUseAdsMode || enable == bPlayerFullScreen) {
            return;
        }
        bPlayerFullScreen = enable;
        Activity act = getActivity();
        // Only phones playing landscape video in the embedded player are locked; tablets, portrait
        // video and standalone keep their orientation.
        if (lockOrientation && !bUseStandalonePlayer && !bUsePortraitVideo && !DeviceUtils.isTablet(act)) {
            if (enable) {
                DeviceUtils.lockDeviceOrientationLandscape(act);
            } else {
                DeviceUtils.lockDeviceOrientation(act);
            }
        }
        if (mFullscreenListener != null) {
            if (enable) {
                mFullscreenListener.onGoToFullscreen();
            } else {
                mFullscreenListener.onReturnFromFullscreen();
            }
        }
    }

    public boolean isConfigControlShown() {
        // False while there is no view.
        return mConfigMenu != null && mConfigMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens or closes the config menu: the video quality, "Auto" (adaptive) or one video track.
     */
    public void toggleConfigControl() {
        if (mConfigMenu == null) {
            return;
        }
        if (isConfigControlShown()) {
            mConfigMenu.setVisibility(View.GONE);
            return;
        }
        // Rebuilt each time it opens, so it lists the tracks of the current stream.
        mConfigMenuItems.removeAllViews();
        // -1 adds the bold heading, which is not clickable; 0 adds Auto.
        addConfigMenuItem(getString(R.string.media_player_quality), -1);
        addConfigMenuItem(getString(R.string.media_player_quality_auto), 0);
        // With no video renderer mapped, the menu holds only the heading and Auto.
        int rendererIndex = mTrackSelectionHelper == null ? -1 : mTrackSelectionHelper.getTrackRendererId(C.TRACK_TYPE_VIDEO);
        MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector == null ? null : mTrackSelector.getCurrentMappedTrackInfo();
        if (rendererIndex >= 0 && trackInfo != null) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup trackGroup = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    // One item per track in every group of the video renderer.
                    Format format = trackGroup.getFormat(trackIndex);
                    // The menu selects a track by its smaller side, as the size limit does.
                    addConfigMenuItem(TCTrackSelectionHelper.buildTrackName(format, trackIndex),
                            Math.min(format.width, format.height));
                }
            }
        }
        // A second toggle hides it again.
        mConfigMenu.setVisibility(View.VISIBLE);
    }

    /**
     * size: -1 for the heading, 0 for adaptive selection, otherwise the smaller side of the track.
     */
    private void addConfigMenuItem(String text, final int size) {
        TextView item = new TextView(getContext());
        // 10 dp converted to pixels for this screen.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        item.setPadding(padding, padding, padding, padding);
        // Opaque white.
        item.setTextColor(0xFFFFFFFF);
        item.setText(text);
        // Values of 0 and above become clickable items that call selectVideoSize.
        if (size >= 0) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectVideoSize(size);
                }
            });
        } else {
            item.setTypeface(Typeface.DEFAULT_BOLD);
        }
        mConfigMenuItems.addView(item);
    }

    /**
     * Example: a 1920x1080 track was listed as 1080 and forces that track; 0 clears the video
     * renderer's override and returns to adaptive selection.
     */
    private void selectVideoSize(int size) {
        if (mTrackSelectionHelper == null) {
            return;
        }
        if (size > 0) {
            mTrackSelectionHelper.setForceSelectSingleVideoTrack(size);
        } else {
            int rendererIndex = mTrackSelectionHelper.getTrackRendererId(C.TRACK_TYPE_VIDEO);
            if (rendererIndex >= 0) {
                mTrackSelector.setParameters(mTrackSelector.buildUponParameters().clearSelectionOverrides(rendererIndex));
            }
        }
        // With bHideConfigMenuAfterSelected false the menu stays open for another choice.
        if (bHideConfigMenuAfterSelected && mConfigMenu != null) {
            mConfigMenu.setVisibility(View.GONE);
        }
    }

    public void start() {
        if (mPlayer == null) {
            return;
        }
        // After stop() or an error the player is idle and must be prepared again; after the end it
        // restarts from the default position.
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
            mPlayer.prepare();
        } else if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekToDefaultPosition();
        }
        // Live only has no time-shift: playback goes on at the live edge.
        if (bUseLiveOnly && mPlayer.isCurrentWindowLive()) {
            mPlayer.seekToDefaultPosition();
        }
        // Reported to the listener as onPlayerPlay through onPlayWhenReadyChanged.
        mPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    /** Stops loading; the player reports Player.STATE_IDLE, and start() prepares it again. */
    public void stop() {
        // Play-when-ready is cleared first, so start() is needed to play again.
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
            mPlayer.stop();
        }
    }

    /** Volume keys change the music stream and show the system's volume bar. */
    public boolean adjustVolume(int keyCode) {
        // Other keys return false, so the caller can handle them itself.
        Context context = getContext();
        if (context == null || (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
        return true;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /** In ms; 0 while unknown. */
    public int getDuration() {
        // Unknown duration, as for live streams or before preparing, returns 0 instead of
        // TIME_UNSET.
        if (mPlayer == null || mPlayer.getDuration() == C.TIME_UNSET) {
            return 0;
        }
        return (int) mPlayer.getDuration();
    }

    public int getCurrentPosition() {
        // 0 without a player, as after onStop.
        return mPlayer == null ? 0 : (int) mPlayer.getCurrentPosition();
    }

    public void seekTo(int positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
        }
    }

    @Nullable
    public EpisodeHolder getEpisodeHolder() {
        return mEpisodeHolder;
    }

    public void showTitleControlBars() {
        // The flag is set first, so updateControls shows the title bar even when no controller is
        // used.
        bControlsShown = true;
        if (mPlayerView != null && mPlayerView.getUseController()) {
            mPlayerView.showController();
        }
        updateControls();
    }

    public void hideTitleControlBars() {
        bControlsShown = false;
        if (mPlayerView != null) {
            mPlayerView.hideController();
        }
        updateControls();
    }

    /** Back to the embedded player's defaults; basic mode and portrait video stay. */
    public void setModeDefaultPlayerMode() {
        // Basic mode and portrait video are not cleared, so they carry over.
        bUseStandalonePlayer = false;
        bUseLiveOnly = false;
        bUseTimeShift = false;
        bUseAdsMode = false;
        bUseChromelessMode = false;
        bUseMinimalMode = false;
        bShowTitle = true;
        updateControls();
    }

    /** The player fills its own activity, which stays in landscape: no fullscreen button, no locks. */
    public void setModeStandalonePlayer() {
        bUseStandalonePlayer = true;
        updateControls();
    }

    public void setUsePortraitVideo() {
        // Read only by setFullscreen, so no view update is needed.
        bUsePortraitVideo = true;
    }

    public void setUseLiveOnly() {
        bUseLiveOnly = true;
        updateControls();
    }

    public void setUseTimeShift() {
        // Read only by isUseTimeShiftOfMCB.
        bUseTimeShift = true;
    }

    /** An ads video: no controls, no overlay, no fullscreen. */
    public void setUseAdsVideoMode() {
        bUseAdsMode = true;
        updateControls();
    }

    /** Title and fullscreen button only, no other overlay buttons. */
    public void setUseBasicMode() {
        bUseBasicMode = true;
        updateControls();
    }

    /** The video alone, without controls or overlay. */
    public void setUseChromelessMode() {
        bUseChromelessMode = true;
        updateControls();
    }

    /** ExoPlayer's controls only, without the title bar. */
    public void setUseMinimalMode() {
        bUseMinimalMode = true;
        updateControls();
    }

    public void setEnableMediaController(boolean enable) {
        bEnableMediaController = enable;
        updateControls();
    }

    public void setEnableOverlayControl(boolean enable) {
        bEnableOverlayControl = enable;
        updateControls();
    }

    public void setEnableMediaControls(boolean enable) {
        bEnableMediaController = enable;
        bEnableOverlayControl = enable;
        updateControls();
    }

    public void setEnableAutoRotateFullscreen(boolean enableGoToFullscreen, boolean enableReturnFromFullscreen) {
        // Read by setFullscreen(boolean), which handles rotations; the button ignores these.
        bEnableAutoRotateGoToFullscreen = enableGoToFullscreen;
        bEnableAutoRotateReturnFromFullscreen = enableReturnFromFullscreen;
    }

    public void setHideConfigMenuAfterSelected(boolean enable) {
        bHideConfigMenuAfterSelected = enable;
    }

    public void setVideoScale(float scale) {
        // 1.0 is the normal size; the content frame is scaled about its center.
        mVideoScale = scale;
        updateControls();
    }

    public float getVideoScale() {
        return mVideoScale;
    }

    public void setVideoRotation(int degree) {
        mVideoRotation = degree;
        updateControls();
    }

    public int getVideoRotation() {
        return mVideoRotation;
    }

    /** One of AspectRatioFrameLayout.RESIZE_MODE_*. */
    public void setVideoAspectRatioMode(int mode) {
        mResizeMode = mode;
        updateControls();
    }

    /** tf null keeps the typeface, sizeSp 0 keeps the size. */
    public void setTitleFont(Typeface tf, int sizeSp) {
        mTitleTypeface = tf;
        mTitleFontSizeSP = sizeSp;
        updateControls();
    }

    public void setShowVideoTitle(boolean enabled) {
        bShowTitle = enabled;
        updateControls();
    }

    /**
     * level as FrameworkManager.getPrefVideoSizeLimit keeps it (5, 6, 7, 9), not pixels; applied
     * at once when the tracks are known.
     */
    public void setVideoSizeLimit(int level) {
        // The level becomes pixels, and the flag is cleared so the new limit is forced even after
        // an earlier one. Without video tracks yet, it waits for onTracksChanged.
        mMaxVideoVerticalSize = StreamUtils.getVideoSizeOfLevel(level);
        bVideoSizeLimitApplied = false;
        applyVideoSizeLimit();
    }

    /**
     * Reads the decoder preference for the next player built: MediaCodec only, FFmpeg first, or
     * (AUTO) MediaCodec with FFmpeg as fallback. forceSoftwareDecoder from newInstance wins.
     */
    public void setExoPlayerPreference() {
        // Takes effect only when a player is built next, in onStart.
        int decoderType = FrameworkManager.getPrefDecoderType();
        if (decoderType == FrameworkManager.DECODER_TYPE_HARDWARE) {
            mExtensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        } else if (decoderType == FrameworkManager.DECODER_TYPE_SOFTWARE) {
            mExtensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
        } else {
            mExtensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        }
    }

    public void setCommentIcon(int resId) {
        mCommentIconResId = resId;
        updateControls();
    }

    public void setRemoteIcon(int resId) {
        mRemoteIconResId = resId;
        updateControls();
    }

    /** A line with the decoder (FFmpeg or MediaCodec) and the format of video and audio. */
    public void setShowDebugPanel(boolean enabled) {
        // Shows or hides the panel at once; the text comes when the logger has data.
        bShowDebugPanel = enabled;
        updateDebugPanel();
    }

    public void setFullscreenListener(FullscreenListener listener) {
        // No button depends on it, so the view is not updated.
        mFullscreenListener = listener;
    }

    public void setUIControlListener(UIControlListener listener) {
        mUIControlListener = listener;
    }

    public void setEpgListener(EpgListener listener) {
        mEpgListener = listener;
        updateControls();
    }

    public void setCommentListener(CommentListener listener) {
        mCommentListener = listener;
        updateControls();
    }

    public void setRemoteListener(RemoteListener listener) {
        mRemoteListener = listener;
        updateControls();
    }

    public void setShareListener(ShareListener listener) {
        mShareListener = listener;
        updateControls();
    }

    public void setPlayerPrevNextListener(PlayerPrevNextListener listener) {
        mPlayerPrevNextListener = listener;
        updateControls();
    }

    public void setPlayerStateListener(PlayerStateListener listener) {
        // Only events after this call reach the listener; an earlier state is not replayed.
        mPlayerStateListener = listener;
    }

    public boolean isMediaControllerEnabled() {
        return bEnableMediaController;
    }

    public boolean isOverlayControlEnabled() {
        return bEnableOverlayControl;
    }

    public boolean isStandalonePlayer() {
        return bUseStandalonePlayer;
    }

    public boolean isUsePortraitVideo() {
        return bUsePortraitVideo;
    }

    public boolean isUseLiveOnly() {
        return bUseLiveOnly;
    }

    /** Time-shift is on and the stream comes from the server set by FrameworkManager.setServerMcbProtocol. */
    public boolean isUseTimeShiftOfMCB() {
        // Both are needed: the flag alone, or a URL on that server alone, gives false.
        return bUseTimeShift && FrameworkManager.isServerMcbUrl(mMediaUrl);
    }

    public boolean isVideoUseTextureView() {
        // TCExoPlayerView's layout chooses the surface type; this only reports it.
        return mPlayerView != null && mPlayerView.getVideoSurfaceView() instanceof TextureView;
    }

    @Nullable
    public SurfaceView getPlayerSurfaceView() {
        View surface = mPlayerView == null ? null : mPlayerView.getVideoSurfaceView();
        // Null when the view is gone or the video uses a TextureView.
        return surface instanceof SurfaceView ? (SurfaceView) surface : null;
    }

    @Nullable
    public TextureView getPlayerTextureView() {
        View surface = mPlayerView == null ? null : mPlayerView.getVideoSurfaceView();
        return surface instanceof TextureView ? (TextureView) surface : null;
    }

    /** The current frame; null with a SurfaceView, whose pixels cannot be read back. */
    @Nullable
    public Bitmap getVideoBitmap() {
        TextureView textureView = getPlayerTextureView();
        // getBitmap returns a new bitmap at the view's size, or null when the texture is not
        // ready.
        return textureView == null ? null : textureView.getBitmap();
    }
}
