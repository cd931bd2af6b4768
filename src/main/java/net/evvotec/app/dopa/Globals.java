/*
 * Holds the app's configuration flags and server addresses, plus static helpers that turn channel
 * and program XML into EpisodeHolder objects, build metadata and streaming URLs, and start
 * playback. Parsed channels go into a synchronized cache, and parseChannel, getApiChRefId and the
 * player helpers read it back to fill in missing channel references, names and TC channel IDs.
 * Playback goes through startMediaPlayerMcbProtocol, which picks a direct URL, live,
 * latest-episode or catch-up request. The live and catch-up paths check the STB's reply on an
 * OkHttp thread, then switch to the UI thread to show a fragment or start an activity. The
 * content-check helpers ask the STB whether a recording exists, remember the answer in per-process
 * lists, and update record icons and no-content logos. Pause, resume and view events are posted to
 * web services through AQuery, and rating start and stop data is built as JSON for postJson.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import net.evvotec.app.dopa.adapter.CatchupListAdapter;
import net.evvotec.lib.CommonAppInterface;
import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.FrameworkManager;
import net.evvotec.lib.media.MediaPlayerCommonFragment;
import net.evvotec.lib.media.PlayerControlListener;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.LinkHolder;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
	public static final boolean DEBUG_MODE = false;						// TODO Debug Mode

	// TODO CUSTOMIZE APP
	public static final int STREAM_TYPE_CHANNEL = 0;					// TODO ไม่ต้องแก้ไขค่า
	public static final int STREAM_TYPE_EPISODE = 1;					// TODO ไม่ต้องแก้ไขค่า
	public static final boolean ENABLE_VOD_EXTEND_10MINS = true;		// TODO เปิด/ปิด แถบ VOD Extend 10 mins
	public static final boolean ENABLE_OVERVIEW_TOP_PLAYER = true;		// TODO เปิด/ปิด หน้าจอ Player บน Overview
	public static final boolean ENABLE_PUBLIC_FBB_STREAMING = false;	// TODO WARNING! ห้ามเปิด ใน STB Project
	public static final boolean ENABLE_USER_RECORDING = false;			// TODO เปิด/ปิด UI Recording (หากปิด ระบบ Record จะไม่ทำงาน)
	public static final boolean HIDE_NO_CONTENT = true;					// TODO ซ่อน Label "No Content" (ไม่มีข้อมูล)
	public static final boolean HIDE_UPCOMING_NO_CONTENT = true;		// TODO ซ่อน Label "No Content" (ไม่มีข้อมูล) สำหรับรายการที่ยังไม่ได้เริ่มต้น
	public static final boolean ENABLE_LIVE_SHOW_PROGRAM_NAME_OF_PAST_EPISODE = false; // แสดงชื่อรายการที่เพิ่บจบไปแล้ว ในหน้า Live
	public static final boolean ENABLE_PROGRAM_UPCOMING_EPISODE = false; // แสดงตอน upcoming episode
	public static final boolean ENABLE_FEATURE_SEARCH = false;			// แสดงเมนูและหน้า Search

	public static final boolean ENABLE_TAB_PAGE_POPULAR_RECOMMEND = false;
	public static final boolean ENABLE_TAB_PAGE_FEED = false;
	public static final boolean ENABLE_TAB_PAGE_RECOMMEND = true;
	public static final boolean ENABLE_TAB_PAGE_VOD = true;
	public static final boolean ENABLE_TAB_PAGE_POPULAR = true;
	public static final boolean ENABLE_TAB_PAGE_REMINDER = true;

	public static final boolean ENABLE_TAB_PAGE_FAVORITE = false;			// หน้า Favorite channel / personal favorite (edit)
	public static final boolean ENABLE_TABHOST_MENU = false;				// การนำเสนอ Tab mode (เป็น tab ใน Tab) vs ปรกติ (เป็นเมนู Action Bar)

	public static final boolean ENABLE_MENU_SETTING = true;					// TODO เปิด/ปิด เมนูตั้งค่า Setting
	public static final boolean ENABLE_MENU_SETTING_CUSTOM_STREAMING_SERVER = true;	// TODO เปิด/ปิด "Custom Streaming Server" in Setting

	// Older off MULTI-SCREEN (feature in prog.)
	public static final boolean ENABLE_MENU_LOGIN = false;				// TODO เปิด/ปิด Login ของ MULTI-SCREEN
	public static final boolean ENABLE_MENU_SETTING_AGREEMENT = false;	// TODO เปิด/ปิด เมนูตั้งค่า Agreement ของ MULTI-SCREEN
	public static final boolean ENABLE_MENU_SETTING_PROFILE = false;	// TODO เปิด/ปิด เมนูตั้งค่า Profile ของ MULTI-SCREEN
	public static final boolean ENABLE_MENU_SETTING_SYSTEM_HELP = false;// TODO เปิด/ปิด เมนูตั้งค่า Help/FAQ
	public static final boolean ENABLE_MENU_SETTING_SYSTEM_INFO = false;// TODO เปิด/ปิด เมนูตั้งค่า System Information (update, terms of...) ของ MULTI-SCREEN
	public static final boolean ENABLE_MENU_SETTING_ABOUT_OPENSOURCE = true;	// TODO เปิด/ปิด เมนูตั้งค่า About, System Info
	public static final boolean ENABLE_MENU_CONTACTUS = false;			// TODO เปิด/ปิด เมนู Contact Us
	public static final boolean ENABLE_GOOGLE_ANALYTIC = false;			// TODO เปิด/ปิด Google Analytic

	public static final boolean STB_USE_MCB_PROTOCOL_P1 = true;			// Use MCB Protocol for P1 STB

	public static final boolean ENABLE_L2_NEED_LOGIN = false;			// Parent Control need Login dialog
	public static final boolean ENABLE_FORCE_CHECK_UPDATE = false;

	/**
	 * Unlike the final flags above, these menu switches are plain static fields, so they can be
	 * changed at run time and every later reader sees the new value.
	 */
	public static boolean isEnableMenuLive = true;						// TODO เปิด/ปิด หน้า Live (มีเมนู Live)
	public static boolean isEnableMenuVOD = true;						// TODO เปิด/ปิด VOD (มีเมนู VOD)
	public static boolean isEnableMenuRecommend = true;					// TODO เปิด/ปิด Recommend (มีเมนู Recommend)
	public static boolean isEnableMenuPopular = true;					// TODO เปิด/ปิด Popular (มีเมนู Popular)
	public static boolean isEnableMenuFavorite = false;					// TODO เปิด/ปิด Favorite (มีเมนู Favorite)

	public static final String SERVER_API_APP_ID = "YOUR_APP_ID";
	public static final String SERVER_API_HOST = "http://api.provider.example";
	public static final boolean USE_ASHOME_HOST = false; // ใช้ควบคุม HOST web service เป็น กรณี setup เพื่อ TEST/ASHOME อัน
	/**
	 * Cache lifetimes are in milliseconds: 1000 * 60 * 15 gives 900000 for XML and thumbnails, and
	 * 1000 * 60 * 1 gives 60000 for services and live XML.
	 */
	public static final int CACHE_TIME_XML = 1000 * 60 * 15;  // 15 minutes
	public static final int CACHE_TIME_SERVICE = 1000 * 60 * 1;  // 1 minutes
	public static final int CACHE_TIME_THUMB =  1000 * 60 * 15;  // 15 minutes
	public static final int CACHE_TIME_XML_LIVE = 1000 * 60 * 1;  // 1 minutes
	/**
	 * Together with USE_ASHOME_HOST, this makes getSERVER_EVVOTEC_FBB_NAME and
	 * getSERVER_EVVOTEC_FBB_IP return the FBB IP instead of the TCCDN name and IP. With both flags
	 * false, the TCCDN values are used.
	 */
	public static final boolean USE_DEV_FBB_SERVER = false;					// ใช้สำหรับประกาศว่าจะเชื่อมต่อ server ใด
	public static final String SERVER_EVVOTEC_ACCOUNT = "account.provider.example";
	public static final String SERVER_EVVOTEC_MULTISCREEN = "api.provider.example";

	/**
	 * Non-final, and getSERVER_EVVOTEC_FBB_NAME reads it on each call. An assignment at run time
	 * therefore moves every metadata and streaming base URL built afterwards.
	 */
	public static String SERVER_EVVOTEC_TCCDN_NAME = "203.0.113.4";
	public static final String SERVER_EVVOTEC_TCCDN_IP = "203.0.113.4";
	public static final String SERVER_EVVOTEC_ADS = "ads.provider.example";
	public static final String SERVER_EVVOTEC_FBB_IP = "203.0.113.3";
	public static final String SERVER_EVVOTEC_FBB_NAME = "stb.provider.example";
	/**
	 * Built once at class initialisation. Later changes to the non-final SERVER_EVVOTEC_TCCDN_NAME
	 * do not reach this constant, although getServerFbb reads the field on every call.
	 */
	public static final String URL_FBB_SERVER_SYSTEM_INFO = SERVER_EVVOTEC_TCCDN_NAME + ":8888/";

	public static final String URL_DOPA_SERVER = "https://portal.provider.example/"; // URL Must always end with a trailing slash (/)
	public static final String CHANNEL_REFID_INVALID = "**999***";			// TODO ระบุค่าดรงนี้หาก ไม่ใช้ channel refid นี้ (**999*** = iQIYI)

	/**
	 * These endpoints are joined once at class initialisation from SERVER_API_HOST. For example,
	 * the pause endpoint is SERVER_API_HOST followed by /api/video/pauseservice.
	 */
	public static final String URL_XML_ANNOUNCEMENT = SERVER_API_HOST + "/api/announcement/getannouncement";
	public static final String URL_XML_SERVICE_PAUSE	= SERVER_API_HOST + "/api/video/pauseservice";
	public static final String URL_XML_SERVICE_RESUME	= SERVER_API_HOST + "/api/video/resumeservice";
	public static final String URL_XML_SERVICE_LAST_PAUSE = SERVER_API_HOST + "/api/video/lastpauseservice";
	public static final String URL_XML_CREATE_VIEW_STAT = SERVER_API_HOST + "/api/video/createviewstatservice";
	public static final String URL_XML_FEED = SERVER_API_HOST + "/api/feed/getnewsfeed";
	public static final String URL_MULTISCREEN_CONTACT_US = "https://web.provider.example/data/web/contact2.html";
	public static final String URL_MULTISCREEN_SERVICE_AGREEMENT = SERVER_API_HOST + "/sa.html";

	// API v2 : write recording to server
	public static final String URL_XML_POST_RECORD = SERVER_API_HOST + "/api/BroadcastClient/Post";

	/**
	 * File-name suffixes. getProgramInfoXmlUrl and getChannelEpgInfoXmlUrl add the same text
	 * inline, straight after the channel refid.
	 */
	public static final String URL_XML_CHANNEL_EPG_INFO_SUFFIX = "epgchannelinfobydate.xml";
	public static final String URL_XML_PROGRAM_INFO_SUFFIX = "programinfo.xml";

	// Date - Time : for ReplayDigitalTV Server
	public static final String FORMAT_STREAMING_DATETIME = "yyyyMMddHHmmss";
	/**
	 * formatStreamingTime rounds the seconds of every start and stop time down to a multiple of
	 * this value.
	 */
	public static final int DURATION_M3U8_CHUNK = 6;	// 6 secs for each .ts stream
	public static final String TAG = "Globals";
	/**
	 * The rating record built by getJsonMediaPlayerDate is handed to postJson with this URL by
	 * logStopMediaPlayerDate.
	 */
	private static final String URL_RATING_SERVER = "http://rating.provider.example/webrating/php/front_end_input.php";

	/**
	 * Generated once when the class loads, so every rating record sent from one process carries
	 * the same GUID.
	 */
	public static String ratingGUID = UUID.randomUUID().toString();

	public static final int MAX_TIMESHIFT_MSECS = 7200000; // 2 hours
	/**
	 * startDefaultMediaPlayer compares TAB_PAGE_INDEX_HOME with HomeActivity.getCurrentSelectedTab
	 * to choose between the fragment player and a separate player activity.
	 */
	public static final int TAB_PAGE_INDEX_HOME = 0;
	public static final int TAB_PAGE_INDEX_LIVE	= 1;
	public static final int TAB_PAGE_INDEX_EPG = 2;
	public static final int TAB_PAGE_INDEX_VOD = 3;

	public static final int TAB_PAGE_INDEX_RECOMMEND = 4;
	public static final int TAB_PAGE_INDEX_POPULAR = 5;
	public static final int TAB_PAGE_INDEX_FEED = 6;
	public static final int TAB_PAGE_INDEX_FAVORITE = 7;

	public static final int TAB_PAGE_INDEX_REMINDER = 8;


	/**
	 * These are the Content-Type values accepted for the live request in startMediaPlayerLive. The
	 * header is lower-cased and must equal one of them exactly.
	 */
	public static final String CONTENT_TYPE_AUDIO_M3U8 = "audio/x-mpegurl";
	public static final String CONTENT_TYPE_VIDEO_M3U8 = "application/x-mpegurl";
	public static final String CONTENT_TYPE_M3U8 = "application/vnd.apple.mpegurl";
	public static final String CONTENT_TYPE_JSON = "application/json";

	public static int playbackState;

	public static String getAboutApp(Context ctx) {
		String strAboutApp = ctx.getString(R.string.app_name) + " " + ctx.getString(R.string.app_version) + "\n" +
				ctx.getString(R.string.about_copyright);
		return strAboutApp;
	}

	/* ======================= Channel Data ===================================================== */
	// Buffering Data Holder in Overview, List, Grid
	private static List<EpisodeHolder> mChannelHolderList = new ArrayList<>();
	/**
	 * Replaces the channel cache that getChannelHolder and getChannelListIndex search. The cache
	 * methods are synchronized: the Home tab builds it on its own thread while the UI thread reads.
	 */
	public static synchronized void buildChannelHolderCache(@NonNull List<XmlDom> cl) {
		// An empty list returns before the clear below, so the previous cache stays in place. Only
		// the first element is compared with CHANNEL_REFID_INVALID, and a match is removed from
		// the caller's own list.
		if (cl.size() == 0)
			return;
		
		// Remove DUMMY channel from List
		if (cl.get(0).text("refid").trim().equals(Globals.CHANNEL_REFID_INVALID))
			cl.remove(0);
		
		// The cache is emptied before parsing. parseChannel's own getChannelHolder lookups during
		// this loop therefore see only the channels already added in this pass. The lock is
		// reentrant, so those nested calls do not block.
		mChannelHolderList.clear();
		int n = cl.size();
		for (int i = 0; i < n; i++) {
			// parseChannel returns null only for a null element, so those are the only entries
			// skipped.
			EpisodeHolder eh = parseChannel(cl.get(i));
			if (eh != null)
				mChannelHolderList.add(eh);
		}
	}
	public static synchronized int getChannelHolderCacheSize() {
		return mChannelHolderList.size();
	}
	@Nullable
	public static synchronized EpisodeHolder getChannelHolder(int	channelId) {
		// A linear search that returns the first entry whose idCh matches. IDs of zero or below
		// return null at once, so channels whose channelid failed to parse (idCh 0) are never
		// matched.
		if (channelId <= 0)
			return null;
		int n = mChannelHolderList.size();
		for (int i = 0; i < n; i++) {
			EpisodeHolder eh = mChannelHolderList.get(i);
			if (eh != null && eh.idCh == channelId)
				return eh;
		}
		return null;		
	}
	/**
	 * Unlike getChannelHolder, there is no guard for IDs of zero or below, so 0 finds the first
	 * channel whose channelid failed to parse. -1 means not found. The index is a position in
	 * cache order, which follows the XML list after the dummy channel is removed.
	 */
	public static synchronized int getChannelListIndex(int channelId) {
		int n = mChannelHolderList.size();
		for (int i = 0; i < n; i++) {
			EpisodeHolder eh = mChannelHolderList.get(i);
			if (eh != null && eh.idCh == channelId)
				return i;
		}
		return -1;
	}
	/**
	 * Matches on the refid string. The argument must not be null, and the result is -1 when no
	 * cached channel matches.
	 */
	public static synchronized int getChannelListIndex(@NonNull String chRefId) {
		int n = mChannelHolderList.size();
		for (int i = 0; i < n; i++) {
			EpisodeHolder eh = mChannelHolderList.get(i);
			if (eh != null && eh.chRefId.equals(chRefId))
				return i;
		}
		return -1;
	}	

	/**
	 * Builds a holder from one channel node. Each numeric field falls back to 0 when its tag is
	 * missing or is not a number, because every parse error is caught.
	 */
	public static EpisodeHolder	parseChannel(final XmlDom ch) {
		if (ch == null)
			return null;

		EpisodeHolder	eh = new EpisodeHolder();

		// [Mandatory]
		try {
			eh.idCh						= Integer.parseInt(ch.text("channelid"));
		} catch (Exception ex) {eh.idCh	= 0;}
		try {
			eh.idTcCh					= Integer.parseInt(ch.text("id_tc_channel"));
		} catch (Exception ex) {eh.idTcCh	= 0;}
		try {
			eh.sidCh					= Integer.parseInt(ch.text("service_id"));
		} catch (Exception ex) {eh.sidCh	= 0;}
		try {
			eh.order					= Integer.parseInt(ch.text("order"));
		} catch (Exception ex) {eh.order	= 0;}
		try {
			eh.category					= Integer.parseInt(ch.text("category"));
		} catch (Exception ex) {eh.category	= 0;}

		// [Optional] Default 0
		try {
			eh.streamQuality			= Integer.parseInt(ch.text("streamquality"));
		} catch (Exception ex) {eh.streamQuality = 0;}
		try {
			eh.streamingType			= Integer.parseInt(ch.text("streamingtype"));
		} catch (Exception ex) {eh.streamingType = 0;}
		try {
			eh.maximumRecordableChannels = Integer.parseInt(ch.text("maximumRecordableChannels"));
		} catch (Exception ex) {eh.maximumRecordableChannels = 0;}

		// Text fields are copied as XmlDom returns them. The code below treats a null result as a
		// missing tag and handles pathThumbnail and vdoStreamingUrl specially.
		eh.chRefId			= ch.text("refid");
		eh.chName			= ch.text("name");
		eh.pathEpgInfo		= ch.text("epginfo");
		eh.pathProgramInfo	= ch.text("programinfo");
		eh.pathImage		= ch.text("imagepath");
		eh.pathThumbnail	= ch.text("thumbnailpath");
		eh.vdoStreamingUrl	= ch.text("streamingurl");

		// API2 : Protection again ID-Channel miss-match
		{
			// When the cache already knows this channel ID, an empty refid or name is filled from
			// it. For example, a node with channelid 5 and no refid takes the refid cached for
			// channel 5.
			EpisodeHolder ehCached = Globals.getChannelHolder(eh.idCh);
			if (ehCached != null) {
				if (eh.chRefId == null || eh.chRefId.isEmpty())
					eh.chRefId = ehCached.chRefId;
				if (eh.chName == null || eh.chName.isEmpty())
					eh.chName = ehCached.chName;
			}
		}

		// [Optional] Default FALSE
		try {
			// Each flag becomes true only on an exact match: "true", or "1" for record_enable. A
			// missing tag makes equals throw, and the catch leaves the holder's default.
			eh.isDefault   = ch.text("is_default").equals("true");
		} catch (Exception ex) {}
		try {
			eh.recommended = ch.text("recommended").equals("true");
		} catch (Exception ex) {}
		try {
			eh.recordEnable = ch.text("record_enable").equals("1");
		} catch (Exception ex) {}

		// A missing thumbnail is rebuilt from the cached channel's TC channel ID, so TC ID 42
		// gives /thumbnail/42.jpg. An uncached channel keeps a null thumbnail.
		if (eh.pathThumbnail == null) {
			EpisodeHolder chCached = Globals.getChannelHolder(eh.idCh);
			if (chCached != null)
				eh.pathThumbnail = String.format("/thumbnail/%s.jpg", getApiChRefId(chCached));
		}
		// Any path not starting with http is treated as relative and placed after the metadata
		// base from getServerFbbData.
		if (eh.pathThumbnail != null && !eh.pathThumbnail.startsWith("http"))
			eh.pathThumbnail = Globals.getServerFbbData() + eh.pathThumbnail;

		// [Optional] Default
		if (eh.vdoStreamingUrl == null)
			eh.vdoStreamingUrl = "";

		// [Optional] Default Empty
		XmlDom dom = ch.tag("current_episode");
		// Only a current_episode that has a dtmstop is used. Without one, the episode fields keep
		// the holder's defaults.
		if (dom != null) {
			if (dom.text("dtmstop") != null) {
				// Should not use official /episode, use /current_episode as-is
				eh.uuidEp = "0";		// Force NOT link to program
				eh.idPg = 0;		// Force NOT link to program
				eh.epName = dom.text("name");
				eh.pgName = dom.text("programname");

				Date dStop = Utils.parseStdDateTime(dom.text("dtmstop"));
				Date dNow = new Date();
				// The time range goes into epDesc only while the episode has not ended. An episode
				// that has ended leaves epDesc as it was.
				if (!dStop.before(dNow)) {
					String timeStart = Utils.formatTime(Utils.parseStdDateTime(dom.text("dtmstart")));
					String timeStop = Utils.formatTime(Utils.parseStdDateTime(dom.text("dtmstop")));
					eh.epDesc = (timeStart + " - " + timeStop + " " + MyApplication.getAppContext().getString(R.string
							.title_time_suffix));
				}
			}
		}

		// vdoTitle is filled only if still empty: the channel name alone, or for channel News and
		// program Morning the text News | Morning.
		if (eh.vdoTitle.isEmpty())
			eh.vdoTitle = eh.pgName.isEmpty() ? eh.chName : eh.chName + " | " + eh.pgName;

		return eh;
	}

	public static EpisodeHolder parseProgram(final XmlDom ndom) {
		// [Mandatory value when Channel failed]
		if (ndom == null)
			return null;

		// [Mandatory value]
		XmlDom chDom = ndom.tag("channel");
		// Channel fields come from a channel child when present, otherwise from the node itself,
		// so both nested and flat program nodes are accepted.
		EpisodeHolder evoHolder = parseChannel((chDom == null) ? ndom : chDom);

		// [Optional]
		XmlDom pgDom = ndom.tag("program");
		// Program data overrides the thumbnail parseChannel set: the program thumbnail if present,
		// otherwise the channel image path.
		if (pgDom != null) {
			evoHolder.idPg = Integer.parseInt(pgDom.text("programid"));
			evoHolder.pgName = pgDom.text("programname");

			String pathThumb = pgDom.text("programthumbnailpath");
			if (pathThumb != null)
				evoHolder.pathThumbnail = pathThumb;
			else // API2
				evoHolder.pathThumbnail = evoHolder.pathImage;

			evoHolder.pgDesc = Utils.stripHtml(pgDom.text("detail"));
		}

		// API2 may have no latest_episode => fall back to upcoming_episode
		// [Optional]
		XmlDom epDom;
		// The episode comes from latest_episode, then upcoming_episode, when there is a program.
		// Without a program, it comes from an episode child of the node.
		if (pgDom != null) {
			epDom = pgDom.tag("latest_episode");
			if (epDom == null)
				epDom = pgDom.tag("upcoming_episode");
		} else
			epDom = ndom.tag("episode");

		// With no episode, the episode fields and both times are cleared. A holder that has a
		// program ID but no episode then fails the time check in startMediaPlayerMcbProtocol's
		// catch-up branch.
		if (epDom == null) {
			evoHolder.uuidEp = "";
			evoHolder.epName = "";
			evoHolder.vdoStreamingUrl = "";

			evoHolder.dtStart = null;
			evoHolder.dtStop = null;
		} else {
			evoHolder.uuidEp = epDom.text("episodeid");
			evoHolder.epName = epDom.text("name");
			evoHolder.vdoStreamingUrl = epDom.text("streamingurl");

			// An episode thumbnail, when present, takes priority over both the program thumbnail
			// and the channel thumbnail.
			String pathThumb = epDom.text("thumbnailpath");
			if (pathThumb != null)
				evoHolder.pathThumbnail = pathThumb;

			evoHolder.setCatchUpPeriod(epDom.text("dtmstart"), epDom.text("dtmstop"));
		}

		try {
			// When an episode was found under a program, the view count comes from the program's
			// visitors; otherwise it comes from numvisitor on the node. A non-numeric value gives 0.
			if (epDom != null && pgDom != null)
				evoHolder.vdoViewCount = Integer.parseInt(pgDom.text("visitors")); // API2
			else
				evoHolder.vdoViewCount = Integer.parseInt(ndom.text("numvisitor"));
		} catch (NumberFormatException ex) {
			evoHolder.vdoViewCount = 0;
		}

		// Runs after all overrides, so a relative path from any source gets the metadata base. A
		// path already prefixed by parseChannel starts with http and is left alone.
		if (evoHolder.pathThumbnail != null && !evoHolder.pathThumbnail.startsWith("http"))	// API2
			evoHolder.pathThumbnail = Globals.getServerFbbData() + evoHolder.pathThumbnail;

		// Unlike parseChannel, the title is always replaced here, even when pgName is empty.
		evoHolder.vdoTitle = evoHolder.chName + " | " + evoHolder.pgName;

		return evoHolder;
	}

	/* ======================= Program/Episode Data ===================================================== */
	// Buffering Hash-Table in Overview, List, Grid
	private static List<String> mListEpisodeHasContent = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Content caches: the episode lists are keyed by episode UUID, the program lists by program ID
	 * as a string, and the VOD lists by full request URL. Entries are only added and never
	 * removed, so an answer holds for the life of the process. The VOD lists are plain ArrayLists,
	 * and entries are added to them only on the UI thread.
	 */
	private static List<String> mListEpisodeNoContent = Collections.synchronizedList(new ArrayList<String>());
	private static List<String> mListVodHasContent = new ArrayList<>();
	private static List<String> mListVodNoContent = new ArrayList<>();
	private static List<String> mListProgramHasContent = Collections.synchronizedList(new ArrayList<String>());
	private static List<String> mListProgramNoContent = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Reports positive answers only. A missing key means either no content or not checked yet.
	 */
	public static boolean isEpisodeHasContent(String eUUID) {
		return mListEpisodeHasContent.contains(eUUID);
	}
	public static boolean isProgramHasContent(String pID) {
		return mListProgramHasContent.contains(pID);
	}
	public static boolean isVodNoContent(String vdoID) {
		return mListVodNoContent.contains(vdoID);
	}

	/* ======================= STB Status ===================================================== */
	private static boolean stbDnsOK = true;
	/**
	 * Starts as true, and only setStbDnsStatus changes it.
	 */
	public static boolean stbDnsStatusOK() {
		return stbDnsOK;
	}
	public static void setStbDnsStatus(boolean ok) {
		stbDnsOK = ok;
	}

	/**
	 * Defaults to the FBB IP until requestStbAppInit stores the address the box reports.
	 */
	private static String stbIpAddress = SERVER_EVVOTEC_FBB_IP;
	private static String stbSerialNo = "";
	public static String getStbIpAddress() {return stbIpAddress;}
	public static void setStbIpAddress(String ip) {
		stbIpAddress = ip.trim();
	}
	public static String getStbSerialNo() {return stbSerialNo;}
	public static void setStbSerialNo(String serialNo) {
		stbSerialNo = serialNo.trim();
	}
	private static String fbbAppInitChID = null;
	public static String getFbbAppInitChRefID() {return fbbAppInitChID;}
	public static void setFbbAppInitChRefID(String chRefID) {
		// Null is stored as an empty string, so after any call the getter returns "" rather than
		// null. Before the first call it returns null.
		fbbAppInitChID = chRefID == null ? "" : chRefID.trim();
	}
	/**
	 * Read from the default SharedPreferences on every call, so a change in Settings takes effect
	 * on the next URL built.
	 */
	public static boolean useCustomFbbServer() {
		Context ctx = MyApplication.getAppContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("use_custom_streaming_server", false);
	}
	public static String getCustomFbbServer() {
		Context ctx = MyApplication.getAppContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String val = sp.getString("custom_streaming_server_name", "");
		val = val.replace("http://", "");
		val = val.replace("https://", "");
		return val.trim();
	}


	/**
	 * The current time in milliseconds gives each request a distinct URL. The ? form starts a
	 * query string, and the & form extends one that already exists.
	 */
	public static String getQueryStamp() {
		long now = new Date().getTime();
		return "?timestamp=" + now;
	}
	public static String getQueryStampSuffix() {
		long now = new Date().getTime();
		return "&timestamp=" + now;
	}

	/**
	 * Resolves the FBB name synchronously, so it must run off the UI thread. Returns true only
	 * when DNS answers with an address different from the expected IP, and false when the name
	 * cannot be resolved.
	 */
	public static boolean checkSetTopBoxIP() {
		// check that real IP from DNS is MISMATCH from ours
		String dnsName = getSERVER_EVVOTEC_FBB_NAME();
		String realIP;
		try {
			realIP = InetAddress.getByName(dnsName).getHostAddress();
		} catch (UnknownHostException e) {
			return false;
		}

		return !realIP.equals(getSERVER_EVVOTEC_FBB_IP());
	}

	/**
	 * With both flags false as declared, this returns the TCCDN name. Otherwise the FBB IP stands
	 * in for the name.
	 */
	private static String getSERVER_EVVOTEC_FBB_NAME() {
		if (USE_DEV_FBB_SERVER || USE_ASHOME_HOST)
			return SERVER_EVVOTEC_FBB_IP;
		else
			return SERVER_EVVOTEC_TCCDN_NAME;
	}
	private static String getSERVER_EVVOTEC_FBB_IP() {
		if (USE_DEV_FBB_SERVER || USE_ASHOME_HOST)
			return SERVER_EVVOTEC_FBB_IP;
		else
			return SERVER_EVVOTEC_TCCDN_IP;
	}

	/**
	 * The base URL for metadata and streaming is the custom server from Settings when enabled,
	 * otherwise the FBB name. The DNS status does not change the result.
	 */
	public static String getServerFbb() {
		if (useCustomFbbServer())
			return "http://" + getCustomFbbServer();
		else if (stbDnsStatusOK())
			return "http://" + getSERVER_EVVOTEC_FBB_NAME();
		else
			return "http://" + getSERVER_EVVOTEC_FBB_NAME();
	}
	public static String getServerFbbData() {
		return getServerFbb() + "/digitallife/metadata/";
	}
	public static String getServerFbbVod() {
		return getServerFbbStreaming() + "/digitallife/vod/";
	}
	public static String getServerFbbStreaming() {
		return "" + getServerFbb();
	}
	/**
	 * The single endpoint for STB requests. Callers choose the operation with an action query
	 * parameter such as live, vod, app_init, boxinfo or video_available.
	 */
	public static String getStreamingUrl() {

		return Globals.getServerFbbStreaming() + "/digitallife/video";
	}
	// tcRefID (TC channel ref id, NOT message ref id)
	public static String getApiChRefId(EpisodeHolder eh) {
		// When the holder has no TC channel ID, it is copied from the cached channel with the same
		// idCh, which also updates the caller's holder. For example, idCh 5 with cached TC ID 42
		// returns 42. An uncached channel returns an empty string, which
		// startMediaPlayerMcbProtocol treats as a wrong refid.
		if (eh.idTcCh <= 0) {
			EpisodeHolder chCached = Globals.getChannelHolder(eh.idCh);
			if (chCached == null)
				return "";
			else
				eh.idTcCh = chCached.idTcCh;
		}

		return eh.idTcCh + "";
	}
	/**
	 * Gives, for example, id_tc_channel=42. An uncached channel yields id_tc_channel= with no
	 * value.
	 */
	public static String getApiChannelParam(EpisodeHolder eh) {
		return "id_tc_channel=" + getApiChRefId(eh);
	}
	/**
	 * getServerFbbStreaming already applies the custom server, so both branches give the same base
	 * as getStreamingUrl.
	 */
	public static String	getRecordApiUrl() {
		String fbbServer;

		if (useCustomFbbServer())
			fbbServer = "http://" + getCustomFbbServer();
		else
			fbbServer = getServerFbbStreaming();

		return fbbServer + "/digitallife/video";
	}

	public static String getChannelInfoXmlUrl() {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/channelinfo.xml";
	}

	public static String getEpgDateXmlUrl() {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/epgdates.xml";
	}

	public static String getEpgByDateXmlUrl(String date) {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/epgchannelinfobydate-" + date + ".xml";
	}

	public static String getPopularXmlUrl() {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/mostpopular.xml";
	}

	public static String getRecommendXmlUrl() {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/recommend.xml";
	}

	public static String getVodXmlUrl() {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/vod.xml";
	}

	/**
	 * The refid is joined to the file name with no separator. For example, refid ch5 gives
	 * ch5programinfo.xml under the xml folder of the metadata base.
	 */
	public static String getProgramInfoXmlUrl(String channelRefId) {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/" + channelRefId + "programinfo.xml";
	}

	public static String getChannelEpgInfoXmlUrl(String channelRefId) {
		String fbbServer = Globals.getServerFbbData();
		return fbbServer + "/xml/" + channelRefId + "epgchannelinfobydate.xml";
	}

	/* date time for FBB streaming must contains 'UTC' time format */
	public static String formatStreamingTime(Date dt) {
		// Null gives an empty string, which leaves the start or stop parameter blank in the
		// request.
		if (dt == null) return "";
		
		// Align to 6s for Live TV (apple HTTP live streaming)
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		// Rounds down to a 6-second chunk boundary: 47 seconds minus 47 % 6 = 5 gives 42, and 42
		// seconds stays 42.
		c.add(Calendar.SECOND,  -(c.get(Calendar.SECOND) % DURATION_M3U8_CHUNK));
		dt = c.getTime();
		
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_STREAMING_DATETIME, Locale.US);
		// The rounded instant is printed in UTC as 14 digits in FORMAT_STREAMING_DATETIME order. A
		// device in UTC+7 at 10:15:47 local time therefore gives hour 03 and seconds 42.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(dt);
	}

	public static void setFontKanda(TextView tv) {
		setFontKanda(tv, false);
	}

	public static void setFontKanda(TextView tv, boolean isBold) {
		if (tv == null)
			return;

		Typeface origFont = tv.getTypeface();

		// This check stops repeated calls from scaling the same view again, since the typeface is
		// only swapped when it is not already Kanda.
		if (origFont != null) {
			if (origFont.equals(MyApplication.FONT_KANDA_PRO) ||
					origFont.equals(MyApplication.FONT_KANDA_PRO_BOLD) ||
					origFont.equals(MyApplication.FONT_KANDA_PRO_BOLD_ITALIC) ||
					origFont.equals(MyApplication.FONT_KANDA_PRO_ITALIC) ||
					origFont.equals(MyApplication.FONT_KANDA_PRO_EXTRA) ||
					origFont.equals(MyApplication.FONT_KANDA_PRO_EXTRA_ITALIC) ||
					origFont.equals(MyApplication.FONT_KANDA_MODERN) ||
					origFont.equals(MyApplication.FONT_KANDA_MODERN_BOLD) ||
					origFont.equals(MyApplication.FONT_KANDA_MODERN_BOLD_ITALIC) ||
					origFont.equals(MyApplication.FONT_KANDA_MODERN_ITALIC) ||
					origFont.equals(MyApplication.FONT_KANDA_MODERN_EXTRA) ||
					origFont.equals(MyApplication.FONT_KANDA_MODERN_EXTRA_ITALIC)) {
				// Already Kanda font, do nothing
				return;
			}
		}

		if (isBold)
			tv.setTypeface(MyApplication.FONT_KANDA_PRO_BOLD);
		else
			tv.setTypeface(MyApplication.FONT_KANDA_PRO);

		// Each applied call multiplies the current pixel size by 1.6, so 20px becomes 32px, and
		// sets a 0.9 line-spacing multiplier.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.6f);
		tv.setLineSpacing(0f, 0.9f);
	}

	/**
	 * The font URL is relative, so it resolves against whatever base URL the WebView uses to load
	 * this HTML.
	 */
	public static String getHtmlDataKandaFont(String htmlData) {
		String head = "<html><head><style type=\"text/css\">";
		head += "@font-face {font-family: 'KandaProBold';src: url('./fonts/KandaProBold.ttf');} ";
		head += "body {font-family: 'KandaProBold'; font-size: 24px;}";
		head += "</style></head><body>";
		return head + htmlData + "</body></html>";
	}

	/**
	 * START new activity - WebView
	 */
	public static void startWebViewActivity(Activity act, LinkHolder lh) {
		Intent it = new Intent(act, WebViewActivity.class);
		it.putExtra("title", lh.title);
		it.putExtra("linkUrl", lh.linkUrl);
		act.startActivity(it);
	}
	/**
	 * Only this overload passes showNavigator. The LinkHolder overload sends just the title and
	 * link.
	 */
	public static void startWebViewActivity(Activity act, String title, String linkUrl, boolean navigator) {
		Intent it = new Intent(act, WebViewActivity.class);
		it.putExtra("title", title);
		it.putExtra("linkUrl", linkUrl);
		it.putExtra("showNavigator", navigator);
		act.startActivity(it);
	}
	public static void startFeedViewActivity(Activity act, LinkHolder lh) {
		Intent it = new Intent(act, FeedViewActivity.class);
		it.putExtra("id", lh.id);
		it.putExtra("title", lh.title);
		it.putExtra("imageUrl", lh.imageUrl);
		it.putExtra("htmlContent", lh.htmlContent);
		it.putExtra("linkUrl", lh.linkUrl);

		act.startActivity(it);
	}
	public static void startWelcomeGuideActivity(Activity act) {
		Intent intent = new Intent(act, WelcomeGuideActivity.class);
		act.startActivity(intent);
	}

	public static void requestStbAppInit(final Activity	act) {
		// Asks the STB for app_init through AQuery without blocking. A null reply or a network
		// error leaves the IP and the init channel unchanged.
		String url = Globals.getStreamingUrl() + "?action=app_init";

		AQuery q = new AQuery(act);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null && status.getCode() != AjaxStatus.NETWORK_ERROR) {
					String ip = Utils.jsonGetText(json, "ip_address");
					// The box's reported IP replaces the default from SERVER_EVVOTEC_FBB_IP. The
					// init channel is then set only for type live and cleared to "" for any other
					// type.
					Globals.setStbIpAddress(ip);

					// app_init: STB requires application to open this channel
					if (Utils.jsonGetText(json, "type").equals("live"))
						Globals.setFbbAppInitChRefID(Utils.jsonGetText(json, "channel"));
					else
						Globals.setFbbAppInitChRefID(null);
				}
			}
		};
		q.ajax(url, JSONObject.class, cb);
	}

	/**
	 * A blocking OkHttp call, so it must run off the UI thread. Any exception, non-2xx status or
	 * JSON parse error returns an empty string.
	 */
	public static String requestBoxSetting(String what) {
		OkHttpClient client = new OkHttpClient();

		String url = Globals.getStreamingUrl() + "?action=boxinfo&key=BoxSetting";

		Request request = new Request.Builder().url(url).build();
		Response resp;
		try {
			resp = client.newCall(request).execute();
			if (resp.isSuccessful()) {
				JSONObject json = new JSONObject(resp.body().string());
				return Utils.jsonGetText(json, what);
			}
		} catch (Exception e) {}

		return "";
	}
	/**
	 * Same flow as requestBoxSetting, but reads the BoxAuthenInfo key set.
	 */
	public static String requestBoxAuthenInfo(String what) {
		OkHttpClient client = new OkHttpClient();

		String url = Globals.getStreamingUrl() + "?action=boxinfo&key=BoxAuthenInfo";

		Request request = new Request.Builder().url(url).build();
		Response resp;
		try {
			resp = client.newCall(request).execute();
			if (resp.isSuccessful()) {
				JSONObject json = new JSONObject(resp.body().string());
				return Utils.jsonGetText(json, what);
			}
		} catch (Exception e) {}

		return "";
	}


	public static void startDefaultMediaPlayer(Activity act, String videoStreamUrl, String videoTitle, EpisodeHolder eh, boolean isLive) {
		if (act instanceof CommonAppInterface) {
			((CommonAppInterface)act).hideWorkingBar();
		}
		// Phones and tablets both use the in-place fragment player on HomeActivity's Home tab.
		// Elsewhere, tablets still take the fragment branch below, while phones start a separate
		// activity, and only from HomeActivity or ProgramInfoActivity.
		boolean isUseFragment = false;
		if (!Utils.isTablet(act) && (act instanceof HomeActivity)) {
			HomeActivity hat = (HomeActivity)act;
			if (hat.getCurrentSelectedTab() == Globals.TAB_PAGE_INDEX_HOME)
				isUseFragment = true;
		}
		if (Utils.isTablet(act) && (act instanceof HomeActivity) && ((HomeActivity)act).getCurrentSelectedTab() == Globals.TAB_PAGE_INDEX_HOME)
			isUseFragment = true;

		// Mobile outside the Home tab: start the player as a separate activity
		if (!isUseFragment && !Utils.isTablet(act)) {
			// Support HomeActivity, ProgramInfoActivity only
			if (act instanceof HomeActivity || act instanceof ProgramInfoActivity)
				startMediaPlayerCommonActivity(act, videoStreamUrl, videoTitle, eh, isLive);
			else
				Log.v(TAG, "ERROR - Invalid Parent Activity");
		} else {
			// act must be a FragmentActivity whose layout has the fragment_fbb_media_player
			// container, because the cast and the replace below rely on both.
			replaceMediaPlayerCommonFragment(act, videoStreamUrl, videoTitle, eh, isLive);
		}
	}
	private static void startMediaPlayerCommonActivity(Activity act, String videoStreamUrl, String videoTitle, EpisodeHolder eh, boolean isLive) {
		// Smart Restore Prev Preference
		restorePrefDecoderType();

		// Request code 1005 sends the player's result back to act's onActivityResult. isLive is
		// passed on as the time-shift extra.
		Intent it = new Intent(act, MediaPlayerCommonActivity.class);
		it.putExtra("EXTRAS_MEDIA_TITLE", videoTitle);
		it.putExtra("EXTRAS_MEDIA_URL", videoStreamUrl);
		it.putExtra("EXTRAS_MEDIA_EPISODE_HOLDER", eh);
		it.putExtra("EXTRAS_MEDIA_USE_TIMESHIFT", isLive);
		act.startActivityForResult(it, 1005);
	}
	private static final void replaceMediaPlayerCommonFragment(Activity act, String videoStreamUrl, String videoTitle, EpisodeHolder eh, boolean isLive) {
		MediaPlayerCommonFragment mMediaPlayerCommonFragment =
			MediaPlayerCommonFragment.newInstance(videoStreamUrl, videoTitle, "", -1, eh, isLive);

		// Enable time-shift for live streaming
		if (isLive)
			mMediaPlayerCommonFragment.setUseTimeShift();

		android.support.v4.app.FragmentTransaction ft = ((FragmentActivity)act).getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_fbb_media_player, mMediaPlayerCommonFragment);
		ft.commit();

		// Each listener is attached only when act implements that interface, so the fragment gets
		// callbacks only for what the host supports.
		if (act instanceof PlayerControlListener.FullscreenListener)
			mMediaPlayerCommonFragment.setFullscreenListener((PlayerControlListener.FullscreenListener)act);

		if (act instanceof PlayerControlListener.PlayerStateListener)
			mMediaPlayerCommonFragment.setPlayerStateListener((PlayerControlListener.PlayerStateListener)act);
		if (act instanceof PlayerControlListener.PlayerPrevNextListener)
			mMediaPlayerCommonFragment.setPlayerPrevNextListener((PlayerControlListener.PlayerPrevNextListener)act);
		if (act instanceof PlayerControlListener.EpgListener)
			mMediaPlayerCommonFragment.setEpgListener((PlayerControlListener.EpgListener)act);
		if (act instanceof PlayerControlListener.ShareListener)
			mMediaPlayerCommonFragment.setShareListener((PlayerControlListener.ShareListener)act);
	}

	/**
	 * START Webservice Player
	 */
	public static void startMediaPlayerLive(final Activity act, final EpisodeHolder eh) {
		final String videoStreamUrl = getStreamingUrl();
		final String videoTitle = eh.vdoTitle;
		// For example, the URL ends in video?action=live&id_tc_channel=42. The player is later
		// given this same URL, so both the check below and the player request it.
		final String curtUrl = videoStreamUrl + "?action=live&" + Globals.getApiChannelParam(eh);
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(curtUrl).build();
		Call call = client.newCall(request);
		// Both callbacks run on an OkHttp worker thread. A transport failure is only logged, with
		// no toast, and only the player start is moved to the UI thread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "call url: " + curtUrl + ", error: " + e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				if (!response.isSuccessful()) {
					if (Globals.useCustomFbbServer())
						Utils.showNotifyToast(act, R.string.title_internet_connection_failed);
					else
						Utils.showNotifyToast(act, R.string.title_connection_failed);
					return;
				}

				// On KitKat and later, the reply must carry one of the four accepted types,
				// compared exactly after lower-casing, so a type with a parameter such as a
				// charset does not match. Below KitKat, no format check is made.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (!response.header("Content-Type").toLowerCase().equals(CONTENT_TYPE_JSON)
						&& !response.header("Content-Type").toLowerCase().equals(CONTENT_TYPE_M3U8)
						&& !response.header("Content-Type").toLowerCase().equals(CONTENT_TYPE_AUDIO_M3U8)
						&& !response.header("Content-Type").toLowerCase().equals(CONTENT_TYPE_VIDEO_M3U8)) {
						Log.v(TAG, "FAILED - Invalid format, while request Live streaming");
						Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
						return;
					}

					// A JSON reply must carry result OK. An M3U8 reply passes without its body
					// being read.
					if (response.header("Content-Type").toLowerCase().equals(CONTENT_TYPE_JSON)) {
						ResponseBody body = response.body();
						if (body != null) {
							try {
								String bodyContent = body.string();
								JSONObject json = new JSONObject(bodyContent);
								if (!Utils.jsonGetText(json, "result").equals("OK")) {
									Log.v(TAG, "FAILED - Result not OK, while request Live streaming");
									Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
								return;
							} catch (IOException e) {
								e.printStackTrace();
								Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
								return;
							}
						}
					}
				}

				// The fragment transaction or activity start must happen on the UI thread, so it
				// is posted there from the OkHttp callback.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startDefaultMediaPlayer(act, curtUrl, videoTitle, eh, true);
					}
				});
			}
		});
	}


	public static void startMediaPlayerCatchUp(final Activity act, final EpisodeHolder eh) {
		final String videoStreamUrl = getStreamingUrl();
		final String videoTitle = eh.vdoTitle;
		// Both ends are rounded to 6-second boundaries in UTC by formatStreamingTime, so the
		// request lines up with playlist chunks.
		final String url = videoStreamUrl + "?action=vod&start=" + formatStreamingTime(eh.dtStart) +
				"&stop=" + formatStreamingTime(eh.dtStop) + "&" + getApiChannelParam(eh);
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "Connection Failed - while request Live streaming");
				if (Globals.useCustomFbbServer())
					Utils.showNotifyToast(act, R.string.title_internet_connection_failed);
				else
					Utils.showNotifyToast(act, R.string.title_connection_failed);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Non-success
				if (!response.isSuccessful()) {
					if (Globals.useCustomFbbServer())
						Utils.showNotifyToast(act, R.string.title_internet_connection_failed);
					else
						Utils.showNotifyToast(act, R.string.title_connection_failed);
					return;
				}

				// A playable response is an M3U8 HTTP-Streaming playlist containing #EXTINF
				ResponseBody body = response.body();
				if (body != null) {
					try {
						String bodyContent = body.string();
						// Only a playlist with at least one #EXTINF entry counts as playable. A
						// null body skips this check and goes straight to the player.
						if (bodyContent == null || bodyContent.isEmpty() || !bodyContent.contains("#EXTINF")) {
							Log.v(TAG, "FAILED - Invalid format, while request catch-up streaming");

							// An episode that has not started yet gets a reminder toast with
							// program, channel, date and time instead of a not-found message. This
							// step needs dtStart to be set.
							if (eh.dtStart.after(new Date())) {
								EpisodeHolder cachedEH = Globals.getChannelHolder(eh.idCh);
								String chName = cachedEH == null ? " " : cachedEH.chName;
								String msg = act.getString(R.string.title_reminder_notify_please_stay_tune) + "\n" +
										eh.pgName + "\n" + act.getString(R.string.title_reminder_notify_channel) +
										" " + chName + "\n" + act.getString(R.string.title_reminder_notify_date) +
										" " + Utils.formatShortThaiDateBE(eh.dtStart) +
										act.getString(R.string.title_reminder_notify_time) +
										" " + Utils.formatTime(eh.dtStart);

								Utils.showNotifyToast(act, msg);
							} else
								Utils.showNotifyToast(act, R.string.msg_streaming_not_found);

							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
						Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
						return;
					}
				}

				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Called with isLive false, so catch-up plays without time-shift. On
						// tablets in ProgramInfoActivity, the catch-up selection and watching bar
						// are updated afterwards.
						startDefaultMediaPlayer(act, url, videoTitle, eh, false);

						// Update Play-back image position
						if (Utils.isTablet(act) && (act instanceof ProgramInfoActivity)) {
							((ProgramInfoActivity) act).setCatchupSelectedUUID(eh.uuidEp);
							((ProgramInfoActivity) act).updateCatchupWatchingBar();
						}
					}
				});
			}
		});
	}

	public static void startMediaPlayerLastProgramEpisode(final Activity act, final EpisodeHolder eh) {
		// Fetches the channel's EPG XML and plays the last episode that CatchupListAdapter keeps
		// for eh, so the adapter's order decides which episode counts as latest.
		AQuery q = new AQuery(act);
		AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom epgXml, AjaxStatus status) {
				if (epgXml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Log.v(TAG, "FAILED - while request EPG data of Channel");
					Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
				} else {
					/**
					 * Build list
					 */
					List<XmlDom> epgList = epgXml.tags("episode");
					CatchupListAdapter adapter = new CatchupListAdapter(act, epgList, eh);
					if (adapter.getCount() == 0) {
						Log.v(TAG, "FAILED - Not found episode of the specify channel and program");
						Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
					} else {
						// Select last item
						XmlDom epgDom = (XmlDom) adapter.getItem(adapter.getCount() - 1);
						final String episodeUUID	= epgDom.text("episodeid");
						final String episodeName	= epgDom.text("name");
						final String dtmStart		= epgDom.text("dtmstart");
						final String dtmStop		= epgDom.text("dtmstop");
						final String streamingUrl   = epgDom.text("streamingurl");
						// The new holder keeps eh's refid, channel ID, program ID and view count.
						// A missing episodeid becomes "0".
						EpisodeHolder epLast = new EpisodeHolder(eh.chRefId, eh.idCh, eh.idPg, (episodeUUID == null) ? "0" : episodeUUID, episodeName, streamingUrl);
						epLast.setViewCount(eh.getViewCount());
						epLast.setCatchUpPeriod(dtmStart, dtmStop);
						Globals.startMediaPlayerCatchUp(act, epLast);
					}
				}
			}
		};
		q.ajax(Globals.getChannelEpgInfoXmlUrl(eh.chRefId), XmlDom.class, cb);
	}

	public static boolean startMediaPlayerMcbProtocol(@NonNull Activity act, EpisodeHolder eh) {
		// The refid check runs first, so a holder whose TC channel cannot be found fails before
		// any network call.
		if (eh == null || getApiChRefId(eh).isEmpty()) {
			Log.v(TAG, "FAILED - Wrong Channel RefID");
			Utils.showNotifyToast(act, R.string.msg_streaming_not_found);
			return false;
		}

		// Without a custom server, a failed STB DNS status stops playback. A custom server set in
		// Settings bypasses this check.
		if (!Globals.stbDnsStatusOK() && !Globals.useCustomFbbServer()) {
			Log.v(TAG, "FAILED - Not Found FBB STB");
			Utils.showNotifyToast(act, R.string.msg_streaming_server_not_found);

			return false;
		}


		if (act instanceof CommonAppInterface) {
			((CommonAppInterface)act).hideWorkingBar();
		}

		// Routing order: a holder with its own streaming URL plays directly. Otherwise program ID
		// 0 means live, episode UUID "0" means fetch the latest episode, and anything else is a
		// catch-up that needs both times. For example, parseChannel with a current_episode and no
		// streamingurl sets idPg 0, which picks live.
		if (eh.vdoStreamingUrl != null && !eh.vdoStreamingUrl.isEmpty()) // API2
		{
			String vdoTitle = eh.vdoTitle;
			Globals.startDefaultMediaPlayer(act, eh.vdoStreamingUrl, vdoTitle, eh, false);
		} else {
			// Each of the three network paths first resets a software decoder preference to auto.
			// The direct-URL path above does not.
			if (eh.idPg == 0) {
				// Smart Restore Prev Preference
				restorePrefDecoderType();

				Log.v(TAG, "Play Live Channel");
				Globals.startMediaPlayerLive(act, eh);
			} else if (eh.uuidEp.equals("0")) // Latest_episode from official not included
			{
				// Smart Restore Prev Preference
				restorePrefDecoderType();

				Log.v(TAG, "Play Catchup Last Channel Episode");
				Globals.startMediaPlayerLastProgramEpisode(act, eh);
			} else {
				if (eh.dtStart == null || eh.dtStop == null) {
					Log.v(TAG, "FAILED - Invalid Time Value");
					Utils.showNotifyToast(act, R.string.msg_streaming_invalid_time);
					return false;
				}

				// Smart Restore Prev Preference
				restorePrefDecoderType();

				Log.v(TAG, "Play Catch-Up Episode");
				Globals.startMediaPlayerCatchUp(act, eh);
			}
		}

		// True only means a request or player start was issued. The live and catch-up checks
		// finish later and report failures by toast.
		return true;
	}

	public static void checkSetLogoNoContent(@NonNull EpisodeHolder eh, @NonNull View rootView, Activity act) {
		Globals.checkSetLogoNoContent(eh, rootView, false, act);
	}

	public static void checkSetLogoNoContent(@NonNull EpisodeHolder eh, @NonNull View rootView, final boolean autoHide, final Activity act) {
		final AQuery aq = new AQuery(rootView);

		// The network is skipped when either episode list already holds this UUID. Results for
		// UUID "0" are stored in the program lists under idPg, which this check does not consult,
		// so such holders are queried on each call.
		if (!mListEpisodeNoContent.contains(eh.uuidEp) && !mListEpisodeHasContent.contains(eh.uuidEp)) {
			// The STB answers video_available for the rounded start and stop, the stream quality
			// and the TC channel. The timestamp suffix gives each query a distinct URL.
			final String url = getStreamingUrl() + "?action=video_available&start="
					+ formatStreamingTime(eh.dtStart) + "&stop="
					+ formatStreamingTime(eh.dtStop) + "&quality=" + eh.streamQuality
					+ "&" + getApiChannelParam(eh) 	+ getQueryStampSuffix();

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new Callback() {
				// A failed request changes nothing and caches nothing, so the next call tries
				// again.
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						JSONObject json = null;
						ResponseBody body = response.body();

						if (body != null) {
							String bodyContent = body.string();
							if (bodyContent != null) {
								try {
									json = new JSONObject(bodyContent);
								} catch (JSONException e) {
								}

								final JSONObject finalJson = json;
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The cache lists and the views are updated together on
										// the UI thread. Any reply other than JSON with result OK
										// counts as no content.
										if (finalJson != null && Utils.jsonGetText(finalJson, "result").equals("OK")) {
											if (!eh.uuidEp.equals("0"))
												mListEpisodeHasContent.add(eh.uuidEp);
											else
												mListProgramHasContent.add(eh.idPg + "");

											aq.id(R.id.icon_record).image(R.drawable.icon_record_on);
											aq.id(R.id.logo_no_content).gone();
										} else {
											if (!eh.uuidEp.equals("0"))
												mListEpisodeNoContent.add(eh.uuidEp);
											else
												mListProgramNoContent.add(eh.idPg + "");

											aq.id(R.id.icon_record).image(R.drawable.icon_record);

											// With autoHide, the row is hidden when the episode has
											// ended or has not started yet.
											if (autoHide && (eh.dtStop != null && eh.dtStop.before(new Date()) || (eh.dtStart != null && eh.dtStart.after(new Date())))) {
												rootView.setVisibility(View.GONE);
											}
										}
									}
								});
							}
						}
					}
				}
			});
		} else if (isEpisodeHasContent(eh.uuidEp)) {
			// Cached answers change the views at once on the calling thread, so this overload must
			// be called on the UI thread.
			aq.id(R.id.icon_record).image(R.drawable.icon_record_on);
			aq.id(R.id.logo_no_content).gone();
		} else {
			aq.id(R.id.icon_record).image(R.drawable.icon_record);
			// As in the async branch: only with autoHide.
			if (autoHide && (eh.dtStop != null && eh.dtStop.before(new Date()) || (eh.dtStart != null && eh.dtStart.after(new Date())))) {
				rootView.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Check & set Record icon
	 */
	public static void checkSetLogoNoContentOkHttp(@NonNull EpisodeHolder eh, @Nullable View rootView, final boolean autoHide) {
		// Same check as checkSetLogoNoContent but without an Activity. Views change through
		// rootView.post, a null rootView fills only the caches, and the no-content logo is never
		// hidden.
		if (!mListEpisodeNoContent.contains(eh.uuidEp) && !mListEpisodeHasContent.contains(eh.uuidEp)) {
			final String url = getStreamingUrl() + "?action=video_available&start="
					+ formatStreamingTime(eh.dtStart) + "&stop="
					+ formatStreamingTime(eh.dtStop) + "&quality=" + eh.streamQuality
					+ "&" + getApiChannelParam(eh) 	+ getQueryStampSuffix();

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (!response.isSuccessful())
						return;

					JSONObject json = null;
					try {
						// A JSON error leaves json null, which counts as no content. An
						// IOException while reading the body goes up to OkHttp, and nothing is
						// cached.
						json = new JSONObject(response.body().string());
					} catch (JSONException e) {
					}

					// The icon is looked up on the worker thread but changed only inside the
					// posted Runnable.
					final ImageView icSchedule = rootView == null ? null : (ImageView) rootView.findViewById(R.id.icon_record);

					// The episode and program lists are synchronized wrappers, so adding to them
					// from this worker thread is allowed.
					if (json != null && Utils.jsonGetText(json, "result").equals("OK")) {
						if (!eh.uuidEp.equals("0"))
							mListEpisodeHasContent.add(eh.uuidEp);
						else
							mListProgramHasContent.add(eh.idPg + "");

						if (rootView != null) {
							rootView.post(new Runnable() {
								@Override
								public void run() {
									if (icSchedule != null)
										icSchedule.setImageResource(R.drawable.icon_record_on);
								}
							});
						}
					} else {
						if (!eh.uuidEp.equals("0"))
							mListEpisodeNoContent.add(eh.uuidEp);
						else
							mListProgramNoContent.add(eh.idPg + "");

						if (rootView != null) {
							rootView.post(new Runnable() {
								@Override
								public void run() {
									if (icSchedule != null)
										icSchedule.setImageResource(R.drawable.icon_record);
									// On no-content, rootView is hidden only with autoHide, once
									// the episode has ended.
									if (autoHide && eh.dtStop != null && eh.dtStop.before(new Date()))
										rootView.setVisibility(View.GONE);
								}
							});
						}
					}
				}
			});
		} else {
			// The cached path runs on the caller's thread and touches rootView directly.
			ImageView icSchedule = rootView == null ? null : (ImageView) rootView.findViewById(R.id.icon_record);
			ImageView ivNoContent = rootView == null ? null : (ImageView) rootView.findViewById(R.id.logo_no_content);
			if (isEpisodeHasContent(eh.uuidEp)) {
				if (icSchedule != null)
					icSchedule.setImageResource(R.drawable.icon_record_on);
			} else {
				if (icSchedule != null)
					icSchedule.setImageResource(R.drawable.icon_record);

				if (rootView != null) {
					// As in the async branch, the view is hidden on no-content only with autoHide,
					// once the episode has ended.
					if (autoHide && eh.dtStop != null && eh.dtStop.before(new Date()))
						rootView.setVisibility(View.GONE);
				}
			}
		}
	}


	public static void checkSetFavoriteNoContent(final Activity act, final EpisodeHolder eh, final View rootView) {
		// Checks a program by its latest EPG episode. A cached no-content program changes nothing,
		// and only a cached has-content program hides the logo.
		final AQuery aq = new AQuery(rootView);
		String urlEPG = Globals.getChannelEpgInfoXmlUrl(eh.chRefId);

		if (!mListProgramNoContent.contains(eh.idPg + "") && !mListProgramHasContent.contains(eh.idPg + "")) {
			AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
				@Override
				public void callback(String urlEPG, XmlDom epgXml, AjaxStatus status) {
					if (epgXml == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
						Log.v(TAG, "FAILED - while request EPG data of Channel");
					} else {
						/**
						 * TRICK: Prepare Data to get end.date time
						 */
						List<XmlDom> epgList = epgXml.tags("episode");
						CatchupListAdapter adapter = new CatchupListAdapter(act, epgList, eh);
						// The program is recorded as having no content only here, when the adapter
						// keeps no episode for eh.
						if (adapter.getCount() == 0) {
							Log.v(TAG, "FAILED - Not found episode of the specify channel and program");
							mListProgramNoContent.add(eh.idPg + "");
						} else {
							// Select last item
							XmlDom epgDomLast = (XmlDom) adapter.getItem(adapter.getCount() - 1);
							String episodeUUID = epgDomLast.text("episodeid");
							String dtmStart = epgDomLast.text("dtmstart");
							String dtmStop = epgDomLast.text("dtmstop");
							// The last episode's result goes through checkSetLogoNoContent. It is
							// stored under that episode's UUID, or under idPg when episodeid is
							// missing and the UUID becomes "0".
							EpisodeHolder epLast = new EpisodeHolder(eh.chRefId, eh.idCh, eh.idPg, (episodeUUID == null) ? "0" : episodeUUID, "", "");
							epLast.setCatchUpPeriod(dtmStart, dtmStop);

							Globals.checkSetLogoNoContent(epLast, rootView, act);
						}
					}
				}
			};
			aq.ajax(urlEPG, XmlDom.class, cb);
		} else if (isProgramHasContent(eh.idPg + "")) {
			aq.id(R.id.logo_no_content).gone();
		}
	}

	// For VOD only
	public static void checkVodSetLogoNoContent(final @NonNull Activity act, final @NonNull String url, final @NonNull View view, final boolean autoHide) {
		final AQuery aq = new AQuery(view);
		// The VOD URL is both the cache key and the request. Any 2xx status means content exists,
		// without the body being read.
		if (!mListVodHasContent.contains(url) && !mListVodNoContent.contains(url)) {
			OkHttpClient client = new OkHttpClient();
			final Request request = new Request.Builder().url(url).build();

			client.newCall(request).enqueue(new Callback() {
				// A transport failure is not cached, so the next call retries the URL.
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					final boolean isSuccess = response.isSuccessful();
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isSuccess) {
								mListVodHasContent.add(url);
								aq.id(R.id.icon_record).image(R.drawable.icon_record_on);
								aq.id(R.id.logo_no_content).gone();
							} else {
								Log.d(TAG, "VOD file not found");
								mListVodNoContent.add(url);
								aq.id(R.id.icon_record).image(R.drawable.icon_record);
								if (autoHide)
									view.setVisibility(View.GONE);
							}
						}
					});
					// Closing releases the unread body. The posted Runnable uses only the captured
					// status.
					response.close();
				}
			});
		} else {
			// Cached answers are applied on the UI thread too, as in the network branch.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mListVodHasContent.contains(url)) {
						aq.id(R.id.icon_record).image(R.drawable.icon_record_on);
						aq.id(R.id.logo_no_content).gone();
					} else {
						aq.id(R.id.icon_record).image(R.drawable.icon_record);
						if (autoHide)
							view.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	public static void sendStreamingViewStat(Activity act, EpisodeHolder eh) {
		AQuery aq = new AQuery(act);
		String uuId = "";
		int objectType = 0;
		// An episode under a program is reported as objectType 1 with its UUID. Anything else is
		// reported as objectType 0 with the channel ID, so uuidEp "0" and idCh 7 give objectId 7.
		if (!eh.uuidEp.equals("0") && eh.idPg > 0) {
			uuId = eh.uuidEp;
			objectType = 1;
		} else {
			uuId = eh.idCh + "";
			objectType = 0;
		}

		Map params = new HashMap();
		params.put("appId", SERVER_API_APP_ID);
		params.put("userId", net.evvotec.lib.TCAccount.getMemberID());
		params.put("objectId", uuId);
		params.put("objectType", objectType);
		params.put("ip_client", getStbIpAddress());

		// The reply is checked for retCode 1, but neither outcome leads to any further action.
		AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (object == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
					return;
				} else {
					if (!object.text("retCode").equals("1"))
						return;
				}
			}
		};
		aq.ajax(Globals.URL_XML_CREATE_VIEW_STAT, params, XmlDom.class, cb);
	}

	public static void sendAppPauseService(Activity act, EpisodeHolder eh) {
		// Nothing is sent while the member ID is "0". The same rule applies to resume and to the
		// last-pause check.
		if (TCAccount.getMemberID().equals("0"))
			return;
		
		AQuery aq = new AQuery(act);

		// Same episode rule as sendStreamingViewStat. Only an episode adds the episode ID and its
		// begin and end times to the request.
		boolean isVOD = (!eh.uuidEp.equals("0") && eh.idPg > 0);

		String chRefId = eh.chRefId;
		String uuId = eh.uuidEp;
		// The pause point is the player's seek time when set, otherwise the current time.
		Date dtStart = eh.dtSeek == null ? new Date() : eh.dtSeek;
		String strDtStart = Utils.formatXmlDate(dtStart);

		Map params = new HashMap();
		params.put("appId", SERVER_API_APP_ID);
		params.put("userId", net.evvotec.lib.TCAccount.getMemberID());
		params.put("channelRef", chRefId);
		params.put("datetime_paused_begin", strDtStart);
		if (isVOD) {
			String strDateBegin = Utils.formatXmlDate(eh.dtStart);
			String strDateEnd 	= Utils.formatXmlDate(eh.dtStop);
			params.put("episodeId", uuId);
			params.put("datetime_vod_begin", strDateBegin);
			params.put("datetime_vod_end",   strDateEnd);
		}

		AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (object == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Log.v(TAG, "FAILED - while send pause service");
					return;
				} else {
					if (!object.text("retCode").equals("1")) {
						Log.v(TAG, "ERROR - when send pause service");
						return;
					} else
						Log.v(TAG, "send pause service OK");
				}
			}
		};
		aq.ajax(Globals.URL_XML_SERVICE_PAUSE, params, XmlDom.class, cb);
	}

	/**
	 * Mirrors sendAppPauseService but sends only the channel and, for an episode, its UUID. No
	 * times are sent.
	 */
	public static void sendAppResumeService(Activity act, EpisodeHolder eh) {
		if (TCAccount.getMemberID().equals("0"))
			return;

		AQuery aq = new AQuery(act);
		boolean isVOD = (!eh.uuidEp.equals("0") && eh.idPg > 0);

		Map params = new HashMap();
		params.put("appId", SERVER_API_APP_ID);
		params.put("userId", net.evvotec.lib.TCAccount.getMemberID());
		params.put("channelRef", eh.chRefId);
		if (isVOD)
			params.put("episodeId", eh.uuidEp);

		AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (object == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Log.v(TAG, "FAILED - while send resume service");
					return;
				} else {
					if (!object.text("retCode").equals("1")) {
						Log.v(TAG, "ERROR - when send resume service");
						return;
					} else
						Log.v(TAG, "send resume service OK");
				}
			}
		};
		aq.ajax(Globals.URL_XML_SERVICE_RESUME, params, XmlDom.class, cb);
	}

	public static void checkAppLastPauseService(final Activity act) {
		if (TCAccount.getMemberID().equals("0"))
			return;

		AQuery aq = new AQuery(act);

		Map params = new HashMap();
		params.put("appId", SERVER_API_APP_ID);
		params.put("userId", net.evvotec.lib.TCAccount.getMemberID());

		AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (object == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Log.v(TAG, "FAILED - while send check last pause service");
					return;
				} else {
					if (!object.text("retCode").equals("1")) {
						Log.v(TAG, "ERROR - when send check last pause service");
						return;
					} else { // OK

						// Validate variables
						String chRefId			= "0";
						String strChID			= "0";
						int	idCh				= 0;
						int	idPg				= 0;
						String chName			= "";
						Date datePause			= null;

						Calendar c = Calendar.getInstance();

						// Parse XML
						XmlDom xCh = object.tag("channel");
						if (xCh != null) {
							chRefId = xCh.text("refId");
							strChID = xCh.text("channelId");
							chName = xCh.text("name");
						}

						String pauseType 	= object.text("paused_type");
						String strIDPg		= object.text("programId");
						String episodeUUID	= object.text("episodeId");
						String dtmPlayStart = object.text("dateTimeVodBegin");
						String dtmPlayStop 	= object.text("dateTimeVodEnd");
						String dtmPause		= object.text("dateTimePauseBegin");

						// Rule for display
						if (!pauseType.equals("live")) {
							chName = chName + " (VOD)";
							if (strIDPg == null) { // no program
								idPg = 999;
							}
						}

						// Parse integer
						if (strChID != null) {
							try {
								idCh = Integer.parseInt(strChID);
							} catch (NumberFormatException ex) {
								idCh = 0;
							}
						}
						// A non-numeric programId leaves idPg at 0, because 999 is set only when
						// the tag is missing.
						try {
							idPg = strIDPg != null ? Integer.parseInt(strIDPg) : idPg;
						} catch (NumberFormatException ex) {
						}

						if (dtmPause != null) {
							try {
								datePause = Utils.parseStdDateTime(dtmPause);
							} catch (Exception ex) {
							}
						}

						// Re-build holder, never use data from onPause()!
						EpisodeHolder eh = new EpisodeHolder(chRefId, idCh, idPg, episodeUUID, chName, "");
						if (dtmPlayStart != null && dtmPlayStop != null)
							eh.setCatchUpPeriod(dtmPlayStart, dtmPlayStop);

						// Seeks 30 seconds before the pause point, so a pause at 20:15:00 resumes
						// from 20:14:30.
						if (datePause != null) {
							c.setTime(datePause);
							// ลดเวลาในการ seek เพื่อให้ user ได้ตัดสินใจอีกครั้งหนึ่งว่าต้องการคืนทั้งเวลานี้หรือเวลาเก่ากว่านี้ ให้ถอยไป 30 ว.
							c.add(Calendar.SECOND, -30);
							datePause = c.getTime();
							eh.setTimeSeek(datePause);
						}

						// For a live pause, the time since the adjusted pause point must not
						// exceed the holder's maximum time-shift. A pause 90 minutes ago gives
						// 5,430,000 ms after the 30-second step back, and the dialog is skipped if
						// that exceeds getMaxTimeShiftDuration.
						if (pauseType.equals("live") && datePause != null) {
							Date dNow = new Date();
							long dMsecs = dNow.getTime() - datePause.getTime();

							if (dMsecs > eh.getMaxTimeShiftDuration()) {
								Log.v(TAG, "FAILED - pause Live/Timeshift so long : " + dMsecs);
								return;
							}
						}

						final EpisodeHolder finalEh = eh;

						// Show the dialog on the UI thread
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Uses the platform FragmentManager to match the
								// android.app.FragmentTransaction that the dialog is shown with.
								FragmentTransaction ft = act.getFragmentManager().beginTransaction();
								ConfirmLastPauseDialog.newInstance(finalEh).show(ft, "last_pause_dialog");
							}
						});
						Log.v(TAG, "send check last pause service OK");
					}
				}
			}
		};
		aq.ajax(Globals.URL_XML_SERVICE_LAST_PAUSE, params, XmlDom.class, cb);
	}

	public static void logStartMediaPlayerDate(EpisodeHolder eh) {
		// The flag is set just before logStopMediaPlayerDate is called, so that call passes its
		// checks at once and sends a record whose stop time is the moment of this call. It also
		// clears the flag, so a later stop call returns early until the next start.
		Globals.ratingPlayerHolder = eh;
		Globals.ratingStartDate = new Date();
		Globals.isRatingStartMediaPlayerDate = true;

		logStopMediaPlayerDate();
	}

	private static Date ratingStartDate = null;
	private static Date ratingStopDate = null;
	private static Boolean isRatingStartMediaPlayerDate = false;
	public static EpisodeHolder ratingPlayerHolder  = null;
	public static void logStopMediaPlayerDate() {
		// Sends only when a start is pending and both holder and start time are set. Because the
		// flag is cleared before posting, a second call in a row sends nothing.
		if (!Globals.isRatingStartMediaPlayerDate)
			return;

		if (ratingPlayerHolder == null)
			return;

		if (Globals.ratingStartDate == null)
			return;

		Globals.ratingStopDate = new Date();
		Globals.isRatingStartMediaPlayerDate = false;// IMPORTANT: NEW STOP CALL WILL BYPASS

		postJson(URL_RATING_SERVER, getJsonMediaPlayerDate(ratingStartDate, ratingStopDate, ratingPlayerHolder));
	}

	public static JSONObject getJsonMediaPlayerDate(Date start, Date stop, EpisodeHolder eh) {
		JSONObject json = new JSONObject();
		try {
			json.put("User_ID", net.evvotec.lib.TCAccount.getMemberID());
			json.put("Site_ID", Globals.getStbSerialNo());
			json.put("GUID", ratingGUID);
			json.put("OS_Platform"	, "Android " + android.os.Build.VERSION.RELEASE);

			// Build Device Model
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer))
				json.put("Device_Brand_Model", model);
			else
				json.put("Device_Brand_Model", manufacturer + " " + model);

			json.put("Date_Time", 	Utils.formatXmlDate(start));
			json.put("Date_Time2", 	Utils.formatXmlDate(stop));

			// Build Program/Channel Model
			String Program_Name	= "";
			String Channel_Name	= " ";
			// Channel_Name stays a single space unless the holder uses the API protocol and its
			// channel is cached.
			EpisodeHolder cachedCH = Globals.getChannelHolder(eh.idCh);
			String Content_Type	= "";
			if (eh.vdoUseApiProtocol && cachedCH != null) {
				Channel_Name = cachedCH.chName;
				Program_Name = eh.pgName;
			}
			// Non-API holders are reported as ICT VOD under their title. API holders are reported
			// as ON DEMAND or LIVE according to isEpisodeCatchUp.
			if (!eh.vdoUseApiProtocol) {
				Program_Name = eh.vdoTitle;
				Channel_Name = " ";
				Content_Type = "ICT VOD";
			} else {
				// ระบบจะแสดง Catch Up อาจไม่ถูกต้องเพราะ Home : current ก็เป็น catch-up (pseudo TRUE LIVE)
				boolean isCatchUp = eh.isEpisodeCatchUp();
				Content_Type = isCatchUp ? "ON DEMAND" : "LIVE";
			}
			json.put("Program_Name"	, Program_Name);
			json.put("Channel_Name"	, Channel_Name);
			json.put("Content_Type"	, Content_Type);

			// Event is start in every record, including those sent from logStopMediaPlayerDate.
			json.put("Event", "start");

		} catch (JSONException e) {
			// A JSON error stops filling at that field, and the partly built object is still
			// returned.
			e.printStackTrace();
		}
		return json;
	}

	// Posting to the rating server is disabled
	public static void postJson(final String url, final JSONObject json) {
	}

	/* Restore decoder type preference 2 back to AUTO (0) */
	public static void restorePrefDecoderType() {
		// Only a software preference is changed, to auto. Any other value stays as chosen.
		int decoderType = FrameworkManager.getPrefDecoderType();
		if (decoderType != FrameworkManager.DECODER_TYPE_SOFTWARE)
			return;
		
		Log.d(TAG, "restorePrefDecoderType: restore to use AUTO decoder type");
		FrameworkManager.setPrefDecoderType(FrameworkManager.DECODER_TYPE_AUTO);
	}
}
