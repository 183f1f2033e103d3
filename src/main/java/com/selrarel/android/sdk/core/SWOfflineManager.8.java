package com.selrarel.android.sdk.core;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 SWOfflineManager
 Management of the downloading, record and storing of files locally on the phone.

 Downloaded files are written either in the app's files directory (internal storage)
 or in getExternalFilesDir("fr_selrarel_download_sdk") (external storage).
 _________________________________________________________________________ */

public class SWOfflineManager {

    private long mStartTimeEncryption;

    private boolean mDownloadTrackFinished, mHasBeenDestroyed, mHasDownloadedFileBeforeEncryption;
    public boolean mErrorWhileDownloadContent;
    private int mFileLength;
    private int mProgressTrack, mProgressContent, mInitialSizeOfDownloadingQueue, mStoragePathToDownloadTrack, mLastTrackProgress;

    private SWTrack mCurrentDownloadTrack;
    File mDecryptedFile;
    private File mEncryptedFile;
    private AESCrypter mAESCrypter;

    private SWError mLastErrorDownloadTrack;
    private FileOutputStream mEncryptedFileOutputStream;
    private FileInputStream mBytesDownloaded;
    private Handler mHandler;
    private Object mCurrentDownloadContent;
    private Boolean mCurrentContentDownloadFailed, contentDownloadHasBeenCanceled;
    private SWMedia mCurrentContentFailedReference;
    private AsyncTask SWTrackDownloadTask;
    private DOWNLOAD_STATUS mLastDownloadStatus;
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue;


    /**
     * Represent all states for a download process.
     */
    public enum DOWNLOAD_STATUS {
        DOWNLOAD_STARTED,
        DOWNLOAD_IDLE,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION,
        DOWNLOAD_DOWNLOADING,
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        DOWNLOAD_FINISHED_WITH_ERRORS,
        DOWNLOAD_ALREADY_OFFLINE
    }

    /**
     * Represent all states for a list purge process.
     */
    public enum PURGE_STATUS {
        PURGE_STARTED,
        PURGE_FINISHED,
        PURGE_FAILED,
    }

    /**
     * Represent all states for a remove process.
     */
    public enum REMOVE_STATUS {
        REMOVE_STARTED,
        REMOVE_FINISHED,
    }

    /**
     * STORAGE_INTERNAL and STORAGE_EXTERNAL are compared both with the result of
     * SWStorage.canWriteInInternalStorage and with mStoragePathToDownloadTrack.
     */
    public interface SWDownload {
        /**
         * Storage targets for downloaded files.
         */
        int STORAGE_INTERNAL = 1;
        int STORAGE_EXTERNAL = 0;
        int STORAGE_NOT_ENOUGH_SPACE = -1;

        int NETWORK_NO_CONNECTION = 0;
        int NETWORK_WIFI_CONNECTION = 1;
        int NETWORK_MOBILE_CONNECTION = 2;

        /**
         * Define download folder name for all content references.
         */
        String DOWNLOAD_FOLDER_NAME = "fr_selrarel_download_sdk";

        /**
         * Define all content references a track can be downloaded for.
         */
        String DOWNLOAD_REF_ALBUM = "ALBUM";
        String DOWNLOAD_REF_TRACKLIST = "TRACKLIST";
        String DOWNLOAD_REF_CACHED_CONTENT = "CACHED_CONTENT";
        String DOWNLOAD_REF_TOP_TRACKS = "TOP_TRACKS";
        String DOWNLOAD_REF_FAVORITE_TRACKS = "FAVORITE_TRACKS";
    }

    // Download the decrypted track and then utilize encryption just after downloading the track.
    private class SWTrackDownloadTask extends AsyncTask<String, Object, DOWNLOAD_STATUS> {

