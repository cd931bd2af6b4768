/*
 * Shows one feed item, passed in Intent extras, in a WebView, with a title and thumbnail header on
 * phones. On tablets it also fetches the feed list from the same endpoint as the tab fragment into
 * a list, and showFeedInformation switches the displayed item in place. The shared LinkHolder
 * always describes the current item, and setupWebView re-reads it on each change. A synthetic HELP
 * entry with ID 0 starts the welcome guide when it is selected.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvotec.app.dopa.adapter.FeedListAdapter;
import net.evvotec.lib.TCAccount;
import net.evvotec.util.LinkHolder;
import net.evvotec.util.Utils;

import org.xml.sax.SAXException;

public class FeedViewActivity extends AppCompatActivity {

    private ListView listFeed;
    private WebView webView;
    private LinkHolder holder;
    private FeedListAdapter adapterFeed;

    protected AQuery aq;
    private boolean isTablet = false;
    protected XmlDom mXmlContentFeed = null;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockDeviceOrientation(this);
        setContentView(R.layout.activity_feed_view);

        isTablet = Utils.isTablet(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listFeed = (ListView) findViewById(R.id.listFeed);
        webView = (WebView) findViewById(R.id.webView);
        holder = new LinkHolder();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient());

        // adapterFeed exists only on tablets. refreshFeedList returns early on phones, so the
        // methods that use the adapter run only in tablet mode.
        if (isTablet) {
            adapterFeed = new FeedListAdapter(this);
            listFeed.setAdapter(adapterFeed);
        }

        // setupWebView below calls startsWith on holder.linkUrl, so the launching Intent is
        // expected to supply linkUrl.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            holder.id = extras.getInt("id");
            holder.title = extras.getString("title");
            holder.imageUrl = extras.getString("imageUrl");
            holder.htmlContent = extras.getString("htmlContent");
            holder.linkUrl = extras.getString("linkUrl");
        }

        setupWebView();

        // aq must be created before refreshFeedList, which passes it to the ajax call.
        aq = new AQuery(findViewById(android.R.id.content));

        //REFRESH
        refreshFeedList();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AQuery aq = new AQuery(this);
        if (!isTablet) {
            aq.id(R.id.textTitle).text(holder.title);
            // Memory caching is on, file caching is off, and a target width of 0 means no
            // downscaling. The drawable is shown if the load fails.
            aq.id(R.id.imageView).progress(R.id.pbar).image(holder.imageUrl, true, false, 0, R.drawable.no_images_home, null, AQuery.FADE_IN);
            Globals.setFontKanda(aq.id(R.id.textTitle).getTextView(), true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            // The home arrow goes to the parent activity declared for this one, rather than only
            // finishing.
            NavUtils.navigateUpFromSameTask(this);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void setupWebView()
    {
        setTitle(holder.title);
        showFadeWorkingBar();
        // On tablets the same WebView is reused for each selected item. The inline branch
        // therefore turns overview mode and wide viewport off again after a remote page has turned
        // them on.
        if (holder.linkUrl.startsWith("http")
                || holder.linkUrl.startsWith("www")) {
            // remote
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(holder.linkUrl.startsWith("www") ? "http://" + holder.linkUrl : holder.linkUrl);
        } else {
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
            String headHtml = Globals.getHtmlDataKandaFont(holder.htmlContent);
            webView.loadDataWithBaseURL("file:///android_asset/", headHtml, "text/html", "UTF-8", null);
        }
    }

    // LANDSCAPE
    public void refreshFeedList()
    {
        if (!isTablet)
            return;

        if (mXmlContentFeed != null) {
            doRenderFeedItems(mXmlContentFeed);
        } else {

            Map<String, String> params = new HashMap<String, String>();
            params.put("appId", "YOUR_APP_ID");
            params.put("userId", TCAccount.getMemberID());
            // AQuery calls cbRenderFeedItems by name through reflection, so that method must stay
            // public with this signature.
            aq.ajax("http://multiscreen.feeds.example/api/feed/getnewsfeed", params, XmlDom.class, this,
                    "cbRenderFeedItems");
        }

    }

    public void cbRenderFeedItems(String url, XmlDom xml, AjaxStatus status)
    {
        // A failure is ignored here: the list stays empty until the activity is recreated, because
        // nothing retries.
        if ((xml != null) && (status.getCode() != AjaxStatus.NETWORK_ERROR)) {
            mXmlContentFeed = xml;
            doRenderFeedItems(xml);
        }
    }

    public void doRenderFeedItems(XmlDom xml)
    {
        // is success
        String retCode = xml.text("retCode");
        // Only a retCode of 1, after trimming, is accepted. For example, " 1 " renders, while "0"
        // or a missing tag renders nothing.
        if (retCode == null || !retCode.trim().equals("1"))
            return;

        List<XmlDom> listXml = xml.tags("Feed");
        try {
            // add help entry
            listXml.add(new XmlDom("<Feed>HELP</Feed>"));
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The selected ID is set before the list, so the adapter can mark the current item when it
        // builds its rows.
        adapterFeed.setSelectedId(holder.id);
        adapterFeed.setList(listXml);

    }

    public void showFeedInformation(XmlDom feed)
    {
        // The HELP element has no feedId child, so it is mapped to "0". Any other entry's feedId
        // must be a decimal integer, or parseInt throws.
        String newFeedId = feed.text().equals("HELP") ? "0" : feed.text("feedId");

        // The previous selection is read from the adapter before holder.id and the adapter are
        // overwritten.
        String lastFeedId = Integer.toString(adapterFeed.getSelectedId());
        holder.id = Integer.parseInt(newFeedId);

        if (holder.id != 0) {
            holder.title = feed.text("title");
            holder.imageUrl = feed.text("thumbnailpath");
            holder.htmlContent = feed.text("detail");
            holder.linkUrl = feed.text("linkurl");
        } else {
            holder.title = "HELP";
            holder.imageUrl = "";
            holder.htmlContent = "";
            holder.linkUrl = "";
        }

        // The old ID is hidden before the new one is shown, so re-selecting the same item leaves
        // it visible.
        aq.id(lastFeedId).visibility(View.GONE);
        aq.id(newFeedId).visibility(View.VISIBLE);

        adapterFeed.setSelectedId(holder.id);
        setupWebView();

        // show help
        if (holder != null)
            if (holder.id == 0 && holder.title.equals("HELP"))
                Globals.startWelcomeGuideActivity(this);
    }

    public void showFadeWorkingBar()
    {
        // The bar is shown for a fixed 1000 ms rather than tracking page load. If the layout has
        // no such view, nothing happens.
        final ProgressBar v = (ProgressBar) findViewById(R.id.progressbar_loading);
        if (v == null)
            return;
        v.setVisibility(View.VISIBLE);
        v.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                v.setVisibility(View.GONE);
            }
        }, 1000);
    }
}
