/*
 * Immutable settings for one SAP id: per-hour rates and maximum repository file counts for
 * analysis and for RTS, plus the sleep window as a SleepDays. Values are set only through the
 * constructor, and there are no setters.
 */
package com.cz.cgm.tsman.common;

public class SapIdConfInfo {   
    private String sapId;   
    private int rtsMaxRepoFiles  =0;
    private int rtsNumberPerHour = 0;
    private int analMaxRepoFiles = 0;
    private int analNumberPerHour = 0;    
    private SleepDays genSleepDays;

    /**
     * Arguments come analysis first, then RTS, the reverse of the field declarations, so callers
     * pass analMaxRepoFiles and analNumberPerHour before the two rts values.
     */
    public SapIdConfInfo(String sapId, int analMaxRepoFiles, int analNumberPerHour,  int rtsMaxRepoFiles,  int rtsNumberPerHour, SleepDays genSleepDays) {
        this.sapId = sapId;
        this.analMaxRepoFiles = analMaxRepoFiles;
        this.analNumberPerHour = analNumberPerHour;
        this.rtsMaxRepoFiles = rtsMaxRepoFiles;
        this.rtsNumberPerHour = rtsNumberPerHour;
        this.genSleepDays = genSleepDays;        
    }
    
    public String getSapId() {
        return this.sapId;
    }
    
    public int getAnalMaxRepoFiles() {
        return this.analMaxRepoFiles;
    }    
    
    public int getAnalNumberPerHour() {
        return this.analNumberPerHour;
    }
    
    public int getRtsMaxRepoFiles() {
        return this.rtsMaxRepoFiles;
    }
    
    public int getRtsNumberPerHour() {
        return this.rtsNumberPerHour;
    }
    
    public SleepDays getGenSleepDays() {
        return this.genSleepDays;
    }    
    
    @Override
    public String toString() {
        String result;
        // Builds the class name followed by each field as "name: value", separated by " | ",
        // ending with the SleepDays' own toString.
        result = this.getClass().getName();
        result += " | " + String.format("sapId: %s", sapId);
        result += " | " + String.format("analMaxRepoFiles: %s", analMaxRepoFiles);
        result += " | " + String.format("analNumberPerHour: %s", analNumberPerHour);
        result += " | " + String.format("rtsMaxRepoFiles: %s", rtsMaxRepoFiles);
        result += " | " + String.format("rtsNumberPerHour: %s", rtsNumberPerHour);
        result += " | " + String.format("GenSleepDays: %s", genSleepDays.toString()); 
        return result;
    }    
}
