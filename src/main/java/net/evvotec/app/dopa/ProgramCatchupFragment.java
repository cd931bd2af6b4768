/*
 * Shows a list of catch-up episodes for one channel and program, built from the "episode" elements
 * of an XML document fetched over HTTP. The ids arrive through the arguments from newInstance, or
 * through saved state, and onStart either renders XML kept from before or fetches it from the URL
 * given by Globals. OkHttp parses the response on a background thread into mXmlContent, then posts
 * doRenderCatchupEpisodes to the UI thread, which builds a CatchupListAdapter and restores the
 * scroll position captured in onPause. A working bar on the host is shown while loading and hidden
 * on every outcome, but only when the host is a ProgramInfoActivity.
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
import java.util.List;

import net.evvotec.app.dopa.adapter.CatchupListAdapter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

public class ProgramCatchupFragment extends Fragment
{
    /**
     * Keys for the scroll position in saved state; the ids use literal keys shared by newInstance,
     * onCreate and onSaveInstanceState.
     */
    private String LIST_VIEW_INDEX = "list_view_index";
    private String LIST_VIEW_TOP = "list_view_top";

    private ListView mListView;
    private CatchupListAdapter mAdapter;
    /**
     * Scroll position as first visible row and that row's pixel offset, captured in onPause and
     * reapplied after each render.
     */
    private int mListIndex = 0;
    private int mListTop = 0;
    private int mChannelID = 0;
    private int mProgramID = 0;
    private String mChannelRefID = "";
    /**
     * Parsed episode XML, written on the OkHttp thread and read on the UI thread; when non-null,
     * onStart renders it without a network call.
     */
    private XmlDom mXmlContent = null;
    private AQuery aq;

    /**
     * Writes the ids under the same keys that onCreate reads from the arguments.
     */
    public static ProgramCatchupFragment newInstance(int channelID, int programID, String channelRefID) {
        ProgramCatchupFragment fragment = new ProgramCatchupFragment();
        Bundle args = new Bundle();
        args.putInt("channel_id", channelID);
        args.putInt("program_id", programID);
        args.putString("channel_ref_id", channelRefID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so ids changed later through
        // setInstance survive recreation.
        if (savedInstanceState != null) {
            mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
            mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);

            mChannelID = savedInstanceState.getInt("channel_id", 0);
            mProgramID = savedInstanceState.getInt("program_id", 0);
            mChannelRefID = savedInstanceState.getString("channel_ref_id", "");
            try {
                // A parse failure leaves mXmlContent null, so onStart fetches again.
                mXmlContent = new XmlDom(savedInstanceState.getString("xml_content"));
            } catch (SAXException e) {
                // ignored
            }
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mChannelID = args.getInt("channel_id", 0);
                mProgramID = args.getInt("program_id", 0);
                mChannelRefID = args.getString("channel_ref_id", "");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_catchup, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here, before onStart, so a render from onStart finds the list.
        mListView = (ListView) getView().findViewById(R.id.list_view_catchup);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both branches end in doRenderCatchupEpisodes or a failure path, and each of those hides
        // this bar again.
        showProgressBarIndeterminate();
        // Rebuilt on every start so the delayed runnable in doRenderCatchupEpisodes works on the
        // current activity's views.
        aq = new AQuery(getActivity());

        if (mXmlContent != null) {
            doRenderCatchupEpisodes(mXmlContent);
        } else {
            String uri = Globals.getChannelEpgInfoXmlUrl(mChannelRefID);
            renderCatchupEpisodes(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // For example, if row 12 is first and scrolled 30 px off the top, getTop gives -30, and
        // setSelectionFromTop(12, -30) later restores exactly that view.
        mListIndex = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        mListTop = (v == null) ? 0 : mListView.getChildAt(0).getTop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_VIEW_INDEX, mListIndex);
        outState.putInt(LIST_VIEW_TOP, mListTop);

        outState.putInt("channel_id", mChannelID);
        outState.putInt("program_id", mProgramID);
        outState.putString("channel_ref_id", mChannelRefID);
        if (mXmlContent != null) {
            // Stores the text form so onCreate can parse it back instead of refetching.
            outState.putString("xml_content", mXmlContent.toString());
        } else {
            outState.putString("xml_content", "");
        }
    }

    public void renderCatchupEpisodes(String uri) {
        // Each call builds its own client; the request runs asynchronously and both callbacks run
        // off the UI thread.
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(uri).build();
        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressBarOnUiThread();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String string = body.string();
                        if (string != null) {
                            try {
                                mXmlContent = new XmlDom(string);
                                // A null activity means the fragment is detached; the parsed XML
                                // is still kept, so the next onStart renders it without a fetch.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the field when the runnable runs, so it
                                            // renders whatever XML was stored last.
                                            doRenderCatchupEpisodes(mXmlContent);
                                        }
                                    });
                                }
                                return;
                            } catch (SAXException e) {
                                ;
                            }
                        }
                    }
                }
                // An error status, an empty body or unparsable XML only hides the working bar.
                response.close();
                hideProgressBarOnUiThread();
            }
        });
    }

    /** For the OkHttp callbacks, which run on a background thread. */
    private void hideProgressBarOnUiThread() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressBarIndeterminate();
                }
            });
        }
    }

    public void doRenderCatchupEpisodes(XmlDom xml) {

        // Hidden first, so the bar also disappears when the XML has no episode list.
        hideProgressBarIndeterminate();

        List<XmlDom> tags = xml.tags("episode");
        if (tags == null) return;

        // The adapter also receives the ids, as they stand at render time.
        mAdapter = new CatchupListAdapter(getActivity(), tags, mChannelRefID, mChannelID, mProgramID);

        if (mListView != null) {
            mListView.setAdapter(mAdapter);
            // Posted so the scroll is applied after the list has taken the new adapter.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelectionFromTop(mListIndex, mListTop);
                }
            });

            // After a delay, show the "not recorded" image when there are no episodes
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked five seconds later against the current fields, so if setInstance
                    // cleared mXmlContent in the meantime, the image stays hidden.
                    if (mAdapter.isEmpty() && mXmlContent != null) {
                        aq.id(R.id.image_catchup_not_recorded).visible();
                    } else {
                        aq.id(R.id.image_catchup_not_recorded).invisible();
                    }
                }
            }, 5000);
        }
    }

    /**
     * This switches to another channel or program without recreating the fragment. It always
     * fetches again, and drops the old mXmlContent, so a failed fetch or a recreation before the
     * callback fetches for the new ids instead of rendering the old channel's episodes with them.
     */
    public void setInstance(int channelID, int programID, String channelRefID) {
        mChannelID = channelID;
        mProgramID = programID;
        mChannelRefID = channelRefID;
        mXmlContent = null;

        showProgressBarIndeterminate();

        String uri = Globals.getChannelEpgInfoXmlUrl(mChannelRefID);
        // The AQuery is rebuilt here as in onStart, because this path renders without going
        // through onStart.
        aq = new AQuery(getActivity());
        renderCatchupEpisodes(uri);
    }

    public void setSelectedUUID(String selectedUUID) {
        // Before the first render there is no adapter, and the selection is dropped.
        if (mAdapter == null) {
            return;
        }

        mAdapter.setSelectedUUID(selectedUUID);
    }

    public String getSelectedUUID() {
        if (mAdapter == null) {
            // "0" is the value callers get while no adapter exists.
            return "0";
        }

        return mAdapter.getSelectedUUID();
    }

    public void updateCatchupWatchingBar() {
        // Does nothing until a render has set both the list and the adapter.
        if (mListView == null || mAdapter == null) return;

        // Walks only the rows currently laid out as children of the list.
        int size = mListView.getChildCount();
        for (int i = 0; i < size; i++) {
            final Activity activity = getActivity();
            final View watching = mListView.getChildAt(i).findViewById(R.id.watching);
            if (watching != null && activity != null) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each row's watching bar is tagged with a String that is compared
                            // with the adapter's selection; only the matching row shows the bar
                            // and every other row gets GONE.
                            String id = (String) watching.getTag();
                            watching.setVisibility(id.equals(mAdapter.getSelectedUUID()) ? View.VISIBLE : View.GONE);
                        }
                    });
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
        }
    }

    private void showProgressBarIndeterminate() {
        // Any other host type gets no working bar, and the call does nothing.
        if (getActivity() instanceof ProgramInfoActivity) {
            ((ProgramInfoActivity) getActivity()).showWorkingBarIndeterminate();
        }
    }

    private void hideProgressBarIndeterminate() {
        if (getActivity() instanceof ProgramInfoActivity) {
            ((ProgramInfoActivity) getActivity()).hideWorkingBarIndeterminate();
        }
    }
}
