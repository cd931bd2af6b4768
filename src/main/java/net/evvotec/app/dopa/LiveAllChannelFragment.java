/*
 * Shows the channel list from a channel-info XML feed in a ListView and keeps the parsed feed so
 * later refreshes can reuse it. refreshLiveList either re-renders the cached XmlDom or fetches a
 * fresh copy with OkHttp. The callback parses it on a background thread, and doRenderLiveItems
 * builds a new LiveListAdapter on the UI thread, restoring the scroll position saved in onPause.
 * Progress and connection warnings go through the host's OnFragmentInteractionListener, which
 * onAttach requires. On tablets hosted by HomeActivity with tab 0 selected, two Timers run from
 * onResume to onPause: one refreshes thumbnails, the other re-runs refreshLiveList every minute.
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
import net.evvotec.util.ThumbRefreshTask;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

public class LiveAllChannelFragment extends Fragment {
	public static LiveAllChannelFragment newInstance() {
		LiveAllChannelFragment fragment = new LiveAllChannelFragment();
		return fragment;
	}

	/**
	 * Decided once in onCreate; it gates starting and stopping the timers in the lifecycle hooks
	 * and the fast thumbnail restart after a render.
	 */
	private boolean bEnableRefreshLiveScreenShot = false;
	private ListView mListViewLive;
	/**
	 * First visible row and its pixel offset, captured in onPause and saved with the instance
	 * state, then reapplied after every render so that replacing the adapter keeps the scroll
	 * position.
	 */
	private int mListIndex = 0;
	private int mListTop = 0;
	private AQuery aqLive;
	/**
	 * Last parsed feed; while non-null, refreshLiveList(false) re-renders it without any network
	 * request.
	 */
	private XmlDom mXmlContentLive = null;
	private OnFragmentInteractionListener mListener;
	private static final String LIST_VIEW_INDEX = "list_view_index";
	private static final String LIST_VIEW_TOP = "list_view_top";
	private static final String XML_CONTENT_LIVE = "xml_content_live";
	/**
	 * Holds the URL last fetched, which is what aqLive.invalidate acts on in a forced refresh.
	 */
	private String requestUrl = "";

	private LiveListAdapter mLiveAdapter;

	public LiveAllChannelFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement the listener; a failed cast is rethrown with a
			// message naming the context.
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
		// All three conditions must hold, e.g. a tablet whose HomeActivity has
		// mCurrentUserSelectedTabIdx 1 gets no timers.
		if( Utils.isTablet(getActivity()) && getActivity() instanceof HomeActivity && ((HomeActivity)getActivity()).mCurrentUserSelectedTabIdx == 0 ) {
			bEnableRefreshLiveScreenShot = true;
		}
		aqLive = new AQuery(getActivity());
		requestUrl = Globals.getChannelInfoXmlUrl();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_live_all, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListViewLive = (ListView) getView().findViewById(R.id.list_view_live_all);
		if (Utils.isTablet(getActivity())) {
			getView().findViewById(R.id.head_row_live).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.head_row_live).setVisibility(View.GONE);
		}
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
		if( bEnableRefreshLiveScreenShot )
			startLiveThumbTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mListViewLive != null) {
			mListIndex = mListViewLive.getFirstVisiblePosition();
			// The first child is the first visible row; its top is negative when partly scrolled
			// off, e.g. -20 restores the row with 20 px hidden.
			mListTop = (mListViewLive.getChildAt(0) != null) ? mListViewLive.getChildAt(0).getTop() : 0;
			if( getActivity() != null && net.evvotec.util.Utils.isAndroidTV(getActivity()) ) {
				mListViewLive.setItemsCanFocus(true);
			}
		}
		
		if( bEnableRefreshLiveScreenShot )
			stopLiveThumbTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		if( bEnableRefreshLiveScreenShot )
			stopLiveThumbTimer();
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
	 * May run on a Timer thread via LiveRefreshTask, so the working bar is shown through
	 * runOnUiThread.
	 */
	public void refreshLiveList(boolean forceRefresh) {
		if( getActivity() == null ) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWorkingBar();
			}
		});

		// Clearing the cache sends control to the fetch branch below.
		if (forceRefresh) {
			aqLive.invalidate(requestUrl);
			mXmlContentLive = null;
		}

		if (mXmlContentLive != null) {
			doRenderLiveItems(mXmlContentLive);
		} else {
			// Every fetch appends Globals.getQueryStamp() to the feed URL.
			requestUrl = Globals.getChannelInfoXmlUrl() + Globals.getQueryStamp();
			renderLiveItems(requestUrl);
		}
	}

	public void renderLiveItems(String url) {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		// OkHttp calls these methods on a background thread, so UI work is posted to the activity,
		// which may already be gone (null).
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
								// Skips the failure handling below; a SAXException instead falls
								// through to it.
								return;
							} catch (SAXException e) { /* ignored */ }
						}
					}
				}
				// Reached for an unsuccessful status, a missing body or XML that fails to parse:
				// warn, hide the bar and show an empty list.
				response.close();
				warningConnectionFailed();
				hideWorkingBar();
				final Activity activity = getActivity();
				if( activity != null ){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The shared list is emptied in place so the new adapter shows no
							// rows.
							if (liveEntries == null) {
								liveEntries = new ArrayList<>();
							} else {
								liveEntries.clear();
							}
							mLiveAdapter = new LiveListAdapter(activity, liveEntries, mListener);
							if( mListViewLive != null ) {
								mListViewLive.setAdapter(mLiveAdapter);
								mLiveAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Shared by the render and failure paths; holds the list returned by xml.tags that the current
	 * adapter displays.
	 */
	private List<XmlDom> liveEntries = null;
	public void doRenderLiveItems(XmlDom xml) {
		List<XmlDom> channels = xml.tags("channel");
		// Only the first channel is checked, e.g. three channels whose first refid trims to
		// CHANNEL_REFID_INVALID leave two rows.
		if (!channels.isEmpty() && channels.get(0).text("refid").trim().equals(Globals.CHANNEL_REFID_INVALID)) {
			channels.remove(0);
		}

		boolean mustFastRefreshThumb = false;
		liveEntries = channels;
		// An existing adapter means this is a re-render rather than the first one, which triggers
		// the fast thumbnail restart below.
		if (mLiveAdapter != null) mustFastRefreshThumb = true;

		if( getActivity()!= null ) {
			final boolean finalMustFastRefreshThumb = mustFastRefreshThumb;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLiveAdapter = null;
					mLiveAdapter = new LiveListAdapter(getActivity(), liveEntries, mListener);
					if (mListViewLive != null) {
						mListViewLive.setAdapter(mLiveAdapter);
						mListViewLive.setSelectionFromTop(mListIndex, mListTop);
						hideWorkingBar();
						if( bEnableRefreshLiveScreenShot )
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
	 * Replaces any thumbnail timer with one firing after 10 ms and then every 6 s; timerLive is
	 * left running.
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
	 * Runs on the Timer's own thread; refreshLiveList copes by posting its UI work.
	 */
	public class LiveRefreshTask extends TimerTask {


		@Override
		public void run() {
			refreshLiveList();	
		}
	}

	public void startLiveThumbTimer() {
		// A non-null timerThumb means the timers are running, so a second call does nothing.
		// Thumbnails refresh first after 5 s, then every 10 s; the list refreshes every 60 s,
		// starting after 60 s.
		if (timerThumb != null) return;
		timerThumb = new Timer();
		taskRefreshThumb = new ThumbRefreshTask(getActivity(), mListViewLive);
		timerThumb.schedule(taskRefreshThumb, 5000, 10000);
		
		timerLive = new Timer();
		taskRefreshLive = new LiveRefreshTask();
		timerLive.schedule(taskRefreshLive, 60000, 60000);
	}

	/**
	 * Runs from both onPause and onStop; nulling each field makes the second call a no-op. A
	 * cancelled Timer cannot be rescheduled, so startLiveThumbTimer always builds new ones.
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
