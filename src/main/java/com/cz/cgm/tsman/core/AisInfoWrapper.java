/*
 * Parses one database description held as JSON and keeps its aisType and aisUrl strings.
 */
package com.cz.cgm.tsman.core;

import org.json.JSONObject;

/**
 * One database entry of IServerCore1.readDatabases(): JSON {"aisType":"...","aisUrl":"..."}.
 */
public class AisInfoWrapper {

    private final String aisType;
    private final String aisUrl;

    public AisInfoWrapper(String json) {
        // Invalid JSON makes this constructor throw JSONException. A missing key gives "" from
        // optString, not null.
        JSONObject jsonObject = new JSONObject(json);
        this.aisType = jsonObject.optString("aisType");
        this.aisUrl = jsonObject.optString("aisUrl");
    }

    public String getAisType() {
        return aisType;
    }

    public String getAisUrl() {
        return aisUrl;
    }
}
