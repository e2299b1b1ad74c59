// Stand-in for the Firebase Realtime Database's snapshot (see FirebaseDatabase): a copy of the data
// at a path, its children in the order of the query that read them, mapped back to beans by Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson gson = new Gson();
    private final String key;
    private final JsonElement value;
    private final String orderBy;

    DataSnapshot(String key, JsonElement value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue(), null));
            }
            children.sort((a, b) -> Query.compare(a.key, a.value, b.key, b.value, orderBy));
        }
        return children;
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : gson.fromJson(value, type);
    }
}
