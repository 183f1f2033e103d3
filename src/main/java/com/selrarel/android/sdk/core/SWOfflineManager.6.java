package com.selrarel.android.sdk.core;

import android.os.Handler;
import android.util.Log;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the current user's offline albums, tracklists, favorite tracks and cached contents, plus
 * the track and cover indexes. Most reads give null or false when no user is authenticated.
 */
public class SWOfflineManager
{
	/**
	 * This is static, so it is shared by every instance.
	 */
	public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;
	private SWUser mCurrentUser;
	private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
	private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
	private boolean mDownloading;

	public static enum PURGE_STATUS
	{
		PURGE_STARTED,
		PURGE_FINISHED,
		PURGE_FAILED
	}

	public SWFavoriteTracks getOfflineFavoriteTracks()
	{
		if (!isAuthenticated())
		{
			return null;
		}

		return mCurrentUser.getFavoriteTracksOffline();
	}

	public SWCachedContent getOfflineCachedContent(long pServiceId, SWCachedContentCallType pCallType, Boolean isTemporaryCache)
	{
		if (!isAuthenticated())
		{
			return null;
		}

		// With a null flag, both lists are merged into a fresh copy, permanent entries first, so a
		// permanent entry wins over an equal temporary one. With a non-null flag, the user's own
		// list is searched directly.
		List<SWCachedContent> content = new CopyOnWriteArrayList<>();
		if (isTemporaryCache == null)
		{
			content.addAll(mCurrentUser.getPermanentCachedContentOffline());
			content.addAll(mCurrentUser.getCachedContentsOffline());
		}
		else if (isTemporaryCache)
		{
			content = mCurrentUser.getCachedContentsOffline();
		}
		else
		{
			content = mCurrentUser.getPermanentCachedContentOffline();
		}

		SWCachedContent cachedContentToLookFor = new SWCachedContent(pServiceId, pCallType);

		if (SWSdk.DEBUG)
		{
			SWLog.e("cachedContentToLookFor : " + pServiceId + " " + pCallType);
			SWLog.e("user's cachedContentsOffline : " + content);
		}

		if (content.size() > 0)
		{
			for (SWCachedContent cacheContent : content)
			{
				if (SWSdk.DEBUG)
				{
					SWLog.e("cacheContent : " + cacheContent.getServiceId() + " " + cacheContent.getCallType() + " : result : " +
						(cacheContent.equals(cachedContentToLookFor)));
				}

				if (cacheContent.equals(cachedContentToLookFor))
				{
					return cacheContent;
				}
			}
		}

		return null;
	}

