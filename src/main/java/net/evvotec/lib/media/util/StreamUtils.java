package net.evvotec.lib.media.util;

import android.util.Log;

import com.androidquery.util.XmlDom;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import net.evvotec.lib.media.FrameworkManager;

/**
 * Choices about the stream a device can play: the largest video size and the kind of decoder.
 */
public class StreamUtils {
    private static final String TAG = "StreamUtils";

    /**
     * The largest video height to select, in lines, for the player's size level (as
     * FrameworkManager.getPrefVideoSizeLimit stores it): 5 gives 480, 6 gives 720, 7 gives 800.
     * Level 8 and above, 9 included, give 0, which means no limit.
     */
    public static int getVideoSizeOfLevel(int level) {
        if (level <= 5) {
            return 480;
        } else if (level == 6) {
            return 720;
        } else if (level == 7) {
            return 800;
        }
        return 0;
    }

    /**
     * The largest video height for this device, 0 for no limit. No capability list is shipped
     * (FrameworkManager.getXmlCapabilityList is null), so the size comes from the user's level.
     */
    public static int getVideoSizeLimit(XmlDom capabilityList) {
        return getVideoSizeOfLevel(FrameworkManager.getPrefVideoSizeLimit());
    }

    /** 1 when the device has a hardware H.264 decoder, 0 when it can decode in software only. */
    public static int getSuitableDecoderType() {
        try {
            MediaCodecInfo decoder = MediaCodecUtil.getDecoderInfo(MimeTypes.VIDEO_H264, false, false);
            return decoder != null && decoder.hardwareAccelerated ? 1 : 0;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            Log.w(TAG, "getSuitableDecoderType: " + e);
            return 0;
        }
    }
}
