package net.evvotec.lib.media.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

import net.evvotec.lib.media.exoplayer2.ext.ffmpeg3.FFmpegAudioRenderer;
import net.evvotec.lib.media.exoplayer2.ext.ffmpeg3.FFmpegVideoRenderer;

/**
 * Builds a MediaCodec renderer plus, unless extensions are off, an FFmpeg renderer for both audio
 * and video.
 */
public class TCRenderersFactory extends DefaultRenderersFactory {
    public static final String TAG = "TCRenderersFactory";

    public TCRenderersFactory(Context context) {
        super(context);
    }

    public TCRenderersFactory(Context context,
                                  DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        super(context, drmSessionManager);
    }

    public TCRenderersFactory(Context context,
                                  DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                  @ExtensionRendererMode int extensionRendererMode) {
        super(context, drmSessionManager, extensionRendererMode);
    }

    public TCRenderersFactory(Context context,
                                  DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                  @ExtensionRendererMode int extensionRendererMode,
                                  long allowedVideoJoiningTimeMs) {
        super(context, drmSessionManager, extensionRendererMode, allowedVideoJoiningTimeMs);
    }

    @Override
    protected void buildAudioRenderers(Context context,
                                       DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                       AudioProcessor[] audioProcessors,
                                       Handler eventHandler,
                                       AudioRendererEventListener eventListener,
                                       @ExtensionRendererMode int extensionRendererMode,
                                       ArrayList<Renderer> out) {

        // The third argument lets clear samples play before DRM keys are ready. Audio passes true
        // here, while video below passes false.
        out.add(
                new MediaCodecAudioRenderer(
                        MediaCodecSelector.DEFAULT,
                        drmSessionManager,
                        true,
                        eventHandler,
                        eventListener,
                        AudioCapabilities.getCapabilities(context),
                        audioProcessors));

        // When extensions are off, only the MediaCodec renderer is added.
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return;
        }
        // Order matters because the player uses the first renderer that supports a format. The
        // MediaCodec renderer was just added at out.size() - 1. PREFER inserts FFmpeg at that
        // index, ahead of MediaCodec. Any other mode appends FFmpeg after it. For example, if the
        // list was empty, PREFER puts FFmpeg at 0 and ON puts it at 1.
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--;
        }

        // Failure is rethrown unchecked, so building renderers fails outright instead of
        // continuing without FFmpeg.
        try {
            out.add(extensionRendererIndex, new FFmpegAudioRenderer(eventHandler,
                                    eventListener,
                                    audioProcessors));
            Log.i(TAG, "Loaded FFmpegAudioRenderer.");
        } catch (Exception e) {
            // Creating the FFmpeg renderer failed.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void buildVideoRenderers(Context context,
                                       DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                       long allowedVideoJoiningTimeMs,
                                       Handler eventHandler, VideoRendererEventListener eventListener,
                                       @ExtensionRendererMode int extensionRendererMode, ArrayList<Renderer> out) {

        out.add(
                new MediaCodecVideoRenderer(
                        context,
                        MediaCodecSelector.DEFAULT,
                        allowedVideoJoiningTimeMs,
                        drmSessionManager,
                        false,
                        eventHandler,
                        eventListener,
                        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));

        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return;
        }
        // Same ordering rule as for audio.
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--;
        }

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
