/*
 * Shows TV guide channels as logo images, one XmlDom per channel. Binding reads each channel's
 * image path and refid, builds an absolute image URL and loads it with AQuery, dimming every
 * position but the selected one while highlighting is on. Clicks go from ChannelViewHolder to the
 * OnItemClickListener set on the adapter. setSelection only stores the index without notifying, so
 * the new highlight appears on the next bind.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.R;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter for the TV guide channel recyclerview
 */
public class TVGuideChannelRecycleAdapter extends RecyclerView.Adapter<TVGuideChannelRecycleAdapter.ChannelViewHolder> {
    private Activity mAct = null;
    private List<XmlDom> mList = null;
    /**
     * chImagePath and mImageUrl are overwritten on every bind and only hold values for the current
     * one.
     */
    private String chImagePath = "";
    private String mImageUrl = "";
    private boolean mShowHighlight = true;
    private int mSelectedIndex = 0;
    /**
     * The photo last bound at the selected index; once recycled it may be showing another
     * position.
     */
    private View mSelectedView = null;

    public static class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView photo;
        protected OnItemClickListener listener;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Passes the holder's current layout position, not the position it was bound at.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mItemClickListener;

    public TVGuideChannelRecycleAdapter(Activity act) {
        super();
        this.mAct = act;
    }

    public TVGuideChannelRecycleAdapter(Activity act, List<XmlDom> list) {
        super();
        this.mAct = act;
        this.mList = list;
    }

    public void setList(List<XmlDom> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NotNull TVGuideChannelRecycleAdapter.ChannelViewHolder holder, int position) {
        XmlDom channel = (XmlDom) getItem(position);

        chImagePath = channel == null ? "" : channel.text("imagepath"); // "/image/default_thumbnail.png"
        String chId = channel == null ? "" : channel.text("refid");

        // The generic thumbnail is swapped for one named by refid: refid "12" gives
        // "/image/12.png".
        if (chImagePath.equals("/image/default_thumbnail.png"))
            chImagePath = "/image/" + chId + ".png";

        holder.photo.setTag(channel);

        AQuery aq = new AQuery(holder.itemView);
        mImageUrl = chImagePath;
        // relative thumbnail paths are resolved against the data server
        if(!mImageUrl.startsWith("http")) {
            mImageUrl =  Globals.getServerFbbData() + mImageUrl;
        }
        // No preset bitmap is given, and the image fades in on every load.
        aq.id(holder.photo).progress(R.id.pbar).image(mImageUrl, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);

        if (mShowHighlight) {
            // Selected row at full alpha, others at half; with highlighting off, a recycled view
            // keeps whatever alpha it last had.
            holder.photo.setAlpha(position == mSelectedIndex ? 1f : 0.5f);
        }
        if (position == mSelectedIndex) {
            mSelectedView = holder.photo;
        }

        // The listener is given to holders on each bind, so one set later reaches a holder only
        // when it rebinds.
        holder.listener = mItemClickListener;
    }

    @Override
    @NotNull
    public TVGuideChannelRecycleAdapter.ChannelViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_thumb_epg_channel, parent, false);
        ChannelViewHolder cvh = new ChannelViewHolder(v);
        return cvh;
    }

    public Object getItem(int position) {
        // There is no range check; the position must be below getItemCount.
        return mList != null ? mList.get(position) : null;
    }

    public void setShowHilight(boolean bShow) {
        mShowHighlight = bShow;
    }

    public void setSelection(int position) {
        mSelectedIndex = position;
    }

    public int getSelectedItemPosition() {
        return mSelectedIndex;
    }

    public View getSelectedView() {
        return mSelectedView;
    }

    public void SetOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
