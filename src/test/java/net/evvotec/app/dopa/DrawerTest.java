package net.evvotec.app.dopa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import net.evvotec.app.dopa.adapter.MenuItemModel;
import net.evvotec.app.dopa.adapter.MenuListViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import settopbox.SetTopBox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's rows, the settings with the admin and about screens, the options menu. */
public class DrawerTest extends BoxTestCase {

    /** Home once its Home tab has filled its strips from the box (they also decide the drawer's rows). */
    static HomeActivity startHome(Intent intent) throws Exception {
        // setup() takes Home through create, start and resume. Its strips fill from the box on
        // other threads, so the wait below is what makes the drawer's rows final.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> {
            // Returns false while any of the four strip layouts has no child yet. waitFor keeps
            // idling the main looper until this holds or 20 s pass.
            for (int id : new int[] { R.id.layout_list_live, R.id.layout_list_vod, R.id.layout_list_recommend, R.id.layout_list_popular })
                if (((ViewGroup) home.findViewById(id)).getChildCount() == 0)
                    return false;
            return true;
        });
        return home;
    }

    /**
     * Finds the first row whose MenuItemModel action matches, scanning adapter positions, and
     * clicks it through the shadow. It then idles the main looper so the posted tab change or
     * activity start has happened before it returns. The test fails if no row has that action.
     */
    static void clickRow(Activity act, int listId, String action) {
        ListView list = (ListView) act.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItemModel) list.getItemAtPosition(i)).action.equals(action)) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        fail("no row " + action);
    }

    /**
     * The class of the fragment now in R.id.container, the slot where Home's tab fragments go.
     */
    static Class<?> tabShown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void drawerRowsOpenTheirTabsAboutAndExit() throws Exception {
        HomeActivity home = startHome(null);
        ListView menu = (ListView) home.findViewById(R.id.menu_listview);
        // The three lists are parallel: entry i pairs a row's action with its tab index and
        // fragment, for example "epg" with 2 and TVGuideTabFragment. Putting "home" last leaves
        // Home showing for the settings checks below.
        List<String> actions = Arrays.asList("live", "epg", "vod", "recommend", "popular", "reminder", "home");
        List<Integer> tabs = Arrays.asList(1, 2, 3, 4, 5, 8, 0);
        List<Class<? extends Fragment>> fragments = Arrays.asList(LiveTabFragment.class, TVGuideTabFragment.class,
                VodTabFragment.class, RecommendTabFragment.class, PopularTabFragment.class, ReminderTabFragment.class,
                OverviewFragment.class);
        // Eight rows: the seven actions above plus "setting".
        assertEquals(8, menu.getCount());
        for (int i = 0; i < actions.size(); i++) {
            clickRow(home, R.id.menu_listview, actions.get(i));
            // The action serves as the assertion message, so a failure names the row.
            assertEquals(actions.get(i), (int) tabs.get(i), home.getCurrentSelectedTab());
            assertEquals(fragments.get(i), tabShown(home));
        }

        // Settings is a screen, not a tab: the Home row stays checked.
        clickRow(home, R.id.menu_listview, "setting");
        // Settings is only recorded as started for a result; it is not run here.
        IntentForResult setting = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        assertEquals(OverviewFragment.class, tabShown(home));
        // The checked position is read back through the adapter so the check compares actions, not
        // positions.
        assertEquals("home", ((MenuItemModel) menu.getItemAtPosition(menu.getCheckedItemPosition())).action);

        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // Back on the Home tab, the search action is expected to be hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals(Globals.getAboutApp(home), ShadowToast.getTextOfLatestToast());
        shadowOf(home).clickMenuItem(R.id.action_exit);
        assertTrue(home.isFinishing());
    }

    /** Settings → Admin → another server: Home goes back through the splash, which loads from it. */
    @Test
    public void adminServerChangeReloadsHomeAndAboutShowsApp() throws Exception {
        // Home opens Settings for a result. The same intent builds Settings so its later result
        // can be fed back to Home.
        HomeActivity home = startHome(null);
        clickRow(home, R.id.menu_listview, "setting");
        IntentForResult toSetting = shadowOf(home).getNextStartedActivityForResult();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, toSetting.intent).setup().get();

        clickRow(setting, R.id.listview_menu_setting, "about");
        Intent toAbout = shadowOf(setting).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        assertEquals(Globals.getAboutApp(about), ((TextView) about.findViewById(R.id.text_about)).getText().toString());

        clickRow(setting, R.id.listview_menu_setting, "admin");
        IntentForResult toAdmin = shadowOf(setting).getNextStartedActivityForResult();
        // The admin screen is expected with request code 1009. The same intent is used to route
        // its result.
        assertEquals(1009, toAdmin.requestCode);
        AdminSettingActivity admin = Robolectric.buildActivity(AdminSettingActivity.class, toAdmin.intent).setup().get();
        CompoundButton useCustom = (CompoundButton) admin.findViewById(R.id.switch_custom_streaming_server);
        EditText name = (EditText) admin.findViewById(R.id.edit_custom_streaming_server_name);
        // The admin fields show the values BoxTestCase wrote to the preferences before the test.
        assertTrue(useCustom.isChecked());
        assertEquals("127.0.0.1:" + box.getAddress().getPort(), name.getText().toString());

        // A second box on a free port. It is stopped in finally even when an assertion fails.
        HttpServer other = SetTopBox.start(0);
        try {
            name.setText("http://127.0.0.1:" + other.getAddress().getPort());
            admin.findViewById(R.id.button_save).performClick();
            assertTrue(admin.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(admin).getResultCode());
            assertEquals("http://127.0.0.1:" + other.getAddress().getPort(), PreferenceManager
                    .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("custom_streaming_server_name", null));

            // The results travel back by hand. Admin's OK reaches Settings, which answers Home
            // with 904. Home must then finish and start the splash, MainActivity.
            shadowOf(setting).receiveResult(toAdmin.intent, Activity.RESULT_OK, null);
            assertEquals(904, shadowOf(setting).getResultCode());
            shadowOf(home).receiveResult(toSetting.intent, 904, null);
            assertTrue(home.isFinishing());
            Intent toSplash = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), toSplash.getComponent().getClassName());

            MainActivity splash = Robolectric.buildActivity(MainActivity.class, toSplash).setup().get();
            StartTest.splashNext(splash);
            // The channel info URL now starts with the second box's address, so the splash read
            // the saved preference.
            assertTrue(Globals.getChannelInfoXmlUrl().startsWith("http://127.0.0.1:" + other.getAddress().getPort() + "/"));
        } finally {
            other.stop(0);
        }
    }

    /** On a tablet the EPG row opens the guide screen, and on a TV the education guide; no tab changes. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land-hdpi")
    public void epgRowOpensGuideScreenOnTabletAndTV() throws Exception {
        // The @Config qualifiers give a large landscape screen for this first activity.
        HomeActivity tablet = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickRow(tablet, R.id.menu_listview, "epg");
        assertEquals(TVGuideActivity.class.getName(), shadowOf(tablet).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Globals.TAB_PAGE_INDEX_HOME, tablet.getCurrentSelectedTab());
        // Position 0, the Home row, stays checked because no tab changed.
        assertEquals(0, ((ListView) tablet.findViewById(R.id.menu_listview)).getCheckedItemPosition());

        // New qualifiers apply to activities built after this call. The second Home is the TV
        // case.
        RuntimeEnvironment.setQualifiers("sw720dp-w1280dp-h720dp-xlarge-land-mdpi");
        HomeActivity tv = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickRow(tv, R.id.menu_listview, "epg");
        assertEquals(TVGuideEducationActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Globals.TAB_PAGE_INDEX_HOME, tv.getCurrentSelectedTab());
    }

    /** A row added with its title and icon resources, the icon 0, shows its title and no icon. */
    @Test
    public void menuRowWithoutIconShowsNoIcon() {
        // A plain Activity is enough here, since the adapter only needs a context.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        MenuListViewAdapter menu = new MenuListViewAdapter(act);
        menu.addItem("home", R.string.title_home, 0);
        // A null convertView makes the adapter inflate a new row.
        View row = menu.getView(0, null, new ListView(act));
        assertEquals(act.getString(R.string.title_home), ((TextView) row.findViewById(R.id.row_menu_title)).getText().toString());
        // GONE, not INVISIBLE, so the hidden icon takes no space.
        assertEquals(View.GONE, row.findViewById(R.id.row_menu_icon).getVisibility());
    }

    @Test
    public void webPageFileInputIsAnsweredOnCancelAndGetsTheCameraPhoto() throws Exception {
        // The page's title and address reach WebViewActivity as extras.
        WebViewActivity act = Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Agreement").putExtra("linkUrl", "http://service.example/sa.html")).setup().get();
        WebView web = (WebView) act.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // answers::add serves as the ValueCallback, so each answer the page receives is appended
        // in order. The file chooser params are null.
        chrome.onShowFileChooser(web, answers::add, null);
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        // Cancelling must still answer the callback, exactly once and with null.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // The camera option writes its photo to its output and answers with no data
        chrome.onShowFileChooser(web, answers::add, null);
        chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        // The first of the chooser's initial intents carries the camera option. Its EXTRA_OUTPUT
        // is the Uri the photo is written to.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // An OK result whose Intent has no data must be answered with the camera's output Uri.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[] { photo }, answers.get(1));
    }

    /** With the live row off, rows shift: a tab chosen from Home keeps its own row when the menu is rebuilt. */
    @Test
    public void tabChosenWithLiveRowOffStaysWhenTheMenuIsRebuilt() throws Exception {
        HomeActivity home = startHome(null);
        // With the live row gone, every later row moves up one position.
        Globals.isEnableMenuLive = false;
        try {
            // The menu is rebuilt before and after Home's "more VOD" link switches the tab. The
            // checked row must then follow the tab, not the old position.
            home.doSyncDrawerMenuItems();
            home.findViewById(R.id.text_more_vod).performClick();
            home.doSyncDrawerMenuItems();
            ShadowLooper.idleMainLooper();
            assertEquals(VodTabFragment.class, tabShown(home));
            ListView menu = (ListView) home.findViewById(R.id.menu_listview);
            assertEquals("vod", ((MenuItemModel) menu.getItemAtPosition(menu.getCheckedItemPosition())).action);
        } finally {
            // Restores the static flag for later tests in the same JVM.
            Globals.isEnableMenuLive = true;
        }
    }
}
