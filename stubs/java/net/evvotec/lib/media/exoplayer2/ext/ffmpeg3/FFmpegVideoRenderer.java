// Stand-in for the FFmpeg 3 video renderer, whose native FFmpeg libraries are not available here: it
// reports every format unsupported, so ExoPlayer plays video through MediaCodec.
package net.evvotec.lib.media.exoplayer2.ext.ffmpeg3;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class FFmpegVideoRenderer extends BaseRenderer {

    public FFmpegVideoRenderer(boolean scaleToFit, long allowedJoiningTimeMs, Handler eventHandler,
                               VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(C.TRACK_TYPE_VIDEO);
    }

    @Override
    public String getName() {
        return "FFmpegVideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
