/*
 * Keeps the list of programs and episodes the user wants reminders for, stored as a JSON array in
 * the default SharedPreferences. For each episode it schedules an AlarmManager broadcast to
 * ReminderAlarmReceiver ten minutes before air time. Adding runs through updateReminderOfProgram:
 * it fetches the channel EPG XML, takes up to seven episodes from UpcomingListAdapter, stores them
 * and sets alarms with request codes idPg*10+index. Cancelling removes one matching entry and
 * cancels those same seven codes. The static list is shared state: add and delete load it lazily
 * when it is empty, and checkRefreshNotifyOfReminderPrograms reloads and reschedules everything
 * only while it is empty.
 */
package net.evvotec.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.HomeActivity;
import net.evvotec.app.dopa.ProgramInfoActivity;
import net.evvotec.app.dopa.R;
import net.evvotec.app.dopa.ReminderAlarmReceiver;
import net.evvotec.app.dopa.adapter.UpcomingListAdapter;
import net.evvotec.lib.media.util.EpisodeHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to manage the reminding queue with AlarmManager
 *   - When adding/removing, the queue is also updated.
 *   - When app launches, the queue needs to be refreshed.
 */
public class ReminderUtils {
    private final static String TAG = "ReminderUtils";
    private final static String PREF_REMINDER_PROGRAM_LIST = "PREF_REMINDER_PROGRAM_LIST";
    private final static int ALARM_MINUTES_BEFORE_ONAIR = 10;
    private final static int MAX_REMINDER_EPISODE_PER_PROGRAM = 7;
    public final static int ACTION_ADD_REMINDER = 0;
    public final static int ACTION_CANCEL_REMINDER = 1;
    /**
     * In-memory copy of the stored list. An empty list is read as "not loaded yet", so after the
     * last entry is removed the next add or delete reloads from preferences first.
     */
    private static List<EpisodeHolder> mListReminderPrograms = new ArrayList<EpisodeHolder>();

    // getter
    public static List<EpisodeHolder> getListReminderPrograms() {
        // Returns the live shared list, so changes a caller makes affect every other user of this
        // class.
        return mListReminderPrograms;
    }

