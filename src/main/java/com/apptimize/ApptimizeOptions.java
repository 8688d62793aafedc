/*
 * Collects optional setup settings in nullable fields that stay null until their setter runs, so
 * setup can tell an unset option from a chosen one. Each setter stores its argument and returns
 * the same object so calls can chain, as in new
 * ApptimizeOptions().setLogLevel(LogLevel.INFO).setServerUrl(url).
 */
package com.apptimize;

// Settings an app passes to Apptimize.setup.
public class ApptimizeOptions {

    // Ordered by rising severity: a level logs itself and every level after it.
    public enum LogLevel {
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        /**
         * One-letter tag for the level; for example, WARNING carries "W".
         */
        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    private String deviceName;
    /**
     * Boxed Long so that an options object never given a timeout keeps null, even though the
     * setter only takes a primitive long.
     */
    private Long updateMetaDataTimeout;
    private LogLevel logLevel;
    private String serverUrl;
    private String editorServerUrl;

    public String getDeviceName() {
        return deviceName;
    }

    // Longest time (ms) setup waits for the configuration to arrive; null: do not wait.
    public ApptimizeOptions setUpdateMetadataTimeout(long timeout) {
        this.updateMetaDataTimeout = timeout;
        return this;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    // Base address of the configuration and event-upload server.
    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    // Address of the editor's socket server.
    public ApptimizeOptions setEditorServerUrl(String editorServerUrl) {
        this.editorServerUrl = editorServerUrl;
        return this;
    }

    public String getEditorServerUrl() {
        return editorServerUrl;
    }
}
