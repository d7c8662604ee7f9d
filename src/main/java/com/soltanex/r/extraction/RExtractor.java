/*
 * Callback that reads results from R through the context once inputs are sent.
 */
package com.soltanex.r.extraction;

public interface RExtractor
{
    void extract( RExecutionContext rExecutionContext );
}
