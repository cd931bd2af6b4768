/*
 * Shows the news feed as a looping, auto-advancing pager. In onActivityCreated, refreshFeedList
 * renders the cached XML or fetches it; the reply reaches cbRenderFeedItems by name.
 * doRenderFeedItems appends a "HELP" page and attaches an infinite-loop adapter and a circle
 * indicator. The indicator's page listener turns the edge pages into a jump to the opposite real
 * page. A Timer advances the pager every 5 seconds on the UI thread. It starts in onResume while
 * the fragment is visible and stops in onPause and onStop.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.evvotec.app.dopa.adapter.BaseXmlFragmentPagerAdapter;
import net.evvotec.app.dopa.adapter.FeedFragmentPagerAdapter;
import net.evvotec.lib.CircularCirclePageIndicator;
import net.evvotec.lib.TCAccount;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FeedSlideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedSlideFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    protected ViewPager                 mFeedPager;
    protected BaseXmlFragmentPagerAdapter	mFeedAdapter;
    protected CircularCirclePageIndicator mFeedIndicator;
    /**
     * Starts at 1 because, in infinite mode, pages 0 and count-1 are edge pages that
     * onPageSelected redirects.
     */
    protected int						mFeedSlidePosition = 1;
    protected XmlDom					mXmlContentFeedPager = null;
    protected AQuery					aq;

    /**
     * The timer and its task are created and cleared together; a non-null timer means rotation is
     * running.
     */
    protected Timer feedTimer = null;
    protected FeedRotateTask feedRotateTask = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FeedSlideFragment.
     */
    public static FeedSlideFragment newInstance() {
        FeedSlideFragment fragment = new FeedSlideFragment();

        return fragment;
    }

    public FeedSlideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                // An unparsable saved string leaves the field null so a new request is made; the
                // position defaults to 1.
                mXmlContentFeedPager = new XmlDom(savedInstanceState.getString("xml_content_feed"));
            } catch (SAXException e) {}

            mFeedSlidePosition = savedInstanceState.getInt("feed_slide_position", 1);
        }
        aq = new AQuery(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_slide_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a cached response this only re-renders; otherwise it starts a request.
        refreshFeedList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation starts only when the fragment is visible.
        if (isVisible()) {
            startFeedTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping in both onPause and onStop is harmless, because stopFeedTimer does nothing when
        // already stopped.
        stopFeedTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopFeedTimer();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mXmlContentFeedPager != null) {
            outState.putString("xml_content_feed", mXmlContentFeedPager.toString());
        }
        else {
            outState.putString("xml_content_feed", "");
        }
    }

    public void refreshFeedList() {
        if (mXmlContentFeedPager != null) {
            doRenderFeedItems(mXmlContentFeedPager);
        }
        else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appId", "YOUR_APP_ID");
            params.put("userId", TCAccount.getMemberID());
            // AQuery finds the callback by this name through reflection, so it must match
            // cbRenderFeedItems and its signature.
            aq.ajax("http://media.example/api/feed/getnewsfeed", params, XmlDom.class, this, "cbRenderFeedItems");
        }
    }

    public void cbRenderFeedItems(String url, XmlDom xml, AjaxStatus status) {
        // On a null body or a network error the pager is left as it was and the host is warned.
        if (xml != null && status.getCode() != AjaxStatus.NETWORK_ERROR) {
            mXmlContentFeedPager = xml;
            doRenderFeedItems(mXmlContentFeedPager);
        }
        else {
            warningConnectionFailed();
        }
    }

    public void doRenderFeedItems(XmlDom xml) {
        if (getView() == null)
            return;

        List<XmlDom> list = xml.tags("Feed");
        try {
            // The HELP element becomes the last page; if it fails to parse, the trace is printed
            // and the feed is shown without it.
            list.add(new XmlDom("<Feed>HELP</Feed>"));
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // A fresh adapter is built for each render, on the child fragment manager because the
        // pages are nested fragments.
        mFeedAdapter = new FeedFragmentPagerAdapter(getChildFragmentManager(), list);
        mFeedAdapter.setInfiniteLoop(true);
        mFeedPager = (ViewPager)    getView().findViewById(R.id.pager_feed_slide);
        mFeedPager.setAdapter(mFeedAdapter);
        // Restores the saved or default slide position on the new adapter.
        mFeedPager.setCurrentItem(mFeedSlidePosition);

        mFeedIndicator = (CircularCirclePageIndicator) getView().findViewById(R.id.indicator_feed_slide);
        mFeedIndicator.setViewPager(mFeedPager);
        mFeedIndicator.setOnPageChangeListener(new ViewPagerListener());
    }

    private class ViewPagerListener extends ViewPager.SimpleOnPageChangeListener {
        public ViewPagerListener() {}

        @Override
        public void onPageSelected(int position) {
            // For example, with count 5 (pages 0 to 4), selecting 4 jumps to 1 and selecting 0
            // jumps to 3, both without animation.
            if (mFeedAdapter.bInfinite) {
                if (position >= mFeedAdapter.getCount() - 1) {
                    position = 1;
                } else if (position <= 0) {
                    position = mFeedAdapter.getCount() - 2;
                }
                mFeedSlidePosition = position;
                mFeedPager.setCurrentItem(position, false);
            }
            else {
                mFeedSlidePosition = position;
            }
        }
    }

    public void startFeedTimer() {
        // An existing timer returns early, so repeated onResume calls never stack timers.
        if (feedTimer != null) {
            return;
        }

        feedTimer = new Timer();
        feedRotateTask = new FeedRotateTask(getActivity());
        // First runs after 5 seconds and then every 5 seconds, on the Timer's background thread.
        feedTimer.schedule(feedRotateTask, 5000, 5000);
    }

    public void stopFeedTimer() {
        if (feedTimer != null) {
            // cancel stops future runs, and purge drops cancelled tasks from the timer's queue.
            feedTimer.cancel();
            feedTimer.purge();
            feedTimer = null;
        }

        if (feedRotateTask != null) {
            feedRotateTask.cancel();
            feedRotateTask = null;
        }
    }

    private class FeedRotateTask extends TimerTask {
        public FeedRotateTask(Activity activity) {
        }

        @Override
        public void run() {
            if (mFeedPager == null || mFeedAdapter == null) {
                return;
            }
            // Steps one page ahead and wraps to 0 past the end; e.g. with count 5 and current 3 it
            // moves to 4, which onPageSelected turns into 1.
            int pos = mFeedPager.getCurrentItem() + 1;
            final int cnt = mFeedAdapter.getCount();

            if (pos >= cnt) {
                pos = 0;
            }

            // With one page or none there is nothing to rotate.
            if (cnt <= 1) {
                return;
            }

            final int finalPos = pos;
            if (getActivity() != null) {
                // ViewPager must be changed on the UI thread, so the move is posted there from the
                // timer thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFeedPager.setCurrentItem(finalPos, true);
                    }
                });
            }
        }
    }

    public void warningConnectionFailed() {
        // Does nothing while detached.
        if (mListener != null) {
            mListener.onWarningConnectionFailed();
        }
    }

}
