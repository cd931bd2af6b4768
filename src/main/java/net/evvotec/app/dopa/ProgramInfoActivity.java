/*
 * Shows the details of one program: it takes an EpisodeHolder from the launching intent or from
 * saved state, downloads the channel's program XML with OkHttp, picks the entry whose "programid"
 * matches, and fills in the title, channel, description, view count and thumbnail. On tablets, a
 * synopsis fragment and a catchup fragment sit side by side, and a selected episode can start the
 * embedded media player. On phones, a two-page ViewPager holds the same two fragments. The parsed
 * XmlDom is kept in mXmlContent and saved as a string, so a recreated activity renders without
 * downloading again. Player callbacks drive the progress bars, a software-decoder retry, and a
 * fullscreen toggle that stores and later restores the player's layout params.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.io.IOException;

import net.evvotec.lib.CommonAppInterface;
import net.evvotec.lib.media.FrameworkManager;
import net.evvotec.lib.media.MediaPlayerCommonFragment;
import net.evvotec.lib.media.PlayerControlListener;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.ReminderUtils;
import net.evvotec.util.Utils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

/**
 * Implements CommonAppInterface for the warning, working-bar and alert methods, and the player
 * listener interfaces so the embedded player fragment can report playback state, fullscreen
 * changes and EPG requests back here.
 */
