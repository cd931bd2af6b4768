/*
 * Player view that adds a getter for the aspect-ratio frame inside its inflated layout; the
 * shorter constructors pass null attributes and style 0 to the full one.
 */
package net.evvotec.lib.media.exoplayer2;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

public class TCExoPlayerView extends PlayerView {

    public TCExoPlayerView(Context context) {
        this(context, null);
    }

    public TCExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectRatioFrameLayout getContentAspectRatioFrame() {
        // Looked up on every call; returns null if the layout has no view with this id.
        return (AspectRatioFrameLayout) findViewById(R.id.exo_content_frame);
    }
}
