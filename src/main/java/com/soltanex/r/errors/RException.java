/*
 * Unchecked wrapper for R failures; `RTemplate` puts the collected output in its message.
 */
package com.soltanex.r.errors;

public class RException
    extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    public RException( String message, Throwable cause )
    {
        super( message, cause );
    }

}
