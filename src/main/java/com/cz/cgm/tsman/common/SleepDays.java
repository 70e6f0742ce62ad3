/*
 * Holds a weekly time window: a list of days of the week plus a from and a to time of day. Days
 * are exchanged as comma-separated ISO numbers (1 for Monday to 7 for Sunday) and times as HH:mm.
 * The string setters drop and log bad input instead of throwing. Each string time setter calls
 * normalizeTime, so once both times are set that way, timeFrom is never after timeTo.
 */
package com.cz.cgm.tsman.common;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDays { 
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);
    
    /**
     * Holds days in the order setDaysOfWeekStr produced or the caller supplied; getDaysOfWeek
     * hands out this same list.
     */
    private List<DayOfWeek> daysOfWeek = new ArrayList<>();
    private LocalTime timeFrom;
    private LocalTime timeTo;
    
    public List<DayOfWeek> getDaysOfWeek() {
        return this.daysOfWeek;
    }
    
    /**
     * Stores the caller's list itself, so a later setDaysOfWeekStr clears and refills that same
     * list.
     */
    public void setDaysOfWeek(List<DayOfWeek> daysOfWeek) {
        this.daysOfWeek = daysOfWeek; 
    }   
    
    /**
     * Joins ISO day numbers in list order, so [MONDAY, FRIDAY] gives "1,5"; an empty list gives an
     * empty string.
     */
    public String getDaysOfWeekStr() {
        List<String> listDaysOfWeek = new ArrayList<>();
        daysOfWeek.forEach(item -> listDaysOfWeek.add(Integer.toString(item.getValue())));
        return String.join(",", listDaysOfWeek);
    }
    
    public void setDaysOfWeekStr(String daysOfWeek) {
        try {
            // Clearing first means malformed or null input leaves an empty or partly filled list
            // rather than the old one; a null input throws at split, which is caught and logged.
            this.daysOfWeek.clear();
            List<String> myList = new ArrayList<>(Arrays.asList(daysOfWeek.split(",")));
            // Duplicates are dropped through the set and the rest sorted as strings, which for
            // single digits matches numeric order. For example, "5,1,5,x,9" becomes [MONDAY,
            // FRIDAY]: "x" is skipped as non-numeric and 9 as out of range.
            Set<String> set = new HashSet<>(myList);
            myList.clear();
            myList.addAll(set);
            Collections.sort(myList);

            for (String item : myList ) {
                if (StringUtils.isNumeric(item)) {
                    Integer numOfDay = Integer.valueOf(item);
                    if (numOfDay > 0 && numOfDay < 8) {
                        DayOfWeek dayOfWeek = DayOfWeek.of(numOfDay);
                        this.daysOfWeek.add(dayOfWeek);
                    }                  
                }
            }
        }
        catch (Exception e) {           
            logger.error(String.format("setDaysOfWeekStr->Exception|%s", e.toString()));
        }
    }
    
    public LocalTime getTimeFrom() {
        return this.timeFrom;
    }
    
    public void setTimeFrom(LocalTime timeFrom) {
        this.timeFrom = timeFrom; 
    }    
    
    public String getTimeFromStr() {
        if(timeFrom == null) {
            return "";
        }
        
        return timeFrom.format(DateTimeFormatter.ofPattern("HH:mm"));
    }
    
    public void setTimeFromStr(String timeFrom) {
        try {
            if(timeFrom == null || timeFrom.isEmpty()) {
                this.timeFrom = null;
            }
            else {
                // The pattern needs a two-digit hour and minute, so "7:30" fails, is logged, and
                // clears timeFrom.
                DateTimeFormatter parser = DateTimeFormatter.ofPattern("HH:mm");
                this.timeFrom = LocalTime.parse(timeFrom, parser);
                // Normalizing after each string set means a from of "22:00" followed by a to of
                // "06:00" is stored as 06:00 to 22:00; the plain LocalTime setters skip this step.
                normalizeTime();
            }
        } catch (Exception e) {
            this.timeFrom = null;
            logger.error(String.format("setTimeFromStr->Exception|%s", e.toString()));
        }
    }
    
    public LocalTime getTimeTo() {
        return this.timeTo;
    }
    
    public void setTimeTo(LocalTime timeTo) {
        this.timeTo = timeTo; 
    } 
    
    public String getTimeToStr() {
        if(timeTo == null) {
            return "";
        }
        return timeTo.format(DateTimeFormatter.ofPattern("HH:mm"));
    }    
    
    public void setTimeToStr(String timeTo) {  
        try {
            if(timeTo == null || timeTo.isEmpty()) {
                this.timeTo = null;
            }
            else {            
                DateTimeFormatter parser = DateTimeFormatter.ofPattern("HH:mm");
                this.timeTo = LocalTime.parse(timeTo, parser);
                normalizeTime();
            }
        } catch (Exception e) {
            this.timeTo = null;
            logger.error(String.format("setTimeToStr->Exception|%s", e.toString()));
        }
    }
    
    private void normalizeTime() {
        if(timeFrom != null && timeTo != null) {
            if(timeFrom.isAfter(timeTo)) {
                LocalTime timeFromTmp = timeFrom;
                timeFrom = timeTo;
                timeTo = timeFromTmp;              
            }
        }       
    }
    
    @Override
    public String toString() {
        String result;
        result = this.getClass().getName();
        result += " | " + String.format("daysOfWeek: %s", getDaysOfWeekStr());
        result += " | " + String.format("timeFrom: %s", getTimeFromStr());  
        result += " | " + String.format("timeTo: %s", getTimeToStr()); 
        return result;
    }    
}
