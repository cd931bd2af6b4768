/*
 * Loads the news feed as XML through AQuery and shows each Feed element as a page in a ViewPager
 * with a circle indicator, adding a trailing HELP page. The fetched XML is kept in a field and
 * saved to the instance-state bundle as a string, so onStart can re-render it without a network
 * call. The host activity must implement OnFragmentInteractionListener, which receives working-bar
 * and connection-failure signals. Each refresh shows the working bar, and either a render or a
 * failure hides it again.
 */
package net.evvotec.app.dopa;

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
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvotec.app.dopa.adapter.BaseXmlFragmentPagerAdapter;
import net.evvotec.app.dopa.adapter.FeedTabFragmentPagerAdapter;
import net.evvotec.lib.TCAccount;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FeedTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedTabFragment extends Fragment
{
	private OnFragmentInteractionListener mListener;

	private BaseXmlFragmentPagerAdapter mFeedAdapter;
	private ViewPager mFeedPager;
	private CirclePageIndicator mFeedIndicator;
	private AQuery aq;
	private XmlDom mXmlContentFeedPager = null;

	public static FeedTabFragment newInstance()
	{
		return new FeedTabFragment();
	}

	public FeedTabFragment()
	{
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			mListener = (OnFragmentInteractionListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			try
			{
				// If parsing the saved string fails, for example on the empty string written when
				// nothing was cached, the exception is ignored and the field stays null, so the
				// next refresh fetches from the network.
				mXmlContentFeedPager = new XmlDom(savedInstanceState.getString("xml_content_feed"));
			}
			catch (SAXException e)
			{
			}
		}

		// This is created here because onStart calls refreshFeedList, which needs aq, and onCreate
		// always runs before onStart.
		this.aq = new AQuery(getActivity());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_tab_feed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		refreshFeedList();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mXmlContentFeedPager != null)
		{
			outState.putString("xml_content_feed", mXmlContentFeedPager.toString());
		}
		else
		{
			// The key is always written, so onCreate can read it without checking whether it
			// exists.
			outState.putString("xml_content_feed", "");
		}
	}

	public void refreshFeedList()
	{
		refreshFeedList(false);
	}

	/**
	 * When forced is true, AQuery's cached response for the URL is invalidated and the kept XML is
	 * dropped, so the request goes to the network instead of reusing either copy.
	 */
	public void refreshFeedList(boolean forced)
	{
		showWorkingBar();

		if (forced)
		{
			aq.invalidate("http://multiscreen.feeds.example/api/feed/getnewsfeed");
			mXmlContentFeedPager = null;
		}

		if (mXmlContentFeedPager != null)
		{
			doRenderFeedItems(mXmlContentFeedPager);
		}
		else
		{

			Map<String, String> params = new HashMap<String, String>();
			params.put("appId", "YOUR_APP_ID");
			params.put("userId", TCAccount.getMemberID());
			// AQuery calls back by reflection on the method named cbRenderFeedItems with (String,
			// XmlDom, AjaxStatus), so that method must stay public and keep this name and
			// signature.
			aq.ajax("http://multiscreen.feeds.example/api/feed/getnewsfeed", params, XmlDom.class, this, "cbRenderFeedItems");
		}

	}

	public void cbRenderFeedItems(String url, XmlDom xml, AjaxStatus status)
	{
		// Only a null document or a network-error status counts as failure; other status codes
		// with a parsed body are still kept and rendered.
		if ((xml != null) && (status.getCode() != AjaxStatus.NETWORK_ERROR))
		{
			mXmlContentFeedPager = xml;
			doRenderFeedItems(xml);
		}
		else
		{
			warningConnectionFailed();
			hideWorkingBar();
		}
	}

	public void doRenderFeedItems(XmlDom xml)
	{
		// The view was destroyed while the feed loaded; the next onStart renders the kept XML.
		if (getView() == null)
		{
			hideWorkingBar();
			return;
		}

		List<XmlDom> listXml = xml.tags("Feed");
		try
		{
			// The appended element has the text HELP, which the page fragment shows as the guide
			// page.
			listXml.add(new XmlDom("<Feed>HELP</Feed>"));
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}

		// A new adapter is built on each render, using the child fragment manager because the
		// pages are fragments nested inside this one.
		mFeedAdapter = new FeedTabFragmentPagerAdapter(getChildFragmentManager(), listXml);
		mFeedAdapter.setInfiniteLoop(false);
		mFeedPager = (ViewPager) getView().findViewById(R.id.pager_feed);
		mFeedPager.setAdapter(mFeedAdapter);

		mFeedIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator_feed_slide);
		mFeedIndicator.setViewPager(mFeedPager);

		hideWorkingBar();
	}

	// UI management

	private void showWorkingBar()
	{
		// The listener is null after onDetach, and an ajax callback can arrive after that, so each
		// UI signal is dropped instead of being sent to a detached host.
		if (mListener != null)
			mListener.showWorkingBar();
	}

	private void hideWorkingBar()
	{
		if (mListener != null)
			mListener.hideWorkingBar();
	}

	private void warningConnectionFailed()
	{
		if (mListener != null)
			mListener.onWarningConnectionFailed();
	}

}
