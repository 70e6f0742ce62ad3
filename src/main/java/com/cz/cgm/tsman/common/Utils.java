/*
 * Static helpers shared across the application: writing, deleting, listing and zipping files,
 * clearing the working folders laid out by Configuration, appending to the per-type application
 * logs, reading tokens through TokenParser, and pacing repeated events. Most failures are logged
 * and turned into a false or empty result instead of being thrown; saveFile is the one that
 * rethrows, as TsmanException.
 */
package com.cz.cgm.tsman.common;

import cz.jalmenex.nevil.token.TokenParser;
import cz.jalmenex.nevil.token.dto.ModulePayload;
import cz.jalmenex.nevil.token.dto.TenantPayload;
import cz.jalmenex.nevil.token.dto.TokenPayload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils { 
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);
        
    /**
     * Copies the array into targetPath in 4 KB chunks, creating or truncating the file; an
     * IOException is logged and rethrown as TsmanException.
     */
    public static void saveFile(byte[] input, Path targetPath) {
        try  {
            try (InputStream inputStream = new ByteArrayInputStream(input)) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(targetPath.toFile())) {
                    int length;
                    byte[] buffer = new byte[1024 * 4];

                    while ((length = inputStream.read(buffer)) > -1) {
                        fileOutputStream.write(buffer, 0, length);
                        fileOutputStream.flush();
                    }
                }
            }         
        }
        catch(IOException e) {
            logger.error(String.format("saveFile->Exception|%s", e.getMessage()));
            // Passing the message as an argument to "%s" keeps any percent signs in it from being
            // read as format specifiers.
            throw new TsmanException("%s", e.getMessage());
        }        
    }    
    
    /**
     * A null path is ignored and an absent file is not an error; other I/O failures are only
     * logged.
     */
    public static void tryDeleteFileIfExists(Path path) {        
        if(path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        }
        catch(IOException e) {
            logger.error(String.format("tryDeleteFileIfExists->Exception|%s", e.getMessage()));
        }        
    }
    
    /**
     * Deletes the plain files directly inside directory and leaves subdirectories and their
     * contents alone. A null or non-directory argument gives false, and a missing directory counts
     * as already clear (true). The first file that cannot be deleted stops the loop with false,
     * leaving the remaining files in place.
     */
    public static boolean clearDirectoryContent(File directory) {        
        logger.info(String.format("+clearDirectoryContent|%s", directory));        
        
        if(directory == null) {            
            return false;
        }
        if(!directory.exists()) {
            return true;
        }
        if(!directory.isDirectory()) {
            return false;
        }   
        
        String [] list;
        list = directory.list(); 
        if(list != null) {
            for(int i=0; i<list.length; i++) {
                File file = new File(directory, list[i]);
                if(!file.isDirectory()) {
                    if(!file.delete()) { 
                        return false;
                    }
                }            
            }
        }
        
        logger.info(String.format("-clearDirectoryContent"));        
        return true;
    }
    
    /**
     * Lists the plain files directly inside directory, optionally filtered by a wildcard mask
     * matched against the whole file name. A null or empty mask returns all files, and a null,
     * missing or non-directory argument returns an empty list.
     */
    public static List<File> getDirectoryFiles(File directory, String mask) {        
        logger.info(String.format("+getDirectoryFiles|%s", directory));   
        List<File> result = new ArrayList<>();
        
        // Convert mask into regular expression
        if(mask != null) {
            // Only "." and "*" are translated, so "*.xml" becomes ".*\.xml"; other characters
            // reach the regular expression unchanged.
            mask = mask.replace(".", "\\.");
            mask = mask.replace("*", ".*");
        }
        
        if(directory == null) {            
            return result;
        }
        if(!directory.exists()) {
            return result;
        }
        if(!directory.isDirectory()) {
            return result;
        }   
        
        String [] list;
        list = directory.list(); 
        if(list != null) {
            for(int i=0; i<list.length; i++) {
                File file = new File(directory, list[i]);
                if(!file.isDirectory()) {
                    if(mask != null && !mask.isEmpty()) {
                        if(file.getName().matches(mask)) {
                            result.add(file);                        
                        }
                    } 
                    else {
                        result.add(file);                        
                    }    
                }            
            }
        }
        
        logger.info(String.format("-getDirectoryFiles|%s", result.size()));        
        return result;
    }    
    
    /**
     * Clears the files in the analysis, rtssource and rtsresult folders, creating any missing
     * folder through the Configuration getters; each clear result is discarded and true is always
     * returned.
     */
    public static boolean clearWorkingDirectories() {        
        
        logger.info(String.format("+clearWorkingDirectories"));
        
        clearDirectoryContent(Configuration.getAnalysisPath().toFile()); 
        clearDirectoryContent(Configuration.getRtsSourcePath().toFile());
        clearDirectoryContent(Configuration.getRtsResultPath().toFile());
        
        logger.info(String.format("-clearWorkingDirectories"));
        
        return true;
    }    
    
    /**
     * Appends one UTF-8 line to the log file chosen by logType: the current local date-time, a
     * tab, the text and CRLF. A null text writes nothing.
     */
    public static void writeToAppLog(LogType logType, String text) {
        if(text == null) {
            return;
        }  
        
        File file = null;
        try {
            switch(logType) {
                case ANALYSIS:
                    file = Configuration.getAnalysisAppLogFile();
                    break;
                    
                case RTS:
                    file = Configuration.getRtsAppLogFile();
                    break;                    
                case GENERAL:                    
                    file = Configuration.getGeneralAppLogFile();
                    break;
                default:
                    break;
            }

            if(file != null) {
                // APPEND without CREATE needs an existing file, which the Configuration getters
                // create beforehand with createNewFile.
                Files.write(file.toPath(), (LocalDateTime.now() + "\t" + text + "\r\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);                  
            }
        }
        catch(IOException e) {             
            logger.error(String.format("writeToAppLog->Exception|%s", e.toString()));           
        }  
    }      
    
    /**
     * A token counts as valid only if it parses, expires more than 60 minutes from now, and its
     * tenant lists a module with code "QTS"; any parsing or lookup exception is logged and yields
     * false.
     */
    public static Boolean tokenIsValid(String token) { 
        logger.info(String.format("+tokenIsValid"));
        Boolean result = false;
          
        LocalDateTime expirationAtLimit = LocalDateTime.now().plusMinutes(60); 
        
        if(token == null) {
            logger.info(String.format("-tokenIsValid|token is null|%s", result));
            return result;
        }
        
        try {
            TokenPayload tokenPayload = TokenParser.parse(token);
            TenantPayload tenantPayload = tokenPayload.getTenant();
            LocalDateTime expiresAt = tokenPayload.getExpiresAt();
            Collection<ModulePayload> modules = tenantPayload.getModules();
  
            Boolean containsQTS = modules.stream().filter(m -> m.getCode().equals("QTS")).findFirst().isPresent();    
            
            if(expiresAt.isAfter(expirationAtLimit) && containsQTS) {
                result = true;
            }

        }
        catch(Exception e) {
            logger.error(String.format("tokenIsValid->Exception|%s", e.toString()));
        }          
        logger.info(String.format("-tokenIsValid|%s", result));        
        return result;
    }
    
    /**
     * Returns the tenant SAP id from the parsed token, or an empty string when the token is null,
     * empty or cannot be parsed.
     */
    public static String deriveSapId(String token) {  
        logger.info(String.format("+deriveSapIdByToken"));
        String result = "";
        if(token == null || token.isEmpty()) {
            logger.info(String.format("-deriveSapIdByToken|%s", result));
            return result;
        }        
        
        try {
            TokenPayload tokenPayload = TokenParser.parse(token);
            TenantPayload tenantPayload = tokenPayload.getTenant();
            result = tenantPayload.getTenantSapId(); 
        }
        catch(Exception e) {
            logger.error(String.format("deriveSapIdByToken->Exception|%s", e.toString()));
        }          
        logger.info(String.format("-deriveSapIdByToken|%s", result));        
        return result;
    }    
    
    /**
     * Sleeps for whatever is left of the interval that spreads eventsPerHour events evenly over an
     * hour, measured from lastEvent. With 12 per hour the interval is 3600 / 12 = 300 s: if 120 s
     * have passed it sleeps 180 s, and if 300 s or more have passed it returns at once. Integer
     * division rounds the interval down, so 7 per hour gives 514 s.
     */
    public static void dynamicDelay(int eventsPerHour, Instant lastEvent) {
        if(lastEvent == null) {
            return;
        }
        if(eventsPerHour <= 0) {
            return;
        }        
        Duration  elapsedTime = Duration.between(lastEvent, Instant.now());     
        long delayInSec = ((60*60) / eventsPerHour) - elapsedTime.getSeconds();
        if(delayInSec < 0) {
            return;
        }
        try {
            TimeUnit.SECONDS.sleep(delayInSec);
        }
        catch(InterruptedException e) {
            logger.info(String.format("dynamicDelay->Exception|%s", e.toString()));
        }
    }
    
    /**
     * Keeps only the characters Character.isDigit accepts, in order, so "A-12b3" gives "123"; null
     * gives an empty string.
     */
    public static String extractNumsFromString(String value) {
        String result = "";
        try { 
            if(value != null) {
                StringBuilder myNumbers = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    if (Character.isDigit(value.charAt(i))) {
                        myNumbers.append(value.charAt(i));
                    }
                }
                result = myNumbers.toString();
            }
        }
        catch(Exception e) {
            logger.error(String.format("extractNumsFromString->Exception|%s", e.toString()));
        }
        return result;
    }
    
    /**
     * Writes sourceFile into a single-entry archive named after its full path plus today's
     * uuuu-MM-dd date and ".zip", with the entry named by the file's bare name. If today's archive
     * already exists it returns false without touching anything, so each file is archived at most
     * once per day. Otherwise it returns true after writing the archive and, if asked, deleting
     * the source.
     */
    public static boolean zipFile(File sourceFile, boolean deleteSourceAfter) {
        logger.info(String.format("+zipFile|%s", sourceFile.toString()));
        boolean result = false;
        try {
            LocalDateTime dtNow = LocalDateTime.now(); 
            String zipFileName = sourceFile.getPath() + "." + dtNow.format(DateTimeFormatter.ofPattern("uuuu-MM-dd")) + ".zip";
            
            if(new File(zipFileName).exists()) {
                logger.info(String.format("-zipFile->today file exists|%s", result));
                return result;
            }
            
            FileOutputStream fileOutStream = new FileOutputStream(zipFileName);
            ZipOutputStream zipOutStream = new ZipOutputStream(fileOutStream);
            File fileSourceToZip = new File(sourceFile.toString());
            FileInputStream fileInStream = new FileInputStream(fileSourceToZip);
            ZipEntry zipEntry = new ZipEntry(fileSourceToZip.getName());
            
            zipOutStream.putNextEntry(zipEntry);
            
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fileInStream.read(bytes)) >= 0) {
                zipOutStream.write(bytes, 0, length);
            }
 
            // Closing the zip stream finishes the entry and the archive before the source is
            // deleted below.
            zipOutStream.close();
            fileInStream.close();
            fileOutStream.close();
            
            if(deleteSourceAfter) {
                tryDeleteFileIfExists(sourceFile.toPath());
            }
            
            result = true;
        }
        catch(Exception e) {
            logger.error(String.format("zipFile->Exception|%s", e.toString()));
        }
        logger.info(String.format("-zipFile|%s", result));
        return result;        
    }
}
