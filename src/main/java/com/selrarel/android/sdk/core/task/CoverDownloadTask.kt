/*
 * Downloads the cover image of a track, tracklist or album to local storage on a background thread
 * and records it as an offline cover. doInBackground works out which content id the file belongs
 * to and adds the user's access token to protected URLs. It then picks external or internal
 * storage from SWStorage and streams the bytes into a file named from that id. All state lives in
 * companion fields shared by every task. The write loop polls hasBeenCoverDestroyed to abort, and
 * onPostExecute reads the status and queue counters to save the reference, report failure or
 * advance indexDownloadCover.
 */
package com.selrarel.android.sdk.core.task

import android.os.AsyncTask
import android.util.Log
import com.selrarel.android.sdk.core.SWImageCache
import com.selrarel.android.sdk.core.SWOfflineCoverReference
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.core.SWSdk
import com.selrarel.android.sdk.core.SWStorage
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWMedia
import com.selrarel.android.sdk.data.media.SWTrack
import com.selrarel.android.sdk.data.media.SWTrackList
import com.selrarel.android.sdk.tools.SWLog
import com.selrarel.android.sdk.tools.SWUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

class CoverDownloadTask : AsyncTask<SWMedia, Void, String>() {

    /**
     * Only params[0] is read. The result is the file path on success, "wasWriting" when the write
     * is aborted, and null on any error or storage refusal.
     */
    override fun doInBackground(vararg params: SWMedia?): String? {
        // Si la tache a été annulée entre temps, on ne fait rien
        if (this.isCancelled) return null

        // resetCover leaves downloadCoverFinished true, so it is set back to false just below for
        // the length of this download.
        resetCover()

        hasBeenCoverDestroyed = false
        downloadCoverFinished = false

        var file: File? = null
        var input: InputStream? = null

        try {
            val coverUrl = SWUtils.formatURL(params[0]?.cover)
            var idReference: Long? = null
            val clazzReference: Class<*>

            // A track's cover is filed under its album id with the SWAlbum class, and tracklists
            // and albums use their own id. Any other media type returns null without touching the
            // status fields.
            when (params[0]) {
                is SWTrack -> {
                    val track = params[0] as SWTrack
                    idReference = track.album.album_id
                    clazzReference = SWAlbum::class.java
                }
                is SWTrackList -> {
                    idReference = params[0]?.id
                    clazzReference = SWTrackList::class.java
                }
                is SWAlbum -> {
                    idReference = params[0]?.id
                    clazzReference = SWAlbum::class.java
                }
                else -> return null
            }

            // The name depends only on the id, so two tracks of the same album map to the same
            // file.
            val fileName = SWImageCache.getDefault().getTrackCoverNameMD5(idReference.toString())
            Log.d("Dana", "COVEROFFLINE coverUrl:" + coverUrl + " fileName:" + fileName)


            if (coverUrl == null) {
                // Thrown so that the outer catch sets DOWNLOAD_IO_ERROR and returns null.
                throw NullPointerException()
            }

            // On check si c'est un protected content pour append l'authorization
            val wsBaseURL = SWRequestFactory.getWsBaseURL()
            var newUrl = coverUrl
            // A null base URL throws on !! and ends in the outer catch like any other error.
            if (coverUrl.contains(wsBaseURL!!)) {
                val currentUserAuth = SWOfflineManager.getDefault().currentUser.access_token
                newUrl = newUrl + "&authorization=" + currentUserAuth
            }

            currentDownloadCoverURL = newUrl

            val url = URL(currentDownloadCoverURL)
            val conn = url.openConnection()
            conn.connect()
            val contentLength = conn.contentLength
            // A missing Content-Length gives -1 here. A checkStorage result of -1 ends the task,
            // while 0 and 1 choose the folder used below.
            val storagePath = SWStorage.checkStorage(contentLength.toDouble(), false)

            if (storagePath == -1) {
                (conn as? HttpURLConnection)?.disconnect()
                // lastDownloadCoverStatus is not set here, so onPostExecute still sees the
                // DOWNLOAD_IDLE left by resetCover and does not call operationCoverFailed.
                return null
            } else {
                when (storagePath) {
                    0 -> storagePathToDownloadCover = 0
                    1 -> storagePathToDownloadCover = 1
                    else -> {
                    }
                }

                input = conn.getInputStream()
                var output: OutputStream? = null

                // check directory existence
                val directory = SWSdk.getDefault().context.filesDir ?: throw NullPointerException()

                if (!directory.exists()) {
                    directory.mkdir()
                }

                // 0 writes into the external 'fr_selrarel_download_sdk' folder, 1 into filesDir.
                // Any other value leaves file null, which throws below.
                when (storagePathToDownloadCover) {
                    1 -> file = File(directory, fileName)
                    0 -> file = File(
                        SWSdk.getDefault().context.getExternalFilesDir(SWOfflineManager.SWDownload.DOWNLOAD_FOLDER_NAME).toString() + "/" + fileName
                    )
                }
                if (file == null) {
                    throw NullPointerException()
                }
                if (!file.exists()) {
                    file.createNewFile()
                }

                val filePath = file.absolutePath
                // Built before any bytes are written; onPostExecute saves it only while
                // hasBeenCoverDestroyed is still false.
                currentCoverOffline = SWOfflineCoverReference(idReference, filePath, clazzReference)

                // taille du buffer en lecture
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                try {
                    output = FileOutputStream(file)
                    var n = input.read(buffer)
                    // write
                    while (n != -1) {
                        // Checked once per buffer, so an abort takes effect within one chunk, and
                        // the partial file is deleted before the marker string is returned.
                        if (hasBeenCoverDestroyed == true) {
                            // On supprime tout de suite le fichier en cours d'écriture
                            output.close()
                            deleteCoverTempFile(file)

                            return "wasWriting"
                        }

                        output.write(buffer, 0, n)
                        n = input.read(buffer)
                    }

                    return file.absolutePath
                } catch (e: Exception) {
                    Log.e("Dana", "e:" + e.message)
                    // Write errors end the same way as the outer catch: IO error status, partial
                    // file deleted, null result.
                    lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR
                    deleteCoverTempFile(file)
                    return null
                } finally {
                    output?.close()
                }
            }
        } catch (e: Exception) {
            SWLog.e("2. DOWNLOAD COVER ERROR (Exception) : $e")
            lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR
            deleteCoverTempFile(file)
            return null
        } finally {
            // Runs on every exit, including the early returns, and closes the connection stream if
            // it was opened.
            input?.close()
        }
    }

