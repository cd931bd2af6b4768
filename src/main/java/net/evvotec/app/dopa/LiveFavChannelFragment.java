/*
 * Shows only the channels from the channel-info XML feed for which FavUtils.isFavorite returns
 * true. The feed is fetched with OkHttp or reused from the cached XmlDom. doRenderLiveItems
 * filters it and installs a new LiveListAdapter on the UI thread at the scroll position saved in
 * onPause. Progress and warnings go through the host's OnFragmentInteractionListener, which
 * onAttach requires. The timer code mirrors the all-channels list, but a constant keeps the
 * lifecycle hooks from starting it.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.evvotec.app.dopa.adapter.LiveListAdapter;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.ThumbRefreshTask;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

public class LiveFavChannelFragment extends Fragment {
	public static LiveFavChannelFragment newInstance() {
		LiveFavChannelFragment fragment = new LiveFavChannelFragment();
		return fragment;
	}

	/**
	 * Constant false, so onResume, onPause, onStop and doRenderLiveItems skip every timer call.
	 */
	private static final boolean ENABLE_REFRESH_LIVE_SCREENSHOT = false;
	private ListView mListViewLive;
	private int mListIndex = 0;
	private int mListTop = 0;
	private AQuery aqLive;
	/**
	 * Cached feed; a non-null value lets refreshLiveList(false) re-filter it with no network
	 * request, so favorites changed since the fetch show on the next refresh.
	 */
	private XmlDom mXmlContentLive = null;
	private OnFragmentInteractionListener mListener;
	private static final String LIST_VIEW_INDEX = "list_view_index";
	private static final String LIST_VIEW_TOP = "list_view_top";
	private static final String XML_CONTENT_LIVE = "xml_content_live";
	private String requestUrl = "";

	private LiveListAdapter mLiveAdapter;

	public LiveFavChannelFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that doesn't implement the listener fails here with a message naming the
			// context.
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
			try {
				mXmlContentLive = new XmlDom(savedInstanceState.getString(XML_CONTENT_LIVE));
			} catch (SAXException e) {
				/* ignored */
			}
		}
		aqLive = new AQuery(getActivity());
		requestUrl = Globals.getChannelInfoXmlUrl();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_live_fav, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListViewLive = (ListView) getView().findViewById(R.id.list_view_live_fav);
	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.getNetworkOnlineStatus(getActivity());
		refreshLiveList();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshLiveList();
		if (ENABLE_REFRESH_LIVE_SCREENSHOT) startLiveThumbTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mListViewLive != null) {
			mListIndex = mListViewLive.getFirstVisiblePosition();
			// A partly hidden first row has a negative top, e.g. -35, which setSelectionFromTop
			// later restores.
			mListTop = (mListViewLive.getChildAt(0) != null) ? mListViewLive.getChildAt(0).getTop() : 0;
			if( getActivity() != null && net.evvotec.util.Utils.isAndroidTV(getActivity()) ) {
				mListViewLive.setItemsCanFocus(true);
			}
		}

		if (ENABLE_REFRESH_LIVE_SCREENSHOT) stopLiveThumbTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (ENABLE_REFRESH_LIVE_SCREENSHOT) stopLiveThumbTimer();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LIST_VIEW_INDEX, mListIndex);
		outState.putInt(LIST_VIEW_TOP, mListTop);
		if (mXmlContentLive != null) {
			outState.putString(XML_CONTENT_LIVE, mXmlContentLive.toString());
		} else {
			outState.putString(XML_CONTENT_LIVE, "");
		}
	}

	public void refreshLiveList() {
		refreshLiveList(false);
	}

	/**
	 * Can be reached from a Timer thread, hence the working bar is posted to the UI thread.
	 */
	public void refreshLiveList(boolean forceRefresh) {
		if( getActivity() == null ) return;
        getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWorkingBar();
			}
		});

		// Dropping the cache forces the fetch branch below.
		if (forceRefresh) {
			aqLive.invalidate(requestUrl);
			mXmlContentLive = null;
		}

		if (mXmlContentLive != null) {
			doRenderLiveItems(mXmlContentLive);
		} else {
			requestUrl = Globals.getChannelInfoXmlUrl() + Globals.getQueryStamp();
			renderLiveItems(requestUrl);
		}
	}

	public void renderLiveItems(String url) {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		// Callbacks arrive on an OkHttp background thread, so rendering is posted to the activity
		// if it still exists.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				hideWorkingBar();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					ResponseBody byteBody = response.body();
					if (byteBody != null) {
						String content = byteBody.string();
						if (content != null) {
							try {
								mXmlContentLive = new XmlDom(content);
								Activity activity = getActivity();
								if( activity != null ) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											doRenderLiveItems(mXmlContentLive);
										}
									});
								}
								// Success path ends here; a parse failure falls through to the
								// warning below.
								return;
							} catch (SAXException e) { /* ignored */ }
						}
					}
				}
				// Unlike the all-channels list, failure leaves the current adapter and its rows in
				// place.
				response.close();
				warningConnectionFailed();
				hideWorkingBar();
			}
		});
	}

	public void doRenderLiveItems(XmlDom xml) {
		List<XmlDom> channels = xml.tags("channel");
		// Only the first entry is tested against CHANNEL_REFID_INVALID before filtering.
		if (!channels.isEmpty() && channels.get(0).text("refid").trim().equals(Globals.CHANNEL_REFID_INVALID)) {
			channels.remove(0);
		}

		// A fresh list for each render; the UI runnable captures it, so earlier adapters keep
		// their own lists.
		List<XmlDom> entries = new ArrayList<>();
		for (XmlDom channel : channels) {
			// channelid must be a decimal integer; otherwise Integer.parseInt throws
			// NumberFormatException out of this method.
			int channelId = Integer.parseInt(channel.text("channelid"));
			String refId = channel.text("refid");
			String channelName = Utils.trim(channel.text("name"));

			// The holder exists only for the favorite lookup, keyed by refid, channel id and
			// trimmed name; the remaining arguments are fixed placeholders.
			EpisodeHolder eHolder = new EpisodeHolder(refId, channelId, 0, "0", channelName, "");
			if (FavUtils.isFavorite(eHolder)) {
				entries.add(channel);
			}
		}

		boolean mustFastRefreshThumb = false;
		// A prior adapter marks this as a re-render, which would allow the fast thumbnail restart.
		if (mLiveAdapter != null) mustFastRefreshThumb = true;

		if( getActivity()!= null ) {
			final boolean finalMustFastRefreshThumb = mustFastRefreshThumb;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLiveAdapter = null;
					mLiveAdapter = new LiveListAdapter(getActivity(), entries, mListener);
					if (mListViewLive != null) {
						mListViewLive.setAdapter(mLiveAdapter);
						// Restores the row and offset captured in onPause.
						mListViewLive.setSelectionFromTop(mListIndex, mListTop);
						hideWorkingBar();
						if( ENABLE_REFRESH_LIVE_SCREENSHOT )
							mListViewLive.post(new Runnable() {
								@Override
								public void run() {
									if( finalMustFastRefreshThumb ) {
										setThumbTimerFastRefresh();
									}
								}
							});
					}
				}
			});
		}
	}

	private void showWorkingBar() {
		if (mListener != null) mListener.showWorkingBar();
	}

	private void hideWorkingBar() {
		if (mListener != null) mListener.hideWorkingBar();
	}

	private void warningConnectionFailed() {
		if (mListener != null) mListener.onWarningConnectionFailed();
	}

	private Timer timerThumb;
	private Timer timerLive;
	private ThumbRefreshTask taskRefreshThumb;
	private LiveRefreshTask taskRefreshLive;

	/**
	 * Restarts only the thumbnail timer, 10 ms then every 6 s; timerLive is untouched.
	 */
	private void setThumbTimerFastRefresh() {
		if (timerThumb != null) {
			timerThumb.cancel();
			timerThumb.purge();
			timerThumb = null;
		}
		if (taskRefreshThumb != null) {
			taskRefreshThumb.cancel();
			taskRefreshThumb = null;
		}
		timerThumb = new Timer();
		taskRefreshThumb = new ThumbRefreshTask(getActivity(), mListViewLive);
		timerThumb.schedule(taskRefreshThumb, 10, 6000);
	}

	/**
	 * Invoked on the Timer thread every minute while the timers run.
	 */
	public class LiveRefreshTask extends TimerTask {

		@Override
		public void run() {
			refreshLiveList();
		}
	}

	public void startLiveThumbTimer() {
		// Guards against a second start; the thumbnail timer runs after 5 s and then every 10 s,
		// the list refresh every 60 s.
		if (timerThumb != null) return;
		timerThumb = new Timer();
		taskRefreshThumb = new ThumbRefreshTask(getActivity(), mListViewLive);
		timerThumb.schedule(taskRefreshThumb, 5000, 10000);

		timerLive = new Timer();
		taskRefreshLive = new LiveRefreshTask();
		timerLive.schedule(taskRefreshLive, 60000, 60000);
	}

	/**
	 * Safe to call twice, because each field is nulled after cancelling; cancelled Timers are
	 * never reused.
	 */
	public void stopLiveThumbTimer() {
		if (timerThumb != null) {
			timerThumb.cancel();
			timerThumb.purge();
			timerThumb = null;
		}
		if (taskRefreshThumb != null) {
			taskRefreshThumb.cancel();
			taskRefreshThumb = null;
		}
		if (timerLive != null) {
			timerLive.cancel();
			timerLive.purge();
			timerLive = null;
		}
		if (taskRefreshLive != null) {
			taskRefreshLive.cancel();
			taskRefreshLive = null;
		}
	}
}
