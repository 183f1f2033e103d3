/*
 * Finds where a cover URL leads by sending one authorized request that does not follow redirects.
 * It returns the given URL on 200, the Location header on 301, 302 or 303, and null on any other
 * status or on an I/O failure.
 */
@file:JvmName("RedirectionUrlGetterTaskKt")

package com.selrarel.android.sdk.tools.tasks

import android.util.Log

import com.selrarel.android.sdk.core.SWOfflineManager

import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Return final redirection url
 */
fun getRedirectionUrl(url: String): String? {

    val offlineManager = SWOfflineManager.getDefault()
    var finalUrl: String? = url

    // The token is joined with "&", which assumes url already has a query part; on 200 the URL
    // without the token is returned.
    val requestUrl = url + "&authorization=" + offlineManager.getCurrentUser().access_token
    var urlConnection: HttpURLConnection? = null

    try {
        urlConnection = URL(requestUrl).openConnection() as HttpURLConnection
        urlConnection.doInput = true
        // Redirects are not followed, so that the answer's Location gives the final URL.
        urlConnection.instanceFollowRedirects = false
        urlConnection.connect()
        Log.d("Orla", "Retrieving cover direct URL after redirection")

        val responseCode = urlConnection.responseCode

        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // no redirection, the original URL is the final one
            }
            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER -> {
                // getHeaderField gives null when the header is absent, so such a redirect yields
                // null.
                finalUrl = urlConnection.getHeaderField("Location")
            }
            else -> {
                return null
            }
        }

        return finalUrl
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        // Runs on every way out of the try, including the early returns.
        urlConnection?.disconnect()
    }

    // Reached only after one of the caught exceptions.
    return null
}
