/*
 * Shows the synopsis of one TV program, taken from the program-info XML of its channel. The ids
 * come from the saved state if there is one, otherwise from the factory arguments. onStart renders
 * XML the fragment already holds, or else asks AQuery for it. cbRenderProgramInfo stores the
 * returned document and renders it. doRenderProgramInfo picks the matching program entry and fills
 * the synopsis view. The XML is saved as text, so a recreated fragment renders without fetching.
 * setInstance switches to other ids and fetches again.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.util.Utils;

import org.xml.sax.SAXException;

public class ProgramSynopsisFragment extends Fragment {

	/**
	 * These keys are shared by the argument bundle and the saved-state bundle, so onCreate reads
	 * both sources with the same names.
	 */
	private static final String ARG_PROGRAM_ID = "program_id";
	private static final String ARG_CHANNEL_REF_ID = "channel_ref_id";
	private static final String ARG_CHANNEL_ID = "channel_id";
	
	private int mChannelID = 0;
	private int mProgramID = 0;
	private String mChannelRefID = "";
	/**
	 * Holds the last fetched program-info document. Once it is non-null, onStart renders it
	 * instead of fetching, and onSaveInstanceState writes it out as text.
	 */
	private XmlDom mXmlContent = null;

	private AQuery aq;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ProgramSynopsisFragment.
	 */
	public static ProgramSynopsisFragment newInstance(final int channelId, final int programId, final String channelRefId) {
		ProgramSynopsisFragment fragment = new ProgramSynopsisFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_CHANNEL_ID, channelId);
		args.putInt(ARG_PROGRAM_ID, programId);
		args.putString(ARG_CHANNEL_REF_ID, channelRefId);
		fragment.setArguments(args);
		return fragment;
	}
	
	public ProgramSynopsisFragment() {
		// Required empty public constructor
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
			// Saved state takes precedence over the arguments because setInstance can replace the
			// ids after the fragment was created with them.
			mChannelID = savedInstanceState.getInt(ARG_CHANNEL_ID, 0);
			mProgramID = savedInstanceState.getInt(ARG_PROGRAM_ID, 0);
			mChannelRefID = savedInstanceState.getString(ARG_CHANNEL_REF_ID, "");

			String xml_content = savedInstanceState.getString("xml_content");
			// If the saved string does not parse, the exception is swallowed and mXmlContent stays
			// null, so onStart falls back to a fresh fetch.
			try {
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
		return inflater.inflate(R.layout.fragment_program_synopsis, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Init AQuery
		aq = new AQuery(getActivity());

		// AQuery is recreated on every start for the current activity. Held XML is rendered at
		// once. Otherwise the XML for mChannelRefID is fetched with a 900000 ms (15 minute) cache
		// lifetime and passed to cbRenderProgramInfo.
		if (mXmlContent != null) {
			doRenderProgramInfo(mXmlContent);
		} else {
			String request_url = Globals.getProgramInfoXmlUrl(mChannelRefID);
			aq.ajax(request_url, XmlDom.class, 900000L, this, "cbRenderProgramInfo");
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

		outState.putInt(ARG_CHANNEL_ID, mChannelID);
		outState.putInt(ARG_PROGRAM_ID, mProgramID);
		outState.putString(ARG_CHANNEL_REF_ID, mChannelRefID);

		if (mXmlContent != null) {
			// The document is stored as XML text so that onCreate can rebuild it with new XmlDom.
			outState.putString("xml_content", mXmlContent.toString());
		} else {
			outState.putString("xml_content", "");
		}
	}

	/**
	 * AQuery calls this by reflection under the name given to ajax, so the name and parameter
	 * types must stay. A null result or a network error returns early and leaves the held content
	 * and the view unchanged.
	 */
	public void cbRenderProgramInfo(final String url, final XmlDom xml, final AjaxStatus status) {
		if (xml == null
				|| status.getCode() == AjaxStatus.NETWORK_ERROR) {
			return;
		} else {
			mXmlContent = xml;
		}
		doRenderProgramInfo(mXmlContent);
	}

	public void doRenderProgramInfo(final XmlDom xml) {

		// find the program entry matching the current program id
		List<XmlDom> entries = xml.tags("program");
		XmlDom entry = null;
		// Takes the first program whose programid text equals mProgramID. With no match, nothing
		// is written and the view keeps its current text.
		for (XmlDom x: entries) {
			int id = Integer.parseInt(x.text("programid"));
			if (id == mProgramID) {
				entry = x;
				break;
			}
		}
		if (entry == null) {
			return;
		}
		
		// The detail element carries HTML, which is reduced to plain text before it is put in the
		// synopsis view and given the app font.
		String synopsis = Utils.stripHtml( entry.text("detail") );
		aq.id(R.id.synopsis).text(synopsis);
		Globals.setFontKanda(aq.id(R.id.synopsis).getTextView());
		
	
	}

	/**
	 * Replaces the ids and fetches again. The previous mXmlContent is dropped, so a failed fetch or
	 * a recreation before the callback fetches for the new ids, not renders the old XML.
	 */
	public void setInstance(int channelID, int programID, String channelRefId) {
		// init Bundle argument
		mChannelID = channelID;
		mProgramID = programID;
		mChannelRefID = channelRefId;
		mXmlContent = null;

		String request_url = Globals.getProgramInfoXmlUrl(mChannelRefID);
		// aq is bound to the current activity right before the request, so the fetch does not
		// depend on onStart having created it.
		aq = new AQuery(getActivity());
		aq.ajax(request_url, XmlDom.class, 900000L, this, "cbRenderProgramInfo");
	}
	
}
