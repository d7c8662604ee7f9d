/*
 * Adapts an `RMapper` to `RExtractor` and keeps the mapped value for the caller to read after
 * extraction.
 */
package com.soltanex.r.extraction;

public class RMapperExtractor<T>
    implements RExtractor
{
    private final RMapper<T> mapper;

    /**
     * Stays null until `extract` runs.
     */
    private T result;

    public RMapperExtractor( RMapper<T> mapper )
    {
        this.mapper = mapper;
    }

    @Override
    public void extract( RExecutionContext rExecutionContext )
    {
        result = mapper.map( rExecutionContext );
    }

    public T getResult()
    {
        return result;
    }
}
