/*
 * Copies a Spring resource's content into a file, turning any IOException from reading or writing
 * into an unchecked UncategorizedIOException whose message names both the resource and the file.
 */
package com.soltanex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.Resource;

public class ResourceUtils
{

    /**
     * Writes the resource's content into the file, replacing what the file held.
     */
    public static void copy( Resource resource, File file )
    {
        // The try-with-resources closes the resource's stream whether the copy succeeds or fails.
        try ( InputStream in = resource.getInputStream() )
        {
            FileUtils.copyInputStreamToFile( in, file );
        }
        catch ( IOException e )
        {
            throw new UncategorizedIOException( "Unable to copy " + resource + " to " + file, e );
        }
    }

}
