package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface WriteTransaction extends StoreTransaction {
    public void onValueChanged(String oldValue, String newValue);
    public void onKeyRemoved(String oldValue);
    public void onRulesLoaded(List<QueuedEvent> rules);
    void onConfigLoaded(List<JSONObject> configMaps);
}
