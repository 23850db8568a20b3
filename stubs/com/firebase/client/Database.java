/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The state behind every reference: the database tree, the accounts, the signed-in user and the
 * value listeners. The tree is nested HashMaps whose leaves are Long, Double, String or Boolean;
 * an absent node is null and a node never holds an empty map.
 */
final class Database {

    /** Push keys use this alphabet, which is in ASCII order, so later keys sort after earlier ones. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Firebase's key order: keys that read as 32-bit integers first, by value, then the rest as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInteger(a);
            Integer y = asInteger(b);
            if (x != null && y != null && !x.equals(y)) {
                return x.compareTo(y);
            }
            if (x != null && y == null) {
                return -1;
            }
            if (x == null && y != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    static final class Account {
        final String uid;
        String password;

        Account(String uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    private static final class Listener {
        final String path;
        final ValueEventListener listener;
        Object last;

        Listener(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private static Object root;
    private static final List<Listener> listeners = new ArrayList<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static AuthData auth;
    private static long pushCount;

    private Database() {
    }

    /** Empties the tree, forgets every account and listener and signs out. */
    static void reset() {
        root = null;
        listeners.clear();
        accounts.clear();
        auth = null;
    }

    /** Every callback goes through here: later, on the main thread, never inside the caller. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The stored value at path (not a copy), or null when absent. */
    static Object read(String path) {
        if (path.equals(".info/connected")) {
            return Boolean.TRUE;
        }
        Object node = root;
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static void write(String path, Object value) {
        root = with(root, segments(path), 0, copy(value));
        changed(path);
    }

    /** Writes each entry under path (keys may hold several segments), then tells the listeners once. */
    static void update(String path, Map<String, Object> children) {
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            String childPath = path.isEmpty() ? entry.getKey() : path + "/" + entry.getKey();
            root = with(root, segments(childPath), 0, copy(entry.getValue()));
        }
        changed(path);
    }

    /** node with keys[i..] set to value; maps left empty are dropped, leaves in the way replaced. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * A value in the tree's own form, copied: maps become HashMaps without null or empty
     * children, whole numbers become Long and other numbers Double.
     */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey().toString(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Can't store a value of type " + value.getClass().getName());
    }

    static void listen(String path, ValueEventListener listener) {
        Listener entry = new Listener(path, listener);
        listeners.add(entry);
        entry.last = copy(read(path));
        deliver(path, entry.last, entry);
    }

    /** Stops every registration of listener; changes already on their way are dropped too. */
    static void unlisten(ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).listener == listener) {
                listeners.remove(i);
            }
        }
    }

    static void readOnce(String path, ValueEventListener listener) {
        deliver(path, copy(read(path)), new Listener(path, listener));
    }

    /** Tells each listener at, above or below path whose value differs from what it last got. */
    private static void changed(String path) {
        for (Listener entry : listeners) {
            if (!related(path, entry.path)) {
                continue;
            }
            Object value = copy(read(entry.path));
            if (!Objects.equals(value, entry.last)) {
                entry.last = value;
                deliver(entry.path, value, entry);
            }
        }
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** A registered entry is told only while it stays registered. */
    private static void deliver(String path, Object value, final Listener entry) {
        final DataSnapshot snapshot = new DataSnapshot(lastSegment(path), value);
        final boolean registered = listeners.contains(entry);
        post(new Runnable() {
            @Override
            public void run() {
                if (registered && !listeners.contains(entry)) {
                    return;
                }
                entry.listener.onDataChange(snapshot);
            }
        });
    }

    static String lastSegment(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** 8 characters of the time in ms, then 12 of a counter, so keys are unique and in time order. */
    static String pushKey() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        long count = pushCount++;
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
            count /= 64;
        }
        return new String(key);
    }

    private static Integer asInteger(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