	public boolean deleteFavoriteTracksFromOffline(int pTrackId)
	{
		if (!isAuthenticated())
		{
			return false;
		}

		if (userHasFavoriteTracksOffline())
		{
			SWFavoriteTracks offlineFavorites = mCurrentUser.getFavoriteTracksOffline();
			if (offlineFavorites == null || offlineFavorites.getTracks() == null)
			{
				return false;
			}
			SWTrack trackToDeleteInfos = null;
			try
			{
				// There is no break, so if several tracks share the id, the last one found is
				// kept.
				for (SWTrack track : offlineFavorites.getTracks())
				{
					if (track.getId() == pTrackId)
					{
						trackToDeleteInfos = track;
					}
				}
			}
			catch (NullPointerException e)
			{
				// A null track or id ends the search early.
			}
			if (trackToDeleteInfos == null)
			{
				return false;
			}

			// The download is stopped only when the head of the queue is a favorites download
			// whose first track is the one being deleted.
			if (!isDownloadingQueueEmpty()
				&& mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWFavoriteTracks
				&& ((SWFavoriteTracks)mCurrentUser.getDownloadingQueue().peekFirst()).getTracks() != null
				&& !((SWFavoriteTracks)mCurrentUser.getDownloadingQueue().peekFirst()).getTracks().isEmpty() && trackToDeleteInfos
					.getId()
					.equals(((SWFavoriteTracks)mCurrentUser.getDownloadingQueue().peekFirst()).getTracks().get(0).getId()))
			{
				Log.d("DelFavTrack", "Stop downloading");
				stopDownload(false);
			}
			try
			{
				ArrayList<SWTrack> trackToDeleteAsArray = new ArrayList<>();
				trackToDeleteAsArray.add(trackToDeleteInfos);
				// The track is wrapped in a one-track favorites object so that the queue removal
				// targets only this track.
				deleteFromDownloadingQueue(new SWFavoriteTracks(trackToDeleteAsArray), true);
				offlineFavorites.getTracks().remove(trackToDeleteInfos);
				mCurrentUser.setFavoriteTracksOffline(offlineFavorites);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// This runs even if the removal above threw, and the method still returns true once
			// the track was found.
			saveUserData();
			saveTrackData();
			saveReferencesData();
			return true;
		}

		return false;
	}

	public boolean deleteCachedContentFromOffline(SWCachedContent pContent)
	{
		if (SWSdk.DEBUG)
		{
			SWLog.v("deleteCachedContentFromOffline " + pContent);
		}

		if (!isAuthenticated())
		{
			return false;
		}

		if (mCurrentUser.getCachedContentsOffline() == null)
		{
			return false;
		}

		int i = 0;
		for (SWCachedContent cachedContent : mCurrentUser.getCachedContentsOffline())
		{
			// Only entries flagged as temporary are deleted here. Permanent entries go through
			// deletePermanentCachedContentFromOffline.
			if (cachedContent.equals(pContent) && cachedContent.isTemporaryCached)
			{
				// i counts the position in the list, so this is the same element the loop is
				// looking at.
				SWCachedContent cachedContentToDelete = mCurrentUser.getCachedContentsOffline().get(i);
				if (!isDownloadingQueueEmpty()
					&& mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent
					&& cachedContentToDelete.equals(mCurrentUser.getDownloadingQueue().peekFirst()))
				{
					stopDownload(false);
				}
				deleteFromDownloadingQueue(cachedContentToDelete, true);
				if (mCurrentUser.getCachedContentsOffline().size() > 0)
				{
					mCurrentUser.getCachedContentsOffline().remove(i);
				}
				saveUserData();
				saveTrackData();
				saveReferencesData();

				// Returning right after the removal means the loop never continues over the list
				// it has just changed.
				return true;
			}
			i++;
		}
		return false;
	}

	public boolean deletePermanentCachedContentFromOffline(SWCachedContent pContent)
	{
		if (SWSdk.DEBUG)
		{
			SWLog.v("deletePermanentCachedContentFromOffline " + pContent);
		}

		if (!isAuthenticated())
		{
			return false;
		}

		if (mCurrentUser.getPermanentCachedContentOffline() == null)
		{
			return false;
		}

		int i = 0;
		for (SWCachedContent cachedContent : mCurrentUser.getPermanentCachedContentOffline())
		{
			if (cachedContent.equals(pContent))
			{
				SWCachedContent cachedContentToDelete = mCurrentUser.getPermanentCachedContentOffline().get(i);
				if (!isDownloadingQueueEmpty()
					&& mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent
					&& cachedContentToDelete.equals(mCurrentUser.getDownloadingQueue().peekFirst()))
				{
					stopDownload(false);
				}
				deleteFromDownloadingQueue(cachedContentToDelete, true);
				if (mCurrentUser.getPermanentCachedContentOffline().size() > 0)
				{
					mCurrentUser.getPermanentCachedContentOffline().remove(i);
				}
				saveUserData();
				saveTrackData();
				saveReferencesData();

				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * The lock covers only creating and starting the thread. The purge runs on its own thread
	 * after this method returns, outside the lock, and callers learn the outcome only from the
	 * purge events.
	 */
	public synchronized void purgeAll()
	{
		new Handler();
		Thread purgeThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					firePurgeEvent(PURGE_STATUS.PURGE_STARTED);
					fireReactDownloadEvent("PURGE_ALL", "PURGE_STARTED", "");
					long time = System.currentTimeMillis();
					/*
					 * Cancel any downloading of content that is currently in progress.
					 */
					if (mDownloading)
					{
						cancelCurrentContentDownload();
					}

					/*
					 * Empty the downloading queue.
					 */
					mCurrentUser.getDownloadingQueue().clear();

					/*
					 * For all albums contained into the offline albums list, we remove all the associated tracks and covers.
					 */
					if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
					{
						for (SWAlbum album : mCurrentUser.getAlbumsOffline())
						{
							deleteTracksFromContent(album);
							removeOfflineCover(album.album_id, SWTrackList.class);
							// Cover data is saved after each item, not once at the end.
							saveCoversData();
						}
						mCurrentUser.getAlbumsOffline().clear();
					}

					/*
					 * For all tracklists contained into the offline tracklists list, we remove all the associated tracks and covers.
					 */
					if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0)
					{
						for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
						{
							deleteTracksFromContent(tracklist);
							removeOfflineCover(tracklist.tracklist_id, SWTrackList.class);
							saveCoversData();
						}
						mCurrentUser.getTracklistsOffline().clear();
					}

					/*
					 * Remove all the offline favorites tracks.
					 */
					if (userHasFavoriteTracksOffline())
					{
						SWFavoriteTracks tracksToDelete = mCurrentUser.getFavoriteTracksOffline();
						// The favorites are detached from the user before their tracks are
						// deleted, so the user no longer points at them while the files go.
						mCurrentUser.setFavoriteTracksOffline(null);
						deleteTracksFromContent(tracksToDelete);
					}

					/*
					 * Remove all the offline cached contents of the user (temporary content).
					 */
					if (userHasCachedContentsOffline())
					{
						for (SWCachedContent cachedContent : mCurrentUser.getCachedContentsOffline())
						{
							deleteTracksFromContent(cachedContent);
						}
						mCurrentUser.getCachedContentsOffline().clear();
					}

					saveUserData();

					SWLog.d("TIME PURGE ALL EXECUTION : " + (System.currentTimeMillis() - time) + " ms");

					firePurgeEvent(PURGE_STATUS.PURGE_FINISHED);
					fireReactDownloadEvent("PURGE_ALL", "PURGE_FINISHED", "");
				}
				catch (Exception e)
				{
					firePurgeEvent(PURGE_STATUS.PURGE_FAILED);
					fireReactDownloadEvent("PURGE_ALL", "PURGE_FAILED", "");
				}
			}
		});
		// The purge thread runs at the highest thread priority.
		purgeThread.setPriority(Thread.MAX_PRIORITY);
		purgeThread.setName("purgeAllThread");

