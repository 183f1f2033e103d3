// Not a Play services type: the plain receiver behind the stand-in Cast.CastApi, written for this
// project from the messages SWChromecastManager sends and parses. It does not rebuild a
// Chromecast. It holds one receiver application with a play queue and answers each command with
// the messages the SDK reads ("status", "time", "playing", "pause", "seeked", "end", "repeat",
// "shuffle"; "ack" for commands with no state to report). Replies go, on the main looper, to the
// message callbacks that connected senders registered on the namespace the command came on.
// Time only moves when a host calls advance(seconds).
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class StandInReceiver {
    /** The device the stand-in MediaRouter's cast route describes. */
    public static final String DEVICE_ID = "living-room-tv";
    public static final String DEVICE_NAME = "Living Room TV";
    /** Status code of launch and join while setFailing(true) is in effect. */
    public static final int FAILURE_STATUS_CODE = 2000;
    /** Status code of join, sendMessage and stop when no receiver application runs. */
    public static final int APPLICATION_NOT_RUNNING = 2005;

    private static final Map<GoogleApiClient, Map<String, Cast.MessageReceivedCallback>> senders =
            new LinkedHashMap<>();
    private static final List<String> received = new ArrayList<>();
    private static boolean failing;
    private static String runningAppId;
    private static String sessionId;
    private static int sessionCount;

    private static List<JSONObject> tracklist = new ArrayList<>();
    private static List<JSONObject> shuffled; // null while shuffle is off
    private static int index;
    private static String state; // "playing", "pause" or null when nothing is loaded or it ended
    private static int currentTime;
    private static String repeat = "noRepeat";

    private StandInReceiver() {
    }

    // ---------------------------------------------------------------- hooks for a host or test

    /** While true, launchApplication and joinApplication answer with FAILURE_STATUS_CODE. */
    public static synchronized void setFailing(boolean fail) {
        failing = fail;
    }

    /**
     * Moves the playing track on by the given seconds and sends a "time" message. Reaching the
     * track's duration starts the next track ("playing" then "time"), restarts it for repeatOne,
     * or sends "end" after the last one. Does nothing unless a track is playing.
     */
    public static synchronized void advance(int seconds) {
        if (runningAppId == null || !"playing".equals(state) || current() == null) {
            return;
        }
        String before = statusText();
        List<JSONObject> replies = new ArrayList<>();
        try {
            currentTime += seconds;
            int duration = duration();
            if (duration > 0 && currentTime >= duration) {
                if ("repeatOne".equals(repeat)) {
                    currentTime = 0;
                    replies.add(playing());
                    replies.add(time());
                } else {
                    replies.addAll(next());
                }
            } else {
                replies.add(time());
            }
        } catch (JSONException e) {
            return;
        }
        broadcast(null, replies);
        notifyIfStatusChanged(before);
    }

    /** The raw messages senders have sent, oldest first. */
    public static synchronized List<String> getReceivedMessages() {
        return new ArrayList<>(received);
    }

    /** Stops the application and forgets senders, messages and the failing flag. */
    public static synchronized void reset() {
        senders.clear();
        received.clear();
        failing = false;
        runningAppId = null;
        sessionId = null;
        sessionCount = 0;
        clearQueue();
    }

    // ---------------------------------------------------------------- called by Cast.CastApi

    static synchronized Cast.ApplicationConnectionResult launch(GoogleApiClient client, String appId,
            boolean relaunchIfRunning) {
        options(client);
        if (failing) {
            return result(FAILURE_STATUS_CODE);
        }
        if (appId == null) {
            throw new IllegalArgumentException("applicationId must not be null");
        }
        if (relaunchIfRunning || !appId.equals(runningAppId)) {
            runningAppId = appId;
            sessionId = "session-" + (++sessionCount);
            clearQueue();
        }
        addSender(client);
        return result(0);
    }

    static synchronized Cast.ApplicationConnectionResult join(GoogleApiClient client, String appId) {
        options(client);
        if (failing) {
            return result(FAILURE_STATUS_CODE);
        }
        if (runningAppId == null || (appId != null && !appId.equals(runningAppId))) {
            return result(APPLICATION_NOT_RUNNING);
        }
        addSender(client);
        return result(0);
    }

    static synchronized Status leave(GoogleApiClient client) {
        options(client);
        senders.remove(client);
        return new Status(0);
    }

    static synchronized Status stop(GoogleApiClient client, String session) {
        options(client);
        if (runningAppId == null || (session != null && !session.equals(sessionId))) {
            return new Status(APPLICATION_NOT_RUNNING);
        }
        runningAppId = null;
        sessionId = null;
        clearQueue();
        for (final GoogleApiClient sender : new ArrayList<>(senders.keySet())) {
            final Cast.Listener listener = sender.getApiOptions(Cast.API).listener;
            post(new Runnable() {
                @Override
                public void run() {
                    if (sender.isConnected()) {
                        listener.onApplicationDisconnected(0);
                    }
                }
            });
        }
        senders.clear();
        return new Status(0);
    }

    /** A null callback removes the one registered on the namespace. */
    static synchronized void setCallback(GoogleApiClient client, String namespace,
            Cast.MessageReceivedCallback callback) {
        options(client);
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("namespace must not be empty");
        }
        if (callback == null) {
            Map<String, Cast.MessageReceivedCallback> channels = senders.get(client);
            if (channels != null) {
                channels.remove(namespace);
            }
        } else {
            addSender(client).put(namespace, callback);
        }
    }

    static synchronized String applicationStatus(GoogleApiClient client) {
        options(client);
        return statusText();
    }

    static synchronized Status send(GoogleApiClient client, String namespace, String message) {
        options(client);
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("namespace must not be empty");
        }
        if (runningAppId == null) {
            return new Status(APPLICATION_NOT_RUNNING);
        }
        received.add(message);
        String before = statusText();
        List<JSONObject> replies;
        try {
            replies = handle(new JSONObject(message));
        } catch (JSONException e) {
            replies = Collections.emptyList(); // not a command: no answer
        }
        broadcast(namespace, replies);
        notifyIfStatusChanged(before);
        return new Status(0);
    }

    // ---------------------------------------------------------------- the receiver application

    private static List<JSONObject> handle(JSONObject msg) throws JSONException {
        String type = msg.optString("type");
        String action = msg.optString("action", null);
        List<JSONObject> replies = new ArrayList<>();
        if ("requestStatus".equals(type)) {
            replies.add(status());
        } else if ("player".equals(type) && action != null) {
            replies.addAll(player(action, msg));
        } else if ("playqueue".equals(type)) {
            replies.addAll(playqueue(action, msg));
        } else {
            // "auth" and anything unknown
            JSONObject ack = new JSONObject().put("type", "ack").put("command", type);
            if (action != null) {
                ack.put("action", action);
            }
            replies.add(ack);
        }
        return replies;
    }

    private static List<JSONObject> player(String action, JSONObject msg) throws JSONException {
        List<JSONObject> replies = new ArrayList<>();
        long trackId = msg.optLong("trackId", -1);
        switch (action) {
            case "play":
                JSONArray list = msg.optJSONArray("tracklist");
                if (list != null) {
                    tracklist = toList(list);
                    shuffled = null;
                }
                index = Math.max(indexOf(active(), trackId), 0);
                currentTime = Math.max(msg.optInt("currentTime", 0), 0);
                return start();
            case "resume":
                return start();
            case "pause":
                if (current() == null) {
                    replies.add(status());
                } else {
                    state = "pause";
                    replies.add(new JSONObject().put("type", "pause"));
                    replies.add(time());
                }
                return replies;
            case "next":
                return next();
            case "previous":
                if (active().isEmpty()) {
                    replies.add(status());
                    return replies;
                }
                if (index > 0) {
                    index--;
                } else if ("repeatAll".equals(repeat)) {
                    index = active().size() - 1;
                }
                currentTime = 0;
                return start();
            case "seek":
                if (current() == null) {
                    replies.add(status());
                    return replies;
                }
                currentTime = Math.max(msg.optInt("currentTime", 0), 0);
                if (duration() > 0) {
                    currentTime = Math.min(currentTime, duration());
                }
                replies.add(new JSONObject().put("type", "seeked"));
                replies.add(time());
                return replies;
            case "noRepeat":
            case "repeatAll":
            case "repeatOne":
                repeat = action;
                replies.add(new JSONObject().put("type", "repeat").put("action", action));
                return replies;
            case "shuffle":
                JSONArray order = msg.optJSONArray("shuffleTracklist");
                shuffled = order != null ? toList(order) : new ArrayList<>(tracklist);
                index = Math.max(indexOf(shuffled, trackId), 0);
                replies.add(shuffleMessage(true, shuffled));
                return replies;
            case "noShuffle":
                shuffled = null;
                index = Math.max(indexOf(tracklist, trackId), 0);
                replies.add(shuffleMessage(false, tracklist));
                return replies;
            default:
                replies.add(new JSONObject().put("type", "ack").put("command", "player").put("action", action));
                return replies;
        }
    }

    private static List<JSONObject> playqueue(String action, JSONObject msg) throws JSONException {
        List<JSONObject> queue = active();
        if ("add".equals(action)) {
            List<JSONObject> tracks = toList(msg.optJSONArray("tracklist"));
            int at = msg.has("index") ? Math.min(Math.max(msg.optInt("index"), 0), queue.size()) : queue.size();
            boolean hadTracks = !queue.isEmpty();
            queue.addAll(at, tracks);
            if (shuffled != null) {
                tracklist.addAll(tracks);
            }
            if (hadTracks && at <= index) {
                index += tracks.size();
            }
        } else if ("remove".equals(action) || action == null) {
            // {"action":"remove","tracklist":[{"index":i}]} or {"tracklist":[{"trackId":t,"index":i}]}
            JSONArray entries = msg.optJSONArray("tracklist");
            TreeSet<Integer> positions = new TreeSet<>(Collections.reverseOrder());
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && entry.has("index")) {
                    positions.add(entry.optInt("index"));
                }
            }
            for (int position : positions) {
                if (position < 0 || position >= queue.size()) {
                    continue;
                }
                JSONObject removed = queue.remove(position);
                if (shuffled != null) {
                    int original = indexOf(tracklist, removed.optLong("id", -2));
                    if (original >= 0) {
                        tracklist.remove(original);
                    }
                }
                if (position < index) {
                    index--;
                } else if (position == index) {
                    currentTime = 0;
                }
            }
            if (queue.isEmpty()) {
                index = 0;
                state = null;
                currentTime = 0;
            } else {
                index = Math.min(index, queue.size() - 1);
            }
        } else if ("empty".equals(action)) {
            clearQueue();
        } else {
            List<JSONObject> replies = new ArrayList<>();
            replies.add(new JSONObject().put("type", "ack").put("command", "playqueue").put("action", action));
            return replies;
        }
        List<JSONObject> replies = new ArrayList<>();
        replies.add(status());
        return replies;
    }

    /** Plays the track at index: "playing" and "time", or a "status" when the queue is empty. */
    private static List<JSONObject> start() throws JSONException {
        List<JSONObject> replies = new ArrayList<>();
        if (current() == null) {
            state = null;
            replies.add(status());
        } else {
            state = "playing";
            replies.add(playing());
            replies.add(time());
        }
        return replies;
    }

    private static List<JSONObject> next() throws JSONException {
        List<JSONObject> queue = active();
        if (queue.isEmpty()) {
            List<JSONObject> replies = new ArrayList<>();
            replies.add(status());
            return replies;
        }
        if (index + 1 < queue.size()) {
            index++;
        } else if ("repeatAll".equals(repeat)) {
            index = 0;
        } else {
            state = null;
            List<JSONObject> replies = new ArrayList<>();
            replies.add(new JSONObject().put("type", "end"));
            return replies;
        }
        currentTime = 0;
        return start();
    }

    private static JSONObject status() throws JSONException {
        JSONObject status = new JSONObject()
                .put("type", "status")
                .put("state", state == null ? JSONObject.NULL : state)
                .put("repeat", repeat)
                .put("shuffle", shuffled != null)
                .put("currentTime", currentTime)
                .put("duration", duration())
                .put("tracklist", new JSONArray(tracklist));
        if (shuffled != null) {
            status.put("shuffleTracklist", new JSONArray(shuffled));
        }
        if (!active().isEmpty()) {
            status.put("index", index); // an index into shuffleTracklist while shuffle is on
        }
        if (current() != null) {
            status.put("track", current());
        }
        return status;
    }

    private static JSONObject playing() throws JSONException {
        return new JSONObject().put("type", "playing").put("track", current()).put("index", index);
    }

    private static JSONObject time() throws JSONException {
        return new JSONObject().put("type", "time").put("currentTime", currentTime).put("duration", duration());
    }

    private static JSONObject shuffleMessage(boolean enable, List<JSONObject> order) throws JSONException {
        JSONObject message = new JSONObject()
                .put("type", "shuffle")
                .put("enable", enable)
                .put("tracklist", new JSONArray(order));
        if (!order.isEmpty()) {
            message.put("index", index);
        }
        return message;
    }

    private static String statusText() {
        if (runningAppId == null) {
            return null;
        }
        JSONObject track = current();
        if ("playing".equals(state) && track != null) {
            return "Casting: " + track.optString("title");
        }
        return "Ready";
    }

    // ---------------------------------------------------------------- helpers

    private static List<JSONObject> active() {
        return shuffled != null ? shuffled : tracklist;
    }

    private static JSONObject current() {
        List<JSONObject> queue = active();
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    /** Seconds, from the "duration" of the current track; 0 when unknown. */
    private static int duration() {
        JSONObject track = current();
        return track == null ? 0 : track.optInt("duration", 0);
    }

    private static int indexOf(List<JSONObject> queue, long trackId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).optLong("id", -2) == trackId) {
                return i;
            }
        }
        return -1;
    }

    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    private static void clearQueue() {
        tracklist = new ArrayList<>();
        shuffled = null;
        index = 0;
        state = null;
        currentTime = 0;
        repeat = "noRepeat";
    }

    private static Cast.CastOptions options(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        Cast.CastOptions options = client.getApiOptions(Cast.API);
        if (options == null) {
            throw new IllegalStateException("GoogleApiClient was built without Cast.API");
        }
        return options;
    }

    private static Map<String, Cast.MessageReceivedCallback> addSender(GoogleApiClient client) {
        Map<String, Cast.MessageReceivedCallback> channels = senders.get(client);
        if (channels == null) {
            channels = new HashMap<>();
            senders.put(client, channels);
        }
        return channels;
    }

    /** A null namespace sends on every namespace a sender registered. */
    private static void broadcast(String namespace, List<JSONObject> replies) {
        for (JSONObject reply : replies) {
            final String json = reply.toString();
            for (Map.Entry<GoogleApiClient, Map<String, Cast.MessageReceivedCallback>> sender : senders.entrySet()) {
                final GoogleApiClient client = sender.getKey();
                final CastDevice device = client.getApiOptions(Cast.API).castDevice;
                for (final Map.Entry<String, Cast.MessageReceivedCallback> channel : sender.getValue().entrySet()) {
                    if (namespace != null && !namespace.equals(channel.getKey())) {
                        continue;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (client.isConnected()) {
                                channel.getValue().onMessageReceived(device, channel.getKey(), json);
                            }
                        }
                    });
                }
            }
        }
    }

    private static void notifyIfStatusChanged(String before) {
        String after = statusText();
        if (after == null ? before == null : after.equals(before)) {
            return;
        }
        for (final GoogleApiClient client : senders.keySet()) {
            final Cast.Listener listener = client.getApiOptions(Cast.API).listener;
            post(new Runnable() {
                @Override
                public void run() {
                    if (client.isConnected()) {
                        listener.onApplicationStatusChanged();
                    }
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Cast.ApplicationConnectionResult result(final int statusCode) {
        final String session = statusCode == 0 ? sessionId : null;
        final String text = statusCode == 0 ? statusText() : null;
        return new Cast.ApplicationConnectionResult() {
            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }

            @Override
            public String getSessionId() {
                return session;
            }

            @Override
            public String getApplicationStatus() {
                return text;
            }
        };
    }
}
