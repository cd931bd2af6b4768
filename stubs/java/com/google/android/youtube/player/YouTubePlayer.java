// Stand-in for YouTubePlayer of the YouTube Android Player API (not served by any registry): the
// player interface with the listeners, styles and errors the app uses.
package com.google.android.youtube.player;

import java.util.List;

/**
 * Declares only part of the real interface; single-video calls such as loadVideo and cueVideo are
 * absent.
 */
public interface YouTubePlayer {

    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlaylistEventListener {
        void onPrevious();

        void onNext();

        void onPlaylistEnded();
    }

    /**
     * The real API's DEFAULT style is missing.
     */
    enum PlayerStyle {
        MINIMAL,
        CHROMELESS
    }

    /**
     * Only EMPTY_PLAYLIST exists; the real enum has many more reasons, such as NETWORK_ERROR.
     */
    enum ErrorReason {
        EMPTY_PLAYLIST
    }

    void loadVideos(List<String> videoIds, int startIndex, int timeMillis);

    void cueVideos(List<String> videoIds, int startIndex, int timeMillis);

    void loadPlaylist(String playlistId, int startIndex, int timeMillis);

    void cuePlaylist(String playlistId, int startIndex, int timeMillis);

    void play();

    void pause();

    void seekToMillis(int milliSeconds);

    int getDurationMillis();

    int getCurrentTimeMillis();

    boolean isPlaying();

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int controlFlags);

    void setPlayerStyle(PlayerStyle style);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaylistEventListener(PlaylistEventListener listener);

    void release();
}
