package net.evvotec.lib.media;

import android.view.KeyEvent;

/**
 * The callbacks between the player fragments and the screens that host them.
 */
public interface PlayerControlListener {

    interface KeyDownListener {
        boolean onActivityKeyDown(int keyCode, KeyEvent event);
    }

    interface FullscreenListener {
        void onGoToFullscreen();

        void onReturnFromFullscreen();
    }

    interface PlayerStateListener {
        /** playbackState as ExoPlayer's Player.STATE_*: 2 buffering, 3 ready, 4 ended. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception error);

        void onPlayerPause();

        void onPlayerPlay();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    interface PlaylistEventListener {
        void onPrevious();

        void onNext();

        void onPlaylistEnded();
    }

    /** The player's own controls were shown or hidden. */
    interface UIControlListener {
        void onControlVisibilityChanged(boolean visible);
    }

    /** The overlay buttons of the player. */
    interface EpgListener {
        void onGotoEpg();
    }

    interface CommentListener {
        void onComment();
    }

    interface RemoteListener {
        void onRemote();
    }

    interface PlayerPrevNextListener {
        void onPlayPrevious();

        void onPlayNext();
    }

    interface ShareListener {
        void onShare();
    }
}
