package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.app.dopa.adapter.UpcomingListAdapter;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProgramUpcomingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgramUpcomingFragment extends Fragment {
	
	private static final String LIST_VIEW_INDEX = "list_view_index";
	private static final String LIST_VIEW_TOP = "list_view_top";
	
	private static final String ARG_CHANNEL_ID = "channel_id";
	private static final String ARG_PROGRAM_ID = "program_id";
	private static final String ARG_CHANNEL_REF_ID = "channel_ref_id";

	private ListView mListView;
	private UpcomingListAdapter mAdapter;
	private AQuery aq;

	private int mListIndex = 0;
	private int mListTop = 0;

	private int mChannelID = 0;
	private int mProgramID = 0;
	private String mChannelRefID = "";
	private XmlDom mXmlContent = null;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters..
	 *
	 * @param channelId
	 * @param programId
	 * @param channelRefId
	 * @return A new instance of fragment ProgramUpcomingFragment.
	 */
	public static ProgramUpcomingFragment newInstance(int channelId, int programId, String channelRefId) {
		ProgramUpcomingFragment fragment = new ProgramUpcomingFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_CHANNEL_ID, channelId);
		args.putInt(ARG_PROGRAM_ID, programId);
		args.putString(ARG_CHANNEL_REF_ID, channelRefId);

		fragment.setArguments(args);
		return fragment;
	}

	public ProgramUpcomingFragment() {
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
		// init Bundle argument
		if (savedInstanceState != null) {
			// These are the scroll position saved in onPause. They are applied after the adapter
			// is set in doRenderUpcomingEpisodes.
			mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
			mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);

			mChannelID = savedInstanceState.getInt(ARG_CHANNEL_ID, 0);
			mProgramID = savedInstanceState.getInt(ARG_PROGRAM_ID, 0);
			mChannelRefID = savedInstanceState.getString(ARG_CHANNEL_REF_ID, "");

			String xml_content = savedInstanceState.getString("xml_content");
			try {
				// If the saved text does not parse, mXmlContent stays null and onStart fetches the
				// EPG again.
				mXmlContent = new XmlDom(xml_content);
			} catch (SAXException e) {
			}
			
		} else {
			Bundle args = getArguments();
			if (args != null) {
				mChannelID = args.getInt(ARG_CHANNEL_ID, 0);
				mProgramID = args.getInt(ARG_PROGRAM_ID, 0);
				mChannelRefID = args.getString(ARG_CHANNEL_REF_ID, "");
			}
		}
	
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_program_upcoming, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (ListView) getView().findViewById(R.id.list_view_upcoming);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Init AQuery
		showProgressBarIndeterminate();
		aq = new AQuery(getActivity());

		// The working bar shown above is hidden by doRenderUpcomingEpisodes, or by the callback when
		// the fetch fails. Without cached XML, the channel EPG is fetched with a 900000 ms (15
		// minute) cache lifetime.
		if (mXmlContent != null) {
			doRenderUpcomingEpisodes(mXmlContent);
		} else {
			String request_url = Globals.getChannelEpgInfoXmlUrl(mChannelRefID);
			aq.ajax(request_url, XmlDom.class, 900000L, this, "cbRenderUpcomingEpisodes");
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row and its pixel offset. With no child views, the offset falls
		// back to 0.
		mListIndex = mListView.getFirstVisiblePosition();
		mListTop = mListView.getChildAt(0) == null ? 0 : mListView.getChildAt(0).getTop();

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LIST_VIEW_INDEX, mListIndex);
		outState.putInt(LIST_VIEW_TOP, mListTop);
		outState.putInt(ARG_CHANNEL_ID, mChannelID);
		outState.putInt(ARG_PROGRAM_ID, mProgramID);
		outState.putString(ARG_CHANNEL_REF_ID, mChannelRefID);
		if (mXmlContent != null) {
			outState.putString("xml_content", mXmlContent.toString());
		} else {
			outState.putString("xml_content", "");
		}

	}

	/**
	 * AQuery invokes this by reflection, using the name given in onStart and setInstance, so the
	 * name and parameter types must stay. Null results and network errors only hide the working bar.
	 */
	public void cbRenderUpcomingEpisodes(final String url, final XmlDom xml, final AjaxStatus status) {
		if (xml == null
			|| status.getCode() == AjaxStatus.NETWORK_ERROR) {
			hideProgressBarIndeterminate();
			return;
		} else {
			mXmlContent = xml;
		}
		doRenderUpcomingEpisodes(mXmlContent);
	}
	
	public void doRenderUpcomingEpisodes(final XmlDom xml) {
		hideProgressBarIndeterminate();
		
		// TV Program
		List<XmlDom> entries = xml.tags("episode");
		// With no episode list, the adapter, scroll position and no-record image are left as they
		// are.
		if (entries == null) {
			return;
		}
		
		mAdapter = new UpcomingListAdapter(getActivity(), entries, mChannelRefID, mChannelID, mProgramID);

		// Set to Adapter of current List view..
		if (mListView != null) {
			mListView.setAdapter(mAdapter);

			// set scroll index
			mListView.post(new Runnable() {
				@Override
				public void run() {
					// Posted so the selection applies after the list has laid out the new adapter.
					mListView.setSelectionFromTop(mListIndex, mListTop);
				}
			});
			// set no record image
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Run 5000 ms later, so the no-record image appears only if the list is still
					// empty once XML has been loaded.
					if (mAdapter.isEmpty() && mXmlContent != null) {
						aq.id(R.id.image_upcoming_no_record).visible();
					} else {
						aq.id(R.id.image_upcoming_no_record).invisible();
					}
				}
			}, 5000);

		}

	}

	/**
	 * Replaces the ids and fetches the EPG again. The old mXmlContent is dropped, so a failed fetch
	 * or a recreation before the callback fetches for the new ids, not renders the old EPG.
	 */
	public void setInstance(int channelID, int programID, String channelRefId) {
		// init Bundle argument
		mChannelID = channelID;
		mProgramID = programID;
		mChannelRefID = channelRefId;
		mXmlContent = null;

		String request_url = Globals.getChannelEpgInfoXmlUrl(mChannelRefID);
		aq = new AQuery(getActivity());
		aq.ajax(request_url, XmlDom.class, 900000L, this, "cbRenderUpcomingEpisodes");
	}

	private void showProgressBarIndeterminate() {
		// Only a ProgramInfoActivity host has this working bar. Other hosts show no indicator.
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
