/*
 * Shows one feed page inside the feed pager: a title, an image and a WebView filled from the
 * inherited fields mFeedID, mTitle, mLinkUrl, mTbUrl and mDetail. A feed ID of 0 marks the guide
 * page, which gets a local image, a click handler on the whole page and a hidden WebView.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import net.evvotec.util.ImageUtils;
import net.evvotec.util.LinkHolder;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeedTabFragmentViewPage#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedTabFragmentViewPage extends FeedFragmentViewPage
{
	private WebView webView;
	private Activity act;

	public static FeedTabFragmentViewPage newInstance(XmlDom xml)
	{
		FeedTabFragmentViewPage fragment = new FeedTabFragmentViewPage();
		fragment.mXmlContent = xml;
		return fragment;
	}

	public FeedTabFragmentViewPage()
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_tab_feed_page, container, false);
	}

	@Override
	public void assignLayoutContent()
	{
		LinkHolder holder = new LinkHolder(mFeedID, mTitle, mLinkUrl, mTbUrl, mDetail);
		View rootView = getView();
		webView = (WebView) rootView.findViewById(R.id.webView);
		rootView.setTag(holder);
		AQuery aq = new AQuery(rootView);
		aq.id(R.id.textTitle).text(mTitle);

		Globals.setFontKanda(aq.id(R.id.textTitle).getTextView(), true);

		// For real feeds the thumbnail is loaded from the network with memory and file caching, a
		// target width of 320, a fallback drawable, a fade-in for network loads and a preserved
		// aspect ratio.
		if (mFeedID != 0)
			aq.id(R.id.imageView).progress(R.id.pbar).image(mTbUrl, true, true, 320, R.drawable.no_images_feed, null, AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);
		else
		{
			// image
			if (getActivity() != null)
				aq.id(R.id.imageView).image(ImageUtils.decodeScaleBitmapResource(getActivity(), R.drawable.img_feed_guide, 320));
			aq.id(R.id.pbar).visibility(View.GONE);
			// The inherited click handling on the page root applies only to the guide page.
			rootView.setOnClickListener(this);
			// webview
			webView.setVisibility(View.GONE);
			if ((mTitle.equals("HELP")))
			{
				aq.id(R.id.textTitle).text(mTitle + " (Please click to view help.)");
			}

		}

		// The activity is captured for TCWebChromeClient, which skips updates while it is null.
		act = getActivity();
		webView.setWebChromeClient(new TCWebChromeClient());
		webView.getSettings().setBuiltInZoomControls(true);
		if (mLinkUrl.startsWith("http") || mLinkUrl.startsWith("www"))
		{
			// remote
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.loadUrl(holder.linkUrl.startsWith("www") ? "http://" + holder.linkUrl : holder.linkUrl);
		}
		else
		{
			String headHtml = Globals.getHtmlDataKandaFont(holder.htmlContent);
			// The asset base URL lets the wrapped HTML reference files in the app's assets folder.
			webView.loadDataWithBaseURL("file:///android_asset/", headHtml, "text/html", "UTF-8", null);
		}
	}

	private class TCWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			if (act == null)
				return;
			// Activity.setProgress uses a 0 to 10000 scale, so WebView progress of 0 to 100 is
			// multiplied by 100. For example, 45 becomes 4500.
			act.setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

}
