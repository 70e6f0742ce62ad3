/*
 * ServletException subtype whose only constructor always takes both a message and a root cause.
 */
package com.cz.cgm.tsman;

import javax.servlet.ServletException;

public class SSLContextException extends ServletException
{
    public SSLContextException(String errorMessage, Throwable rootCause)
    {
        super(errorMessage, rootCause);
    }
}
