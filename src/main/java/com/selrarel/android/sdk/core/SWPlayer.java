/*
 * Singleton audio player, built on MediaPlayer, that plays a queue of tracks in one of three ways:
 * it streams a URL built from fetched track metadata, it decrypts a downloaded file to a temp file
 * and plays that, or it forwards each command to the cast manager while a cast device is
 * connected. playFrom picks a queue index and calls playTrack, which decrypts an offline copy,
 * requests metadata, or skips ahead when there is no network; the local paths end in setDataSource
 * and prepareAsync, and onPrepared starts playback. Each state change passes through
 * sendPlayerState, which stores currentStatus and notifies weakly held SWPlayerEvent listeners.
 * createStat turns starts, pauses, seeks, stops and completions into stat JSON that is sent online
 * or queued offline. Cast status messages overwrite the same queue, index, repeat and shuffle
 * fields, so the local getters mirror the remote player.
 */
package com.selrarel.android.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.facebook.react.bridge.ReactContext;
import com.selrarel.android.sdk.core.SWOfflineManager.SWDownload;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWChromecastCallback;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;
import com.selrarel.android.sdk.tools.notification.NatifMediaPlayerService;
import com.selrarel.android.sdk.tools.notification.ReactMediaPlayerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player of track
 * <p>
 * To define the preview mode, you can use {@link SWPlayer#forcePreviewInOnlineLastValue}
 */
public class SWPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener, SWChromecastCallback, SWChromecastManager.SWChromecastPlayerEvent {

    /**
     * Milliseconds in an hour (3,600,000) and in a minute (60,000); timeFormatedToString uses them
     * to split a position into hours, minutes and seconds.
     */
    private static final int MS_PER_HOUR = 1000 * 60 * 60;
    private static final int MS_PER_MINUTE = 1000 * 60;
    //region Enum => RepeatState
    public enum REPEAT_STATE {
        /**
         * Each repeat mode carries the string that repeat() sends to the cast manager. parse
         * compares against the same literal strings separately, so a change to one must be
         * mirrored in the other.
         */
        NO_REPEAT("noRepeat"),
        REPEAT_ALL("repeatAll"),
        REPEAT_ONE("repeatOne");

        public final String chromeCastCommand;

        REPEAT_STATE(String pChromeCastCommand) {
            chromeCastCommand = pChromeCastCommand;
        }

        /**
         * Parse a string into REPEAT_STATE value
         *
         * @param repeatState String to parse
         * @return REPEAT_STATE: NO_REPEAT, REPEAT_ALL or REPEAT_ONE else null
         */
        public static REPEAT_STATE parse(final String repeatState) {
            // Matching is exact and case-sensitive. Any other string, including null, yields null,
            // and onChromecastStatusUpdated stores that null as the repeat state.
            if ("noRepeat".equals(repeatState)) {
                return NO_REPEAT;
            } else if ("repeatAll".equals(repeatState)) {
                return REPEAT_ALL;
            } else if ("repeatOne".equals(repeatState)) {
                return REPEAT_ONE;
            }
            return null;
        }
    }
    //endregion

    private final String requestTag = "SwPlayer";
    public boolean hasBeenStopped = false;
    /**
     * Keeps pause() from running twice; start() clears it and pause() sets it.
     */
    public boolean isPaused;
    /**
     * Set when a call starts ringing, so the phone listener resumes at call end only if music was
     * playing when the phone rang.
     */
    public boolean wasPlayingBeforeCall;
    /**
     * Chooses which notification service runNotificationIntent starts; the constructor sets it to
     * true.
     */
    public Boolean isPlayerUsedInReact;

    //region Enum => PlayerState
    /**
     * Player State
     */
    public enum PLAYER_STATE {
        PLAYER_STATE_NO_MUSIC,
        PLAYER_STATE_LOADING_MUSIC,
        PLAYER_STATE_PREPARE,
        PLAYER_STATE_IS_PLAYING,
        PLAYER_STATE_IS_PAUSED,
        PLAYER_STATE_IS_STOPPED,
        PLAYER_STATE_MUSIC_END,
        PLAYER_STATE_MUSIC_ERROR,
        PLAYER_STATE_SEEK, ;

        /**
         * Maps the state strings reported by the cast receiver, with 'buffering' mapped to
         * PREPARE. NO_MUSIC, LOADING_MUSIC, IS_STOPPED and MUSIC_ERROR have no string, and any
         * other input returns null.
         */
        public static PLAYER_STATE parse(final String playerState) {
            if ("buffering".equals(playerState)) {
                return PLAYER_STATE_PREPARE;
            } else if ("playing".equals(playerState)) {
                return PLAYER_STATE_IS_PLAYING;
            } else if ("pause".equals(playerState)) {
                return PLAYER_STATE_IS_PAUSED;
            } else if ("seeked".equals(playerState)) {
                return PLAYER_STATE_SEEK;
            } else if ("end".equals(playerState)) {
                return PLAYER_STATE_MUSIC_END;
            }
            return null;
        }
    }
    //endregion
    public Integer currentDurationPlayedForStat;

    /**
     * Tracklist ID to use for next track to play
     */
    public Integer currentTracklistId;

    /**
     * Tracklist ID that the client is currently listening to
     */
    public Integer currentTracklistIdForStat;

    /**
     * Request tag given to the last playTrack call.
     */
    public Object previousRequestTag;
    /**
     * Define if the preview of the track should be played when online
     */
    public boolean forcePreviewInOnlineLastValue;
    /**
     * Last state passed to sendPlayerState, and null before the first one. The duration and
     * position getters query the engine only while this is paused, playing, seek or music end.
     */
    private PLAYER_STATE currentStatus;
    private AudioManager audioManager;
    private SWTrack track;
    private int currentBufferPercent = 0;
    /**
     * -1 until the first playTrack call.
     */
    private long lastTrackId = -1;
    /**
     * The value '0' stands for no signed-in user; playTrack skips the offline lookup in that case.
     */
    private String lastUserId = "0";
    /**
     * True while the track metadata request is in flight; playListenerV6 clears it as soon as it
     * runs.
     */
    private boolean isCallingWebService;
    /**
     * Only stored and returned by the two accessors below; the seek code in this class does not
     * read it.
     */
    private boolean userCanSeekOverBuffer = true;
    public boolean isOnError;
    private boolean loopOnFirstIndex;
    /**
     * mPlayqueue is the order used for playback. mPlayqueueOriginal keeps the unshuffled order and
     * mPlayqueueShuffled keeps the shuffled one, so shuffle(false) can restore the original order.
     */
    private List<SWTrack> mPlayqueue;
    private List<SWTrack> mPlayqueueOriginal;
    private List<SWTrack> mPlayqueueShuffled;
    /**
     * Position of the current track in mPlayqueue. playFrom, next, previous, the queue edits and
     * cast status messages all update it.
     */
    private int mIndexInPlayqueue;
    /**
     * Read by next() and previous() to decide between replaying, wrapping and stopping at the ends
     * of the queue.
     */
    private REPEAT_STATE mCurrentRepeatState;
    private Runnable mTimerTask;
    private boolean mShuffleEnabled;
    /**
     * Shared decrypter for offline files. It is called once per chunk, with the running chunk
     * index.
     */
    private AESCrypter mAESCrypter;
    //Decrypt
    private Handler handlerDecrypt = new Handler();
    /**
     * The track whose file the posted decrypt task reads. A later playOffline call overwrites it
     * before the task runs.
     */
    private SWTrack offlineTrackToDecrypt;
    private FileOutputStream lFileDecryptedOutputStream = null;
    private FileInputStream lFileToDecryptInputStream = null;
    /**
     * Decrypted copy of the current offline track. The file name is fixed, so each decryption
     * overwrites the previous copy.
     */
    private File fOutputDecrypted;
    //Timer
    private Handler mHandlerTimer = new Handler();
    /**
     * Listeners are held weakly so that a listener nobody else references can be collected.
     * cleanPlayerEvent prunes cleared references before each dispatch, and the copy-on-write list
     * lets the fire methods iterate while listeners register or unregister.
     */
    private List<WeakReference<SWPlayerEvent>> mPlayerEventCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Passed to the offline lookup in playTrack, together with the track id and the user id.
     */
    private long currentContentId;
    private IntentFilter intentHeaderPlugState;
    /**
     * True when a downloaded file plays while there is no network. It starts true, and playTrack
     * recomputes it for every track.
     */
    private boolean mIsPlayingOffline;
    /**
     * Whether the current track has a downloaded copy; createStat sends it as the 'full' field.
     */
    private boolean mIsTrackOffline;
    /**
     * While true, createStat drops every status except 'started'.
     */
    private boolean mIgnoreNextStat;
    /**
     * Last stat status recorded. createStat uses it to drop repeats and the stats that follow
     * 'next', 'previous' or 'completed'.
     */
    private String mPreviousStatusForStat;
    /**
     * Shared cast manager. Whether it has a connected device decides whether each command runs
     * remotely or locally.
     */
    private final SWChromecastManager mChromecastManager = SWChromecastManager.getDefault();
    /**
     * Lets setOnBufferingUpdateListener register this object only once.
     */
    private boolean hasRegisteredBufferListener;
    /**
     * Position in milliseconds carried over from the cast session and captured in onPrepared.
     * While it is non-zero, start and pause seek to it, and the position getters and stats report
     * it. onSeekComplete resets it to 0 after pausing there.
     */
    private int seekToAfterLeavingChromecast;
    /**
     * Receiver for headset-plug broadcasts, registered in the constructor when a context exists.
     */
    private final SWPlayerReceiver receiver;
    /**
     * True for catalogue tracks played through playTrack; false after playSongWithStream.
     */
    public Boolean isTokenNecessary;
    private static SWPlayer _instance = null;
    private PhoneStateListener phoneStateListener;
    /**
     * Tick period of mTimerTask, in milliseconds.
     */
    private int timerRunningEveryMs = 1000;
    /**
     * Queue indexes already tried while there is no network and no downloaded copy. It lets the
     * skip loop in playTrack stop after one full pass.
     */
    private Set<Integer> skippedOfflineTracksIndexSet;
    private ReactContext mReactContext;

    /**
     * Callback of the track metadata request: plays the online stream of the track
     */
    private SWWebServiceResult<SWTrack> playListenerV6 = new SWWebServiceResult<SWTrack>() {
        @Override
        public void onResponse(final SWTrack response, final String jsonResult, final SWError error, final Object requestTag) {
            // Cleared first, so every branch below, including the error branches, ends the
            // in-flight state.
            isCallingWebService = false;
            Log.d("creating stat", "playListenerV6 response:" + response);
            // Request error, a null body and any exception while building the URL all report the
            // same error code, and no source is loaded in those cases.
            if (error != null) {
                if (SWSdk.DEBUG) {
                    SWLog.e("play error : " + error.toString());
                }
                sendPlayerError(new SWError(10004));
            } else if (response != null) {
                try {
                    // The fetched metadata replaces the current track before listeners get
                    // onPlayback, so getTrack already returns it inside that callback.
                    track = response;
                    fireOnPlaybackEvent(track);
                    // buildTrackUrl also consumes currentTracklistId, so the playlist id ends up
                    // only in this URL.
                    final String streamURL = SWPlayer.this.buildTrackUrl(track.track_id);
                    Log.d("creating stat", "playListenerV6 streamURL:" + streamURL);
                    playSongWithPath(streamURL);
                } catch (Exception e) {
                    if (SWSdk.DEBUG) {
                        SWLog.e(e.toString());
                    }
                    sendPlayerError(new SWError(10004));
                }
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.e("play result null");
                }
                sendPlayerError(new SWError(10004));
            }
        }
    };

    /**
     * Private constructor for the singleton SwPlayer
     */
    private SWPlayer() {
        intentHeaderPlugState = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        skippedOfflineTracksIndexSet = new HashSet<>();
        // Starts true; the first playTrack call recomputes it from the network state.
        mIsPlayingOffline = true;
        mIsTrackOffline = false;
        mIgnoreNextStat = false;
        mPreviousStatusForStat = "";
        hasRegisteredBufferListener = false;
        isPlayerUsedInReact = true;
        mPlayqueue = new CopyOnWriteArrayList<>();
        // The default mode loops the whole queue, so next() on the last track wraps to index 0.
        mCurrentRepeatState = REPEAT_STATE.REPEAT_ALL;
        mShuffleEnabled = false;
        seekToAfterLeavingChromecast = 0;
        receiver = new SWPlayerReceiver(SWPlayer.this);
        isTokenNecessary = true;

        // The tick reposts itself on every run, paused or not, and sends a state update only while
        // audio plays. Only removeCallbacks, called in start() and onCompletion, stops the chain.
        mTimerTask = new Runnable() {
            public void run() {
                if (isPlaying()) {
                    sendPlayerState(currentStatus);
                }
                mHandlerTimer.postDelayed(this, timerRunningEveryMs);
            }
        };

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (SWSdk.DEBUG) {
                    SWLog.e("phoneStateListener onCallStateChanged : " + state);
                }
                // An off-hook call (CALL_STATE_OFFHOOK) changes nothing, so the player stays paused
                // from the ringing until the call ends.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // When a cast device is connected, isPlaying reads the cast state and pause()
                    // goes to the cast manager, so a call pauses remote playback too.
                    if (SWPlayer.this.isPlaying()) {
                        wasPlayingBeforeCall = true;
                        SWPlayer.this.pause();
                    } else {
                        wasPlayingBeforeCall = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (wasPlayingBeforeCall == true) {
                        // resume() records a 'resume' stat and then calls play().
                        resume();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Makes this object its own completion, error, seek, buffering and prepared listener and
        // hooks it into the cast manager. The engine reports nothing to this class until this has
        // run.
        addListeners();
        mAESCrypter = AESCrypter.getDefault();

        // Without an SDK context there is no audio manager, headset receiver or phone listener.
        // audioManager then stays null, which the volume methods check for.
        Context ctx = SWSdk.getDefault().getContext();
        if (ctx != null) {
            audioManager = (AudioManager) SWSdk.getDefault().getContext().getSystemService(Context.AUDIO_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            SWSdk.getDefault().getContext().registerReceiver(receiver, filter);

            // Long-term focus is requested once here, and start() asks for transient focus on each
            // start. The result is only logged, and playback goes ahead either way.
            int result = audioManager.requestAudioFocus(SWPlayer.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (SWSdk.DEBUG) {
                    SWLog.d("audio focus granted");
                }
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                if (SWSdk.DEBUG) {
                    SWLog.d("audio focus failed");
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) SWSdk.getDefault().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            skippedOfflineTracksIndexSet.clear();
        }
    }

    /**
     * Set context react
     *
     * @param reactContext context react used by play back
     */
    public void setmReactContext(ReactContext reactContext) {
        this.mReactContext = reactContext;
    }

    public long getCurrentContentId() {
        return this.currentContentId;
    }

    public void setCurrentContentId(long currentContentId) {
        this.currentContentId = currentContentId;
    }

    public void setIsPlayerUsedInReact(Boolean isPlayerUsedInReact) {
        this.isPlayerUsedInReact = isPlayerUsedInReact;
    }

    /**
     * Get instance of player
     *
     * @return instance of SWPlayer
     */
    public static SWPlayer getDefault() {
        // Created on first use. The constructor reads the SDK context, so a first call made before
        // the SDK has a context leaves the instance without an audio manager, headset receiver and
        // phone listener.
        if (_instance == null) {
            _instance = new SWPlayer();
        }
        return _instance;
    }

    /**
     * Needs to be called when a new music set has been set,
     * to clear the list of tracks that has been skipped
     * due to unavailability of network in order to search for offline track
     */
    public void resetSkippedOfflineTracksIndexes() {
        skippedOfflineTracksIndexSet.clear();
    }

    /**
     * Play track
     *
     * @param songId         : SWTrack ID to play
     * @param mainTracklist  : Tracklist reference of that track
     * @param validateToPlay : true to play the preview of the track
     * @param pPreviousTTag  : Request tag
     */
    public void playTrack(final long songId, final Integer mainTracklist, final boolean validateToPlay, final Object pPreviousTTag) {
        // Stat accounting restarts at zero for each new track.
        this.currentDurationPlayedForStat = 0;
        this.isTokenNecessary = true;
        this.previousRequestTag = pPreviousTTag;
        // Stored so that buildTrackUrl picks the preview or the full endpoint, and so that
        // playFrom passes the same choice on to later tracks.
        this.forcePreviewInOnlineLastValue = validateToPlay;
        if (SWSdk.DEBUG) {
            SWLog.e("Launching playMusic");
        }
        currentTracklistIdForStat = mainTracklist;
        lastTrackId = songId;

        // User '0' means signed out, and offline copies are looked up only for a signed-in user.
        if (SWOfflineManager.getDefault().isAuthenticated()) {
            lastUserId = SWOfflineManager.getDefault().getCurrentUser().user_id;
        } else {
            lastUserId = "0";
        }
        SWTrack offlineTrack = null;
        if (!lastUserId.equals("0")) {
            offlineTrack = SWOfflineManager.getDefault().getTrackOfflineWithTrackIdAndUserId(lastTrackId, lastUserId, getCurrentContentId());
        }

        // While a cast device is connected, nothing past the bookkeeping above runs here; playFrom
        // sends the queue to the cast manager instead of calling this method.
        if (isConnectedToChromecast()) {
            return;
        }
        if (offlineTrack != null) {
            mIsTrackOffline = true;
            // A downloaded track plays from its file even when online; this flag only records
            // whether the network was absent.
            if (SWOfflineManager.getDefault().getNetworkState() == SWDownload.NETWORK_NO_CONNECTION) {
                mIsPlayingOffline = true;
            } else {
                mIsPlayingOffline = false;
            }
            if (SWSdk.DEBUG) {
                SWLog.v("## Track available in offline : " + offlineTrack.toString() + "from album : " + offlineTrack.album.title);
            }
            skippedOfflineTracksIndexSet.clear();
            playOffline(offlineTrack);
            if (SWSdk.DEBUG) SWLog.d("STATS started playOffline");
            // The 'started' stat for offline playback is created here, while online playback
            // creates it in playSongWithPath.
            createStat("started");
        } else {
            mIsTrackOffline = false;
            if (SWOfflineManager.getDefault().getNetworkState() != SWDownload.NETWORK_NO_CONNECTION) {
                mIsPlayingOffline = false;
                skippedOfflineTracksIndexSet.clear();
                if (SWSdk.DEBUG) {
                    SWLog.v("## This track isn't available in offline");
                }
                // Set before the request so that the LOADING state below is announced while it is
                // in flight.
                isCallingWebService = true;
                sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_LOADING_MUSIC);
                if (mainTracklist != null) {
                    // Kept only for the online URL; buildTrackUrl appends it and then clears it.
                    currentTracklistId = mainTracklist;
                }
                // The reply arrives in playListenerV6, which builds the stream URL and starts
                // preparation.
                SWRequestFactory.retrieveTrackMetadata(songId, playListenerV6, pPreviousTTag);
            }
            // No network and track not offline: try the next track of the playqueue
            else {
                // Wraps past the end. With a queue of 3 and index 2, the increment gives 3, which
                // is reset to 0.
                if (++mIndexInPlayqueue == getPlayqueue().size()) {
                    mIndexInPlayqueue = 0;
                }
                // Each index is tried once, then the player is paused
                if (!skippedOfflineTracksIndexSet.contains(mIndexInPlayqueue)) {
                    skippedOfflineTracksIndexSet.add(mIndexInPlayqueue);
                    // playFrom calls back into playTrack for that index, so the recursion ends
                    // once a playable track is found or every index is in the set. With a queue of
                    // 3, no network, no downloads and a start at index 0, it tries 1, 2 and 0,
                    // finds 1 already in the set and pauses.
                    playFrom(mIndexInPlayqueue, mainTracklist);
                } else {
                    pause();
                }
            }
        }
    }

    /**
     * Build track URL depending on the replay mode
     *
     * @param id : Track's ID
     * @return Track URL
     */
    public String buildTrackUrl(final long id) {

        String urlString;
        // Endpoint templates contain a format placeholder that receives the track id.
        if (forcePreviewInOnlineLastValue) {
            urlString = String.format(SWConfigManager.getInstance().getEndpoint("playTrackPreview"), id);
        } else {
            urlString = String.format(SWConfigManager.getInstance().getEndpoint("playTrack"), id);
        }
        // getCurrentUser is dereferenced directly, so a current user must exist when a URL is
        // built.
        String params = "?authorization=" + SWOfflineManager.getDefault().getCurrentUser().access_token;

        //Build streamURLString
        String appendParams = "";
        // The id is appended once and then cleared, so later URLs built without a new tracklist id
        // carry no playlist_id.
        if (currentTracklistId != null) {
            appendParams += "&playlist_id=" + currentTracklistId;
            currentTracklistId = null;
        }
        String streamURLString = "https://" + SWRequestFactory.getWsBaseURL() + urlString + params + appendParams;

        return streamURLString;
    }

    /**
     * Play song with URL
     *
     * @param songStream Song's URL
     */
    public void playSongWithStream(final String songStream, String streamTitle, String streamAlbum, String streamCover) {
        // Marks this playback as a plain stream rather than a catalogue track.
        this.isTokenNecessary = false;

        // A track built from the title, album and cover lets listeners show metadata. It replaces
        // the current track, so later stats use it.
        SWTrack streamTrack = new SWTrack(streamTitle, streamAlbum, streamCover);
        getDefault().track = streamTrack;

        if (SWSdk.DEBUG) {
            SWLog.e("playSongWithStream");
        }
        // While casting, only the track is replaced and nothing is sent to the cast device.
        if (!isConnectedToChromecast()) {
            if (SWSdk.DEBUG) {
                SWLog.e("playSongWithStream - isConnectedToChromecast");
            }
            try {
                // reset returns the engine to its idle state, which setDataSource requires.
                reset();
                setDataSource(songStream);

                // AudioAttributes exist from API 21; older versions use the stream type instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    setAudioAttributes(audioAttributes);
                } else {
                    setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
            } catch (Exception e) {
                if (SWSdk.DEBUG) {
                    SWLog.e("Error play stream : " + e.getMessage());
                }
                sendPlayerError(new SWError(10004));
                return;
            }
            // Preparation finishes in onPrepared, which starts playback.
            prepareAsync();
        }
    }

    /**
     * Play song from a path or URL
     *
     * @param localPath Song's path or URL
     */
    private void playSongWithPath(final String localPath) {
        Log.d("Nora", "playSongWithPath");
        if (SWSdk.DEBUG) {
            SWLog.e("playSongWithPath");
        }
        if (!isConnectedToChromecast()) {
            if (SWSdk.DEBUG) {
                SWLog.e("playSongWithPath - isConnectedToChromecast");
            }
            reset();
            try {
                Uri.parse(localPath);
                setDataSource(localPath);
                // The 'started' stat is created as soon as the source is accepted, before
                // preparation ends. createStat drops it if the previous stat was also 'started'.
                this.createStat("started");
            } catch (FileNotFoundException ef) {
                // Both catch paths report the same error and return before prepareAsync, so the
                // engine stays idle with no source.
                Log.e("Nora", "playSongWithPath CATCH fileNotFound e:" + ef.getMessage());
                sendPlayerError(new SWError(10004));
                return;
            } catch (Exception e) {
                Log.e("Nora", "playSongWithPath CATCH e:" + e.getMessage());
                sendPlayerError(new SWError(10004));
                return;
            }
            prepareAsync();
        }
    }

    /**
     * PlayMusic offline when there isn't connection
     *
     * @param pTrackOffline Track offline to play
     */
    private void playOffline(final SWTrack pTrackOffline) {
        if (SWSdk.DEBUG) {
            SWLog.e("playOffline");
        }
        try {
            // When the subscription has expired, offline playback stops here without sending a
            // state or an error.
            boolean isSubExpired = SWRequestFactory.isSubscriptionExpired(true);
            if (isSubExpired) {
                return;
            }

            track = pTrackOffline;
            fireOnPlaybackEvent(track);
            // Kept in a field because the posted task reads it later.
            offlineTrackToDecrypt = pTrackOffline;
            // The new thread only posts the work to handlerDecrypt. The decryption itself runs on
            // the looper of the thread that created the player, since the handler was built there
            // without an explicit looper.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    handlerDecrypt.post(new Runnable() {
                        public void run() {
                            try {

                                if (SWSdk.DEBUG) {
                                    SWLog.e("playOffline - decrypting file : " + offlineTrackToDecrypt.localFilePath);
                                }

                                File fileToRead = new File(offlineTrackToDecrypt.localFilePath);

                                //Check encrypted file exists
                                boolean fileExists = fileToRead.exists();
                                if (!fileExists) {
                                    if (SWSdk.DEBUG) {
                                        SWLog.e("File isn't available anymore !!!!!");
                                    }
                                    // A missing file goes to listeners as an error, with no state
                                    // change.
                                    fireOnPlaybackError(new SWError(10004));
                                    return;
                                }

                                sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_LOADING_MUSIC);

                                long startTime = System.currentTimeMillis();

                                lFileToDecryptInputStream = new FileInputStream(fileToRead);

                                // The size of the encrypted file decides where the decrypted copy
                                // can be written.
                                long fileSize = fileToRead.length();
                                int resultCanWrite = SWStorage.canWriteInInternalStorage(fileSize, false);

                                //Select storage
                                if (resultCanWrite == SWDownload.STORAGE_EXTERNAL) {
                                    // Use external
                                    File fExt = SWSdk.getDefault().getContext().getExternalFilesDir("fr_selrarel_download_sdk");
                                    // Every decryption writes to the same file name, so each track
                                    // overwrites the last one.
                                    fOutputDecrypted = new File(fExt + "/0d3ey7tn4fc");
                                } else if (resultCanWrite == SWDownload.STORAGE_INTERNAL) {
                                    // Use internal
                                    File fInt = SWSdk.getDefault().getContext().getFilesDir();
                                    if (!fInt.exists() || fInt == null) {
                                        fInt.mkdir();
                                    }
                                    fOutputDecrypted = new File(fInt, "0d3ey7tn4fc");
                                }

                                //No storage available
                                if (resultCanWrite == SWDownload.STORAGE_NOT_ENOUGH_SPACE) {
                                    if (SWSdk.DEBUG) {
                                        SWLog.e("Decrypt file can't be done because there isn't space available to write temp decrypt file !!!");
                                    }

                                    // Closes the input stream opened above before leaving. No
                                    // state or error is sent in this case.
                                    if (lFileToDecryptInputStream != null) {
                                        lFileToDecryptInputStream.close();
                                    }

                                    return;
                                }

                                lFileDecryptedOutputStream = new FileOutputStream(fOutputDecrypted);

                                // Reads up to 10000 bytes at a time and decrypts each chunk in
                                // place with its running index, then writes the same number of
                                // bytes. A short final read is passed with its real count.
                                byte[] data = new byte[10000];
                                int count;
                                int blockIndex = 0;
                                while ((count = lFileToDecryptInputStream.read(data, 0, 10000)) != -1) {
                                    mAESCrypter.decrypt(blockIndex, data, 0, count);
                                    blockIndex++;
                                    lFileDecryptedOutputStream.write(data, 0, count);
                                }

                                // Both streams are closed before the engine opens the decrypted
                                // file.
                                lFileDecryptedOutputStream.close();
                                lFileToDecryptInputStream.close();

                                long decryptionTime = System.currentTimeMillis() - startTime;
                                if (SWSdk.DEBUG) {
                                    SWLog.bench("DECRYPTION TIME : " + decryptionTime);
                                }

                                try {
                                    if (offlineTrackToDecrypt != null) {
                                        // reset is needed before setDataSource because the engine
                                        // may still hold the previous source.
                                        reset();

                                        track = offlineTrackToDecrypt;
                                        // With a file descriptor, setDataSource leaves closing it
                                        // to the caller, so the stream is closed right after the
                                        // call.
                                        FileInputStream fis = new FileInputStream(fOutputDecrypted.getAbsolutePath());
                                        setDataSource(fis.getFD());
                                        fis.close();
                                        SWPlayer.this.prepareAsync();
                                    } else {
                                        if (SWSdk.DEBUG) {
                                            SWLog.e("playOffline ERROR");
                                        }
                                        sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_NO_MUSIC);
                                    }
                                } catch (Exception e) {
                                    if (SWSdk.DEBUG) {
                                        SWLog.e("playOffline Error play song : " + e.getMessage());
                                    }
                                    // If the engine rejects the decrypted file, the file is
                                    // deleted and no error reaches listeners.
                                    deleteTempFile(fOutputDecrypted);
                                }

                            } catch (Exception e) {
                                if (SWSdk.DEBUG) {
                                    SWLog.e("Decrypt thread error : " + e);
                                }
                                // Any failure to read, write or decrypt sets NO_MUSIC and deletes
                                // the partial output.
                                sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_NO_MUSIC);
                                deleteTempFile(fOutputDecrypted);
                            }
                        }
                    });
                }
            });
            // The thread only posts a task, so its priority does not apply to the decryption
            // itself.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("playOffline error : " + e.getMessage());
            }
        }
    }

    /**
     * Delete local temp file
     *
     * @param pFile File to delete
     */
    private void deleteTempFile(File pFile) {
        // A null file is ignored. A failed delete is only logged.
        if (pFile != null) {
            boolean isDeleted = pFile.delete();
            if (isDeleted) {
                if (SWSdk.DEBUG) {
                    SWLog.i("Track file decrypted deleted with success");
                }
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.e("Track file decrypted has not been deleted !");
                }
            }
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Every local preparation, online or offline, passes through here, so PREPARE is announced
        // right after the asynchronous call is made.
        super.prepareAsync();
        sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_PREPARE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A position reported by the cast receiver is converted from seconds to milliseconds, for
        // example 42 becomes 42000. The manager's value is then reset to -1 so it is used once,
        // and start() seeks to it.
        if (isConnectedToChromecastApplication() && mChromecastManager.mCurrentTime != -1) {
            seekToAfterLeavingChromecast = mChromecastManager.mCurrentTime * 1000;
            mChromecastManager.mCurrentTime = -1;
        }
        start();

        if (mp.getDuration() == -1) { // unknown duration: notify listeners once without state
            // Listeners get a single update with no state and -1 for both times, on top of the
            // PLAYING update that start() has just sent.
            for (final WeakReference<SWPlayerEvent> pPlayerStateCB : mPlayerEventCallbacks) {
                if (pPlayerStateCB.get() != null) {
                    pPlayerStateCB.get().onTimeUpdate(null, -1, -1);
                } else {
                    if (SWSdk.DEBUG) {
                        SWLog.w("The reference for listener player state is null");
                    }
                }
            }
        }
    }

    @Override
    public void start() throws IllegalStateException {
        isPaused = false;
        isOnError = false;
        // Asks for transient focus on every start; the result is not checked.
        audioManager.requestAudioFocus(SWPlayer.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        super.start();
        if (SWSdk.DEBUG) {
            SWLog.e("start()");
        }
        // The notification service is told before PLAYING is announced to listeners.
        runNotificationIntent("action_play");
        sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PLAYING);

        // Starts the one-second tick that sends the current state and position to listeners while
        // playing. onCompletion removes it, and each start replaces it, so one tick runs at a time.
        mHandlerTimer.removeCallbacks(mTimerTask);
        mHandlerTimer.postDelayed(mTimerTask, timerRunningEveryMs);

        if (fOutputDecrypted != null) {
            fOutputDecrypted.exists();
        }

        // A carried-over cast position makes start seek there. seekTo records its stats, and
        // onSeekComplete then pauses and clears the position, so the track ends up paused where
        // the cast session left it.
        if (seekToAfterLeavingChromecast != 0) {
            seekTo(seekToAfterLeavingChromecast);
        }
    }

    public void play() {
        hasBeenStopped = false;
        if (SWSdk.DEBUG) {
            SWLog.e("play()");
        }

        // While casting, resume goes to the cast manager and nothing local runs.
        if (isConnectedToChromecast()) {
            if (SWSdk.DEBUG) {
                SWLog.e("resume on chromecast");
            }
            mChromecastManager.resume();
        } else {
            try {
                if (SWSdk.DEBUG) {
                    SWLog.e("trying to play");
                }
                if (!isPlaying()) {
                    if (track != null) {
                        if (!hasBeenStopped) {
                            runNotificationIntent("action_play");

                            if (SWSdk.DEBUG) {
                                SWLog.e("currentStatus : " + currentStatus);
                            }

                            // NO_MUSIC means no source is loaded, for example after a cast
                            // disconnect or a failed decryption, so the track is loaded again from
                            // the current queue index instead of restarted.
                            if (currentStatus == SWPlayer.PLAYER_STATE.PLAYER_STATE_NO_MUSIC) {
                                playFrom(mIndexInPlayqueue, null);
                            } else {
                                if (SWSdk.DEBUG) SWLog.d("STATS resume play");
                                // A 'resume' stat is sent only when the last stat was 'paused';
                                // start() creates none itself.
                                if (mPreviousStatusForStat.equalsIgnoreCase("paused")) {
                                    createStat("resume");
                                }
                                start();
                            }
                        } else {
                            if (SWSdk.DEBUG) {
                                SWLog.e("player has been stopped");
                            }
                        }
                    } else {
                        if (SWSdk.DEBUG) {
                            SWLog.e("track unavailable : " + track);
                        }
                    }
                } else {
                    if (SWSdk.DEBUG) {
                        SWLog.e("song is already playing");
                    }
                }
            } catch (Exception e) {
                // Any exception, such as start on an engine with no prepared source, becomes a
                // playback error.
                sendPlayerError(new SWError(10004));
            }
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (SWSdk.DEBUG) {
            SWLog.e("pause()");
        }
        if (isConnectedToChromecast()) {
            mChromecastManager.pause();
        } else {
            // isPaused keeps a second call from sending a duplicate notification, state and stat.
            if (!isPaused) {
                runNotificationIntent("action_pause");
                isPaused = true;
                super.pause();
                sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PAUSED);

                // A position is pending from the chromecast session: seek to it instead of creating a stat
                if (seekToAfterLeavingChromecast != 0) {
                    seekTo(seekToAfterLeavingChromecast);
                } else {
                    if (SWSdk.DEBUG) {
                        SWLog.d("STATS paused pause");
                    }
                    // createStat turns this into 'completed' when the position equals the duration
                    // in whole seconds.
                    createStat("paused");
                }
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.e("player is already on pause");
                }
            }
        }
    }

    public void resume() {
        if (SWSdk.DEBUG) {
            SWLog.e("resume()");
        }
        // Recorded before routing, so play() then sees 'resume' as the last status and does not
        // add a second one.
        createStat("resume");
        if (isConnectedToChromecast()) {
            mChromecastManager.resume();
        } else {
            if (track != null) {
                Log.d("FINT YOU 0", "track pas null");
                play();
            }
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (SWSdk.DEBUG) {
            SWLog.e("stop()");
        }
        if (isConnectedToChromecast()) {
            mChromecastManager.stopCasting();
        } else {
            if (SWSdk.DEBUG) {
                SWLog.d("STATS stopped stop");
            }
            // The stat is created before the engine stops, while createStat can still read the
            // position.
            createStat("stopped");
            super.stop();
            // reset returns the engine to idle, so the next play has to load a source again.
            reset();
            sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_STOPPED);
        }
    }

    public void playerKilledInNotification() {
        // Pauses the engine directly, without touching isPaused and without the notification
        // intent and stat that pause() would send.
        super.pause();
        sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PAUSED);
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (SWSdk.DEBUG) {
            SWLog.d("seekTo : " + msec);
        }
        if (isConnectedToChromecast()) {
            // The cast manager takes whole seconds; 90500 ms becomes 90.
            int mSecToSeconds = msec / 1000;
            mChromecastManager.seek(mSecToSeconds);
        } else {
            // While playing, the 'seeked' stat is recorded before the engine moves, and a 'resume'
            // stat follows. Each stat reads the position, so the order of these calls matters.
            if (isPlaying()) {
                createStat("seeked");
                super.seekTo(msec);
                createStat("resume");
                sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_SEEK);

                if (seekToAfterLeavingChromecast == 0) {
                    if (SWSdk.DEBUG) SWLog.d("STATS paused seekTo");
                }
            } else {
                // When not playing, the engine moves without any stat or state event.
                super.seekTo(msec);
            }
        }
        // Moves the stat baseline to the target in seconds, so the played time of the next stat
        // counts from there.
        currentDurationPlayedForStat = msec / 1000;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (SWSdk.DEBUG) {
            SWLog.e("onCompletion()");
        }
        // Recorded before the end state is sent and before next() loads another track, while the
        // finished track is still current.
        createStat("completed");
        sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_MUSIC_END);
        // The tick stops here, and start() schedules it again when the next track plays.
        mHandlerTimer.removeCallbacks(mTimerTask);
        finished();
        // next() follows the repeat mode: REPEAT_ONE replays the index, REPEAT_ALL wraps at the
        // end and NO_REPEAT stops after the last track.
        next();
    }

    @Override
    public boolean isPlaying() {
        // While casting, the local engine is idle, so "playing" means the last state taken from
        // the cast status.
        if (isConnectedToChromecast()) {
            return currentStatus == PLAYER_STATE.PLAYER_STATE_IS_PLAYING;
        } else {
            return super.isPlaying();
        }
    }

    @Override
    public int getDuration() {
        // Cast durations arrive in seconds and are scaled to milliseconds; -1 means none was
        // reported.
        if (isConnectedToChromecastApplication() && mChromecastManager.mDuration != -1) {
            return mChromecastManager.mDuration * 1000;
        } else {
            int duration = 0;
            try {
                // The engine is queried only in states where it has a prepared source. Otherwise,
                // or when it throws, the result is 0.
                if(currentStatus != null){
                    switch (currentStatus) {
                        case PLAYER_STATE_IS_PAUSED:
                        case PLAYER_STATE_IS_PLAYING:
                        case PLAYER_STATE_SEEK:
                        case PLAYER_STATE_MUSIC_END: {
                            // The max with 0 turns the -1 reported for an unknown length into 0.
                            duration = Math.max(0, super.getDuration());
                        }
                        break;
                    }
                }
            } catch (Exception e) {

            }
            return duration;
        }
    }

    public int getDurationInSec() {
        return Math.max(0, (getDuration() / 1000));
    }

    public String getDurationFormated() {
        if (isConnectedToChromecastApplication() && mChromecastManager.mDuration != -1) {
            return timeFormatedToString(getDuration());
        } else {
            try {
                if(currentStatus != null) {
                    switch (currentStatus) {
                        case PLAYER_STATE_IS_PAUSED:
                        case PLAYER_STATE_IS_PLAYING:
                        case PLAYER_STATE_SEEK:
                        case PLAYER_STATE_MUSIC_END: {
                            return timeFormatedToString(getDuration());
                        }
                    }
                }
            } catch (Exception e) {

            }
            // Shown when no source is loaded.
            return "0:00";
        }
    }

    @Override
    public int getCurrentPosition() {
        // Cast times arrive in seconds and are scaled to milliseconds, as in getDuration.
        if (isConnectedToChromecastApplication() && mChromecastManager.mCurrentTime != -1) {
            return mChromecastManager.mCurrentTime * 1000;
        } else {
            int currentPosition = 0;
            try {
                if (currentStatus != null) {
                    switch (currentStatus) {
                        case PLAYER_STATE_IS_PAUSED:
                        case PLAYER_STATE_IS_PLAYING:
                        case PLAYER_STATE_SEEK:
                        case PLAYER_STATE_MUSIC_END: {
                            // The carried-over cast position wins until onSeekComplete clears it.
                            if (seekToAfterLeavingChromecast != 0) {
                                currentPosition = Math.max(0, seekToAfterLeavingChromecast);
                            } else {
                                currentPosition = Math.max(0, super.getCurrentPosition());
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {

            }

            return currentPosition;
        }
    }

    public int getCurrentPositionInSec() {
        return Math.max(0, (getCurrentPosition() / 1000));
    }

    public String getCurrentPositionFormated() {
        return timeFormatedToString(getCurrentPosition());
    }

    public String getSeekingMovingTimeInSec(int pPercentage) {
        // The argument is formatted as a time in milliseconds.
        return timeFormatedToString(pPercentage);
    }

    /**
     * Convert milliseconds to String "M:SS" or "H:MM:SS"
     *
     * @param millis Time in millisecond to convert
     * @return Converted time in string
     */
    private String timeFormatedToString(long millis) {

        // Hours are shown only when non-zero, and seconds are padded to two digits while minutes
        // are not. For example, 65,000 ms gives "1:05" and 605,000 ms gives "10:05".
        final int hours = (int) (millis / MS_PER_HOUR);
        long tempMillis = millis % (MS_PER_HOUR);
        final int minutes = (int) tempMillis / MS_PER_MINUTE;
        tempMillis %= (MS_PER_MINUTE);
        final int seconds = (int) (tempMillis / (1000));

        final StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            sb.append(hours).append(":");
        }

        sb.append(minutes).append(":").append(String.format("%02d", seconds));

        return sb.toString();
    }

    /**
     * Function to get Progress percentage
     *
     * @param currentDuration Current duration of music
     * @param totalDuration   Total duration of music
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        // Both values are cut to whole seconds first. For example, 45,900 of 180,000 ms gives 45 /
        // 180, which is 25.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        return percentage.intValue();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (SWSdk.DEBUG) {
            SWLog.e("onSeekComplete");
        }

        if (mp == null) {
            return;
        }

        // A seek made for the carried-over cast position ends paused at that position. Clearing
        // the field sends the position getters back to the engine.
        if (seekToAfterLeavingChromecast != 0) {
            seekToAfterLeavingChromecast = 0;
            super.pause();
            sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PAUSED);
            if (SWSdk.DEBUG) {
                SWLog.e("player is now paused");
            }
        } else if (mp.isPlaying()) {
            sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PLAYING);
            if (SWSdk.DEBUG) {
                SWLog.e("player is now playing");
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Converts the percent into milliseconds of buffered audio; 40 percent of a 200,000 ms
        // track gives 80,000.
        int mBuffer = (int) (((double) percent / 100) * getDuration());
        currentBufferPercent = mBuffer;
        fireOnBufferingUpdate(mBuffer);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        // The argument is ignored, and this object is registered the first time only. addListeners
        // in the constructor makes that first call, so later calls have no effect.
        if (!hasRegisteredBufferListener) {
            super.setOnBufferingUpdateListener(this);
            hasRegisteredBufferListener = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("Nora", "onError what " + what + "extra " + extra);

        // Every case sends the same error code except what == -38, which has a code of its own.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sendPlayerError(new SWError(10004));
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sendPlayerError(new SWError(10004));
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                sendPlayerError(new SWError(10004));
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sendPlayerError(new SWError(10004));
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sendPlayerError(new SWError(10004));
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sendPlayerError(new SWError(10004));
                break;
            case -38:
                sendPlayerError(new SWError(10012));
                break;
            default:
                sendPlayerError(new SWError(10004));
                break;
        }

        // After any error the engine is reset to idle, so play() must load a source again.
        mp.reset();
        runNotificationIntent("action_stop");
        isOnError = true;

        // Returning true marks the error as handled, so the engine does not also call
        // onCompletion.
        return true;
    }

    /**
     * Store the new player state and notify listeners
     *
     * @param pStatus State to send
     */
    private void sendPlayerState(final PLAYER_STATE pStatus) {
        // Stored before listeners run, so getDuration and getCurrentPosition, called just below
        // and inside listeners, use the new state to decide whether to query the engine.
        currentStatus = pStatus;

        // While a position from the chromecast session is pending, it is sent as current position
        if (seekToAfterLeavingChromecast != 0) {
            fireOnPlayerStateEvent(pStatus, seekToAfterLeavingChromecast, getDuration());
        } else {
            fireOnPlayerStateEvent(pStatus, getCurrentPosition(), getDuration());
        }
    }

    /**
     * Fire onPlaybackError event
     *
     * @param e Exception to send
     */
    private void sendPlayerError(final Exception e) {
        fireOnPlaybackError(e);
    }

    //region Getters - Setters
    public PLAYER_STATE getStatus() {
        return currentStatus;
    }

    public SWTrack getTrack() {
        return track;
    }

    public boolean isPlayingOffline() {
        return mIsPlayingOffline;
    }

    /**
     * Allow user to seek over buffer
     *
     * @param pCanSeekOverBuffer : true to allow the user to seek over buffer, false to prevent the user from seeking over buffer
     */
    public void setCanSeekOverBuffer(boolean pCanSeekOverBuffer) {
        userCanSeekOverBuffer = pCanSeekOverBuffer;
    }

    public boolean canSeekOverBuffer() {
        return userCanSeekOverBuffer;
    }

    public int getCurrentBuffer() {
        int mDuration = getDuration();
        int mBuffer = (int) (((double) currentBufferPercent / 100) * mDuration);
        return mBuffer;
    }

    //EVENTS FOR VOLUME CONTROL
    public int getVolumeSoundMax() {
        // While casting, volume comes from the connected route; otherwise it comes from the music
        // stream, or is 0 when there is no audio manager.
        if (isConnectedToChromecast()) {
            return mChromecastManager.getCurrentDeviceConnected().getVolumeMax();
        }
        if (audioManager == null) {
            return 0;
        }
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolumeSound() {
        if (isConnectedToChromecast()) {
            return mChromecastManager.getCurrentDeviceConnected().getVolume();
        }
        if (audioManager == null) {
            return 0;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void changeVolumeSound(boolean pIsUp) {
        if (isConnectedToChromecast()) {
            // The cast route takes a relative step of +1 or -1.
            int direction = (pIsUp) ? 1 : -1;
            mChromecastManager.getCurrentDeviceConnected().requestUpdateVolume(direction);
        } else {
            if (audioManager == null) {
                return;
            }
            // FLAG_SHOW_UI also shows the system volume panel.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    pIsUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    public int updateVolume(int pVolumeDelta) {
        if (isConnectedToChromecast()) {
            // Clamped to the range 0 to the maximum. With volume 9, maximum 10 and a delta of +3,
            // the result is 10.
            int currentVolume = mChromecastManager.getCurrentDeviceConnected().getVolume() + pVolumeDelta;
            if (currentVolume < 0) {
                currentVolume = 0;
            } else if (currentVolume > mChromecastManager.getCurrentDeviceConnected().getVolumeMax()) {
                currentVolume = mChromecastManager.getCurrentDeviceConnected().getVolumeMax();
            }
            mChromecastManager.getCurrentDeviceConnected().requestSetVolume(currentVolume);

        } else {
            if (audioManager == null) {
                return 0;
            }
            int currentVolume = SWPlayer.getDefault().getVolumeSound() + pVolumeDelta; //get the current volume
            if (currentVolume < 0) {
                currentVolume = 0;
            } else if (currentVolume > SWPlayer.getDefault().getVolumeSoundMax()) {
                currentVolume = SWPlayer.getDefault().getVolumeSoundMax();
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
        }

        return getVolumeSound();
    }

    public void setVolumeSound(float pValue) {
        // Only the local music stream is set here, even while a cast device is connected.
        if (audioManager == null) {
            return;
        }
        int streamMaxVolume = getVolumeSoundMax();
        // pValue is a fraction of the maximum. For example, 0.5 of a maximum of 15 gives 7 after
        // truncation.
        int newVolume = (int) (streamMaxVolume * pValue);
        Log.d("Hugo", String.format("MaxVolume : %d", getVolumeSoundMax()));
        Log.d("Hugo", String.format("NeWVol : %d", newVolume));
        Log.d("Hugo", String.format("value : %f", pValue));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
    }
    //endregion

    /**
     * Record a playback stat and send it, or store it when offline
     *
     * @param pStatus : stat status (started, paused, resume, seeked, stopped, completed...)
     */
    public void createStat(final String pStatus) {
        // This local hides the currentStatus field, so the player state is read below as
        // this.currentStatus.
        String currentStatus = pStatus;
        //If previous status is same as current status, already done, stop propagate
        if (mPreviousStatusForStat.equalsIgnoreCase(currentStatus)) {
            // Only a repeated 'paused' or 'started' is dropped; other statuses may repeat.
            if (currentStatus.equalsIgnoreCase("paused") || currentStatus.equalsIgnoreCase("started")) {
                Log.d("Creating stat", "ignored : " + currentStatus);
                return;
            }
        }

        //Don't create a stat if previous stat is next, previous or completed, except for started
        if (!currentStatus.equalsIgnoreCase("started")) {
            if (mIgnoreNextStat || mPreviousStatusForStat.equalsIgnoreCase("next") || mPreviousStatusForStat.equalsIgnoreCase("previous") || mPreviousStatusForStat.equalsIgnoreCase("completed")) {
                Log.d("Creating stat", "ignored : " + currentStatus);
                // A dropped 'paused' leaves the previous status as it was, while any other dropped
                // status replaces it. For example, after 'completed' a 'seeked' is dropped and
                // becomes the previous status, so a following 'paused' goes through.
                if (!currentStatus.equalsIgnoreCase("paused")) {
                    mPreviousStatusForStat = currentStatus;
                }
                return;
            }
        }

        //A pause at the end of the track is recorded as completed
        if (currentStatus.equalsIgnoreCase("paused") && getCurrentPositionInSec() == getDurationInSec()) {
            Log.d("Creating stat", "transformed : " + currentStatus);
            currentStatus = "completed";
        }

        Log.d("Creating stat", "status : " + currentStatus);
        // Recorded before the track check, so the status counts for the duplicate checks even when
        // no track exists.
        mPreviousStatusForStat = currentStatus;
        SWTrack track = this.track;
        if (track == null) {
            return;
        }
        if (SWUtils.isStringEmpty(currentStatus)) {
            return;
        }

        JSONObject jsonTrackStats = new JSONObject();
        try {
            jsonTrackStats.put("status", currentStatus);
            if (SWOfflineManager.getDefault().getNetworkState() == SWDownload.NETWORK_NO_CONNECTION) {
                jsonTrackStats.put("id", track.track_id);
            } else {
                jsonTrackStats.put("id", track.track_id);
            }
            long unixTimeMillisecond = (new Date()).getTime();
            // Unix time in whole seconds.
            jsonTrackStats.put("creation_datetime", Math.floor(unixTimeMillisecond / 1000L));

            int seek = 0;
            // For 'stopped' after the track ended, the duration is reported; otherwise the current
            // position is.
            if (currentStatus.equalsIgnoreCase("stopped")) {
                if (this.currentStatus == SWPlayer.PLAYER_STATE.PLAYER_STATE_MUSIC_END) {
                    seek = getDurationInSec();
                } else {
                    seek = getCurrentPositionInSec();
                }
            } else if (currentStatus.equalsIgnoreCase("started")) {
                // 'started' reports 0 unless a cast position is pending.
                seek = seekToAfterLeavingChromecast == 0 ? 0 : seekToAfterLeavingChromecast;
            } else {
                seek = seekToAfterLeavingChromecast == 0 ? getCurrentPositionInSec() : seekToAfterLeavingChromecast;
            }

            // The position is capped at the track duration, then the baseline is subtracted. A
            // pause at 95 s with a baseline of 60 s and a duration of 200 gives a time of 35; a
            // negative result becomes 0.
            int actualTimePlayed = (seek <= track.duration ? seek : track.duration);
            int time = actualTimePlayed - currentDurationPlayedForStat;
            time = time < 0 ? 0 : time;

            // 'resume' always reports 0 played time.
            if (currentStatus.equalsIgnoreCase("resume")) {
                jsonTrackStats.put("time", 0);
            } else {
                jsonTrackStats.put("time", time);
            }

            // After 'paused' or 'seeked' the baseline moves to the current position, so the next
            // stat counts from there. Any other status resets it to 0.
            if (currentStatus.equalsIgnoreCase("paused") || currentStatus.equalsIgnoreCase("seeked")) {
                currentDurationPlayedForStat = getCurrentPositionInSec();
            } else {
                currentDurationPlayedForStat = 0;
            }

            jsonTrackStats.put("device_type", "mobile");
            jsonTrackStats.put("playlist_id", currentTracklistIdForStat);
            if (SWOfflineManager.getDefault().getNetworkState() != SWDownload.NETWORK_NO_CONNECTION) {
                jsonTrackStats.put("play_mode", "online");
            } else {
                jsonTrackStats.put("play_mode", "offline");
            }
            if (currentStatus.equalsIgnoreCase("started")) {
                jsonTrackStats.put("current_position", 0);
            } else {
                jsonTrackStats.put("current_position", getCurrentPositionInSec());
            }
            jsonTrackStats.put("full", mIsTrackOffline);
            jsonTrackStats.put("format", SWConfigManager.getInstance().getQuality());
        } catch (JSONException e) {
            if (SWSdk.DEBUG) {
                SWLog.e("createStat error : " + e.toString());
            }
            return;
        }

        // Online, this stat is sent at once and stored offline stats are flushed too. Offline, it
        // is queued, but only for a signed-in user.
        if (SWOfflineManager.getDefault().getNetworkState() != SWDownload.NETWORK_NO_CONNECTION) {
            // Creating
            JSONArray stats = new JSONArray();
            stats.put(jsonTrackStats);

            Log.d("stat", "before pushing");

            // Pushing
            SWRequestFactory.stats(stats, new SWWebServiceResult<Boolean>() {
                @Override
                public void onResponse(Boolean response, String jsonResult, SWError error, Object requestTag) {
                    // The response is only logged, and nothing here resends a failed stat.
                    Log.d("stat", "onResponse : " + jsonResult);
                }
            }, requestTag);
            SWOfflineManager.getDefault().getAndSendOfflineStats();
        } else if (SWOfflineManager.getDefault().isAuthenticated()) { // offline stats are only stored for a logged in user
            SWOfflineManager.getDefault().addOfflineStats(jsonTrackStats);
        }

        SWLog.d("Creating stat : " + jsonTrackStats.toString());
    }

    //region Override functions for Context Media Play

    @Override
    public void onDeviceConnected(final MediaRouter.RouteInfo pDevice) {
        if (SWSdk.DEBUG) {
            SWLog.d("############################################################################");
            SWLog.d("SwPlayer - " + pDevice.getName() + " connected !");
            SWLog.d("############################################################################");
        }

        // Only logs. Remote playback is started by onApplicationConnected.
        if (track == null) {
            if (SWSdk.DEBUG) {
                SWLog.w("Cannot begin cast on device connection because track is null!");
            }
        }
    }

    @Override
    public void onDeviceOffline(MediaRouter.RouteInfo pDevice) {

    }

    @Override
    public void onDeviceDisconnected(final MediaRouter.RouteInfo pDevice, SWError error) {
        // Acts only once the manager no longer has a device. NO_MUSIC makes play() reload from the
        // queue, and when there is no error the current index is played again locally.
        if (!isConnectedToChromecast()) {
            currentStatus = SWPlayer.PLAYER_STATE.PLAYER_STATE_NO_MUSIC;
            sendPlayerState(currentStatus);

            if (error == null) {
                playFrom(mIndexInPlayqueue, null);
            }
        }
    }

    @Override
    public void onDeviceOnline(MediaRouter.RouteInfo pDevice) {

    }

    @Override
    public void onDeviceUpdate(MediaRouter.RouteInfo pDevice) {

    }

    @Override
    public void onDeviceVolumeChanged(MediaRouter.RouteInfo pDevice, int pVolume) {

    }

    @Override
    public void onApplicationConnected(final boolean pWasAlreadyRunning) {
        if (SWSdk.DEBUG) {
            SWLog.d("############################################################################");
            SWLog.d("SwPlayer - onApplicationConnected !");
            SWLog.d("############################################################################");
        }
        // super.isPlaying checks the local engine, because the overridden isPlaying now reads the
        // cast state.
        if (super.isPlaying()) {
            super.pause();
            if (SWSdk.DEBUG) {
                SWLog.d("STATS stopped onApplicationConnected");
            }
        }
        // A newly launched receiver gets the queue through playFrom, which sends it to the cast
        // manager with the current position. A receiver that was already running keeps its own
        // queue.
        if (!pWasAlreadyRunning) {
            playFrom(mIndexInPlayqueue, null);
        }
    }


    @Override
    public void onApplicationDisconnected() {
        if (SWSdk.DEBUG) {
            SWLog.w("############################################################################");
            SWLog.w("SwPlayer - onApplicationDisconnected !");
            SWLog.w("############################################################################");
        }
    }

    @Override
    public void onChromecastStatusUpdated(final String pJsonResult) {
        if (SWUtils.isStringEmpty(pJsonResult)) {
            return;
        }

        try {
            JSONObject jsonCallback = new JSONObject(pJsonResult);
            if (jsonCallback.has("type") && !jsonCallback.isNull("type")) {
                String typeStatus = jsonCallback.getString("type");
                // parse returns null for 'status', 'repeat', 'time' and 'shuffle', so those reach
                // their own branches below; the playback strings map to a state.
                PLAYER_STATE playState = PLAYER_STATE.parse(typeStatus);
                // A full status message overwrites repeat, shuffle, index, state, track and the
                // queues in turn.
                if (typeStatus.equals("status")) {
                    if (jsonCallback.has("repeat")) {
                        // An unknown repeat string stores null.
                        mCurrentRepeatState = REPEAT_STATE.parse(jsonCallback.getString("repeat"));
                    }
                    if (jsonCallback.has("shuffle")) {
                        mShuffleEnabled = jsonCallback.getBoolean("shuffle");
                    }
                    if (jsonCallback.has("index")) {
                        if (!jsonCallback.isNull("index")) {
                            mIndexInPlayqueue = jsonCallback.getInt("index");
                        }
                    }
                    if (jsonCallback.has("state")) {
                        if (jsonCallback.isNull("state")) {
                            sendPlayerState(SWPlayer.PLAYER_STATE.PLAYER_STATE_NO_MUSIC);
                        } else {
                            PLAYER_STATE state = PLAYER_STATE.parse(jsonCallback.getString("state"));
                            if (state != null) {
                                sendPlayerState(state);
                                if (state == SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PLAYING) {
                                    if (jsonCallback.has("track") && !jsonCallback.isNull("track")) {
                                        // The track is rebuilt from the JSON only when the
                                        // reported state is playing.
                                        track = new SWTrack(jsonCallback.get("track").toString());
                                        fireOnPlaybackEvent(track);
                                    }
                                }
                            }
                        }
                    }
                    // Without 'tracklist' the queue becomes null. When 'shuffleTracklist' is also
                    // present it replaces the queue again, so the shuffled list becomes the
                    // playback order.
                    if (jsonCallback.has("tracklist")) {
                        JSONArray customPlaylist = jsonCallback.getJSONArray("tracklist");
                        List<SWTrack> tracklist = new CopyOnWriteArrayList<>();
                        for (int i = 0, len = customPlaylist.length(); i < len; i++) {
                            tracklist.add(new SWTrack(String.valueOf(customPlaylist.optJSONObject(i))));
                        }
                        mPlayqueueOriginal = new CopyOnWriteArrayList<>(tracklist);
                        mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueOriginal);
                        fireOnPlayqueueChanged();
                    } else {
                        mPlayqueue = null;
                    }
                    if (jsonCallback.has("shuffleTracklist")) {
                        JSONArray customPlaylist = jsonCallback.getJSONArray("shuffleTracklist");
                        List<SWTrack> tracklist = new CopyOnWriteArrayList<>();
                        for (int i = 0, len = customPlaylist.length(); i < len; i++) {
                            tracklist.add(new SWTrack(String.valueOf(customPlaylist.optJSONObject(i))));
                        }
                        mPlayqueueShuffled = new CopyOnWriteArrayList<>(tracklist);
                        mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueShuffled);
                        fireOnPlayqueueChanged();
                    } else {
                        mPlayqueueShuffled = null;
                    }


                    //Handle when playqueue is set, by a playlist for instance
                    if (mPlayqueue != null && mPlayqueue.size() > 0) {
                        // Keeps the current track matched, by id, to the entry at the reported
                        // index.
                        if (track == null || track.track_id != mPlayqueue.get(mIndexInPlayqueue).track_id) {
                            track = mPlayqueue.get(mIndexInPlayqueue);
                        }
                    }
                } else if (playState != null) {
                    // Playback messages ('playing', 'pause', 'buffering', 'seeked', 'end') only
                    // update the state; on 'playing' they also update the track and the index.
                    sendPlayerState(playState);

                    if (playState == SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PLAYING) {
                        if (jsonCallback.has("track") && !jsonCallback.isNull("track")) {
                            track = new SWTrack(jsonCallback.get("track").toString());
                            fireOnPlaybackEvent(track);
                        }

                        if (jsonCallback.has("index") && !jsonCallback.isNull("index")) {
                            mIndexInPlayqueue = jsonCallback.getInt("index");
                        }
                    }
                } else if (typeStatus.equals("repeat")) {
                    if (jsonCallback.has("action") && !jsonCallback.isNull("action")) {
                        mCurrentRepeatState = REPEAT_STATE.parse(jsonCallback.getString("action"));
                    }
                } else if (typeStatus.equals("time")) {
                    // Time ticks resend the current state, so listeners get a fresh position from
                    // the cast values.
                    if (this.isPlaying()) {
                        sendPlayerState(currentStatus);
                    }
                } else if (typeStatus.equals("shuffle")) {

                    if (jsonCallback.has("enable") && !jsonCallback.isNull("enable")) {
                        mShuffleEnabled = jsonCallback.getBoolean("enable");
                    }
                    if (jsonCallback.has("tracklist")) {
                        JSONArray customPlaylist = jsonCallback.getJSONArray("tracklist");
                        List<SWTrack> tracklist = new CopyOnWriteArrayList<>();
                        for (int i = 0, len = customPlaylist.length(); i < len; i++) {
                            tracklist.add(new SWTrack(String.valueOf(customPlaylist.optJSONObject(i))));
                        }
                        // The single 'tracklist' is stored as the shuffled or the original list,
                        // depending on the enable flag read just above.
                        if (mShuffleEnabled) {
                            mPlayqueueShuffled = new CopyOnWriteArrayList<>(tracklist);
                            mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueShuffled);
                            fireOnPlayqueueChanged();
                        } else {
                            mPlayqueueOriginal = new CopyOnWriteArrayList<>(tracklist);
                            mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueOriginal);
                            fireOnPlayqueueChanged();
                        }
                    }
                    if (jsonCallback.has("index") && !jsonCallback.isNull("index")) {
                        mIndexInPlayqueue = jsonCallback.getInt("index");
                    }

                    //Handle when playqueue is set, by a playlist for instance
                    if (mPlayqueue != null && mPlayqueue.size() > 0) {
                        if (track == null || track.track_id != mPlayqueue.get(mIndexInPlayqueue).track_id) {
                            track = mPlayqueue.get(mIndexInPlayqueue);
                        }
                    }
                }

                // Every message that has a type, handled or not, is passed unchanged to listeners.
                fireOnChromecastUpdatedEvent(jsonCallback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(SWError error) {
    }

    /**
     * A connected route is enough here. isConnectedToChromecastApplication also requires the
     * receiver app to have started, and the position and duration getters use that stricter check.
     */
    public boolean isConnectedToChromecast() {
        return mChromecastManager != null && mChromecastManager.getCurrentDeviceConnected() != null;
    }

    /**
     * Check if we are connected to Chromecast and Application launched
     *
     * @return True if connected to Chromecast and Application launched, otherwise false
     */
    public boolean isConnectedToChromecastApplication() {
        return mChromecastManager != null && mChromecastManager.getCurrentDeviceConnected() != null && mChromecastManager.isReceiverStarted();
    }

    //endregion

    //region PlayQueue and Playing features
    public void setPlayqueue(final List<SWTrack> pPlayqueue) {
        // An index of -1 sets the queue without playing anything.
        setPlayqueue(pPlayqueue, -1);
    }

    public void setPlayqueue(final List<SWTrack> pPlayqueue, final int pIndexToPlay) {
        if (pPlayqueue == null || pPlayqueue.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.e("Can't set an empty or a null playqueue!");
            }
            return;
        }
        if (mPlayqueue == null) {
            mPlayqueue = new CopyOnWriteArrayList<>();
        } else {
            if (mPlayqueue != null) {
                mPlayqueue.clear();
                mPlayqueue = new CopyOnWriteArrayList<>();
            }
        }
        if (SWSdk.DEBUG) {
            SWLog.e("setting playqueue : " + mPlayqueue.toString());
        }
        // The original order is kept for un-shuffling, and mShuffleEnabled keeps its current
        // value.
        mPlayqueueOriginal = new CopyOnWriteArrayList<>(pPlayqueue);
        mPlayqueue.addAll(pPlayqueue);
        fireOnPlayqueueChanged();

        // Plays only when the index lies inside the new queue.
        if (pIndexToPlay >= 0 && pIndexToPlay <= (mPlayqueue.size() - 1)) {
            playFrom(pIndexToPlay, null);
        }
    }

    /**
     * Set playqueue to an album and play it from first track
     *
     * @param pAlbum Album to play
     */
    public void playAlbum(final SWAlbum pAlbum) {
        if (pAlbum == null) {
            return;
        }
        // With no tracks on the album, they are fetched and played from index 0. A failed or empty
        // response is ignored without notice.
        if (pAlbum.getTracks() == null) {
            String endpoint = String.format(SWConfigManager.getInstance().getEndpoint("playAlbum"), pAlbum.album_id);
            SWRequestFactory.getTracks(endpoint, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
                @Override
                public void onResponse(CopyOnWriteArrayList<SWTrack> response, String jsonResult, SWError error, Object requestTag) {
                    if (error == null && response != null && response.size() > 0) {
                        setPlayqueue(response, 0);
                    }
                }
            }, "playAlbum");
        } else {
            setPlayqueue(pAlbum.getTracks(), 0);
        }
    }

    public void playAlbum(final long albumId) {
        String endpoint = String.format(SWConfigManager.getInstance().getEndpoint("playAlbum"), albumId);
        SWRequestFactory.getTracks(endpoint, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> response, String jsonResult, SWError error, Object requestTag) {
                if (error == null && response != null && response.size() > 0) {
                    setPlayqueue(response, 0);
                }
            }
        }, "getAlbumTracks");
    }

    /**
     * Set playqueue to a tracklist and play it from first track
     *
     * @param pTracklist Tracklist to play
     */
    public void playTracklist(final SWTrackList pTracklist) {
        if (pTracklist == null) {
            return;
        }
        String endpoint = String.format(SWConfigManager.getInstance().getEndpoint("playTracklist"), pTracklist.tracklist_id);

        // Same flow as playAlbum: fetch the tracks when none are set, then play from index 0.
        if (pTracklist.getTracks() == null) {
            SWRequestFactory.getTracks(endpoint, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
                @Override
                public void onResponse(CopyOnWriteArrayList<SWTrack> response, String jsonResult, SWError error, Object requestTag) {
                    if (error == null && response != null && response.size() > 0) {
                        setPlayqueue(response, 0);
                    }
                }
            }, "playTracklist");
        } else {
            setPlayqueue(pTracklist.getTracks(), 0);
        }
    }

    public void playTracklist(final long tracklistId) {
        if (SWSdk.DEBUG) {
            SWLog.e("playTracklist with ID : " + tracklistId);
        }
        String endpoint = String.format(SWConfigManager.getInstance().getEndpoint("playTracklist"), tracklistId);
        SWRequestFactory.getTracks(endpoint, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> response, String jsonResult, SWError error, Object requestTag) {
                if (SWSdk.DEBUG) {
                    SWLog.e("playTracklist response : " + response);
                }
                if (error == null && response != null && response.size() > 0) {
                    setPlayqueue(response, 0);
                }
            }
        }, "playTracklist");
    }

    public void addTrack(final SWTrack pTrack) {
        addTrack(pTrack, -1);
    }

    public void addTrack(final SWTrack pTrack, int pIndexToInsert) {
        if (pTrack == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("Can't add a null track into playqueue!");
            }
            return;
        }

        int initialQueueSize = mPlayqueue.size();

        // Out-of-range indexes, including -1, mean append; index 5 on a queue of 3 appends.
        if (pIndexToInsert < 0 || pIndexToInsert > initialQueueSize) {
            pIndexToInsert = -1;
        }

        if (mPlayqueue == null) {
            mPlayqueue = new CopyOnWriteArrayList<>();
        }

        // The current index is looked up by track id before the insertion.
        if (track != null) {
            mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(track, mPlayqueue);
        }

        if (pIndexToInsert >= 0) {
            mPlayqueue.add(pIndexToInsert, pTrack);
        } else {
            mPlayqueue.add(pTrack);
        }

        fireOnPlayqueueChanged();

        // The original list always gets the track at its end, whatever the index.
        if (mPlayqueueOriginal != null) {
            mPlayqueueOriginal.add(pTrack);
        }

        // The cast manager gets the adjusted index, with -1 meaning append.
        if (isConnectedToChromecast()) {
            mChromecastManager.addTrack(pTrack, pIndexToInsert);
        }
    }

    public void addTracks(final List<SWTrack> pTracks) {
        addTracks(pTracks, -1);
    }

    public boolean addTracks(final List<SWTrack> pTracks, int pIndexToInsert) {
        if (pTracks == null || pTracks.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.e("Can't add an empty or a null list of tracks into playqueue!");
            }
            return false;
        }
        boolean returnVal = false;

        int initialQueueSize = mPlayqueue.size();

        if (pIndexToInsert < 0 || pIndexToInsert > initialQueueSize) {
            pIndexToInsert = -1;
        }

        if (mPlayqueue == null) {
            mPlayqueue = new CopyOnWriteArrayList<>();
        }

        if (track != null) {
            mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(track, mPlayqueue);
        }

        if (pIndexToInsert >= 0) {
            returnVal = mPlayqueue.addAll(pIndexToInsert, pTracks);
        } else {
            returnVal = mPlayqueue.addAll(pTracks);
        }

        // Listeners are notified only when the list actually changed.
        if (returnVal) {
            fireOnPlayqueueChanged();
        }

        if (mPlayqueueOriginal != null) {
            mPlayqueueOriginal.addAll(pTracks);
        }

        if (isConnectedToChromecast()) {
            mChromecastManager.addTracks(pTracks, pIndexToInsert);
        }

        return returnVal;
    }

    public Boolean removeTrack(SWTrack pTrack) {
        // indexOf uses SWTrack's equals, while the index overload below matches the current track
        // by track_id.
        Integer index = mPlayqueue.indexOf(pTrack);
        if (index == -1) {
            return false;
        } else {
            return removeTrack(index.intValue()) != null;
        }
    }

    public SWTrack removeTrack(final int pIndexToRemove) {
        if (isPlayqueueEmpty()) {
            if (SWSdk.DEBUG) {
                SWLog.e("Can't remove a track from an empty playqueue!");
            }
            return null;
        }
        int playqueueSize = mPlayqueue.size();
        // Rejects indexes outside 0 to size - 1 and returns null.
        if (pIndexToRemove < 0 || pIndexToRemove >= playqueueSize) {
            if (SWSdk.DEBUG) {
                SWLog.e("Position to remove out of bounds");
            }
            return null;
        }
        SWTrack trackToRemove = mPlayqueue.get(pIndexToRemove);
        if (trackToRemove == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("Track to remove not found from playqueue");
            }
            return null;
        }

        SWTrack trackRemoved = mPlayqueue.remove(pIndexToRemove);

        if (trackRemoved != null) {
            if (track != null) {
                // When the current track is removed, the index stays on the slot that now holds
                // the next track. It falls back to 0 when that slot is past the end or when one
                // track remains.
                if (track.track_id == trackRemoved.track_id) {
                    if (!isPlayqueueEmpty()) {
                        if ((mPlayqueue != null && mPlayqueue.size() == 1) || mIndexInPlayqueue >= mPlayqueue.size()) {
                            mIndexInPlayqueue = 0;
                        }
                    } else {
                        mIndexInPlayqueue = 0;
                    }
                } else {
                    // When another track is removed, the current track is found again by id, so
                    // removing an earlier entry shifts the index down; a current index of 4
                    // becomes 3 after removing index 1.
                    mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(track, mPlayqueue);
                }
            }

            fireOnPlayqueueChanged();

            // Attempt to delete from mPlayqueueOriginal if not null
            if (mPlayqueueOriginal != null && mPlayqueueOriginal.size() > 0) {
                int index = getIndexFromPlayqueueWithTrack(trackRemoved, mPlayqueueOriginal);
                if (index != -1) {
                    mPlayqueueOriginal.remove(index);
                }
            }

            if (isConnectedToChromecast()) {
                mChromecastManager.removeTrack(trackRemoved, pIndexToRemove);
            }
        }

        return trackRemoved;
    }

    public boolean emptyPlayqueue() {
        if (mPlayqueue != null) {
            mPlayqueue.clear();
            mPlayqueue = new CopyOnWriteArrayList<>();

            fireOnPlayqueueChanged();
        }

        // The cast queue is cleared and a status request is sent.
        if (isConnectedToChromecast() && isPlayqueueEmpty()) {
            mChromecastManager.emptyPlayqueue();
            mChromecastManager.requestStatus();
        }

        return isPlayqueueEmpty();
    }


    public void resetPlayer() {
        track = null;
        if (mPlayqueue != null) {
            mPlayqueue.clear();
            mPlayqueue = new CopyOnWriteArrayList<>();

            fireOnPlayqueueChanged();
        }
        reset();
    }


    public void playFrom(final int pIndexToPlay, final Integer mainTracklist) {
        if (SWSdk.DEBUG) {
            SWLog.e("playFrom");
        }
        if (isPlayqueueEmpty()) {
            if (SWSdk.DEBUG) {
                SWLog.e("2. Can't play an empty playqueue!");
            }
            return;
        }
        final int queueSize = mPlayqueue.size();
        // The current user is read without a check, so one must exist.
        lastUserId = SWOfflineManager.getDefault().getCurrentUser().user_id;
        if (pIndexToPlay >= 0 && pIndexToPlay <= queueSize) {
            mIndexInPlayqueue = pIndexToPlay;

            if (isConnectedToChromecast()) {
                if (SWSdk.DEBUG) {
                    SWLog.e("playFrom - chromecastManager play");
                }
                // While casting, the whole queue, the chosen track id and the local position in
                // seconds go to the cast manager.
                mChromecastManager.play(mPlayqueue, mPlayqueue.get(pIndexToPlay).track_id, getCurrentPositionInSec());
            } else {
                track = getTrackFromPlayqueueWithIndex(pIndexToPlay, mPlayqueue);
                if (track != null) {
                    if (SWSdk.DEBUG) {
                        SWLog.e("calling Playmusic with track : " + track.toString());
                    }
                    // Keeps the preview choice from the last playTrack call and passes the fixed
                    // player tag as the request tag.
                    playTrack(track.track_id, mainTracklist, forcePreviewInOnlineLastValue, requestTag);
                } else {
                    if (SWSdk.DEBUG) {
                        SWLog.e("3. Can't play an empty playqueue!");
                    }
                }

            }
        } else {
            if (SWSdk.DEBUG) {
                SWLog.e("Index to play is out of bounds!");
            }
        }
    }
    //endregion

    //region Playing controls
    public void previous() {
        if (isConnectedToChromecast()) {
            mChromecastManager.previous();
        } else if (!isPlayqueueEmpty()) {
            // Listeners are told before the new track loads.
            fireOnPreviousPressed();
            if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ONE) {
                playFrom(mIndexInPlayqueue, null);
            } else {
                // At index 0, REPEAT_ALL jumps to the last track and NO_REPEAT does nothing; a
                // queue of 5 goes to index 4.
                if (mIndexInPlayqueue == 0) {
                    if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ALL) {
                        playFrom(mPlayqueue.size() - 1, null); // play last track
                    }
                } else {
                    int newIndex = mIndexInPlayqueue - 1;
                    playFrom(newIndex, null);
                }
            }
        }
    }

    public void finished() {
        fireOnFinished();
    }

    public void next() {
        if (isConnectedToChromecast()) {
            mChromecastManager.next();
        } else if (!isPlayqueueEmpty()) {
            fireOnNextPressed();
            if (SWSdk.DEBUG) SWLog.d("STATS stopped onCompletion");
            if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ONE) {
                playFrom(mIndexInPlayqueue, null);
            } else {
                // At or past the last index, REPEAT_ALL wraps to 0 and NO_REPEAT leaves playback
                // ended.
                if (mIndexInPlayqueue >= mPlayqueue.size() - 1) {
                    if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ALL) {
                        playFrom(0, null); // play first track
                    }
                } else {
                    int newIndex = mIndexInPlayqueue + 1;
                    playFrom(newIndex, null);
                }
            }
        }
    }

    public void repeat(final REPEAT_STATE pNewRepeatState) {
        // Stored even when null, but only a non-null mode is sent to the cast manager.
        mCurrentRepeatState = pNewRepeatState;
        if (isConnectedToChromecast()) {
            if (pNewRepeatState != null) {
                mChromecastManager.repeat(pNewRepeatState.chromeCastCommand);
            }
        }
    }

    public void shuffle(final boolean pIsShufflingEnabled) {
        mShuffleEnabled = pIsShufflingEnabled;
        if (pIsShufflingEnabled) {
            // Store initial list for later un-shuffle and shuffle new one
            mPlayqueueOriginal = new CopyOnWriteArrayList<>(mPlayqueue);
            mPlayqueueShuffled = new CopyOnWriteArrayList<>(mPlayqueue);
            Collections.shuffle(mPlayqueueShuffled);

            // Find in shuffled list the index of current playing track
            int indexNewTrack = -1;
            if (track != null) {
                indexNewTrack = getIndexFromPlayqueueWithTrack(track, mPlayqueueShuffled);
            }
            if (indexNewTrack != -1) {
                // Move the current track to the first position
                Collections.swap(mPlayqueueShuffled, indexNewTrack, 0);
            }
            mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueShuffled);
            // The current track sits at 0 after the swap, so the index follows it there.
            if (track != null) {
                mIndexInPlayqueue = 0;
            }
        } else {
            // Restores the saved order and finds the current track again by id; the index is -1 if
            // the track is not in that order.
            mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueOriginal);
            if (track != null) {
                int newIndex = getIndexFromPlayqueueWithTrack(track, mPlayqueue);
                mIndexInPlayqueue = newIndex;
            }
        }
        // Id sent to the cast manager: the current track's id, else the id of the queue entry at
        // the index, else 0.
        long trackToPlayID = 0;
        if (track != null) {
            trackToPlayID = track.track_id;
        } else if (!isPlayqueueEmpty()) {
            trackToPlayID = mPlayqueue.get(mIndexInPlayqueue).track_id;
        }

        fireOnPlayqueueChanged();

        if (isConnectedToChromecast()) {
            mChromecastManager.shuffle(pIsShufflingEnabled, mPlayqueue, trackToPlayID);
        }
    }

    public void shuffle(final boolean pIsShufflingEnabled, final List<SWTrack> pNewShuffledPlayqueue) {
        // Works like shuffle(boolean) but uses the given shuffled list, and mIndexInPlayqueue is
        // left unchanged.
        mShuffleEnabled = pIsShufflingEnabled;
        if (pIsShufflingEnabled) {
            // Store initial list for later un-shuffle and use the given shuffled one
            mPlayqueueOriginal = new CopyOnWriteArrayList<>(mPlayqueue);
            mPlayqueueShuffled = new CopyOnWriteArrayList<>(pNewShuffledPlayqueue);

            // Find in shuffled list the index of current playing track
            int indexNewTrack = -1;
            if (track != null) {
                indexNewTrack = getIndexFromPlayqueueWithTrack(track, mPlayqueueShuffled);
            }
            if (indexNewTrack != -1) {
                // Move the current track to the first position
                Collections.swap(mPlayqueueShuffled, indexNewTrack, 0);
            }
            mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueShuffled);
        } else {
            mPlayqueue = new CopyOnWriteArrayList<>(mPlayqueueOriginal);
        }
        long trackToPlayID = 0;
        if (track != null) {
            trackToPlayID = track.track_id;
        } else if (!isPlayqueueEmpty()) {
            trackToPlayID = mPlayqueue.get(mIndexInPlayqueue).track_id;
        }

        fireOnPlayqueueChanged();

        if (isConnectedToChromecast()) {
            mChromecastManager.shuffle(pIsShufflingEnabled, mPlayqueue, trackToPlayID);
        }
    }

    public List<SWTrack> getPlayqueue() {
        // Returns a copy, so changes to the returned list do not reach the player's queue.
        return new CopyOnWriteArrayList<>(mPlayqueue);
    }

    public int getIndexFromPlayqueue() {
        return mIndexInPlayqueue;
    }

    //endregion

    //region Private Utilities

    private SWTrack getTrackFromPlayqueueWithIndex(final int pIndex, final List<SWTrack> pPlayqueue) {
        // Null for a null or empty queue, or for an index past the end.
        if (pPlayqueue == null || pPlayqueue.size() == 0 || pIndex >= pPlayqueue.size()) {
            return null;
        }
        return pPlayqueue.get(pIndex);
    }

    private int getIndexFromPlayqueueWithTrack(final SWTrack pTrack, final List<SWTrack> pPlayqueue) {
        // Linear search by track_id where the first match wins; -1 when there is no match or the
        // list is empty.
        if (pPlayqueue == null || pPlayqueue.size() == 0) {
            return -1;
        }
        int indexOfTrack = -1;
        int playqueueSize = pPlayqueue.size();
        for (int index = 0; index < playqueueSize; index++) {
            if (pTrack.track_id == pPlayqueue.get(index).track_id) {
                indexOfTrack = index;
                break;
            }
        }
        return indexOfTrack;
    }

    private boolean isPlayqueueEmpty() {
        return (mPlayqueue == null || mPlayqueue.size() == 0);
    }

    public REPEAT_STATE getCurrentRepeatState() {
        return mCurrentRepeatState;
    }

    public boolean isShuffleEnabled() {
        return mShuffleEnabled;
    }

    //endregion

    //region PlayerCallback	register
    //MediaPlayer.OnCompletionListener
    //MediaPlayer.OnErrorListener
    //MediaPlayer.OnSeekCompleteListener
    //MediaPlayer.OnBufferingUpdateListener
    //MediaPlayer.OnPreparedListener
    //AudioManager.OnAudioFocusChangeListener
    private void addListeners() {
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnSeekCompleteListener(this);
        setOnBufferingUpdateListener(this);
        setOnPreparedListener(this);

        if (mChromecastManager != null) {
            mChromecastManager.registerCallback(this);
            mChromecastManager.registerChromecastPlayerCallback(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("Nora", "onAudioFocusChange focusChange:" + focusChange);
        // Only a permanent loss pauses, and only when a track is loaded. Transient losses and
        // gains are just logged, so playback does not resume when focus comes back.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("Nora", "AudioFocus: received AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("Nora", "AudioFocus: received AUDIOFOCUS_LOSS");
                if (track != null) {
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("Nora", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("Nora", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.d("Nora", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            default:
                Log.d("Nora", "Unknown audio focus change code " + focusChange);
        }
    }

    public synchronized void registerPlayerEvent(final SWPlayerEvent pListener) {
        if (pListener == null) {
            return;
        }
        // Dead references are pruned first, and then an identity check skips a listener that is
        // already registered.
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pCallback : mPlayerEventCallbacks) {
            if (pCallback.get() == pListener) {
                return;
            }
        }
        mPlayerEventCallbacks.add(new WeakReference<>(pListener));
    }

    public synchronized void unregisterPlayerEvent(final SWPlayerEvent pListener) {
        if (pListener == null) {
            return;
        }
        try {
            // Matches by identity, collects the matches first and removes them together.
            List<WeakReference<SWPlayerEvent>> callbacksToRemove = new CopyOnWriteArrayList<>();
            for (final WeakReference<SWPlayerEvent> obj : mPlayerEventCallbacks) {
                if (obj.get() == pListener) {
                    callbacksToRemove.add(obj);
                }
            }
            mPlayerEventCallbacks.removeAll(callbacksToRemove);
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Catch error in unregisterPlayerEvent: " + e.toString());
            }
        }
    }

    private synchronized void cleanPlayerEvent() {
        // Removes cleared or null references; every fire method calls this before dispatching.
        try {
            List<WeakReference<SWPlayerEvent>> callbacksToRemove = new CopyOnWriteArrayList<>();
            for (WeakReference<SWPlayerEvent> obj : mPlayerEventCallbacks) {
                if (obj == null || obj.get() == null) {
                    callbacksToRemove.add(obj);
                }
            }
            mPlayerEventCallbacks.removeAll(callbacksToRemove);
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Catch error in unregisterPlayerEvent: " + e.toString());
            }
        }
    }

    private void fireOnPlaybackEvent(final SWTrack pTrack) {
        if (SWSdk.DEBUG) {
            SWLog.e("fireOnPlaybackEvent with track : " + pTrack.toString());
        }
        // Listeners run one after another on the thread that fired the event.
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pPlayerStateCB : mPlayerEventCallbacks) {
            if (pPlayerStateCB.get() != null) {
                pPlayerStateCB.get().onPlayback(pTrack);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener player state is null");
                }
            }
        }
    }

    private void fireOnPlayerStateEvent(final PLAYER_STATE pPlayerState, int pCurrentTimeInMs, int pDurationInMs) {
        if (SWSdk.DEBUG) {
            SWLog.e("fireOnPlayerStateEvent : " + pPlayerState.toString());
        }
        SWLog.e("fireOnPlayerStateEvent before clean mPlayerEventCallbacks: " + mPlayerEventCallbacks.toString());
        cleanPlayerEvent();
        SWLog.e("fireOnPlayerStateEvent after clean mPlayerEventCallbacks: " + mPlayerEventCallbacks.toString());
        for (final WeakReference<SWPlayerEvent> pPlayerStateCB : mPlayerEventCallbacks) {
            Log.d("Nora", "fireOnPlayerStateEvent listenerEvent" + pPlayerStateCB.toString());
            if (pPlayerStateCB.get() != null) {
                pPlayerStateCB.get().onTimeUpdate(pPlayerState, pCurrentTimeInMs, pDurationInMs);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener player state is null");
                }
            }
        }
    }

    private void fireOnChromecastUpdatedEvent(final JSONObject pJsonCallback) {
        if (SWSdk.DEBUG) {
            SWLog.e("fireOnChromecastUpdatedEvent : " + pJsonCallback.toString());
        }
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pPlayerStateCB : mPlayerEventCallbacks) {
            if (pPlayerStateCB.get() != null) {
                pPlayerStateCB.get().onChromecastPlayerUpdate(pJsonCallback);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onChromecastPlayerUpdate is null");
                }
            }
        }
    }

    private void fireOnPlaybackError(final Exception pError) {
        if (SWSdk.DEBUG) {
            SWLog.e("fireOnPlaybackError : " + pError.toString());
        }
        Log.d("Nora", "fireOnPlaybackError: " + pError.toString());
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pPlayerStateCB : mPlayerEventCallbacks) {
            if (pPlayerStateCB.get() != null) {
                pPlayerStateCB.get().onPlaybackError(pError);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener player state is null");
                }
            }
        }
    }

    private void fireOnBufferingUpdate(final int pBufferAmount) {
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pPlayerStateCB : mPlayerEventCallbacks) {
            if (pPlayerStateCB.get() != null) {
                pPlayerStateCB.get().onBufferUpdate(pBufferAmount);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    private void fireOnNextPressed() {
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pListenerEndOfTrack : mPlayerEventCallbacks) {
            if (pListenerEndOfTrack.get() != null) {
                pListenerEndOfTrack.get().onNext();
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    private void fireOnFinished() {
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pListenerEndOfTrack : mPlayerEventCallbacks) {
            if (pListenerEndOfTrack.get() != null) {
                pListenerEndOfTrack.get().onFinished();
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    /**
     * Public so that outside controls can notify listeners; it does not change tracks itself.
     */
    public void fireOnNextButtonClick() {
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pListenerEndOfTrack : mPlayerEventCallbacks) {
            if (pListenerEndOfTrack.get() != null) {
                pListenerEndOfTrack.get().onNextPressed();
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    private void fireOnPreviousPressed() {
        Log.d("Nora", "fireOnPreviousPressed");

        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pListenerEndOfTrack : mPlayerEventCallbacks) {
            if (pListenerEndOfTrack.get() != null) {
                pListenerEndOfTrack.get().onPrevious();
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    public void fireOnPreviousButtonClick() {
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pListenerEndOfTrack : mPlayerEventCallbacks) {
            if (pListenerEndOfTrack.get() != null) {
                pListenerEndOfTrack.get().onPreviousPressed();
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    private void fireOnPlayqueueChanged() {
        if (SWSdk.DEBUG) {
            SWLog.e("fireOnPlayqueueChanged");
        }
        cleanPlayerEvent();
        for (final WeakReference<SWPlayerEvent> pListenerEndOfTrack : mPlayerEventCallbacks) {
            if (pListenerEndOfTrack.get() != null) {
                // Listeners receive the live queue, not a copy.
                pListenerEndOfTrack.get().onPlayqueueChanged(mPlayqueue);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener onPlayqueueChanged is null");
                }
            }
        }
    }
    //endregion

    private void runNotificationIntent(String action) {

        Intent intentNotification;

        Log.d("LUCAS LA BEAUTE", "isPlayerUsedInReact = " + isPlayerUsedInReact);
        // The service class depends on isPlayerUsedInReact; both services get the same action
        // string.
        if (isPlayerUsedInReact) {
            intentNotification = new Intent(SWSdk.getDefault().getContext(), ReactMediaPlayerService.class);
        } else {
            intentNotification = new Intent(SWSdk.getDefault().getContext(), NatifMediaPlayerService.class);
        }
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intentNotification.setAction(action);

        SWLog.w(String.format("Build.VERSION.SDK_INT > Build.VERSION_CODES.O, %d >= %d", Build.VERSION.SDK_INT, Build.VERSION_CODES.O));
        // From API 26, play and pause start the service in the foreground, while 'action_stop'
        // uses a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !action.equalsIgnoreCase("action_stop")) {
            SWSdk.getDefault().getContext().startForegroundService(intentNotification);
        } else {
            SWSdk.getDefault().getContext().startService(intentNotification);
        }
    }
}
