/*
 * Lists feed entries and opens the one the user taps through FeedViewActivity.showFeedInformation.
 * Each row is tagged with its XML item so onClick can read it back. mFeedId marks the currently
 * selected feed, and a "HELP" entry is treated as id 0 with a built-in guide image.
 */
package net.evvotec.app.dopa.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.app.dopa.FeedViewActivity;
import net.evvotec.app.dopa.R;
import net.evvotec.util.ImageUtils;

public class FeedListAdapter extends BaseAdapter implements View.OnClickListener {
    private List<XmlDom> mList = null;
    private FeedViewActivity mAct;
    /**
     * Starts at 0, the same id a HELP entry gets, so the HELP row shows the watching marker until
     * another feed is selected.
     */
    private int mFeedId = 0;

    public FeedListAdapter(FeedViewActivity ctx) {
        mAct = ctx;
    }

    public void setList(List<XmlDom> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mAct.getLayoutInflater().inflate(R.layout.fragment_feed_slide_item, parent, false);
            // The listener is attached only when a view is inflated; a recycled view keeps it, and
            // the tag set below says which item was tapped.
            convertView.setOnClickListener(this);
        }

        AQuery aq = new AQuery(convertView);

        XmlDom xml = (XmlDom) getItem(position);
        // The "HELP" entry is the built-in guide item with id 0
        int feedId = xml.text().equals("HELP") ? 0 : Integer.parseInt(xml.text("feedid"));
        // The HELP entry never loads a remote thumbnail; its image comes from a local resource
        // below.
        String thumbUrl = (feedId == 0) ? "" : xml.text("thumbnailpath");
        if (!thumbUrl.startsWith("http")) {
            thumbUrl = "http://media-server.example" + thumbUrl;
        }

        convertView.setTag(xml);

        aq.id(R.id.watching).tag(Integer.toString(feedId));
        // Only the row whose id equals mFeedId shows the watching marker.
        aq.id(R.id.watching).visibility((mFeedId == feedId) ? View.VISIBLE : View.GONE);

        if (feedId != 0) {
            aq.id(R.id.imageView).progress(R.id.pbar).image(thumbUrl, true, true, 320, R.drawable.no_images_feed, null, AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);
        } else {
            aq.id(R.id.imageView).image(ImageUtils.decodeScaleBitmapResource(mAct, R.drawable.img_feed_guide, 320));
            aq.id(R.id.pbar).gone();
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        XmlDom xml = (XmlDom) v.getTag();

        int feedId = xml.text().equals("HELP") ? 0 : Integer.parseInt(xml.text("feedid"));
        // Tapping the feed already selected does nothing, while the HELP entry always reopens.
        if (feedId != 0) {
            if (feedId == mFeedId)return;
        }

        mAct.showFeedInformation(xml);
    }

    public void setSelectedId(int feedId) {
        mFeedId = feedId;
    }

    public int getSelectedId() {
        return mFeedId;
    }


}
