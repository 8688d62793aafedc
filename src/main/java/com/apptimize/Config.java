/*
 * Exposes the session id, the revision, and further configurations to upload to.
 */
package com.apptimize;

import java.util.List;

/**
 * A downloaded configuration as the state machinery sees it.
 */
public interface Config {
    int getSessionId();

    int getRevision();

    List<Config> getUploadTargets();
}
