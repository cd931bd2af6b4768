/*
 * Shows one list with a popular section followed by a recommended section, each read from an XML
 * feed over HTTP and filtered down to episodes that have already started and have content. A
 * refresh fetches popular first; that callback then fetches recommended, and the recommended
 * callback renders both on the UI thread. When both parsed documents are already held, for example
 * restored from saved state, the list is rendered without any network call. The hosting activity
 * must implement OnFragmentInteractionListener, which receives the show/hide calls for the working
 * bar and connection-failure warnings. The scroll position and the raw XML text are saved so a
 * recreated fragment can restore both.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.adapter.XmlListAdapter;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PopRecTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PopRecTabFragment extends Fragment {

    /**
     * Bundle keys for the scroll position captured in onPause and reapplied after each render.
     */
    private static final String LIST_VIEW_INDEX = "list_view_index";
    private static final String LIST_VIEW_TOP = "list_view_top";

    /**
     * Adapter position of the first visible row and the pixel offset of that row's top, passed to
     * setSelectionFromTop once rendering finishes.
     */
    private int mListIndex = 0;
    private int mListTop = 0;

    private OnFragmentInteractionListener mListener;
    private XmlListAdapter mPopRecListAdapter;
    private ListView mListViewPopRec;

    /**
     * Used only to invalidate cached entries for the request URLs on a forced refresh; the fetches
     * themselves go through OkHttp.
     */
    private AQuery aq;
    /**
     * Start as the plain feed URLs and are replaced with the stamped URL each time a feed is
     * requested, so invalidate receives the last requested URL.
     */
    private String requestUrlPop = "";
    private String requestUrlRec = "";
    /**
     * Parsed feeds; null means the feed still has to be fetched, and the non-null text is what
     * onSaveInstanceState stores.
     */
    private XmlDom mXmlContentPopular = null;
    private XmlDom mXmlContentRecommend = null;

    // Data container
    private List<XmlDom> mPopularEntries = null;
    /**
     * Entry lists taken from the parsed feeds, rebuilt on every render.
     */
    private List<XmlDom> mRecommendEntries = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PopRecTabFragment.
     */
    public static PopRecTabFragment newInstance() {
        // Takes no arguments because all content comes from the network or from saved state.
        return new PopRecTabFragment();
    }

    public PopRecTabFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener; otherwise the cast fails and is rethrown with
            // a message naming the host.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that network callbacks arriving after detach skip the listener through the
        // null checks in the helper methods.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
            mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);

            // A parse failure leaves the affected field null, so that feed is fetched again on the
            // next refresh.
            try {
                mXmlContentPopular = new XmlDom(savedInstanceState.getString("xml_content_popular"));
                mXmlContentRecommend = new XmlDom(savedInstanceState.getString("xml_content_recommend"));
            } catch (SAXException e) {
            }
        }

        // onCreate runs after onAttach, so getActivity is set here.
        aq = new AQuery(getActivity());
        requestUrlPop = Globals.getPopularXmlUrl();
        requestUrlRec = Globals.getRecommendXmlUrl();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_popular_recommend, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up once the view exists; onPause and the render method both rely on this field.
        mListViewPopRec = (ListView) getView().findViewById(R.id.list_view_poprec);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible; without forcing, it re-renders
        // from the held XML instead of refetching.
        refreshPopRecList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mListIndex = mListViewPopRec.getFirstVisiblePosition();
        // getChildAt(0) is null while the list has no rows, so the offset falls back to 0.
        mListTop = (mListViewPopRec.getChildAt(0) == null) ? 0 : mListViewPopRec.getChildAt(0).getTop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_VIEW_INDEX, mListIndex);
        outState.putInt(LIST_VIEW_TOP, mListTop);

        // A missing document is saved as an empty string so the key is always present.
        if (mXmlContentPopular != null) {
            outState.putString("xml_content_popular", mXmlContentPopular.toString());
        } else {
            outState.putString("xml_content_popular", "");
        }

        if (mXmlContentRecommend != null) {
            outState.putString("xml_content_recommend", mXmlContentRecommend.toString());
        } else {
            outState.putString("xml_content_recommend", "");
        }
    }

    public void refreshPopRecList() {
        refreshPopRecList(false);
    }

    /**
     * A forced refresh drops both cached responses and both parsed documents, so the branch below
     * starts the full popular-then-recommended chain.
     */
    public void refreshPopRecList(boolean forceRefresh) {
        showWorkingBar();

        if (forceRefresh) {
            aq.invalidate(requestUrlPop);
            aq.invalidate(requestUrlRec);

            mXmlContentPopular = null;
            mXmlContentRecommend = null;
        }

        // If popular is missing, only popular is requested because its callback requests
        // recommended; if only recommended is missing, just that feed is fetched.
        if (mXmlContentPopular == null) {
            requestUrlPop = Globals.getPopularXmlUrl() + Globals.getQueryStamp();
            getPopularItems(requestUrlPop);
        } else if (mXmlContentRecommend == null) {
            requestUrlRec = Globals.getRecommendXmlUrl() + Globals.getQueryStamp();
            getRecommendItems(requestUrlRec);
        } else {
            doRenderPopularRecommendItems();
        }
    }

    /**
     * A new OkHttpClient is built per call and the request is enqueued, so the callbacks below run
     * on an OkHttp worker thread rather than the UI thread.
     */
    public void getPopularItems(String urlSource) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlSource)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
                warningConnectionFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // string() reads the whole body into memory before it is parsed.
                        String bodyContent = responseBody.string();
                        if (bodyContent != null) {
                            try {
                                // Only a successful parse continues the chain; a non-success
                                // status, a missing body or a SAXException ends here, and
                                // recommended is not requested.
                                mXmlContentPopular = new XmlDom(bodyContent);
                                requestUrlRec = Globals.getRecommendXmlUrl() + Globals.getQueryStamp();
                                getRecommendItems(requestUrlRec);
                            } catch (SAXException e) {
                            }
                        }
                    }
                }

                // This also runs on the success path, right after the recommended request has been
                // enqueued.
                hideWorkingBar();
            }
        });
    }

    /**
     * Same request pattern as the popular fetch, but on success it hands rendering to the UI
     * thread, since the render method touches views.
     */
    public void getRecommendItems(String urlSource) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlSource)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
                warningConnectionFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String bodyContent = responseBody.string();
                        if (bodyContent != null) {
                            try {
                                mXmlContentRecommend = new XmlDom(bodyContent);
                                // getActivity is null once the fragment is detached, and in that
                                // case the render is skipped.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doRenderPopularRecommendItems();
                                        }
                                    });
                                }
                                // Returning skips the hideWorkingBar call below; the render method
                                // hides the bar from its posted runnable.
                                return;
                            } catch (SAXException e) {
                            }
                        }
                    }
                }

                hideWorkingBar();
            }
        });
    }

    public void doRenderPopularRecommendItems() {

        // Guards against rendering into an activity that is gone or closing.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // The adapter is created once and cleared on later renders, so repeated refreshes never
        // duplicate rows.
        if (mPopRecListAdapter == null) {
            mPopRecListAdapter = new XmlListAdapter(getActivity(), mListener);
        } else {
            mPopRecListAdapter.clear();
        }

        if (mXmlContentPopular != null) {
            mPopRecListAdapter.addHeader(getString(R.string.title_section_popular));
            mPopularEntries = mXmlContentPopular.tags("popular");

            int countPopular = 0;
            for (XmlDom xdm : mPopularEntries) {
                // An entry's episode comes from latest_episode, or from upcoming_episode when the
                // first is absent.
                XmlDom xdmEpisode = xdm.tag("latest_episode");
                if (xdmEpisode == null) {
                    xdmEpisode = xdm.tag("upcoming_episode");
                }

                if (xdmEpisode != null) {
                    // IMPORTANT: Filtering on condition
                    String episodeID = xdmEpisode.text("episodeid");
                    Date dtmStart = Utils.parseStdDateTime(xdmEpisode.text("dtmstart"));
                    Date dtmNow = new Date();

                    // An episode is dropped if it starts after now or has no content; for example,
                    // a dtmstart one hour ahead makes after(now) true, so the entry is skipped.
                    if (dtmStart.after(dtmNow) || !Globals.isEpisodeHasContent(episodeID))
                        continue;
                }

                // Popular entries with neither episode tag are dropped.
                if (xdmEpisode == null)
                    continue;

                mPopRecListAdapter.addItemPopular(xdm);
                countPopular++;
            }

            // A "no data" row is added under the header when every popular entry was filtered out.
            if (countPopular == 0) {
                mPopRecListAdapter.addItemText(getString(R.string.title_no_data));
            }
        }

        if (mXmlContentRecommend != null) {
            mPopRecListAdapter.addHeader(getString(R.string.title_section_recommend));
            mRecommendEntries = mXmlContentRecommend.tags("recommend");

            int countRecommended = 0;
            for (XmlDom xdm : mRecommendEntries) {
                XmlDom xdmEpisode = xdm.tag("latest_episode");
                if (xdmEpisode == null) {
                    xdmEpisode = xdm.tag("upcoming_episode");
                }

                if (xdmEpisode != null) {
                    // IMPORTANT: Filtering on condition
                    String episodeID = xdmEpisode.text("episodeid");
                    Date dtmStart = Utils.parseStdDateTime(xdmEpisode.text("dtmstart"));
                    Date dtmNow = new Date();

                    // !before(now) also drops an episode whose start equals now, whereas the
                    // popular filter keeps it: with start == now, after() is false for popular and
                    // before() is false here.
                    if ((!dtmStart.before(dtmNow)) || (!Globals.isEpisodeHasContent(episodeID)))
                        continue;
                }

                // Unlike the popular section, an entry with neither episode tag passes straight
                // through and is added.
                mPopRecListAdapter.addItemRecommend(xdm);
                countRecommended++;
            }

            if (countRecommended == 0) {
                mPopRecListAdapter.addItemText(getString(R.string.title_no_data));
            }
        }

        // The scroll restore is posted so that it runs after the list has laid out the rows of the
        // newly set adapter.
        mListViewPopRec.setAdapter(mPopRecListAdapter);
        mListViewPopRec.post(new Runnable() {
            @Override
            public void run() {
                hideWorkingBar();
                mListViewPopRec.setSelectionFromTop(mListIndex, mListTop);
            }
        });
    }

    /**
     * These helpers check for null because they can be called from network callbacks after
     * onDetach has cleared the listener.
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

    private void warningConnectionFailed() {
        if (mListener != null) {
            mListener.onWarningConnectionFailed();
        }
    }
}
