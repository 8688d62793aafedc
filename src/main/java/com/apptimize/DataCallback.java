package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface DataCallback extends StoreTransaction {
    public void onValueChanged(String oldValue, String newValue);
    public void onKeyRemoved(String oldValue);
    public void onRulesLoaded(List<BaseCondition> rules);
    void onConfigLoaded(List<JSONObject> configMaps);
}
