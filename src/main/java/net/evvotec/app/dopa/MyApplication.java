/*
 * Sets up process-wide state when the application starts. It loads the typefaces from assets into
 * static fields, keeps static handles to the instance and to an AQuery object, and points
 * FrameworkManager at either the custom server from Globals or the default streaming server named
 * in resources. It also keeps a static in-memory episode list: buildSearchCache sends one
 * asynchronous XML request per channel, AQuery hands each response to readProgramInformation,
 * which appends that channel's programs, and GetSearchResult filters the list by title. On API 26
 * and later, two local broadcast receivers are created once at startup, then registered and
 * unregistered by the lifecycle callbacks added at the end of onCreate.
 */
package net.evvotec.app.dopa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.evvotec.app.dopa.sendwatchinglog.SendLogReceiver;
import net.evvotec.lib.media.FrameworkManager;
import net.evvotec.lib.media.util.EpisodeHolder;

public class MyApplication extends Application {
	/**
	 * Selects which analytics tracker getTracker builds: APP_TRACKER from PROPERTY_ID, and
	 * GLOBAL_TRACKER and ECOMMERCE_TRACKER from their XML configuration resources.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	private static final String PROPERTY_ID = "UA-00000000-0";
	public static int GENERAL_TRACKER = 0;
	public static Typeface FONT_DROID_SANS;
	public static Typeface FONT_DROID_SANS_BOLD;
	public static Typeface FONT_KANDA_MODERN;
	public static Typeface FONT_KANDA_MODERN_BOLD;
	public static Typeface FONT_KANDA_MODERN_BOLD_ITALIC;
	public static Typeface FONT_KANDA_MODERN_ITALIC;
	public static Typeface FONT_KANDA_MODERN_EXTRA;
	public static Typeface FONT_KANDA_MODERN_EXTRA_ITALIC;
	public static Typeface FONT_KANDA_PRO;
	public static Typeface FONT_KANDA_PRO_BOLD;
	public static Typeface FONT_KANDA_PRO_BOLD_ITALIC;
	public static Typeface FONT_KANDA_PRO_ITALIC;
	public static Typeface FONT_KANDA_PRO_EXTRA;
	public static Typeface FONT_KANDA_PRO_EXTRA_ITALIC;

	public static int current_channel_index;
	/**
	 * Set in onCreate; buildSearchCache passes it as the callback target and getAppContext
	 * dereferences it, so both need onCreate to have run first.
	 */
	protected static MyApplication mApp;
	/**
	 * Shared AQuery bound to this application, used to issue the program-information requests in
	 * buildSearchCache.
	 */
	protected static AQuery aqApp;
	/**
	 * Set on each resume and not cleared on pause by the callbacks here, so it names the last
	 * resumed activity; the receiver register and unregister paths use it as the
	 * LocalBroadcastManager context.
	 */
	@SuppressLint("StaticFieldLeak")
	public static Activity mForegroundActivity = null;

	/**
	 * Search cache, cleared by buildSearchCache and appended to by each readProgramInformation
	 * response; it is a plain unsynchronized ArrayList.
	 */
	private static List<EpisodeHolder> mProgramHolderList = new ArrayList<EpisodeHolder>();
	/**
	 * Both receivers stay null below API 26 because initLocalBroadcastReceivers creates them only
	 * there, and the register and unregister paths skip null receivers.
	 */
	private static BroadcastReceiver mReminderAlarmReceiver = null;
	private static BroadcastReceiver mReminderSendLogReceiver = null;

