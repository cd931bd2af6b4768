/*
 * Runs on each alarm broadcast: while playback is buffering or ready, it builds a "play" event
 * from the device, the channel, the program and the content type, then posts it to the front-end
 * input API once a site ID has been obtained. Live sessions first fetch the channel info XML to
 * refresh the current program name; VOD and catch-up sessions send right away. Whatever the
 * playback state, it always reschedules the next alarm through SendLogManager when a context is
 * present, so the chain keeps going.
 */
package net.evvotec.app.dopa.sendwatchinglog

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.androidquery.util.XmlDom
import com.google.android.exoplayer2.Player

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.evvotec.app.dopa.Globals
import net.evvotec.app.dopa.R
import net.evvotec.app.dopa.webapis.base.WebAppServer
import net.evvotec.app.dopa.webapis.request.FrontEndInputRequest
import net.evvotec.app.dopa.webapis.response.FrontEndInputResponse
import net.evvotec.util.Utils

import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendLogReceiver : BroadcastReceiver() {
    companion object {
        internal val TAG = SendLogReceiver::class.java.simpleName
    }

    @SuppressLint("SimpleDateFormat")
    override fun onReceive(context: Context?, intent: Intent?) {
        // 2 = buffering, 3 = ready
        if (Globals.playbackState == Player.STATE_BUFFERING || Globals.playbackState == Player.STATE_READY) {
            val ratingPlayerHolder = Globals.ratingPlayerHolder
            if (ratingPlayerHolder != null) {
                Log.d(TAG, "need send log to sever!")
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                dateFormat.timeZone = Utils.XML_TIME_ZONE
                // Captured when the broadcast arrives, not when the request is later sent;
                // Locale.US keeps the digits ASCII.
                val eventTime = dateFormat.format(Date())

                val manufacturer = Build.MANUFACTURER
                var model = Build.MODEL
                // Prefixes the manufacturer unless the model already starts with it, e.g. "Maker"
                // and "T1" become "Maker T1", while "Maker T1" stays unchanged.
                if (!model.startsWith(manufacturer)) {
                    model = manufacturer + " " + model
                }

                var contentType = "live"
                var nameChannel = " "
                var nameProgram = ""

                // Names come from the channel table only for API-protocol sessions whose channel
                // is known; otherwise the channel stays a single space.
                val channelHolder = Globals.getChannelHolder(ratingPlayerHolder.idCh)
                if (channelHolder != null && ratingPlayerHolder.vdoUseApiProtocol) {
                    nameChannel = channelHolder.chName
                    nameProgram = ratingPlayerHolder.pgName
                }

                // Non-API sessions are VOD and use the video title; API sessions flagged as
                // catch-up become "catchup"; all others stay "live".
                if (!ratingPlayerHolder.vdoUseApiProtocol) {
                    contentType = "vod"
                    nameChannel = " "
                    nameProgram = ratingPlayerHolder.vdoTitle
                } else if (ratingPlayerHolder.isEpisodeCatchUp) {
                    contentType = "catchup"
                }

                // === local functions === //

                fun sendLog() {
                    // Local function that reads contentType, nameChannel and nameProgram when it
                    // runs, so a program name set by getCurrentEpisode is included.
                    SendLogManager.instant.getSiteID(object : SendLogManager.SendLogManagerCallback {
                        override fun onReceiveSiteID(site_id: String) {
                            // An empty ID means the lookup failed; the event is dropped with no
                            // retry.
                            if (site_id.isNotEmpty()) {
                                val cug = Globals.ratingGUID
                                val version = "Android ${Build.VERSION.RELEASE}"
                                val ctype = contentType.toLowerCase()
                                // Both app fields become null when context is null.
                                val appName = context?.resources?.getString(R.string.app_name)?.toLowerCase()
                                val appVersion = context?.resources?.getString(R.string.app_version)
                                // Arguments are positional and must follow the constructor's
                                // order; event type "play" and "1" are fixed values.
                                val dataRequest = FrontEndInputRequest(
                                        eventTime,
                                        "play",
                                        site_id,
                                        "1",
                                        cug,
                                        version,
                                        model,
                                        nameChannel,
                                        nameProgram,
                                        ctype,
                                        appName,
                                        appVersion
                                )

                                Log.d(TAG, "dataRequest = $dataRequest")
                                Log.d(TAG, "dataRequest = ${dataRequest.content_type}, ${dataRequest.channel_name}, ${dataRequest.program_name}")

                                // The server's reply is only logged; a failure is not retried.
                                WebAppServer.createService().frontEndInput(dataRequest).enqueue(
                                    object : Callback<FrontEndInputResponse> {
                                        override fun onResponse(
                                            call: Call<FrontEndInputResponse>?,
                                            response: Response<FrontEndInputResponse>?
                                        ) {
                                            if (response != null && response.isSuccessful && response.body() != null) {
                                                val result = response.body()
                                                Log.d(TAG, "save = ${result?.save}")
                                            }
                                        }

                                        override fun onFailure(
                                            call: Call<FrontEndInputResponse>?,
                                            t: Throwable?
                                        ) {
                                            Log.d(TAG, "onFailure")
                                        }
                                    }
                                )
                            }
                        }
                    })
                }

                fun getCurrentEpisode() {
                    val urlStr = "${Globals.getChannelInfoXmlUrl()}${Globals.getQueryStamp()}"
                    // A new client is built for each lookup.
                    OkHttpClient().newCall(Request.Builder().url(urlStr).build()).enqueue( object : okhttp3.Callback{
                        override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                            Log.e(TAG, "call getCurrentEpisode $e ")
                            // On network failure the log still goes out with the program name
                            // already set.
                            sendLog()
                        }

                        override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                            try {
                                val `is` = response?.body()?.byteStream()
                                val xmlDom = XmlDom(`is`)
                                val channels = xmlDom.tags("channel")
                                var selected: XmlDom? = null
                                for (m in channels) {
                                    // Takes the first channel whose name matches exactly; live
                                    // sessions without a known channel compare against " ".
                                    if (m.text("name") == nameChannel) {
                                        selected = m
                                        break
                                    }
                                }

                                // With no matching channel or episode, this clears nameProgram to
                                // "" even if pgName had set it.
                                nameProgram = selected?.child("current_episode")?.text("name") ?: ""
                                Log.d(TAG, "call getCurrentEpisode $nameChannel programName=$nameProgram")
                            } catch (e: Exception) {
                                // A parse error before the assignment leaves nameProgram
                                // unchanged.
                                Log.e(TAG, "call getCurrentEpisode $e ")
                            } finally {
                                response?.body()?.close()
                                // The finally block closes the body and sends exactly once per
                                // response, whether or not parsing succeeded.
                                sendLog()
                            }
                        }
                    })
                }

                if (contentType == "live") {
                    getCurrentEpisode()
                } else {
                    sendLog()
                }
            }
        }

        if (context != null) {
            // This runs before the asynchronous requests finish, so scheduling does not wait on
            // network results.
            SendLogManager.instant.setNextAlarm(context)
        }
    }

}