public class ProgramInfoActivity extends AppCompatActivity
        implements CommonAppInterface,
        PlayerControlListener.FullscreenListener,
        PlayerControlListener.PlayerStateListener,
        PlayerControlListener.EpgListener {

    private static final String TAG = "ProgramInfoActivity";

    /**
     * These keys are used both for the intent extras read in onCreate and for the bundle written
     * in onSaveInstanceState.
     */
    public static final String EPISODE_HOLDER = "episode_holder";
    public static final String SELECTED_EPISODE_UUID = "selected_episode_uuid";

    public static final String CHANNEL_ID = "channel_id";
    public static final String PROGRAM_ID = "program_id";
    public static final String CHANNEL_REF_ID = "channel_ref_id";
    /**
     * Only written and read through the saved-instance bundle, never through the intent.
     */
    public static final String XML_CONTENT = "xml_content";

    /**
     * "0" means no episode is selected; doRenderProgramInfo auto-starts playback only when this
     * differs from "0".
     */
    private String mSelectedEpUUID = "0";
    /**
     * Copied from mEpisodeHolder in onCreate and passed to both fragments; they stay 0 and "" when
     * no holder arrived.
     */
    private int mChannelID = 0;
    private int mProgramID = 0;
    private String mChannelRefID = "";
    private EpisodeHolder mEpisodeHolder = null;
    /**
     * Set on the OkHttp callback thread before rendering is posted to the UI thread, or parsed
     * from the saved string in onCreate.
     */
    private XmlDom mXmlContent = null;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private AQuery aq;
    private MediaPlayerCommonFragment mCommonPlayer = null;
    private Snackbar mSnackbar = null;
    /**
     * Captured in onCreate and again on entering fullscreen, then written back in
     * onReturnFromFullscreen.
     */
    private int mOldPlayerWidth;
    private int mOldPlayerHeight;
    /**
     * Only filled by onGoToFullscreen, so they stay 0 until fullscreen has been entered once.
     */
    private int mNormalTopMargin;
    private int mNormalLeftMargin;
    private int mNormalRightMargin;
    private int mNormalBottomMargin;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockDeviceOrientation(this);

        setContentView(R.layout.activity_program_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // default data binding.
        aq = new AQuery(this);

        // Saved state takes priority over the intent, so a recreated activity keeps the episode
        // and XML it already had.
        if (savedInstanceState != null) {
            mEpisodeHolder = (EpisodeHolder) savedInstanceState.getSerializable(EPISODE_HOLDER);
            mSelectedEpUUID = savedInstanceState.getString(SELECTED_EPISODE_UUID, "0");
            try {
                // When nothing was loaded, the saved value is ""; if parsing fails, mXmlContent
                // stays null and the XML is downloaded again below.
                mXmlContent = new XmlDom(savedInstanceState.getString(XML_CONTENT));
            } catch (SAXException e) {
                // ignore
            }

        } else {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                mEpisodeHolder = (EpisodeHolder) bundle.getSerializable(EPISODE_HOLDER);
                mSelectedEpUUID = bundle.getString(SELECTED_EPISODE_UUID, "0");
            }
        }

        // Without a holder, the URL and both fragments get ID 0 and an empty reference ID.
        if (mEpisodeHolder != null) {
            mChannelID = mEpisodeHolder.idCh;
            mProgramID = mEpisodeHolder.idPg;
            mChannelRefID = mEpisodeHolder.chRefId;
        }

        // These stay hidden until doRenderProgramInfo runs, which shows the alarm icon and shows
        // the view count only when it is above zero.
        aq.id(R.id.icon_alarm_clock).invisible();
        aq.id(R.id.icon_favorite).invisible();
        aq.id(R.id.view_count).gone();

        if (Utils.isTablet(this)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Set Channel/Program ID to a synopsis panel.
            ProgramSynopsisFragment synopsisFragment =
                    (ProgramSynopsisFragment) fragmentManager.findFragmentById(R.id.fragment_synopsis);
            if (synopsisFragment != null) {
                synopsisFragment.setInstance(mChannelID, mProgramID, mChannelRefID);
            }
            // Replace new instance of Catchup Fragment
            fragmentManager.beginTransaction().replace(R.id.fragment_catchup,
                    ProgramCatchupFragment.newInstance(mChannelID, mProgramID, mChannelRefID)
            ).commit();

            // disable for tablet's view
            View vFrameUpComing = findViewById(R.id.frame_upcoming);
            if (vFrameUpComing != null) {
                vFrameUpComing.setVisibility(View.GONE);
            }

        } else {

            // The pager gets its adapter only in doRenderProgramInfo, so it stays empty until
            // program info has been rendered.
            mViewPager = (ViewPager) findViewById(R.id.program_pager);

            // Override tab-strip's color and font
            PagerTabStrip pageTabStrip = (PagerTabStrip) findViewById(R.id.program_pager_strip);
            if (pageTabStrip != null) {
                pageTabStrip.setTabIndicatorColorResource(android.R.color.white);
                // Each child of the strip is cast to TextView so the tab titles get the app font.
                int numBar = pageTabStrip.getChildCount();
                for (int i = 0; i < numBar; i++) {
                    TextView tvTabTitle = (TextView) pageTabStrip.getChildAt(i);
                    Globals.setFontKanda(tvTabTitle, true);
                }
            }
        }

        // check connection
        boolean isNetworkOnline = Utils.getNetworkOnlineStatus(this);
        // When offline, this returns before any loading and before the player's original size is
        // recorded, so the content area stays blank.
        if (!isNetworkOnline) {
            return;
        }

        // Restored XML renders immediately on the UI thread; otherwise the download runs
        // asynchronously and its callback hides the working bar.
        if (mXmlContent != null) {
            doRenderProgramInfo(mXmlContent);
        } else {
            // get URL of program information XML.
            String xmlProgramInfoUrl = Globals.getProgramInfoXmlUrl(mChannelRefID);

            // start activity indicator.
            showWorkingBar();
            // start loading program information XML.
            renderProgramInfo(xmlProgramInfoUrl);
        }

        // The player container exists only in some layouts; its original size is kept for leaving
        // fullscreen.
        if (findViewById(R.id.fragment_fbb_media_player) != null) {
            ViewGroup.LayoutParams playerParams = findViewById(R.id.fragment_fbb_media_player).getLayoutParams();
            mOldPlayerWidth = playerParams.width;
            mOldPlayerHeight = playerParams.height;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EPISODE_HOLDER, mEpisodeHolder);
        outState.putString(SELECTED_EPISODE_UUID, mSelectedEpUUID);
        // An empty string stands for no XML, which onCreate then fails to parse and so loads
        // again.
        if (mXmlContent != null) {
            outState.putString(XML_CONTENT, mXmlContent.toString());

        } else {
            outState.putString(XML_CONTENT, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check selected channel from Home screen.
        if (requestCode == 1005
                && resultCode == 901) {
            setResult(901, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // hide Search menu item.
        Utils.getVmMemorySizeClass(this);
        // Assumes R.menu.main contains action_search; the item is kept but hidden on this screen.
        MenuItem search = menu.findItem(R.id.action_search);
        search.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // Only About and Home set ret; Exit sets result 900 and finishes, yet still falls through
        // to the superclass handler.
        if (id == R.id.action_about) {
            String message = Globals.getAboutApp(this);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            ret = true;

        } else if (id == R.id.action_exit) {
            setResult(900);
            finish();
        } else if (id == android.R.id.home) {
            // Tablets pop back to the previous screen, while phones navigate to the declared
            // parent activity.
            if (Utils.isTablet(this)) {
                super.onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            ret = true;
        }
        return ret ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the player fragment first, and the activity handles them only when the
        // player does not consume them.
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer != null) {
            if (mCommonPlayer.onActivityKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public Fragment findFragmentByResID(int resFragmentID) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Running pending transactions first lets a fragment that was just committed, such as the
        // catchup replace in onCreate, be found immediately.
        fragmentManager.executePendingTransactions();
        return fragmentManager.findFragmentById(resFragmentID);
    }

    public Fragment findMediaPlayerFragment() {
        return findFragmentByResID(R.id.fragment_fbb_media_player);
    }

    public void updateFavoriteIcon(final EpisodeHolder info) {
        // Swaps the icon image by favourite status only; the click handler is attached in
        // doRenderProgramInfo.
        if (FavUtils.isFavorite(info)) {
            aq.id(R.id.icon_favorite).getImageView().setImageResource(R.drawable.icon_favorite_on);
        } else {
            aq.id(R.id.icon_favorite).getImageView().setImageResource(R.drawable.icon_favorite);
        }
    }

    public void renderProgramInfo(String urlLink) {
        // init tools
        OkHttpClient client = new OkHttpClient();
        // A new OkHttpClient is built on every call; the request is a plain GET of the given URL.
        Request request = new Request.Builder()
                .url(urlLink)
                .build();

        // Both callbacks run on an OkHttp worker thread, so every view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWorkingBar();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String stringContent = responseBody.string();
                        if (stringContent != null) {
                            try {
                                mXmlContent = new XmlDom(stringContent);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doRenderProgramInfo(mXmlContent);
                                    }
                                });
                                // The early return skips the close below; responseBody.string()
                                // has already read and closed the body.
                                return;
                            } catch (SAXException e) {
                                // fall through to the failure warning
                            }
                        }
                    }
                }

                // Reached for a non-2xx status, a missing body, or XML that fails to parse.
                response.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWorkingBar();
                        warningConnectionFailed();
                    }
                });
            }
        });
    }

    /**
     * Without a holder from the intent, a new one takes the fields below. Every "programid" must
     * parse as an integer. The loop stops at the first match; with no match, the last tag is used.
     */
    public void doRenderProgramInfo(XmlDom xmlDom) {
        String programName = "";
        String description = "";
        String thumbnailPath = "";
        // The channel name comes from the top-level "name" element, not from the chosen program.
        String channelName = xmlDom.text("name");
        int viewCount = 0;

        // find program by ID; falls back to the last program if none matches
        XmlDom selectedProgram = null;
        // Example: with programids 5, 7 and 9 and mProgramID 7, the loop breaks on 7. With
        // mProgramID 0 (no holder), nothing matches and 9 is used.
        for (XmlDom tag : xmlDom.tags("program")) {
            selectedProgram = tag;
            int programId = Integer.parseInt(tag.text("programid"));
            if (programId == mProgramID) {
                break;
            }
        }

        if (selectedProgram != null) {
            programName = selectedProgram.text("programname");
            thumbnailPath = selectedProgram.text("programthumbnailpath");
            description = selectedProgram.text("schedule");
            // view count is taken from the "visitors" field.
            String value = selectedProgram.text("visitors");
            // A missing or non-numeric "visitors" value leaves viewCount at 0, which hides the
            // count below.
            try {
                viewCount = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }

        // fill in EpisodeHolder
        if (mEpisodeHolder == null) {
            mEpisodeHolder = new EpisodeHolder();
        }
        // This overwrites the display fields of a holder passed in the intent; its idCh, idPg and
        // chRefId stay as they were.
        mEpisodeHolder.chName = channelName;
        mEpisodeHolder.pgName = programName;
        mEpisodeHolder.pgDesc = description;
        mEpisodeHolder.pathThumbnail = thumbnailPath;
        mEpisodeHolder.vdoViewCount = viewCount;

        // update program's title
        aq.id(R.id.icon_alarm_clock).visible();
        aq.id(R.id.title).text(programName);
        aq.id(R.id.channel_name).text(channelName);
        aq.id(R.id.detail).text(description);

        Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.channel_name).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.text_onair_on).getTextView());
        Globals.setFontKanda(aq.id(R.id.detail).getTextView());

        Globals.setFontKanda(aq.id(R.id.view_count).getTextView());

        // Zero or negative counts hide the view; otherwise the formatted number is shown with "
        // views".
        if (viewCount <= 0) {
            aq.id(R.id.view_count).gone();

        } else {
            aq.id(R.id.view_count).text(Utils.formatDecimal(viewCount) + " views").visible();
        }

        if (description == null || description.isEmpty()) {
            aq.id(R.id.detail).gone();
        }


        // Relative paths are prefixed with the server base, so "img/a.jpg" becomes that base plus
        // "img/a.jpg". Any path that begins with "http", including https, is kept as is.
        if (!thumbnailPath.startsWith("http")) {
            thumbnailPath = Globals.getServerFbbData() + thumbnailPath;
        }

        // replace default image to DOPA image.
        String defaultImage = "default_thumbnail.png";
        // replace swaps every occurrence of the default file name, not only the trailing one.
        if (thumbnailPath.endsWith(defaultImage)) {
            thumbnailPath = thumbnailPath.replace(defaultImage, "dopa.png");
        }

        // AQuery loads the image with memory and file caching, a target width of 200, and
        // no_images_home as the fallback. It shows pbar while loading and fades the image in.
        aq.id(R.id.photo).progress(R.id.pbar)
                .image(thumbnailPath, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);

        // A new adapter is made on each render; page 1 (catchup) is selected instead of the
        // synopsis page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(1);
        }

        // mark the selected episode in the catchup panel
        setCatchupSelectedUUID(mSelectedEpUUID);

        // update alarm-clock icon
        ImageView vIconAlarmClockIcon = (ImageView) findViewById(R.id.icon_alarm_clock);
        // The holder is set as the tag and handed to ReminderUtils, so the reminder click works on
        // this episode.
        if (vIconAlarmClockIcon != null) {
            vIconAlarmClockIcon.setTag(mEpisodeHolder);
            ReminderUtils.setReminderClickListener(this, vIconAlarmClockIcon, mEpisodeHolder);
        }

        // update favorite icon
        aq.id(R.id.icon_favorite).tag(mEpisodeHolder);
        final Activity act = this;
        // The click reads mEpisodeHolder at click time, toggles the favourite, and sets result 902
        // for the caller.
        aq.id(R.id.icon_favorite).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FavUtils.isFavorite(mEpisodeHolder)) {
                    FavUtils.requestDelFavorite(act, mEpisodeHolder, ((ImageView) v));
                } else {
                    FavUtils.requestAddFavorite(act, mEpisodeHolder, ((ImageView) v));
                }
                setResult(902);
            }
        });

        // The icon is hidden again right after its listener is attached, so this method never
        // makes it visible.
        aq.id(R.id.icon_favorite).gone();

        // stop waiting task
        hideWorkingBar();

        // Playback starts automatically only on tablets with a selected episode and positive
        // channel and program IDs.
        if (Utils.isTablet(this)
                && mEpisodeHolder != null
                && !mSelectedEpUUID.equals("0")
                && mEpisodeHolder.idCh > 0
                && mEpisodeHolder.idPg > 0) {
            startMediaPlayer(mEpisodeHolder);
        }
    }

    public void startMediaPlayer(EpisodeHolder episode) {

        // Shows both bars, then after 3000 ms fades the loading bar over 500 ms and hides both;
        // playback-state callbacks also toggle the indeterminate bar.
        showWorkingBar();
        aq.id(R.id.progressbar_loading).getProgressBar().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                fadeOut.setDuration(500);
                aq.id(R.id.progressbar_loading).animate(fadeOut);
                hideWorkingBar();
            }
        }, 3000);

        showWorkingBarIndeterminate();

        // decode HTML in vdoTitle
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            episode.vdoTitle = Html.fromHtml(episode.vdoTitle, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            episode.vdoTitle = Html.fromHtml(episode.vdoTitle).toString();
        }

        Globals.startMediaPlayerMcbProtocol(this, episode);
    }

    /**
     * Precondition: mEpisodeHolder is set, which is true after doRenderProgramInfo or when the
     * intent supplied one.
     */
    public String getChannelName() {
        return mEpisodeHolder.chName;
    }

    public String getProgramThumbnailPath() {
        return mEpisodeHolder.pathThumbnail;
    }

    /**
     * On phones this returns before storing the UUID, so mSelectedEpUUID changes only on tablets.
     */
    public void setCatchupSelectedUUID(String selectedUUID) {
        if (!Utils.isTablet(this)) {
            return;
        }

        mSelectedEpUUID = selectedUUID;
        FragmentManager fragmentManager = getSupportFragmentManager();
        ProgramCatchupFragment fragmentCatchup =
                (ProgramCatchupFragment) fragmentManager.findFragmentById(R.id.fragment_catchup);
        if (fragmentCatchup != null) {
            fragmentCatchup.setSelectedUUID(mSelectedEpUUID);
        }
    }

    public void updateCatchupWatchingBar() {
        if (!Utils.isTablet(this)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        ProgramCatchupFragment fragmentCatchup =
                (ProgramCatchupFragment) fragmentManager.findFragmentById(R.id.fragment_catchup);
        // Re-applies the stored UUID after refreshing the bar, so the selection mark stays on the
        // current episode.
        if (fragmentCatchup != null) {
            fragmentCatchup.updateCatchupWatchingBar();
            fragmentCatchup.setSelectedUUID(mSelectedEpUUID);
        }
    }

    private void showNowPlayingProgramInfo(String message) {
        // The now-playing text exists only in the tablet layout.
        if (!Utils.isTablet(this)) {
            return;
        }

        TextView textNowPlayingProgram = (TextView) findViewById(R.id.text_now_playing_program);
        if (textNowPlayingProgram != null) {
            textNowPlayingProgram.setText(message);
        }
    }

    public void showWorkingBarIndeterminate() {
        aq.id(R.id.progressbar_indeterminate).visible();
        // Tints the indeterminate drawable orange each time it is shown; the null check covers
        // layouts without this bar.
        if (aq.id(R.id.progressbar_indeterminate).getProgressBar() != null) {
            aq.id(R.id.progressbar_indeterminate).getProgressBar().getIndeterminateDrawable()
                    .setColorFilter(getResources().getColor(R.color.color_orange), PorterDuff.Mode.SRC_IN);
        }
    }

    public void hideWorkingBarIndeterminate() {
        aq.id(R.id.progressbar_indeterminate).gone();
    }

    @Override
    public void warningNoConnection() {
        aq.id(R.id.text_warning).text(R.string.title_device_offline);
        aq.id(R.id.warning_bar).visible();
    }

    @Override
    public void warningConnectionFailed() {
        if (Globals.useCustomFbbServer()) {
            aq.id(R.id.text_warning).text(R.string.title_internet_connection_failed);
        } else {
            aq.id(R.id.text_warning).text(R.string.title_connection_failed);
        }
        aq.id(R.id.warning_bar).visible();
    }

    @Override
    public void hideWarning() {
        // Invisible, not gone, so the bar keeps its space in the layout.
        aq.id(R.id.warning_bar).invisible();
    }

    @Override
    public void showWorkingBar() {
        showWorkingBarIndeterminate();
        aq.id(R.id.progressbar_loading).visible();
    }

    @Override
    public void hideWorkingBar() {
        hideWorkingBarIndeterminate();
        aq.id(R.id.progressbar_loading).gone();
    }

    @Override
    public void showAlertDialog(int resTitle, int resMessage) {
        Utils.showAlertDialog(this, resTitle, resMessage);
    }

    @Override
    public void showAlertDialog(int resTitle, String message) {
        Utils.showAlertDialog(this, resTitle, message);
    }

    public void showSnackbar(int resMessage, int duration) {
        showSnackbar(resMessage, duration, 0, null);
    }

    /**
     * The short form passes 0 and null for no action button; mSnackbar keeps only the latest
     * snackbar for hideSnackbar.
     */
    public void showSnackbar(int resMessage, int duration, int resActionButton, View.OnClickListener action) {
        mSnackbar = Utils.getSnackbar(this, resMessage, duration, resActionButton, action);
        mSnackbar.show();
    }

    public void hideSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    @Override
    public void onPlayerPause() {
        // mark stop-play date
        Globals.logStopMediaPlayerDate();
    }

    @Override
    public void onPlayerPlay() {
        // The title shown is the one startMediaPlayer already decoded from HTML.
        if (mEpisodeHolder != null) {
            showNowPlayingProgramInfo(mEpisodeHolder.vdoTitle);
        }
        // mark start-play date
        Globals.logStartMediaPlayerDate(mEpisodeHolder);
    }

    @Override
    public void onPlayerError(Exception error) {
        // decoder type 2 is the ffmpeg s/w decoder
        if (FrameworkManager.getPrefDecoderType() != FrameworkManager.DECODER_TYPE_SOFTWARE) {
            Log.d(TAG, "onPlayerError: Try fallback to play with ffmpeg s/w decoder");
            // find media-player fragment
            mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
            if (mCommonPlayer != null) {
                // play with ffmpeg s/w
                FrameworkManager.setPrefDecoderType(FrameworkManager.DECODER_TYPE_SOFTWARE);
                mCommonPlayer.doPlayVDO();
                return;
            }
        }

        showNowPlayingProgramInfo("- Player Error -");
        hideWorkingBarIndeterminate();
        // stop log
        Globals.logStopMediaPlayerDate();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Stores the state in Globals before reacting to it; 2, 3 and 4 are handled as buffering,
        // ready and ended.
        Globals.playbackState = playbackState;
        // buffering
        if (playbackState == 2) {
            showWorkingBarIndeterminate();
        }
        // ready
        if (playbackState == 3) {
            hideWorkingBarIndeterminate();
        }
        // ended
        if (playbackState == 4) {
            showNowPlayingProgramInfo("- - -");
            // stop log
            Globals.logStopMediaPlayerDate();
        }
    }

    @Override
    public void onGoToFullscreen() {
        // find media-player fragment
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer == null || mCommonPlayer.getView() == null) {
            return;
        }

        // Fullscreen hides the status bar, dims or hides the navigation bar, and hides the action
        // bar and both side panels.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mCommonPlayer.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE // dim system bars
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        );

        // hide action-bar
        getSupportActionBar().hide();

        // hide left panel
        aq.id(R.id.frame_column_left).gone();
        // hide synopsis panel
        aq.id(R.id.frame_synopsis).gone();

        //
        // Set Parent's layout for our media player fragment.
        //
        ViewGroup.MarginLayoutParams params;
        // The cast assumes the player container's parent gives it MarginLayoutParams.
        params = (ViewGroup.MarginLayoutParams) findViewById(R.id.fragment_fbb_media_player).getLayoutParams();

        // The size and margins are saved before they are overwritten, so onReturnFromFullscreen
        // can put them back.
        mOldPlayerWidth = params.width;
        mOldPlayerHeight = params.height;
        mNormalTopMargin = params.topMargin;
        mNormalLeftMargin = params.leftMargin;
        mNormalRightMargin = params.rightMargin;
        mNormalBottomMargin = params.bottomMargin;

        // remove fixed width & height
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // and remove margin too
        params.setMargins(0, 0, 0, 0);
        findViewById(R.id.fragment_fbb_media_player).setLayoutParams(params);
    }

    @Override
    public void onReturnFromFullscreen() {
        // find media-player fragment
        mCommonPlayer = (MediaPlayerCommonFragment) findMediaPlayerFragment();
        if (mCommonPlayer == null || mCommonPlayer.getView() == null) {
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCommonPlayer.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // show action-bar
        getSupportActionBar().show();

        //
        // Return to our old layout.
        //
        ViewGroup.MarginLayoutParams params;
        params = (ViewGroup.MarginLayoutParams) findViewById(R.id.fragment_fbb_media_player).getLayoutParams();

        // If fullscreen was never entered, the size is the one recorded in onCreate and the
        // margins are 0.
        params.width = mOldPlayerWidth;
        params.height = mOldPlayerHeight;
        params.setMargins(mNormalLeftMargin, mNormalTopMargin, mNormalRightMargin, mNormalBottomMargin);

        findViewById(R.id.fragment_fbb_media_player).setLayoutParams(params);

        // reveal left panel
        aq.id(R.id.frame_column_left).visible();
        // reveal synopsis panel
        aq.id(R.id.frame_synopsis).visible();
    }

    @Override
    public void onGotoEpg() {
        Intent result = new Intent();
        // The channel reference ID travels as the result's data URI with code 901, and the
        // activity then closes.
        result.setData(Uri.parse(mEpisodeHolder.chRefId));
        setResult(901, result);
        finish();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                // Position 0 falls to the synopsis fragment below and position 1 is catchup; both
                // get the same IDs.
                case 1:
                    return ProgramCatchupFragment.newInstance(mChannelID, mProgramID, mChannelRefID);
                case 2:
                    return null;
            }

            return ProgramSynopsisFragment.newInstance(mChannelID, mProgramID, mChannelRefID);
        }

        @Override
        public int getCount() {
            // Two pages, so only positions 0 and 1 are requested.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                // Any position other than 1 or 2 gets the synopsis title, matching getItem's
                // fallback.
                default:
                case 0:
                    return getString(R.string.title_program_section_synopsis);
                case 1:
                    return getString(R.string.title_program_section_catchup);
                case 2:
                    return "";
            }
        }
    }
}
