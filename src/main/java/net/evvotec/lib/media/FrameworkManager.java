package net.evvotec.lib.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.androidquery.util.XmlDom;

/**
 * App-wide settings of the media library: the decoder and video-size preferences (kept in the
 * default SharedPreferences), the streaming ("MCB") server, and the device capability list.
 * Initialize must run first (the application does it in onCreate); until then the preferences read
 * as their defaults and writes are dropped.
 */
public class FrameworkManager {
    private static final String PREF_DECODER_TYPE = "pref_media_decoder_type";
    private static final String PREF_VIDEO_SIZE_LIMIT = "pref_media_video_size_limit";

    /** 0 = AUTO (MediaCodec, FFmpeg as fallback), 1 = MediaCodec only, 2 = FFmpeg software decoder first. */
    public static final int DECODER_TYPE_AUTO = 0;
    public static final int DECODER_TYPE_HARDWARE = 1;
    public static final int DECODER_TYPE_SOFTWARE = 2;

    /** Video size levels as the player compares them: 5, 6, 7, and 9 for no limit. */
    private static final int DEFAULT_VIDEO_SIZE_LIMIT = 9;

    /** Tablets keep the landscape layout the app locks them to; they do not rotate around the player. */
    private static final boolean ENABLE_ROTATE_ON_LARGE_TABLET = false;

    private static Context mContext = null;
    private static String mServerMcbName = "";
    private static String mServerMcbIp = "";

    public static void Initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The streaming server that serves live time-shift ("MCB" protocol). The name may carry a port,
     * as the custom server setting does.
     */
    public static void setServerMcbProtocol(String serverName, String serverIp) {
        mServerMcbName = serverName == null ? "" : serverName;
        mServerMcbIp = serverIp == null ? "" : serverIp;
    }

    /** True when the URL points at the server set by setServerMcbProtocol, by name or by IP. */
    public static boolean isServerMcbUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String authority = uri.getAuthority();
        if (host == null) {
            return false;
        }
        return host.equals(mServerMcbName) || host.equals(mServerMcbIp)
                || authority.equals(mServerMcbName) || authority.equals(mServerMcbIp);
    }

    public static int getPrefDecoderType() {
        if (mContext == null) {
            return DECODER_TYPE_AUTO;
        }
        return getPreferences().getInt(PREF_DECODER_TYPE, DECODER_TYPE_AUTO);
    }

    public static void setPrefDecoderType(int decoderType) {
        if (mContext == null) {
            return;
        }
        getPreferences().edit().putInt(PREF_DECODER_TYPE, decoderType).apply();
    }

    public static int getPrefVideoSizeLimit() {
        if (mContext == null) {
            return DEFAULT_VIDEO_SIZE_LIMIT;
        }
        return getPreferences().getInt(PREF_VIDEO_SIZE_LIMIT, DEFAULT_VIDEO_SIZE_LIMIT);
    }

    /**
     * The list of devices and the video sizes they can decode. None is shipped with the app, so
     * this is null and the player picks the video size with its fixed rules.
     */
    public static XmlDom getXmlCapabilityList() {
        return null;
    }

    public static boolean isEnableRotateOnLargeTablet() {
        return ENABLE_ROTATE_ON_LARGE_TABLET;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