    override fun onPostExecute(result: String?) {
        // l'authorization ajoutée à l'url n'est pas écrite dans les logs
        SWLog.i("<== DOWNLOAD COVER RESULT : $result for ${currentDownloadCoverURL?.substringBefore("&authorization=")}")

        // Trace for a storage refusal: the null result sets errorWhileDownloadCoverContent and the
        // status is still DOWNLOAD_IDLE, so the failure branch is skipped. Then, with index 0 and
        // nbCoversInQueue 0, the check 0 >= -1 reports the queue finished.
        if (result == null) {
            // erreur pendant le téléchargement de la cover
            errorWhileDownloadCoverContent = true
        } else {
            // Si on était en pleine ecriture quand un onDestroy est arrivé, la chaine renvoyé est normalement "wasWriting"
            if (hasBeenCoverDestroyed == false) {
                // 2.1 cover TERMINÉE
                saveDownloadedCover(currentCoverOffline)
            } else {
                // le stream a été fermé dans le doInBackground, on peut supprimer le fichier
                val lastCoverFile = File(result)
                if (lastCoverFile.exists()) {
                    lastCoverFile.delete()
                    SWLog.i("The last cover file written has been deleted !")
                }
            }
        }

        // Both conditions must hold. The flag is set on any null result, but the status is
        // DOWNLOAD_IO_ERROR only after doInBackground caught an exception.
        if (errorWhileDownloadCoverContent && lastDownloadCoverStatus === SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR) {
            // 2.2 Contenu non téléchargé complètement
            this.operationCoverFailed()
            return
        }

        if (hasBeenCoverDestroyed == false) {
            downloadCoverFinished = true

            // Example: with nbCoversInQueue 3, indexes 0 and 1 are incremented, and at index 2 the
            // check 2 >= 2 reports the queue finished.
            if (indexDownloadCover >= nbCoversInQueue - 1) {
                // 2.3.1 Si la queue est terminée
                this.operationCoverFinished()
            } else {
                // Only the counter moves; no next download is started here.
                indexDownloadCover++
                // 2.3.2 sinon on passe à la cover suivante
            }
        }
    }

