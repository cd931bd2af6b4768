/*
 * Renderer factory that puts a MediaCodec renderer for audio and one for video into the output
 * list and, unless the extension mode is off, an FFmpeg renderer of the same kind as well. The
 * extension mode decides where the FFmpeg renderer goes: after the MediaCodec one, or directly
 * before it in prefer mode. Earlier entries in the renderer list take priority in ExoPlayer, so
 * this order decides which decoder handles a format that both renderers support. The constructors
 * only forward their arguments to the parent.
 */
package net.evvotec.lib.media.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

import net.evvotec.lib.media.exoplayer2.ext.ffmpeg3.FFmpegAudioRenderer;
import net.evvotec.lib.media.exoplayer2.ext.ffmpeg3.FFmpegVideoRenderer;

public class TCRenderersFactory extends DefaultRenderersFactory {
    public static final String TAG = "TCRenderersFactory";

    public TCRenderersFactory(Context context) {
        super(context);
    }

    public TCRenderersFactory(Context context,
                                  @ExtensionRendererMode int extensionRendererMode) {
        super(context, extensionRendererMode);
    }

    public TCRenderersFactory(Context context,
                                  @ExtensionRendererMode int extensionRendererMode,
                                  long allowedVideoJoiningTimeMs) {
        super(context, extensionRendererMode, allowedVideoJoiningTimeMs);
    }

    @Override
    protected void buildAudioRenderers(Context context,
                                       @ExtensionRendererMode int extensionRendererMode,
                                       MediaCodecSelector mediaCodecSelector,
                                       boolean enableDecoderFallback,
                                       AudioSink audioSink,
                                       Handler eventHandler,
                                       AudioRendererEventListener eventListener,
                                       ArrayList<Renderer> out) {

        // Added in every mode, including off, so audio always has the platform decoder path
        // available.
        out.add(
                new MediaCodecAudioRenderer(
                        context,
                        MediaCodecSelector.DEFAULT,
                        enableDecoderFallback,
                        eventHandler,
                        eventListener,
                        audioSink));

        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return;
        }
        // The position is computed after the MediaCodec renderer is appended. With only that
        // renderer in out, size is 1, so ON inserts the FFmpeg renderer at index 1 (after it) and
        // PREFER inserts it at index 0 (before it).
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--;
        }

        // Any exception while building the FFmpeg renderer is rethrown unchecked, so the failure
        // aborts renderer creation instead of leaving only the MediaCodec renderer in place.
        try {
            out.add(extensionRendererIndex, new FFmpegAudioRenderer(eventHandler,
                                    eventListener,
                                    audioSink));
            Log.i(TAG, "Loaded FFmpegAudioRenderer.");
        } catch (Exception e) {
            // Creating the FFmpeg renderer failed.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void buildVideoRenderers(Context context,
                                       @ExtensionRendererMode int extensionRendererMode,
                                       MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
                                       Handler eventHandler, VideoRendererEventListener eventListener,
                                       long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {

        // Mirrors the audio path: the MediaCodec video renderer always goes in first, with the
        // inherited limit on dropped frames per notification.
        out.add(
                new MediaCodecVideoRenderer(
                        context,
                        MediaCodecSelector.DEFAULT,
                        allowedVideoJoiningTimeMs,
                        enableDecoderFallback,
                        eventHandler,
                        eventListener,
                        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));

        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return;
        }
        // Same positioning rule as for audio, so in prefer mode the FFmpeg video renderer sits
        // directly before the MediaCodec one.
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--;
        }

        // As with audio, a construction failure propagates as a RuntimeException.
        try {
            out.add(extensionRendererIndex, new FFmpegVideoRenderer(
                            true,
                            0L,
                            eventHandler,
                            eventListener,
                            MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
            Log.i(TAG, "Loaded FFmpegVideoRenderer.");
        } catch (Exception e) {
            // Creating the FFmpeg renderer failed.
            throw new RuntimeException(e);
        }
    }
}
