/*
 * Static helpers that let download and offline code treat albums, tracklists, favorite tracks, top
 * tracks and cached content alike by dispatching on the runtime type of a plain Object. Each
 * helper checks types with instanceof, so null and unhandled types fall through to a fixed
 * default: an empty list, an empty string, -1, null, or no change. The handled types differ per
 * helper: cached content has no JSON or track setter here, and only the cover lookup accepts a
 * single SWTrack. No state is kept between calls.
 */
package com.selrarel.android.sdk.tools;

import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Selrarel SDK Models Utilities
 *
 * Provides basic tools for Selrarel SDK Models
 */
public class SWModelUtils {

    /**
     * Generates unique ID
     *
     * @param uuid     Content UUID
     * @return Long    Unique ID
     */
    public static Long generateUniqueId(final String uuid) throws NumberFormatException {
        // Starting at -1 means a single pass returns the converted value minus one;
        // UUID.fromString below rejects a malformed string with an IllegalArgumentException.
        Long uniqueId = -1L;

        // Every pass parses the same string and adds the same amount, so the loop only repeats
        // while the running sum stays negative.
        do {

            // Convert uuid to UUID
            UUID u = UUID.fromString(uuid);

            // Convert UUID to Long
            ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
            // BigInteger reads these 16 bytes big-endian and longValue keeps the low 64 bits,
            // which are the last eight bytes written, so only getMostSignificantBits reaches the
            // result and this first half is discarded.
            bb.putLong(u.getLeastSignificantBits());
            bb.putLong(u.getMostSignificantBits());
            BigInteger bi = new BigInteger(bb.array());
            Long uuidAsLong = bi.longValue();

            // Example: if the most significant half is 10, the first pass gives -1 + 10 = 9, which
            // is not negative, so 9 is returned; a half of 1 gives 0.
            uniqueId = uniqueId + uuidAsLong;

        } while (uniqueId < 0); // Keep adding until the result is positive

        return uniqueId;
    }

    /**
     * Get tracks from container object (Album, Cached Content, Tracklist, etc.)
     * @return List<SWTrack> One content tracks
     */
    public static List<SWTrack> getContentTracks(final Object object) {
        // Starting from an empty list makes null or an unhandled type return an empty list instead
        // of null; matched types return whatever their getTracks gives.
        List<SWTrack> tracks = new CopyOnWriteArrayList<>();
        if(object instanceof SWAlbum) {
            tracks = ((SWAlbum)object).getTracks();
        }
        else if(object instanceof SWTrackList) {
            tracks = ((SWTrackList)object).getTracks();
        }
        else if(object instanceof SWFavoriteTracks) {
            tracks = ((SWFavoriteTracks)object).getTracks();
        }
        else if(object instanceof SWTopTracks) {
            tracks = ((SWTopTracks)object).getTracks();
        }
        else if(object instanceof SWCachedContent) {
            tracks = ((SWCachedContent)object).getTracks();
        }
        return tracks;
    }

    /**
     * Get populated tag for content
     * @param object Object (album/tracklist/cached content)
     * @return String Converted object to string tag
     */
    public static String getContentTag(final Object object) {
        // Null and unhandled types give an empty string here, whereas getSWDownloadType gives null
        // for the same input.
        String contentTag = "";
        if(object instanceof SWAlbum) contentTag = "album";
        else if(object instanceof SWTrackList) contentTag = "trackList";
        else if(object instanceof SWFavoriteTracks) contentTag = "favorite_tracks";
        else if(object instanceof SWTopTracks) contentTag = "top_tracks";
        else if(object instanceof SWCachedContent) contentTag = "cachedContent";
        return contentTag;
    }

    /**
     * Replace tracks of content from container object (Album, Cached Content, Tracklist, etc.)
     *
     * @param newTracks List<SWTrack> New tracks to replace old ones
     */
    public static void setTracksForContent(final List<SWTrack> newTracks, final Object container) {
        // Each handled container receives a fresh CopyOnWriteArrayList copied from newTracks, so
        // later edits to the caller's list do not reach it; a null newTracks throws
        // NullPointerException for a matched container, and SWCachedContent is left unchanged.
        if(container instanceof SWAlbum) {
            ((SWAlbum) container).setTracks(new CopyOnWriteArrayList<>(newTracks));
        }
        else if(container instanceof SWTrackList) {
            ((SWTrackList) container).setTracks(new CopyOnWriteArrayList<>(newTracks));
        }
        else if(container instanceof SWFavoriteTracks) {
            ((SWFavoriteTracks) container).setTracks(new CopyOnWriteArrayList<>(newTracks));
        }
        else if(container instanceof SWTopTracks) {
            ((SWTopTracks) container).setTracks(new CopyOnWriteArrayList<>(newTracks));
        }
    }

