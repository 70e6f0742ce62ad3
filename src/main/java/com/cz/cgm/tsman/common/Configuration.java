/*
 * Resolves the application's folder layout under a server root and makes sure each folder and file
 * exists before returning it. getServerPath picks the root from the OS and the working directory,
 * and getTsmanPath appends data/tsman to it. The analysis, rtssource, rtsresult, log and config
 * getters each call getTsmanPath first, so their parent folder is created before them. The file
 * getters build on the log and config folders. Nothing is cached: every call recomputes the path
 * and repeats the existence checks, and I/O failures are only logged, so callers get a path back
 * even when creation failed.
 */
package com.cz.cgm.tsman.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {    
    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);   
    
    /**
     * Picks the server root. On Windows it uses the working directory itself if its full path ends
     * in "tsman" or "rts_2024" (case-insensitive), and otherwise its parent, so running from
     * <root>\bin resolves to <root>. On any other OS it uses the fixed /usr/lib/tsman.
     */
    public static Path getServerPath() {  
        logger.info(String.format("+getServerPath"));
        Path result;
        // os.name is lower-cased so values such as "Windows 10" match "win".
        String os = System.getProperty("os.name").toLowerCase();
        if(os.contains("win")) {
            if(System.getProperty("user.dir").toLowerCase().endsWith("tsman") || System.getProperty("user.dir").toLowerCase().endsWith("rts_2024")) {
                result = Paths.get(System.getProperty("user.dir"));
            }
            else {
                result = Paths.get(System.getProperty("user.dir")).getParent();
            }
        }
        else {
            result = Paths.get("/usr","lib", "tsman");
        }
        logger.info(String.format("-getServerPath|%s", result.toString()));
        return result;
    }    
    
    public static Path getTsmanPath() {        
        logger.info(String.format("+getTsmanPath"));
        // Files.createDirectory makes only one level, so the server root's data folder must
        // already exist; if it does not, the IOException is logged and the path is still returned
        // without the folder.
        Path tsmanDir = Paths.get(getServerPath().toString(), "data", "tsman");
        try {            
            if (!Files.exists(tsmanDir)) {
                Files.createDirectory(tsmanDir);
            }  
        }
        catch(IOException e) {            
            logger.error(String.format("getTsmanPath->Exception|%s", e.getMessage()));            
        }
        logger.info(String.format("-getTsmanPath|%s", tsmanDir.toString()));
        return tsmanDir;    
    }
    
    public static Path getAnalysisPath() {        
        logger.info(String.format("+getAnalysisPath"));
        // Going through getTsmanPath first creates data/tsman when it is missing, which
        // createDirectory needs as the parent of analysis; the rtssource, rtsresult, log and
        // config getters below follow the same order.
        Path analysisDir = Paths.get(getTsmanPath().toString(), "analysis");
        try {            
            if (!Files.exists(analysisDir)) {
                Files.createDirectory(analysisDir);
            }  
        }
        catch(IOException e) {            
            logger.error(String.format("getAnalysisPath->Exception|%s", e.getMessage()));            
        }
        logger.info(String.format("-getAnalysisPath|%s", analysisDir.toString()));
        return analysisDir;    
    }  
    
    public static Path getRtsSourcePath() {        
        logger.info(String.format("+getRtsSourcePath"));
        Path rtsSourceDir = Paths.get(getTsmanPath().toString(), "rtssource");
        try {            
            if (!Files.exists(rtsSourceDir)) {
                Files.createDirectory(rtsSourceDir);
            }  
        }
        catch(IOException e) {            
            logger.error(String.format("getRtsSourcePath->Exception|%s", e.getMessage()));            
        }
        logger.info(String.format("-getRtsSourcePath|%s", rtsSourceDir.toString()));
        return rtsSourceDir;    
    }    
    
    public static Path getRtsResultPath() {        
        logger.info(String.format("+getRtsResultPath"));
        Path rtsResultDir = Paths.get(getTsmanPath().toString(), "rtsresult");
        try {            
            if (!Files.exists(rtsResultDir)) {
                Files.createDirectory(rtsResultDir);
            }  
        }
        catch(IOException e) {            
            logger.error(String.format("getRtsResultPath->Exception|%s", e.getMessage()));            
        }
        logger.info(String.format("-getRtsResultPath|%s", rtsResultDir.toString()));
        return rtsResultDir;    
    }     
    
    public static Path getAppLogPath() {        
        logger.info(String.format("+getAppLogPath"));
        Path logDir = Paths.get(getTsmanPath().toString(), "log");  
        try {            
            if (!Files.exists(logDir)) {
                Files.createDirectory(logDir);
            }  
        }
        catch(IOException e) {            
            logger.error(String.format("getAppLogPath->Exception|%s", e.getMessage()));            
        }
        logger.info(String.format("-getAppLogPath|%s", logDir.toString()));
        return logDir;    
    }
    
    public static Path getAppConfigPath() {        
        logger.info(String.format("+getConfigPath"));
        Path configDir = Paths.get(getTsmanPath().toString(), "config");
        try {            
            if (!Files.exists(configDir)) {
                Files.createDirectory(configDir);
            }
        }
        catch(IOException e) {            
            logger.error(String.format("getConfigPath->Exception|%s", e.getMessage()));            
        }
        logger.info(String.format("-getConfigPath|%s", configDir.toString()));
        return configDir;    
    }    
    
    /**
     * Resolves <tsman>/log/analysis.log, creating the log folder and an empty file as needed.
     * createNewFile does nothing when the file exists, so existing log content is kept. The rts
     * and general variants below differ only in the file name.
     */
    public static File getAnalysisAppLogFile() {        
        logger.info(String.format("+getAnalysisAppLogFile"));  
        File logFile = null;
        try {
            logFile = Paths.get(getAppLogPath().toString(), "analysis.log").toFile();
            logFile.createNewFile(); 
        }
        catch(IOException e) {             
            logger.error(String.format("getAnalysisAppLogFile->Exception|%s", e.getMessage()));           
        } 
        logger.info(String.format("-getAnalysisAppLogFile|%s", logFile.toString()));
        return logFile;   
    } 
    
    public static File getRtsAppLogFile() {        
        logger.info(String.format("+getRtsAppLogFile"));  
        File logFile = null;
        try {
            logFile = Paths.get(getAppLogPath().toString(), "rts.log").toFile();
            logFile.createNewFile(); 
        }
        catch(IOException e) {             
            logger.error(String.format("getRtsAppLogFile->Exception|%s", e.getMessage()));           
        }  
        logger.info(String.format("-getRtsAppLogFile|%s", logFile.toString()));
        return logFile;     
    }     
    
    public static File getGeneralAppLogFile() {        
        logger.info(String.format("+getGeneralAppLogFile"));  
        File logFile = null;
        try {
            logFile = Paths.get(getAppLogPath().toString(), "general.log").toFile();
            logFile.createNewFile(); 
        }
        catch(IOException e) {             
            logger.error(String.format("getGeneralAppLogFile->Exception|%s", e.getMessage()));           
        } 
        logger.info(String.format("-getGeneralAppLogFile|%s", logFile.toString()));
        return logFile;   
    }     
    
    public static File getAppConfigFile() {        
        logger.info(String.format("+getAppConfigFile"));  
        File configFile = null;
        try {
            // The config file is created empty if absent, so a caller reading it gets an existing
            // but possibly empty cgmtsman.xml.
            configFile = Paths.get(getAppConfigPath().toString(), "cgmtsman.xml").toFile();
            configFile.createNewFile(); 
        }
        catch(IOException e) {             
            logger.error(String.format("getAppConfigFile->Exception|%s", e.getMessage()));           
        } 
        logger.info(String.format("-getAppConfigFile|%s", configFile.toString()));
        return configFile;   
    }    
}
