/*
 * A TimerTask that walks the child views of a LinearLayout or a ListView on each run and reloads
 * each child's thumbnail under a time-stamped URL. The image cached under the previous URL is
 * shown as a placeholder while the new one loads. Work on each view is posted to that view's
 * message queue, because the timer runs off the UI thread. Each child's tag must be an
 * EpisodeHolder, which remembers the URL last requested.
 */
package net.evvotec.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.Date;
import java.util.TimerTask;

import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;

/**
 * ThumbRefreshTask will refresh the thumb image.
 */
public class ThumbRefreshTask extends TimerTask {
    private AQuery mAq = null;
    private Activity mAct = null;
    private ListView mLV = null;
    /**
     * Each constructor sets just one of mLV and mLLV. The accessors check the LinearLayout first.
     */
    private LinearLayout mLLV = null;

//Constructor

    public ThumbRefreshTask(Activity mAct, LinearLayout mLLV) {
        this.mAct = mAct;
        this.mLLV = mLLV;
        mAq = new AQuery(this.mAct);
    }
    public ThumbRefreshTask(Activity mAct, ListView mLV) {
        this.mAct = mAct;
        this.mLV = mLV;
        mAq = new AQuery(this.mAct);
    }

//Getter

    public int getChildCount() {
        if (mLLV != null)
            return mLLV.getChildCount();
        else if (mLV != null)
            return mLV.getChildCount();
        return 0;
    }

    public View getChildAt(int index) {
        if (mLLV != null)
            return mLLV.getChildAt(index);
        else if (mLV != null)
            return mLV.getChildAt(index);
        return null;
    }

    /**
     * <p>The task to refresh thumbnail images of the child views when the timer fires.</p>
     */
    @Override
    public void run() {

        // For a ListView, only the rows currently laid out are children, so off-screen items are
        // not refreshed.
        int num = getChildCount();

        // One timestamp is shared by every child in this pass, so all new URLs carry the same
        // millisecond query value.
        final Date dt = new Date();

        for (int i = 0; i < num; i++) {
            final View view = getChildAt(i);

            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // recycle points the shared AQuery at this row, so id(R.id.photo_thumb)
                        // finds the row's own image view.
                        AQuery thumbAq = mAq.recycle(view);
                        EpisodeHolder eHolder = (EpisodeHolder) view.getTag();
                        String thumbUrlNew, thumbUrlOld;
                        thumbUrlNew = eHolder.getThumbUrl() + "?" + dt.getTime();
                        thumbUrlOld = eHolder.getThumbUrlOld();

                        // keep showing the old cached image while the new one loads
                        Bitmap bitmapOld;
                        // The bitmap cached under the old URL at target width 200 becomes the
                        // preset shown while loading. If there is none, only the transparent
                        // fallback is passed.
                        bitmapOld = thumbAq.getCachedImage(thumbUrlOld, 200);
                        if (bitmapOld == null)
                            thumbAq.id(R.id.photo_thumb).image(thumbUrlNew, true, true, 200, R.color.transparent, null, AQuery.FADE_IN);
                        else
                            thumbAq.id(R.id.photo_thumb).image(thumbUrlNew, true, true, 200, R.color.transparent, bitmapOld, AQuery.FADE_IN);

                        // The old URL's cache entry is dropped once the new load has started, and
                        // the new URL is saved as the next pass's placeholder key.
                        thumbAq.invalidate(thumbUrlOld);
                        eHolder.setThumbUrlOld(thumbUrlNew);
                    }
                });
            } // end of if
        } // end of for

    } // end of run
}
