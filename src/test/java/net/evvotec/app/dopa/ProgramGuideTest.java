/*
 * These tests check programme info on the phone and tablet layouts, the channel guide, the
 * school-week education guide and the date strip adapter, all against the box server from
 * BoxTestCase. Each test runs with the default time zone set to Asia/Bangkok and the channels
 * already cached. Afterwards the zone and MyApplication.current_channel_index are restored,
 * because both are JVM-wide and some tests change them. The grid helpers find a cell by the HH:mm
 * of its EpisodeHolder's start and read its day. They can also send a synthetic drag to a scroll
 * view. boxBehind puts a local proxy in front of the box and points the app's server preference at
 * it. A latch then decides when each request is answered, and a flag decides whether the answer is
 * the box's own or a 500.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.Constants;
import com.androidquery.util.XmlDom;

import com.sun.net.httpserver.HttpServer;

import net.evvotec.app.dopa.adapter.TVGuideDateRecycleAdapter;
import net.evvotec.lib.TwoDScrollView;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Programme info and the two TV guide screens against the stand-in box. */
public class ProgramGuideTest extends BoxTestCase {
    private TimeZone zone;
    private int channelIndex;

    /** The devices the app is made for keep Thai time, as the box's guide does. */
    @Before
    public void thaiClockAndChannels() throws Exception {
        // Both values are saved before either is changed. This way restoreClockAndChannel always
        // puts back the pre-test values.
        zone = TimeZone.getDefault();
        channelIndex = MyApplication.current_channel_index;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        cacheChannels();
    }

    @After
    public void restoreClockAndChannel() {
        TimeZone.setDefault(zone);
        MyApplication.current_channel_index = channelIndex;
    }

