package com.selrarel.android.sdk.data.media;

import android.graphics.Bitmap;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWGenre;
import com.selrarel.android.sdk.data.SWLabel;
import com.selrarel.android.sdk.tools.SWUtils;
import com.selrarel.android.sdk.tools.tasks.RedirectionUrlGetterTask;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SWTrack} is the main music class.
 *
 */

public class SWTrack implements Serializable, SWMedia {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -4996357066521223138L;

    /* Different Cover sizes */
    public String cover_small;
    public String cover_medium;
    public String cover_large;
    public String cover_extra_large;
    /* */

    public long track_id;
    public String isrc;
    public String title;
    public String subtitle;
    public int volume;
    public int pos;
    public String p_line;
    public String release_date;
    public String cover_url_before_redirection;

    public SWAlbum album;

    /* This field is only filled if there is a field named "label" in the JSON response */
    public SWLabel label;

    public boolean right_download;
    public boolean right_stream;
    public boolean right_offline;

    public CopyOnWriteArrayList<SWArtist> artists;
    public int duration;

    public CopyOnWriteArrayList<SWAlbum> albums;

    /**
     * This field is only filled if there is a field named "genre" in the JSON response
     * */
    public SWGenre genre;


    public String json;

    public String localFileName = "";
    public String localFilePath = "";
    public long offline_id;

    public Long tracklist_id = null;
    public String tracklist_title = "";

    public Bitmap trackCoverForNotificationDisplay = null;



    /**
     * Order matters: the cover URL is built from the album that create() sets, and the redirection
     * task is started on this instance only after that URL exists.
     */
    public SWTrack(final String pJSON) {

        create(pJSON);
        // If create() stopped before setting album, for example on unparsable JSON, the URL is
        // built with album id 0.
        generateCoverUrlBeforeRedirection();
        new RedirectionUrlGetterTask(this).execute();
    }

    /**
     * Constructor to set up a track from local files.
     */
    public SWTrack(String pLocalFileName, String pLocalFilePath, SWTrack pTrack) {

        // Parses the source track's JSON again, so every parsed field is rebuilt rather than
        // shared. No redirection task is started here.
        create(pTrack.json);

        // The album reference is shared with pTrack, and the covers copied next replace the null
        // sizes a fresh parse would leave.
        this.album = pTrack.album;
        this.cover_small = pTrack.cover_small;
        this.cover_medium = pTrack.cover_medium;
        this.cover_large = pTrack.cover_large;
        this.cover_extra_large = pTrack.cover_extra_large;

        this.localFileName = pLocalFileName;
        this.localFilePath = pLocalFilePath;
    }

    /**
     * Constructor to set up a track from stream metadata.
     */
    public SWTrack(
            final String pStreamTitle,
            String pStreamAlbum,
            String pStreamCover) {

        // Nothing is parsed here: json stays null, track_id is 0, and artists, albums and rights
        // keep their defaults. Only cover_medium is set.
        title = pStreamTitle;
        album = new SWAlbum(0L, pStreamAlbum);
        cover_medium = pStreamCover;
    }

    /**
     * This method sets the ID of the tracklist the track belongs to.
     * Its value is null by default.
     */
    public void setTracklist_id(long pListId) {
        this.tracklist_id = pListId;
    }

    /**
     * This method sets the title of the tracklist in which the track has been loaded.
     */
    public void setTracklist_title(String tracklist_title) {
        this.tracklist_title = tracklist_title;
    }

    @Override
    public WritableMap getLightObjectForEvent() {
        WritableMap result = new WritableNativeMap();
        result.putDouble("track_id", track_id);
        // When the track was loaded from a tracklist, the event carries that list's id; otherwise
        // it carries the album id, when the track has one.
        if (tracklist_id != null) {
            result.putDouble("tracklist_id", tracklist_id);
        } else if (album != null && album.album_id != null) {
            result.putDouble("album_id", album.album_id);
        }

        return result;
    }

    /**
     * This method generates the URL for the track's cover before it is redirected (it is used in {@link RedirectionUrlGetterTask}).
     */
    private void generateCoverUrlBeforeRedirection() {

        // With no album or no album id, the id 0 is formatted into the endpoint path.
        final String cPath = String.format(SWConfigManager.getInstance().getEndpoint("getAlbumCover"),
                album != null && album.album_id != null ? album.album_id : 0L);

        cover_url_before_redirection = "https://" + SWRequestFactory.getWsBaseURL() + cPath + "?width=400";
    }

    /**
     * This method sets the URL for the track's cover. The address will directly refer to the corresponding picture.
     */
    public void setCoverFinalUrl(String pCover) {

        // Every size gets the same URL, on the album too when there is one, so getCover() returns
        // the redirected URL whatever size is read.
        if (album != null) {
            album.cover_extra_large = pCover;
            album.cover_large = pCover;
            album.cover_medium = pCover;
            album.cover_small = pCover;
        }
        cover_small = pCover;
        cover_medium = pCover;
        cover_large = pCover;
        cover_extra_large = pCover;
    }

    /**
     * This method returns the current cover of the track, of type medium.
     * @return the cover of the track, of type medium.
     */
    @Override
    public String getCover() {
        return this.cover_medium;
    }

