// Stand-in for the Firebase Realtime Database's reference (see FirebaseDatabase): push keys are
// unique and sort by time; setValue stores a bean or a plain value at the path, tells the
// listeners, and returns a completed Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DatabaseReference extends Query {
    private static final Gson gson = new Gson();
    private static long lastPushId;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null);
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    public DatabaseReference push() {
        long id;
        synchronized (DatabaseReference.class) {
            lastPushId = id = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        }
        // Push keys here are a dash and 19 decimal digits from a clock-based counter, unlike
        // Firebase, whose 20-character keys mix an encoded timestamp with random characters.
        return child(String.format("-%019d", id));
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        JsonElement element = value == null ? null : gson.toJsonTree(value);
        synchronized (database) {
            JsonObject node = database.root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                JsonElement next = node.get(parts[i]);
                if (next == null || !next.isJsonObject()) {
                    next = new JsonObject();
                    node.add(parts[i], next);
                }
                node = next.getAsJsonObject();
            }
            if (element == null) {
                node.remove(parts[parts.length - 1]);
            } else {
                node.add(parts[parts.length - 1], element);
            }
            for (Query q : listening) {
                if (q.database == database && (path.equals(q.path) || path.startsWith(q.path + "/")
                        || q.path.startsWith(path + "/") || q.path.isEmpty())) {
                    q.deliver(q.read());
                }
            }
        }
        return Tasks.forResult(null);
    }
}
