/*
 * Selects which application log file Utils.writeToAppLog appends to.
 */
package com.cz.cgm.tsman.common;

public enum LogType { 
    ANALYSIS,
    RTS,
    GENERAL
}
