/*
 * Loads an XML feed from Globals.getVodXmlUrl() with OkHttp, parses it into an XmlDom and lists
 * its "vod" entries in a ListView through XmlListAdapter. onStart calls refreshVodList, which
 * fetches only when no parsed feed is held; the network callback stores the parsed feed and
 * renders it on the UI thread. The feed text and the list's scroll position go into the instance
 * state and are restored in onCreate, so a recreated fragment renders without refetching and
 * returns to the same row. The host activity must implement OnFragmentInteractionListener, which
 * drives the working bar and is also handed to the adapter.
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

import net.evvotec.app.dopa.adapter.XmlListAdapter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

public class VodTabFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach; the working-bar helpers check it for null because
	 * network callbacks can arrive after detach.
	 */
	private OnFragmentInteractionListener mListener;

	private String LIST_VIEW_INDEX = "list_view_index";
	private String LIST_VIEW_TOP = "list_view_top";
	/**
	 * First visible row and its top offset in pixels. They are captured in onPause, saved and
	 * restored with the instance state, and reapplied after each render.
	 */
	private int mListIndex = 0;
	private int mListTop = 0;

	private static final String EXTRA_XML_CONTENT_VOD = "xml_content_vod";

	private AQuery aq;
	private ListView mListViewVod;
	private XmlListAdapter mVodListAdapter;

	private String requestUrlVod = "";

	/**
	 * Parsed feed; null means a fetch is needed, and refreshVodList(true) clears it to force one.
	 */
	private XmlDom mXmlContentVod = null;
	private List<XmlDom> mVodEntries = null;

	/**
	 * Factory method to create a new instance of this fragment.
	 */
	public static VodTabFragment newInstance() {
		VodTabFragment fragment = new VodTabFragment();
		return fragment;
	}

	public VodTabFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast is rethrown with a clearer message when the host does not implement the
		// listener.
		try {
			mListener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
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
			mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
			mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);

			// A parse failure is ignored here, leaving mXmlContentVod null so that onStart fetches
			// the feed again.
			try {
				mXmlContentVod = new XmlDom(savedInstanceState.getString(EXTRA_XML_CONTENT_VOD));
			} catch (SAXException e) {
			}
		}

		aq = new AQuery(getActivity());

		requestUrlVod = Globals.getVodXmlUrl();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_vod, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListViewVod = (ListView) getView().findViewById(R.id.list_view_vod);
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshVodList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		mListIndex = mListViewVod.getFirstVisiblePosition();
		// getTop of the first child is negative when that row is partly scrolled off the top; with
		// no children the offset is 0.
		mListTop = (mListViewVod.getChildAt(0) == null) ? 0 : (mListViewVod.getChildAt(0).getTop());
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt(LIST_VIEW_INDEX, mListIndex);
		savedInstanceState.putInt(LIST_VIEW_TOP, mListTop);

		if (mXmlContentVod != null) {
			savedInstanceState.putString(EXTRA_XML_CONTENT_VOD, mXmlContentVod.toString());
		} else {
			savedInstanceState.putString(EXTRA_XML_CONTENT_VOD, "");
		}
	}

	public void refreshVodList() {
		refreshVodList(false);
	}

	/**
	 * With updateList true, AQuery's cache entry for the last request URL is invalidated and the
	 * parsed feed is dropped, so the branch below fetches anew. Each fetch appends
	 * Globals.getQueryStamp() to the base URL and keeps the result in requestUrlVod, which is the
	 * URL a later invalidate uses.
	 */
	public void refreshVodList(boolean updateList) {
		showWorkingBar();

		if (updateList) {
			aq.invalidate(requestUrlVod);
			mXmlContentVod = null;
		}

		if (mXmlContentVod == null) {
			requestUrlVod = Globals.getVodXmlUrl() + Globals.getQueryStamp();
			getVodItems(requestUrlVod);
		} else {
			doRenderVodItems();
		}
	}

	public void getVodItems(final String ajaxRequest) {
		final OkHttpClient client = new OkHttpClient();
		final Request request = new Request.Builder().url(ajaxRequest).build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A failed connection only hides the working bar; no message is shown and the list
				// keeps what it showed before.
				hideWorkingBar();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// OkHttp runs this callback off the main thread, so rendering is posted with
				// runOnUiThread. If the fragment has no activity by then, the feed is still stored
				// but not drawn.
				if (response.isSuccessful()) {
					final ResponseBody body = response.body();
					if (body != null) {
						final String bodyString = body.string();
						if (bodyString != null) {
							try {
								mXmlContentVod = new XmlDom(bodyString);
								Activity act = getActivity();
								if (act != null) {
									act.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											doRenderVodItems();
										}
									});
								}

								// On success the working bar is left visible, because
								// doRenderVodItems hides it. An HTTP error, an empty body or a
								// parse failure falls through, closes the response and hides the
								// bar.
								return;
							} catch (SAXException e) {
							}
						}
					}
				}

				response.close();
				hideWorkingBar();
			}
		});
	}

	public void doRenderVodItems() {
		// Rendering is skipped once the fragment has no live activity, for example when the
		// response arrives after the user has left.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// One adapter is reused across renders and cleared first, so repeated refreshes do not
		// append duplicate rows.
		if (mVodListAdapter == null) {
			mVodListAdapter = new XmlListAdapter(getActivity(), mListener);
		} else {
			mVodListAdapter.clear();
		}

		if (mXmlContentVod != null) {
			mVodListAdapter.addHeader(getString(R.string.title_section_vod));

			mVodEntries = mXmlContentVod.tags("vod");
			for (XmlDom entry : mVodEntries) {
				String vodFilename = entry.text("filename");
				// A filename without an "http" prefix is joined to Globals.getServerFbbVod(), so
				// "a.mp4" becomes that base followed by "a.mp4". The full name only decides
				// whether Globals.isVodNoContent skips the entry; addItemVod still receives the
				// unchanged entry.
				vodFilename = vodFilename.startsWith("http") ? vodFilename : Globals.getServerFbbVod() + vodFilename;
				if (Globals.isVodNoContent(vodFilename)) {
					continue;
				}

				mVodListAdapter.addItemVod(entry);
			}

			// Only the header was added
			if (mVodListAdapter.getCount() == 1) {
				mVodListAdapter.addItemText(getString(R.string.title_no_data));
			}
		}

		mListViewVod.setAdapter(mVodListAdapter);
		// The selection is restored in a post so that it runs after the list has laid out the new
		// adapter, and the working bar is hidden there as well.
		mListViewVod.post(new Runnable() {
			@Override
			public void run() {
				hideWorkingBar();

				mListViewVod.setSelectionFromTop(mListIndex, mListTop);
			}
		});
	}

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
