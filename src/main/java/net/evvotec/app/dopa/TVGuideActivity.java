/*
 * Shows a landscape TV guide grid with channel logos down the left, a time ruler across the top, a
 * scrollable strip of dates, and programme blocks placed by start and stop time. Channel, date and
 * per-date programme XML are fetched with OkHttp, kept in fields, and drawn by the matching
 * doRender methods, so a rotation can redraw from saved state without new requests. The date list
 * is drawn first and picks the date whose programmes are then requested, while each date change
 * triggers a fresh programme fetch. Three scroll views are kept in step by routing touch events
 * between them, and a timer moves the current-time line once a minute while the activity is
 * resumed.
 */
package net.evvotec.app.dopa;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.evvotec.app.dopa.adapter.TVGuideDateRecycleAdapter;
import net.evvotec.lib.EpgUtils;
import net.evvotec.lib.TwoDScrollView;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

/**
 * Acts as its own touch listener for the three scroll views, click listener for the Today label
 * and programme blocks, and item listener for the date strip.
 */
public class TVGuideActivity extends AppCompatActivity
        implements View.OnTouchListener,
        View.OnClickListener,
        TVGuideDateRecycleAdapter.OnItemClickListener {
    private static final String TAG = "TVGuideActivity";

    /**
     * Holds one inflated row per channel logo, added in the order the channels appear in the XML.
     */
    private LinearLayout mLiveContainer;
    /**
     * Holds one row per channel whose children are the programme blocks, positioned by left
     * margin.
     */
    private LinearLayout mEpgContainer;
    private RecyclerView mRecycleViewDate;
    protected TVGuideDateRecycleAdapter mRecycleAdapterDate;

    private LinearLayoutManager mLayoutManagerDate;
    private TwoDScrollView mScrollLive, mScrollEpg, mScrollTime;
    private View mTimeIndicator, mTimelineLine, mTimelineIndex;
    private TextView mTextToday, mTextDateSelected;
    private AQuery aq, aqLive;

    /**
     * Reused for every request, so it always holds the URL of the most recent fetch.
     */
    private String requestUrl = "";
    /**
     * The selected date as the string the server and the date list use; mCurrentDate is always
     * parsed from it, and the programme block offsets and timeline are measured from mCurrentDate.
     */
    private String mCurrentDateStr = "";
    private Date mCurrentDate = new Date();
    /**
     * The three parsed responses double as a cache: onStart and doRenderDateItems redraw from them
     * instead of fetching when they are non-null.
     */
    private XmlDom mXmlContentLive = null;
    private XmlDom mXmlContentDate = null;
    private XmlDom mXmlContentEpg = null;
    private Snackbar mSnackbar;
    /**
     * A Timer cannot be restarted after cancel, so onResume creates a new one each time and
     * onPause drops it.
     */
    private Timer timer;
    private MoveTimelineTask taskMoveTimeline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        Utils.lockDeviceOrientationLandscape(this);
        setContentView(R.layout.activity_tvguide);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_nav_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The three XML strings and the date are restored in order inside one try, so a
        // SAXException on one parse skips every restore after it and leaves those fields at their
        // defaults.
        if (savedInstanceState != null) {
            try {
                mXmlContentLive = new XmlDom(savedInstanceState.getString("xml_content_live"));
                mXmlContentDate = new XmlDom(savedInstanceState.getString("xml_content_date"));
                mXmlContentEpg  = new XmlDom(savedInstanceState.getString("xml_content_epg"));
                mCurrentDateStr = savedInstanceState.getString("mCurrentDate");
                mCurrentDate = Utils.parseStdDate(mCurrentDateStr);
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }

        aq = new AQuery(this);
        aqLive = new AQuery(this);

        // Replaced in onStart before any request is made.
        requestUrl = Globals.getChannelInfoXmlUrl();

        mLiveContainer = (LinearLayout) findViewById(R.id.container_live);
        mEpgContainer  = (LinearLayout) findViewById(R.id.container_epg);
        mRecycleViewDate = (RecyclerView) findViewById(R.id.list_view_date);
        mScrollLive = (TwoDScrollView) findViewById(R.id.scroll_view_live);
        mScrollEpg  = (TwoDScrollView) findViewById(R.id.scroll_view_epg);
        mScrollTime = (TwoDScrollView) findViewById(R.id.scroll_view_time);
        mTimeIndicator = findViewById(R.id.time_indicator);
        mTimelineLine  = findViewById(R.id.timeline_line);
        mTimelineIndex = findViewById(R.id.timeline_index);
        mTextToday = (TextView) findViewById(R.id.text_today);
        mTextDateSelected = (TextView) findViewById(R.id.text_date_selected);

        // Only the Today label is wired here; programme blocks get this listener as they are
        // inflated in doRenderEpgItems.
        mTextToday.setOnClickListener(this);

        // Horizontal layout manager for the date list.
        mLayoutManagerDate = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecycleAdapterDate = new TVGuideDateRecycleAdapter(this);
        mRecycleAdapterDate.SetOnItemClickListener(this);
        mRecycleViewDate.setAdapter(mRecycleAdapterDate);
        mRecycleViewDate.setLayoutManager(mLayoutManagerDate);
        mRecycleViewDate.setHasFixedSize(true);

        // All three scroll views share one handler, which forwards each gesture to the others so
        // they scroll together.
        mScrollLive.setOnTouchListener(this);
        mScrollTime.setOnTouchListener(this);
        mScrollEpg.setOnTouchListener(this);

        Globals.setFontKanda(this.mTextToday, true);
        Globals.setFontKanda(this.mTextDateSelected, true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null response is stored as an empty string so the key is always present for onCreate
        // to read back.
        if (mXmlContentLive != null)
            outState.putString("xml_content_live", mXmlContentLive.toString());
        else
            outState.putString("xml_content_live", "");

        if (mXmlContentDate != null)
            outState.putString("xml_content_date", mXmlContentDate.toString());
        else
            outState.putString("xml_content_date", "");

        if (mXmlContentEpg != null)
            outState.putString("xml_content_epg", mXmlContentEpg.toString());
        else
            outState.putString("xml_content_epg", "");

        // Saved as the raw string so onCreate can rebuild mCurrentDate with the same parser used
        // elsewhere.
        outState.putString("mCurrentDate", mCurrentDateStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        Utils.getVmMemorySizeClass(this);
        // The shared main menu is reused, with the search action hidden on this screen.
        menu.findItem(R.id.action_search).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_about:
                Toast.makeText(this, Globals.getAboutApp(TVGuideActivity.this), Toast.LENGTH_LONG).show();
                return true;
            // Result 900 is the exit signal; onActivityResult passes it on the same way, so each
            // activity in the chain that checks for it finishes too.
            case R.id.action_exit:
                setResult(900);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        // resultCode contains the return code of the activity
        // Any child started for a result that returns 900, such as the programme info screen,
        // closes this activity as well and passes 900 up.
        if (resultCode == 900) {
            setResult(900);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.getNetworkOnlineStatus(this);

        // A fresh query stamp is appended to each URL; the live and date requests are independent
        // and may finish in either order.
        requestUrl = Globals.getChannelInfoXmlUrl() + Globals.getQueryStamp();
        if (mXmlContentLive != null)
            doRenderLiveItems(mXmlContentLive);
        else
            renderLiveItems(requestUrl);

        requestUrl = Globals.getEpgDateXmlUrl() + Globals.getQueryStamp();
        // Drawing the dates also selects a date and loads its programmes, so no separate programme
        // call is made here.
        if (mXmlContentDate != null)
            doRenderDateItems(mXmlContentDate);
        else
            renderDateItems(requestUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        timer = new Timer();
        taskMoveTimeline = new MoveTimelineTask();
        // First run is one minute after resuming and then every minute; the timeline is also
        // placed right after each programme render.
        timer.schedule(taskMoveTimeline, 60000L, 60000L);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping the timer while paused keeps the task from posting UI work to a hidden
        // activity.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (taskMoveTimeline != null) {
            taskMoveTimeline.cancel();
            taskMoveTimeline = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The scroll view that began the current gesture; only that view drives the others until
     * ACTION_UP clears it, so events forwarded to the other views do not start a second sync.
     */
    private View firstView = null;
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Set only on ACTION_UP so firstView is cleared after the final event has still been
        // forwarded.
        boolean shouldActionRemove = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (firstView == null)
                    firstView = v;
                break;
            case MotionEvent.ACTION_UP:
                shouldActionRemove = true;

                // We called to implement the onTouch() method to call onTouchEvent() method.
                // Calling performClick() method according to android documentation state,
                // "the View responds to the up event after" onTouch ":" for accessibility "
                v.performClick();
                break;
        }

        // Views are matched by id, so a touch on a view other than the one that started the
        // gesture falls through to the plain dispatch at the end.
        if (firstView != null && v.getId() == firstView.getId()) {
            switch (v.getId()) {
                // Dragging the grid moves the channel column vertically and the time ruler
                // horizontally to the grid's offsets, and true marks the event handled here.
                case R.id.scroll_view_epg:
                    mScrollEpg.onTouchEvent(event);
                    mScrollLive.scrollTo(0, mScrollEpg.getScrollY());
                    mScrollTime.scrollTo(mScrollEpg.getScrollX(), 0);
                    mScrollLive.onTouchEvent(event);
                    mScrollTime.onTouchEvent(event);

                    if (shouldActionRemove)
                        firstView = null;
                    return true;

                // Returning false lets the touched view also process the event itself, after the
                // other two got a copy.
                case R.id.scroll_view_live:
                    mScrollTime.onTouchEvent(event);
                    mScrollEpg.onTouchEvent(event);

                    if (shouldActionRemove)
                        firstView = null;
                    return false;

                case R.id.scroll_view_time:
                    mScrollLive.onTouchEvent(event);
                    mScrollEpg.onTouchEvent(event);

                    if (shouldActionRemove)
                        firstView = null;
                    return false;
            }
        }

        // Fallback when no gesture owner matches: the view just handles the event itself.
        if (v != null)
            v.onTouchEvent(event);

        return false;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (view.getParent() instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView)view.getParent();
            if (rv.getId()==R.id.list_view_date) {
                // Each date row keeps its date string in the tag of its text view, in the same
                // format as mCurrentDateStr.
                String date_selected = (String) view.findViewById(android.R.id.text1).getTag();

                // return if the date is already selected
                if (date_selected.equals(mCurrentDateStr))
                    return;

                // The bar is hidden again when the programme request fails or its rendering ends.
                showWorkingBar();

                mCurrentDateStr = date_selected;
                mCurrentDate = Utils.parseStdDate(mCurrentDateStr);
                showSelectedDate(Utils.formatDateThaiBE(mCurrentDate, "dd MMM"));

                // Updating the adapter selection before the request keeps the highlighted date in
                // step with the label even while the programmes load.
                mRecycleAdapterDate.setSelection(position);

                requestUrl = Globals.getEpgByDateXmlUrl(mCurrentDateStr) + Globals.getQueryStamp();
                renderEpgItems(requestUrl);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_today:
                showWorkingBar();

                // -1 means today is not in the list; the last date is used instead, as in
                // doRenderDateItems.
                int pos = mRecycleAdapterDate.getTodayPosition();
                if (pos == -1) {
                    pos = mRecycleAdapterDate.getItemCount() - 1;
                }
                mRecycleAdapterDate.setSelection(pos);

                // Scroll more one minor item count for date minor to view more date holder
                int more_minor_item = mRecycleAdapterDate.getItemCount();
                // With more than five dates the strip scrolls one past the chosen date so the next
                // one shows too; for 10 dates and pos 3 it scrolls to 4, while for pos 9, the
                // last, it scrolls to 9.
                if (more_minor_item > 5 && pos < more_minor_item - 1) {
                    mRecycleViewDate.scrollToPosition(pos + 1);
                } else {
                    mRecycleViewDate.scrollToPosition(pos);
                }

                mCurrentDateStr = (String) mRecycleAdapterDate.getItem(pos);
                mCurrentDate = Utils.parseStdDate(mCurrentDateStr);
                showSelectedDate(Utils.formatDateThaiBE(mCurrentDate, "dd MMM"));

                mRecycleAdapterDate.setSelection(pos);

                requestUrl = Globals.getEpgByDateXmlUrl(mCurrentDateStr) + Globals.getQueryStamp();
                renderEpgItems(requestUrl);
                break;

            default:
                // Every other view using this listener is a programme block, whose tag was set to
                // its EpisodeHolder when it was drawn.
                EpisodeHolder episode = (EpisodeHolder) v.getTag();
                startProgramInfoActivity(episode, true);
                break;
        }
    }

    // Call service to render Live items
    public void renderLiveItems(final String url) {
        // enqueue runs the callbacks on OkHttp's worker thread, so only the view work is posted to
        // the UI thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status, a missing body or a SAXException all fall through to
                // hiding the working bar with the previous cached XML left as it was.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String content = body.string();
                        if (content!=null) {
                            try {
                                // The field is assigned before rendering so onSaveInstanceState
                                // can save it and onStart can reuse it later.
                                mXmlContentLive = new XmlDom(content);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doRenderLiveItems(mXmlContentLive);
                                    }
                                });
                                return;
                            }catch (SAXException e){}
                        }
                    }
                }
                hideWorkingBar();
            }
        });
    }

    // Call service to render Date items
    public void renderDateItems(final String url) {
        // Same flow as renderLiveItems; the rendered dates then start the programme request for
        // the chosen date.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String content = body.string();
                        if (content!=null) {
                            try {
                                mXmlContentDate = new XmlDom(content);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doRenderDateItems(mXmlContentDate);
                                    }
                                });
                                return;
                            }catch (SAXException e){}
                        }
                    }
                }
                hideWorkingBar();
            }
        });
    }

    // Call service to render EPG items
    public void renderEpgItems(final String url) {
        // Same flow as renderLiveItems; a new response replaces the cached programme XML for
        // whichever date requested it.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWorkingBar();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String content = body.string();
                        if (content!=null) {
                            try {
                                mXmlContentEpg = new XmlDom(content);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doRenderEpgItems(mXmlContentEpg);
                                    }
                                });
                                return;
                            }catch (SAXException e){}
                        }
                    }
                }
                hideWorkingBar();
            }
        });
    }

    public void doRenderLiveItems(final XmlDom xmlEpg) {

        LayoutInflater inflater = this.getLayoutInflater();
        final List <XmlDom> tags = xmlEpg.tags("channel");

        // If the first channel's refid equals the fixed marker value, that entry is removed from
        // the list and not drawn.
        String refid = tags.isEmpty() ? "" : tags.get(0).text("refid").trim();
        if (refid.equals("**999***")) {
            tags.remove(0);
        }

        // Old rows are cleared on the UI thread before the worker thread starts appending, so a
        // redraw does not duplicate logos.
        mLiveContainer.removeAllViews();

        new Thread(new Runnable() {

            @Override
            public void run() {
                View dChannel = null;
                for (int i = 0, tagsSize = tags.size(); i < tagsSize; i++) {
                    XmlDom channel = tags.get(i);
                    String logo_image_path = channel.text("imagepath");
                    // Rows are built off the UI thread and each one is posted to the container, so
                    // they appear in XML order.
                    final View rChannel = inflater.inflate(R.layout.list_view_row_epg_live, mEpgContainer, false);
                    dChannel = rChannel.findViewById(R.id.sep);
                    AQuery aqChannel = new AQuery(rChannel);
                    rChannel.setTag(channel);

                    // Relative image paths are joined to the server base; a path ending in the
                    // default thumbnail name is pointed to the replacement image.
                    if (!logo_image_path.startsWith("http")) {
                        logo_image_path = Globals.getServerFbbData()+logo_image_path;
                    }
                    if (logo_image_path.endsWith("default_thumbnail.png")) {
                        logo_image_path = logo_image_path.replace("default_thumbnail.png", "dopa.png");
                    }
                    // AQuery loads the logo with memory and file caching, a 200 px target width, a
                    // placeholder on failure and a fade-in.
                    aqChannel.id(R.id.photo).progress(R.id.pbar).image(logo_image_path, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLiveContainer.addView(rChannel);
                        }
                    });
                }

                // Copied to a final local so the posted runnable can hide the separator under the
                // last row only.
                final View dLast = dChannel;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWorkingBar();
                        // To hide last Separator
                        if (dLast!=null)
                            dLast.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    public void doRenderDateItems(final XmlDom xmlEpg) {
        final List <XmlDom> tags = xmlEpg.tags("string");

        // Method Recycler adapter for strings
        mRecycleAdapterDate.setList(tags);
        // Returning or rotating keeps the chosen date. Otherwise the selection rule is the same as
        // for the Today button, with the last date as the fallback when today is missing.
        int pos = mRecycleAdapterDate.getTodayPosition();
        // Later matches overwrite earlier ones, so a duplicate date resolves to its last position.
        for (int i = 0; i < tags.size(); i++)
            if (tags.get(i).text().equals(mCurrentDateStr))
                pos = i;
        if (pos == -1) {
            pos = mRecycleAdapterDate.getItemCount() - 1;
        }
        mRecycleAdapterDate.setSelection(pos);

        // Scroll more one minor item count for date minor to view more date holder
        int more_minor_item = mRecycleAdapterDate.getItemCount();
        if (more_minor_item > 5 && pos < more_minor_item - 1) {
            mRecycleViewDate.scrollToPosition(pos + 1);
        } else {
            mRecycleViewDate.scrollToPosition(pos);
        }

        // Reading the date back from the adapter ensures mCurrentDateStr matches an entry in the
        // list even when the fallback picked the last date.
        mCurrentDateStr = (String) mRecycleAdapterDate.getItem(pos);
        mCurrentDate = Utils.parseStdDate(mCurrentDateStr);
        showSelectedDate(Utils.formatDateThaiBE(mCurrentDate, "dd MMM"));

        showWorkingBar();
        requestUrl = Globals.getEpgByDateXmlUrl(mCurrentDateStr) + Globals.getQueryStamp();
        // Cached programmes are drawn only when present, as after a rotation; otherwise the chosen
        // date is fetched.
        if (mXmlContentEpg != null)
            doRenderEpgItems(mXmlContentEpg);
        else
            renderEpgItems(requestUrl);
    }

    /**
     * Holds the episodeid values already drawn in the latest render, across all channels. The
     * grid draws each id at most once.
     */
    private HashSet mDrawCacheSet = new HashSet();
    public void doRenderEpgItems(final XmlDom xmlEpg) {
        final LayoutInflater inflater = this.getLayoutInflater();
        final List <XmlDom> tags = xmlEpg.tags("channel");

        // Runs on the UI thread before the worker starts, so the grid is empty when new rows
        // arrive.
        mEpgContainer.removeAllViews();
        // A new set with the grid, so a re-render draws every episode again. It also marks the
        // render: rows of an earlier render still running are not added.
        mDrawCacheSet = new HashSet();
        // The worker keeps its own reference so it adds ids to the set for this render even if a
        // newer render replaces the field.
        final HashSet drawCacheSet = mDrawCacheSet;

        new Thread(new Runnable() {

            @Override
            public void run() {

                View dEpgChannel = null;
                for ( int i = 0, tagsSize = tags.size(); i < tagsSize; i++) {
                    XmlDom channel = tags.get(i);
                    final List <XmlDom> episodes = channel.tags("episode");
                    final View rEpgChannel = inflater.inflate(R.layout.list_view_row_epg_channel, mEpgContainer, false);
                    RelativeLayout rlEpgChannelRow = (RelativeLayout) rEpgChannel.findViewById(R.id.epg_channel_row);
                    dEpgChannel = rEpgChannel.findViewById(R.id.sep);

                    rlEpgChannelRow.setTag(channel);


                    for (int j = 0, episodesSize = episodes.size(); j < episodesSize; j++) {
                        XmlDom episode  = episodes.get(j);
                        String uuid_ep = episode.text("episodeid");
                        // Episodes without an episodeid all share the key "0", so only the first
                        // of them is drawn in a render.
                        if (uuid_ep == null) {
                            uuid_ep = "0";
                        }
                        String infoName = episode.text("programname");
                        // Falls back to the name element when programname is absent.
                        if (infoName == null) {
                            infoName = episode.text("name");
                        }

                        String refid = channel.text("refid");
                        // Built for every episode, drawn or not; channelid and programid are
                        // parsed as integers from the XML.
                        final EpisodeHolder episodeHolder = new EpisodeHolder(
                                refid,
                                Integer.parseInt(channel.text("channelid")),
                                Integer.parseInt(episode.text("programid")),
                                uuid_ep, infoName, "");
                        episodeHolder.setCatchUpPeriod(episode.text("dtmstart"), episode.text("dtmstop"));

                        // Skips an episode id already drawn in this render, even when it appears
                        // again under another channel.
                        if (!drawCacheSet.contains(uuid_ep)) {

                            Date dtmStart = Utils.parseStdDateTime(episode.text("dtmstart"));
                            Date dtmStop  = Utils.parseStdDateTime(episode.text("dtmstop"));

                            final View rEpgItem = inflater.inflate(R.layout.list_view_row_epg_item, rlEpgChannelRow, false);
                            TextView dEpgItem = (TextView) rEpgItem.findViewById(android.R.id.text1);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rEpgItem.getLayoutParams();
                            rEpgItem.setOnClickListener(TVGuideActivity.this);
                            rEpgItem.setTag(episodeHolder);

                            dEpgItem.setText(Utils.trim(infoName));
                            // Width comes from the episode's duration and left margin from its
                            // start relative to the selected date, so blocks share one time scale
                            // with the ruler.
                            lp.width = EpgUtils.getEpgWidth(dtmStart, dtmStop);
                            lp.setMargins(EpgUtils.getEpgPosition(dtmStart, mCurrentDate), 0, 0, 0);
                            rEpgItem.setLayoutParams(lp);

                            rlEpgChannelRow.addView(rEpgItem);
                            drawCacheSet.add(uuid_ep);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only adds the row if no newer render has replaced the set meanwhile,
                            // keeping rows from an older request out of the current grid.
                            if (drawCacheSet == mDrawCacheSet)
                                mEpgContainer.addView(rEpgChannel);
                        }
                    });
                }

                final View dLast = dEpgChannel;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWorkingBar();
                        // To hide last Separator
                        if (dLast!=null)
                            dLast.setVisibility(View.GONE);
                    }
                });

                // View.postDelayed runs on the UI thread; the short delay lets the posted rows be
                // added and laid out before scrolling.
                mScrollEpg.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Scroll to current time and channel
                                int timePosition = EpgUtils.getTimePosition(new Date());
                                // The channel offset comes from the app-wide current channel
                                // index, so the grid opens at that channel and at the present
                                // time.
                                int channelPosition = EpgUtils.getChannelPosition(MyApplication.current_channel_index);

                                mScrollLive.scrollTo(0, channelPosition);
                                mScrollTime.scrollTo(timePosition, 0);
                                mScrollEpg.scrollTo(timePosition, channelPosition);

                                // Placed here so the timeline appears right after a render rather
                                // than waiting for the next timer tick.
                                moveTimeline();
                            }
                        }, 100);
            }
        }).start();
    }

    /**
     * Runs on the Timer's own thread, so moveTimeline posts its view work to the UI thread.
     */
    private class MoveTimelineTask extends TimerTask {
        @Override
        public void run() {
            moveTimeline();
        }
    }

    private void moveTimeline() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three values are measured from now against the selected date, so changing
                // date moves or hides the line.
                int timeWidth = EpgUtils.getTimelineWidth(new Date(), mCurrentDate);
                int timelinePosition = EpgUtils.getTimelineLinePosition(new Date(), mCurrentDate);
                int timelineIPosition = EpgUtils.getTimelineIndexPosition(new Date(), mCurrentDate);

                // The indicator's width is updated on every call, including when the line itself
                // is hidden.
                ViewGroup.LayoutParams layoutParams = mTimeIndicator.getLayoutParams();
                layoutParams.width = timeWidth;
                mTimeIndicator.setLayoutParams(layoutParams);

                // A position of -1 means no line for this date and time, so the line and its index
                // marker are hidden.
                if (timelinePosition != -1) {

                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mTimelineLine.getLayoutParams();
                    lp1.setMargins(timelinePosition, 0, 0, 0);
                    // Keeps the line drawn above the programme blocks in the shared layout.
                    mTimelineLine.bringToFront();
                    mTimelineLine.setLayoutParams(lp1);
                    mTimelineLine.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTimelineIndex.getLayoutParams();
                    lp2.setMargins(timelineIPosition, 0, 0, 0);
                    mTimelineIndex.setLayoutParams(lp2);
                    mTimelineIndex.setVisibility(View.VISIBLE);
                } else {
                    mTimelineLine.setVisibility(View.INVISIBLE);
                    mTimelineIndex.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Touches views directly, so it must be called on the UI thread, unlike hideWorkingBar.
     */
    public void showWorkingBar() {
        aq.id(R.id.progressbar_indeterminate).visible();
        if (aq.id(R.id.progressbar_indeterminate).getProgressBar() != null) {
            // The indeterminate spinner is tinted orange with SRC_IN so only its own pixels change
            // colour.
            aq.id(R.id.progressbar_indeterminate).getProgressBar().getIndeterminateDrawable()
                    .setColorFilter(
                            getResources().getColor(R.color.color_orange),
                            PorterDuff.Mode.SRC_IN
                    );
        }
        aq.id(R.id.progressbar_loading).visible();
    }


    public void hideWorkingBar() {
        // The request callbacks call this from OkHttp's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.progressbar_indeterminate).gone();
                aq.id(R.id.progressbar_loading).gone();
            }
        });
    }

    public void startProgramInfoActivity(EpisodeHolder episodeHolder) {
        startProgramInfoActivity(episodeHolder, false);
    }

    /**
     * The snackbar is kept in a field after being shown.
     */
    public void showSnackbar(int strId, int duration, int actionStringResId, View.OnClickListener onClickListener) {
        mSnackbar = Utils.getSnackbar(this, strId, duration, actionStringResId, onClickListener);
        mSnackbar.show();
    }

    /**
     * Request code 1004; a 900 result from the info screen comes back through onActivityResult and
     * closes this screen, while clicks from the grid pass true so the episode's uuid is sent too.
     */
    public void startProgramInfoActivity(EpisodeHolder episodeHolder, boolean setResult) {
        Intent intent = new Intent(this, ProgramInfoActivity.class);
        intent.putExtra("episode_holder", episodeHolder);
        if (setResult)
            intent.putExtra("selected_episode_uuid", episodeHolder.uuidEp);
        startActivityForResult(intent, 1004);
    }

    /**
     * Returns whatever the shared player launcher reports for this episode.
     */
    public boolean startMediaPlayer(EpisodeHolder episodeHolder) {
        return Globals.startMediaPlayerMcbProtocol(this, episodeHolder);
    }

    public void showSelectedDate(String dateStr) {
        mTextDateSelected.setText(dateStr);
    }
}
