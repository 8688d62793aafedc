/*
 * Immutable record of one session that round-trips through JSON. toJson writes every field,
 * leaving out null strings and an absent request. It writes properties as [key, sample] pairs only
 * when a holder is set. fromJson reverses this and gives defaults for missing keys. copyWith makes
 * a new record that differs only in its forced ids, and getForcedIds hands out a copy, so the
 * stored set never changes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session record: the configuration in force (the request), the key and attributes it was fetched
 * with, when it was synced, the forced experiment ids, the device id, whether it is committed, and
 * the local properties of the session.
 */
public class SessionRecord {
    private final String appName;
    private final String userKey;
    private final String userAttributes;
    private final long lastSyncTime;
    private final ServerConfig request;
    private final Set<Long> forcedIds;
    private final String deviceId;
    private final boolean committed;
    private final PropertyHolder properties;

    public SessionRecord(String appName, String userKey, String userAttributes, long lastSyncTime,
                          ServerConfig request, Set<Long> forcedIds, String deviceId, boolean committed) {
        this(appName, userKey, userAttributes, lastSyncTime, request, forcedIds, deviceId, committed, null);
    }

    SessionRecord(String appName, String userKey, String userAttributes, long lastSyncTime,
                   ServerConfig request, Set<Long> forcedIds, String deviceId, boolean committed,
                   PropertyHolder properties) {
        this.appName = appName;
        this.userKey = userKey;
        this.userAttributes = userAttributes;
        this.lastSyncTime = lastSyncTime;
        this.request = request;
        // The set is copied and then wrapped; null becomes an empty set.
        this.forcedIds = forcedIds == null ? Collections.<Long>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(forcedIds));
        this.deviceId = deviceId;
        this.committed = committed;
        // May be null, and then toJson writes no properties key and fromJson gives null back.
        this.properties = properties;
    }

    public Config getConfig() {
        return request;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getUserAttributes() {
        return userAttributes;
    }

    /**
     * Returns the same attributes string as getUserAttributes.
     */
    public String getUserProperties() {
        return userAttributes;
    }

    /**
     * Boxes the stored primitive, so it is never null.
     */
    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    /** A modifiable copy of the forced experiment ids. */
    public Set<Long> getForcedIds() {
        return new HashSet<>(forcedIds);
    }

    public PropertyHolder getProperties() {
        return properties;
    }

    public SessionRecord copyWith(Set<Long> newForcedIds) {
        return new SessionRecord(appName, userKey, userAttributes, lastSyncTime, request, newForcedIds, deviceId,
                committed, properties);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .putOpt("appName", appName)
                .putOpt("userKey", userKey)
                .putOpt("userAttributes", userAttributes)
                .put("lastSyncTime", lastSyncTime)
                .putOpt("request", request == null ? null : request.toJson())
                .put("forcedIds", new JSONArray(forcedIds))
                .putOpt("deviceId", deviceId)
                .put("committed", committed);
        if (properties != null) {
            JSONArray entries = new JSONArray();
            for (PropertyEntry entry : properties.getEntries()) {
                // Each entry is a two-element array: the key, then the sample's JSON or null.
                entries.put(new JSONArray().put(entry.getKey()).put(Sample.toJsonOrNull(entry.getValue())));
            }
            json.put("properties", entries);
        }
        return json;
    }

    public static SessionRecord fromJson(JSONObject json, Analytics analytics) throws JSONException {
        JSONObject requestJson = json.optJSONObject("request");
        Set<Long> forcedIds = new HashSet<>();
        JSONArray idArray = json.optJSONArray("forcedIds");
        for (int index = 0; idArray != null && index < idArray.length(); index++) {
            // getLong throws on an element that is not a number, and that fails the whole read.
            forcedIds.add(idArray.getLong(index));
        }
        PropertyHolder properties = null;
        JSONArray entries = json.optJSONArray("properties");
        if (entries != null) {
            List<PropertyEntry> list = new ArrayList<>();
            for (int index = 0; index < entries.length(); index++) {
                JSONArray entry = entries.getJSONArray(index);
                // A second element that is not an object, including JSON null, reads back as a
                // null sample.
                JSONObject sample = entry.optJSONObject(1);
                list.add(new PropertyEntry(entry.getString(0), sample == null ? null : Sample.fromJson(sample, null)));
            }
            properties = new PropertyHolder(list);
        }
        // Missing keys give null strings, a time of 0, committed false and a null request.
        return new SessionRecord(json.optString("appName", null), json.optString("userKey", null),
                json.optString("userAttributes", null), json.optLong("lastSyncTime"),
                requestJson == null ? null : ServerConfig.fromJson(requestJson, analytics), forcedIds,
                json.optString("deviceId", null), json.optBoolean("committed"), properties);
    }
}
