/*
 * Exercises the watching-log alarm under Robolectric. It starts MainActivity, waits until the
 * splash screen has started its next activity, and then fires the app's single AlarmManager alarm
 * three times: once with nothing playing, once with a video playing while the server setting
 * points at a closed port, and once with channel two playing against the box. Before each firing,
 * and once more at the end, sendLogAlarm checks that exactly one alarm targets SendLogReceiver and
 * that it sits on the next five-minute boundary. Messages logged under the SendLogReceiver tag
 * show what was sent.
 */
package net.evvotec.app.dopa;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.evvotec.app.dopa.sendwatchinglog.SendLogReceiver;
import net.evvotec.lib.media.util.EpisodeHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class WatchingLogTest extends BoxTestCase {
    /**
     * Returns, in log order, the SendLogReceiver messages that start with the prefix. ShadowLog
     * keeps every message logged during the test, so later checks also see what earlier stages
     * logged.
     */
    private static List<String> logged(String prefix) {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendLogReceiver"))
            if (item.msg.startsWith(prefix))
                list.add(item.msg);
        return list;
    }

    /** The one alarm for the watching log, checked to lie on the first 5-minute boundary after it was set (since). */
    private static ShadowAlarmManager.ScheduledAlarm sendLogAlarm(ShadowAlarmManager alarms, long since) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SendLogReceiver.class.getName(), intent.getComponent().getClassName());
        // 300000 ms is five minutes, so the trigger must be a whole multiple of it. For example,
        // an alarm set at 10:02:30 passes at 10:05:00, but 10:10:00 fails the next check, because
        // it lies beyond now plus five minutes (about 10:07:30).
        assertEquals(0, alarm.triggerAtTime % 300000);
        assertTrue(alarm.triggerAtTime > since && alarm.triggerAtTime <= System.currentTimeMillis() + 300000);
        return alarm;
    }

    @Test
    public void everyFiveMinutesLogsWhatPlaysWithTheBoxSerial() throws Exception {
        long since = System.currentTimeMillis();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The alarm is looked up only after the splash screen has started its next activity.
        waitFor(() -> Shadows.shadowOf(splash).getNextStartedActivity() != null);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

        // Nothing plays: the alarm only re-arms.
        Globals.playbackState = 1;
        alarms.fireAlarm(sendLogAlarm(alarms, since));
        // Moving since past this firing makes the next sendLogAlarm call demand an alarm due after
        // it, not the one just fired.
        since = System.currentTimeMillis();
        // Runs what the firing posted to the main looper before the log is read.
        ShadowLooper.idleMainLooper();
        assertTrue(logged("need send log").isEmpty());

        // A video plays while the settings point where no box answers: no serial, so nothing is sent.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PreferenceManager.getDefaultSharedPreferences(splash).edit()
                .putString("custom_streaming_server_name", "127.0.0.1:" + closed.getLocalPort()).commit();
        EpisodeHolder vod = new EpisodeHolder("", 0, 0, "0", "Concert Highlights", "");
        vod.vdoUseApiProtocol = false;
        Globals.playbackState = 3;
        Globals.logStartMediaPlayerDate(vod);
        alarms.fireAlarm(sendLogAlarm(alarms, since));
        since = System.currentTimeMillis();
        ShadowLooper.idleMainLooper();

        // Back on the box, live channel two plays, as the player leaves it; the program comes
        // from channelinfo.xml and the serial from the box the settings point at now.
        pointAppAtBox();
        Globals.logStartMediaPlayerDate(Globals.getChannelHolder(2));
        alarms.fireAlarm(sendLogAlarm(alarms, since));
        since = System.currentTimeMillis();
        // Polls until the request shows up in the log, since it may not be logged by the time the
        // looper goes idle.
        waitFor(() -> !logged("dataRequest = FrontEndInputRequest").isEmpty());
        // The log holds every message of the test, so a count of exactly one also proves the
        // closed-port stage sent no request.
        assertEquals(1, logged("dataRequest = FrontEndInputRequest").size());
        String request = logged("dataRequest = FrontEndInputRequest").get(0);

        // The expected programme depends on the current hour in GMT+07:00. For example, at hour 18
        // the checks h < 7, h < 9 and h < 17 all fail and h < 20 holds, so "Football Live" is
        // expected.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(7));
        int h = now.getHour();
        String program = h < 7 ? "Test Card" : h < 9 ? "ข่าวเช้า" : h < 17 ? "Cooking Show" : h < 20 ? "Football Live" : "Cooking Show";
        // The trailing comma pins the whole value, so a longer serial that merely starts with this
        // one would fail.
        assertTrue(request, request.contains("site_id=STB0000000001,"));
        assertTrue(request, request.contains("channel_name=ช่องสอง,"));
        // The program name is followed by a space and the yyyy-MM-dd date in GMT+07:00.
        assertTrue(request, request.contains("program_name=" + program + " " + now.toLocalDate() + ","));
        assertTrue(request, request.contains("content_type=live,"));
        // After the send, the alarm must be armed again on the next boundary.
        sendLogAlarm(alarms, since);
    }
}
