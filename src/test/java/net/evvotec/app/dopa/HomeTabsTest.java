package net.evvotec.app.dopa;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.sun.net.httpserver.HttpServer;

import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Home screen's tabs on a phone, each reading the stand-in box. */
public class HomeTabsTest extends BoxTestCase {
    /**
     * The channelinfo.xml that the last startHome parsed. The live and search tests reuse it.
     */
    private XmlDom channels;

    /** Loads the channel cache as the splash does, then opens Home as the splash hands over. */
    private HomeActivity startHome() throws Exception {
        // The "\\A" delimiter makes Scanner return the whole stream as a single token.
        channels = new XmlDom(new Scanner(new URL(Globals.getChannelInfoXmlUrl()).openStream(), "UTF-8").useDelimiter("\\A").next());
        Globals.buildChannelHolderCache(channels.tags("channel"));
        // The chained assignment sets all four menu flags to true.
        Globals.isEnableMenuLive = Globals.isEnableMenuVOD = Globals.isEnableMenuRecommend = Globals.isEnableMenuPopular = true;
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Fragment tab(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The text of view textId in each visible child of the list (a row built by the adapter for a ListView). */
    private static List<String> texts(ViewGroup list, int textId) {
        List<String> out = new ArrayList<>();
        // For a ListView the rows come from its adapter, which covers every item and not only the
        // laid-out ones. Other groups are read from their children.
        int n = list instanceof ListView ? ((ListView) list).getAdapter().getCount() : list.getChildCount();
        for (int i = 0; i < n; i++) {
            // A null convertView makes a fresh row for each position.
            View row = list instanceof ListView ? ((ListView) list).getAdapter().getView(i, null, list) : list.getChildAt(i);
            // Skips hidden rows and rows without the text view, so the list holds only what is
            // shown.
            if (row.getVisibility() == View.VISIBLE && row.findViewById(textId) != null)
                out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        // The texts come back in row order, so tests compare whole ordered lists.
        return out;
    }

    private static ListView list(HomeActivity home, int id) throws Exception {
        // Waits until the tab has inflated the list and given it an adapter.
        waitFor(() -> home.findViewById(id) != null && ((ListView) home.findViewById(id)).getAdapter() != null);
        return (ListView) home.findViewById(id);
    }

    /** Whether a TextView with that id and text is on the screen (snackbars come and go animated). */
    private static boolean shows(View v, int id, String text) {
        // Depth-first search of the view tree. The snackbar is found wherever it sits.
        if (v.getId() == id && v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), id, text))
                    return true;
        // No view in this subtree matched.
        return false;
    }

    private static EpisodeHolder programInfoStarted(HomeActivity home) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the next started intent off the queue. The one-slot array
        // lets the lambda hand it out.
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ProgramInfoActivity.class.getName(), next[0].getComponent().getClassName());
        // Returns the episode the info screen was opened with.
        return (EpisodeHolder) next[0].getSerializableExtra(ProgramInfoActivity.EPISODE_HOLDER);
    }

    private static Intent playerStarted(HomeActivity home) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(MediaPlayerCommonActivity.class.getName(), next[0].getComponent().getClassName());
        // Returns the player intent so callers can check its media URL.
        return next[0];
    }

    @Test
    public void homeStripsListTheBoxAndMoreOpensTheTab() throws Exception {
        final HomeActivity home = startHome();
        final ViewGroup live = (ViewGroup) home.findViewById(R.id.layout_list_live);
        final ViewGroup vod = (ViewGroup) home.findViewById(R.id.layout_list_vod);
        final ViewGroup rec = (ViewGroup) home.findViewById(R.id.layout_list_recommend);
        final ViewGroup pop = (ViewGroup) home.findViewById(R.id.layout_list_popular);
        // The four strips fill independently, so the test waits for all of them.
        waitFor(() -> live.getChildCount() > 0 && vod.getChildCount() > 0 && rec.getChildCount() > 0 && pop.getChildCount() > 0);

        assertEquals(Arrays.asList("Channel One", "ช่องสอง", "Learning TV"), texts(live, R.id.title));
        assertEquals(Arrays.asList("Concert Highlights", "First Lesson", "Movie Trailer"), texts(vod, R.id.title));
        assertEquals(Arrays.asList("Drama Series", "Cooking Show", "Maths Class"), texts(rec, R.id.title));
        // The Thai titles check that non-ASCII names come through intact.
        assertEquals(Arrays.asList("Morning News", "Evening News", "Football Live", "ข่าวเช้า"), texts(pop, R.id.title));

        int[] more = {R.id.text_more_live, R.id.text_more_vod, R.id.text_more_recommend, R.id.text_more_popular};
        Class<?>[] tabs = {LiveTabFragment.class, VodTabFragment.class, RecommendTabFragment.class, PopularTabFragment.class};
        // Each round returns to Home and waits for OverviewFragment's view. It then clicks that
        // strip's "more" link and waits for the matching tab.
        for (int i = 0; i < more.length; i++) {
            home.doSelectTab(Globals.TAB_PAGE_INDEX_HOME);
            final Class<?> expected = tabs[i];
            waitFor(() -> tab(home) instanceof OverviewFragment && tab(home).getView() != null);
            home.findViewById(more[i]).performClick();
            waitFor(() -> expected.isInstance(tab(home)));
        }
    }

    @Test
    public void liveTabListsChannelsWithTheirProgrammeNowAndItsIconsWork() throws Exception {
        final HomeActivity home = startHome();
        home.doSelectTab(Globals.TAB_PAGE_INDEX_LIVE);
        final ListView list = list(home, R.id.list_view_live_all);
        // Three channel rows are expected.
        waitFor(() -> list.getAdapter().getCount() == 3);

        List<String> onNow = new ArrayList<>();
        // Channels with that refid are left out of the expected names, which then match the three
        // rows.
        for (XmlDom ch : channels.tags("channel"))
            if (!ch.text("refid").equals("**999***"))
                onNow.add(ch.tag("current_episode").text("programname"));
        assertEquals(Arrays.asList("Channel One", "ช่องสอง", "Learning TV"), texts(list, R.id.title));
        assertEquals(onNow, texts(list, R.id.program_name));

        // The record icon tells whether the box records the channel.
        list.getAdapter().getView(0, null, list).findViewById(R.id.icon_record).performClick();
        waitFor(() -> shows(home.getWindow().getDecorView(), R.id.snackbar_text, home.getString(R.string.msg_content_live_recorded)));
        list.getAdapter().getView(2, null, list).findViewById(R.id.icon_record).performClick();
        waitFor(() -> shows(home.getWindow().getDecorView(), R.id.snackbar_text, home.getString(R.string.msg_content_live_not_recorded)));

        // The favourites page asks a guest to log in; the sign-in then fails with TCAccount's message.
        assertEquals("0", TCAccount.getMemberID());
        ((ViewPager) home.findViewById(R.id.channel_pager)).setCurrentItem(1);
        waitFor(() -> shows(home.getWindow().getDecorView(), R.id.snackbar_text, home.getString(R.string.title_please_login_for_favorite)));
        home.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> home.getString(R.string.msg_process_failed_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", TCAccount.getMemberID());

        // The EPG icon opens the EPG tab on that channel.
        list.getAdapter().getView(1, null, list).findViewById(R.id.icon_epg).performClick();
        // Row 1's EPG icon must open the EPG tab and set the current channel index to 1.
        waitFor(() -> tab(home) instanceof TVGuideTabFragment);
        assertEquals(1, MyApplication.current_channel_index);
        assertEquals(Globals.TAB_PAGE_INDEX_EPG, home.getCurrentSelectedTab());
    }

    @Test
    public void epgTabPagesTheChannelsProgrammesByDateFromToday() throws Exception {
        // The channel index is static, and an earlier test may have left another value.
        MyApplication.current_channel_index = 0;
        final HomeActivity home = startHome();
        home.doSelectTab(Globals.TAB_PAGE_INDEX_EPG);
        waitFor(() -> home.findViewById(R.id.pager_epg) != null);
        final RecyclerView strip = (RecyclerView) home.findViewById(R.id.list_view_live);
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager_epg);
        // The date part of Utils.formatXmlDate, which the guide's page titles are compared with.
        final String today = Utils.formatXmlDate(new Date()).substring(0, 10);
        // Waits until the pages exist and the current one is today's.
        waitFor(() -> pager.getAdapter().getCount() > 0 && today.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem())));

        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.lblNoData).getVisibility());
        // The box's guide: 15 days back, today, 7 days ahead.
        assertEquals(23, pager.getAdapter().getCount());
        ListView rows = todayRows(home, pager);
        List<String> names = texts(rows, R.id.text2);
        // The first and last of today's programmes on channel ch1.
        assertEquals("Night Music", names.get(0));
        assertEquals("Drama Series", names.get(names.size() - 1));

        // A row opens the programme's info.
        View row = rows.getAdapter().getView(1, null, rows);
        // performItemClick takes the row view, position 1 and id 1.
        rows.performItemClick(row, 1, 1);
        EpisodeHolder eh = programInfoStarted(home);
        assertEquals("ch1", eh.chRefId);
        assertEquals(names.get(1), eh.vdoTitle);

        // Another channel of the strip pages its own programmes.
        waitFor(() -> strip.findViewHolderForAdapterPosition(2) != null);
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> texts(todayRows(home, pager), R.id.text2).contains("Night Lessons"));
        // The index follows the strip position that was clicked.
        assertEquals(2, MyApplication.current_channel_index);
    }

    @Test
    public void epgTabPagesComeBackAfterRotation() throws Exception {
        MyApplication.current_channel_index = 0;
        cacheChannels();
        // The controller is kept so recreate() can run a configuration change later.
        ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = ctl.get();
        home.doSelectTab(Globals.TAB_PAGE_INDEX_EPG);
        waitFor(() -> home.findViewById(R.id.pager_epg) != null);
        final ViewPager before = (ViewPager) home.findViewById(R.id.pager_epg);
        final String today = Utils.formatXmlDate(new Date()).substring(0, 10);
        waitFor(() -> before.getAdapter().getCount() > 0 && today.equals(before.getAdapter().getPageTitle(before.getCurrentItem())));
        // recreate() builds a new Home, so the pager is looked up again in it.
        final HomeActivity again = ctl.recreate().get();
        final ViewPager pager = (ViewPager) again.findViewById(R.id.pager_epg);
        waitFor(() -> pager.getAdapter().getCount() > 0 && today.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
        assertEquals("Night Music", texts(todayRows(again, pager), R.id.text2).get(0));
    }

    @Test
    public void epgTabOpensTheFirstChannelWhenTheSavedOneIsGone() throws Exception {
        MyApplication.current_channel_index = 5;    // from a longer channel list the box had before
        final HomeActivity home = startHome();
        home.doSelectTab(Globals.TAB_PAGE_INDEX_EPG);
        waitFor(() -> home.findViewById(R.id.pager_epg) != null);
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager_epg);
        final String today = Utils.formatXmlDate(new Date()).substring(0, 10);
        waitFor(() -> pager.getAdapter().getCount() > 0 && today.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
        assertEquals(0, MyApplication.current_channel_index);
        assertEquals("Night Music", texts(todayRows(home, pager), R.id.text2).get(0));
    }

    /**
     * The guide pager keeps neighbouring pages alive, so the page fragment is matched by position
     * to the current item.
     */
    private static ListView todayRows(HomeActivity home, ViewPager pager) {
        for (Fragment f : ((TVGuideTabFragment) tab(home)).getChildFragmentManager().getFragments())
            if (f instanceof TVGuideTabFragmentViewPage && ((TVGuideTabFragmentViewPage) f).getPosition() == pager.getCurrentItem())
                return (ListView) f.getView().findViewById(R.id.list_item);
        throw new AssertionError("no page for today");
    }

    /**
     * True only when every child's EpisodeHolder has content and the strip holds exactly count
     * children.
     */
    private static boolean recorded(HomeActivity home, int stripId, int count) {
        ViewGroup strip = (ViewGroup) home.findViewById(stripId);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (!Globals.isEpisodeHasContent(((EpisodeHolder) strip.getChildAt(i).getTag()).uuidEp))
                return false;
        return strip.getChildCount() == count;
    }

    @Test
    public void vodRecommendAndPopularTabsListTheBoxAndOpenOrPlayRows() throws Exception {
        final HomeActivity home = startHome();
        // The tabs list recommended and popular episodes once the Home strips found them recorded.
        waitFor(() -> recorded(home, R.id.layout_list_recommend, 3) && recorded(home, R.id.layout_list_popular, 4));

        home.doSelectTab(Globals.TAB_PAGE_INDEX_VOD);
        ListView vod = list(home, R.id.list_view_vod);
        assertEquals(Arrays.asList("Concert Highlights", "First Lesson", "Movie Trailer"), texts(vod, R.id.title));
        vod.getAdapter().getView(2, null, vod).findViewById(R.id.title).performClick();
        // Row 2 of the VOD list must start the player with that video's URL.
        assertTrue(playerStarted(home).getStringExtra("EXTRAS_MEDIA_URL").endsWith("/digitallife/vod/lesson-1.mp4"));

        home.doSelectTab(Globals.TAB_PAGE_INDEX_RECOMMEND);
        ListView recommend = list(home, R.id.list_view_recommend);
        assertEquals(Arrays.asList("Drama Series", "Cooking Show", "Maths Class"), texts(recommend, R.id.title));
        recommend.getAdapter().getView(2, null, recommend).findViewById(R.id.title).performClick();
        // A row's title opens the programme info, while its photo starts the player.
        assertEquals("Cooking Show", programInfoStarted(home).pgName);
        recommend.getAdapter().getView(1, null, recommend).findViewById(R.id.photo).performClick();
        playerStarted(home);

        home.doSelectTab(Globals.TAB_PAGE_INDEX_POPULAR);
        ListView popular = list(home, R.id.list_view_popular);
        assertEquals(Arrays.asList("Morning News", "Evening News", "Football Live", "ข่าวเช้า"), texts(popular, R.id.title));
        popular.getAdapter().getView(1, null, popular).findViewById(R.id.photo).performClick();
        playerStarted(home);
    }

    /**
     * A box that answers the named metadata files with their text and everything else with 500, a
     * moment later, once the screen has been laid out.
     */
    private static HttpServer fakeBox(final Map<String, String> files) throws Exception {
        // Port 0 picks a free port. The cached pool gives each request its own thread, so one slow
        // reply does not hold up the others.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.setExecutor(Executors.newCachedThreadPool());
        fake.createContext("/", ex -> {
            // Files are keyed by the last path segment only; the regex removes everything up to
            // the last slash.
            String xml = files.get(ex.getRequestURI().getPath().replaceAll(".*/", ""));
            try {
                // Unknown files wait 300 ms, so the 500 arrives after the screen is laid out.
                Thread.sleep(xml == null ? 300 : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = xml == null ? new byte[0] : xml.getBytes("UTF-8");
            // A length of -1 sends no body. A length of 0 would mean a chunked body.
            ex.sendResponseHeaders(xml == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        // Points the app at this server. The custom server switch stays on from BoxTestCase's
        // @Before, which also resets the name before the next test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("custom_streaming_server_name", "127.0.0.1:" + fake.getAddress().getPort()).commit();
        return fake;
    }

    @Test
    public void failingBoxWarnsOnTheLiveTabAndAnEmptyGuideShowsNoData() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        Map<String, String> files = new HashMap<>();
        // With the map still empty, every request gets a 500.
        HttpServer fake = fakeBox(files);
        try {
            MyApplication.current_channel_index = 0;
            final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.doSelectTab(Globals.TAB_PAGE_INDEX_LIVE);
            final ListView list = list(home, R.id.list_view_live_all);
            waitFor(() -> home.findViewById(R.id.warning_bar).getVisibility() == View.VISIBLE);
            // The failed load leaves the live list empty, with the warning bar shown.
            assertEquals(0, list.getAdapter().getCount());
            assertEquals(home.getString(R.string.title_internet_connection_failed),
                    ((TextView) home.findViewById(R.id.text_warning)).getText().toString());

            // Files added while the server runs are served on the next request: one channel whose
            // guide has no programmes.
            files.put("channelinfo.xml", "<channelinfo><channel><refid>ch9</refid><channelid>9</channelid>"
                    + "<id_tc_channel>109</id_tc_channel><name>Quiet</name><imagepath>/image/ch9.png</imagepath></channel></channelinfo>");
            files.put("ch9epgchannelinfobydate.xml", "<channel><refid>ch9</refid></channel>");
            home.doSelectTab(Globals.TAB_PAGE_INDEX_EPG);
            // An empty guide must show the no-data label.
            waitFor(() -> home.findViewById(R.id.lblNoData) != null && home.findViewById(R.id.lblNoData).getVisibility() == View.VISIBLE);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
            fake.stop(0);
        }
    }

    @Test
    public void aSearchWithoutResultsEmptiesTheList() throws Exception {
        startHome();
        MyApplication.buildSearchCache(channels.tags("channel"));
        // The search cache fills asynchronously, so the test waits until "News" has matches.
        waitFor(() -> MyApplication.GetSearchResult("News").size() > 0);
        ActivityController<SearchResultActivity> ctl = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "News")).setup();
        ListView list = (ListView) ctl.get().findViewById(R.id.listProgram);
        assertTrue(list.getAdapter().getCount() > 0);
        // newIntent sends a second query to the same activity. The same ListView must then empty
        // and the no-data label appear.
        ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such programme"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, ctl.get().findViewById(R.id.lblNoData).getVisibility());
    }

    @Test
    public void feedArrivingWhileItsViewIsGoneShowsWhenItComesBack() throws Exception {
        HomeActivity home = startHome();
        FeedTabFragment feed = FeedTabFragment.newInstance();
        // Adding the fragment without a container and then detaching it removes its view. The
        // callback then arrives while the view is gone.
        home.getSupportFragmentManager().beginTransaction().add(feed, "feed").commitNow();
        home.getSupportFragmentManager().beginTransaction().detach(feed).commitNow();
        feed.cbRenderFeedItems("", new XmlDom("<FeedList><retCode>1</retCode></FeedList>"), new AjaxStatus(200, "OK"));
        home.getSupportFragmentManager().beginTransaction().attach(feed).commitNow();
        // Re-attaching rebuilds the view, which must show the feed that arrived meanwhile as one
        // page.
        assertEquals(1, ((ViewPager) feed.getView().findViewById(R.id.pager_feed)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void feedPageOnTabletListsNothingForAnErrorReply() throws Exception {
        FeedViewActivity act = Robolectric.buildActivity(FeedViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedViewActivity.class)
                .putExtra("id", 7).putExtra("title", "News").putExtra("linkUrl", "http://news.example/").putExtra("htmlContent", "")).setup().get();
        // A reply with only a message and no items must leave the list empty.
        act.cbRenderFeedItems("", new XmlDom("<FeedList><message>Unknown user</message></FeedList>"), new AjaxStatus(200, "OK"));
        assertEquals(0, ((ListView) act.findViewById(R.id.listFeed)).getAdapter().getCount());
    }

    @Test
    public void homeListsArrivingAfterHomeWasLeftAreDropped() throws Exception {
        // The "more live" link replaces Overview. The wait lasts until the fragment has no
        // activity.
        final OverviewFragment overview = (OverviewFragment) tab(startHome());
        overview.getActivity().findViewById(R.id.text_more_live).performClick();
        waitFor(() -> overview.getActivity() == null);
        // The late callbacks, one with null XML, receive empty lists. The test passes if none of
        // them throws.
        overview.cbRenderLiveItems("", new XmlDom("<channelinfo/>"), new AjaxStatus());
        overview.cbRenderLiveItems("", null, new AjaxStatus());
        overview.cbRenderVodItems("", new XmlDom("<vodlist/>"), new AjaxStatus());
        overview.cbRenderPopularItems("", new XmlDom("<popularlist/>"), new AjaxStatus());
        overview.mFeedSlide.cbRenderFeedItems("", new XmlDom("<feeds/>"), new AjaxStatus());
    }

    @Test
    public void recommendedEpisodeWithoutProgramOrThumbnailIsListed() throws Exception {
        Map<String, String> files = new HashMap<>();
        // A recommend entry without programme or thumbnail data, with 7 visitors.
        files.put("recommend.xml", "<recommendlist><recommend><channel><refid>ch9</refid><channelid>99</channelid><name>Quiet</name></channel>"
                + "<episode><episodeid>ch9-e1</episodeid><name>Quiz</name><dtmstart>2020-01-01 10:00:00</dtmstart>"
                + "<dtmstop>2020-01-01 11:00:00</dtmstop></episode><numvisitor>7</numvisitor></recommend></recommendlist>");
        HttpServer fake = fakeBox(files);
        try {
            final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            final ViewGroup rec = (ViewGroup) home.findViewById(R.id.layout_list_recommend);
            waitFor(() -> rec.getChildCount() == 1);
            // numvisitor 7 must be shown as "7 views".
            assertEquals("7 views", ((TextView) rec.getChildAt(0).findViewById(R.id.view_count)).getText().toString());
            // The row is finished: its photo plays the episode.
            assertSame(rec.getChildAt(0).getTag(), rec.getChildAt(0).findViewById(R.id.photo).getTag());
        } finally {
            fake.stop(0);
        }
    }

    /**
     * Builds one favourite entry. The name equals refId and the image path is made from it.
     */
    private static String favourite(int favId, int favType, String refId, int channelId) {
        return "<Favorite><FavId>" + favId + "</FavId><FavType>" + favType + "</FavType><Channel><refId>" + refId + "</refId><channelId>"
                + channelId + "</channelId><name>" + refId + "</name><imagePath>/image/" + refId + ".png</imagePath></Channel></Favorite>";
    }

    @Test
    public void favouritesTabSkipsAnEntryOfUnknownType() throws Exception {
        final HomeActivity home = startHome();
        FavoriteTabFragment fav = FavoriteTabFragment.newInstance();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container, fav).commitNow();
        try {
            // Type 2 is skipped and type 0 is kept, so the single row has favID 6.
            fav.doRenderFavoriteItems(new XmlDom("<Favorites>" + favourite(5, 2, "ch2", 2) + favourite(6, 0, "ch1", 1) + "</Favorites>"));
            ViewGroup channels = (ViewGroup) home.findViewById(R.id.layout_list_favorite_channel);
            assertEquals(1, channels.getChildCount());
            assertEquals(6, ((EpisodeHolder) channels.getChildAt(0).findViewById(R.id.photo).getTag()).favID);
        } finally {
            // Resets the favourites so later tests start with none.
            FavUtils.setXmlContentFavorite(new XmlDom("<Favorites>none</Favorites>"));
        }
    }

    @Test
    public void liveTabStaysOnFavouritesWhileTheyListChannels() throws Exception {
        final HomeActivity home = startHome();
        home.doSelectTab(Globals.TAB_PAGE_INDEX_LIVE);
        list(home, R.id.list_view_live_all);
        try {
            FavUtils.setXmlContentFavorite(new XmlDom("<Favorites>" + favourite(5, 0, "ch1", 1) + favourite(6, 0, "ch2", 2) + "</Favorites>"));
            LiveTabFragment live = (LiveTabFragment) tab(home);
            // Rebuilds the live pages with the two favourites, which fill the favourites list.
            live.updateLiveList(false);
            final ListView fav = list(home, R.id.list_view_live_fav);
            waitFor(() -> fav.getAdapter().getCount() == 2);
            ViewPager pager = (ViewPager) home.findViewById(R.id.channel_pager);
            pager.setCurrentItem(1);
            // After a refresh the pager must stay on page 1, the favourites.
            live.refreshLiveList();
            ShadowLooper.idleMainLooper();
            assertEquals(1, pager.getCurrentItem());
        } finally {
            FavUtils.setXmlContentFavorite(new XmlDom("<Favorites>none</Favorites>"));
        }
    }
}
