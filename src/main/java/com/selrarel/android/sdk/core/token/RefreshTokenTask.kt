/*
 * Keeps an access token fresh through Google's GCM network manager. scheduleOneOff turns an expiry
 * time, given in epoch seconds, into a one-off execution window and stores the service URL and
 * refresh token in the task extras. When the task runs, onRunTask reads those extras back and
 * calls refreshToken. A successful GET stores the new token pair in SDKLogin.token and the offline
 * user, then schedules the next refresh. A failure goes to newLoginRequired, which either
 * schedules another attempt before the external expiry or tells SDKLogin.tokenEvent that a login
 * is needed.
 */
package com.selrarel.android.sdk.core.token

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpGet
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import com.google.android.gms.gcm.TaskParams
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.data.Token
import org.json.JSONException
import org.json.JSONObject
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs

class RefreshTokenTask : GcmTaskService() {

    override fun onRunTask(taskParams: TaskParams): Int {
        val bundle = taskParams.extras
        // Run the refresh on the main thread with the data stored when the task was scheduled
        Handler(this.mainLooper).post {
            // These keys must match the ones scheduleOneOff writes; if either extra is missing,
            // the refresh is skipped without any log.
            val serviceUrl = bundle?.getString("serviceUrl")
            val token = bundle?.getString("refresh_token")
            if (serviceUrl != null && token != null) {
                refreshToken(serviceUrl, token)
            }
        }
        // Returned at once, before the posted refresh has run.
        return GcmNetworkManager.RESULT_SUCCESS
    }

