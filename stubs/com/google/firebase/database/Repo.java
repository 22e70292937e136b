package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * Part of the Firebase database stand-in: the one in-memory tree every client in the process
 * shares, and its value listeners. Nodes are Maps (never empty) and Long/Double/String/Boolean/List
 * leaves; a write builds new maps along its path, so a snapshot keeps the value it was given.
 * Events go to the main looper in order; a listener fires on attach and whenever its value changes.
 */
final class Repo {
    /** Runs the callbacks; null posts them to the main looper (a plain JVM may set it). */
    static Executor post;

    private static Object root = toRoot();
    private static final List<Registration> registrations = new ArrayList<>();
    private static boolean serverStarted;

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        boolean live = true;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private Repo() {
    }

    private static Object toRoot() {
        Map<String, Object> info = new TreeMap<>();
        // Always true here, where Firebase's .info/connected follows the client's link to the
        // server.
        info.put("connected", true);
        info.put("serverTimeOffset", 0L);
        Map<String, Object> top = new TreeMap<>();
        top.put(".info", info);
        return top;
    }

    static void post(Runnable r) {
        if (post != null) post.execute(r);
        else new Handler(Looper.getMainLooper()).post(r);
    }

    /** Joins a path and a relative path of "/"-separated segments, dropping empty segments. */
    static String join(String path, String relative) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : relative.split("/")) {
            if (segment.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        return sb.toString();
    }

    private static Object get(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String segment : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static Object put(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        }
        Object child = put(map.get(segments[i]), segments, i + 1, value);
        if (child == null) map.remove(segments[i]);
        else map.put(segments[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Applies the writes (absolute path to tree value, null deletes) at once, then raises the events. */
    static synchronized void write(Map<String, Object> writes) {
        Object old = root;
        boolean command = false;
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            String path = e.getKey();
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, e.getValue());
            command |= path.startsWith("cmd/") && e.getValue() != null;
        }
        for (Registration r : registrations) {
            Object value = get(root, r.path);
            if (!Objects.equals(get(old, r.path), value)) fire(r, value);
        }
        if (command && !serverStarted) {
            serverStarted = true;
            MatchmakingServer.start();
        }
    }

    private static void fire(Registration r, Object value) {
        post(() -> {
            if (r.live) r.listener.onDataChange(new DataSnapshot(r.path, value));
        });
    }

    static synchronized void listen(String path, ValueEventListener listener, boolean once) {
        Object value = get(root, path);
        if (once) {
            post(() -> listener.onDataChange(new DataSnapshot(path, value)));
        } else {
            Registration r = new Registration(path, listener);
            registrations.add(r);
            fire(r, value);
        }
    }

    static synchronized void unlisten(String path, ValueEventListener listener) {
        registrations.removeIf(r -> {
            boolean match = r.path.equals(path) && r.listener == listener;
            if (match) r.live = false;
            return match;
        });
    }

    /** Runs the handler on the current data; a success result commits its data, an abort leaves it. */
    static synchronized void transact(String path, Transaction.Handler handler) {
        // The handler runs exactly once, right away, on the caller's thread, with the stored
        // value. Firebase may call it several times on its own thread, first with locally cached
        // data, and retries when the server's value differs.
        Transaction.Result result = handler.doTransaction(new MutableData(get(root, path)));
        boolean committed = result.data != null;
        if (committed) {
            write(Collections.singletonMap(path, result.data.value));
        }
        Object value = get(root, path);
        post(() -> handler.onComplete(null, committed, new DataSnapshot(path, value)));
    }
}
