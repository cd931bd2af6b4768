/*
 * Fills the recommendation tab with a list built from a recommendation XML feed. The feed is
 * fetched with OkHttp on a worker thread and parsed into an XmlDom. It is then rendered on the UI
 * thread into an XmlListAdapter: a header, the qualifying entries, and a "no data" row when none
 * qualify. The host activity must implement OnFragmentInteractionListener, which gives the adapter
 * its listener and shows and hides the working bar. The list scroll position and the parsed feed
 * survive recreation through the saved state. onStart re-renders a held feed instead of fetching
 * again.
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
 * Use the {@link RecommendTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecommendTabFragment extends Fragment {

	private ListView  mListViewRecommend;

	private static final String LIST_VIEW_INDEX = "list_view_index";
	private static final String LIST_VIEW_TOP = "list_view_top";

	private int mListIndex = 0;
	private int mListTop = 0;

	public static final String TAG = "RecommendTab";

	/**
	 * This is the host activity, cast in onAttach and cleared in onDetach. Every working-bar call
	 * goes through it and does nothing while it is null.
	 */
	private OnFragmentInteractionListener mListener;
	private AQuery aq;
	private XmlListAdapter mRecommendListAdapter;
	/**
	 * The URL is kept so that refreshRecommendList(true) can invalidate the AQuery cache entry for
	 * the URL last built.
	 */
	private String requestUrlRec = "";
	/**
	 * Holds the parsed feed. It is assigned on the OkHttp worker thread before rendering is posted
	 * to the UI thread, and saved across recreation as XML text.
	 */
	private XmlDom mXmlContentRecommend = null;

	private List<XmlDom> mRecommendEntries = null;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment RecommendTabFragment.
	 */
	public static RecommendTabFragment newInstance() {
		RecommendTabFragment fragment = new RecommendTabFragment();
		return fragment;
	}
	
	public RecommendTabFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the listener makes attaching fail with a
			// ClassCastException that names the context.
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

	// Fragment Event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init Bundle argument
		if (savedInstanceState != null) {
			mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
			mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);

			String xml_content_recommend = savedInstanceState.getString("xml_content_recommend");
			try {
				// A parse failure is ignored and leaves the feed null, so the onStart refresh
				// fetches it again.
				mXmlContentRecommend = new XmlDom(xml_content_recommend);
			} catch (SAXException ignored) {}
		}
		aq = new AQuery(getActivity());
		// Each URL is the feed address plus a query stamp. It is rebuilt with a fresh stamp before
		// every network fetch.
		requestUrlRec = Globals.getRecommendXmlUrl() + Globals.getQueryStamp();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_tab_recommend, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListViewRecommend = (ListView) getView().findViewById(R.id.list_view_recommend);

	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start: with a held feed it only re-renders, otherwise it fetches.
		refreshRecommendList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the first visible row and that row's pixel offset from the top, so that
		// rendering can restore the exact scroll. An empty list gives offset 0.
		mListIndex = mListViewRecommend.getFirstVisiblePosition();
		mListTop = mListViewRecommend.getChildAt(0) == null ? 0 : mListViewRecommend.getChildAt(0).getTop();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LIST_VIEW_INDEX, mListIndex);
		outState.putInt(LIST_VIEW_TOP, mListTop);
		if (mXmlContentRecommend != null) {
			outState.putString("xml_content_recommend", mXmlContentRecommend.toString());
		} else {
			outState.putString("xml_content_recommend", "");
		}
	}

	// List item Tab Recommendation
	public void refreshRecommendList() {
		refreshRecommendList(false);
	}

	/**
	 * Passing true drops the held feed and the cache entry for the last URL, which forces a
	 * network fetch. Passing false reuses any held feed. Both paths show the working bar first,
	 * and rendering or a failed fetch hides it.
	 */
	public void refreshRecommendList(boolean recNeedRefresh) {
		showWorkingBar();
		if (recNeedRefresh) {
			aq.invalidate(requestUrlRec);
			mXmlContentRecommend = null;
		}

		if (mXmlContentRecommend == null) {
			requestUrlRec = Globals.getRecommendXmlUrl() + Globals.getQueryStamp();
			getRecommendItems(requestUrlRec);
		} else {
			doRenderRecommendItems();
		}
	}

	public void getRecommendItems(String requestUrl){

		OkHttpClient okHttpClient = new OkHttpClient();
		Request request = new Request.Builder().url(requestUrl).build();

		// OkHttp delivers both callbacks off the UI thread, so views are only touched through
		// runOnUiThread.
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				hideWorkingBar();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					ResponseBody responseBody = response.body();
					if (responseBody != null) {
						String content = responseBody.string();
						if (content != null) {
							try {
								mXmlContentRecommend = new XmlDom(content);
								// If the fragment is no longer attached to an activity, nothing is
								// rendered, but the parsed feed stays held for the next onStart.
								Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											doRenderRecommendItems();
										}
									});
								}
								// Returning here skips the hide below, because
								// doRenderRecommendItems hides the working bar after it has
								// rendered.
								return;
							} catch (SAXException ignored) {
							}
						}
					}
				}
				// This point is reached for HTTP errors, a null body and XML that does not parse.
				// The bar is hidden and the list already shown is left as it was.
				response.close();
				hideWorkingBar();
			}
		});
	}

	/**
	 * notify Recommend List items
	 */
	public void doRenderRecommendItems() {
		// Rendering is skipped once the host is gone or finishing, since the adapter and the
		// strings need a live activity.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// The adapter is created once and cleared on later renders, so the same instance and its
		// listener are reused.
		if (mRecommendListAdapter == null) {
			mRecommendListAdapter = new XmlListAdapter(getActivity(), mListener);
		} else {
			mRecommendListAdapter.clear();
		}

		// Add Recommendation
		if (mXmlContentRecommend != null) {
			mRecommendListAdapter.addHeader(getString(R.string.title_section_recommend));

			mRecommendEntries = mXmlContentRecommend.tags("recommend");

			for (XmlDom rec : mRecommendEntries) {
				// check latest episode
				XmlDom epi = rec.tag("latest_episode");
				// latest_episode is preferred, and upcoming_episode is used only when the entry
				// has no latest episode.
				if (epi == null) {
					// then, check upcoming episode
					epi = rec.tag("upcoming_episode");
				}

				// with episode info, add only started episodes that have content
				if (epi != null) {
					String episodeID = epi.text("episodeid");
					String strDateTime = epi.text("dtmstart");
					Date dtmStart = Utils.parseStdDateTime(strDateTime);
					Date dtmNow = new Date();

					// Both conditions must hold. An entry whose episode starts later than now, or
					// whose episode has no content, is dropped from the list.
					if (dtmStart.before(dtmNow) && Globals.isEpisodeHasContent(episodeID)) {
						mRecommendListAdapter.addItemRecommend(rec);
					}
					continue;
				}
				// add all items without episode info
				mRecommendListAdapter.addItemRecommend(rec);
			}

			// The header counts as one item. For example, three entries whose episodes all start
			// in the future add nothing, the count stays 1, and the "no data" row is appended.
			if (mRecommendListAdapter.getCount() == 1) {
				mRecommendListAdapter.addItemText(getString(R.string.title_no_data));
			}

		}

		mListViewRecommend.setAdapter(mRecommendListAdapter);
		// Posted so that the scroll restore runs after the list has taken the new adapter, and the
		// working bar is hidden at that same moment.
		mListViewRecommend.post(new Runnable() {
			@Override
			public void run() {
				hideWorkingBar();
				mListViewRecommend.setSelectionFromTop(mListIndex, mListTop);
			}
		});
	}

	// showWorkingBar
	private void showWorkingBar() {
		// Does nothing while detached, because onDetach clears the listener.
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
