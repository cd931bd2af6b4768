/*
 * Displays one page of the feed slider, built from a single Feed XML element given to newInstance
 * and held in the base class's mXmlContent. parseXmlContent reads that element into the fields.
 * assignLayoutContent then binds them to the page view, tags it with a LinkHolder and routes
 * clicks to onClick. Both methods override base class hooks. An element whose text is "HELP",
 * which FeedSlideFragment appends, becomes a guide page that shows a bundled image and opens the
 * welcome guide.
 */
package net.evvotec.app.dopa;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import net.evvotec.util.ImageUtils;
import net.evvotec.util.LinkHolder;
import net.evvotec.util.Utils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeedFragmentViewPage#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedFragmentViewPage extends BaseFragmentViewPage {

    /**
     * These defaults stay when parsing is skipped, either for null XML or for text that is neither
     * empty nor "HELP"; feed ID 0 also selects the bundled guide image.
     */
    protected int mFeedID = 0;
    protected int mType = 0;
    protected String mTitle = "No Title";
    protected String mDetail = "";
    protected String mTbUrl = "";
    protected String mImageUrl = "";
    protected String mDtmStart = "";
    protected String mDtmStop = "";
    protected String mLinkUrl = "";

    public FeedFragmentViewPage() {
    }

    public static FeedFragmentViewPage newInstance(XmlDom xml) {
        FeedFragmentViewPage fragment = new FeedFragmentViewPage();
        fragment.mXmlContent = xml;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_slide_item, container, false);
    }

    @Override
    public void parseXmlContent(XmlDom xml)  {
        if (xml == null)
            return;

        // Empty direct text means the element carries only child tags, so it is read as a real
        // feed item.
        if (xml.text().isEmpty()) {
            // feedid and type are parsed without a catch, so a missing or non-numeric value
            // throws.
            mFeedID = Integer.parseInt(xml.text("feedid"));
            mType = Integer.parseInt(xml.text("type"));
            mTitle = xml.text("title");
            mDetail = Utils.stripHtml(xml.text("detail"));
            mDtmStart = xml.text("dtmstart");
            mDtmStop = xml.text("dtmstop");
            mLinkUrl = xml.text("linkurl");
            // A null link is turned into "", so onClick can trim it safely.
            if (mLinkUrl == null)
                mLinkUrl = "";
            mTbUrl = xml.text("thumbnailpath");
            mImageUrl = xml.text("imagepath");

            // Relative thumbnail and image paths get the media host prepended.
            if (!mTbUrl.startsWith("http")) {
                mTbUrl = "http://media.example" + mTbUrl;
            }
            if (!mImageUrl.startsWith("http")) {
                mImageUrl = "http://media.example" + mImageUrl;
            }
        }
        else if (xml.text().equals("HELP")) {
            // Feed ID 0 with the title "HELP" is the pair onClick checks before opening the
            // welcome guide.
            mFeedID = 0;
            mType = -1;
            mTitle = "HELP";
            mDetail = "";
            mDtmStart = "";
            mDtmStop = "";
            mLinkUrl = "";
            mTbUrl = "";
            mImageUrl = "";
        }
    }

    @Override
    public void assignLayoutContent() {
        LinkHolder holder = new LinkHolder(mFeedID, mTitle, mLinkUrl, mTbUrl, mDetail);

        View v = getView();
        if (v == null)
            return;
        // The holder goes on the root view, and onClick reads it back from there.
        v.setTag(holder);
        v.setOnClickListener(this);

        AQuery aq = new AQuery(v);

        aq.id(R.id.textViewTitle).text(mTitle);
        aq.id(R.id.textViewDesc).text(mDetail);

        // The info bar is hidden only when both title and detail are blank.
        if (mTitle.trim().length() == 0 && mDetail.trim().length() == 0)
            aq.id(R.id.bgInfoBar).invisible();

        Globals.setFontKanda(aq.id(R.id.textViewTitle).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.textViewDesc).getTextView());

        // Real feed items load the thumbnail URL rather than mImageUrl, with fade-in and preserved
        // aspect ratio; ID 0 shows the bundled guide image scaled to 320 px and hides the progress
        // bar.
        if (mFeedID != 0)
            aq.id(R.id.imageView).progress(R.id.pbar).image(mTbUrl, true, true, 320, R.drawable.no_images_feed, null, AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);
        else {

            if (getActivity() != null)
                aq.id(R.id.imageView).image(ImageUtils.decodeScaleBitmapResource(getActivity(), R.drawable.img_feed_guide, 320));
            aq.id(R.id.pbar).gone();
        }
    }

    @Override
    public void onClick(View v) {

        // A link opens a web view only on a non-tablet; otherwise non-empty detail opens the feed
        // view, so on a tablet an item with both a link and detail opens the feed view.
        LinkHolder holder = (LinkHolder)v.getTag();
        if (holder != null && holder.linkUrl.trim().length() > 0 && !Utils.isTablet(getActivity())) {
            Globals.startWebViewActivity(getActivity(), holder);
        }
        else if (holder != null && holder.htmlContent.length() > 0) {
            Globals.startFeedViewActivity(getActivity(), holder);
        }
        else if (holder != null && holder.id == 0 && holder.title.equals("HELP")) {
            Globals.startWelcomeGuideActivity(getActivity());
        }
    }
}