    /**
     * Replaces the list contents with the stored array, falling back to "[]" when nothing is
     * saved. Missing fields become "", 0 or "untitled". A malformed entry ends parsing, and
     * entries read before it are kept.
     */
    public static void loadReminderPrograms(Context context) {
        String reminderList =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(PREF_REMINDER_PROGRAM_LIST, "[]");
        JSONArray jsonArray;

        mListReminderPrograms.clear();
        try {
            jsonArray = new JSONArray(reminderList);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonEpisode = jsonArray.getJSONObject(i);
                EpisodeHolder pgHolder =
                        new EpisodeHolder(
                                jsonEpisode.optString("chRefId", ""),
                                jsonEpisode.optInt("idCh", 0),
                                jsonEpisode.optInt("idPg", 0),
                                jsonEpisode.optString("uuidEp", ""),
                                jsonEpisode.optString("pgName", "untitled"),
                                "");
                pgHolder.chName = jsonEpisode.optString("chName", "");
                pgHolder.pgName = jsonEpisode.optString("pgName", "untitled");
                pgHolder.pathThumbnail = jsonEpisode.optString("pathThumbnail", "");
                // set catch-up period
                String strDtStart = jsonEpisode.optString("dtStart");
                String strDtStop = jsonEpisode.optString("dtStop");
                if ((strDtStart != null) && (strDtStop != null))
                    pgHolder.setCatchUpPeriod(strDtStart, strDtStop);

                mListReminderPrograms.add(pgHolder);
            }
        } catch (JSONException e) {}
    }

    /**
     * Writes every entry with the keys loadReminderPrograms reads. Dates go through
     * Utils.formatXmlDate only when both are set; otherwise those keys are omitted. apply() writes
     * asynchronously.
     */
    public static void saveReminderPrograms(Context context) {
        JSONArray jsonArray = new JSONArray();
        for (EpisodeHolder pgHolder : mListReminderPrograms) {
            try {
                JSONObject jsonEpisode = new JSONObject();
                jsonEpisode.put("chRefId", pgHolder.chRefId);
                jsonEpisode.put("idCh", pgHolder.idCh);
                jsonEpisode.put("idPg", pgHolder.idPg);
                jsonEpisode.put("uuidEp", pgHolder.uuidEp);
                jsonEpisode.put("chName", pgHolder.chName);
                jsonEpisode.put("pgName", pgHolder.pgName);
                jsonEpisode.put("pathThumbnail", pgHolder.pathThumbnail);
                if ((pgHolder.dtStart != null) && (pgHolder.dtStop != null)) {
                    jsonEpisode.put("dtStart", Utils.formatXmlDate(pgHolder.dtStart));
                    jsonEpisode.put("dtStop", Utils.formatXmlDate(pgHolder.dtStop));
                }

                // If a put throws, only that entry is skipped and the rest are still saved.
                jsonArray.put(jsonEpisode);
            } catch (JSONException e) {}
        }

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_REMINDER_PROGRAM_LIST, jsonArray.toString());
        editor.apply();
    }

    /**
     * Matches on idPg alone, so any stored episode of a program counts as that program having a
     * reminder.
     */
    public static boolean isReminderProgramExist(int idPg) {
        for (EpisodeHolder pgHolder : mListReminderPrograms)
            if (pgHolder.idPg == idPg)
                return true;
        return false;
    }

    private static void addReminderProgram(Context context, EpisodeHolder pgHolder) {
        // just in case has not load by SharePreference, load it first
        if (mListReminderPrograms.isEmpty())
            loadReminderPrograms(context);

        // Deduplication is by idPg. When episodes 0..6 of program 42 are added in turn, only
        // episode 0 is stored, while alarms 420 to 426 are still set for all seven.
        if (!isReminderProgramExist(pgHolder.idPg))
            mListReminderPrograms.add(pgHolder);

        // reserve the change by saving to SharedPreference
        saveReminderPrograms(context);
    }

    private static void delReminderProgram(Context context, EpisodeHolder pgHolder) {
        // just in case has not load by SharePreference, load it first
        if (mListReminderPrograms.isEmpty())
            loadReminderPrograms(context);

        // Removes only the first entry matching both idCh and idPg. The break also stops iteration
        // after the removal, which would otherwise throw ConcurrentModificationException.
        for (EpisodeHolder holder : mListReminderPrograms) {
            if (pgHolder.idCh == holder.idCh && pgHolder.idPg == holder.idPg) {
                mListReminderPrograms.remove(holder);
                break;
            }
        }

        // reserve the change by saving to SharedPreference
        saveReminderPrograms(context);
    }

    /**
     * ProgramInfoActivity always shows the toast, HomeActivity only when the reminder tab is not
     * selected, and any other context shows none.
     */
    private static void checkShowReminderNotifyToast(Context context, int messageId) {
        if (context instanceof ProgramInfoActivity) {
            Utils.showNotifyToast(context, messageId);
            return;
        }

        // tab 8 is the reminder tab
        if ((context instanceof HomeActivity) &&
                (((HomeActivity) context).getCurrentSelectedTab() != Globals.TAB_PAGE_INDEX_REMINDER)) {
            Utils.showNotifyToast(context, messageId);
            return;
        }
    }

    /**
     * Wraps a broadcast intent, carrying the episode as Gson JSON with yyyy-MM-dd HH:mm:ss dates,
     * in a PendingIntent keyed by favId. FLAG_UPDATE_CURRENT replaces the extras of an existing
     * one with the same code.
     */
    private static void updateNotifyReminderForEpisode(@NonNull Context context,
                                                       int action,
                                                       int favId,
                                                       @NonNull EpisodeHolder eHolder) {
        // Without episode info there is no start time, so nothing is scheduled. A cancel needs none.
        if (action != ACTION_CANCEL_REMINDER && !eHolder.hasEpisodeInfo())
            return;

        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notifyIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.setClass(context, ReminderAlarmReceiver.class);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        notifyIntent.putExtra("net.evvotec.app.dopa.EPISODE_HOLDER",
                gson.toJson(eHolder, EpisodeHolder.class));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android O and later, the same intent is also passed to startForegroundService on
            // every call, cancellations included.
            context.startForegroundService(notifyIntent);
        }

        alarmIntent = PendingIntent.getBroadcast(
                context,
                favId,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // alarm execute on this intent with designated time
        // the request code (favId) keeps each episode's pending intent distinct
        if (action == ACTION_CANCEL_REMINDER) {
            // PendingIntents are matched by request code and by action, category and component,
            // not by extras. A cancel built from a bare program holder therefore still reaches
            // alarms set for its episodes.
            alarmMgr.cancel(alarmIntent);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(eHolder.dtStart);
        // Example: an episode starting at 20:00 gets an alarm at 19:50. dtStart is set here
        // because episodes without episode info returned earlier.
        calendar.add(Calendar.MINUTE, -ALARM_MINUTES_BEFORE_ONAIR);

        // set the alarm to minute before ON-AIR
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // From KitKat on, set() may be deferred and batched, so setExact is used to keep the
            // ten-minute lead. RTC_WAKEUP wakes the device.
            alarmMgr.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    alarmIntent
            );
        } else {
            alarmMgr.set(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    alarmIntent
            );
        }
    }

    // maintain function to add/update the notifies to AlarmManager to alert the reminding program
    public static void updateReminderOfProgram(@NonNull final Context context,
                                               int action,
                                               @Nullable final ImageView imgViewIcon,
                                               final EpisodeHolder pgHolder) {
        // The cancel path is synchronous and needs no network.
        if (action == ACTION_CANCEL_REMINDER) {
            // delete programEpisode-holder from my reminding list
            delReminderProgram(context, pgHolder);

            // traverse and cancel the episode-alarms
            for (int i = 0; i < MAX_REMINDER_EPISODE_PER_PROGRAM; i++)
                updateNotifyReminderForEpisode(
                        context,
                        ACTION_CANCEL_REMINDER,
                        (pgHolder.idPg * 10 + i),
                        pgHolder
                );
            // The codes cancelled are idPg*10+0 to idPg*10+6, the same ones the add path uses:
            // idPg 42 gives 420 to 426. Because the index stays below 10, different program and
            // index pairs never share a code.
            checkShowReminderNotifyToast(context, R.string.title_reminder_removed);
            if (imgViewIcon != null)
                imgViewIcon.setImageResource(R.drawable.icon_alarm_clock);

            return;
        }

        AQuery aq = new AQuery(context);
        String urlChannelEpg = Globals.getChannelEpgInfoXmlUrl(pgHolder.chRefId);
        // The EPG response is cached for 900000 ms, which is 15 minutes.
        aq.ajax(urlChannelEpg, XmlDom.class, 900000L,
                new AjaxCallback<XmlDom>() {
                    @Override
                    public void callback(String url, XmlDom xmlChannelEpg, AjaxStatus status) {
                        // Without EPG data only the bare program holder is stored and no alarm is
                        // set; the toast and icon still report the reminder as added.
                        if (xmlChannelEpg == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
                            addReminderProgram(context, pgHolder); // just the program
                            checkShowReminderNotifyToast(context, R.string.title_reminder_added);
                            if (imgViewIcon != null)
                                imgViewIcon.setImageResource(R.drawable.icon_alarm_clock_on);
                            return;
                        }

                        // parse XML with UpcomingListAdapter (so we don't need to write XML list processing)
                        UpcomingListAdapter listAdapter =
                                new UpcomingListAdapter(null, xmlChannelEpg.tags("episode"), pgHolder);

                        // The adapter serves here only as a list of XmlDom episode items built
                        // from the episode tags and pgHolder.
                        int episodeCount;
                        // With no episodes the program is stored without any alarm.
                        if (listAdapter.isEmpty()) {
                            // add the program-holder to my reminding list
                            addReminderProgram(context, pgHolder);

                            checkShowReminderNotifyToast(context, R.string.title_reminder_added);
                            if (imgViewIcon != null)
                                imgViewIcon.setImageResource(R.drawable.icon_alarm_clock_on);
                            return;
                        } else {
                            // Caps the count: 12 items give 7, and 3 items give 3.
                            episodeCount = (listAdapter.getCount() < MAX_REMINDER_EPISODE_PER_PROGRAM) ?
                                    listAdapter.getCount() : MAX_REMINDER_EPISODE_PER_PROGRAM;

                            // set reminder-alarm for each episode-program
                            int favId;
                            for (int i = 0; i < episodeCount; i++) {
                                XmlDom xmlEpisode = (XmlDom) listAdapter.getItem(i);
                                // A null item ends the loop, so later slots get no alarm.
                                if (xmlEpisode == null)
                                    break;

                                String uuidEp, epName, dtStrStart, dtStrStop;
                                uuidEp = xmlEpisode.text("episodeid");
                                // A missing episodeid becomes "0".
                                uuidEp = (uuidEp == null) ? "0" : uuidEp;
                                epName = xmlEpisode.text("name");
                                dtStrStart = xmlEpisode.text("dtmstart");
                                dtStrStop = xmlEpisode.text("dtmstop");
                                EpisodeHolder eHolder =
                                        new EpisodeHolder(pgHolder.chRefId,
                                                pgHolder.idCh,
                                                pgHolder.idPg,
                                                uuidEp,
                                                epName,
                                                "");
                                eHolder.setCatchUpPeriod(dtStrStart, dtStrStop);
                                eHolder.pgName = xmlEpisode.text("programname");
                                eHolder.epName = epName;
                                eHolder.chName = pgHolder.chName;
                                eHolder.pathThumbnail = pgHolder.pathThumbnail;

                                // add the program-holder to my reminding list
                                addReminderProgram(context, eHolder);

                                // unique favorite-id over episodes of program(favId)
                                // set the alarm over the program-episodes(what event occurs)
                                favId = pgHolder.idPg * 10 + i;
                                // favID is set before scheduling, so it is included in the Gson
                                // extra the receiver gets.
                                eHolder.favID = favId;
                                // No alarm is set if the holder lacks episode info.
                                updateNotifyReminderForEpisode(context, ACTION_ADD_REMINDER, favId, eHolder);
                            }

                            // check if the program added the episode-reminder
                            // show the message after the callback with the reminder-added
                            if (isReminderProgramExist(pgHolder.idPg)) {
                                // Because membership is by idPg, this is true once any episode is
                                // stored, including one stored by an earlier add.
                                checkShowReminderNotifyToast(context, R.string.title_reminder_added);
                                if (imgViewIcon != null)
                                    imgViewIcon.setImageResource(R.drawable.icon_alarm_clock_on);
                            }
                        }
                    }
                });
    }

    /**
     * The initial icon reflects membership by idPg. The action is chosen at click time, so taps
     * toggle. A second tap before the EPG callback stores anything issues another add.
     */
    public static void setReminderClickListener(final @NonNull Context context,
                                                final @NonNull ImageView imgViewAlarm,
                                                final EpisodeHolder pgHolder) {
        if (isReminderProgramExist(pgHolder.idPg))
            imgViewAlarm.setImageResource(R.drawable.icon_alarm_clock_on);
        else
            imgViewAlarm.setImageResource(R.drawable.icon_alarm_clock);

        // toggle the reminder of the program on click
        imgViewAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int action = isReminderProgramExist(pgHolder.idPg) ?
                        ACTION_CANCEL_REMINDER : ACTION_ADD_REMINDER;
                updateReminderOfProgram(context, action, imgViewAlarm, pgHolder);
            }
        });
    }

    /**
     * Acts only while the in-memory list is empty; if the stored list is also empty, nothing else
     * happens. Each stored entry goes through the add path again, refetching EPG data and
     * resetting alarms. Each channel's EPG URL is then fetched into the AQuery cache with a
     * 1800000 ms, or 30-minute, expiry.
     */
    public static void checkRefreshNotifyOfReminderPrograms(Context context) {
        // only refresh when the list has not been loaded yet
        if (!mListReminderPrograms.isEmpty())
            return;

        // load my-reminding-list from SharePreference to reserve a chance for alert
        loadReminderPrograms(context);

        // traverse the reminding programs putting them to the Reminder Queue
        for (EpisodeHolder pgHolder : mListReminderPrograms)
            updateReminderOfProgram(context, ACTION_ADD_REMINDER, null, pgHolder);

        // setup the Global cache to get prepared for quickly check catch-up state.
        for (EpisodeHolder pgHolder : mListReminderPrograms)
            new AQuery(context).cache(
                    Globals.getChannelEpgInfoXmlUrl(pgHolder.chRefId),
                    1800000L
            );
    }
}
