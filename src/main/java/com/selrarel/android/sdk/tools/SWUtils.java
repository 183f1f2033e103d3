package com.selrarel.android.sdk.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.selrarel.android.sdk.core.SWRequestFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Selrarel SDK Utilities
 *
 * Provides basic tools used commonly in Selrarel SDK
 */
public class SWUtils {

    /** HTTP Prefix **/
    private static final String prefixHttp = "http://";

    /**
     * Check if a given string is null or empty
     * @param content String content to check
     * @return Boolean indicating if given string is empty or not
     */
    public static boolean isStringEmpty(final String content) {
        return (content == null) || content.length() == 0;
    }

    /**
     * Formats given URL to check if a protocol prefix is present
     * @param content URL to check
     * @return Formatted URL (with protocol prefix)
     */
    public static String formatURL(final String content) {
        // Null and empty input are returned unchanged.
        if(isStringEmpty(content)) return content;

        String result = content;
        String streamPrefix = result.substring(0, 4);

        // Check if URL prefix is different than HTTP protocol
        if (!streamPrefix.equalsIgnoreCase("http")) {
            // Adds HTTP protocol
            result = prefixHttp + result;
        }

        return result;
    }

    /**
     * Check if external file exists
     * @param fileUrl Full URL to check
     * @return Boolean indicating if file exists (with 200 or 302 response code) or not
     */
    public static boolean checkExternalFileExists(final String fileUrl) {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(fileUrl);
            // openConnection sends nothing yet. The request happens in getResponseCode below, and
            // its failures also return false.
            urlc = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            return false;
        }

        try {
            int httpGetResponse = urlc.getResponseCode();
            // Only 200 and 302 count as existing, so 301, 404 and every other code return false.
            return (httpGetResponse == HttpURLConnection.HTTP_OK)
                || (httpGetResponse == HttpURLConnection.HTTP_MOVED_TEMP);

        } catch (IOException ex) {
            return false;
        } finally {
            urlc.disconnect();
        }
    }

    /**
     * Gets decoded string in Base64
     * @param content Content to decode
     * @return String Decoded Base64 string
     */
    public static String base64Decode(final String content) {
        byte[] base64 = Base64.decode(content, Base64.NO_PADDING | Base64.NO_WRAP);
        // new String uses the platform default charset, which is UTF-8 on Android.
        return new String(base64);
    }

    /**
     * Gets encoded string in Base64
     * @param content Content to encode
     * @return String Encoded Base64 string
     */
    public static String base64Encode(final String content) throws UnsupportedEncodingException {
        final byte[] data = content.getBytes("UTF-8");
        // Output has no trailing '=' and no line breaks, so "hi" encodes to "aGk" rather than
        // "aGk=".
        final byte[] base64 = Base64.encode(data, Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(base64);
    }

    /**
     * <p>Overrides the locale of Android device with Selrarel SDK locale code</p>
     *
     * @param c Activity context
     * @return Context Context with updated locale
     */
    public static Context updateBaseContextLocale(final Context c) {
        String resLang = SWRequestFactory.sLanguage;

        Locale locale = new Locale(resLang);
        Log.d("Odette", "updateBaseContextLocale " + locale);
        // setDefault changes the locale for the whole process, not only for the returned context.
        Locale.setDefault(locale); //Update default locale

        // Check SDK version for API support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a new configured context is returned. Below that, the existing context's
            // resources are changed in place.
            return updateResourcesLocale(c, locale);
        }

        return updateResourcesLocaleLegacy(c, locale);
    }

    /**
     *
     * Updates resources locale on runtime
     * @param context Activity context
     * @param locale Locale to set over device locale
     * @return Context Context with updated locale
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Context updateResourcesLocale(final Context context, final Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // createConfigurationContext returns a new context, and the locale applies only where the
        // caller uses that returned value.
        return context.createConfigurationContext(configuration);
    }

    /**
     *
     * Updates resources locale on runtime using deprecated methods, for older API levels
     * @param context Activity context
     * @param locale Locale to set over device locale
     * @return Context Context with updated locale
     */
    @SuppressWarnings("deprecation")
    public static Context updateResourcesLocaleLegacy(final Context context, final Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // updateConfiguration changes the context's own Resources, so the same context comes back
        // with the locale already applied.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

}
