/*
 * Holds one application's access data: the type and URL that identify it, the ASW key and serial,
 * the LSM client id, and a token that is set only after construction. Type and URL have no
 * setters, so they stay fixed once built, while the other values can be replaced in place.
 */
package com.cz.cgm.tsman;

/**
 * AIS info
 *
 */
public class AisInfo {

    //region Private fields

    private String aisType; // AIS type
    /**
     * AisInfoCache builds its map key from aisType and aisUrl, so these two must not change while
     * an instance is stored there.
     */
    private String aisUrl;

    // ASW
    private String aswKey;
    private String aswSerial;

    // LSM
    private String lsmClid;

    // Received token (need check old)
    private String token;
    //endregion

    public AisInfo(String aisType, String aisUrl, String aswKey, String aswSerial, String lsmClid) {
        this.aisType = aisType;
        this.aisUrl = aisUrl;

        this.aswKey = aswKey;
        this.aswSerial = aswSerial;

        this.lsmClid = lsmClid;
    }

    //region Public properties
    public String getAisType() {
        return aisType;
    }

    public String getAisUrl() {
        return aisUrl;
    }

    public String getAswKey() {
        return aswKey;
    }

    public void setAswKey(String aswKey) {
        this.aswKey = aswKey;
    }

    public String getAswSerial() {
        return aswSerial;
    }

    public void setAswSerial(String aswSerial) {
        this.aswSerial = aswSerial;
    }

    public String getLsmClid() {
        return lsmClid;
    }

    public void setLsmClid(String lsmClid) {
        this.lsmClid = lsmClid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    //endregion

    @Override
    public String toString() {
        // Produces "className | aisType: x | aisUrl: y | ..." with all six fields in declaration
        // order; a null field prints as "null".
        String result;

        // Get class name
        result = getClass().getName();

        // Add class properties
        result += " | " + String.format("aisType: %s", aisType);
        result += " | " + String.format("aisUrl: %s", aisUrl);
        result += " | " + String.format("aswKey: %s", aswKey);
        result += " | " + String.format("aswSerial: %s", aswSerial);
        result += " | " + String.format("lsmClid: %s", lsmClid);
        result += " | " + String.format("token: %s", token);

        return result;
    }
}
