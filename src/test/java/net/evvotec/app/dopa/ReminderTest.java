/*
 * Robolectric tests for programme reminders. Tapping the alarm icon in the recommend row or on the
 * programme info screen sets reminder alarms through AlarmManager, and a second tap removes them.
 * Firing an alarm posts a notification that opens Home. A restart with nothing in memory
 * reschedules the alarms through a queued job. The Reminder tab deletes a reminder after a
 * confirmation dialog. Two further tests check when Globals hides a row that has no recording. The
 * helpers filter the shadow's alarms by receiver, find list rows by their EpisodeHolder tag and
 * read an icon's resource id, and waitFor polls wherever results arrive asynchronously.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.ReminderUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class ReminderTest extends BoxTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm set on the application's AlarmManager, so tests can read
     * trigger times and fire alarms without a real clock.
     */
    private final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Trigger times of the reminder alarms, in order. */
    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        // Only alarms whose PendingIntent targets ReminderAlarmReceiver count, so alarms set by
        // other parts of the app do not change the totals.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ReminderAlarmReceiver.class.getName()))
                list.add(a);
        // Sorting puts the earliest alarm first, so index 0 is the next reminder to fire.
        Collections.sort(list);
        return list;
    }

    private static View row(Activity act, int listId, int idPg) {
        ListView list = act.findViewById(listId);
        // Only attached child views are searched, so this returns null until the list has laid out
        // the row; callers poll with waitFor.
        if (list != null)
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).getTag() instanceof EpisodeHolder && ((EpisodeHolder) list.getChildAt(i).getTag()).idPg == idPg)
                    return list.getChildAt(i);
        return null;
    }

    private static int iconOf(ImageView v) {
        // This returns the resource id the drawable was created from, so icon state can be
        // compared with R.drawable constants.
        return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Drama Series (105) runs daily 19:00-24:00 on Channel One: 7 alarms at 18:50, one a day, from the next episode. */
    private void assertSevenDailyAlarms() throws Exception {
        waitFor(() -> reminderAlarms().size() == 7);
        // Each alarm is set ten minutes (600000 ms) before the start, so adding that back gives
        // the episode's start time.
        long first = reminderAlarms().get(0).triggerAtTime + 600000;
        // The first start must lie between a minute ago and one day ahead.
        assertTrue(first >= System.currentTimeMillis() - 60000 && first < System.currentTimeMillis() + 86400000);
        for (int i = 0; i < 7; i++)
            assertEquals(first + i * 86400000L, reminderAlarms().get(i).triggerAtTime + 600000);
        // This checks that the start falls at 19:00 seven hours ahead of UTC. For example, if
        // first is 12:00 UTC, adding 7 h gives 19:00, and 19:00 modulo one day is 68400000, which
        // equals 19 × 3600000.
        assertEquals(19 * 3600000L, (first + 7 * 3600000L) % 86400000L);
    }

    @Test
    public void alarmIconRemindsOfNextEpisodesAndReminderTabRemovesThem() throws Exception {
        // The static in-memory reminder list is emptied so that reminders from earlier tests do
        // not carry over.
        ReminderUtils.getListReminderPrograms().clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The recommend row's alarm icon: a tap sets the alarms, a second tap removes them.
        home.doSelectTab(Globals.TAB_PAGE_INDEX_RECOMMEND);
        waitFor(() -> row(home, R.id.list_view_recommend, 105) != null);
        ImageView icon = row(home, R.id.list_view_recommend, 105).findViewById(R.id.icon_alarm_clock);
        icon.performClick();
        assertSevenDailyAlarms();
        assertEquals(R.drawable.icon_alarm_clock_on, iconOf(icon));
        // The icon toggles, so the second tap removes all seven alarms and restores the plain
        // icon.
        icon.performClick();
        assertTrue(reminderAlarms().isEmpty());
        assertEquals(R.drawable.icon_alarm_clock, iconOf(icon));
        // The alarms are set again so that the notification and restart steps have alarms to work
        // with.
        icon.performClick();
        assertSevenDailyAlarms();

        // At the alarm the receiver posts the notification that opens Home.
        alarms.fireAlarm(reminderAlarms().get(0));
        // fireAlarm only sends the broadcast, and idling the main looper lets the receiver run and
        // post its notification.
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.title_reminder_notify_for_program) + " Drama Series",
                n.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = Shadows.shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is the activity that comes to the front when the notification is
        // tapped.
        assertEquals(HomeActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // A new start (list not in memory, alarms gone) reschedules through the job Home enqueues.
        ReminderUtils.getListReminderPrograms().clear();
        // Emptying the list and cancelling every alarm makes the next Home start look like a fresh
        // launch.
        for (ShadowAlarmManager.ScheduledAlarm a : reminderAlarms())
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        // JobIntentService keeps the job scheduler of the first application it met in a static map.
        java.lang.reflect.Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // Without clearing this map, the enqueuer would keep an earlier application's
        // JobScheduler, and getPendingJob below would find nothing.
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        HomeActivity home2 = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This looks up the job by the id Home enqueues it with.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(6212);
        assertEquals(ReminderIntentService.class.getName(), job.getService().getClassName());
        // The scheduler does not run the job here, so its work is passed straight to onHandleWork.
        Robolectric.buildService(ReminderIntentService.class).create().get().onHandleWork(new Intent());
        assertSevenDailyAlarms();

        // The Reminder tab lists the programme; its delete icon asks, then removes it and its alarms.
        home2.doSelectTab(Globals.TAB_PAGE_INDEX_REMINDER);
        waitFor(() -> row(home2, R.id.list_view_reminder, 105) != null);
        View reminderRow = row(home2, R.id.list_view_reminder, 105);
        ListView reminders = home2.findViewById(R.id.list_view_reminder);
        assertEquals(1, reminders.getAdapter().getCount());
        assertEquals("Drama Series", ((TextView) reminderRow.findViewById(R.id.title)).getText().toString());
        assertEquals("Channel One", ((TextView) reminderRow.findViewById(R.id.channel_name)).getText().toString());
        reminderRow.findViewById(R.id.icon_alarm_clock).performClick();
        // Pending transactions are executed so the dialog fragment is added before it is looked up
        // by tag.
        home2.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) home2.getFragmentManager().findFragmentByTag("remove_reminder_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button run before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(reminderAlarms().isEmpty());
        assertEquals(0, reminders.getAdapter().getCount());
        // Once the adapter is empty, the sibling lblNoData label becomes visible.
        waitFor(() -> ((ViewGroup) reminders.getParent()).findViewById(R.id.lblNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void programInfoOnPhoneRemovesTheAlarmsOfItsProgramme() throws Exception {
        ReminderUtils.getListReminderPrograms().clear();
        // Loads the channel list so the activity can resolve the "ch1" channel of the holder.
        cacheChannels();
        // As the EPG tab's row opens it: the programme, without a start time
        Intent it = new Intent(app, ProgramInfoActivity.class)
                .putExtra(ProgramInfoActivity.EPISODE_HOLDER, new EpisodeHolder("ch1", 1, 105, "0", "Drama Series", ""));
        ProgramInfoActivity info = Robolectric.buildActivity(ProgramInfoActivity.class, it).setup().get();
        ImageView icon = info.findViewById(R.id.icon_alarm_clock);
        // The click listener is set only after the programme's data has loaded, so clicking
        // earlier would do nothing.
        waitFor(icon::hasOnClickListeners);
        icon.performClick();
        assertSevenDailyAlarms();
        icon.performClick();
        assertTrue(reminderAlarms().isEmpty());
        assertEquals(R.drawable.icon_alarm_clock, iconOf(icon));
    }

    @Test
    public void upcomingRowStaysVisibleUnlessAutoHide() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        View row = act.getLayoutInflater().inflate(R.layout.list_view_row_reminder, null);
        ImageView record = row.findViewById(R.id.icon_record);
        // The icon starts in its "on" state, so seeing it switch to icon_record proves the check
        // finished.
        record.setImageResource(R.drawable.icon_record_on);
        EpisodeHolder eh = new EpisodeHolder("ch1", 1, 105, "ch1-upcoming", "Drama Series", "");
        // A start one day ahead makes the episode upcoming.
        eh.dtStart = new java.util.Date(System.currentTimeMillis() + 86400000L);
        eh.dtStop = new java.util.Date(eh.dtStart.getTime() + 3600000L);

        // The box answers that the range is not recorded.
        Globals.checkSetLogoNoContent(eh, row, false, act);
        waitFor(() -> iconOf(record) == R.drawable.icon_record);
        assertEquals(View.VISIBLE, row.getVisibility());

        // With auto-hide, the row is hidden at once, without waiting.
        Globals.checkSetLogoNoContent(eh, row, true, act);
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void endedRowWithoutContentStaysVisibleUnlessAutoHideOverOkHttp() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        View row = act.getLayoutInflater().inflate(R.layout.list_view_row_reminder, null);
        act.setContentView(row);
        ImageView record = row.findViewById(R.id.icon_record);
        record.setImageResource(R.drawable.icon_record_on);
        EpisodeHolder eh = new EpisodeHolder("ch1", 1, 105, "ch1-ended-okhttp", "Drama Series", "");
        // A stop time forty days ago makes the episode ended.
        eh.dtStop = new java.util.Date(System.currentTimeMillis() - 40 * 86400000L);
        eh.dtStart = new java.util.Date(eh.dtStop.getTime() - 3600000L);

        // The box answers that the range is not recorded; the second check finds that answer kept.
        Globals.checkSetLogoNoContentOkHttp(eh, row, false);
        waitFor(() -> iconOf(record) == R.drawable.icon_record);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The second call reuses the kept answer, so the row stays visible without another wait.
        Globals.checkSetLogoNoContentOkHttp(eh, row, false);
        assertEquals(View.VISIBLE, row.getVisibility());

        // With auto-hide, the same ended row with no content is hidden.
        Globals.checkSetLogoNoContentOkHttp(eh, row, true);
        assertEquals(View.GONE, row.getVisibility());
    }
}
