/*
 * Mappers that each evaluate one R expression through the context and return a single double, int
 * or string vector. `RTemplate`'s `queryForDouble`, `queryForInt` and `queryForVector` build them
 * from a caller's expression.
 */
package com.soltanex.r.extraction;

import org.apache.commons.lang.ArrayUtils;

public abstract class PrimitiveRMapper<T>
    implements RMapper<T>
{
    /**
     * Sent to R exactly as given, with no escaping.
     */
    protected final String expression;

    protected PrimitiveRMapper( String expression )
    {
        this.expression = expression;
    }

    public static class VectorMapper
        extends PrimitiveRMapper<String[]>
    {

        public VectorMapper( String expression )
        {
            super( expression );
        }

        @Override
        public String[] map( RExecutionContext rExecutionContext )
        {
            String[] results = rExecutionContext.evalStringVector( expression );
            // Turns a null from the context into an empty array, so callers never receive null.
            return results != null ? results : ArrayUtils.EMPTY_STRING_ARRAY;
        }

    }

    public static class IntMapper
        extends PrimitiveRMapper<Integer>
    {

        public IntMapper( String expression )
        {
            super( expression );
        }

        @Override
        public Integer map( RExecutionContext rExecutionContext )
        {
            // Goes through `evalDouble` and a cast, so 2.9 gives 2 and NA gives 0.
            return rExecutionContext.evalInt( expression );
        }

    }

    public static class DoubleMapper
        extends PrimitiveRMapper<Double>
    {

        public DoubleMapper( String expression )
        {
            super( expression );
        }

        @Override
        public Double map( RExecutionContext rExecutionContext )
        {
            return rExecutionContext.evalDouble( expression );
        }

    }

}
