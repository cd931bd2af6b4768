package net.evvotec.lib.media;

import net.evvotec.lib.media.util.DeviceUtils;

/**
 * The 360-degree child player. No spherical renderer is to be had here, so this is a plain stand-in
 * for the 360-degree view: it plays the stream flat, as the ExoPlayer child does, and reports to the
 * same listeners.
 */
public class MediaPlayer360DegreeFragment extends MediaPlayerExoFragment {

    public static MediaPlayer360DegreeFragment newInstance(String mediaUrl, String title) {
        MediaPlayer360DegreeFragment fragment = new MediaPlayer360DegreeFragment();
        fragment.setArguments(MediaPlayerExoFragment.newInstance(mediaUrl, title, "",
                VideoItem.guessVideoType(mediaUrl), null, false, 0, false).getArguments());
        return fragment;
    }

    public void play() {
        start();
    }

    /** After leaving fullscreen: locks the device to its own orientation again, portrait on phones. */
    public void handleOrientationChange() {
        DeviceUtils.lockDeviceOrientation(getActivity());
    }
}
