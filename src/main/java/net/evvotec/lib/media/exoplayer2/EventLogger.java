/*
 * Extends the library event logger so that, besides its usual logging, it remembers the latest
 * audio and video decoder type and input format for callers to read through getters. Each override
 * calls the parent first, then updates its own field and writes a debug line stamped with seconds
 * since this logger was built. The decoder type fields read -1 and the format fields null until
 * the matching event arrives.
 */
package net.evvotec.lib.media.exoplayer2;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;

import java.text.NumberFormat;
import java.util.Locale;

public class EventLogger extends com.google.android.exoplayer2.util.EventLogger {

    private static final String TAG = "EventLogger";

    /**
     * Hold -1 until the first decoder of that kind is initialized; after that they are 1 or 0,
     * overwritten on every re-initialization.
     */
    private int mCurrentAudioDecoderType = -1;
    private int mCurrentVideoDecoderType = -1;

    private Format mCurrentAudioFormat = null;
    private Format mCurrentVideoFormat = null;


    /**
     * Shared formatter for session times. The US locale gives a dot as the decimal separator,
     * there are exactly two fraction digits and no grouping, so 12345.6 seconds prints as
     * 12345.60.
     */
    private static final NumberFormat TIME_FORMAT;
    static {
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        TIME_FORMAT.setGroupingUsed(false);
    }

    /**
     * Reference point for logged times, taken from the monotonic clock so that wall-clock changes
     * do not skew it.
     */
    private final long startTimeMs;

    public EventLogger(MappingTrackSelector trackSelector) {
        super(trackSelector);

        startTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
        super.onAudioDecoderInitialized(eventTime, decoderName, initializationDurationMs);

        // 1 = FFmpeg decoder, 0 = MediaCodec decoder
        if (decoderName.contains("FFmpeg")) {
            mCurrentAudioDecoderType = 1;
        } else {
            mCurrentAudioDecoderType = 0;
        }

        Log.d(TAG, "audioDecoderInitialized [" + getSessionTimeString() + ", " + decoderName + "]");
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);

        // Kept for getCurrentAudioFormat and replaced on every format change.
        mCurrentAudioFormat = format;
        Log.d(TAG, "audioFormatChanged [" + getSessionTimeString() + ", " + Format.toLogString(format) + "]");
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
        super.onVideoDecoderInitialized(eventTime, decoderName, initializationDurationMs);

        // 1 = FFmpeg decoder, 0 = MediaCodec decoder
        if (decoderName.contains("FFmpeg")) {
            mCurrentVideoDecoderType = 1;
        } else {
            mCurrentVideoDecoderType = 0;
        }

        Log.d(TAG, "videoDecoderInitialized [" + getSessionTimeString() + ", " + decoderName + "]");
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);

        mCurrentVideoFormat = format;
        Log.d(TAG, "videoFormatChanged [" + getSessionTimeString() + ", " + Format.toLogString(format)
                + ", pixelRatio = " + format.pixelWidthHeightRatio + "]");
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        super.onVideoSizeChanged(eventTime, videoSize);

        Log.d(TAG, "videoSizeChanged [" + videoSize.width + ", " + videoSize.height + ", rotationDegree = " + videoSize.unappliedRotationDegrees
                + ", pixelRatio = " + videoSize.pixelWidthHeightRatio + "]");

    }

    /**
     * Elapsed time since construction, for example 1234 ms becomes "1.23".
     */
    private String getSessionTimeString() {
        return getTimeString(SystemClock.elapsedRealtime() - startTimeMs);
    }

    private static String getTimeString(long timeMs) {
        // C.TIME_UNSET maps to "?". Otherwise milliseconds are divided by 1000 as a float before
        // formatting, so 61500 ms prints as 61.50.
        return timeMs == C.TIME_UNSET ? "?" : TIME_FORMAT.format((timeMs) / 1000f);
    }

    /**
     * Returns 1 or 0, or -1 if no audio decoder has been initialized yet.
     */
    public int getCurrentAudioDecoderType() {
        return mCurrentAudioDecoderType;
    }

    public Format getCurrentAudioFormat() {
        return mCurrentAudioFormat;
    }

    public int getCurrentVideoDecoderType() {
        return mCurrentVideoDecoderType;
    }

    public Format getCurrentVideoFormat() {
        return mCurrentVideoFormat;
    }

}
