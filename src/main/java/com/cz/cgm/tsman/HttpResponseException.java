/*
 * Checked servlet exception with a message and an optional cause; both constructors pass their
 * arguments straight to ServletException.
 */
package com.cz.cgm.tsman;

import javax.servlet.ServletException;

public class HttpResponseException extends ServletException
{
    public HttpResponseException(String errorMessage, Throwable rootCause)
    {
        super(errorMessage, rootCause);
    }

    /**
     * Constructs a new exception with the specified detail message.
     */
    public HttpResponseException(String errorMessage)
    {
        super(errorMessage);
    }
}
