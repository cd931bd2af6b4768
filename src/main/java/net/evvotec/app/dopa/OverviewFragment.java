/*
 * Builds the app's home overview screen, with sections for live channels, video on demand,
 * recommended programs, popular programs and favorites, each shown as a row of thumbnail items.
 * Each section follows one path: a refresh method either renders the stored XmlDom at once or
 * requests the feed through AQuery, whose callback (cbRender*) stores a good response and calls
 * the matching doRender* method. Each doRender* method rebuilds the section's LinearLayout, tags
 * every item view with an EpisodeHolder, and sends clicks to the host through
 * OnFragmentInteractionListener. The render methods share state through the Globals.isEnableMenu*
 * flags, which doSyncDrawerMenuItems pushes to the drawer and uses to hide empty sections. Stored
 * feeds go into the saved-instance Bundle as strings, so a recreated fragment can render without
 * asking the server again.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.ThumbRefreshTask;
import net.evvotec.util.Utils;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 */
public class OverviewFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "Overview";
    /**
     * Child fragment for the top slide area, created only on phones in onCreate and added to
     * frame_top_slide in onStart; it stays null on tablets.
     */
    protected FeedSlideFragment mFeedSlide = null;
    /**
     * One AQuery per feed, each built on the activity so that id() lookups search the whole
     * activity view tree; aqFavorite is created lazily in refreshFavoriteList instead of in
     * onCreate.
     */
    protected AQuery aqLive;
    protected AQuery aqVod;
    protected AQuery aqRecommend;
    protected AQuery aqPopular;
    protected AQuery aqFavorite;
    /**
     * Scratch holder for the feed URL being requested; each refresh overwrites it in turn, so
     * afterwards it holds the popular feed URL.
     */
    protected String url = "";
    /**
     * Last good response of each feed, or null when that feed must be fetched; a non-null value
     * lets refreshPopRecVodLiveList render without a network call.
     */
    protected XmlDom mXmlContentLive = null;
    protected XmlDom mXmlContentVod = null;
    protected XmlDom mXmlContentRecommend = null;
    protected XmlDom mXmlContentPopular = null;
    protected XmlDom mXmlContentFavorite = null;
    /**
     * Suffix appended to every feed URL, so it is also part of each AQuery cache key; invalidating
     * a cached response only works with the stamp that was used when that response was fetched.
     */
    protected String mUrlQueryTimestamp;
    private OnFragmentInteractionListener mListener;
    /**
     * The live thumbnail refresher and its timer exist only between onResume and onPause, and both
     * are null otherwise.
     */
    private ThumbRefreshTask taskRefreshThumb;
    private Timer timerThumb;

    /**
     * Bundle key under which the URL stamp is saved and restored.
     */
    public static String URL_QUERY_TIMESTAMP = "URL_QUERY_TIMESTAMP";

    public OverviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment OverviewFragment.
     */
    public static OverviewFragment newInstance() {
        OverviewFragment fragment = new OverviewFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a readable message when the host activity does not implement the
        // callback interface, instead of failing later at the first callback.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every use of mListener checks for null, so ajax callbacks or clicks that arrive after
        // detaching do nothing instead of calling into a dead activity.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty; refreshPopRecVodLiveList replaces it with a fresh stamp before building
        // any URL.
        mUrlQueryTimestamp = "";
        // Restores each stored feed on its own, so one string that fails to parse leaves only that
        // field null, and only that feed is fetched again.
        if (savedInstanceState != null) {
            try {
                mXmlContentLive = new XmlDom(savedInstanceState.getString("xml_content_live"));
            } catch (SAXException e) {
            }

            try {
                mXmlContentVod = new XmlDom(savedInstanceState.getString("xml_content_vod"));
            } catch (SAXException e) {
            }

            try {
                mXmlContentRecommend = new XmlDom(savedInstanceState.getString("xml_content_recommend"));
            } catch (SAXException e) {
            }

            try {
                mXmlContentPopular = new XmlDom(savedInstanceState.getString("xml_content_popular"));
            } catch (SAXException e) {
            }

            try {
                mXmlContentFavorite = new XmlDom(savedInstanceState.getString("xml_content_favorite"));
            } catch (SAXException e) {
            }

            // When no stamp was saved, a new one from Globals is used instead.
            mUrlQueryTimestamp = savedInstanceState.getString(URL_QUERY_TIMESTAMP, Globals.getQueryStamp());
        }

        // Built here because onAttach has already run, so getActivity() returns the host.
        aqLive = new AQuery(getActivity());
        aqVod = new AQuery(getActivity());
        aqRecommend = new AQuery(getActivity());
        aqPopular = new AQuery(getActivity());

        // Only phones get the slide fragment; on tablets onStart never touches mFeedSlide, so its
        // null value is not used.
        if (!Utils.isTablet(getActivity())) {
            mFeedSlide = new FeedSlideFragment();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AQuery aQuery = new AQuery(getActivity());

        // All five "more" links go to this fragment's onClick, which switches the host to the
        // matching tab.
        aQuery.id(R.id.text_more_live).clicked(this);
        aQuery.id(R.id.text_more_vod).clicked(this);
        aQuery.id(R.id.text_more_recommend).clicked(this);
        aQuery.id(R.id.text_more_popular).clicked(this);
        aQuery.id(R.id.text_more_favorite).clicked(this);

        // On tablets the favorite "more" link is made invisible, which keeps its layout space,
        // while the live section is removed entirely.
        if (Utils.isTablet(getActivity())) {
            aQuery.id(R.id.text_more_favorite).invisible();
        }

        if (Utils.isTablet(getActivity())) {
            aQuery.id(R.id.frame_live).gone();
        }

        // The slide and favorite frames start hidden; nothing else in this class makes a frame
        // visible again.
        aQuery.id(R.id.frame_top_slide).gone();
        aQuery.id(R.id.frame_top_slide).gone();
        aQuery.id(R.id.frame_favorite).gone();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On phones, the slide fragment is added only when no view with the feed slide id is in
        // the tree yet, so a second onStart does not add it again.
        if (!Utils.isTablet(getActivity()) && getView().findViewById(R.id.frame_feed_slide) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.frame_top_slide, mFeedSlide).commit();
        }
        // Runs on every start; feeds already held in memory render at once, and only the missing
        // ones cause a network request.
        refreshPopRecVodLiveList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroll view is looked up by id and may be absent in some layouts, hence the null
        // check.
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.main_scroll_layout);
        if (scrollView != null) {
            // Posting delays the scroll until after the pending layout pass; scrolling earlier
            // could be undone when the new item views are laid out.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        }
        LinearLayout layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_live);

        // A new Timer and task are made on every resume, because a java.util.Timer or TimerTask
        // that has been cancelled cannot be scheduled again.
        timerThumb = new Timer();
        taskRefreshThumb = new ThumbRefreshTask(getActivity(), layoutList);
        // First run after 5000 ms, then every 30000 ms, on the timer's own background thread, with
        // the live item list as the task's target.
        timerThumb.schedule(taskRefreshThumb, 5000, 30000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling both the timer and the task on pause means no thumbnail refresh runs while
        // the fragment is not in the foreground.
        if (timerThumb != null) {
            timerThumb.cancel();
            timerThumb.purge();
            timerThumb = null;
        }
        if (taskRefreshThumb != null) {
            taskRefreshThumb.cancel();
            taskRefreshThumb = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each feed key is always written, holding the feed's XML text or an empty string when
        // that feed has no content.
        if (mXmlContentLive != null) {
            outState.putString("xml_content_live", mXmlContentLive.toString());
        } else {
            outState.putString("xml_content_live", "");
        }

        if (mXmlContentVod != null) {
            outState.putString("xml_content_vod", mXmlContentVod.toString());
        } else {
            outState.putString("xml_content_vod", "");
        }

        if (mXmlContentRecommend != null) {
            outState.putString("xml_content_recommend", mXmlContentRecommend.toString());
        } else {
            outState.putString("xml_content_recommend", "");
        }

        if (mXmlContentPopular != null) {
            outState.putString("xml_content_popular", mXmlContentPopular.toString());
        } else {
            outState.putString("xml_content_popular", "");
        }

        if (mXmlContentFavorite != null) {
            outState.putString("xml_content_favorite", mXmlContentFavorite.toString());
        } else {
            outState.putString("xml_content_favorite", "");
        }

        // Saving the stamp lets onCreate rebuild the same URLs after recreation.
        outState.putString(URL_QUERY_TIMESTAMP, mUrlQueryTimestamp);
    }


    /**
     * Plain refresh, which keeps every cached response and in-memory feed.
     */
    public void refreshPopRecVodLiveList() {
        refreshPopRecVodLiveList(false);
    }

    public void refreshPopRecVodLiveList(boolean clearCache) {
        // The working bar is shown first; each successful render hides it again when it finishes.
        showWorkingBar();
        // Cache entries are invalidated with the old stamp, which must still be in place here,
        // before the stamp is replaced a few lines below; the favorite feed is not affected.
        if (clearCache) {
            AQuery aq = new AQuery(getActivity());
            aq.invalidate(Globals.getChannelInfoXmlUrl() + mUrlQueryTimestamp);
            aq.invalidate(Globals.getVodXmlUrl() + mUrlQueryTimestamp);
            aq.invalidate(Globals.getRecommendXmlUrl() + mUrlQueryTimestamp);
            aq.invalidate(Globals.getPopularXmlUrl() + mUrlQueryTimestamp);

            // Dropping the in-memory feeds forces each section below to go through ajax instead of
            // rendering stale data.
            mXmlContentLive = null;
            mXmlContentVod = null;
            mXmlContentRecommend = null;
            mXmlContentPopular = null;
        }
        // A new stamp gives every following request a new URL and so a new cache key.
        mUrlQueryTimestamp = Globals.getQueryStamp();

        // The live section is fetched only on phones, to match onActivityCreated, which removes
        // the live frame on tablets.
        if (!Utils.isTablet(getActivity())) {
            url = Globals.getChannelInfoXmlUrl() + mUrlQueryTimestamp;
            if (mXmlContentLive != null) {
                doRenderLiveChannelItems(mXmlContentLive);
            } else {
                // AQuery calls back by method name through reflection on this object, so the
                // cbRender* methods must stay public and keep their (String, XmlDom, AjaxStatus)
                // parameters; renaming one silently stops that section from rendering.
                aqLive.ajax(url, XmlDom.class, Globals.CACHE_TIME_XML_LIVE, this, "cbRenderLiveItems");
            }
        }

        // Video on demand, recommended and popular follow the same rule: render what is held in
        // memory, else fetch with the shared XML cache time.
        url = Globals.getVodXmlUrl() + mUrlQueryTimestamp;
        if (mXmlContentVod != null) {
            doRenderVodItems(mXmlContentVod);
        } else {
            aqVod.ajax(url, XmlDom.class, Globals.CACHE_TIME_XML, this, "cbRenderVodItems");
        }

        url = Globals.getRecommendXmlUrl() + mUrlQueryTimestamp;
        if (mXmlContentRecommend != null) {
            doRenderRecommendItems(mXmlContentRecommend);
        } else {
            aqRecommend.ajax(url, XmlDom.class, Globals.CACHE_TIME_XML, this, "cbRenderRecommendItems");
        }

        url = Globals.getPopularXmlUrl() + mUrlQueryTimestamp;
        if (mXmlContentPopular != null) {
            doRenderPopularItems(mXmlContentPopular);
        } else {
            aqPopular.ajax(url, XmlDom.class, Globals.CACHE_TIME_XML, this, "cbRenderPopularItems");
        }
    }

    /**
     * Favorites are fetched on their own path, with an app id and the current member id as request
     * parameters, and no local XmlDom is checked first.
     */
    public void refreshFavoriteList() {
        if (aqFavorite == null) {
            aqFavorite = new AQuery(getActivity());
        }

        // For member id "0" the stored response for this endpoint is discarded first, so that
        // request does not reuse an earlier cached result.
        if (TCAccount.getMemberID().equals("0")) {
            aqFavorite.invalidate("http://multiscreen.example/api/favorite/getfavorite");
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", "YOUR_APP_ID");
        params.put("userId", TCAccount.getMemberID());

        // The result arrives in cbRenderFavoriteItems, which is looked up by name like the other
        // callbacks.
        aqFavorite.ajax("http://multiscreen.example/api/favorite/getfavorite", params, XmlDom.class, this,
                "cbRenderFavoriteItems");
    }

    /**
     * Callback for the live feed; the other feeds' callbacks differ in how they handle failure.
     */
    public void cbRenderLiveItems(String url, XmlDom xml, AjaxStatus status) {
        // A failed live request warns the user and empties the live list, while the stored
        // mXmlContentLive and the menu flag stay as they were.
        if (xml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
            warningConnectionFailed();
            // The response can arrive after the view is gone, and then there is no list to clear.
            if (getView() == null) {
                return;
            }

            // Clear item list
            LinearLayout layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_live);
            layoutList.removeAllViews();
        } else {
            // Storing the response before rendering it means the next refresh or saved state
            // reuses it without a network call.
            mXmlContentLive = xml;
            doRenderLiveChannelItems(mXmlContentLive);
        }
    }

    /**
     * Rebuilds the live list from "channel" entries; each call starts from an empty list, so it is
     * safe to repeat.
     */
    public void doRenderLiveChannelItems(XmlDom xml) {
        if (getActivity() == null || getView() == null) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // These are the same entry objects that the loop below changes by removing the first item.
        List<XmlDom> entries = xml.tags("channel");

        LinearLayout layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_live);
        AQuery aq = new AQuery(layoutList);

        // Clear item list
        layoutList.removeAllViews();

        // Enable menu
        Globals.isEnableMenuLive = !entries.isEmpty();

        // With no channels, the menu flag is already false, and the section is hidden and the
        // drawer is synced before returning.
        if (entries.isEmpty()) {
            // Hide section
            aqLive.id(R.id.frame_live).gone();
            doSyncDrawerMenuItems();
            return;
        }

        // Build the channel cache in a background thread, from its own parse of the list, as the UI
        // thread renders these entries meanwhile: a DOM is not safe to read from two threads, and
        // the cache drops the dummy channel from the list it gets.
        if (Globals.getChannelHolderCacheSize() == 0) {
            final String channels = xml.toString();
            new Thread() {
                public void run() {
                    try {
                        Globals.buildChannelHolderCache(new XmlDom(channels).tags("channel"));
                    } catch (SAXException e) {
                    }
                }
            }.start();
        }

        // Only the first entry is checked; when its trimmed refid equals the invalid marker, that
        // placeholder channel is left out of the list.
        if (entries.get(0).text("refid").trim().equals(Globals.CHANNEL_REFID_INVALID)) {
            entries.remove(0);
        }

        // Each channel becomes one item view whose id is the channel id and whose tag is its
        // EpisodeHolder.
        for (final XmlDom entry : entries) {
            final EpisodeHolder holder = Globals.parseChannel(entry);
            // The thumbnail path becomes the holder's thumb URL, separate from pathImage, which
            // feeds the main photo below.
            holder.setThumbUrl(holder.pathThumbnail);

            View itemView = inflater.inflate(R.layout.photo_thumb_live, layoutList, false);
            // Item views use the channel id as their view id, unlike the other sections, which
            // number their items by position.
            itemView.setId(holder.idCh);
            itemView.setTag(holder);
            layoutList.addView(itemView);

            AQuery aQuery = aq.recycle(itemView);
            aQuery.id(R.id.title).text(holder.chName);
            aQuery.id(R.id.desc).text(holder.chDesc);
            aQuery.id(R.id.view_count).text("");

            // A relative or missing image path gets the data server prefix, for example
            // "img/a.png" becomes getServerFbbData() + "img/a.png"; a path starting with "http" is
            // used as it is.
            String image_url = (holder.pathImage == null) ? "" : holder.pathImage;
            if (!image_url.startsWith("http")) {
                image_url = Globals.getServerFbbData() + image_url;
            }

            // The server's default thumbnail file name is swapped for the app's own placeholder
            // image in the same folder.
            if (image_url.endsWith("default_thumbnail.png")) {
                image_url = image_url.replace("default_thumbnail.png", "dopa.png");
            }

            // The image loads with memory and file caching, scaled down to a width of 200 pixels,
            // with a progress bar and a transparent fallback; the small thumbnail starts
            // transparent.
            aQuery.id(R.id.photo).progress(R.id.pbar).image(image_url, true, true, 200, R.color.transparent, null, -1);
            aQuery.id(R.id.photo_thumb).image(R.color.transparent);

            Globals.setFontKanda(aQuery.id(R.id.title).getTextView(), true);
            Globals.setFontKanda(aQuery.id(R.id.desc).getTextView());
            Globals.setFontKanda(aQuery.id(R.id.view_count).getTextView());

            aQuery.id(R.id.photo).tag(holder);
            // Photo, title and description all start the player with the holder read back from the
            // clicked view's tag.
            aQuery.id(R.id.photo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.title).tag(holder);
            aQuery.id(R.id.title).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.desc).tag(holder);
            aQuery.id(R.id.desc).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                    }
                }
            });

            // Live items hide the info button but keep its space.
            aQuery.id(R.id.image_info_menu).invisible();
        }

        // Only a render that reaches the end hides the working bar.
        hideWorkingBar();
    }

    /**
     * A failed video-on-demand request turns off that menu flag and syncs, which hides the
     * section; the stored feed is kept and no warning is shown.
     */
    public void cbRenderVodItems(String url, XmlDom xml, AjaxStatus status) {
        if (xml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
            // Hide menu
            Globals.isEnableMenuVOD = false;
            doSyncDrawerMenuItems();
        } else {
            mXmlContentVod = xml;
            doRenderVodItems(mXmlContentVod);
        }
    }

    /**
     * Rebuilds the video-on-demand list from "vod" entries, building each EpisodeHolder directly
     * from the entry's text fields.
     */
    public void doRenderVodItems(XmlDom xml) {
        if (getActivity() == null || getView() == null) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View itemView;
        LinearLayout layoutList;
        AQuery aq;

        // Item view ids count from 1 in feed order.
        int idItem = 0;
        String fileid;

        List<XmlDom> entries = xml.tags("vod");

        layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_vod);
        aq = new AQuery(layoutList);

        String image_url, name, filename;
        String descVod, thumb;
        int fileId;
        // Kept across entries: an unparsable count reuses the previous value
        int viewCount = 0;
        String startShow, stopShow;

        // Clear item list
        layoutList.removeAllViews();

        // Enable menu
        Globals.isEnableMenuVOD = !entries.isEmpty();

        if (entries.isEmpty()) {
            // Hide section
            aqVod.id(R.id.frame_vod).gone();
            doSyncDrawerMenuItems();
            return;
        }

        // Each entry needs a numeric "fileid", because only the visitor count is parsed under a
        // try.
        for (XmlDom entry : entries) {
            try {
                // When the visitor count does not parse, viewCount keeps the value from the
                // previous entry, or 0 for the first one.
                viewCount = Integer.parseInt(entry.text("visitors"));
            } catch (NumberFormatException e) {
            }
            // The file id is held both as a number and as the original text for the holder
            // constructor.
            fileId = Integer.parseInt(entry.text("fileid"));
            fileid = entry.text("fileid");
            name = entry.text("name");
            descVod = Utils.stripHtml(entry.text("description"));
            thumb = entry.text("thumbnailpath");
            startShow = entry.text("startshow");
            stopShow = entry.text("stopshow");

            filename = entry.text("filename");
            // A relative filename gets the video server prefix, and a missing filename stays null,
            // which later skips the no-content check.
            if (filename != null) {
                filename = (filename.startsWith("http")) ? filename : Globals.getServerFbbVod() + filename;
            }

            idItem++;
            // The numeric file id is passed twice and the text id twice; the holder also gets the
            // view count and the catch-up window from startshow and stopshow.
            EpisodeHolder holderVdo = new EpisodeHolder(fileid, fileId, fileId, fileid, name, filename);
            holderVdo.setViewCount(viewCount);
            holderVdo.setCatchUpPeriod(startShow, stopShow);
            // Video-on-demand items turn off the holder's API protocol flag.
            holderVdo.vdoUseApiProtocol = false;

            itemView = inflater.inflate(R.layout.photo_thumb_vod, layoutList, false);
            itemView.setId(idItem);
            itemView.setTag(holderVdo);
            layoutList.addView(itemView);

            AQuery aQuery = aq.recycle(itemView);
            aQuery.id(R.id.title).text(name);
            aQuery.id(R.id.desc).text(descVod);
            // The count is formatted by Utils.formatDecimal and followed by " views".
            aQuery.id(R.id.view_count).text(Utils.formatDecimal(viewCount) + " views");

            // A missing thumbnail becomes an empty path, so it resolves to the bare data server
            // prefix.
            if (thumb == null) {
                thumb = "";
            }

            if (!thumb.startsWith("http")) {
                image_url = Globals.getServerFbbData() + thumb;
            } else {
                image_url = thumb;
            }

            if (image_url.endsWith("default_thumbnail.png")) {
                image_url = image_url.replace("default_thumbnail.png", "dopa.png");
            }

            aQuery.id(R.id.photo).progress(R.id.pbar).image(image_url, true, true, 200, R.drawable.no_images_home, null, -1);

            Globals.setFontKanda(aQuery.id(R.id.title).getTextView(), true);
            Globals.setFontKanda(aQuery.id(R.id.desc).getTextView());
            Globals.setFontKanda(aQuery.id(R.id.view_count).getTextView());

            // The no-content logo check needs a playable filename, so items without one skip it.
            if (filename != null) {
                Globals.checkVodSetLogoNoContent(getActivity(), filename, itemView, true);
            }

            aQuery.id(R.id.photo).tag(holderVdo);
            // All three click targets start the player, the same as for live items.
            aQuery.id(R.id.photo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.title).tag(holderVdo);
            aQuery.id(R.id.title).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.desc).tag(holderVdo);
            aQuery.id(R.id.desc).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                    }
                }
            });
        }

        hideWorkingBar();
    }

    /**
     * Failure handling is the same as for video on demand: the menu flag is turned off and the
     * drawer synced, with no warning.
     */
    public void cbRenderRecommendItems(String url, XmlDom xml, AjaxStatus status) {
        if (xml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
            // Hide menu
            Globals.isEnableMenuRecommend = false;
            doSyncDrawerMenuItems();
        } else {
            mXmlContentRecommend = xml;
            doRenderRecommendItems(mXmlContentRecommend);
        }
    }

    /**
     * Rebuilds the recommended list from "recommend" entries parsed by Globals.parseProgram,
     * showing only programs that have episode info and have already started.
     */
    public void doRenderRecommendItems(XmlDom xml) {
        // This method also stops when the activity is finishing, so no views are inflated into a
        // screen that is closing.
        if (getActivity() == null || getView() == null || getActivity().isFinishing()) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View itemView;
        LinearLayout layoutList;
        AQuery aq;

        int idItem;

        List<XmlDom> entries = xml.tags("recommend");

        layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_recommend);
        aq = new AQuery(layoutList);

        String image_url;

        // Clear item list
        layoutList.removeAllViews();

        // Enable menu
        Globals.isEnableMenuRecommend = !entries.isEmpty();

        if (entries.isEmpty()) {
            // Hide section
            aqRecommend.id(R.id.frame_recommend).gone();
            doSyncDrawerMenuItems();
            return;
        }

        idItem = 0;
        for (XmlDom entry : entries) {
            // The counter goes up before the skip check, so ids follow feed position: skipping the
            // second of three entries gives ids 1 and 3.
            idItem++;
            final EpisodeHolder holder = Globals.parseProgram(entry);
            // Entries without episode info, or whose start time is later than now, are not shown.
            if (!holder.hasEpisodeInfo() || holder.dtStart.after(new Date())) {
                // Skip item
                continue;
            }

            itemView = inflater.inflate(R.layout.photo_thumb_recommend, layoutList, false);
            itemView.setId(idItem);
            itemView.setTag(holder);
            layoutList.addView(itemView);

            if (holder.hasEpisodeInfo()) {
                if (holder.dtStart.before(new Date())) {
                    Globals.checkSetLogoNoContent(holder, itemView, true, getActivity());
                }
            }

            AQuery aQuery = aq.recycle(itemView);
            aQuery.id(R.id.title).text(holder.pgName);

            // A view count is shown only when it is above zero; otherwise the field is blanked.
            if (holder.vdoViewCount > 0) {
                aQuery.id(R.id.view_count).text(Utils.formatDecimal(holder.vdoViewCount) + " views");
            } else {
                aQuery.id(R.id.view_count).text("");
            }

            // The description shows the start date only when the episode name matches the program
            // name; otherwise the layout's own text stays.
            if (!holder.hasEpisodeInfo()) {
                aQuery.id(R.id.desc).text("");
            } else if (holder.epName.equals(holder.pgName)) {
                aQuery.id(R.id.desc).text(Utils.formatShortThaiDateBE(holder.dtStart));
            }

            // Prepare image URL
            image_url = (holder.pathThumbnail == null) ? "" : holder.pathThumbnail;
            if (!image_url.startsWith("http")) {
                image_url = Globals.getServerFbbData() + image_url;
            }

            if (image_url.endsWith("default_thumbnail.png")) {
                image_url = image_url.replace("default_thumbnail.png", "dopa.png");
            }

            aQuery.id(R.id.photo).progress(R.id.pbar).image(image_url, true, true, 200, R.drawable.no_images_home, null, -1);

            Globals.setFontKanda(aQuery.id(R.id.title).getTextView(), true);
            Globals.setFontKanda(aQuery.id(R.id.desc).getTextView());
            Globals.setFontKanda(aQuery.id(R.id.view_count).getTextView());

            Globals.checkSetLogoNoContent(holder, itemView, true, getActivity());


            // Set onClickListener
            aQuery.id(R.id.photo).tag(holder);
            // The photo starts the player when the holder has episode info and otherwise opens the
            // program detail.
            aQuery.id(R.id.photo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (holder.hasEpisodeInfo()) {
                            mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                        } else {
                            // Open program detail
                            mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                        }
                    }
                }
            });

            aQuery.id(R.id.title).tag(holder);
            // Title, description and info button always open the program detail, never the player.
            aQuery.id(R.id.title).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Open program detail
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.desc).tag(holder);
            aQuery.id(R.id.desc).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Open program detail
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.image_info_menu).tag(holder);
            aQuery.id(R.id.image_info_menu).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Open program detail
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });
        }

        hideWorkingBar();
    }

    /**
     * Same failure rule as the other program feeds: the popular menu flag is turned off and the
     * drawer synced.
     */
    public void cbRenderPopularItems(String url, XmlDom xml, AjaxStatus status) {
        if (xml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
            // Hide menu
            Globals.isEnableMenuPopular = false;
            doSyncDrawerMenuItems();
        } else {
            mXmlContentPopular = xml;
            doRenderPopularItems(mXmlContentPopular);
        }
    }

    /**
     * Builds the popular list with the same filtering, ids, image handling and click rules as the
     * recommended list, reading "popular" entries.
     */
    public void doRenderPopularItems(XmlDom xml) {
        // A fragment with a view is attached, so getActivity() is non-null past this check.
        if (getView() == null) {
            return;
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View itemView;
        LinearLayout layoutList;
        AQuery aq;

        int idItem = 0;

        List<XmlDom> entries = xml.tags("popular");

        layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_popular);
        aq = new AQuery(layoutList);

        String image_url;

        // Clear item list
        layoutList.removeAllViews();

        // Enable menu
        Globals.isEnableMenuPopular = !entries.isEmpty();

        if (entries.isEmpty()) {
            // Hide section
            aqPopular.id(R.id.frame_popular).gone();
            doSyncDrawerMenuItems();
            return;
        }

        idItem = 0;
        for (XmlDom entry : entries) {
            idItem++;
            final EpisodeHolder holder = Globals.parseProgram(entry);
            if (!holder.hasEpisodeInfo() || holder.dtStart.after(new Date())) {
                // Skip item
                continue;
            }

            itemView = inflater.inflate(R.layout.photo_thumb_popular, layoutList, false);
            itemView.setId(idItem);
            itemView.setTag(holder);
            layoutList.addView(itemView);

            if (holder.hasEpisodeInfo()) {
                if (holder.dtStart.before(new Date())) {
                    Globals.checkSetLogoNoContent(holder, itemView, true, getActivity());
                }
            }

            AQuery aQuery = aq.recycle(itemView);
            aQuery.id(R.id.title).text(holder.pgName);
            // The count text is filled in but the field is then hidden, so popular items never
            // show a view count.
            aQuery.id(R.id.view_count).text(Utils.formatDecimal(holder.vdoViewCount) + " views");
            aQuery.id(R.id.view_count).gone();

            if (!holder.hasEpisodeInfo()) {
                aQuery.id(R.id.desc).text("");
            } else if (holder.epName.equals(holder.pgName)) {
                aQuery.id(R.id.desc).text(Utils.formatShortThaiDateBE(holder.dtStart));
            }

            // Prepare image URL
            image_url = (holder.pathThumbnail == null) ? "" : holder.pathThumbnail;
            if (!image_url.startsWith("http")) {
                image_url = Globals.getServerFbbData() + image_url;
            }

            if (image_url.endsWith("default_thumbnail.png")) {
                image_url = image_url.replace("default_thumbnail.png", "dopa.png");
            }

            aQuery.id(R.id.photo).progress(R.id.pbar).image(image_url, true, true, 200, R.drawable.no_images_home, null, -1);

            Globals.setFontKanda(aQuery.id(R.id.title).getTextView(), true);
            Globals.setFontKanda(aQuery.id(R.id.desc).getTextView());
            Globals.setFontKanda(aQuery.id(R.id.view_count).getTextView());

            Globals.checkSetLogoNoContent(holder, itemView, true, getActivity());

            // Set onClickListener
            aQuery.id(R.id.photo).tag(holder);
            aQuery.id(R.id.photo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (holder.hasEpisodeInfo()) {
                            mListener.startMediaPlayer((EpisodeHolder) v.getTag());
                        } else {
                            // Open program detail
                            mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                        }
                    }
                }
            });

            aQuery.id(R.id.title).tag(holder);
            aQuery.id(R.id.title).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.desc).tag(holder);
            aQuery.id(R.id.desc).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Open program detail
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.image_info_menu).tag(holder);
            aQuery.id(R.id.image_info_menu).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Open program detail
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });
        }

        hideWorkingBar();
    }

    /**
     * On failure the favorite menu flag is turned off and doSyncDrawerMenuItems hides the favorite
     * frame.
     */
    public void cbRenderFavoriteItems(String url, XmlDom xml, AjaxStatus status) {
        if (xml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
            // Hide menu
            Globals.isEnableMenuFavorite = false;
            doSyncDrawerMenuItems();
        } else {
            mXmlContentFavorite = xml;
            doRenderFavoriteItems(mXmlContentFavorite);
        }
    }

    /**
     * Rebuilds the favorites list from "Favorite" entries, each holding a Channel and a Program
     * element; FavUtils gets the new data first, so shared favorite state is updated even when no
     * view exists.
     */
    public void doRenderFavoriteItems(XmlDom xml) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View itemView;
        LinearLayout layoutList;
        AQuery aq;
        AQuery aQuery;

        String refId;
        EpisodeHolder holder;

        List<XmlDom> entries;

        // Kept across entries: an unknown favorite type reuses the previous image
        String image_url = "";

        String channelName = "";
        String channelDetail = "";
        String channelThumb = "";
        String programName = "";
        String programDetail = "";
        String programThumb = "";

        // Sync global data with screen display
        FavUtils.setXmlContentFavorite(xml);

        // The global favorites are already updated by this point, so only the screen rendering is
        // skipped when there is no view.
        if (getView() == null) {
            return;
        }

        // An empty feed just leaves the list empty; this section's menu flag and frame are not
        // changed here.
        entries = xml.tags("Favorite");
        layoutList = (LinearLayout) getView().findViewById(R.id.layout_list_favorite);
        aq = new AQuery(layoutList);

        // Clear item list
        layoutList.removeAllViews();

        for (XmlDom entry : entries) {
            XmlDom cxml, pxml;
            cxml = entry.tag("Channel");
            pxml = entry.tag("Program");

            // FavId becomes the item view id, and FavType picks between a channel favorite (0) and
            // a program favorite (1).
            int favId = Integer.parseInt(entry.text("FavId"));
            int favType = Integer.parseInt(entry.text("FavType"));

            try {
                Integer.parseInt(cxml.text("streamingType"));
            } catch (NumberFormatException e) {
            }

            // Channel fields are read for every entry, because a program favorite also plays
            // through its channel's reference and stream URL.
            int channelId = Integer.parseInt(cxml.text("channelId"));
            refId = cxml.text("refId");
            channelName = cxml.text("name");
            channelDetail = Utils.stripHtml(cxml.text("detail"));
            channelThumb = cxml.text("imagePath");

            String url = cxml.text("streamingUrl");

            // Channel favorites keep program id 0 and use the channel name as the holder title.
            int programId = 0;
            // Program fields are read only for type 1, so they keep the previous program's values
            // until the next type 1 entry.
            if (favType == 1) {
                programId = Integer.parseInt(pxml.text("programId"));
                programName = pxml.text("programName");
                programDetail = Utils.stripHtml(pxml.text("detail"));
                programThumb = pxml.text("programThumbnailPath");
                holder = new EpisodeHolder(refId, channelId, programId, "0", favId, favType, programName, url);
            } else {
                holder = new EpisodeHolder(refId, channelId, programId, "0", favId, favType, channelName, url);
            }

            itemView = inflater.inflate(R.layout.photo_thumb_favorite, layoutList, false);
            // Using favId as the view id lets each favorite item be found by its server id.
            itemView.setId(favId);
            itemView.setTag(holder);
            layoutList.addView(itemView);

            aQuery = aq.recycle(itemView);
            aQuery.id(R.id.view_count).text("");

            // Type 0 shows the channel with no info button, type 1 shows the program; any other
            // type leaves title and description unset.
            if (favType == 0) {
                aQuery.id(R.id.title).text(channelName);
                aQuery.id(R.id.desc).text(channelDetail);

                aQuery.id(R.id.image_info_menu).invisible();
                image_url = channelThumb;
            } else if (favType == 1) {
                aQuery.id(R.id.title).text(programName);
                aQuery.id(R.id.desc).text(programDetail);

                image_url = programThumb;
            }

            if (image_url == null) {
                image_url = "";
            }

            // Favorite image paths are relative to the favorites service host, not to the data
            // server used by the other sections.
            if (!image_url.startsWith("http")) {
                image_url = "http://multiscreen.example" + image_url;
            }

            if (image_url.endsWith("default_thumbnail.png")) {
                image_url = image_url.replace("default_thumbnail.png", "dopa.png");
            }

            aQuery.id(R.id.photo).progress(R.id.pbar).image(image_url, true, true, 200, R.drawable.no_images_home, null, -1);

            Globals.setFontKanda(aQuery.id(R.id.title).getTextView(), true);
            Globals.setFontKanda(aQuery.id(R.id.desc).getTextView());
            Globals.setFontKanda(aQuery.id(R.id.view_count).getTextView());

            // The no-content check runs only for program favorites.
            if (favType == 1) {
                Globals.checkSetFavoriteNoContent(getActivity(), holder, itemView);
            }

            aQuery.id(R.id.photo).tag(holder);
            aQuery.id(R.id.photo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is read back from the tag rather than captured, so it always
                    // matches the view that was clicked.
                    EpisodeHolder holder = (EpisodeHolder) v.getTag();

                    if (mListener != null) {
                        mListener.startMediaPlayer(holder);
                    }
                }
            });

            aQuery.id(R.id.title).tag(holder);
            aQuery.id(R.id.title).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });

            aQuery.id(R.id.image_info_menu).tag(holder);
            aQuery.id(R.id.image_info_menu).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                    }
                }
            });
        }

        hideWorkingBar();
    }

    /**
     * Sends the menu flags to the drawer and hides each home section whose flag is false; it only
     * hides, so a section stays hidden until its view is rebuilt.
     */
    public void doSyncDrawerMenuItems() {
        // The drawer is synced only when the host is a HomeActivity; any other host just gets the
        // sections hidden.
        if (getActivity() != null) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).doSyncDrawerMenuItems();
            }
        }

        // aqVod is used for every frame because it searches through the activity, which reaches
        // all of this fragment's frames once its view is attached.
        if (!Globals.isEnableMenuLive) {
            aqVod.id(R.id.frame_live).gone();
        }
        if (!Globals.isEnableMenuVOD) {
            aqVod.id(R.id.frame_vod).gone();
        }
        if (!Globals.isEnableMenuPopular) {
            aqVod.id(R.id.frame_popular).gone();
        }
        if (!Globals.isEnableMenuRecommend) {
            aqVod.id(R.id.frame_recommend).gone();
        }
        if (!Globals.isEnableMenuFavorite) {
            aqVod.id(R.id.frame_favorite).gone();
        }
    }

    /**
     * Both working bar helpers do nothing when the fragment is detached.
     */
    private void showWorkingBar() {
        if (mListener != null) {
            mListener.showWorkingBar();
        }
    }

    private void hideWorkingBar() {
        if (mListener != null) {
            mListener.hideWorkingBar();
        }
    }

    /**
     * Used only for the live feed's failure, which is the one failure path that warns the user.
     */
    private void warningConnectionFailed() {
        // Always clear the working bar
        hideWorkingBar();

        // The host decides how to show the connection warning.
        if (mListener != null) {
            mListener.onWarningConnectionFailed();
        }
    }

    /**
     * Handles only the five "more" links registered in onActivityCreated, switching the host to
     * the matching tab.
     */
    @Override
    public void onClick(View view) {
        // Clicks after detaching are ignored, and ids other than the five links fall through to
        // the default case.
        if (mListener == null) {
            return;
        }

        // MainMenu
        switch (view.getId()) {
            case R.id.text_more_live:
                mListener.doSelectTab(Globals.TAB_PAGE_INDEX_LIVE);
                break;
            case R.id.text_more_vod:
                mListener.doSelectTab(Globals.TAB_PAGE_INDEX_VOD);
                break;
            case R.id.text_more_recommend:
                mListener.doSelectTab(Globals.TAB_PAGE_INDEX_RECOMMEND);
                break;
            case R.id.text_more_popular:
                mListener.doSelectTab(Globals.TAB_PAGE_INDEX_POPULAR);
                break;
            case R.id.text_more_favorite:
                mListener.doSelectTab(Globals.TAB_PAGE_INDEX_FAVORITE);
                break;
            default:
                break;
        }
    }
}
