/*
 * Turns one or more evaluations made through the context into one typed result.
 */
package com.soltanex.r.extraction;

public interface RMapper<T>
{
    T map( RExecutionContext rExecutionContext );
}
