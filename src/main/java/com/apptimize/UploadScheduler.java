/*
 * Two paths reach UploadTask: an immediate one through the library's scheduler executor, and a
 * delayed one through BatchScheduler. The task itself checks the attached manager and the shutdown
 * flag. upload() builds one request per target and picks a single connection to return.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when the experiment manager uploads (ExperimentManager.uploadData) and sends the upload:
 * new data schedules an upload after the flush interval of the config record, or UPLOAD_DELAY_MILLIS
 * (uploads asked for meanwhile join it);
 * scheduleUpload and pause (the app going to the background) upload at once. upload() POSTs one
 * JSON document per upload target of the configuration to the server address setting
 * (ApiClient.serverUrl + ApiClient.urlSuffix) and returns the connection, whose status
 * EventUploadQueue.uploadEvents reads to settle the stored events.
 */
class UploadScheduler {
    private static final String TAG = UploadScheduler.class.getSimpleName();
    /**
     * Fallback batching delay of 30 s, used when no flush interval is configured.
     */
    static final long UPLOAD_DELAY_MILLIS = 30000;

    final ApiClient apiClient;
    final BatchScheduler batches = new BatchScheduler();
    // The one upload task: a batch holds it once, however many changes joined the batch.
    final UploadTask uploadTask = new UploadTask(this);
    /**
     * Volatile so the upload task's thread sees the latest attach and shutdown without locking.
     */
    volatile ExperimentManager manager;
    volatile boolean shutdown;

    UploadScheduler(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    // Uploads run one at a time on the library's timer thread.
    void scheduleUpload() {
        LibraryThreads.scheduler.execute(uploadTask);
    }

    void onDataChanged() {
        ConfigRecord record = apiClient.configRecord;
        // Example: a config record with flushIntervalMillis 5000 gives 5000 ms; a missing record
        // or a null interval gives 30000 ms.
        long delay = record != null && record.flushIntervalMillis != null ? record.flushIntervalMillis : UPLOAD_DELAY_MILLIS;
        batches.schedule(uploadTask, delay);
    }

    void pause() {
        scheduleUpload();
    }

    void shutdown() {
        // The flag also stops UploadTask runs already queued on the executor, which clearing the
        // batches cannot reach.
        shutdown = true;
        batches.clear();
    }

    HttpURLConnection upload(List<Config> targets, SessionRecord session, SessionTimes times,
                             Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                             long lastSyncTime, List<JSONObject> events, StateSnapshot snapshot) {
        String base = ApiClient.getServerUrl();
        // Without a server address nothing is sent; only the count of waiting events is logged,
        // and null is returned.
        if (base == null) {
            ApptimizeLog.logWarning(TAG, String.valueOf(events.size()));
            return null;
        }
        HttpURLConnection result = null;
        for (Config target : targets) {
            try {
                JSONObject body = new JSONObject();
                // Session and revision differ per target; the user, attributes, sync time,
                // durations and events are the same in every body.
                body.put("session", target.getSessionId());
                body.put("revision", target.getRevision());
                body.put("user", session.getUserKey());
                body.put("lastSync", lastSyncTime);
                body.put("userAttributes", new JSONObject(userAttributes));
                body.put("deviceAttributes", new JSONObject(deviceAttributes));
                JSONObject durations = new JSONObject();
                // Duration keys are longs turned into strings, since JSON object keys must be
                // strings.
                for (Map.Entry<Long, Long> entry : times.getDurations().entrySet()) {
                    durations.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                body.put("durations", durations);
                body.put("events", new JSONArray(events));
                HttpURLConnection connection = apiClient.open(base + apiClient.urlSuffix);
                connection.setRequestProperty("Content-Type", "application/json");
                ApiClient.write(connection, body.toString().getBytes(StandardCharsets.UTF_8));
                int status = connection.getResponseCode();
                // A status from 200 to 299 opens the input stream and anything else opens the
                // error stream; either is closed unread, since only the status matters.
                InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    in.close();
                }
                // A failure replaces the kept connection and a success never does: statuses 200,
                // 500, 200 return the 500 one, and all successes return the first.
                if (result == null || status / 100 != 2) {
                    result = connection;
                }
            } catch (IOException e) {
                ApptimizeLog.logWarningWithThrowable(TAG, base, e);
            } catch (JSONException e) {
                ApptimizeLog.logWarningWithThrowable(TAG, base, e);
            }
        }
        return result;
    }
}
