package net.evvotec.app.dopa;

import android.preference.PreferenceManager;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.XmlDom;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import settopbox.SetTopBox;

/**
 * Starts the stand-in set-top box once and points the app at it through the custom streaming server
 * preference, as the admin settings do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestCase {
    protected static HttpServer box;

    @Before
    public void pointAppAtBox() throws Exception {
        if (box == null)
            box = SetTopBox.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_custom_streaming_server", true)
                .putString("custom_streaming_server_name", "127.0.0.1:" + box.getAddress().getPort())
                .commit();
        // Robolectric's View.setAnimation wants a looper on the thread that sets an image; the guides
        // set the channel logos on their render threads, which a logo from AQuery's memory cache
        // reaches. Each test starts without the logos an earlier one cached.
        BitmapAjaxCallback.clearCache();
    }

    /** The channel cache the splash builds from channelinfo.xml */
    protected static void cacheChannels() throws Exception {
        String xml = new OkHttpClient().newCall(new Request.Builder().url(Globals.getChannelInfoXmlUrl()).build())
                .execute().body().string();
        Globals.buildChannelHolderCache(new XmlDom(xml).tags("channel"));
    }

    /** Runs the main looper until the condition holds, while AQuery's and OkHttp's threads do their work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
