package com.soltanex.util.io;

import java.io.IOException;

/**
 * Unchecked wrapper for an IOException thrown where the caller declares none.
 */
public class UncategorizedIOException
    extends RuntimeException
{

    /**
     * A fixed value keeps serialized instances readable as long as the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The cause is typed as IOException, so only I/O failures can be wrapped.
     */
    public UncategorizedIOException( String message, IOException cause )
    {
        super( message, cause );
    }

}