    /**
     * Creates a track from a JSONObject.
     *
     * @param pJSON the JSONobject as String.
     * @return a {@link SWTrack}.
     */
    private SWTrack create(final String pJSON) {
        JSONObject o = null;

        try {

            // An empty input leaves json unchanged. The JSONObject constructor then throws, and
            // every field keeps its default.
            if (SWUtils.isStringEmpty(pJSON) == false) {
                json = pJSON;
            }

            o = new JSONObject(pJSON);

            track_id = o.optLong("id");
            isrc = o.optString("isrc");
            title = o.optString("title");
            subtitle = o.optString("subtitle");
            volume = o.optInt("volume");
            pos = o.optInt("pos");
            release_date = o.optString("release_date");
            p_line = o.optString("p_line");
            duration = o.optInt("duration");

            SWConfigManager.getInstance().getOfflineId();
            // offline_id always equals track_id.
            offline_id = track_id;

            // Without a rights object, all three rights stay false.
            if (o.optJSONObject("rights") != null) {
                right_download = o.optJSONObject("rights").optBoolean("download");
                right_stream = o.optJSONObject("rights").optBoolean("stream");
                right_offline = o.optJSONObject("rights").optBoolean("offline");
            }

            // Once parsing reaches this point, album is never null; its id is null when id_album
            // is absent.
            if (o.has("id_album")) {
                album = new SWAlbum(o.optLong("id_album"), "");
            } else {
                album = new SWAlbum(null, "");
            }

            if((o.has("label")) && (o.optJSONObject("label") != null)) {
                label = new SWLabel(String.valueOf(o.optJSONObject("label")));

            }

            if((o.has("genre")) && (o.optJSONObject("genre") != null)) {
                genre = new SWGenre(String.valueOf(o.optJSONObject("genre")));
            }

            // artists stays null when the key is missing or the array is empty, never an empty
            // list.
            if (o.has("artists")) {

                if (o.optJSONArray("artists") != null) {

                    final JSONArray lTab = o.optJSONArray("artists");
                    final int cLen = lTab.length();
                    if (cLen > 0) {
                        artists = new CopyOnWriteArrayList<SWArtist>();

                        for (int i = 0; i < cLen; i++) {
                            final SWArtist cArtist = new SWArtist(String.valueOf(lTab.optJSONObject(i)));
                            artists.add(cArtist);
                        }
                    }
                }
            }

            // albums follows the same rule as artists: null unless the array has at least one
            // entry.
            if (o.has("albums")) {

                if (o.optJSONArray("albums") != null) {

                    final JSONArray lTab = o.optJSONArray("albums");
                    final int cLen = lTab.length();
                    if (cLen > 0) {
                        albums = new CopyOnWriteArrayList<SWAlbum>();

                        for (int i = 0; i < cLen; i++) {
                            final SWAlbum cAlbum = new SWAlbum(String.valueOf(lTab.optJSONObject(i)));
                            albums.add(cAlbum);
                        }
                    }
                }
            }

        } catch (JSONException e) {
        }

        // A JSONException leaves the fields parsed before it set and the rest at their defaults.
        return this;
    }

    /**
     * Creates a map of the track with minimum arguments for event sending.
     *
     * @return a {@link WritableMap}.
     */
    @Override
    public WritableMap toWritableMap() {
        WritableMap result = new WritableNativeMap();

        result.putDouble("id", track_id);

        return result;
    }

    @Override
    public String toString() {

        if (album != null) {
            return "[" + this.getClass().getSimpleName() + " description => track_id:" + this.track_id + ", title:" + this.title + ", album_id:" + this.album.album_id + ", local_file_name:" + this.localFileName + ", local_file_path:" + this.localFilePath + ", offline_id:" + this.offline_id + "]";
        } else {
            return "[" + this.getClass().getSimpleName() + " description => track_id:" + this.track_id + ", title:" + this.title + ", local_file_name:" + this.localFileName + ", local_file_path:" + this.localFilePath + ", offline_id:" + this.offline_id + "]";
        }
    }

    @Override
    public boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }

        if (this == pObject) {
            return true;
        }
        if (getClass() != pObject.getClass()) {
            return false;
        }

        SWTrack lTrack = (SWTrack)pObject;

        // Identity is track_id alone, so copies made from local files or different tracklists
        // compare equal.
        if (lTrack.track_id == this.track_id) {
            return true;
        }

        return false;
    }

    /**
     * Built from track_id, as equals is, so equal tracks hash alike.
     */
    @Override
    public int hashCode() {
        return (int) (track_id ^ (track_id >>> 32));
    }

    /**
     * This method returns the name of the artist(s) of this track.
     *
     * @return the name of the artist(s) of this track.
     */
    public String getArtist() {
        // Names are joined with " - ", e.g. artists A and B give "A - B". No artists gives "".
        String lArtistName = "";
        if (artists != null && !artists.isEmpty()) {
            for (SWArtist artist: artists) {
                lArtistName += artist.name;
                // Compared by reference with the last element, so no separator follows the final
                // name.
                if (artist != artists.get(artists.size() - 1)) {
                    lArtistName += " - ";
                }
            }
        }
        return lArtistName;
    }

    /**
     * Gets track id.
     *
     * @return the track id.
     */
    @Override
    public Long getId() {
        return track_id;
    }
}