		purgeThread.start();
	}

	/**
	 * For cached content, only the temporary list is searched.
	 */
	public boolean isOfflineWithContent(final Object pContent)
	{

		if (isAuthenticated())
		{

			if (pContent instanceof SWAlbum)
			{

				if (mCurrentUser.getAlbumsOffline() != null)
				{

					for (SWAlbum album : mCurrentUser.getAlbumsOffline())
					{

						if (album.equals(pContent))
						{
							return true;
						}
					}
				}
			}
			else if (pContent instanceof SWTrackList)
			{

				if (mCurrentUser.getTracklistsOffline() != null)
				{

					for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
					{

						if (tracklist.equals(pContent))
						{
							return true;
						}
					}
				}
			}
			else if (pContent instanceof SWFavoriteTracks)
			{

				if (userHasFavoriteTracksOffline() && mCurrentUser.getFavoriteTracksOffline().equals(pContent))
				{

					return true;
				}
			}
			else if (pContent instanceof SWCachedContent)
			{

				if (userHasCachedContentsOffline())
				{

					for (SWCachedContent cacheContent : mCurrentUser.getCachedContentsOffline())
					{

						if (cacheContent.equals(pContent))
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean isOfflineAlbum(long pAlbumID)
	{

		if (isAuthenticated() && mCurrentUser.getAlbumsOffline() != null)
		{

			for (SWAlbum album : mCurrentUser.getAlbumsOffline())
			{

				if (album.album_id == pAlbumID)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean isOfflineTracklist(long pTracklistID)
	{

		if (isAuthenticated() && mCurrentUser.getTracklistsOffline() != null)
		{

			for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
			{

				if (tracklist.tracklist_id == pTracklistID)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean isOfflineFavoriteTracks()
	{

		return isAuthenticated() && userHasFavoriteTracksOffline();
	}

	/**
	 * The user is not checked here. Any track held in the map counts, whoever stored it.
	 */
	public boolean isTrackOffline(long pTrackID)
	{

		if (mOfflineTracksList == null)
		{

			return false;
		}

		SWTrack track = mOfflineTracksList.get(pTrackID);

		return track != null;
	}

	/**
	 * The user id "0" stands for no signed-in user and never matches. See isTracksOffline and
	 * getTotalCacheDiskSpace.
	 */
	public boolean isTrackOfflineWithUser(long pTrackId, String pUserId, long content_id)
	{
		if (pUserId.equals("0"))
		{
			return false;
		}

		if (mOfflineTracksList == null)
		{
			if (SWSdk.DEBUG)
			{
				SWLog.d("Tracklist null");
			}
			return false;
		}

		if (mOfflineTrackReferencesList == null || mOfflineTrackReferencesList.size() == 0)
		{
			SWLog.d("Tracklist ref null");
			return false;
		}

		for (int i = 0; i < mOfflineTrackReferencesList.size(); i++)
		{
			SWOfflineTrackReference ref = mOfflineTrackReferencesList.get(i);

			if (SWSdk.DEBUG)
			{
				SWLog.d("track id: " + pTrackId);
				SWLog.d("content id: " + content_id);
				SWLog.d("track id ref: " + ref.trackId);
				SWLog.d("Ref" + ref.toString());
			}

			// A null reference ends the scan with false, even if a later reference would match.
			if (ref == null)
			{
				return false;
			}

			// content_id takes no part in the match. A track counts as offline for a user when any
			// reference pairs its id with that user id.
			if (ref.trackId == pTrackId && ref.userId.equals(pUserId))
			{
				return true;
			}
		}

		return false;
	}

	public WritableArray isTracksOffline(ReadableArray tracksArray)
	{
		if (tracksArray == null || tracksArray.size() == 0)
		{
			// Returns null, not an empty array, for null or empty input.
			return null;
		}

		WritableArray offlineTracks = new WritableNativeArray();

		int size = tracksArray.size();

		for (int i = 0; i < size; i++)
		{
			// Ids are read as int. Without a signed-in user, "0" is passed, so every lookup is
			// false.
			if (isTrackOfflineWithUser(tracksArray.getInt(i), isAuthenticated() ? mCurrentUser.user_id : "0", 0))
			{
				offlineTracks.pushInt(tracksArray.getInt(i));
			}
		}

		return offlineTracks;
	}

	public SWTrack getTrackOfflineWithTrackIdAndUserId(long pTrackId, String pUserId, long content_id)
	{
		Map<Long, SWTrack> tracklist = getListOfflineTracks();

		if (tracklist == null || tracklist.isEmpty())
		{
			return null;
		}

		// The track must be both in the map and referenced for this user.
		if (isTrackOfflineWithUser(pTrackId, pUserId, content_id))
		{
			return tracklist.get(pTrackId);
		}

		return null;
	}

	public void setOfflineFormat(String PFormat)
	{
		// The check ignores case, and an accepted value is stored as given, for example "HIGH".
		// Anything else is stored as "low".
		if (!PFormat.equalsIgnoreCase("low") && !PFormat.equalsIgnoreCase("medium") && !PFormat.equalsIgnoreCase("high"))
		{
			mCurrentUser.setOfflineFormat("low");
		}
		else
		{
			mCurrentUser.setOfflineFormat(PFormat);
		}
		saveUserData();
	}

	public String getOfflineFormat()
	{
		if (mCurrentUser != null && mCurrentUser.getOfflineFormat() != null)
		{
			return mCurrentUser.getOfflineFormat();
		}
		else
		{
			return "low";
		}
	}

	public void setSynchronizationWithWIFI(boolean asWifi)
	{
		if (mCurrentUser == null)
		{
			return;
		}
		mCurrentUser.setSynchronizationWithWIFI(asWifi);
		saveUserData();
	}

	public boolean getSynchronizationWithWIFI()
	{
		if (mCurrentUser != null)
		{
			return mCurrentUser.getSynchronizationWithWIFI();
		}
		else
		{
			// Defaults to true when there is no user.
			return true;
		}
	}

	public void setForceOffline(boolean pValue)
	{
		if (!isAuthenticated())
		{
			return;
		}
		mCurrentUser.setForceOffline(pValue);
		saveUserData();
	}

	public boolean getForceOffline()
	{
		if (isAuthenticated())
		{
			return mCurrentUser.getForceOffline();
		}
		else
		{
			return false;
		}
	}

	public SWAlbum getOfflineAlbum(long pAlbumID)
	{

		if (!isAuthenticated())
		{
			return null;
		}

		if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
		{

			for (SWAlbum album : mCurrentUser.getAlbumsOffline())
			{

				if (album.album_id == pAlbumID)
				{
					return album;
				}
			}
		}

		return null;
	}

	public List<SWAlbum> getAlbumsOffline()
	{

		if (!isAuthenticated())
		{
			return null;
		}

		return mCurrentUser.getAlbumsOffline();
	}

	public SWTrackList getOfflineTracklist(long pTracklistID)
	{

		if (!isAuthenticated())
		{
			return null;
		}

		if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0)
		{

			for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
			{

				if (tracklist.tracklist_id == pTracklistID)
				{
					return tracklist;
				}
			}
		}

		return null;
	}

	public List<SWTrackList> getTracklistsOffline()
	{

		if (!isAuthenticated())
		{
			return null;
		}

		return mCurrentUser.getTracklistsOffline();
	}

	public String getCoverOfflinePath(final Long pContentId, Class pContentClass)
	{

		SWOfflineCoverReference coverReference = getOfflineCoverReference(pContentId, pContentClass);
		Log.d("Rowan", "Trying to retrieve coverOffline " + coverReference);
		if (coverReference != null && !SWUtils.isStringEmpty(coverReference.coverFilePath))
		{

			return coverReference.coverFilePath;
		}

		return null;
	}

	public long getTotalCacheDiskSpace()
	{
		long totalCacheDiskSpace = 0;
		// The user id "0" is treated like no user, giving 0.
		if (mCurrentUser == null || mCurrentUser.user_id.equals("0"))
		{
			return totalCacheDiskSpace;
		}

		if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
		{
			for (SWOfflineTrackReference ref : mOfflineTrackReferencesList)
			{
				if (mCurrentUser.user_id.equals(ref.userId))
				{
					SWTrack track = getTrackOfflineWithTrackIdAndUserId(ref.trackId, ref.userId, ref.contentId);
					if (track != null)
					{
						// A missing file adds 0, because File.length() returns 0 for it.
						File file = new File(track.localFilePath);
						totalCacheDiskSpace += Integer.parseInt(String.valueOf(file.length()));
					}
				}
			}
		}
		return totalCacheDiskSpace;
	}

	public long getTotalCacheDiskSpaceWithMB()
	{
		// Integer division truncates. For example, 1,572,864 bytes (1.5 MiB) gives 1, and anything
		// under 1 MiB gives 0.
		return getTotalCacheDiskSpace() / (1024 * 1024);
	}

	public boolean isCoverOffline(Long pContenId, Class pContentClass)
	{

		// With no cover map yet, this answers false without a lookup.
		if (mOfflineCoversList == null)
		{

			return false;
		}

		return getCoverOfflinePath(pContenId, pContentClass) != null;
	}

	/**
	 * Both calls go through the default AESCrypter and pass its exceptions on to the caller.
	 */
	public String encryptString(final String pDatas) throws Exception
	{

		return AESCrypter.getDefault().encrypt(pDatas);
	}

	public String decryptString(final String pDatas) throws Exception
	{

		return AESCrypter.getDefault().decrypt(pDatas);
	}
}