	public void onCreate() {
		// initialize other static data
		FONT_KANDA_MODERN = Typeface.createFromAsset(getAssets(), "fonts/KandaModern.ttf");
		FONT_KANDA_MODERN_BOLD = Typeface.createFromAsset(getAssets(), "fonts/KandaModernBold.ttf");
		FONT_KANDA_MODERN_BOLD_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/KandaModernBoldItalic.ttf");
		FONT_KANDA_MODERN_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/KandaModernItalic.ttf");
		FONT_KANDA_MODERN_EXTRA = Typeface.createFromAsset(getAssets(), "fonts/KandaModernExtra.ttf");
		FONT_KANDA_MODERN_EXTRA_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/KandaModernExtraItalic.ttf");
		FONT_KANDA_PRO = Typeface.createFromAsset(getAssets(), "fonts/KandaPro.ttf");
		FONT_KANDA_PRO_BOLD = Typeface.createFromAsset(getAssets(), "fonts/KandaProBold.ttf");
		FONT_KANDA_PRO_BOLD_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/KandaProBoldItalic.ttf");
		FONT_KANDA_PRO_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/KandaProItalic.ttf");
		FONT_KANDA_PRO_EXTRA = Typeface.createFromAsset(getAssets(), "fonts/KandaProExtra.ttf");
		FONT_KANDA_PRO_EXTRA_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/KandaProExtraItalic.ttf");

		// mApp and aqApp must be set before buildSearchCache or getAppContext is called, since
		// both dereference them.
		mApp = this;
		aqApp = new AQuery(this);
		// FrameworkManager is initialized with the application context before its server is set. A
		// custom server from Globals is passed as both arguments; otherwise the default name comes
		// from a string resource and is also stored in Globals.SERVER_EVVOTEC_TCCDN_NAME for other
		// code to read.
		FrameworkManager.Initialize(getApplicationContext());
		if (Globals.useCustomFbbServer()) {
			FrameworkManager.setServerMcbProtocol(Globals.getCustomFbbServer(), Globals.getCustomFbbServer());
		} else {
			Globals.SERVER_EVVOTEC_TCCDN_NAME = getResources().getString(R.string.pref_default_custom_streaming_name);
			FrameworkManager.setServerMcbProtocol(Globals.SERVER_EVVOTEC_TCCDN_NAME, "203.0.113.4");
		}

		super.onCreate();

        // Creates the receivers before the lifecycle callbacks are registered, so the first
        // onActivityResumed already finds them.
        this.initLocalBroadcastReceivers();

		registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
	}

	/**
	 * Ties receiver registration to the foreground activity: each resume records the activity and
	 * registers both receivers, and each pause unregisters them.
	 */
	private static final class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		public void onActivityResumed(Activity activity) {
			mForegroundActivity = activity;
			registerLocalBroadcastReceivers();
		}

		public void onActivityPaused(Activity activity) {
			unregisterLocalBroadcastReceivers();
		}

