/*
 * Schedules a repeating chain of exact wake-up broadcasts to SendLogReceiver, aligned to fixed
 * five-minute boundaries, and looks up a site ID from the box web server for that receiver.
 * setNextAlarm computes the next boundary and hands it to setAlarm, which replaces any earlier
 * pending alarm with a new one. getSiteID works asynchronously and always answers through
 * SendLogManagerCallback, giving an empty string when no serial number could be read. Callers
 * share one instance through the instant getter.
 */
package net.evvotec.app.dopa.sendwatchinglog

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

import net.evvotec.app.dopa.webapis.base.BoxWebAppServer
import net.evvotec.app.dopa.webapis.response.BoxinfoResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendLogManager {
    companion object {
        private val TAG = "SendLogManager"
        private var instance: SendLogManager? = null
        /**
         * Interval between alarms in minutes; converted to milliseconds in setNextAlarm.
         */
        const val PERIOD_SEND_LOG = 5 // 5 minutes

        /**
         * Creates the instance on first access and returns the same object on every later access.
         */
        val instant: SendLogManager
            get() {
                if (instance == null) {
                    instance = SendLogManager()
                }
                return instance!!
            }
    }

    interface SendLogManagerCallback {
        fun onReceiveSiteID(site_id: String)
    }

    fun setNextAlarm(context: Context) {
        val cal = Calendar.getInstance()

        // ensure next interval in period
        val minute = PERIOD_SEND_LOG.toLong() * 60 * 1000
        val next = cal.timeInMillis + minute;
        // Rounds down to a multiple of the period, so the alarm lands on the next boundary counted
        // from the epoch, between 0 and 5 minutes ahead, e.g. now = 1000100000 gives next =
        // 1000400000, remainder 200000, trigger 1000200000.
        val nextInterval = next - next % minute
        setAlarm(context, nextInterval)
    }

    @SuppressLint("SimpleDateFormat")
    private fun setAlarm(context: Context, triggerAtTime: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (am != null) {
            val i = Intent("android.media.action.NOTIFY")
            i.setClass(context, SendLogReceiver::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i)
            }
            // Request code 0 with the same action and component matches any earlier PendingIntent,
            // so FLAG_UPDATE_CURRENT reuses it and at most one alarm stays pending.
            val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            am.cancel(pendingIntent) // cancel first
            // From API 19 plain set() may be deferred and batched, so setExact keeps the boundary
            // timing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                am.setExact(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtTime,
                        pendingIntent
                )
            } else {
                am.set(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtTime,
                        pendingIntent
                )
            }

            val cal = Calendar.getInstance()
            cal.timeInMillis = triggerAtTime
            // Formats in the device's default time zone, for the log only.
            val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
            Log.d(TAG, "setNextAlarm = " + dateFormat.format(cal.time))
        }
    }

    /**
     * Asynchronous; passes SerialNo on success, or "" on network failure, non-2xx status, empty
     * body or null SerialNo.
     */
    fun getSiteID(callback: SendLogManagerCallback) {

        val params = HashMap<String, String>()
        params["action"] = "boxinfo"
        params["key"] = "BoxAuthenInfo"

        BoxWebAppServer.createService().boxInfo(params).enqueue(object : Callback<BoxinfoResponse> {
            override fun onFailure(call: Call<BoxinfoResponse>?, t: Throwable?) {
                callback.onReceiveSiteID("")
            }

            override fun onResponse(
                call: Call<BoxinfoResponse>?,
                response: Response<BoxinfoResponse>?
            ) {
                if (response != null && response.isSuccessful && response.body() != null && response.body()!!.SerialNo != null) {
                    val siteID = response.body()!!.SerialNo!!
                    callback.onReceiveSiteID(siteID)
                } else {
                    callback.onReceiveSiteID("")
                }
            }
        })
    }
}
