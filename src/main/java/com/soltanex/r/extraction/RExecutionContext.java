/*
 * Evaluates R expressions over the interpreter's standard input and output. Each call writes the
 * expression followed by a marker, then reads printed lines until R echoes that marker, and parses
 * the text into a double, int, string or string vector. Apart from the verbose flag it holds no
 * state of its own. Each eval call leaves the reader just past its marker, ready for the next
 * call.
 */
package com.soltanex.r.extraction;

import com.soltanex.util.io.UncategorizedIOException;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RExecutionContext
{
    private static final String END_OF_EXPRESSION_MARKER = "\"EOF\"";

    private final BufferedReader input;
    private final PrintWriter output;

    private boolean verbose = false;

    public RExecutionContext( boolean verbose, BufferedReader input, PrintWriter output )
    {
        this( input, output );
        this.verbose = verbose;
    }

    public RExecutionContext( BufferedReader input, PrintWriter output )
    {
        this.input = input;
        this.output = output;
    }

    public double evalDouble( String expression )
    {
        String value = evalRaw( expression );
        // For example, "[1] 3.5" yields "3.5" and then 3.5; NA yields NaN; text that is not a
        // number throws `NumberFormatException`.
        return "NA".equals( value ) ? Double.NaN : Double.parseDouble( value );
    }

    public int evalInt( String expression )
    {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2, and NaN gives 0.
        return (int) evalDouble( expression );
    }

    public String[] evalStringVector( String expression )
    {
        String result = evalRaw( expression );
        // An empty result, such as character(0), which loses all its text when the prefix is
        // stripped, gives an empty array.
        if ( StringUtils.isEmpty( result ) )
        {
            return new String[0];
        }
        // Splits R's printed character vector on the quotes and whitespace between elements
        return result.substring( 1 ).split( "(^\")|(\"[ \t]+\")|(\"[ ]*$)" );
    }

    public String evalString( String expression )
    {
        String raw = evalRaw( expression );
        // Drops the surrounding quotes, so [1] "abc" gives abc; the raw text needs at least two
        // characters.
        return raw.substring( 1, raw.length() - 1 );
    }

    public String evalRaw( String expression )
    {
        // Flushing after both lines makes sure R has the expression and the marker before the
        // blocking read starts.
        output.println( expression );
        output.println( END_OF_EXPRESSION_MARKER );
        output.flush();
        try
        {
            return readExpressionResult();
        }
        catch ( IOException e )
        {
            throw new UncategorizedIOException( "Unable to evaluate expression: " + expression, e );
        }
    }

    // Collects output lines, without R's "[n] " prefix, until the echoed marker appears.
    private String readExpressionResult()
        throws IOException
    {
        List<String> lines = Lists.newArrayList();
        while ( true )
        {
            String line = input.readLine();
            if ( null == line )
            {
                throw new EOFException( "Unexpected end of output" );
            }
            if ( ( "[1] " + END_OF_EXPRESSION_MARKER ).equals( line ) )
            {
                // Output that wraps over several lines is joined with spaces; for example, "[1] 1
                // 2" and "[3] 3" become "1 2 3".
                String result = Joiner.on( " " ).join( lines );
                if ( verbose )
                {
                    System.out.println( result );
                }
                return result.trim();
            }
            // Drops the index prefix up to and including its first "] ", whatever its width, as in
            // "[1] " or "  [100] "; a line without one, such as character(0), gives nothing.
            lines.add( StringUtils.substringAfter( line, "] " ) );
        }
    }
}