    private static String text(View root, int id) {
        // The text is trimmed, so padding spaces in layouts do not break the equality checks.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** As Home's tabs start it: a programme of a channel, no episode chosen. */
    private static ProgramInfoActivity startProgramInfo(EpisodeHolder programme) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProgramInfoActivity.class)
                .putExtra(ProgramInfoActivity.EPISODE_HOLDER, programme);
        return Robolectric.buildActivity(ProgramInfoActivity.class, it).setup().get();
    }

    private static boolean same(Drawable d, Activity act, int resId) {
        // Drawables loaded from the same resource share a ConstantState. This checks which image a
        // view shows without comparing bitmaps, and a null drawable counts as no match.
        return d != null && d.getConstantState() == act.getResources().getDrawable(resId).getConstantState();
    }

    @Test
    public void programInfoOnPhoneShowsProgrammeAndCatchup() throws Exception {
        ProgramInfoActivity act = startProgramInfo(new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        View root = act.getWindow().getDecorView();
        assertFalse(Utils.isTablet(act));
        waitFor(() -> "Nature Documentary".equals(text(root, R.id.title)));
        assertEquals("Channel One", text(root, R.id.channel_name));
        assertTrue(text(root, R.id.detail).contains("09:00-18:00"));
        // The image URL is read from the view tag that AQuery sets under Constants.TAG_URL.
        assertTrue(((String) root.findViewById(R.id.photo).getTag(Constants.TAG_URL)).endsWith("/image/program-103.png"));

        ViewPager pager = (ViewPager) act.findViewById(R.id.program_pager);
        // The phone layout pages between two pages, and it opens on the second one, at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> text(root, R.id.synopsis).equals("Wildlife from around the world."));

        // 15 days of the daily 09:00 programme, newest first, each marked by the box's answer
        ListView list = (ListView) act.findViewById(R.id.list_view_catchup);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        // The adapter holds all 15 rows, while getChildCount counts only the rows laid out on
        // screen.
        assertEquals(15, list.getAdapter().getCount());
        Date now = new Date();
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                EpisodeHolder h = (EpisodeHolder) list.getChildAt(i).getTag();
                Drawable icon = ((ImageView) list.getChildAt(i).findViewById(R.id.icon_record)).getDrawable();
                // An episode that has already ended must show the recorded icon, and one still
                // running or to come must show the plain icon. The loop repeats until every
                // visible row matches.
                if (!same(icon, act, h.dtStop.before(now) ? R.drawable.icon_record_on : R.drawable.icon_record))
                    return false;
            }
            return true;
        });
        EpisodeHolder first = (EpisodeHolder) list.getChildAt(0).getTag();
        EpisodeHolder second = (EpisodeHolder) list.getChildAt(1).getTag();
        // Because rows are newest first and the programme is daily, the first row must have
        // started within the last 24 hours. The second must have started exactly 86400000 ms, one
        // day, earlier.
        assertTrue(first.dtStart.before(now) && first.dtStart.after(new Date(now.getTime() - 86400000L)));
        assertEquals(86400000L, first.dtStart.getTime() - second.dtStart.getTime());

        // About, then Exit with 900
        ShadowActivity sh = Shadows.shadowOf(act);
        // clickMenuItem runs the activity's options item handling as a real menu tap would.
        sh.clickMenuItem(R.id.action_about);
        assertEquals(Globals.getAboutApp(act), ShadowToast.getTextOfLatestToast());
        sh.clickMenuItem(R.id.action_exit);
        assertTrue(act.isFinishing());
        assertEquals(900, sh.getResultCode());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void programInfoOnTabletShowsPanels() throws Exception {
        ProgramInfoActivity act = startProgramInfo(new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        View root = act.getWindow().getDecorView();
        assertTrue(Utils.isTablet(act));
        // The tablet layout has no pager. The synopsis and catch-up are separate fragments next to
        // an embedded player.
        assertNull(act.findViewById(R.id.program_pager));
        assertNotNull(act.findViewById(R.id.fragment_fbb_media_player));
        assertEquals(View.GONE, act.findViewById(R.id.frame_upcoming).getVisibility());
        waitFor(() -> "Nature Documentary".equals(text(root, R.id.title)));
        ProgramSynopsisFragment synopsis = (ProgramSynopsisFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_synopsis);
        waitFor(() -> text(synopsis.getView(), R.id.synopsis).equals("Wildlife from around the world."));
        ProgramCatchupFragment catchup = (ProgramCatchupFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_catchup);
        ListView list = (ListView) catchup.getView().findViewById(R.id.list_view_catchup);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
    }

    @Test
    public void programInfoWarnsWhenTheBoxHasNoInfoForTheChannel() throws Exception {
        ProgramInfoActivity act = startProgramInfo(new EpisodeHolder("ch9", 9, 900, "0", "Unknown", ""));
        View root = act.getWindow().getDecorView();
        // For channel ch9 the box has no info, so the warning bar with the connection-failed text
        // replaces the loading bar.
        waitFor(() -> act.findViewById(R.id.warning_bar).getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.title_internet_connection_failed), text(root, R.id.text_warning));
        assertEquals(View.GONE, act.findViewById(R.id.progressbar_loading).getVisibility());
    }

    @Test
    public void programInfoWithoutAnEpisodeRendersTheChannelsProgramme() throws Exception {
        // The activity is built without an intent, so no episode is passed in.
        ProgramInfoActivity act = Robolectric.buildActivity(ProgramInfoActivity.class).setup().get();
        // The programme XML is fetched synchronously on the test thread and handed straight to
        // doRenderProgramInfo.
        String xml = new OkHttpClient().newCall(new Request.Builder().url(Globals.getProgramInfoXmlUrl("ch1")).build())
                .execute().body().string();
        act.doRenderProgramInfo(new XmlDom(xml));
        assertEquals("Channel One", act.getChannelName());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void programInfoPanelsRecoverFromFailedFetches() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProgramInfoActivity.class)
                .putExtra(ProgramInfoActivity.EPISODE_HOLDER, new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        ActivityController<ProgramInfoActivity> ctl = Robolectric.buildActivity(ProgramInfoActivity.class, it).setup();
        ProgramInfoActivity act = ctl.get();
        ProgramSynopsisFragment synopsis = (ProgramSynopsisFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_synopsis);
        ProgramCatchupFragment catchup = (ProgramCatchupFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_catchup);
        ListView list = (ListView) catchup.getView().findViewById(R.id.list_view_catchup);
        waitFor(() -> text(synopsis.getView(), R.id.synopsis).startsWith("Wildlife") && list.getAdapter() != null);

        // A channel the box has no guide for: the catch-up and upcoming panels stop their working bar
        View bar = act.findViewById(R.id.progressbar_indeterminate);
        // Switching the catch-up fragment to ch9 shows the shared working bar at once. Once the
        // empty answer is handled, the bar must be hidden again.
        catchup.setInstance(9, 900, "ch9");
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitFor(() -> bar.getVisibility() == View.GONE);
        // commitNow attaches the upcoming fragment synchronously, so its bar state can be checked
        // on the next line.
        act.getSupportFragmentManager().beginTransaction().add(ProgramUpcomingFragment.newInstance(9, 900, "ch9"), "upcoming").commitNow();
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitFor(() -> bar.getVisibility() == View.GONE);

        // The synopsis switched to another channel while the box is away shows it once back
        String box = "127.0.0.1:" + BoxTestCase.box.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("custom_streaming_server_name", "127.0.0.1:1").commit();
        synopsis.setInstance(2, 203, "ch2");
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("custom_streaming_server_name", box).commit();
        // Pausing, stopping, restarting and resuming the same instance must make the synopsis
        // fetch its channel again.
        ctl.pause().stop().restart().resume();
        waitFor(() -> text(synopsis.getView(), R.id.synopsis).equals("League matches."));
        // and the catch-up rows stay those of their own channel
        assertEquals("ch1", ((EpisodeHolder) list.getAdapter().getView(0, null, list).getTag()).chRefId);
    }

    /** The cell of the grid's channel row (or week's day row) that starts at the time, or null. */
    private static View cell(Activity act, int row, String hhmm) {
        // This returns null when the grid has no row at that index yet. Callers can poll it inside
        // waitFor.
        LinearLayout grid = (LinearLayout) act.findViewById(R.id.container_epg);
        if (grid.getChildCount() <= row)
            return null;
        ViewGroup cells = (ViewGroup) grid.getChildAt(row).findViewById(R.id.epg_channel_row);
        for (int i = 0; i < cells.getChildCount(); i++)
            if (Utils.formatXmlDate(((EpisodeHolder) cells.getChildAt(i).getTag()).dtStart).substring(11, 16).equals(hhmm))
                return cells.getChildAt(i);
        return null;
    }

    private static String day(View cell) {
        return Utils.formatXmlDate(((EpisodeHolder) cell.getTag()).dtStart).substring(0, 10);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // Every event shares one down time. The move events go to the midpoint and then to the
        // end, then the finger is held and lifted at the same place.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        // held still before lifting, so no fling
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void showsDay(TVGuideActivity act, String day, float hour) throws Exception {
        // The day counts as drawn once there are three channel rows and the third grid row has its
        // 17:00 cell.
        waitFor(() -> ((ViewGroup) act.findViewById(R.id.container_live)).getChildCount() == 3 && cell(act, 2, "17:00") != null);
        // The date label is the Thai Buddhist-era dd MMM form of the day.
        assertEquals(Utils.formatDateThaiBE(Utils.parseStdDate(day), "dd MMM"), text(act.getWindow().getDecorView(), R.id.text_date_selected));
        assertEquals(day, day(cell(act, 0, "09:00")));
        // The 09:00 cell starts nine hour-widths from the row's left edge. With an hour width of
        // 120 px, that is a margin of 1080.
        assertEquals(Math.round(9 * hour), ((ViewGroup.MarginLayoutParams) cell(act, 0, "09:00").getLayoutParams()).leftMargin);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tvGuideShowsADayScrollsTogetherOpensACellAndKeepsTheChosenDay() throws Exception {
        ActivityController<TVGuideActivity> ctl = Robolectric.buildActivity(TVGuideActivity.class).setup();
        TVGuideActivity act = ctl.get();
        Date now = new Date();
        String today = Utils.formatXmlDate(now).substring(0, 10);
        // getDimension returns the hour width in pixels for the configured density.
        float hour = act.getResources().getDimension(R.dimen.epg_hour_width);
        showsDay(act, today, hour);
        // The date strip holds 23 days.
        assertEquals(23, act.mRecycleAdapterDate.getItemCount());
        // The last channel and grid rows have no separator under them
        for (int id : new int[] {R.id.container_live, R.id.container_epg})
            waitFor(() -> ((ViewGroup) act.findViewById(id)).getChildAt(2).findViewById(R.id.sep).getVisibility() == View.GONE);
        View news = cell(act, 0, "09:00");
        // The 09:00 cell's width is nine hour-widths, the same as its left margin.
        assertEquals(Math.round(9 * hour), news.getLayoutParams().width);

        // The now-line over the grid, the ruler scrolled with the grid to the current time
        View line = act.findViewById(R.id.timeline_line);
        TwoDScrollView epg = (TwoDScrollView) act.findViewById(R.id.scroll_view_epg);
        TwoDScrollView time = (TwoDScrollView) act.findViewById(R.id.scroll_view_time);
        TwoDScrollView live = (TwoDScrollView) act.findViewById(R.id.scroll_view_live);
        waitFor(() -> line.getVisibility() == View.VISIBLE);
        float minutes = (now.getTime() - Utils.parseStdDate(today).getTime()) / 60000f;
        assertEquals(minutes * hour / 60, ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).leftMargin, hour / 20);
        assertEquals(epg.getScrollX(), time.getScrollX());
        // When the grid has scrolled past 300 px, the drag moves the finger right by 300, which
        // scrolls 300 back. Otherwise it moves the finger left, so the expected position x - d
        // stays reachable.
        int x = epg.getScrollX(), d = x >= 300 ? 300 : -300;     // back towards midnight if there is room
        // The finger also rises 50 px, so the grid scrolls down, and the channel column must
        // follow in Y.
        drag(epg, 600, 100, 600 + d, 50);
        assertEquals(x - d, epg.getScrollX());
        assertEquals(epg.getScrollX(), time.getScrollX());
        assertEquals(epg.getScrollY(), live.getScrollY());
        // Dragging the ruler the opposite way by d must bring both the ruler and the grid back to
        // x.
        drag(time, 600, 10, 600 - d, 10);
        assertEquals(x, epg.getScrollX());
        assertEquals(x, time.getScrollX());

        // A cell opens programme info with its episode
        news.performClick();
        ShadowActivity.IntentForResult info = Shadows.shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ProgramInfoActivity.class.getName(), info.intent.getComponent().getClassName());
        // A grid cell opens programme info with request 1004. The intent carries the programme and
        // the UUID of the chosen episode.
        assertEquals(1004, info.requestCode);
        assertEquals(103, ((EpisodeHolder) info.intent.getSerializableExtra(ProgramInfoActivity.EPISODE_HOLDER)).idPg);
        assertEquals(((EpisodeHolder) news.getTag()).uuidEp, info.intent.getStringExtra(ProgramInfoActivity.SELECTED_EPISODE_UUID));

        // Yesterday from the strip, kept on returning and on rotating; Today goes back
        String yesterday = Utils.formatXmlDate(new Date(Utils.parseStdDate(today).getTime() - 86400000L)).substring(0, 10);
        RecyclerView dates = (RecyclerView) act.findViewById(R.id.list_view_date);
        // Scrolling first makes the strip bind position 14, so it has a view holder that can be
        // clicked.
        dates.scrollToPosition(14);
        waitFor(() -> dates.findViewHolderForAdapterPosition(14) != null);
        dates.findViewHolderForAdapterPosition(14).itemView.performClick();
        waitFor(() -> cell(act, 2, "17:00") != null && day(cell(act, 2, "17:00")).equals(yesterday));
        // No cached logo for the render thread (see BoxTestCase)
        BitmapAjaxCallback.clearCache();
        // Cycling keeps the same instance, and recreate() then builds a new one from saved state.
        // In both cases yesterday must still be shown.
        ctl.pause().stop().restart().resume();
        showsDay(act, yesterday, hour);
        BitmapAjaxCallback.clearCache();
        TVGuideActivity again = ctl.recreate().get();
        showsDay(again, yesterday, hour);
        // Tapping Today returns the grid to the current date.
        again.findViewById(R.id.text_today).performClick();
        waitFor(() -> cell(again, 0, "09:00") != null && day(cell(again, 0, "09:00")).equals(today));
    }

    /** The box behind a door: each request waits until it opens, then gets the box's answer, or 500 if broken. */
    private static HttpServer boxBehind(CountDownLatch door, boolean broken) throws IOException {
        // Port 0 lets the system pick a free port. The cached thread pool lets any number of
        // requests wait on the latch at once.
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.setExecutor(Executors.newCachedThreadPool());
        late.createContext("/", ex -> {
            try {
                door.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // When not broken, the request path and query are forwarded unchanged to the box with
            // OkHttp.
            byte[] body = broken ? new byte[0] : new OkHttpClient().newCall(new Request.Builder()
                    .url("http://127.0.0.1:" + box.getAddress().getPort() + ex.getRequestURI()).build()).execute().body().bytes();
            // A length of -1 sends headers with no body. That is used for the broken 500 and for
            // an empty answer.
            ex.sendResponseHeaders(broken ? 500 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        late.start();
        // The preference is written with commit, so the activity built next already reads the
        // proxy's address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("custom_streaming_server_name", "127.0.0.1:" + late.getAddress().getPort()).commit();
        return late;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tvGuideHidesItsBarOnTheUiThreadWhenTheBoxFails() throws Exception {
        CountDownLatch door = new CountDownLatch(1);
        HttpServer broken = boxBehind(door, true);
        try {
            TVGuideActivity act = Robolectric.buildActivity(TVGuideActivity.class).setup().get();
            View bar = act.findViewById(R.id.progressbar_loading);
            // The latch opens only after setup, so the first fetch is still waiting while the bar
            // shows.
            door.countDown();
            // During the half-second sleep the 500 arrives off the main thread. The bar must still
            // be visible afterwards, because hiding it is left to the main looper.
            Thread.sleep(500);
            assertEquals(View.VISIBLE, bar.getVisibility());
            waitFor(() -> bar.getVisibility() == View.GONE);
        } finally {
            broken.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tvGuideDrawsOnlyTheLastOfTwoDatesTappedQuickly() throws Exception {
        TVGuideActivity act = Robolectric.buildActivity(TVGuideActivity.class).setup().get();
        String today = Utils.formatXmlDate(new Date()).substring(0, 10);
        float hour = act.getResources().getDimension(R.dimen.epg_hour_width);
        showsDay(act, today, hour);
        RecyclerView dates = (RecyclerView) act.findViewById(R.id.list_view_date);
        dates.scrollToPosition(14);
        waitFor(() -> dates.findViewHolderForAdapterPosition(13) != null && dates.findViewHolderForAdapterPosition(14) != null);
        // Both taps happen before either answer is drawn. The second tap, position 14, is the day
        // that must win.
        dates.findViewHolderForAdapterPosition(13).itemView.performClick();
        dates.findViewHolderForAdapterPosition(14).itemView.performClick();
        // Both answers are in before the UI thread draws either
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        showsDay(act, plusDays(today, -1), hour);
        // Three grid rows means only one day's channels were drawn, not both days' rows stacked.
        assertEquals(3, ((ViewGroup) act.findViewById(R.id.container_epg)).getChildCount());
    }

    private static String plusDays(String day, int days) {
        // Asia/Bangkok has no daylight saving, so adding 86400000 ms per day always lands on the
        // same clock time.
        return Utils.formatXmlDate(new Date(Utils.parseStdDate(day).getTime() + days * 86400000L)).substring(0, 10);
    }

    /** The shown week's Monday, once its five rows are drawn. */
    private static String shownMonday(Activity act) {
        ViewGroup grid = (ViewGroup) act.findViewById(R.id.container_epg);
        View first = cell(act, 0, "12:30");
        // This stays null until the grid has five rows and the first row has its 12:30 cell.
        return grid.getChildCount() == 5 && first != null ? day(first) : null;
    }

    /** Monday to Friday, in the day column and the grid, each day with its one lesson inside 08:30-16:30. */
    private static void showsSchoolWeek(Activity act, String monday) {
        RecyclerView days = (RecyclerView) act.findViewById(R.id.list_view_date);
        assertEquals(5, days.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            // Position i of the date strip must be the Monday plus i days.
            assertEquals(plusDays(monday, i), ((TVGuideDateRecycleAdapter) days.getAdapter()).getItem(i));
            View lesson = cell(act, i, "12:30");
            // The 12:30 lesson must be the only cell in its row.
            assertEquals(1, ((ViewGroup) lesson.getParent()).getChildCount());
            assertEquals(plusDays(monday, i), day(lesson));
            assertEquals("English Class", text(lesson, android.R.id.text1));
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void educationGuideShowsOneChannelsSchoolWeekWithPrevNextAndToday() throws Exception {
        MyApplication.current_channel_index = 2;    // Learning TV, as Home leaves it
        TVGuideEducationActivity act = Robolectric.buildActivity(TVGuideEducationActivity.class).setup().get();
        // The w960dp-h540dp-land-xhdpi qualifiers make the app take the device as a TV.
        assertTrue(Utils.isAndroidTV(act));
        View prev = act.findViewById(R.id.text_week_prev), next = act.findViewById(R.id.text_week_next);
        // Waiting for prev's listener means the week buttons are wired, not only the rows drawn.
        waitFor(() -> shownMonday(act) != null && prev.hasOnClickListeners());
        String monday = shownMonday(act);
        // Date.getDay counts Sunday as 0 while Calendar counts it as 1, so Monday's getDay of 1
        // plus 1 equals Calendar.MONDAY.
        assertEquals(Calendar.MONDAY, ((EpisodeHolder) cell(act, 0, "12:30").getTag()).dtStart.getDay() + 1);
        showsSchoolWeek(act, monday);

        // Prev, next, prev and Today each move the shown week by seven days or back to the current
        // week.
        prev.performClick();
        waitFor(() -> plusDays(monday, -7).equals(shownMonday(act)));
        showsSchoolWeek(act, plusDays(monday, -7));
        next.performClick();
        waitFor(() -> monday.equals(shownMonday(act)));
        prev.performClick();
        waitFor(() -> plusDays(monday, -7).equals(shownMonday(act)));
        act.findViewById(R.id.text_today).performClick();
        waitFor(() -> monday.equals(shownMonday(act)));
    }

    /** Built with its list, the date strip finds today before any setList. */
    @Test
    public void dateStripBuiltWithItsListFindsToday() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        String today = Utils.formatXmlDate(new Date()).substring(0, 10);
        XmlDom day = new XmlDom("<date>" + today + "</date>");
        // The constructor alone, with a one-item list holding today's date, must report today at
        // position 0.
        assertEquals(0, new TVGuideDateRecycleAdapter(act, Collections.singletonList(day)).getTodayPosition());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void educationGuideOnASaturdayShowsTheComingWeek() throws Exception {
        MyApplication.current_channel_index = 2;
        ActivityController<TVGuideEducationActivity> ctl = Robolectric.buildActivity(TVGuideEducationActivity.class).setup();
        waitFor(() -> shownMonday(ctl.get()) != null);
        String monday = shownMonday(ctl.get());
        // The test cannot set the clock: the guide comes back from a rotation on the Saturday before that week
        Bundle state = new Bundle();
        ctl.saveInstanceState(state);
        // The saved week date is set to the Saturday two days before the shown Monday.
        state.putString("mWeekDateCurrent", plusDays(monday, -2));
        // The second activity is built from that bundle and must show the week starting on the
        // following Monday.
        TVGuideEducationActivity act = Robolectric.buildActivity(TVGuideEducationActivity.class).setup(state).get();
        waitFor(() -> shownMonday(act) != null);
        assertEquals(monday, shownMonday(act));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void educationGuideWeekButtonsWorkWhenTheBoxAnswersLate() throws Exception {
        // The box answers once the buttons' retry, 3 s after the start, has run
        CountDownLatch retried = new CountDownLatch(1);
        HttpServer late = boxBehind(retried, false);
        try {
            MyApplication.current_channel_index = 2;
            TVGuideEducationActivity act = Robolectric.buildActivity(TVGuideEducationActivity.class).setup().get();
            // This advances the main looper's clock by three seconds, so the retry posted for the
            // week buttons runs before the box answers.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            retried.countDown();
            // The week is drawn and prev gets its listener only once the late answer has arrived.
            waitFor(() -> shownMonday(act) != null && act.findViewById(R.id.text_week_prev).hasOnClickListeners());
        } finally {
            late.stop(0);
        }
    }
}
