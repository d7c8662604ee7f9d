package com.soltanex.grid.worker.execution.progress;

/**
 * Receives the progress of a running job; NULL is the instance for callers that do not follow it.
 */
public interface ProgressCallback
{
    /**
     * Query rejects a null callback, so callers that ignore progress pass this shared instance.
     */
    ProgressCallback NULL = new ProgressCallback()
    {
    };
}
