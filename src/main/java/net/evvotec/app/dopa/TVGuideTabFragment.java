/*
 * Shows a TV guide tab with a horizontal strip of channels above a pager that has one page per
 * broadcast date of the selected channel's schedule. onStart renders channel XML kept from a saved
 * state, or downloads it. doRenderLiveItems fills the strip, picks the channel at
 * MyApplication.current_channel_index and requests that channel's EPG. doRenderEpgItems then
 * splits the EPG by date for EpgDatePagerAdapter, and tapping another channel repeats the EPG
 * download. Downloads finish on OkHttp threads and pass rendering to the UI thread, while the host
 * activity's listener shows and hides a working bar around each load.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.evvotec.app.dopa.adapter.TVGuideChannelRecycleAdapter;
import net.evvotec.lib.EpgTitlePageIndicator;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

///////////////////////////////////////////////////////////////////////////////
//
// 				TV GUIDE MAIN TAB PAGE LAYOUT
//
///////////////////////////////////////////////////////////////////////////////

public class TVGuideTabFragment extends Fragment
        implements TVGuideChannelRecycleAdapter.OnItemClickListener {

    ////////////////////////////////////////////////////////
    //  UI Control

    private View mLabelNoData;
    private RecyclerView mRecycleViewLive;
    private LinearLayoutManager mLayoutManagerLive;
    private TVGuideChannelRecycleAdapter mRecycleAdapterLive;
    private ViewPager mPagerDateEpg;
    private EpgTitlePageIndicator mPagerIndicator;

    ////////////////////////////////
    //  DATA

    private OnFragmentInteractionListener mListener;

    /**
     * Replaced in onStart by the channel-list URL with the query stamp appended.
     */
    private String requestUrl = "";
    /**
     * Both XML documents are kept so onSaveInstanceState can store them as strings and onStart can
     * render the channels without downloading them again.
     */
    private XmlDom mXmlContentLive = null;
    private XmlDom mXmlContentEpg = null;
    /**
     * Highlighted channel cell; it is dimmed to alpha 0.5 when another channel is chosen.
     */
    private View mCurrentChannelView = null;
    /**
     * Channel whose EPG is shown; EpgDatePagerAdapter passes it to every date page.
     */
    private XmlDom mCurrentChannelData = null;
    private EpgDatePagerAdapter mDateEpgAdapter;

    // AQuery
    private AQuery aqLive;

    public TVGuideTabFragment() { }


    //	Fragment's Lifecircle Stages

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise the cast error is rethrown
            // with a message naming the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load saved instance data
        if( savedInstanceState != null ){
            try{
                // The strings come from onSaveInstanceState. A parse error is only printed, and
                // one on the live content leaves both fields null, so onStart downloads the
                // channel list again.
                mXmlContentLive = new XmlDom(savedInstanceState.getString("xml_content_live"));
                mXmlContentEpg = new XmlDom(savedInstanceState.getString("xml_content_epg"));
            } catch (SAXException e1) {
                e1.printStackTrace();
            }
            // DATA
            MyApplication.current_channel_index = savedInstanceState.getInt("current_channel", 0);
        }
        // AQuery
        aqLive = new AQuery(getActivity());
        // Request URL
        requestUrl = Globals.getChannelInfoXmlUrl();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_tvguide, container, false);
        mRecycleViewLive = (RecyclerView)view.findViewById(R.id.list_view_live);
        mPagerDateEpg = (ViewPager)view.findViewById(R.id.pager_epg);
        mPagerIndicator = (EpgTitlePageIndicator)view.findViewById(R.id.titles);
        mLabelNoData = view.findViewById(R.id.lblNoData);
        // Horizontal layout, so channels scroll sideways in one row.
        mLayoutManagerLive = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecycleAdapterLive = new TVGuideChannelRecycleAdapter(getActivity());
        mRecycleAdapterLive.SetOnItemClickListener(this);
        mRecycleViewLive.setAdapter(mRecycleAdapterLive);
        mRecycleViewLive.setLayoutManager(mLayoutManagerLive);
        mRecycleViewLive.setHasFixedSize(true);
        // The child fragment manager is used because the date pages are fragments nested inside
        // this one.
        mDateEpgAdapter = new EpgDatePagerAdapter(getChildFragmentManager());
        mPagerDateEpg.setAdapter(mDateEpgAdapter);
        // The indicator reads titles from the pager, so it must be told about each new data set
        // (see doRenderEpgItems).
        mPagerIndicator.setViewPager(mPagerDateEpg);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Render DATA content
        showWorkingBar();
        requestUrl = Globals.getChannelInfoXmlUrl() + Globals.getQueryStamp();
        // With cached channel XML only the EPG is downloaded again, because doRenderLiveItems
        // still calls renderEpgItems when there are channels. The remembered view is then cleared,
        // so onItemClick falls back to the adapter's selected view.
        if( mXmlContentLive != null ) {
            doRenderLiveItems(mXmlContentLive);
            mCurrentChannelView = null;
        }
        else {
            renderLiveItems(requestUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save state to bundle data
        if( mXmlContentLive != null )
            outState.putString("xml_content_live", mXmlContentLive.toString());
        else
            outState.putString("xml_content_live", "");
        if( mXmlContentEpg != null )
            outState.putString("xml_content_epg", mXmlContentEpg.toString());
        else
            outState.putString("xml_content_epg", "");
        // Saves the static channel index so onCreate can restore it.
        outState.putInt("current_channel", MyApplication.current_channel_index);
    }

    //  Channel list item click
    @Override
    public void onItemClick(View view, int position) {
        // Only taps that come from the channel strip are handled.
        if (view.getParent() instanceof RecyclerView ) {
            if( ((RecyclerView) view.getParent()).getId() == R.id.list_view_live ) {
                // Don't process duplicate selection
                if( mRecycleAdapterLive.getSelectedItemPosition() == position )
                    return;
                showWorkingBar();
                View viewPhoto = view.findViewById(R.id.photo);
                // The channel XML travels as the tag of the photo view; without it the no-data
                // label is shown and nothing is loaded.
                XmlDom xmlChannel = (XmlDom)viewPhoto.getTag();
                if (xmlChannel == null) {
                    hideWorkingBar();
                    showNoData(true);
                    return;
                }
                // Un-Select current channel icon
                if( mCurrentChannelView != null )
                    mCurrentChannelView.findViewById(R.id.photo).setAlpha(0.5f);
                else if( mRecycleAdapterLive.getSelectedView() != null ) {
                    mCurrentChannelView = mRecycleAdapterLive.getSelectedView();
                    mCurrentChannelView.findViewById(R.id.photo).setAlpha(0.5f);
                }
                // Select current channel icon
                if( view != null ) {
                    mCurrentChannelView = view;
                    mCurrentChannelView.findViewById(R.id.photo).setAlpha(1.0f);
                }
                // Save channel position
                MyApplication.current_channel_index = position;
                mRecycleAdapterLive.setSelection(MyApplication.current_channel_index);
                mCurrentChannelData = xmlChannel;
                renderEpgItems(Globals.getChannelEpgInfoXmlUrl(xmlChannel.text("refid")));
            }
        }
    }

    //	Download and display XML Channel contents to screen
    public void renderLiveItems(String requestUrl) {
        // A new client is built on each call. The callbacks run on an OkHttp background thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(requestUrl).build();
        // A network failure only hides the working bar. An HTTP error status or unparsable XML
        // also raises the connection warning.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    warningConnectionFailed();
                    hideWorkingBar();
                    return;
                }
                try {
                    ResponseBody body = response.body();
                    if( body != null) {
                        final String content = body.string();
                        if( content != null ) {
                            // The XML is parsed on the background thread. Rendering is posted to
                            // the UI thread only while the fragment still has an activity.
                            mXmlContentLive = new XmlDom(content);
                            //Update UI in UI thread
                            Activity act = getActivity();
                            if( act != null ) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        doRenderLiveItems(mXmlContentLive);
                                    }
                                });
                            }
                            // The working bar stays up after this return; doRenderEpgItems hides
                            // it once the EPG has been shown.
                            return;
                        }
                    }
                } catch (SAXException e) {
                    // Invalid XML is reported as a connection failure below
                }
                warningConnectionFailed();
                hideWorkingBar();
            }
        });

    }

    // Load EPG for selected channel
    public void renderEpgItems(String requestUrl) {
        // Same flow as renderLiveItems, but for a single channel's EPG, which is stored in
        // mXmlContentEpg.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(requestUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    warningConnectionFailed();
                    hideWorkingBar();
                    return;
                }
                try {
                    ResponseBody body = response.body();
                    if( body != null) {
                        final String content = body.string();
                        if( content != null ) {
                            mXmlContentEpg = new XmlDom(content);
                            Activity act = getActivity();
                            if( act != null ) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        doRenderEpgItems(mXmlContentEpg);
                                    }
                                });
                            }
                            return;
                        }
                    }
                } catch (SAXException e) {
                    // Invalid XML is reported as a connection failure below
                }
                warningConnectionFailed();
                hideWorkingBar();
            }
        });
    }

    // (Render CHANNEL List )
    public void doRenderLiveItems(XmlDom xmlContentLive) {
        // MyApplication.current_channel_index counts positions after the marker entry has been
        // removed. A saved index past the end of a shorter list falls back to the first channel.
        List<XmlDom> channelList = xmlContentLive.tags("channel");
        // Skip the special "**999***" channel entry
        if( !channelList.isEmpty() && channelList.get(0).text("refid").trim().equals("**999***") )
            channelList.remove(0);
        // For example, a saved index of 7 with 5 channels left becomes 0.
        if( MyApplication.current_channel_index >= channelList.size() )
            MyApplication.current_channel_index = 0;
        mRecycleAdapterLive.setList(channelList);
        // The selection is applied before the selected view is read back as the highlighted cell.
        mRecycleAdapterLive.setSelection(MyApplication.current_channel_index);
        mCurrentChannelView = mRecycleAdapterLive.getSelectedView();
        // The scroll runs 200 ms later on the UI thread, after the new list has been handed to the
        // RecyclerView.
        mRecycleViewLive.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecycleViewLive.scrollToPosition(MyApplication.current_channel_index);
            }
        }, 200);

        // Without channels there is no EPG to request.
        if( channelList.isEmpty() ) {
            hideWorkingBar();
            showNoData(true);
            return;
        }

        // Save current channel data
        mCurrentChannelData = channelList.get(MyApplication.current_channel_index);

        // Request EPG data for current channel
        String requestUrl = Globals.getChannelEpgInfoXmlUrl(mCurrentChannelData.text("refid"));
        renderEpgItems(requestUrl);
    }

    // (Render EPG List)
    public void doRenderEpgItems(XmlDom xmlContent) {
        // Groups episodes into per-date lists by the first 10 characters of dtmstart. Only
        // consecutive episodes with the same prefix share a list, so a prefix that comes back
        // after another one starts a new page.
        List<XmlDom> listEpisode = xmlContent.tags("episode");
        List<List<XmlDom>> listsEpgData = new ArrayList<>();
        List<String> listsDate = new ArrayList<>();
        List<XmlDom> listEpg = null;
        String lastDate = "";
        String cdate;
        XmlDom item;
        Iterator<XmlDom> it = listEpisode.iterator();
        while( it.hasNext() ) {
            item = it.next();
            // dtmstart must have at least 10 characters, or substring throws.
            cdate = item.text("dtmstart").substring(0, 10);
            if( !cdate.equals(lastDate) ) {
                listsDate.add(cdate);
                listEpg = new ArrayList<>();
                listsEpgData.add(listEpg);
            }
            if( listEpg != null )
                listEpg.add(item);
            lastDate = cdate;
        }
        // Today's date gets the same formatting and the same 10-character prefix, so it compares
        // with the page titles.
        String today = Utils.formatXmlDate(new Date());
        today = today.substring(0, 10);
        // Defaults to the last date when today is absent. With 3 dates and none of them today,
        // index 2 is chosen; with no dates it is -1, which is clamped to 0 below.
        int cdate_index = listsDate.size() - 1;
        for (int i = 0, size = listsDate.size(); i < size; i++){
            if( today.equals(listsDate.get(i)) ) {
                cdate_index = i;
                break;
            }
        }
        if( cdate_index < 0 ) cdate_index = 0;
        // The no-data label shows only when there are no dates.
        showNoData(listsDate.size() == 0);
        mDateEpgAdapter.SetData(listsDate, listsEpgData, cdate_index);
        mPagerIndicator.notifyDataSetChanged();
        final int selectedDateIndex = cdate_index;
        // After 500 ms the working bar is hidden and the pager moves to today's page with
        // animation.
        mPagerIndicator.postDelayed(new Runnable() {
            public void run() {
                hideWorkingBar();
                mPagerDateEpg.setCurrentItem(selectedDateIndex, true);
            }
        }, 500);
    }

    private void showNoData(boolean show) { mLabelNoData.setVisibility(show ? View.VISIBLE : View.GONE); }
    private void showWorkingBar() { if (mListener != null) mListener.showWorkingBar(); }
    private void hideWorkingBar() { if (mListener != null) mListener.hideWorkingBar(); }
    private void warningConnectionFailed() { if( mListener != null ) mListener.onWarningConnectionFailed(); }

    // EPG pages adapter
    class EpgDatePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Index of the page flagged as today; that page scrolls to the programme now airing.
         */
        int currentDate = 0;
        List<String> titles = null;
        List<List<XmlDom>> listsEpgData = null;

        public EpgDatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page from the lists currently held; SetData must have run first,
            // otherwise getCount is 0.
            return TVGuideTabFragmentViewPage.newInstance(
                    position,
                    titles.get(position),
                    mCurrentChannelData,
                    listsEpgData.get(position),
                    currentDate == position
            );
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return listsEpgData != null ? listsEpgData.size() : 0;
        }

        /**
         * Called by notifyDataSetChanged for each live page. A page whose position still exists is
         * updated in place and kept; others return POSITION_NONE and are removed. For example,
         * going from 5 pages to 3 removes the pages at positions 3 and 4.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            super.getItemPosition(object);
            if( object instanceof TVGuideTabFragmentViewPage ) {
                TVGuideTabFragmentViewPage fragment = (TVGuideTabFragmentViewPage)object;
                int position = fragment.getPosition();
                if( position < getCount() ) {
                    fragment.UpdateData(
                            titles.get(position),
                            mCurrentChannelData,
                            listsEpgData.get(position),
                            currentDate == position
                    );
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

        /**
         * Replaces all three values together, then notifies the pager, which re-checks each
         * existing page through getItemPosition.
         */
        public void SetData(List<String> titles, List<List<XmlDom>> listsEpgData, int currentDate) {
            this.listsEpgData = listsEpgData;
            this.titles = titles;
            this.currentDate = currentDate;
            notifyDataSetChanged();
        }
    }

    public static TVGuideTabFragment newInstance(){
        return new TVGuideTabFragment();
    }

}
