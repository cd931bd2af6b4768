// Stand-in for YouTubePlayerSupportFragment of the YouTube Android Player API (not served by any
// registry, and the YouTube service is not on these machines): initialize hands over a stand-in
// player that keeps the videos, playlist and position it is given, answers with the listener
// callbacks of the real one, and shows a plain view naming the current video.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener mPendingListener;
    private StandInPlayer mPlayer;
    private TextView mTextView;

    /** Initializes once the view exists (at once if it does), like the real fragment. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and onInitializationFailure is never called, unlike the
        // real fragment, which can report a failed initialization through it.
        mPendingListener = listener;
        initializeIfReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        mTextView = new TextView(inflater.getContext());
        mTextView.setTextColor(Color.WHITE);
        view.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        initializeIfReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTextView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private void initializeIfReady() {
        if (mPendingListener == null || getView() == null || getActivity() == null) {
            return;
        }
        YouTubePlayer.OnInitializedListener listener = mPendingListener;
        mPendingListener = null;
        if (mPlayer == null || mPlayer.bReleased) {
            mPlayer = new StandInPlayer();
        }
        mPlayer.mTextView = mTextView;
        listener.onInitializationSuccess(this, mPlayer, false);
    }

    /**
     * Plays nothing: it keeps the list, the index and the position (which runs on while "playing")
     * and posts the callbacks to the main thread, as the real player does, so listeners set right
     * after a load still hear it. A playlist id stands as a one-entry list, its videos being
     * unknown here.
     */
    private static final class StandInPlayer implements YouTubePlayer {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private TextView mTextView;
        private List<String> mVideoIds = new ArrayList<>();
        private int mIndex = 0;
        private int mPositionMs = 0;
        private long mPlayingSinceMs = 0;
        private boolean bPlaying = false;
        private boolean bFullscreen = false;
        private boolean bReleased = false;
        private OnFullscreenListener mFullscreenListener;
        private PlaybackEventListener mPlaybackEventListener;
        private PlayerStateChangeListener mPlayerStateChangeListener;

        @Override
        public void loadVideos(List<String> videoIds, int startIndex, int timeMillis) {
            setVideos(videoIds, startIndex, timeMillis, true);
        }

        @Override
        public void cueVideos(List<String> videoIds, int startIndex, int timeMillis) {
            setVideos(videoIds, startIndex, timeMillis, false);
        }

        @Override
        public void loadPlaylist(String playlistId, int startIndex, int timeMillis) {
            // startIndex is ignored and playback always starts at index 0, unlike the real player,
            // which starts the playlist at the given index.
            setVideos(Collections.singletonList(playlistId), 0, timeMillis, true);
        }

        @Override
        public void cuePlaylist(String playlistId, int startIndex, int timeMillis) {
            setVideos(Collections.singletonList(playlistId), 0, timeMillis, false);
        }

        private void setVideos(List<String> videoIds, int startIndex, int timeMillis, boolean play) {
            mVideoIds = new ArrayList<>(videoIds);
            mIndex = startIndex;
            mPositionMs = timeMillis;
            if (mIndex < 0 || mIndex >= mVideoIds.size()) {
                bPlaying = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerStateChangeListener != null) {
                            mPlayerStateChangeListener.onError(ErrorReason.EMPTY_PLAYLIST);
                        }
                    }
                });
                return;
            }
            loadCurrent(play);
        }

        /**
         * onLoading and onLoaded(id); when playing, also onBuffering(true), onVideoStarted,
         * onPlaying and onBuffering(false).
         */
        private void loadCurrent(final boolean play) {
            final String videoId = mVideoIds.get(mIndex);
            if (mTextView != null) {
                mTextView.setText("YouTube: " + videoId);
            }
            bPlaying = play;
            mPlayingSinceMs = SystemClock.elapsedRealtime();
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerStateChangeListener != null) {
                        mPlayerStateChangeListener.onLoading();
                        mPlayerStateChangeListener.onLoaded(videoId);
                    }
                    if (!play) {
                        return;
                    }
                    if (mPlaybackEventListener != null) {
                        mPlaybackEventListener.onBuffering(true);
                    }
                    if (mPlayerStateChangeListener != null) {
                        mPlayerStateChangeListener.onVideoStarted();
                    }
                    if (mPlaybackEventListener != null) {
                        mPlaybackEventListener.onPlaying();
                        mPlaybackEventListener.onBuffering(false);
                    }
                }
            });
        }

        @Override
        public void play() {
            if (bPlaying || mVideoIds.isEmpty()) {
                return;
            }
            bPlaying = true;
            mPlayingSinceMs = SystemClock.elapsedRealtime();
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackEventListener != null) {
                        mPlaybackEventListener.onPlaying();
                    }
                }
            });
        }

        @Override
        public void pause() {
            if (!bPlaying) {
                return;
            }
            mPositionMs = getCurrentTimeMillis();
            bPlaying = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackEventListener != null) {
                        mPlaybackEventListener.onPaused();
                    }
                }
            });
        }

        @Override
        public void seekToMillis(final int milliSeconds) {
            mPositionMs = milliSeconds;
            mPlayingSinceMs = SystemClock.elapsedRealtime();
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackEventListener != null) {
                        mPlaybackEventListener.onSeekTo(milliSeconds);
                    }
                }
            });
        }

        /** The stand-in knows no video length. */
        @Override
        public int getDurationMillis() {
            return 0;
        }

        @Override
        public int getCurrentTimeMillis() {
            // The position grows without limit while playing, because no video ever ends in this
            // stub and onVideoEnded is never reported. The real player stops at the end of the
            // video and reports it.
            return bPlaying ? mPositionMs + (int) (SystemClock.elapsedRealtime() - mPlayingSinceMs) : mPositionMs;
        }

        @Override
        public boolean isPlaying() {
            return bPlaying;
        }

        /** With the custom-layout flag the host lays itself out; the player only reports the change. */
        @Override
        public void setFullscreen(final boolean fullscreen) {
            if (fullscreen == bFullscreen) {
                return;
            }
            bFullscreen = fullscreen;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mFullscreenListener != null) {
                        mFullscreenListener.onFullscreen(fullscreen);
                    }
                }
            });
        }

        /** The plain view has no controls, so flags and styles change nothing. */
        @Override
        public void setFullscreenControlFlags(int controlFlags) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackEventListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mPlayerStateChangeListener = listener;
        }

        @Override
        public void setPlaylistEventListener(PlaylistEventListener listener) {
            // The stand-in never moves along a playlist, so it has no playlist event to report.
        }

        @Override
        public void release() {
            // After release, further calls still work and only stop posting callbacks, unlike the
            // real player, which throws IllegalStateException when used after release.
            bReleased = true;
            bPlaying = false;
            mHandler.removeCallbacksAndMessages(null);
        }

        private void post(Runnable callback) {
            if (!bReleased) {
                mHandler.post(callback);
            }
        }
    }
}
