/*
 * Shows a list of popular entries read from one XML feed over HTTP, keeping only episodes that
 * have started and have content. onStart triggers a refresh that either fetches and parses the
 * feed on an OkHttp worker thread, then renders on the UI thread, or renders straight from the
 * document already held. The hosting activity must implement OnFragmentInteractionListener, which
 * receives the working-bar calls. The scroll position and the raw XML text are saved across
 * recreation.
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
 * Use the {@link PopularTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PopularTabFragment extends Fragment {

    /**
     * Public tag constant for this fragment.
     */
    public static final String TAG = "PopularTab";

    private static final String LIST_VIEW_INDEX = "list_view_index";
    private static final String LIST_VIEW_TOP = "list_view_top";

    /**
     * First visible adapter position and its top offset in pixels, captured in onPause and
     * reapplied after rendering.
     */
    private int mListIndex = 0;
    private int mListTop = 0;

    private OnFragmentInteractionListener mListener;

    /**
     * Only used to invalidate the cached entry for requestUrlPopular on a forced refresh.
     */
    private AQuery aq;
    private XmlListAdapter mPopularListAdapter;
    private ListView mListViewPopular;

    /**
     * Replaced with the stamped URL on each fetch, so invalidate targets the last requested URL.
     */
    private String requestUrlPopular = "";
    /**
     * Null means the feed must be fetched; the non-null text is also what is saved in the instance
     * state.
     */
    private XmlDom mXmlContentPopular = null;

    // Data container
    private List<XmlDom> mPopularEntries = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PopularTabFragment.
     */
    public static PopularTabFragment newInstance() {
        return new PopularTabFragment();
    }

    public PopularTabFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener causes this rethrown ClassCastException
            // with a message naming the host.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late network callbacks skip listener calls through the null-checked
        // helpers.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
            mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);

            // A parse failure leaves the document null, which forces a fetch on the next refresh.
            try {
                mXmlContentPopular = new XmlDom(savedInstanceState.getString("xml_content_popular"));
            } catch (SAXException e) {
            }
        }

        aq = new AQuery(getActivity());
        requestUrlPopular = Globals.getPopularXmlUrl();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_popular, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required by onPause and doRenderPopularItems, which both use the list view.
        mListViewPopular = (ListView) getView().findViewById(R.id.list_view_popular);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the fragment becomes visible; held XML is re-rendered without a network
        // call.
        refreshPopularList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mListIndex = mListViewPopular.getFirstVisiblePosition();
        // With no rows, getChildAt(0) is null and the offset defaults to 0.
        mListTop = (mListViewPopular.getChildAt(0) == null) ? 0 : mListViewPopular.getChildAt(0).getTop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_VIEW_INDEX, mListIndex);
        outState.putInt(LIST_VIEW_TOP, mListTop);

        // A missing document is stored as an empty string so the key is always written.
        if (mXmlContentPopular != null) {
            outState.putString("xml_content_popular", mXmlContentPopular.toString());
        } else {
            outState.putString("xml_content_popular", "");
        }
    }

    public void refreshPopularList() {
        refreshPopularList(false);
    }

    public void refreshPopularList(boolean forceRefresh) {
        showWorkingBar();

        // Forcing drops the cached response and the parsed document, so the next branch always
        // fetches.
        if (forceRefresh) {
            aq.invalidate(requestUrlPopular);

            mXmlContentPopular = null;
        }

        if (mXmlContentPopular == null) {
            requestUrlPopular = Globals.getPopularXmlUrl() + Globals.getQueryStamp();
            getPopularItems(requestUrlPopular);
        } else {
            doRenderPopularItems();
        }
    }

    /**
     * Builds a new client per call and enqueues the request; the callbacks run off the UI thread.
     */
    public void getPopularItems(String urlSource) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlSource)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only hides the bar; no connection warning is raised from this callback.
                hideWorkingBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String bodyContent = responseBody.string();
                        if (bodyContent != null) {
                            try {
                                // On a successful parse, rendering is posted to the UI thread, and
                                // it is skipped if the fragment is detached.
                                mXmlContentPopular = new XmlDom(bodyContent);
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doRenderPopularItems();
                                        }
                                    });
                                }
                                // Skips the close and hide below; the render method hides the bar
                                // from its posted runnable.
                                return;
                            } catch (SAXException e) {
                            }
                        }
                    }
                }

                // Reached on a non-success status, a missing body or a parse failure.
                response.close();
                hideWorkingBar();
            }
        });
    }

    public void doRenderPopularItems() {

        // Prevents rendering into an activity that is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Reusing and clearing the adapter keeps repeated refreshes from stacking rows.
        if (mPopularListAdapter == null) {
            mPopularListAdapter = new XmlListAdapter(getActivity(), mListener);
        } else {
            mPopularListAdapter.clear();
        }

        if (mXmlContentPopular != null) {
            String nodeWrap = "popular";
            String nodeEpisode = "latest_episode";
            String nodeEpisodeKey = "episodeid";
            String nodeStartTime = "dtmstart";
            String nodeUpcoming = "upcoming_episode";

            mPopularListAdapter.addHeader(getString(R.string.title_section_popular));
            mPopularEntries = mXmlContentPopular.tags(nodeWrap);

            for (XmlDom xdm : mPopularEntries) {
                // Prefers latest_episode and falls back to upcoming_episode.
                XmlDom xdmEpisode = xdm.tag(nodeEpisode);
                if (xdmEpisode == null) {
                    xdmEpisode = xdm.tag(nodeUpcoming);
                }

                if (xdmEpisode != null) {
                    // IMPORTANT: Filtering on condition
                    String episodeID = xdmEpisode.text(nodeEpisodeKey);
                    Date dtmStart = Utils.parseStdDateTime(xdmEpisode.text(nodeStartTime));
                    Date dtmNow = new Date();

                    // Skips episodes that start after now or have no content; a start time equal
                    // to now is kept because after() is false.
                    if ((dtmStart.after(dtmNow)) || (!Globals.isEpisodeHasContent(episodeID))) {
                        continue;
                    }
                }

                // Entries that have neither episode tag are not listed.
                if (xdmEpisode == null) {
                    continue;
                }

                mPopularListAdapter.addItemPopular(xdm);
            }

            // Only the header is present: nothing to show
            if (mPopularListAdapter.getCount() == 1) {
                mPopularListAdapter.addItemText(getString(R.string.title_no_data));
            }
        }

        // The restore is posted so it applies after the list lays out the new adapter's rows.
        mListViewPopular.setAdapter(mPopularListAdapter);
        mListViewPopular.post(new Runnable() {
            @Override
            public void run() {
                hideWorkingBar();
                mListViewPopular.setSelectionFromTop(mListIndex, mListTop);
            }
        });
    }

    /**
     * Null checks cover callbacks that arrive after onDetach has cleared the listener.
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