    /**
     * Records the cover in SWOfflineManager.mOfflineCoversList, keyed by its content id, and saves
     * the list.
     */
    private fun saveDownloadedCover(coverReference: SWOfflineCoverReference?) {
        // A null reference or a null coverName returns without saving anything.
        val coverName = coverReference?.coverName ?: return
        // The shared map is created on first use, and an entry with the same cover name is
        // replaced.
        if (SWOfflineManager.mOfflineCoversList == null) {
            SWOfflineManager.mOfflineCoversList = ConcurrentHashMap()
        }
        SWOfflineManager.mOfflineCoversList[coverName] = coverReference
        SWOfflineManager.getDefault().saveCoversData()
    }

    private fun operationCoverFinished() {
        SWLog.i("\n \n<== DOWNLOAD COVER FINISHED\n \n")
    }

    private fun operationCoverFailed() {
        SWLog.e("\n \n<== DOWNLOAD COVER FAILED" + " - This cover couldn't be downloaded completely because an error has occurred while download (network, io, etc.), so the cover will be downloaded next time" + "\n \n")
    }

    private fun deleteCoverTempFile(pFile: File?) {
        if (pFile != null) {
            val isDeleted = pFile.delete()
            // The else below pairs with if (isDeleted), so nothing is logged either way unless
            // SWSdk.DEBUG is true.
            if (SWSdk.DEBUG)
                if (isDeleted)
                    SWLog.i("Cover file uncompleted which was writing has been deleted with success")
                else
                    SWLog.w("Cover file uncompleted which was writing has not been deleted !")
        }
    }

    companion object {
        /**
         * Shared by every task. Setting it to true makes a running write loop delete its file and
         * return "wasWriting", and onPostExecute then skips saving and the queue counters.
         */
        var hasBeenCoverDestroyed = false
        var currentDownloadCoverURL: String? = null
        var downloadCoverFinished: Boolean = false
        /**
         * Compared with nbCoversInQueue - 1 in onPostExecute; resetCover sets both to 0 at the
         * start of each download.
         */
        var indexDownloadCover = 0
        var nbCoversInQueue = 0
        var lastDownloadCoverStatus: SWOfflineManager.DOWNLOAD_STATUS? = null
        var errorWhileDownloadCoverContent: Boolean = false
        /**
         * Only 0 and 1 are assigned in doInBackground; a checkStorage result other than -1, 0 or 1
         * keeps the previous value.
         */
        var storagePathToDownloadCover: Int = 0
        var currentCoverOffline: SWOfflineCoverReference? = null

        private fun resetCover() {
            if (SWSdk.getDefault().requestQueue != null) {
                SWSdk.getDefault().requestQueue.cancelAll("SwDownloadCover")
            }

            downloadCoverFinished = true
            // This resets the manager's error flag; this class's errorWhileDownloadCoverContent is
            // left unchanged.
            SWOfflineManager.getDefault().mErrorWhileDownloadContent = false
            indexDownloadCover = 0
            nbCoversInQueue = 0
            lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IDLE
        }
    }

}
