package com.selrarel.android.sdk.core;

import android.content.Context;

import com.selrarel.android.sdk.modules.R;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * SDK configuration read from res/raw/sw_config.json: the web service endpoints (relative path
 * templates filled with String.format) and the download, cover and quality settings.
 */
public class SWConfigManager {

    private static SWConfigManager _instance = null;

    private JSONObject mEndpoints;
    private String mDownloadPath;
    private String mOfflineId;
    private String mCoverSize;
    private String mQuality;
    private String mPlayQuality;

    public static SWConfigManager getInstance() {
        if (_instance == null)
            _instance = new SWConfigManager();

        return _instance;
    }

    private SWConfigManager() {
    }

    /**
     * Reads the configuration file shipped with the SDK. On any error the previous values are
     * kept, so endpoints stay null until a read succeeds.
     */
    public void readConfigFile(final Context context) {
        try {
            InputStream is = context.getResources().openRawResource(R.raw.sw_config);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            is.close();

            JSONObject config = new JSONObject(os.toString("UTF-8"));
            mEndpoints = config.getJSONObject("endpoints");
            mDownloadPath = config.optString("downloadPath", null);
            mOfflineId = config.optString("offlineId", null);
            mCoverSize = config.optString("coverSize", null);
            mQuality = config.optString("quality", null);
            mPlayQuality = config.optString("playQuality", null);
        } catch (Exception e) {
            SWLog.e("readConfigFile error : " + e.toString());
        }
    }

    /**
     * @param key endpoint name, e.g. "getAlbumCover"
     * @return the relative path template of the endpoint, or null when it is not configured
     */
    public String getEndpoint(final String key) {
        if (mEndpoints == null) {
            return null;
        }
        return mEndpoints.optString(key, null);
    }

    public String getDownloadPath() {
        return mDownloadPath;
    }

    public String getOfflineId() {
        return mOfflineId;
    }

    public String getCoverSize() {
        return mCoverSize;
    }

    public String getQuality() {
        return mQuality;
    }

    public String getPlayQuality() {
        return mPlayQuality;
    }
}