    /**
     * Get service id of content
     * @return long Service content id
     */
    public static long getContentId(final Object object) {
        // -1 marks null or an unhandled type; favorite and top tracks supply their
        // id_generated_from_uuid field, cached content its getServiceId value.
        long contentId = -1;
        if(object instanceof SWAlbum) {
            contentId = ((SWAlbum) object).album_id;
        } else if(object instanceof SWTrackList) {
            contentId = ((SWTrackList) object).tracklist_id;
        } else if(object instanceof SWFavoriteTracks) {
            contentId = ((SWFavoriteTracks) object).id_generated_from_uuid;
        } else if(object instanceof SWTopTracks) {
            contentId = ((SWTopTracks) object).id_generated_from_uuid;
        } else if(object instanceof SWCachedContent) {
            contentId = ((SWCachedContent) object).getServiceId();
        }
        return contentId;
    }

    /**
     * Get content raw JSON
     * @return String Content JSON
     */
    public static String getContentJson(final Object object) {
        // SWCachedContent has no branch here, so it returns null just like an unhandled type.
        String contentJson = null;
        if(object instanceof SWAlbum) {
            contentJson = ((SWAlbum) object).json;
        } else if(object instanceof SWTrackList) {
            contentJson = ((SWTrackList) object).json;
        } else if(object instanceof SWFavoriteTracks) {
            contentJson = ((SWFavoriteTracks) object).json;
        } else if(object instanceof SWTopTracks) {
            contentJson = ((SWTopTracks) object).json;
        }
        return contentJson;
    }

    /**
     * Get formatted cover URL of content
     * @return String Cover URL
     */
    public static String getFormattedDownloadCoverURL(final Object object) {
        String coverUrl = null;
        // The size is read from the config singleton on each call; any value other than
        // "extralarge", including null, selects the large cover.
        final boolean useExtraLargeCover = "extralarge".equals(SWConfigManager.getInstance().getCoverSize());
        if(object instanceof SWAlbum) {
            final SWAlbum album = (SWAlbum) object;
            coverUrl = SWUtils.formatURL(useExtraLargeCover ? album.cover_extra_large : album.cover_large);
        } else if(object instanceof SWTrackList) {
            final SWTrackList tracklist = (SWTrackList) object;
            coverUrl = SWUtils.formatURL(useExtraLargeCover ? tracklist.cover_extra_large : tracklist.cover_large);
        } else if(object instanceof SWCachedContent) {
            // Cached content delegates to the object it wraps; skipping a wrapped SWCachedContent
            // keeps the recursion to one level.
            final Object cachedContent = ((SWCachedContent)object).getContent();
            if(cachedContent != null && !(cachedContent instanceof SWCachedContent)) {
                coverUrl = getFormattedDownloadCoverURL(cachedContent);
            }
        } else if(object instanceof SWTrack) {
            // A single track uses its small cover as stored, without formatURL and regardless of
            // the size setting.
            coverUrl = ((SWTrack) object).cover_small;
        }
        // Null and empty URLs both come back as null, so callers need only a null check.
        if(coverUrl == null || SWUtils.isStringEmpty(coverUrl)) return null;
        return coverUrl;
    }

    /**
     * Get download type of content
     * @return String Content download type
     */
    public static String getSWDownloadType(final Object object) {
        // Upper-case names for the same five types getContentTag handles; anything else, null
        // included, returns null.
        if(object instanceof SWAlbum) return "ALBUM";
        if(object instanceof SWTrackList) return "TRACKLIST";
        if(object instanceof SWFavoriteTracks) return "FAVORITE_TRACKS";
        if(object instanceof SWTopTracks) return "TOP_TRACKS";
        if(object instanceof SWCachedContent) return "CACHED_CONTENT";
        return null;
    }

}
