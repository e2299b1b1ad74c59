// Stand-in for the Firebase Realtime Database's query (see FirebaseDatabase). Listeners get the
// data when added and again after each write that touches their path, posted to the main thread
// as Firebase delivers them, never inside the call that caused them, and none once removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Query {
    static final CopyOnWriteArrayList<Query> listening = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private ValueEventListener valueListener;
    private ChildEventListener childListener;
    private Map<String, JsonElement> children = new HashMap<>();

    Query(FirebaseDatabase database, String path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Query q = new Query(database, path, orderBy);
        q.valueListener = listener;
        listening.add(q);
        q.deliver(q.read());
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Query q = new Query(database, path, orderBy);
        q.childListener = listener;
        listening.add(q);
        q.deliver(q.read());
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listening.removeIf(q -> q.valueListener == listener && q.path.equals(path));
    }

    public void removeEventListener(ChildEventListener listener) {
        listening.removeIf(q -> q.childListener == listener && q.path.equals(path));
    }

    /** A copy of the data at this path, or null where there is none. */
    JsonElement read() {
        JsonElement node = database.root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(part);
        }
        return node == null ? null : node.deepCopy();
    }

    /** Tells this listener of the data as it now stands, on the main thread. */
    void deliver(JsonElement data) {
        String key = path.substring(path.lastIndexOf('/') + 1);
        DataSnapshot snapshot = new DataSnapshot(key, data, orderBy);
        if (valueListener != null) {
            post(() -> valueListener.onDataChange(snapshot));
            return;
        }
        Map<String, JsonElement> now = new HashMap<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            JsonElement value = data.getAsJsonObject().get(child.getKey());
            now.put(child.getKey(), value);
            if (!children.containsKey(child.getKey())) {
                // Every child event here passes null as the previous child's key, and onChildMoved
                // is never called, unlike Firebase, which names the preceding sibling and reports
                // moves.
                post(() -> childListener.onChildAdded(child, null));
            } else if (!Objects.equals(children.get(child.getKey()), value)) {
                post(() -> childListener.onChildChanged(child, null));
            }
        }
        for (String gone : children.keySet()) {
            if (!now.containsKey(gone)) {
                DataSnapshot removed = new DataSnapshot(gone, children.get(gone), null);
                post(() -> childListener.onChildRemoved(removed));
            }
        }
        children = now;
    }

    private void post(Runnable event) {
        main.post(() -> {
            if (listening.contains(this)) event.run();
        });
    }

    /** Firebase's order: no value first, then numbers, then strings, then the rest; ties by key. */
    static int compare(String keyA, JsonElement a, String keyB, JsonElement b, String orderBy) {
        if (orderBy != null) {
            JsonElement va = a.isJsonObject() ? a.getAsJsonObject().get(orderBy) : null;
            JsonElement vb = b.isJsonObject() ? b.getAsJsonObject().get(orderBy) : null;
            int c = Integer.compare(rank(va), rank(vb));
            if (c == 0 && rank(va) == 1) c = Double.compare(va.getAsDouble(), vb.getAsDouble());
            if (c == 0 && rank(va) == 2) c = va.getAsString().compareTo(vb.getAsString());
            if (c != 0) return c;
        }
        // Keys compare as plain strings here, unlike Firebase, which puts keys that parse as
        // 32-bit integers first, in numeric order.
        return keyA.compareTo(keyB);
    }

    /**
     * Booleans fall in the last rank with objects here, unlike Firebase, which puts false, then
     * true, right after missing values and before numbers.
     */
    private static int rank(JsonElement v) {
        if (v == null || v.isJsonNull()) return 0;
        if (v instanceof JsonPrimitive && ((JsonPrimitive) v).isNumber()) return 1;
        if (v instanceof JsonPrimitive && ((JsonPrimitive) v).isString()) return 2;
        return 3;
    }
}