		// Not used.
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs MultiDex right after the base context is attached and before onCreate, so
		// classes in secondary dex files can be loaded when onCreate runs.
		MultiDex.install(this);
	}

	/**
	 * One Tracker per TrackerName, built on demand; every access goes through the synchronized
	 * getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<MyApplication.TrackerName, Tracker>();

	/**
	 * Builds the tracker for trackerId on its first request and returns the cached one afterwards,
	 * so repeated calls share one Tracker. Any id other than APP_TRACKER and GLOBAL_TRACKER falls
	 * through to the e-commerce configuration.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Returns cached episodes whose title contains search anywhere, ignoring case, in cache order.
	 * Pattern.quote makes regex characters match literally, so "c++" finds "C++ Basics". An empty
	 * search matches every non-null entry.
	 */
	public static ArrayList<EpisodeHolder> GetSearchResult(String search) {
		ArrayList<EpisodeHolder> result = new ArrayList<EpisodeHolder>();
		String title;

		final Pattern pattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
		int size = mProgramHolderList.size();
		for (int i = 0; i < size; ++i) {
			EpisodeHolder ih = mProgramHolderList.get(i);
			if (ih != null) {
				title = ih.vdoTitle;
				if (pattern.matcher(title).find()) {
					result.add(ih);
				}
			}
		}
		return result;
	}

	/**
	 * Clears the cache and sends one request per non-null channel, keyed by its refid. Results
	 * arrive later through readProgramInformation, so the cache is empty right after this returns
	 * and fills as responses come in. CACHE_TIME_XML lets AQuery reuse a cached response.
	 */
	public static void buildSearchCache(List<XmlDom> channels) {
		mProgramHolderList.clear();

		int size = channels.size();
		for (int i = 0; i < size; i++) {
			XmlDom channel_info = channels.get(i);
			if (channel_info != null) {
				String ref = channel_info.text("refid");
				String target = Globals.getProgramInfoXmlUrl(ref);
				// AQuery calls the method named "readProgramInformation" on mApp by reflection, so
				// that name and its (String, XmlDom, AjaxStatus) signature must stay as they are.
				aqApp.ajax(target, XmlDom.class, Globals.CACHE_TIME_XML, mApp, "readProgramInformation");
			}
		}
	}

	/**
	 * Skips a missing document or a network-error status. Otherwise it appends one EpisodeHolder
	 * per program tag, combining the channel's refid and channelid with the program's id, name and
	 * streaming URL. Entries are appended, not replaced, so two responses for the same channel add
	 * its programs twice.
	 */
	public static void readProgramInformation(String url, XmlDom channel, AjaxStatus status) {
		if (channel == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
			return;
		}
		String refid = channel.text("refid");
		int channelid = Integer.parseInt(channel.text("channelid"));
		List<XmlDom> programs = channel.tags("program");
		int size = programs.size();
		for (int i = 0; i < size; ++i) {
			XmlDom pg = programs.get(i);
			int id = Integer.parseInt(pg.text("programid"));
			String programName = pg.text("programname");
			String playerURL = pg.text("streamingurl");
			EpisodeHolder ih = new EpisodeHolder(refid, channelid, id, "0", programName, playerURL);
			mProgramHolderList.add(ih);
		}
	}

	/**
	 * Needs onCreate to have set mApp.
	 */
	public static Context getAppContext() {
		return mApp.getApplicationContext();
	}

    public static void initLocalBroadcastReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// Build.VERSION_CODES.O 26
            mReminderAlarmReceiver = new ReminderAlarmReceiver();
            mReminderSendLogReceiver = new SendLogReceiver();		// send log process
        }
    }

    /**
     * Registers both receivers for the default category on their two actions; onActivityResumed
     * sets mForegroundActivity just before calling this. Because they are local, these receivers
     * get only intents sent through LocalBroadcastManager inside this process.
     */
    private static void registerLocalBroadcastReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// Build.VERSION_CODES.O 26
            if (mForegroundActivity != null) {
                if (mReminderAlarmReceiver != null) {
                    IntentFilter reminderAlarmIntentFilter = new IntentFilter("android.media.action.DISPLAY_NOTIFICATION");
                    reminderAlarmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    LocalBroadcastManager.getInstance(mForegroundActivity).registerReceiver(mReminderAlarmReceiver, reminderAlarmIntentFilter);
                    Log.d("BroadcastReceiver", "registerReceiver " + mForegroundActivity.getLocalClassName());
                }

                if (mReminderSendLogReceiver != null) {
                    IntentFilter reminderAlarmIntentFilter = new IntentFilter("android.media.action.NOTIFY");
                    reminderAlarmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    LocalBroadcastManager.getInstance(mForegroundActivity).registerReceiver(mReminderSendLogReceiver, reminderAlarmIntentFilter);
                    Log.d("BroadcastReceiver", "registerReceiver " + mForegroundActivity.getLocalClassName());
                }
            }
        }
    }

    /**
     * Clears Globals.ratingPlayerHolder on every pause at any API level, then removes both
     * receivers from LocalBroadcastManager.
     */
    private static void unregisterLocalBroadcastReceivers() {
        Globals.ratingPlayerHolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// Build.VERSION_CODES.O 26
            if (mForegroundActivity != null) {
                if (mReminderAlarmReceiver != null) {
                    LocalBroadcastManager.getInstance(mForegroundActivity).unregisterReceiver(mReminderAlarmReceiver);
                    Log.d("BroadcastReceiver", "unregisterReceiver " + mForegroundActivity.getLocalClassName());
                }

				if (mReminderSendLogReceiver != null) {
					LocalBroadcastManager.getInstance(mForegroundActivity).unregisterReceiver(mReminderSendLogReceiver);
					Log.d("BroadcastReceiver", "unregisterReceiver " + mForegroundActivity.getLocalClassName());
				}
			}
        }
    }
}
