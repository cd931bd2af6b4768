package net.evvotec.lib.media;

import java.util.Locale;

/**
 * A video as the player was asked to play it, and the guess of its player type from its URL.
 * Type 0 goes to the YouTube player, 2 to the 360-degree player, -1 cannot be played; any other
 * type goes to the ExoPlayer fragment, which plays TYPE_HLS as HLS and the rest as a progressive
 * file.
 */
public class VideoItem {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_YOUTUBE = 0;
    public static final int TYPE_HLS = 1;
    public static final int TYPE_PROGRESSIVE = 3;

    public String title;
    public String videoId;
    public int videoType;

    public VideoItem(String title, String videoId, int videoType) {
        this.title = title;
        this.videoId = videoId;
        this.videoType = videoType;
    }

    /**
     * YouTube links give TYPE_YOUTUBE. Other http(s) URLs go to ExoPlayer: HLS for .m3u8 playlists
     * and for the streaming server's video API (".../digitallife/video?action=live..." or
     * "action=vod...", which answers with a playlist but carries no extension), progressive for
     * anything else, such as an .mp4 file. Anything else gives TYPE_UNKNOWN.
     */
    public static int guessVideoType(String url) {
        if (url == null) {
            return TYPE_UNKNOWN;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        if (lower.contains("youtube.com/") || lower.contains("youtu.be/")) {
            return TYPE_YOUTUBE;
        }
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return TYPE_UNKNOWN;
        }
        String path = lower.split("[?#]")[0];
        if (path.endsWith(".m3u8") || path.endsWith("/digitallife/video")) {
            return TYPE_HLS;
        }
        return TYPE_PROGRESSIVE;
    }
}
