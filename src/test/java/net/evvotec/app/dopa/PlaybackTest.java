/*
 * These tests start playback from Home's tab, the live tab and programme info, and also by calling
 * Globals.startMediaPlayerMcbProtocol or startMediaPlayer directly. Each one then checks the
 * result through Globals.playbackState, the player fragment's URL argument, the intent of the
 * player screen that was started, or the latest toast. Before every test, two decoders are
 * registered with Robolectric's codec shadows and the static playback state is reset. The helpers
 * find tagged rows by searching the view tree recursively. They also turn a recorded
 * startActivityForResult with request 1005 into a built MediaPlayerCommonActivity, which a test
 * can then inspect or click.
 */
package net.evvotec.app.dopa;

import android.content.Intent;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.evvotec.lib.media.FrameworkManager;
import net.evvotec.lib.media.MediaPlayerCommonFragment;
import net.evvotec.lib.media.MediaPlayerExoFragment;
import net.evvotec.lib.media.MediaPlayerYouTubeFragment;
import net.evvotec.lib.media.util.EpisodeHolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs: every play action through Globals.startMediaPlayerMcbProtocol to ExoPlayer on the box's streams. */
public class PlaybackTest extends BoxTestCase {
    /**
     * The offset is UTC+7. The expected start times are built as box-local wall times in this
     * offset, then formatted in UTC the way the URLs carry them. For example, 09:00 here becomes
     * 02:00 in the start parameter.
     */
    private static final ZoneOffset BOX_ZONE = ZoneOffset.ofHours(7);

