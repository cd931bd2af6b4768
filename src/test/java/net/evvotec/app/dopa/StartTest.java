package net.evvotec.app.dopa;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import net.evvotec.lib.TCAccount;
import net.evvotec.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen loads the channel list from the box and hands over to Home. */
public class StartTest extends BoxTestCase {

    /** Runs the splash until it opens Home, and returns that intent. */
    static Intent splashNext(MainActivity splash) throws Exception {
        final ShadowActivity sh = shadowOf(splash);
        sh.clearNextStartedActivities();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = sh.getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
    }

    @Test
    public void splashLoadsChannelsThenOpensHomeTab() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = splashNext(splash);

        assertTrue(splash.isFinishing());
        assertFalse(next.getBooleanExtra("EXTRA_NOTIFY_NETWORK_OFFLINE", true));
        assertEquals(1, Globals.getChannelListIndex("ch2"));

        // Created only: started, the Home tab's hidden news slide fails to reach its outside host
        // and raises the connection warning, which would hide whether Home itself showed one.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).create().get();
        assertEquals(Globals.TAB_PAGE_INDEX_HOME, home.getCurrentSelectedTab());
        assertTrue(Utils.findFragmentByResID(home, R.id.container) instanceof OverviewFragment);
        assertEquals(View.GONE, home.findViewById(R.id.warning_bar).getVisibility());
        // Nobody has signed in yet: the account's details are empty, not placeholders.
        assertEquals("", TCAccount.getUserAddress());
    }

    @Test
    public void offlineOpensHomeWithOfflineNotice() throws Exception {
        setOnline(false);
        Intent next = splashNext(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(next.getBooleanExtra("EXTRA_NOTIFY_NETWORK_OFFLINE", false));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).create().get();
        assertEquals(Globals.TAB_PAGE_INDEX_HOME, home.getCurrentSelectedTab());
        assertEquals(View.VISIBLE, home.findViewById(R.id.warning_bar).getVisibility());
        assertEquals(home.getString(R.string.title_device_offline),
                ((TextView) home.findViewById(R.id.text_warning)).getText().toString());
    }

    /**
     * A custom server that does not answer shows the warning; the splash stays while the device
     * dropped offline, a tap retries, and the next failure opens Home with the admin settings.
     */
    @Test
    public void failingBoxShowsWarningAndTapRetries() throws Exception {
        ServerSocket dead = new ServerSocket(0);
        int deadPort = dead.getLocalPort();
        dead.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("custom_streaming_server_name", "127.0.0.1:" + deadPort).commit();

        final MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);
        setOnline(false);
        waitFor(() -> splash.findViewById(R.id.text_warning).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        setOnline(true);
        splash.findViewById(R.id.container).performClick();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.text_warning).getVisibility());
        Intent next = splashNext(splash);
        assertTrue(next.getBooleanExtra("EXTRA_FORCE_ADMIN_SETTING", false));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.text_warning).getVisibility());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).create().get();
        ShadowActivity.IntentForResult admin = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AdminSettingActivity.class.getName(), admin.intent.getComponent().getClassName());
        assertEquals(1009, admin.requestCode);
    }
}