        /**
         * Streams the track at params[0] into the temporary file and opens the output for the
         * encrypted copy. Encryption itself happens later on a separate thread.
         */
        @Override
        protected DOWNLOAD_STATUS doInBackground(String... params) {
            // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // this null never reaches the switch there.
            if (isCancelled()) {
                return null;
            }

            InputStream inputStream = null;
            OutputStream decryptedOutputStream = null;
            String encryptedTrackFileName, pTrackUrl = params[0];
            File currentDirForPermanent, currentDirForTemporary;

            // Cancelled before any byte was fetched; no SWError is recorded for this case.
            if (mHasBeenDestroyed) {
                SWLog.e("DL HAS BEEN CANCELED BEFORE DOWNLOADING FILE BYTES !!!!");
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            }

            // Reported as DOWNLOAD_BAD_SYNCHRONIZATION, which makes onPostExecute abort the whole
            // content rather than just this track.
            if (!canSynchronize()) {
                return DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION;
            }

            try {
                // A fresh random name per track keeps encrypted files in the permanent directory
                // from colliding.
                encryptedTrackFileName = UUID.randomUUID().toString();
                URL url = new URL(pTrackUrl);
                // This is a static setting and applies to every HttpURLConnection in the process.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Both timeouts are 300000 ms, that is five minutes each.
                conn.setConnectTimeout(300000);
                conn.setReadTimeout(300000);
                // getResponseCode sends the request, so the content length below is already known.
                Log.d("Marlow", "conn responseCode:" + conn.getResponseCode());

                mFileLength = conn.getContentLength();

                // Chooses the directory for the unencrypted temporary file. On any other result
                // mDecryptedFile keeps whatever value it already had.
                switch (SWStorage.canWriteInInternalStorage(mFileLength, false)) {
                    case SWDownload.STORAGE_EXTERNAL:
                        currentDirForTemporary = SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME);

                        // Every download uses this same fixed temporary name, and FileOutputStream
                        // truncates it, so only one track can be in flight through this file at a
                        // time.
                        mDecryptedFile = new File(currentDirForTemporary + "/000ey7tn4fc");
                        break;

                    case SWDownload.STORAGE_INTERNAL:
                        currentDirForTemporary = SWSdk.getDefault().getContext().getFilesDir();

                        if (!currentDirForTemporary.exists() || currentDirForTemporary == null) {
                            currentDirForTemporary.mkdir();
                        }

                        mDecryptedFile = new File(
                                currentDirForTemporary
                                , "000ey7tn4fc");
                        break;
                    default:
                        break;
                }

                // Opening the stream creates or truncates the temporary file before the space
                // check, even when the check then fails.
                decryptedOutputStream = new FileOutputStream(mDecryptedFile);

                if (checkStorageAvailableBeforeDownload() == SWDownload.STORAGE_NOT_ENOUGH_SPACE) {
                    return DOWNLOAD_STATUS.DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE;
                }

                inputStream = conn.getInputStream();
                byte[] buffer = new byte[4096];
                int count;


                // Only set back to true once the whole body has been written and the stream
                // closed.
                mHasDownloadedFileBeforeEncryption = false;

                long total = 0;

                try {
                    while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        // Cancellation is checked once per 4096-byte read.
                        if (mHasBeenDestroyed) {
                            SWLog.e("The download track has been canceled !");
                            decryptedOutputStream.close();
                            mLastErrorDownloadTrack = new SWError(10005);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        }

                        decryptedOutputStream.write(buffer, 0, count);
                        total += count;

                        // Progress is only computed while a queue of tracks is being downloaded,
                        // which also keeps the divisor at 222 above zero.
                        if (mInitialSizeOfDownloadingQueue > 0) {
                            //Get the progress for a single track from 0 to 100%
                            mProgressTrack = (int) ((total * 100) / mFileLength);

                            // Counts the tracks of the content already finished; the current track
                            // has left the queue, hence the extra 1. With 4 queued initially and 2
                            // still waiting, 1 track is done and contentProgress is 1.
                            int contentProgress = ((mInitialSizeOfDownloadingQueue - mTracksToDownloadQueue.size()) - 1);

                            if (contentProgress < 0) {
                                contentProgress = 0;
                            }

                            // Blends finished tracks with the current one: (1 * 100 + 50) / 4 =
                            // 37% for the content when the second of four tracks is half done.
                            mProgressContent = ((contentProgress * 100) + mProgressTrack) / (mInitialSizeOfDownloadingQueue);
                            publishProgress(mCurrentDownloadTrack, mCurrentDownloadContent, mProgressTrack, mProgressContent);
                        }
                    }

                    decryptedOutputStream.close();
                    mHasDownloadedFileBeforeEncryption = true;

                    // The album cover is fetched once per album, not once per track.
                    if (mCurrentDownloadTrack != null && !isCoverOffline(mCurrentDownloadTrack.album.album_id, SWAlbum.class)) {
                        downloadCoverForMediaInOffline(mCurrentDownloadTrack);
                    }

                    // The permanent location follows mStoragePathToDownloadTrack, which is set
                    // independently of the temporary location chosen at 163, so the two files may
                    // sit on different storage.
                    switch (mStoragePathToDownloadTrack) {
                        case SWDownload.STORAGE_INTERNAL:
                            currentDirForPermanent = SWSdk.getDefault().getContext().getFilesDir();

                            if (!currentDirForPermanent.exists() || currentDirForPermanent == null) {
                                currentDirForPermanent.mkdir();
                            }

                            mEncryptedFile = new File(currentDirForPermanent, encryptedTrackFileName);

                            // openFileOutput only accepts a plain file name inside the files directory
                            mEncryptedFileOutputStream = SWSdk.getDefault().getContext().openFileOutput(mEncryptedFile.getName(), Context.MODE_PRIVATE);
                            break;

                        case SWDownload.STORAGE_EXTERNAL:
                            currentDirForPermanent = SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME);

                            mEncryptedFile = new File(currentDirForPermanent + "/" + encryptedTrackFileName);
                            mEncryptedFileOutputStream = new FileOutputStream(mEncryptedFile);
                            break;
                    }
                } catch (FileNotFoundException ex) {
                    mLastErrorDownloadTrack = new SWError(ex);
                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                } catch (UnknownHostException ex) {
                    mLastErrorDownloadTrack = new SWError(ex);
                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                } catch (SocketException exception) {
                    // Network loss records no SWError; onPostExecute aborts the content instead.
                    return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
                } catch (Exception e) {
                    mLastErrorDownloadTrack = new SWError(e);
                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                } finally {
                    decryptedOutputStream.close();
                }
            } catch (FileNotFoundException ex) {
                mLastErrorDownloadTrack = new SWError(ex);
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            } catch (UnknownHostException ex) {
                mLastErrorDownloadTrack = new SWError(ex);
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            } catch (SocketException exception) {
                return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
            } catch (Exception e) {
                mLastErrorDownloadTrack = new SWError(e);
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            }

            // A cancelled download still returns DOWNLOAD_SUCCESS after removing the temporary
            // file; the encryption thread started in onPostExecute checks mHasBeenDestroyed
            // itself.
            if (!mHasBeenDestroyed) {
                return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
            } else {
                SWLog.e("The download has been cancelled, so don't need to do encryption");
                deleteTempFile(mDecryptedFile);
                return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread; the main-looper handler is created once and
            // reused.
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
        }

        @Override
        protected void onProgressUpdate(final Object... progressDownload) {
            // This already runs on the main thread; posting defers the logging to a later message.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int progressTrack = 0, progressContent = 0;

                        // Indexes 2 and 3 hold the track and content percentages passed to
                        // publishProgress at 223.
                        if (progressDownload != null && progressDownload.length > 3) {
                            progressTrack = (int) progressDownload[2];
                            progressContent = (int) progressDownload[3];
                        }

                        if (SWSdk.DEBUG) {
                            // Logs at most once per 25% step, using mLastTrackProgress to avoid
                            // repeating the same value.
                            if (mCurrentDownloadTrack != null && mLastTrackProgress != progressTrack && (progressTrack % 25 == 0)) {
                                mLastTrackProgress = progressTrack;
                                if (mCurrentDownloadContent != null) {
                                    if (mCurrentDownloadContent instanceof SWCachedContent) {
                                        String temporaryContent = ((SWCachedContent) mCurrentDownloadContent).isTemporaryCached ? "temporaire" : "permanent";
                                        SWLog.v("Download in progress : \"" + mCurrentDownloadTrack.title + "\" (content " + temporaryContent + " : " + ((SWCachedContent) mCurrentDownloadContent).getServiceId() + ") : " + progressTrack + "%");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("Marlow", "ReactDownloadEvent TRACK CANCELLED");
        }

        @Override
        protected void onPostExecute(DOWNLOAD_STATUS pDownloadResult) {
            switch (pDownloadResult) {
                case DOWNLOAD_SUCCESS:
                    //The Single track has been downloaded, now do the track encryption.
                    if (!contentDownloadHasBeenCanceled) {
                        fireDownloadTrackEvent(mCurrentDownloadTrack, mCurrentDownloadContent, DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS);
                        fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", mCurrentDownloadTrack);
                    }

                    if (SWSdk.DEBUG) {
                        SWLog.i("SUCCESS DOWNLOAD FILE, NOW GO TO ENCRYPT");
                    }

                    // onPostExecute runs on the UI thread, so the file encryption is moved to its
                    // own thread.
                    final Thread threadEncryption = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String absolutePath = mEncryptedFile.getAbsolutePath();

                            //Encrypt the downloaded track file chunk by chunk with the AES crypter.
                            try {
                                mBytesDownloaded = new FileInputStream(mDecryptedFile);
                                mStartTimeEncryption = System.currentTimeMillis();

                                byte[] buf = new byte[10000];
                                // The chunk index restarts at 0 for every file and goes up by one
                                // per read.
                                int fChunkNum = 0, len;

                                do {
                                    // A cancellation stops encryption midway and flags the content
                                    // as failed; the partial output is removed at 404.
                                    if (mHasBeenDestroyed) {
                                        mErrorWhileDownloadContent = true;
                                        SWLog.e("Encryption aborted !");
                                        break;
                                    }

                                    len = mBytesDownloaded.read(buf, 0, buf.length);

                                    if (len != -1) {
                                        mAESCrypter.encrypt(fChunkNum, buf, 0, len);
                                        fChunkNum++;
                                        // Writes buf as left by encrypt, len bytes at a time.
                                        mEncryptedFileOutputStream.write(buf, 0, len);
                                    }
                                } while (len != -1);

                                mEncryptedFileOutputStream.close();

                                if (SWSdk.DEBUG) {
                                    SWLog.bench("TIME ENCRYPTION EXECUTION : " + (System.currentTimeMillis() - mStartTimeEncryption) + " ms");
                                }
                                if (SWSdk.DEBUG && mCurrentDownloadTrack != null) {
                                    // Queue size plus one gives the position of the track just
                                    // finished, counted from the end.
                                    SWLog.i("==> DOWNLOAD TRACK RESULT ("
                                            + ((mTracksToDownloadQueue.size() + 1) + "/" + mInitialSizeOfDownloadingQueue)
                                            + ") : " + absolutePath + " for " + mCurrentDownloadTrack.toString());
                                }

                                if (absolutePath == null) {
                                    //The downloading is blocked
                                    mErrorWhileDownloadContent = true;

                                    switch (mLastDownloadStatus) {
                                        case DOWNLOAD_BAD_SYNCHRONIZATION:
                                        case DOWNLOAD_NETWORK_LOST:
                                        case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                                            abortCurrentDownloadingContent(mLastDownloadStatus);
                                            return;
                                        default:
                                            break;
                                    }
                                } else {
                                    //The track has been downloaded, so check if the downloading process has been correctly finished !
                                    if (mHasBeenDestroyed) {
                                        File trackDownloaded = new File(absolutePath);

                                        if (trackDownloaded.exists()) {
                                            trackDownloaded.delete();

                                            if (SWSdk.DEBUG) {
                                                SWLog.i("!!!!!!!!!!!! The last track file written has been deleted !");
                                            }
                                        }
                                    }
                                }

                                //Register the encrypted track unless the download was cancelled
                                if (!mHasBeenDestroyed && !SWUtils.isStringEmpty(absolutePath)) {
                                    String swTypeReference = SWModelUtils.getSWDownloadType(mCurrentDownloadContent);
                                    long contentId = SWModelUtils.getContentId(mCurrentDownloadContent);

                                    if (mCurrentDownloadTrack != null) {
                                        saveDownloadedTrack(String.valueOf(mCurrentDownloadTrack.track_id), absolutePath, mCurrentDownloadTrack, swTypeReference, contentId);
                                    }

                                    // Recorded only for external storage, once per successful
                                    // track.
                                    if (mStoragePathToDownloadTrack == SWDownload.STORAGE_EXTERNAL) {
                                        //Record the current user's access to the SD card
                                        saveAccessToSdCardForUser();
                                    }

                                    mDownloadTrackFinished = true;

                                    try {
                                        if (mBytesDownloaded != null) {
                                            mBytesDownloaded.close();
                                        }
                                    } catch (IOException e) {
                                        SWLog.e(e.toString());
                                    }

                                    if (mDecryptedFile != null) {
                                        mDecryptedFile.delete();
                                    }
                                }

                                if (mEncryptedFileOutputStream != null) {
                                    try {
                                        mEncryptedFileOutputStream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            } catch (IOException e) {
                                if (SWSdk.DEBUG) {
                                    SWLog.e("Encrypt thread error : " + e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // Encryption runs at maximum thread priority.
                    threadEncryption.setPriority(Thread.MAX_PRIORITY);
                    threadEncryption.setName("encryptThread");
                    threadEncryption.start();
                    break;

                // Each failure branch flags the content as failed. The cast throws when the
                // content is not an SWMedia; it is caught so the flag still stays set.
                case DOWNLOAD_IO_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendDownloadError(mLastErrorDownloadTrack, DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR);
                    fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FAILED", mCurrentDownloadTrack);
                    break;

                case DOWNLOAD_BAD_SYNCHRONIZATION:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    abortCurrentDownloadingContent(
                            DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION
                    );
                    break;

                case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                    SWLog.e("ERROR DOWNLOAD CONTENT, NOT ENOUGH SPACE");
                    final SWError errorStorage = new SWError(10003);
                    // Created on the UI thread, so the error event is posted to the main looper
                    // and fires after stopDownload(false) below has run.
                    Handler handler = new Handler();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fireDownloadErrorEvent(errorStorage, mCurrentDownloadTrack, mCurrentDownloadContent, mLastDownloadStatus);
                        }
                    });

                    stopDownload(false);
                    break;

                // A web-service error and the idle state only mark the content as failed; no event
                // is sent and the content is not aborted.
                case DOWNLOAD_WS_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //an error occured with the ws getting the streamUrl
                    break;

                case DOWNLOAD_IDLE:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case DOWNLOAD_NETWORK_LOST:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    abortCurrentDownloadingContent(
                            DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST
                    );
                    break;
            }
        }
    }

}
