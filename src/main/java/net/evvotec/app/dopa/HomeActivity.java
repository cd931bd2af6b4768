package net.evvotec.app.dopa;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidquery.AQuery;

import net.evvotec.lib.CommonAppInterface;
import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.FrameworkManager;
import net.evvotec.lib.media.MediaPlayerCommonFragment;
import net.evvotec.lib.media.PlayerControlListener;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

/**
 * Home screen. The drawer switches the tab fragment shown in R.id.container; the tab indices are
 * Globals.TAB_PAGE_INDEX_*. On the Home tab (and on tablets on every tab) Globals places the
 * player fragment into R.id.fragment_fbb_media_player, and this activity is its listener.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        OnFragmentInteractionListener,
        CommonAppInterface,
        PlayerControlListener.FullscreenListener,
        PlayerControlListener.PlayerStateListener,
        PlayerControlListener.EpgListener {

    private static final String TAG = "HomeActivity";
    private static final String STATE_SELECTED_TAB = "selected_tab";

    /**
     * Tab to show when this activity becomes active again (set before a login). The live list also
     * reads 0 as "the Home tab is showing".
     */
    public int mCurrentUserSelectedTabIdx = 0;

    /**
     * -1 until the first tab is shown.
     */
    private int mCurrentSelectedTab = -1;
    private NavigationDrawerFragment mNavigationDrawerFragment = null;
    private MediaPlayerCommonFragment mCommonPlayer = null;
    private Snackbar mSnackbar = null;
    private AQuery aq;
    /**
     * Player size saved before going fullscreen and put back afterwards.
     */
    private int mOldPlayerWidth;
    private int mOldPlayerHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockDeviceOrientation(this);

        // The drawer fragment reports "home" while this layout is inflated; those calls are
        // ignored, because mNavigationDrawerFragment is still null then.
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        aq = new AQuery(this);

        // setUp must run before the drawer fragment's onActivityCreated.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // restore login
        TCAccount.loadAccountPreference();

        if (savedInstanceState != null) {
            // The tab fragment itself is restored by the fragment manager.
            mCurrentSelectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, Globals.TAB_PAGE_INDEX_HOME);
            updateMediaPlayerFrame(mCurrentSelectedTab);
            return;
        }

        showTab(Globals.TAB_PAGE_INDEX_HOME, false);

        // re-schedule the notifications of reminder programs
        ReminderIntentService.enqueueWork(this, new Intent());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("EXTRA_NOTIFY_NETWORK_OFFLINE", false)) {
                warningNoConnection();
            }
            if (extras.getBoolean("EXTRA_CHECK_APP_UPDATE", false)) {
                Utils.checkAppVersion(this);
            }
            // The channel list could not be loaded from the custom server: let the user fix it.
            if (extras.getBoolean("EXTRA_FORCE_ADMIN_SETTING", false)) {
                startActivityForResult(new Intent(this, AdminSettingActivity.class), 1009);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A tab asked to be shown on return (after login).
        if (mCurrentUserSelectedTabIdx != 0) {
            doSelectTab(mCurrentUserSelectedTabIdx);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, mCurrentSelectedTab);
    }

    /**
     * 900 exits; 901 (from the player, request 1005, or from ProgramInfoActivity) carries the
     * channel refid and opens the EPG on that channel; 904 (SettingActivity) or a saved admin
     * setting (1009) reloads everything from the new server through the splash screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 900) {
            finish();
        } else if (resultCode == 901) {
            if (data != null && data.getData() != null) {
                showTVGuideEpgByRefId(data.getData().toString());
            }
        } else if (resultCode == 904 || (requestCode == 1009 && resultCode == RESULT_OK)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        menu.findItem(R.id.action_search).setVisible(Globals.ENABLE_FEATURE_SEARCH);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            onSearchRequested();
            return true;
        } else if (id == R.id.action_about) {
            Toast.makeText(this, Globals.getAboutApp(this), Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.action_exit) {
            finish();
            return true;
        }
        // The home button goes to the drawer fragment's toggle.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events are offered to the player fragment first. Only keys it does not consume reach
        // the default handling.
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer != null) {
            if (mCommonPlayer.onActivityKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public Fragment findMediaPlayerFragment() {
        return Utils.findFragmentByResID(this, R.id.fragment_fbb_media_player);
    }

    /* ======================= Tabs ============================================================ */

    public int getCurrentSelectedTab() {
        return mCurrentSelectedTab;
    }

    @Override
    public void onNavigationDrawerItemSelected(String action) {
        if (mNavigationDrawerFragment == null) {
            return;
        }

        if (action.equals("home")) {
            showTab(Globals.TAB_PAGE_INDEX_HOME, false);
        } else if (action.equals("live")) {
            showTab(Globals.TAB_PAGE_INDEX_LIVE, false);
        } else if (action.equals("epg")) {
            if (Utils.isTablet(this)) {
                startTVGuideActivity();
            } else {
                showTab(Globals.TAB_PAGE_INDEX_EPG, false);
            }
        } else if (action.equals("vod")) {
            showTab(Globals.TAB_PAGE_INDEX_VOD, false);
        } else if (action.equals("recommend")) {
            showTab(Globals.TAB_PAGE_INDEX_RECOMMEND, false);
        } else if (action.equals("popular")) {
            showTab(Globals.TAB_PAGE_INDEX_POPULAR, false);
        } else if (action.equals("reminder")) {
            showTab(Globals.TAB_PAGE_INDEX_REMINDER, false);
        } else if (action.equals("setting")) {
            startActivityForResult(new Intent(this, SettingActivity.class), 1003);
        } else if (action.equals("login")) {
            TCAccount.doUserLogin(this);
            showWorkingBar();
        } else if (action.equals("logout")) {
            TCAccount.setAccountLogout(this);
        }
    }

    @Override
    public void doSelectTab(int tabIndex) {
        if (showTab(tabIndex, false)) {
            mNavigationDrawerFragment.highlightMenuItem(tabIndex);
        }
    }

    public void doSyncDrawerMenuItems() {
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.updateDrawerMenu();
        }
    }

    /**
     * Reloads the current tab with a new fragment, which fetches its content again.
     */
    public void doRefreshTabsContent() {
        showTab(mCurrentSelectedTab, true);
    }

    public void doRefreshFavoriteTab() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof FavoriteTabFragment) {
            ((FavoriteTabFragment) f).refreshFavoriteList();
        }
    }

    public void doRefreshLiveTab() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof LiveTabFragment) {
            ((LiveTabFragment) f).updateLiveList(false);
        }
    }

    /**
     * Puts the fragment of tabIndex into R.id.container. The tab already shown is kept unless
     * forceReload. Returns false for a tab that is compiled off.
     */
    private boolean showTab(int tabIndex, boolean forceReload) {
        if (tabIndex == mCurrentSelectedTab && !forceReload) {
            return true;
        }

        Fragment fragment = newTabFragment(tabIndex);
        if (fragment == null) {
            return false;
        }

        mCurrentSelectedTab = tabIndex;
        hideSnackbar();
        updateMediaPlayerFrame(tabIndex);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        return true;
    }

    private Fragment newTabFragment(int tabIndex) {
        switch (tabIndex) {
            case Globals.TAB_PAGE_INDEX_HOME:
                return OverviewFragment.newInstance();
            case Globals.TAB_PAGE_INDEX_LIVE:
                return LiveTabFragment.newInstance();
            case Globals.TAB_PAGE_INDEX_EPG:
                return TVGuideTabFragment.newInstance();
            case Globals.TAB_PAGE_INDEX_VOD:
                return Globals.ENABLE_TAB_PAGE_VOD ? VodTabFragment.newInstance() : null;
            case Globals.TAB_PAGE_INDEX_RECOMMEND:
                if (Globals.ENABLE_TAB_PAGE_POPULAR_RECOMMEND)
                    return PopRecTabFragment.newInstance();
                return Globals.ENABLE_TAB_PAGE_RECOMMEND ? RecommendTabFragment.newInstance() : null;
            case Globals.TAB_PAGE_INDEX_POPULAR:
                if (Globals.ENABLE_TAB_PAGE_POPULAR_RECOMMEND)
                    return PopRecTabFragment.newInstance();
                return Globals.ENABLE_TAB_PAGE_POPULAR ? PopularTabFragment.newInstance() : null;
            case Globals.TAB_PAGE_INDEX_FEED:
                return Globals.ENABLE_TAB_PAGE_FEED ? FeedTabFragment.newInstance() : null;
            case Globals.TAB_PAGE_INDEX_FAVORITE:
                return Globals.ENABLE_TAB_PAGE_FAVORITE ? FavoriteTabFragment.newInstance() : null;
            case Globals.TAB_PAGE_INDEX_REMINDER:
                return Globals.ENABLE_TAB_PAGE_REMINDER ? ReminderTabFragment.newInstance() : null;
        }
        return null;
    }

    /**
     * Phones play in this frame on the Home tab only; leaving it drops the player. Tablets play in
     * it on every tab.
     */
    private void updateMediaPlayerFrame(int tabIndex) {
        if (Utils.isTablet(this)
                || (Globals.ENABLE_OVERVIEW_TOP_PLAYER && tabIndex == Globals.TAB_PAGE_INDEX_HOME)) {
            aq.id(R.id.fragment_fbb_media_player).visible();
            return;
        }

        Fragment player = getSupportFragmentManager().findFragmentById(R.id.fragment_fbb_media_player);
        if (player != null) {
            getSupportFragmentManager().beginTransaction().remove(player).commit();
        }
        aq.id(R.id.fragment_fbb_media_player).gone();
    }

    /* ======================= Screens ========================================================= */

    @Override
    public void showTVGuideEpgByHolder(EpisodeHolder holder) {
        if (holder != null && holder.chRefId != null) {
            showTVGuideEpgByRefId(holder.chRefId);
        }
    }

    /**
     * Selects the channel for the EPG, then shows the EPG tab anew (phones) or the guide screen
     * (tablets), which both open on MyApplication.current_channel_index.
     */
    private void showTVGuideEpgByRefId(String chRefId) {
        int index = Globals.getChannelListIndex(chRefId);
        if (index >= 0) {
            MyApplication.current_channel_index = index;
        }

        if (Utils.isTablet(this)) {
            startTVGuideActivity();
        } else if (showTab(Globals.TAB_PAGE_INDEX_EPG, true)) {
            mNavigationDrawerFragment.highlightMenuItem(Globals.TAB_PAGE_INDEX_EPG);
        }
    }

    /**
     * On an Android TV the education guide, whose weekday column works with the remote.
     */
    private void startTVGuideActivity() {
        if (Utils.isAndroidTV(this)) {
            startActivityForResult(new Intent(this, TVGuideEducationActivity.class), 1006);
        } else {
            startActivityForResult(new Intent(this, TVGuideActivity.class), 1006);
        }
    }

    @Override
    public void startProgramInfoActivity(EpisodeHolder holder) {
        Intent intent = new Intent(this, ProgramInfoActivity.class);
        intent.putExtra(ProgramInfoActivity.EPISODE_HOLDER, holder);
        startActivityForResult(intent, 1004);
    }

    @Override
    public boolean startMediaPlayer(EpisodeHolder holder) {
        // A VOD file belongs to no channel: it plays straight from its URL, not through the box's
        // protocol, which needs the channel.
        if (holder != null && !holder.vdoUseApiProtocol) {
            Globals.startDefaultMediaPlayer(this, holder.vdoStreamingUrl, holder.vdoTitle, holder, false);
            return true;
        }
        return Globals.startMediaPlayerMcbProtocol(this, holder);
    }

    /* ======================= Working bar, warnings, snackbar ================================= */

    /**
     * Fragments call this from OkHttp and Timer threads too. Offline, the no-connection notice is
     * kept.
     */
    @Override
    public void onWarningConnectionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Utils.getNetworkOnlineStatus(HomeActivity.this)) {
                    warningConnectionFailed();
                } else {
                    warningNoConnection();
                }
            }
        });
    }

    @Override
    public void warningNoConnection() {
        aq.id(R.id.text_warning).text(R.string.title_device_offline);
        aq.id(R.id.warning_bar).visible();
    }

    @Override
    public void warningConnectionFailed() {
        // The warning text depends on which server configuration is in use.
        if (Globals.useCustomFbbServer()) {
            aq.id(R.id.text_warning).text(R.string.title_internet_connection_failed);
        } else {
            aq.id(R.id.text_warning).text(R.string.title_connection_failed);
        }
        aq.id(R.id.warning_bar).visible();
    }

    @Override
    public void hideWarning() {
        aq.id(R.id.warning_bar).gone();
    }

    /**
     * Called from OkHttp and Timer threads too. TCAccount fades the same progress bar out after a
     * login starts.
     */
    @Override
    public void showWorkingBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.progressbar_loading).visible();
            }
        });
    }

    @Override
    public void hideWorkingBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.progressbar_loading).gone();
            }
        });
    }

    @Override
    public void showAlertDialog(int resTitle, int resText) {
        Utils.showAlertDialog(this, resTitle, resText);
    }

    @Override
    public void showAlertDialog(int resTitle, String text) {
        Utils.showAlertDialog(this, resTitle, text);
    }

    @Override
    public void showSnackbar(int strId, int duration, int actionStringResId, View.OnClickListener listener) {
        mSnackbar = Utils.getSnackbar(this, strId, duration, actionStringResId, listener);
        mSnackbar.show();
    }

    @Override
    public void showSnackbar(int strId, int duration) {
        showSnackbar(strId, duration, 0, null);
    }

    @Override
    public void hideSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /* ======================= Player listeners ================================================ */

    @Override
    public void onPlayerPause() {
        // mark stop-play date
        Globals.logStopMediaPlayerDate();
    }

    @Override
    public void onPlayerPlay() {
        // mark start-play date; the player reports this from its onStart, while the fragment
        // manager is running transactions, so they are not flushed here
        mCommonPlayer = (MediaPlayerCommonFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_fbb_media_player);
        if (mCommonPlayer != null) {
            Globals.logStartMediaPlayerDate(mCommonPlayer.getEpisodeHolder());
        }
    }

    /**
     * The first playback error switches the decoder preference to type 2 (the ffmpeg s/w decoder)
     * and replays; a second error only stops the log.
     */
    @Override
    public void onPlayerError(Exception error) {
        if (FrameworkManager.getPrefDecoderType() != FrameworkManager.DECODER_TYPE_SOFTWARE) {
            Log.d(TAG, "onPlayerError: Try fallback to play with ffmpeg s/w decoder");
            mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
            if (mCommonPlayer != null) {
                FrameworkManager.setPrefDecoderType(FrameworkManager.DECODER_TYPE_SOFTWARE);
                mCommonPlayer.doPlayVDO();
                return;
            }
        }

        // stop log
        Globals.logStopMediaPlayerDate();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Globals.playbackState = playbackState;
        // ended
        if (playbackState == 4) {
            Globals.logStopMediaPlayerDate();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    /**
     * Must alternate with onReturnFromFullscreen, which puts back the size saved here.
     */
    @Override
    public void onGoToFullscreen() {
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer == null || mCommonPlayer.getView() == null) {
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCommonPlayer.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE // dim system bars
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        );

        // hide action-bar and tab content
        getSupportActionBar().hide();
        aq.id(R.id.container).gone();

        View playerFrame = findViewById(R.id.fragment_fbb_media_player);
        ViewGroup.LayoutParams params = playerFrame.getLayoutParams();
        mOldPlayerWidth = params.width;
        mOldPlayerHeight = params.height;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerFrame.setLayoutParams(params);
    }

    @Override
    public void onReturnFromFullscreen() {
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer == null || mCommonPlayer.getView() == null) {
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCommonPlayer.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        View playerFrame = findViewById(R.id.fragment_fbb_media_player);
        ViewGroup.LayoutParams params = playerFrame.getLayoutParams();
        params.width = mOldPlayerWidth;
        params.height = mOldPlayerHeight;
        playerFrame.setLayoutParams(params);

        // show action-bar and tab content
        getSupportActionBar().show();
        aq.id(R.id.container).visible();
    }

    @Override
    public void onGotoEpg() {
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer != null) {
            showTVGuideEpgByHolder(mCommonPlayer.getEpisodeHolder());
        }
    }
}
