/*
 * Connects the app to a remote socket session in both directions. Incoming JSON messages enter
 * through handleMessage, which picks a branch by one string field and hands the work to the config
 * manager, the experiment manager, the delegate or the transport. Outgoing messages are built by
 * the send methods; some go out at once, while others wait in a small queue until a particular
 * incoming message sets the sending flag. The suspended, disabled and stopped flags must all be
 * false before the transport is opened, and the synchronized setters change them together with
 * closing or reopening it.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {
    static final String TAG = MessageDispatcher.class.getSimpleName();

    /**
     * Holds every message key, value and log text, looked up by fixed index, so the order of
     * entries in the encoded array must be kept.
     */
    private static final String[] STRINGS;

    static {
        // Each entry is decoded once here, and every later lookup reads the decoded array.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    // Strings are kept XOR-encoded and decoded once when the class loads.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends on the character's position modulo 5; for example, index 7 gives 7 %
            // 5 = 2 and key 73. XOR with the same key twice restores a character, so this routine
            // can both encode and decode.
            switch (index % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    Analytics analytics;
    final SocketTransport transport;
    DispatcherDelegate delegate;
    final String version;
    final String deviceId;
    final String appKey;
    /**
     * Holds commands from enqueue that arrive before sending is enabled; 10 is passed to
     * BoundedQueue as its bound.
     */
    private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<JSONObject>(10);
    private final ConfigManager config;
    private final ExperimentManager experimentManager;
    private boolean sending = false;
    /**
     * Starts true, so resume and tryResume do nothing until setSuspended(false) is called.
     */
    private boolean suspended = true;
    /**
     * Set only by stop and never cleared in this class, so once stopped the transport cannot be
     * reopened here.
     */
    private boolean stopped = false;
    private boolean disabled;

    public MessageDispatcher(String appKey, String deviceId,
                             String version, String url, SocketConnector socketProvider,
                             ConfigManager configManager, ExperimentManager experimentManager,
                             Analytics analytics, boolean disabled) {

        this.appKey = appKey;
        this.deviceId = deviceId;
        this.version = version;
        // The callback receives this dispatcher, so transport events come back to it.
        this.transport = new SocketTransport(url, socketProvider, new TransportCallback(this, null), analytics);
        this.config = configManager;
        this.experimentManager = experimentManager;
        this.analytics = analytics;
        this.disabled = disabled;
        // Registers with the config manager so that config events are forwarded back to this
        // dispatcher.
        configManager.addListener(new EditorEventForwarder(this, null));
    }

    /**
     * Opens the transport only when none of the three blocking flags is set, the same check that
     * tryResume makes.
     */
    public synchronized void resume() {
        if (!stopped && !disabled && !suspended) {
            transport.open();
        }
    }

    synchronized void setSending(boolean sending) {
        this.sending = sending;
    }

    private synchronized boolean isSending() {
        return this.sending;
    }

    /**
     * Lifecycle events from the hub reach this dispatcher through the registered listener.
     */
    public void attach(ActivityEventHub appManager) {
        appManager.addListener(new DispatcherLifecycleListener(this, null));
    }

    public void setDelegate(DispatcherDelegate delegate) {
        this.delegate = delegate;
    }

    // Attributes decide which variants apply: the delegate applies them again.
    public void onAttributesChanged() {
        if (null == this.delegate) {
            return;
        }
        this.delegate.onUpdate();
    }

    /**
     * Unlike setDisabled, this does not skip repeated values, so setting false twice tries to open
     * the transport twice.
     */
    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            closeTransport();
        } else {
            tryResume();
        }
    }

    public synchronized void setDisabled(boolean disabled) {
        // Returning early on an unchanged value avoids a redundant close or reopen.
        if (this.disabled == disabled) {
            return;
        }

        this.disabled = disabled;
        if (disabled) {
            closeTransport();
        } else {
            tryResume();
        }
    }

    public synchronized void stop() {
        this.stopped = true;
        closeTransport();
    }

    private void closeTransport() {
        transport.close();
    }

    private synchronized void tryResume() {
        if (!stopped && !disabled && !suspended) {
            transport.open();
        }
    }

    /**
     * Unknown method values, and one error case, reset the transport; branches meant for the
     * delegate log a warning and drop the message when no delegate is set.
     */
    public void handleMessage(JSONObject message, Analytics analytics) {
        String method = message.optString(STRINGS[40]);
        if (null == method) {
            ApptimizeLog.logError(TAG, STRINGS[38]);
            transport.reset();
        } else if (method.equals(STRINGS[19])) {
            // The config is refreshed before the delegate's onUpdate so the delegate sees the new
            // values.
            config.refresh();
            if (null == this.delegate) {
                return;
            }
            this.delegate.onUpdate();
        } else if (method.equals(STRINGS[44])) {
            logCommand(message);
        } else if (method.equals(STRINGS[36])) {
            rejectCommand(message);
        } else if (method.equals(STRINGS[30])) {
            refreshConfig();
        } else if (method.equals(STRINGS[23])) {
            // This method value is accepted and ignored, so it does not fall through to the reset
            // at the end.
            return;
        } else if (method.equals(STRINGS[27])) {
            experimentManager.refreshFromSession();
        } else if (method.equals(STRINGS[13])) {
            if (null == this.delegate) {
                ApptimizeLog.logForcedLocalWarning(TAG, STRINGS[12]);
                return;
            }
            this.delegate.applyState(message);
        } else if (method.equals(STRINGS[11])) {
            if (null == this.delegate) {
                ApptimizeLog.logForcedLocalWarning(TAG, STRINGS[25]);
                return;
            }
            this.delegate.applySettings(message);
        } else if (method.equals(STRINGS[37])) {
            if (null == this.delegate) {
                ApptimizeLog.logForcedLocalWarning(TAG, STRINGS[39]);
                return;
            }
            this.delegate.applyFlags(message);
        } else if (method.equals(STRINGS[22])) {
            if (null == this.delegate) {
                ApptimizeLog.logForcedLocalWarning(TAG, STRINGS[41]);
                return;
            }
            this.delegate.applyMetrics(message);
        } else if (method.equals(STRINGS[33])) {
            if (null == this.delegate) {
                ApptimizeLog.logForcedLocalWarning(TAG, STRINGS[17]);
                return;
            }
            // Identity changes which variants apply, so onUpdate follows applyIdentity.
            this.delegate.applyIdentity(message);
            this.delegate.onUpdate();
        } else if (method.equals(STRINGS[20])) {
            // The flag is set before draining, so later enqueue calls send directly instead of
            // queuing behind the drained commands.
            setSending(true);
            SessionState.markConnected();
            drainQueue();
        } else if (method.equals(STRINGS[14])) {
            if (null == this.delegate) {
                ApptimizeLog.logForcedLocalWarning(TAG, STRINGS[24]);
                return;
            }
            this.delegate.reportState(message);
        } else if (method.equals(STRINGS[15])) {
            try {
                // A parse or apply failure is only logged, and no snapshot is sent for that
                // message.
                ServerConfig event = ServerConfig.parse(message.getJSONObject(STRINGS[18]), analytics);
                config.apply(event);

                // Built after config.apply, so the snapshot uses the newly applied user,
                // attributes and properties.
                SnapshotContext evalContext = new SnapshotContext(
                        config.getUserId(), config.getAnonymousUserId(), config.getUserAttributes(),
                        config.getAppAttributes(), config.getPilotIds(),
                        config.getProperties(), EvalMode.REMOTE, -1);
                this.sendSnapshot(event.getExperiments(), evalContext);
            } catch (ApiException e) {
                ApptimizeLog.logLocalWarningWithThrowable(TAG, STRINGS[42], e);
            } catch (JSONException e) {
                ApptimizeLog.logLocalWarningWithThrowable(TAG, STRINGS[29], e);
            }
        } else if (method.equals(STRINGS[31])) {
            sendKeys();
        } else if (method.equals(STRINGS[43])) {
            // Only an integer field equal to 8 stops the dispatcher for good; any other value logs
            // a warning and resets the transport so the connection can retry.
            if (message.optInt(STRINGS[35]) == 8) {
                stop();
                String targetDisplay = "";
                // The URL is added to the error text only when it differs from the stored
                // comparison string.
                if (!STRINGS[21].equals(transport.getUrl())) {
                    targetDisplay = STRINGS[32] + transport.getUrl();
                }
                ApptimizeLog.logForcedLocalError(TAG, STRINGS[34] + targetDisplay + STRINGS[26]);
            } else {
                ApptimizeLog.logLocalWarning(TAG, STRINGS[16] + message);
                transport.reset();
            }
        } else {
            ApptimizeLog.logLocalWarning(TAG, STRINGS[28] + message);
            transport.reset();
        }
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Wraps the command in an envelope with a fixed type entry and sends it at once, whatever the
     * sending flag says.
     */
    public void sendMessage(JSONObject command) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(STRINGS[50], STRINGS[51]);
            msg.put(STRINGS[53], command);
            transport.send(msg);
        } catch (JSONException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, STRINGS[52], e);
        }
    }

    /**
     * The flag is read under the lock, and the queue is filled outside it.
     */
    public void enqueue(JSONObject command) {
        if (isSending()) {
            sendMessage(command);
        } else {
            this.pendingQueue.add(command);
        }
    }

    /**
     * The queue is emptied into a single batch, and the commands are sent in the order drain
     * returns them.
     */
    private void drainQueue() {
        for (final JSONObject command : this.pendingQueue.drain()) {
            sendMessage(command);
        }
    }

    /**
     * A message without the expected text field is logged as an error rather than thrown.
     */
    public void logCommand(JSONObject command) {
        try {
            String msgDesc = command.getString(STRINGS[4]);
            ApptimizeLog.logForcedLocalInfo(TAG, STRINGS[6] + msgDesc);
        } catch (JSONException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, STRINGS[5], e);
        }
    }

    private void rejectCommand(JSONObject message) {
        throw new UnsupportedOperationException(STRINGS[64]);
    }

    private void refreshConfig() {
        this.config.refresh();
    }

    /**
     * Events skip the pending queue and go straight to sendMessage.
     */
    public void sendEvent(String name, EventType type, Map<String, Object> metaData) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[58], STRINGS[62]);
            message.put(STRINGS[61], name);
            message.put(STRINGS[60], type.getKey());
            // The metadata map becomes a nested JSON object under its own key.
            message.put(STRINGS[63], new JSONObject(metaData));
            this.sendMessage(message);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, STRINGS[59]);
        }
    }

    /**
     * Goes through enqueue, so an identity set before sending is enabled waits in the pending
     * queue.
     */
    public void sendIdentity(String uid) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[8], STRINGS[10]);
            message.put(STRINGS[9], uid);
            enqueue(message);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, STRINGS[7]);
        }
    }

    public void sendDuration(long duration) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[49], STRINGS[48]);
            message.put(STRINGS[45], duration);
            enqueue(message);

            // Recorded only after the message has been built and enqueued, because a JSONException
            // skips this line.
            Diagnostics.record(STRINGS[47]);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, STRINGS[46]);
        }
    }

    /**
     * Each experiment that has a variant becomes one entry built with the shared evaluation
     * context; an empty list sends an empty array.
     */
    public void sendSnapshot(List<Experiment> experiments, SnapshotContext evalContext) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[56], STRINGS[55]);
            JSONArray toSend = new JSONArray();
            for (Experiment experiment : experiments) {
                Long currentVariantIdForExp = experiment.getVariantId();
                // experiments without a current variant are left out of the snapshot
                if (currentVariantIdForExp != null) {
                    toSend.put(new ExperimentEntry(this, currentVariantIdForExp, experiment, evalContext));
                }
            }
            message.put(STRINGS[57], toSend);
            this.sendMessage(message);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, STRINGS[54]);
        }
    }

    /**
     * Sends the key set of the config entries directly through the transport, without the envelope
     * that sendMessage adds.
     */
    public void sendKeys() {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[0], STRINGS[3]);
            JSONArray toSend = new JSONArray();
            Set<String> keys = config.getEntries().keySet();
            for (String key : keys) {
                toSend.put(key);
            }

            message.put(STRINGS[2], toSend);
            transport.send(message);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, STRINGS[1]);
        }
    }

    /**
     * Flattens every variable list in the registry into one array of name and value entries and
     * sends it directly through the transport, without the envelope.
     */
    public void sendVariables() {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[66], STRINGS[68]);
            JSONArray toSend = new JSONArray();
            Iterator<List<ApptimizeVar<?>>> i = VarRegistry.getRegistry().values().iterator();
            while (i.hasNext()) {
                for (ApptimizeVar<?> apptimizeVar : i.next()) {
                    String name = VarUtil.getName(apptimizeVar);
                    Object value = VarUtil.getValue(apptimizeVar);
                    toSend.put(new VariableEntry(this, apptimizeVar, name, value));
                }
            }
            message.put(STRINGS[67], toSend);
            transport.send(message);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, STRINGS[65]);
        }
    }
}
