/*
 * Unchecked exception whose message is built by String.format from a pattern and string arguments,
 * optionally with a wrapped cause.
 */
package com.cz.cgm.tsman.common;

public class TsmanException extends RuntimeException {
    
    public TsmanException(String message, String... stringParameters){          
        super(String.format(message, stringParameters));
    }
    
    public TsmanException(String message, Throwable cause, String... stringParameters){
        super(String.format(message, stringParameters), cause);
    }
}
