package net.evvotec.lib.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import net.evvotec.lib.media.PlayerControlListener.FullscreenListener;
import net.evvotec.lib.media.PlayerControlListener.PlayerStateListener;
import net.evvotec.lib.media.util.DeviceUtils;

/**
 * The 360-degree child player. No spherical renderer is available, so this is a plain stand-in for
 * the 360-degree view: it plays the stream (.m3u8 as HLS, otherwise a progressive file such as
 * video.mp4) with ExoPlayer in a flat PlayerView, and reports to the same listeners as the other
 * players. The player lives from onStart to onStop.
 */
public class MediaPlayer360DegreeFragment extends Fragment {
    private static final String TAG = "MediaPlayer360";

    private String mMediaUrl = "";
    private String mTitle = "";
    private boolean bUseAdsMode = false;
    private boolean bUseChromelessMode = false;
    private boolean bUseMinimalMode = false;
    private boolean bPlayerFullScreen = false;

    private FullscreenListener mFullscreenListener;
    private PlayerStateListener mPlayerStateListener;

    private SimpleExoPlayer mPlayer;
    private long mResumePositionMs = C.TIME_UNSET;
    private boolean bResumePlayWhenReady = true;
    private PlayerView mPlayerView;
    private TextView mTitleView;

    public MediaPlayer360DegreeFragment() {
    }

    public static MediaPlayer360DegreeFragment newInstance(String mediaUrl, String title) {
        MediaPlayer360DegreeFragment fragment = new MediaPlayer360DegreeFragment();

        Bundle args = new Bundle();
        args.putString("EXTRAS_MEDIA_URL", mediaUrl);
        args.putString("EXTRAS_MEDIA_TITLE", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mMediaUrl = args.getString("EXTRAS_MEDIA_URL", "");
            mTitle = args.getString("EXTRAS_MEDIA_TITLE", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_player_360, container, false);
        mPlayerView = (PlayerView) v.findViewById(R.id.player_view);
        mTitleView = (TextView) v.findViewById(R.id.player_title);
        mTitleView.setText(mTitle);
        updateControls();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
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
        mPlayerView = null;
        mTitleView = null;
    }

    private void initializePlayer() {
        Context context = getContext();
        if (mPlayer != null || context == null || mPlayerView == null || mMediaUrl == null || mMediaUrl.isEmpty()) {
            return;
        }
        mPlayer = new SimpleExoPlayer.Builder(context).build();
        mPlayer.addListener(mPlayerListener);
        mPlayerView.setPlayer(mPlayer);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, TAG));
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mMediaUrl));
        MediaSource mediaSource = VideoItem.guessVideoType(mMediaUrl) == VideoItem.TYPE_HLS
                ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                : new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        mPlayer.setMediaSource(mediaSource);
        if (mResumePositionMs != C.TIME_UNSET) {
            mPlayer.seekTo(mResumePositionMs);
        }
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(bResumePlayWhenReady);
    }

    private void releasePlayer() {
        if (mPlayer == null) {
            return;
        }
        bResumePlayWhenReady = mPlayer.getPlayWhenReady();
        mResumePositionMs = mPlayer.isCurrentWindowLive() ? C.TIME_UNSET : mPlayer.getCurrentPosition();
        mPlayer.removeListener(mPlayerListener);
        mPlayer.release();
        mPlayer = null;
        if (mPlayerView != null) {
            mPlayerView.setPlayer(null);
            mPlayerView.setKeepScreenOn(false);
        }
        // release() reports no state of its own: the listener hears "idle".
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onPlayerStateChanged(false, Player.STATE_IDLE);
        }
    }

    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onPlayerStateChanged(mPlayer != null && mPlayer.getPlayWhenReady(), state);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (mPlayerStateListener != null) {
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
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onVideoSizeChanged(videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }
    };

    /** Ads and chromeless: no controls; minimal and chromeless: no title. */
    private void updateControls() {
        if (mPlayerView == null) {
            return;
        }
        mPlayerView.setUseController(!bUseAdsMode && !bUseChromelessMode);
        mTitleView.setVisibility(bUseChromelessMode || bUseMinimalMode ? View.GONE : View.VISIBLE);
    }

    /** Enters or leaves fullscreen and tells the FullscreenListener, which lays the player out. */
    public void setFullscreen(boolean enable) {
        if (bUseAdsMode || enable == bPlayerFullScreen) {
            return;
        }
        bPlayerFullScreen = enable;
        if (mFullscreenListener != null) {
            if (enable) {
                mFullscreenListener.onGoToFullscreen();
            } else {
                mFullscreenListener.onReturnFromFullscreen();
            }
        }
    }

    /**
     * Turns a phone to the orientation of the fullscreen state (landscape in fullscreen, portrait
     * out of it) until MediaPlayerCommonFragment unlocks it again.
     */
    public void handleOrientationChange() {
        Activity act = getActivity();
        if (DeviceUtils.isTablet(act)) {
            return;
        }
        if (bPlayerFullScreen) {
            DeviceUtils.lockDeviceOrientationLandscape(act);
        } else {
            DeviceUtils.lockDeviceOrientation(act);
        }
    }

    public void play() {
        if (mPlayer != null) {
            if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mPlayer.seekToDefaultPosition();
            }
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /** In ms; 0 while unknown. */
    public long getDuration() {
        if (mPlayer == null || mPlayer.getDuration() == C.TIME_UNSET) {
            return 0;
        }
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
        }
    }

    public void setFullscreenListener(FullscreenListener listener) {
        mFullscreenListener = listener;
    }

    public void setPlayerStateListener(PlayerStateListener listener) {
        mPlayerStateListener = listener;
    }

    public void setUseAdsVideoMode() {
        bUseAdsMode = true;
        updateControls();
    }

    public void setUseChromelessMode() {
        bUseChromelessMode = true;
        updateControls();
    }

    public void setUseMinimalMode() {
        bUseMinimalMode = true;
        updateControls();
    }
}
