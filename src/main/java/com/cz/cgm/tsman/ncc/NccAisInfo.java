/*
 * Holds the five connection and credential values sent to the token endpoint; they are set once in
 * the constructor and only read afterwards. getJSON packs them into a request body, while
 * NccService.getToken builds its own body from the getters so it can choose the refresh flag.
 */
package com.cz.cgm.tsman.ncc;

import org.json.JSONObject;

public class NccAisInfo {

    private String aisType;
    private String aisUrl;
    private String aswKey;
    private String aswSerial;
    private String lsmClid;
    private String token;

    public NccAisInfo(String aisType, String aisUrl, String aswKey, String aswSerial, String lsmClid) {
        this.aisType = aisType;
        this.aisUrl = aisUrl;
        this.aswKey = aswKey;
        this.aswSerial = aswSerial;
        this.lsmClid = lsmClid;
    }

    public String getAisType() {
        return aisType;
    }

    public String getAisUrl() {
        return aisUrl;
    }

    public String getAswKey() {
        return aswKey;
    }

    public String getAswSerial() {
        return aswSerial;
    }

    public String getLsmClid() {
        return lsmClid;
    }

    public JSONObject getJSON(){
        JSONObject result = new JSONObject();
        result.put("aisType",aisType);
        result.put("aisUrl",aisUrl);
        result.put("aswKey",aswKey);
        result.put("aswSerial",aswSerial);
        result.put("lsmClid",lsmClid);
        // refresh and test are always false here, whereas getToken sends its circulate argument as
        // refresh.
        result.put("refresh",false);
        result.put("test",false);
        return result;
    }
}
