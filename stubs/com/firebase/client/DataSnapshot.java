/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The value of one path at one moment; it never changes afterwards. */
public class DataSnapshot {

    private final String key;
    /** In the tree's form (see Database), owned by this snapshot. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Long, Double, String, Boolean, a HashMap (a copy) for a node with children, or null when absent. */
    public Object getValue() {
        return Database.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(getValue());
    }

    /** path may hold several segments. */
    public DataSnapshot child(String path) {
        Object node = value;
        for (String segment : Database.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(Database.lastSegment(path), node);
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public long getChildrenCount() {
        return hasChildren() ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (hasChildren()) {
            Map<String, Object> sorted = new TreeMap<>(Database.KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sorted.put(entry.getKey().toString(), entry.getValue());
            }
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