    /** The host's part: an H.264 and an AAC decoder, as a device has, so ExoPlayer selects the clip's tracks. */
    @Before
    public void addDecoders() {
        // This baseline profile at level 5.1 is the only profile and level the fake H.264 decoder
        // reports to capability checks.
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileBaseline;
        avc.level = CodecProfileLevel.AVCLevel51;
        // The video decoder advertises 1920x1080. Its one color format is passed through as given.
        addDecoder("avc", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setProfileLevels(new CodecProfileLevel[]{avc}).setColorFormats(new int[]{0x7f420888}));
        // The AAC decoder advertises 48 kHz stereo.
        addDecoder("aac", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)));
        // Globals.playbackState is static and outlives a test. Resetting it stops a wait for state
        // 3 or 1 from being met by the previous test's value.
        Globals.playbackState = 0;
    }

    /**
     * The same name is registered twice: in ShadowMediaCodecList, so a codec search can find it,
     * and in ShadowMediaCodec, so creating the codec by that name works. Both buffers are 65536
     * bytes, and the lambda copies each input buffer to the output unchanged.
     */
    private static void addDecoder(String name, MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder." + name)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder("test.decoder." + name, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    /** Home on its tab, once its live strip is shown and the channel cache built. */
    private static ActivityController<HomeActivity> startHome() throws Exception {
        // setup() runs the activity through create, start, resume and becoming visible.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The first live row is found by view id 1 under the live strip. The wait also needs a
        // non-empty channel cache, so later clicks can resolve their channel.
        waitFor(() -> controller.get().findViewById(R.id.layout_list_live).findViewById(1) != null
                && Globals.getChannelHolderCacheSize() > 0);
        return controller;
    }

    /** The first view with the id under root whose tag is an EpisodeHolder of the channel. */
    private static View rowOf(View root, int id, String chRefId) {
        // The search is depth-first with the parent checked before its children. A match needs all
        // three: the id, an EpisodeHolder tag and an equal chRefId. The first match in child order
        // wins, and null means none was found.
        if (root.getId() == id && root.getTag() instanceof EpisodeHolder && ((EpisodeHolder) root.getTag()).chRefId.equals(chRefId))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = rowOf(((ViewGroup) root).getChildAt(i), id, chRefId);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** A catch-up row the box has recorded. */
    private static View recordedRow(ProgramInfoActivity info) {
        // Only the rows the ListView currently has as children are scanned, not every adapter
        // item. The result is null while the list is absent or while no visible row has content on
        // the box. Every child's tag is cast to EpisodeHolder.
        ListView list = info.findViewById(R.id.list_view_catchup);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (Globals.isEpisodeHasContent(((EpisodeHolder) list.getChildAt(i).getTag()).uuidEp))
                return list.getChildAt(i);
        return null;
    }

    private static MediaPlayerCommonFragment player(HomeActivity home) {
        // This returns null while the container holds no fragment yet, which is why
        // latestEpisodeOfProgram waits on player(home) != null.
        return (MediaPlayerCommonFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_fbb_media_player);
    }

    /** What the stand-in YouTube player's view names, or "" before it shows. */
    private static String youtubeShows(HomeActivity home) {
        // Both an empty string and an absent view mean the YouTube child fragment is not showing
        // yet. The view's first child is read as a TextView.
        View v = player(home).getChildPlayerFragment() instanceof MediaPlayerYouTubeFragment ? player(home).getChildPlayerFragment().getView() : null;
        return v == null ? "" : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
    }

    private static String url(MediaPlayerCommonFragment player) {
        // The player fragment carries its stream URL in its arguments under EXTRAS_MEDIA_URL.
        return player.getArguments().getString("EXTRAS_MEDIA_URL");
    }

    /** The player screen a phone opened for request 1005, built from the intent Globals gave it. */
    private static MediaPlayerCommonActivity playerScreen(android.app.Activity caller) throws Exception {
        // getNextStartedActivityForResult removes the record it returns. A second call therefore
        // sees the next started activity or null, as the later assertNull checks rely on.
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1005, started.requestCode);
        return Robolectric.buildActivity(MediaPlayerCommonActivity.class, started.intent).setup().get();
    }

    private static void rotate(ActivityController<?> controller, String qualifier) {
        // The qualifiers change the application's resource configuration first. Then
        // configurationChange hands that configuration to the controller's activity.
        RuntimeEnvironment.setQualifiers(qualifier);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    @Test
    public void liveOnHomeTabPlaysEmbeddedAndRotatesToFullscreenAndBack() throws Exception {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        // Clicking the title of the first live row starts playback embedded in Home's own player
        // fragment.
        home.findViewById(R.id.layout_list_live).findViewById(1).findViewById(R.id.title).performClick();

        waitFor(() -> Globals.playbackState == 3);
        // A live channel is asked for with action=live and its id_tc_channel, which is 101 for
        // this row.
        assertTrue(url(player(home)).endsWith("/digitallife/video?action=live&id_tc_channel=101"));
        assertTrue(player(home).getChildPlayerFragment() instanceof MediaPlayerExoFragment);

        rotate(controller, "+land");
        View frame = home.findViewById(R.id.fragment_fbb_media_player);
        // In landscape the tab container is hidden and the player frame fills the height.
        assertEquals(View.GONE, home.findViewById(R.id.container).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        // Rotating back is taken as leaving fullscreen once the player's orientation lock delay is over.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        rotate(controller, "+port");
        assertEquals(View.VISIBLE, home.findViewById(R.id.container).getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, frame.getLayoutParams().height);

        // Leaving the Home tab drops the player, which then no longer counts as watching.
        home.onNavigationDrawerItemSelected("live");
        // Switching the drawer to the live tab must move the state from 3 to 1.
        waitFor(() -> Globals.playbackState == 1);
    }

    @Test
    public void liveTabOpensPlayerScreenWhoseEpgButtonOpensHomeEpgTab() throws Exception {
        HomeActivity home = startHome().get();
        home.onNavigationDrawerItemSelected("live");
        waitFor(() -> rowOf(home.findViewById(R.id.container), R.id.title, "ch2") != null);
        rowOf(home.findViewById(R.id.container), R.id.title, "ch2").performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        // peek leaves the record in place, so playerScreen can still consume it. The intent is
        // kept so the result can be fed back to Home later.
        IntentForResult started = shadowOf(home).peekNextStartedActivityForResult();
        MediaPlayerCommonActivity screen = playerScreen(home);
        waitFor(() -> Globals.playbackState == 3);

        View epg = screen.findViewById(R.id.player_btn_epg);
        assertEquals(View.VISIBLE, epg.getVisibility());
        epg.performClick();
        assertTrue(screen.isFinishing());
        // The EPG button finishes the screen with result code 901 and puts the channel's chRefId
        // in the result data.
        assertEquals(901, shadowOf(screen).getResultCode());
        assertEquals("ch2", shadowOf(screen).getResultIntent().getData().toString());

        // Delivering the result to Home switches it to the EPG tab on that channel's list index.
        shadowOf(home).receiveResult(started.intent, 901, shadowOf(screen).getResultIntent());
        assertEquals(Globals.TAB_PAGE_INDEX_EPG, home.getCurrentSelectedTab());
        assertEquals(Globals.getChannelListIndex("ch2"), MyApplication.current_channel_index);
    }

    @Test
    public void catchupRowPlaysItsRangeAndFutureEpisodeIsToldToStayTuned() throws Exception {
        startHome();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramInfoActivity.class)
                .putExtra(ProgramInfoActivity.EPISODE_HOLDER, new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        ProgramInfoActivity info = Robolectric.buildActivity(ProgramInfoActivity.class, intent).setup().get();
        waitFor(() -> recordedRow(info) != null);
        View row = recordedRow(info);
        EpisodeHolder episode = (EpisodeHolder) row.getTag();
        row.performClick();
        waitFor(() -> shadowOf(info).peekNextStartedActivityForResult() != null);
        MediaPlayerCommonActivity screen = playerScreen(info);
        // The catch-up URL carries the episode's start as yyyyMMddHHmmss in UTC. An episode at
        // 09:00 box time therefore shows 020000 as its time part.
        String start = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(episode.dtStart.toInstant());
        assertTrue(screen.getIntent().getStringExtra("EXTRAS_MEDIA_URL").contains("?action=vod&start=" + start + "&stop="));
        waitFor(() -> Globals.playbackState == 3);

        // Tomorrow at 19:00 box time lies wholly in the future. Its catch-up period runs from
        // 19:00 to midnight, given as yyyy-MM-dd HH:mm:ss strings.
        ZonedDateTime tomorrow = ZonedDateTime.now(BOX_ZONE).plusDays(1).with(LocalTime.of(19, 0));
        EpisodeHolder future = new EpisodeHolder("ch1", 1, 105, "ch1-future", "Drama Series", "");
        DateTimeFormatter xml = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        future.setCatchUpPeriod(xml.format(tomorrow), xml.format(tomorrow.plusHours(5)));
        future.pgName = "Drama Series";
        Globals.startMediaPlayerMcbProtocol(info, future);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(info.getString(R.string.title_reminder_notify_please_stay_tune)));
        // The earlier player screen was already consumed, so null here means the future episode
        // started nothing.
        assertNull(shadowOf(info).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void catchupRowPlaysEmbeddedInProgramInfoOnTablet() throws Exception {
        // Channels are cached without starting Home, because the tablet test only needs
        // ProgramInfo.
        cacheChannels();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramInfoActivity.class)
                .putExtra(ProgramInfoActivity.EPISODE_HOLDER, new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        ProgramInfoActivity info = Robolectric.buildActivity(ProgramInfoActivity.class, intent).setup().get();
        waitFor(() -> recordedRow(info) != null);
        recordedRow(info).performClick();
        waitFor(() -> Globals.playbackState == 3);
        // On the tablet layout the recorded row plays in ProgramInfo's own player fragment instead
        // of a new screen.
        assertNotNull(info.getSupportFragmentManager().findFragmentById(R.id.fragment_fbb_media_player));
        assertNull(shadowOf(info).getNextStartedActivityForResult());
    }

    @Test
    public void latestEpisodeOfProgramPlaysItsLastPastEpisode() throws Exception {
        HomeActivity home = startHome().get();
        // A programme without an episode ("0"), as a programme favourite gives.
        home.startMediaPlayer(new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        waitFor(() -> player(home) != null);

        ZonedDateTime now = ZonedDateTime.now(BOX_ZONE);
        // The expected episode is today's 09:00 box time, or yesterday's if the box hour is still
        // before 9. At 08:30 that gives yesterday 09:00, and at 10:15 it gives today 09:00. with()
        // also zeroes seconds and nanoseconds.
        ZonedDateTime last = now.with(LocalTime.of(9, 0)).minusDays(now.getHour() < 9 ? 1 : 0);
        // In UTC that 09:00 start is formatted as 020000 in the time part.
        String start = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(last);
        assertTrue(url(player(home)).contains("?action=vod&start=" + start + "&stop="));
        waitFor(() -> player(home).getChildPlayerFragment() instanceof MediaPlayerExoFragment);
    }

    @Test
    public void vodFileAndYoutubeLinkPlayAsGiven() throws Exception {
        HomeActivity home = startHome().get();
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.layout_list_vod)).getChildCount() > 0);
        View vod = ((ViewGroup) home.findViewById(R.id.layout_list_vod)).getChildAt(0);
        vod.findViewById(R.id.title).performClick();
        waitFor(() -> Globals.playbackState == 3);
        // The VOD row's own vdoStreamingUrl reaches the player unchanged.
        assertEquals(((EpisodeHolder) vod.getTag()).vdoStreamingUrl, url(player(home)));
        assertTrue(url(player(home)).endsWith("/digitallife/vod/concert.mp4"));

        home.startMediaPlayer(new EpisodeHolder("ch1", 1, 101, "ch1-clip", "Clip", "https://www.youtube.com/watch?v=clip42"));
        waitFor(() -> player(home).getChildPlayerFragment() instanceof MediaPlayerYouTubeFragment);

        // A share link with a start time: the video id ends where its query begins.
        home.startMediaPlayer(new EpisodeHolder("ch1", 1, 101, "ch1-clip", "Clip", "https://youtu.be/clip43?t=30"));
        waitFor(() -> youtubeShows(home).startsWith("YouTube: clip43"));
        // The exact match shows that both the query and the t=30 start time are dropped from the
        // id.
        assertEquals("YouTube: clip43", youtubeShows(home));
    }

    @Test
    public void refusedStreamShowsMessageAndPlayerErrorFallsBackToFfmpegOnce() throws Exception {
        startHome();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramInfoActivity.class)
                .putExtra(ProgramInfoActivity.EPISODE_HOLDER, new EpisodeHolder("ch1", 1, 103, "0", "Nature Documentary", ""));
        ProgramInfoActivity info = Robolectric.buildActivity(ProgramInfoActivity.class, intent).setup().get();

        EpisodeHolder unknown = new EpisodeHolder("ch9", 9, 0, "0", "Unknown", "");
        // The channel id 999 is one the box refuses, so the call only shows a toast.
        unknown.idTcCh = 999;
        Globals.startMediaPlayerMcbProtocol(info, unknown);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(info.getString(R.string.title_internet_connection_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivityForResult());

        // A direct link to something that is no video: ExoPlayer fails on it.
        String notVideo = Globals.getServerFbbData() + "image/ch1.png";
        Globals.startMediaPlayerMcbProtocol(info, new EpisodeHolder("ch1", 1, 103, "ch1-x", "Not a video", notVideo));
        MediaPlayerCommonActivity screen = playerScreen(info);
        // ExoPlayer logs two "Playback error" lines for the image URL: one for the first attempt
        // and one after switching to the software decoder.
        waitFor(() -> errors() == 2);
        // A further second on the main looper gives any third attempt time to run. The count
        // staying at 2 shows the fallback happens only once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, errors());
        // The fallback is stored as the preferred decoder type, and the fragment is also flagged
        // to force software decoding.
        assertEquals(FrameworkManager.DECODER_TYPE_SOFTWARE, FrameworkManager.getPrefDecoderType());
        MediaPlayerCommonFragment player = (MediaPlayerCommonFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.fragment_fbb_media_player);
        assertTrue(player.getForceUseSoftwareDecoder());
    }

    private static long errors() {
        // This counts the "Playback error" lines logged under the ExoPlayerImplInternal tag.
        return ShadowLog.getLogsForTag("ExoPlayerImplInternal").stream().filter(l -> l.msg.startsWith("Playback error")).count();
    }
}
