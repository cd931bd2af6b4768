/*
 * Acts as the fullscreen splash screen that prepares channel data and then hands over to
 * HomeActivity. After a 1.5 s delay in onResume, or a tap on the container, checkLoadChannelList
 * starts a service discovery on a new thread. When discovery finds a server, or does not, it sets
 * Globals.SERVER_EVVOTEC_TCCDN_NAME and downloads the channel XML with AQuery. A good response
 * fills the channel cache and the record quota; a failed one shows a warning and opens
 * HomeActivity, possibly forcing admin settings. The isLoading flag lets only one load run at a
 * time.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import net.evvotec.app.dopa.sendwatchinglog.SendLogManager;
import net.evvotec.lib.EpgUtils;
import net.evvotec.util.DigitalLifeDiscovery;
import net.evvotec.util.RecordUtils;
import net.evvotec.util.Utils;

import org.jetbrains.annotations.NotNull;

public class MainActivity extends Activity {

    /**
     * Delay in milliseconds before onResume starts loading; every resume posts another attempt.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1500; // 1.5 seconds
    /**
     * Set true when a load starts and cleared only in the ajax callback, so the delayed runnable
     * and a tap cannot start two loads.
     */
    private boolean isLoading = false;
    private AQuery aq;
    private Context mContext = this;
    private String TAG = "MainActivity";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Utils.lockDeviceOrientation(this);

        EpgUtils.Initialize(this, Utils.isAndroidTV(this));

        setContentView(R.layout.activity_main);

        aq = new AQuery(this);

        // The progress bar and warning stay hidden until a load starts or fails.
        aq.id(R.id.progress_bar).invisible();
        aq.id(R.id.text_warning).invisible();
        // A tap retries the load, for example after a failed request left the warning visible.
        aq.id(R.id.container).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoadChannelList();
            }
        });

        // Setup alarm to send watching log
        SendLogManager.Companion.getInstant().setNextAlarm(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                checkLoadChannelList();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }

    private boolean isNetworkConnected() {
        return Utils.getNetworkOnlineStatus(this);
    }

    private void findP1ServerThenGetChannelList() {
        aq.id(R.id.progress_bar).visible();
        findP1ServerRunnable findP1ServerTask = new findP1ServerRunnable();
        new Thread(findP1ServerTask).start();
    }

    private void checkLoadChannelList() {
        // A load is already in progress; the callback will clear the flag.
        if (isLoading) return;

        // When offline, discovery is skipped and HomeActivity is told to report the missing
        // network.
        if (!isNetworkConnected()) {
            startHomeActivity();
            return;
        }

        isLoading = true;

        aq.id(R.id.text_warning).invisible();

        // Drops AQuery's cached copy of the channel XML so this load fetches it again.
        aq.invalidate(Globals.getChannelInfoXmlUrl());

        findP1ServerThenGetChannelList();
    }

    private void getChannelList() {
        final MainActivity act = this;
        // 15 * MINUTE_IN_MILLIS = 900000 ms is the cache expiry given to AQuery; the progress bar
        // is bound to the request.
        aq.progress(R.id.progress_bar).ajax(Globals.getChannelInfoXmlUrl(), XmlDom.class, 15 * DateUtils.MINUTE_IN_MILLIS, new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                // Cleared first so that, if startHomeActivityForceAdminSetting returns early while
                // offline, the warning stays up and a tap can retry.
                isLoading = false;

                if (xml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
                    aq.id(R.id.text_warning).visible();

                    // Custom server in use or set-top box DNS check failed:
                    // let the user fix the server in admin setting.
                    if (Globals.useCustomFbbServer() || !Globals.stbDnsStatusOK()) {
                        startHomeActivityForceAdminSetting();
                    } else {
                        startHomeActivity();
                    }
                } else {
                    // Parse cache channel info xml
                    Globals.buildChannelHolderCache(xml.tags("channel"));

                    // The quota comes from the first channel element. Any exception, including a
                    // missing tag or a non-numeric value, leaves the quota unchanged.
                    XmlDom rt = xml.tag("channel");
                    int maxQuota = -1;
                    try {
                        maxQuota = Integer.parseInt(rt.text("maximumRecordableChannels"));
                        RecordUtils.setMaxRecordQuota(maxQuota);
                    } catch (Exception e) {
                    }

                    // Read only for the debug log.
                    int vmHeapSize = Utils.getVmMemorySizeClass(act);
                    Log.d(TAG, "VM Heap Size = " + vmHeapSize + " MB.");

                    startHomeActivity();
                }
            }
        });
    }

    private void startHomeActivity() {
        Intent intentToHome = new Intent(this, HomeActivity.class);

        intentToHome.putExtra("EXTRA_CHECK_APP_UPDATE", false);

        // Tell home activity whether there is no network connection
        intentToHome.putExtra("EXTRA_NOTIFY_NETWORK_OFFLINE", !isNetworkConnected());

        startActivity(intentToHome);
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish();
    }

    private void startHomeActivityForceAdminSetting() {
        // When offline it returns without leaving, so the splash screen and its warning stay on
        // screen.
        if (!isNetworkConnected()) return;

        Intent intentToHome = new Intent(this, HomeActivity.class);

        // Force open admin setting in home activity
        intentToHome.putExtra("EXTRA_FORCE_ADMIN_SETTING", true);

        startActivity(intentToHome);
        finish();
    }

    private class DnsLookupVerifyStb extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Globals.setStbDnsStatus(Globals.checkSetTopBoxIP());
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            checkLoadChannelList();
        }
    }

    /**
     * Runs on the plain thread started by findP1ServerThenGetChannelList.
     */
    private class findP1ServerRunnable implements Runnable {

        @Override
        public void run() {
            DigitalLifeDiscovery discovery = new DigitalLifeDiscovery(mContext);
            discovery.discover("_digitallife._tcp", 4000, new DigitalLifeDiscovery.DiscoveryListener() {
                @Override
                public void found(@NotNull String url) {
                    Log.d(TAG, "discover found " + url);
                    // An empty result falls back to the default server name from resources, the
                    // same value used by notFound.
                    if (!url.isEmpty()) {
                        Globals.SERVER_EVVOTEC_TCCDN_NAME = url;
                    } else {
                        Globals.SERVER_EVVOTEC_TCCDN_NAME = getResources().getString(R.string.pref_default_custom_streaming_name);
                    }

                    // Both discovery outcomes go on to the channel download, so a load happens
                    // whether or not a server is found.
                    getChannelList();
                }

                @Override
                public void notFound() {
                    Log.d(TAG, "discover not found");
                    Globals.SERVER_EVVOTEC_TCCDN_NAME = getResources().getString(R.string.pref_default_custom_streaming_name);

                    getChannelList();
                }
            });

            try {
                // Keep the discovery thread alive for 1 min
                Thread.sleep(1 * 60 * DateUtils.SECOND_IN_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt only prints the stack trace and then ends the thread.
                e.printStackTrace();
            }
        }
    }
}