    companion object {
        /**
         * Used with setUpdateCurrent(true), this fixed tag makes each new schedule replace a
         * pending task instead of queuing a second one.
         */
        val GCM_REPEAT_TAG = "7DIGITAL_TOKEN_TASK"

        /**
         * Any exception is printed and swallowed, including a NumberFormatException from a
         * non-numeric expirationDate, so in that case nothing is scheduled.
         */
        fun scheduleOneOff(context: Context, serviceUrl: String, token: Token, expirationDate: String) {
            Log.d("Fanny", "scheduleOneOff")
            try {
                val bundle = Bundle()
                bundle.putString("serviceUrl", serviceUrl)
                bundle.putString("refresh_token", token.refresh_token)

                //CALCULATE the period from expiration time
                val period = calculatePeriod(expirationDate)
                val periodInSeconds = period

                // For an expiry 600 seconds away, the window is 540 to 570, so the refresh runs
                // between one minute and thirty seconds before expiry.
                var windowStartDelaySeconds = periodInSeconds - 60
                var windowEndSeconds = windowStartDelaySeconds + 30
                // When 60 seconds or less remain, the window runs from half the remaining time to
                // the expiry itself. For example, 40 seconds gives a window of 20 to 40. An expiry
                // already past by 40 seconds gives the same window.
                if (windowStartDelaySeconds <= 0) {
                    windowStartDelaySeconds = abs(periodInSeconds / 2)
                    windowEndSeconds = abs(periodInSeconds)
                }

                Log.d("Fred", "RefreshTokenTask period : $periodInSeconds and windowStartDelaySeconds : $windowStartDelaySeconds and $windowEndSeconds")

                val oneoffTask = OneoffTask.Builder()
                        //specify target service - must extend GcmTaskService
                        .setService(RefreshTokenTask::class.java)
                        //set required params - under what conditions should this task be executed
                        .setTag(GCM_REPEAT_TAG)
                        .setExecutionWindow(windowStartDelaySeconds, windowEndSeconds)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setExtras(bundle)
                        .setUpdateCurrent(true)
                        .build()

                GcmNetworkManager.getInstance(context).schedule(oneoffTask)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //return nb seconds
        fun calculatePeriod(expirationDate: String): Long {
            // Both values are epoch seconds. With now at 1000 and expirationDate "1600" the result
            // is 600; an expiry in the past gives a negative value.
            val now = System.currentTimeMillis() / 1000
            return expirationDate.toLong() - now
        }

        fun refreshToken(serviceUrl: String, refresh_token: String) {

            Log.d("Fanny", "now : refreshToken " + SWRequestFactory.getProjectId())

            // Without a listener, nothing happens: no request is sent and no further refresh is
            // scheduled.
            if (SDKLogin.tokenEvent !== null) {
                // basePath is set on the shared FuelManager instance, so other relative Fuel
                // requests also resolve against this URL.
                FuelManager.instance.basePath = serviceUrl
                val headers = HashMap<String, String>()
                headers["Authorization"] = "bearer $refresh_token"
                Log.d("Fanny", "now : refreshToken - /projects/" + SWRequestFactory.getProjectId() + "/token")


                ("/projects/" + SWRequestFactory.getProjectId() + "/token")
                        .httpGet()
                        .header(headers)
                        .responseString { request, response, result ->
                            val (data, error) = result
                            // Any failure, whether an error status or a network error, is treated
                            // as an invalid refresh token.
                            if (error == null) {
                                //refreshToken is still valid we can patch to get a new one
                                try {
                                    updateTokenFromJSONAndReScheduleRefreshTask(data, serviceUrl)

                                } catch (e: JSONException) {
                                    // A body without both token fields, or one that is not JSON,
                                    // is handled like a rejected request.
                                    newLoginRequired(serviceUrl)
                                }

                            } else {
                                newLoginRequired(serviceUrl)
                            }
                        }
            }
        }

        //---- WHEN refreshToken is not valid we have to newLoginRequired
        fun newLoginRequired(serviceUrl: String) {
            // The end date is read from the current access token and parsed below as an ISO local
            // date-time, with no time zone.
            val endDateStr = SDKLogin.getTokenExternalExpirationDate(SDKLogin.token.access_token)
            var endDateIsAfterCurrent = false

            val str: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val endDate = LocalDateTime.parse(endDateStr, DateTimeFormatter.ISO_DATE_TIME)
                val current = LocalDateTime.now()
                endDateIsAfterCurrent = endDate.isAfter(current)
                // The text is reformatted here so that Timestamp.valueOf can read it further down.
                var dateTimeFormatter = DateTimeFormatter.ofPattern("y-M-d H:m:s")
                var formattedDate = endDate.format(dateTimeFormatter)
                str = formattedDate
                Log.d("Fred", "endDate : $endDate -> current : $current")
            } else {
                //Old method for Android API < 26

                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                val endDate = sdf.parse(endDateStr)

                val currentDate = Date()

                val result = endDate!!.compareTo(currentDate)

                // compareTo returns 1 only when endDate is later than now, so an end date equal to
                // now counts as expired.
                endDateIsAfterCurrent = result >= 1
                str = SimpleDateFormat("y-M-d H:m:s", Locale.getDefault()).format(endDate!!)

            }
            // While the token is still valid externally, a new attempt is scheduled from that end
            // time. An end 45 seconds away gives a window of 22 to 45 seconds.
            if (endDateIsAfterCurrent) {
                Log.d("Fred", "endDate is After current")
                Log.d("Fred", str)
                // Timestamp.valueOf reads the text in the default time zone; the division then
                // turns milliseconds into the epoch seconds that scheduleOneOff expects.
                val timestamp = Timestamp.valueOf(str)
                Log.d("Fred", "scheduleOneOff : " + (timestamp.time / 1000).toString())
                RefreshTokenTask.scheduleOneOff(SDKLogin.context!!, serviceUrl, SDKLogin.token, (timestamp.time / 1000).toString())

            } else {
                // tokenEvent was checked as non-null before the request, and this is the only
                // place a new login is asked for.
                SDKLogin.tokenEvent!!.newLoginRequired()
            }

        }

        @Throws(JSONException::class)
        internal fun updateTokenFromJSONAndReScheduleRefreshTask(data: String?, serviceUrl: String) {

            //We set the new token
            SDKLogin.token.access_token = JSONObject(data).get("access_token").toString()
            // The body is parsed again here. If refresh_token is missing, access_token has already
            // been replaced by the time the JSONException reaches the caller.
            SDKLogin.token.refresh_token = JSONObject(data).get("refresh_token").toString()
            //We update the user
            val offlineManager = SWOfflineManager.getDefault()
            offlineManager.currentUser.access_token = SDKLogin.token.access_token
            offlineManager.currentUser.refresh_token = SDKLogin.token.refresh_token
            // updateUser receives the current user with both new tokens, so the offline copy
            // matches SDKLogin.token.
            offlineManager.updateUser(offlineManager.currentUser)

            // The next schedule uses the new token's expiry, so refreshes keep chaining for as
            // long as each one succeeds.
            val expires = SDKLogin.getTokenExpirationDate(SDKLogin.token.access_token)
            Log.d("Fanny", "now : scheduleOneOff again")
            RefreshTokenTask.scheduleOneOff(SDKLogin.context!!, serviceUrl, SDKLogin.token, expires)
            if (SDKLogin.tokenEvent != null) {
                // The listener is told only after the next refresh has been scheduled, and it
                // receives the updated current user.
                SDKLogin.tokenEvent!!.tokenHasBeenRefreshed(SWOfflineManager.getDefault().currentUser)
            }

        }
    }

}
