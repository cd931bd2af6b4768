/*
 * Shows a landscape TV guide for one channel at a time, with a horizontal channel strip, a
 * vertical list of weekdays, and a grid of programme boxes that scrolls both ways under a time
 * header. On start it renders a date XML and a channel XML, either from saved state or fetched
 * through AQuery. Rendering the dates fixes the Monday to Friday week bounds. Rendering the
 * channels selects the stored channel index and requests that channel's EPG, whose callback draws
 * one row per day. The week labels, the today label and channel clicks change the shared week or
 * channel fields and then rerun the same render chain. A timer started in onResume and stopped in
 * onPause moves the now line every minute, and onTouch mirrors scrolling between the grid, the
 * time header and the date list.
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
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.evvotec.app.dopa.adapter.TVGuideChannelRecycleAdapter;
import net.evvotec.app.dopa.adapter.TVGuideDateRecycleAdapter;
import net.evvotec.lib.EpgUtils;
import net.evvotec.lib.TwoDScrollView;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

import org.xml.sax.SAXException;

/**
 * Acts as its own touch listener for the three scrollers and as click listener for the week
 * labels, the today label and the programme boxes. It is also the item listener for the channel
 * strip.
 */
public class TVGuideEducationActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener
        , TVGuideChannelRecycleAdapter.OnItemClickListener {
    private static final String TAG = "TVGuideEducation";
    /**
     * Number of days from the week's Monday to mWeekDateEpgStop. A value of 5 puts the stop at
     * Saturday 00:00, so the date list and the grid cover Monday to Friday.
     */
    private static final int EPG_DAY_SHOW_EACH_WEEK = 5;

    /**
     * A new task and timer are created in each onResume and cancelled in onPause, because a
     * cancelled TimerTask cannot be scheduled again.
     */
    private MoveTimelineTask taskMoveTimeline;
    private Timer timer;

    /**
     * Reused for every request URL built in onStart and doRenderDateItems. Each ajax call uses the
     * value it holds at the moment the call is made.
     */
    private String requestUrl = "";

    /**
     * Date part of mWeekDateCurrent, saved across recreation. When it equals today's date,
     * getCalendarStartOfWeek uses the current time instead of mWeekDateCurrent.
     */
    private String mWeekDateCurrentStr = "";
    private Date mWeekDateCurrent = new Date();
    /**
     * Midnight of the shown week's Monday, and midnight of the day after its last shown day. Both
     * stay null until doRenderDateItems runs, and the week labels, the today label and EPG drawing
     * all return early while either is null.
     */
    private Date mWeekDateEpgStart = null;
    private Date mWeekDateEpgStop = null;
    /**
     * First and last dates known to the guide. doRenderDateItems writes them from the date XML and
     * doRenderEpgItems overwrites them from the episode list; updatePrevNextEpgWeekButton compares
     * them with the week bounds.
     */
    private String mEpgDatesXmlStart = "";
    private String mEpgDatesXmlStop = "";

    /**
     * Last loaded XML of each kind. It lets onStart and week changes render without a new request,
     * and onSaveInstanceState saves it as strings.
     */
    private XmlDom mXmlContentLive = null;
    private XmlDom mXmlContentDate = null;
    private XmlDom mXmlContentEpg = null;

    /**
     * Channel whose EPG is shown. Its refid builds the EPG URL and its channelid is parsed as an
     * integer for each episode.
     */
    private XmlDom mXmlCurrentChannelData = null;
    /**
     * Episode ids already drawn in the current render. It is cleared at the start of
     * doRenderEpgItems, so each id gets at most one box per render.
     */
    private HashSet mDrawCacheSet = new HashSet();
    /**
     * Channel strip item shown at full opacity; it is dimmed again when another channel is
     * clicked.
     */
    private View mCurrentChannelView = null;

    private LinearLayout mLiveContainer;
    private LinearLayout mEpgContainer;
    private RecyclerView mRecycleViewDate;
    private RecyclerView mRecycleViewLive;
    private TextView mTextToday;
    private TextView mTextDateSelected;
    private View mTimelineLine;
    private View mTimelineIndex;
    private View mTimeIndicator;

    private LinearLayoutManager mLayoutManagerDate;
    private LinearLayoutManager mLayoutManagerLive;
    private TVGuideDateRecycleAdapter mRecycleAdapterDate;
    private TVGuideChannelRecycleAdapter mRecycleAdapterLive;

    private Snackbar mSnackbar;
    /**
     * View on which the current touch gesture began. onTouch mirrors only that view's events and
     * clears it on ACTION_UP.
     */
    private View firstView = null;

    /**
     * aq handles view lookups and the working bar, while aqLive carries every ajax request.
     */
    private AQuery aq;
    private AQuery aqLive;
    private TwoDScrollView mScrollEpg;
    private TwoDScrollView mScrollTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        Utils.lockDeviceOrientationLandscape(this);

        setContentView(R.layout.activity_tvguide_education);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_nav_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The three XML snapshots and the week date come back from the keys written in
        // onSaveInstanceState. A SAXException from any of them is only printed, and the fields
        // after it keep their defaults.
        try {
            if (savedInstanceState != null) {
                mXmlContentLive = new XmlDom(savedInstanceState.getString("xml_content_live"));
                mXmlContentDate = new XmlDom(savedInstanceState.getString("xml_content_date"));
                mXmlContentEpg = new XmlDom(savedInstanceState.getString("xml_content_epg"));
                mWeekDateCurrentStr = savedInstanceState.getString("mWeekDateCurrent");
                mWeekDateCurrent = Utils.parseStdDate(mWeekDateCurrentStr);
            }
        } catch (SAXException ex) {
            ex.printStackTrace();
        }

        // With no saved week the week date is today's date part, so the guide opens on the current
        // week.
        if (mWeekDateCurrentStr.isEmpty()) {
            mWeekDateCurrentStr = Utils.formatXmlDate(new Date()).substring(0, 10);
            mWeekDateCurrent = Utils.parseStdDate(mWeekDateCurrentStr);
        }

        aq = new AQuery(this);
        aqLive = new AQuery(this);

        requestUrl = Globals.getChannelInfoXmlUrl();

        mLiveContainer = (LinearLayout) findViewById(R.id.container_live);
        mEpgContainer = (LinearLayout) findViewById(R.id.container_epg);
        mRecycleViewDate = (RecyclerView) findViewById(R.id.list_view_date);
        mRecycleViewLive = (RecyclerView) findViewById(R.id.list_view_live);
        mScrollEpg = (TwoDScrollView) findViewById(R.id.scroll_view_epg);
        mScrollTime = (TwoDScrollView) findViewById(R.id.scroll_view_time);

        mTimeIndicator = findViewById(R.id.time_indicator);
        mTimelineLine = findViewById(R.id.timeline_line);
        mTimelineIndex = findViewById(R.id.timeline_index);

        mTextToday = (TextView) findViewById(R.id.text_today);
        mTextDateSelected = (TextView) findViewById(R.id.text_date_selected);
        mTextToday.setOnClickListener(this);

        // The date list runs vertically beside the grid with one entry per shown day, and the
        // channel strip runs horizontally.
        mLayoutManagerDate = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycleAdapterDate = new TVGuideDateRecycleAdapter(this);
        mRecycleViewDate.setAdapter(mRecycleAdapterDate);
        mRecycleViewDate.setLayoutManager(mLayoutManagerDate);

        mLayoutManagerLive = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecycleAdapterLive = new TVGuideChannelRecycleAdapter(this);
        mRecycleAdapterLive.SetOnItemClickListener(this);
        mRecycleViewLive.setAdapter(mRecycleAdapterLive);
        mRecycleViewLive.setLayoutManager(mLayoutManagerLive);

        mRecycleViewDate.setHasFixedSize(true);
        mRecycleViewLive.setHasFixedSize(true);

        // Only these three views report touches here; onTouch uses their ids to decide which
        // scrollers follow.
        mScrollTime.setOnTouchListener(this);
        mScrollEpg.setOnTouchListener(this);
        mRecycleViewDate.setOnTouchListener(this);

        Globals.setFontKanda(mTextToday, true);
        Globals.setFontKanda(mTextDateSelected, true);
        Globals.setFontKanda(aq.id(R.id.text_week_prev).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.text_week_next).getTextView(), true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null snapshot is saved as an empty string, and onCreate passes that string to XmlDom
        // on restore.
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
        outState.putString("mWeekDateCurrent", mWeekDateCurrentStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        Utils.getVmMemorySizeClass(this);
        // The search action from the shared menu is hidden on this screen.
        menu.findItem(R.id.action_search).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_about) {
            Toast.makeText(this, Globals.getAboutApp(this), Toast.LENGTH_LONG).show();
            return true;
        }

        // Result code 900 is passed back to the caller before finishing. onActivityResult forwards
        // the same code when a screen started from here returns it.
        if (id == R.id.action_exit) {
            setResult(900);
            finish();
        }

        if (id == android.R.id.home) {
            // Goes to the parent activity of this one, as the platform's up navigation resolves
            // it.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 900) {
            setResult(900);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.getNetworkOnlineStatus(this);

        // Dates come first, so when both XMLs are cached the week bounds exist before
        // doRenderLiveItems requests the EPG that needs them. Cached XML is rendered at once.
        // Otherwise AQuery fetches it with a 900000 ms (15 minute) cache expiry and calls the
        // named method on this activity.
        requestUrl = Globals.getEpgDateXmlUrl() + Globals.getQueryStamp();
        if (mXmlContentDate != null) {
            doRenderDateItems(mXmlContentDate);
        } else {
            aqLive.ajax(requestUrl, XmlDom.class, 900000L, this, "cbRenderDateItems");
        }

        requestUrl = Globals.getChannelInfoXmlUrl() + Globals.getQueryStamp();
        if (mXmlContentLive != null) {
            doRenderLiveItems(mXmlContentLive);
        } else {
            aqLive.ajax(requestUrl, XmlDom.class, 900000L, this, "cbRenderLiveItems");
        }

        // The week bounds are set only after the date XML has been rendered, which may happen in
        // an async callback. The buttons are retried after 3 s; a date callback that comes later
        // sets them itself.
        if (mWeekDateEpgStart == null || mWeekDateEpgStop == null) {
            mRecycleViewDate.postDelayed(new Runnable() {
                public void run() {
                    updatePrevNextEpgWeekButton();
                }
            }, 3000L);
            return;
        }

        updatePrevNextEpgWeekButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first timeline move comes 60 s after resume and then every 60 s. The first placement
        // after a render comes from doRenderEpgItems.
        timer = new Timer();
        taskMoveTimeline = new MoveTimelineTask();
        timer.schedule(taskMoveTimeline, 60000L, 60000L);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling stops the timer thread so no timeline updates run while the activity is
        // paused. Both references are nulled and rebuilt in onResume.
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

    // Keeps the EPG grid, the time header and the date list scrolling together
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();
        boolean shouldActionRemove = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The first DOWN or MOVE event fixes which view leads the gesture. Events from any
                // other view skip the mirroring below.
                if (firstView == null) {
                    firstView = v;
                }
                break;
            case MotionEvent.ACTION_UP:
                // UP counts as a click on the view and ends the gesture once this last event has
                // been forwarded.
                v.performClick();
                shouldActionRemove = true;
                break;
        }

        if (firstView != null && v.getId() == firstView.getId()) {
            switch (v.getId()) {
                case R.id.scroll_view_live:
                case R.id.list_view_date:
                    // The date list drives the grid and the time header. It returns false so the
                    // list still handles the event itself.
                    mScrollTime.onTouchEvent(ev);
                    mScrollEpg.onTouchEvent(ev);

                    if (shouldActionRemove) {
                        firstView = null;
                    }
                    return false;
                case R.id.scroll_view_epg:
                    // The grid scrolls first. The time header is then moved to the grid's x offset
                    // and the date list to its y offset, and both also get the event; returning
                    // true consumes it.
                    mScrollEpg.onTouchEvent(ev);
                    mScrollTime.scrollTo(mScrollEpg.getScrollX(), 0);
                    mRecycleViewDate.scrollTo(0, mScrollEpg.getScrollY());
                    mScrollTime.onTouchEvent(ev);
                    mRecycleViewDate.onTouchEvent(ev);

                    if (shouldActionRemove) {
                        firstView = null;
                    }
                    return true;
                case R.id.scroll_view_time:
                    // The time header only passes the event to the grid. Returning false lets the
                    // header handle it too.
                    mScrollEpg.onTouchEvent(ev);

                    if (shouldActionRemove) {
                        firstView = null;
                    }
                    return false;
            }
        }

        // Events outside a mirrored gesture go straight to the touched view.
        if (v != null) {
            v.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void onItemClick(View v, int position) {
        int channel_index = position;

        if (v != null && v.getParent() instanceof RecyclerView) {
            int id = ((RecyclerView)v.getParent()).getId();
            if (id == R.id.list_view_live) {
                // Clicking the channel that is already selected does nothing.
                if (mRecycleAdapterLive.getSelectedItemPosition() == channel_index)
                    return;

                showWorkingBar();

                // The channel's XML is carried as the tag of the item's photo view. Without it no
                // EPG is requested and the working bar is hidden again.
                XmlDom xmlChannel = (XmlDom) v.findViewById(R.id.photo).getTag();
                if (xmlChannel == null) {
                    hideWorkingBar();
                    return;
                }

                // Dims the previously highlighted item. Before any click has set
                // mCurrentChannelView, that item is taken from the adapter's selection.
                if (mCurrentChannelView != null) {
                    mCurrentChannelView.findViewById(R.id.photo).setAlpha(0.5f);
                } else if (mRecycleAdapterLive.getSelectedView() != null) {
                    mCurrentChannelView = mRecycleAdapterLive.getSelectedView();
                    mCurrentChannelView.findViewById(R.id.photo).setAlpha(0.5f);
                }

                mCurrentChannelView = v; // set new select image view
                mCurrentChannelView.findViewById(R.id.photo).setAlpha(1.0f);

                // The index is kept in MyApplication so doRenderLiveItems selects the same channel
                // when the list is rendered again.
                MyApplication.current_channel_index = channel_index;
                mRecycleAdapterLive.setSelection(MyApplication.current_channel_index);
                mXmlCurrentChannelData = xmlChannel;
                // The callback hides the working bar on failure, and doRenderEpgItems hides it
                // after drawing the grid for the shown week.
                aqLive.ajax(Globals.getChannelEpgInfoXmlUrl(xmlChannel.text("refid")), XmlDom.class, 900000L, this, "cbRenderEpgItems");
            }
        }
    }

    @Override
    public void onClick(View btn) {
        if (btn.getId() == R.id.text_week_prev) {
            if (mWeekDateEpgStart == null || mWeekDateEpgStop == null)
                return;

            showWorkingBar();

            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(mWeekDateEpgStart);
            // Seven days are subtracted from the shown week's Monday (which from Friday 16:00 is
            // already the next week's), and getCalendarStartOfWeek then keeps that Monday.
            c.add(java.util.Calendar.DAY_OF_MONTH, -7);
            // The shifted date becomes the week date. doRenderDateItems rebuilds the date list and
            // the week bounds from it and redraws the EPG; the labels are then checked against the
            // new bounds.
            mWeekDateCurrent = c.getTime();
            mWeekDateCurrentStr = Utils.formatXmlDate(mWeekDateCurrent).substring(0, 10);
            doRenderDateItems(mXmlContentDate);
            updatePrevNextEpgWeekButton();

        } else if (btn.getId() == R.id.text_week_next) {
            if (mWeekDateEpgStart == null || mWeekDateEpgStop == null)
                return;

            showWorkingBar();

            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(mWeekDateEpgStart);
            // Example: a week starting Monday the 10th moves to Monday the 17th, which
            // getCalendarStartOfWeek keeps as the new start.
            c.add(java.util.Calendar.DAY_OF_MONTH, 7);
            mWeekDateCurrent = c.getTime();
            mWeekDateCurrentStr = Utils.formatXmlDate(mWeekDateCurrent).substring(0, 10);
            doRenderDateItems(mXmlContentDate);
            updatePrevNextEpgWeekButton();

        } else if (btn.getId() == R.id.text_today) {
            if (mWeekDateEpgStart == null || mWeekDateEpgStop == null)
                return;

            // The comparison is strict, so today equal to mWeekDateEpgStart counts as outside the
            // week and takes the re-render branch instead of just scrolling.
            Date today = Utils.truncateDate(new Date());
            if (today.after(mWeekDateEpgStart) && today.before(mWeekDateEpgStop))
            {
                // Inside the shown week only the grid and the time header jump to the current
                // time.
                int scrollx = EpgUtils.getTimePosition(new Date());
                mScrollTime.scrollTo(scrollx, 0);
                mScrollEpg.scrollTo(scrollx, 0);
            }
            else {
                showWorkingBar();
                mWeekDateCurrent = today;
                mWeekDateCurrentStr = Utils.formatXmlDate(mWeekDateCurrent).substring(0, 10);
                doRenderDateItems(mXmlContentDate);
            }

            updatePrevNextEpgWeekButton();

        } else {
            // Any other click comes from a programme box, whose tag is its EpisodeHolder.
            EpisodeHolder episode = (EpisodeHolder) btn.getTag();
            startProgramInfoActivity(episode, true);
        }
    }

    // aquery's ajax callback
    public void cbRenderLiveItems(String url, XmlDom xml, AjaxStatus ajaxStatus) {
        // A null result or a network error only hides the working bar, and the earlier channel XML
        // stays in place.
        if (xml == null || ajaxStatus.getCode() == AjaxStatus.NETWORK_ERROR) {
            hideWorkingBar();
            return;
        }

        mXmlContentLive = xml;
        doRenderLiveItems(xml);
    }

    // aquery's ajax callback
    public void cbRenderDateItems(String url, XmlDom xml, AjaxStatus ajaxStatus) {
        // On failure the week bounds stay as they were, so the week labels, the today label and
        // EPG drawing keep their previous state.
        if (xml == null || ajaxStatus.getCode() == AjaxStatus.NETWORK_ERROR) {
            hideWorkingBar();
            return;
        }

        mXmlContentDate = xml;
        doRenderDateItems(xml);
        // The week bounds are set now, also when the retry in onStart came too early.
        updatePrevNextEpgWeekButton();
    }

    // aquery's ajax callback
    public void cbRenderEpgItems(String url, XmlDom xml, AjaxStatus ajaxStatus) {
        // On failure the grid keeps what was drawn before, and only the working bar is hidden.
        if (xml == null || ajaxStatus.getCode() == AjaxStatus.NETWORK_ERROR) {
            hideWorkingBar();
            return;
        }

        mXmlContentEpg = xml;
        doRenderEpgItems(xml);
    }

    public void doRenderLiveItems(XmlDom xml) {
        List<XmlDom> tags = xml.tags("channel");
        XmlDom xmlChannel = null;

        // A first channel whose trimmed refid equals the fixed marker is left out of the strip and
        // of the index range.
        if (!tags.isEmpty() && tags.get(0).text("refid").trim().equals("**999***")) {
            tags.remove(0);
        }
        // A saved index past the end of a shorter list falls back to the first channel.
        if (MyApplication.current_channel_index >= tags.size()) {
            MyApplication.current_channel_index = 0;
        }

        // The list and selection are set right away. The scroll to the selected channel runs 200
        // ms later, after the strip has had time to lay out.
        mRecycleAdapterLive.setList(tags);
        mRecycleAdapterLive.setSelection(MyApplication.current_channel_index);
        // Whatever the adapter reports as selected becomes the item to dim on the next channel
        // click.
        mCurrentChannelView = mRecycleAdapterLive.getSelectedView();
        mRecycleViewLive.postDelayed(new Runnable() {
            public void run() {
                mRecycleViewLive.scrollToPosition(MyApplication.current_channel_index);
            }
        }, 200L);
        // Without channels there is no EPG to request.
        if (tags.isEmpty()) {
            hideWorkingBar();
            return;
        }
        // Each channel render requests that channel's EPG, so reloading the channel list also
        // redraws the grid.
        xmlChannel = tags.get(MyApplication.current_channel_index);
        mXmlCurrentChannelData = xmlChannel;
        aqLive.ajax(Globals.getChannelEpgInfoXmlUrl(xmlChannel.text("refid")), XmlDom.class, 900000L, this, "cbRenderEpgItems");
    }

    public void doRenderDateItems(XmlDom xml) {
        // Get date tag
        List<XmlDom> tags = xml.tags("string");

        // Without string tags, the first and last dates from earlier renders are kept.
        if (!tags.isEmpty()) {
            // Get the first and last date tag
            mEpgDatesXmlStart = tags.get(0).text();
            mEpgDatesXmlStop = tags.get(tags.size() - 1).text();
        }

        // Date range of the week to show
        Calendar calendar = getCalendarStartOfWeek();
        mWeekDateEpgStart = calendar.getTime();
        // Example: a Monday 10th 00:00 start gives a stop of Saturday 15th 00:00, so
        // createFromDate and createToDate span the 10th to the 15th.
        calendar.add(Calendar.DAY_OF_MONTH, EPG_DAY_SHOW_EACH_WEEK);
        mWeekDateEpgStop = calendar.getTime();
        String createFromDate = Utils.formatXmlDate(mWeekDateEpgStart).substring(0, 10);
        String createToDate = Utils.formatXmlDate(mWeekDateEpgStop).substring(0, 10);

        List<XmlDom> dateList = new ArrayList<XmlDom>();

        // Check epg start date
        if (mEpgDatesXmlStart.compareTo(createFromDate) > 0) {
            String date;
            Calendar epgStart = Calendar.getInstance();
            epgStart.setTime(Utils.parseStdDate(mEpgDatesXmlStart));
            // When the guide starts after the week's Monday, placeholder dates fill the gap. A
            // first date on a Wednesday has DAY_OF_WEEK 4, so the calendar steps back 2 days and
            // adds Monday and Tuesday ahead of the real dates. A Monday start gives 0 and a Sunday
            // start gives -1, and neither adds placeholders.
            int daysOfFirstWeek = epgStart.get(Calendar.DAY_OF_WEEK) - 2;
            epgStart.add(Calendar.DAY_OF_MONTH, -daysOfFirstWeek);

            for (int i = 1; i <= daysOfFirstWeek; i++) {
                try {
                    date = Utils.formatXmlDate(epgStart.getTime()).substring(0, 10);
                    // Placeholders are wrapped as string tags, so the adapter gets the same shape
                    // as the loaded dates. A SAXException only leaves that date out.
                    XmlDom xmlDate = new XmlDom("<string>" + date + "</string>");
                    dateList.add(xmlDate);
                    epgStart.add(Calendar.DAY_OF_MONTH, 1);
                } catch (SAXException ex) {
                }
            }
        }

        for (XmlDom tagDate : tags) {
            // Dates are compared as strings, with the from date inclusive and the to date
            // exclusive. With a Saturday stop, only Monday to Friday are listed.
            if (tagDate.text().compareTo(createFromDate) >= 0 &&
                    tagDate.text().compareTo(createToDate) < 0) {
                dateList.add(tagDate);
            }
        }

        mRecycleAdapterDate.setList(dateList);

        // Check and create channel Epg content
        if (mXmlCurrentChannelData == null)
            return;

        // The channel EPG is redrawn for the new week. Cached EPG XML is reused as it is, because
        // doRenderEpgItems filters episodes by the week bounds just set.
        showWorkingBar();

        requestUrl = Globals.getChannelEpgInfoXmlUrl(mXmlCurrentChannelData.text("refid")) + Globals.getQueryStamp();
        if (mXmlContentEpg != null) {
            doRenderEpgItems(mXmlContentEpg);
        } else {
            aqLive.ajax(requestUrl, XmlDom.class, 900000L, this, "cbRenderEpgItems");
        }
    }

    public void doRenderEpgItems(final XmlDom xml) {
        final LayoutInflater inflater = getLayoutInflater();

        // The grid and the drawn-id set are cleared before the null checks, so a call without data
        // leaves an empty grid and does not touch the working bar.
        mDrawCacheSet.clear();
        mEpgContainer.removeAllViews();

        if (xml == null || mXmlCurrentChannelData == null || mWeekDateEpgStart == null || mWeekDateEpgStop == null)
            return;

        // Rows are built later on the UI thread through the grid's message queue.
        mScrollEpg.post(new Runnable() {
            public void run() {
                int i = 0;
                // channelid must be integer text, because Integer.parseInt throws otherwise.
                final int channelId = Integer.parseInt(mXmlCurrentChannelData.text("channelid").trim());
                final String refId = mXmlCurrentChannelData.text("refid");
                View rowView = null;
                RelativeLayout epgRow = null;
                View view = null;
                View sep = null;
                EpisodeHolder episode = null;
                XmlDom epgItem;
                Date dtmStart, dtmStop, fixedDate = null;
                Calendar calendar;
                String epgTitle, epgStartDate = "";
                String epgDateStart;

                List<XmlDom> items = xml.tags("episode");
                int size = items.size();

                if (!items.isEmpty()) {
                    // The episode dates replace the date-list range in mEpgDatesXmlStart and
                    // mEpgDatesXmlStop, and the week labels read those values the next time they
                    // are updated.
                    mEpgDatesXmlStart = items.get(0).text("dtmstart").substring(0, 10);
                    mEpgDatesXmlStop = items.get(items.size() - 1).text("dtmstart").substring(0, 10);
                }

                String createFromDate = Utils.formatXmlDate(mWeekDateEpgStart).substring(0, 10);
                if (mEpgDatesXmlStart.compareTo(createFromDate) > 0) {
                    Calendar epgStart = Calendar.getInstance();
                    epgStart.setTime(Utils.parseStdDate(mEpgDatesXmlStart));
                    // Uses the same count as doRenderDateItems, so the grid gets one empty row for
                    // each placeholder date and its rows line up with the date list.
                    int daysOfFirstWeek = epgStart.get(Calendar.DAY_OF_WEEK) - 2;

                    // Empty rows for the days before the first EPG date
                    for (i = 1; i <= daysOfFirstWeek; i++) {
                        View emptyRow = inflater.inflate(R.layout.list_view_row_epg_channel, mEpgContainer, false);
                        mEpgContainer.addView(emptyRow);
                    }
                }

                i = 0;
                while ( i < size )
                {
                    epgItem = items.get(i);
                    String episodeId = epgItem.text("episodeid");
                    // A missing episodeid becomes "0" and a missing programname falls back to
                    // name. mDrawCacheSet is keyed by this id.
                    episodeId = (episodeId == null) ? "0" : episodeId;
                    epgTitle = epgItem.text("programname");
                    epgTitle = (epgTitle == null) ? epgItem.text("name") : epgTitle;
                    // "&amp;" is replaced, so titles that still carry the escaped form show a
                    // plain ampersand.
                    epgTitle = epgTitle.replace("&amp;", "&");

                    episode = new EpisodeHolder(
                            refId,
                            channelId,
                            Integer.parseInt(epgItem.text("programid")),
                            episodeId,
                            epgTitle,
                            ""
                    );
                    episode.setCatchUpPeriod(epgItem.text("dtmstart"), epgItem.text("dtmstop"));

                    // Skip episodes without a start time
                    if (episode.dtStart == null) {
                        i++;
                        continue;
                    }

                    // Skip episodes outside the shown week
                    if (episode.dtStart.before(mWeekDateEpgStart) || episode.dtStart.after(mWeekDateEpgStop)) {
                        i++;
                        continue;
                    }

                    calendar = Calendar.getInstance();
                    calendar.setTime(episode.dtStart);
                    // Only the start time counts. Starts from 08:30 to 16:29 are drawn, so
                    // episodes starting at 08:29 or 16:30 are left out even if they run into that
                    // window.
                    int hourStart = calendar.get(Calendar.HOUR_OF_DAY);
                    int minuteStart = calendar.get(Calendar.MINUTE);

                    // Only draw episodes starting inside the shown hours
                    if ((hourStart > 8 || (hourStart == 8 && minuteStart >= 30)) && (hourStart < 16 || (hourStart == 16 && minuteStart < 30))) {
                        // An episode id already drawn in this render gets no second box.
                        if (!mDrawCacheSet.contains(episodeId)) {
                            // Only draw when is the same date, or create next row for the next date
                            epgDateStart = epgItem.text("dtmstart").substring(0, 10);
                            fixedDate = Utils.parseStdDate(epgDateStart);
                            // Rows follow the order of the episodes: each change of start date
                            // adds the current row and opens a new one. The XML is therefore
                            // expected to list episodes by date, and a date seen again later would
                            // start another row.
                            if (!epgStartDate.equals(epgDateStart)) {
                                if (rowView != null) {
                                    mEpgContainer.addView(rowView);
                                }
                                rowView = inflater.inflate(R.layout.list_view_row_epg_channel, mEpgContainer, false);
                                epgRow = (RelativeLayout) rowView.findViewById(R.id.epg_channel_row);
                                sep = rowView.findViewById(R.id.sep);
                                epgRow.setTag(xml);
                                epgStartDate = epgDateStart;
                            }

                            dtmStart = Utils.parseStdDateTime(epgItem.text("dtmstart"));
                            dtmStop = Utils.parseStdDateTime(epgItem.text("dtmstop"));

                            // Draw box item of EPG
                            final RelativeLayout layoutEpg = epgRow;
                            view = inflater.inflate(R.layout.list_view_row_epg_item, layoutEpg, false);

                            TextView title = (TextView) view.findViewById(android.R.id.text1);
                            RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                            view.setOnClickListener(TVGuideEducationActivity.this);
                            view.setTag(episode);
                            title.setText(Utils.trim(epgTitle));

                            // The box width comes from the start and stop times, and its left
                            // margin from the start's position relative to its start date, both
                            // computed by EpgUtils.
                            viewLayoutParams.width = EpgUtils.getEpgWidth(dtmStart, dtmStop);
                            viewLayoutParams.setMargins(EpgUtils.getEpgPosition(dtmStart, fixedDate), 0, 0, 0);
                            view.setLayoutParams(viewLayoutParams);

                            layoutEpg.addView(view);
                            mDrawCacheSet.add(episodeId);
                        }
                    }
                    i++;
                }

                // The last row is added here, since every other row is added only when the next
                // date begins.
                if (rowView != null) {
                    mEpgContainer.addView(rowView);
                }

                // Only the separator of the last row built is hidden.
                if(sep != null){
                    sep.setVisibility(View.GONE);
                }
                // Once the rows are in place, the time header and the grid scroll to the current
                // time, the now line is placed and the working bar is hidden.
                mScrollEpg.postDelayed(new Runnable() {
                    public void run() {
                        int scrollx = EpgUtils.getTimePosition(new Date());
                        mScrollTime.scrollTo(scrollx, 0);
                        mScrollEpg.scrollTo(scrollx, 0);

                        moveTimeline();
                        hideWorkingBar();
                    }
                }, 100L);
            }
        });
    }

    private void moveTimeline() {
        // Runs on the UI thread because MoveTimelineTask calls this from the Timer's own thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Date now = new Date();
                Date truncateDate = EpgUtils.removeTime(now, Calendar.HOUR_OF_DAY);
                int width = EpgUtils.getTimelineWidth(now, truncateDate);
                int timelineLinePosition = EpgUtils.getTimelineLinePosition(now, truncateDate);
                int timelineIndexPosition = EpgUtils.getTimelineIndexPosition(now, truncateDate);

                // The time indicator's width is recomputed from the current time on every call.
                ViewGroup.LayoutParams viewLayoutParams = mTimeIndicator.getLayoutParams();
                viewLayoutParams.width = width;
                mTimeIndicator.setLayoutParams(viewLayoutParams);

                // A value of -1 from EpgUtils hides the line and its index marker; any other value
                // becomes their left margin. bringToFront keeps the line above the drawn rows.
                if(timelineLinePosition != -1){
                        RelativeLayout.LayoutParams timelineLayoutParams = (RelativeLayout.LayoutParams) mTimelineLine.getLayoutParams();
                        timelineLayoutParams.setMargins(timelineLinePosition, 0, 0, 0);
                        mTimelineLine.bringToFront();
                        mTimelineLine.setLayoutParams(timelineLayoutParams);
                        mTimelineLine.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams timelineIndexLayoutParams = (RelativeLayout.LayoutParams) mTimelineIndex.getLayoutParams();
                        timelineIndexLayoutParams.setMargins(timelineIndexPosition, 0, 0, 0);
                        mTimelineIndex.setLayoutParams(timelineIndexLayoutParams);
                        mTimelineIndex.setVisibility(View.VISIBLE);
                } else {
                    mTimelineLine.setVisibility(View.INVISIBLE);
                    mTimelineIndex.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void showWorkingBar() {
        aq.id(R.id.progressbar_indeterminate).visible();

        // The orange tint is applied only when the lookup yields a progress bar.
        if(aq.id(R.id.progressbar_indeterminate).getProgressBar()!=null) {
            aq.id(R.id.progressbar_indeterminate).getProgressBar().
                    getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_orange), PorterDuff.Mode.SRC_IN);
        }

        aq.id(R.id.progressbar_loading).visible();
    }

    public void hideWorkingBar() {
        aq.id(R.id.progressbar_indeterminate).gone();
        aq.id(R.id.progressbar_loading).gone();
    }

    /**
     * Each run moves the now line. It is scheduled in onResume and cancelled in onPause.
     */
    private class MoveTimelineTask extends TimerTask {
        @Override
        public void run() {
            moveTimeline();
        }
    }

    private Calendar getCalendarStartOfWeek() {
        Calendar calendar = Calendar.getInstance();
        String today = Utils.formatXmlDate(calendar.getTime());

        // Unless the week date equals today's date, the calendar starts from mWeekDateCurrent.
        // Week navigation therefore keeps its chosen date, while the current week follows the
        // clock, including the hour used by the Friday rule.
        if (!mWeekDateCurrentStr.substring(0, 10).equals(today.substring(0, 10))) {
            calendar.setTime(mWeekDateCurrent);
        }

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Moves to the Monday of the current week, because DAY_OF_WEEK counts Sunday as 1 and
        // Monday as 2. Wednesday (4) goes back 2 days, and Sunday (1) goes forward 1 day to the
        // following Monday. From Friday 16:00 onward, Saturday included, the next week's Monday is
        // used instead.
        calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek + 2);
        // Example: Friday 17:00 (DAY_OF_WEEK 6) goes back 4 days to Monday and then forward 7.
        // Saturday (7) goes back 5 days and then forward 7, which lands two days later on the next
        // Monday.
        if (dayOfWeek == Calendar.SATURDAY || (dayOfWeek == Calendar.FRIDAY && calendar.get(Calendar.HOUR_OF_DAY) >= 16)) {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        }

        // Clear time of day to 0
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private void updatePrevNextEpgWeekButton() {
        if (mWeekDateEpgStart == null || mWeekDateEpgStop == null) return;

        String createFromDate = Utils.formatXmlDate(mWeekDateEpgStart).substring(0, 10);
        String createToDate = Utils.formatXmlDate(mWeekDateEpgStop).substring(0, 10);

        // Previous is enabled while the guide's first date lies before the week's Monday, and next
        // while its last date lies after the stop date. Otherwise the label gets a null listener
        // and gray text.
        if (mEpgDatesXmlStart.compareTo(createFromDate) < 0) {
            aq.id(R.id.text_week_prev).clicked(TVGuideEducationActivity.this);
            aq.id(R.id.text_week_prev).textColor(getResources().getColor(R.color.color_dark_green));
        } else {
            aq.id(R.id.text_week_prev).clicked((View.OnClickListener)null);
            aq.id(R.id.text_week_prev).textColor(getResources().getColor(R.color.color_dark_gray));
        }

        if (mEpgDatesXmlStop.compareTo(createToDate) > 0) {
            aq.id(R.id.text_week_next).clicked(TVGuideEducationActivity.this);
            aq.id(R.id.text_week_next).textColor(getResources().getColor(R.color.color_dark_green));
        } else {
            aq.id(R.id.text_week_next).clicked((View.OnClickListener)null);
            aq.id(R.id.text_week_next).textColor(getResources().getColor(R.color.color_dark_gray));
        }
    }

    public void showSnackbar(int strId, int duration, int actionStringResId, View.OnClickListener listener) {
        // The snackbar is kept in a field and shown at once.
        mSnackbar = Utils.getSnackbar(this, strId, duration, actionStringResId, listener);
        mSnackbar.show();
    }

    public void startProgramInfoActivity(EpisodeHolder episode, boolean showPlayButton) {
        Intent intent = new Intent(this, ProgramInfoActivity.class);
        // Uses request code 1004; a 900 result from that screen is forwarded by onActivityResult.
        intent.putExtra("episode_holder", episode);
        if (showPlayButton && episode != null) {
            // The uuid extra is added only when the play button is wanted and an episode is
            // present.
            intent.putExtra("selected_episode_uuid", episode.uuidEp);
        }
        startActivityForResult(intent, 1004);
    }

    public boolean startMediaPlayer(EpisodeHolder episode) {
        // Returns whether Globals found a player for the episode.
        boolean playerFound = Globals.startMediaPlayerMcbProtocol(this, episode);
        if (!playerFound) {
            return false;
        }
        return true;
    }
}
