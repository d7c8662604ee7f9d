/*
 * Starts one R interpreter process per instance, running in its own new temporary folder, and
 * drives it as text over stdin and stdout. `load` copies script resources into that folder and
 * sources them. The query methods send named inputs as R assignments, then wait for R to echo a
 * marker, then hand the same streams to an `RExtractor` through an `RExecutionContext` that
 * evaluates expressions and parses what R prints. Every call reads and writes the one process and
 * its reader and writer, so scripts and variables stay in R between calls until `clear` quits R
 * and deletes the folder. Failures come out as `RException`, carrying the R output collected so
 * far.
 */
package com.soltanex.r;

import com.soltanex.grid.worker.execution.progress.ProgressCallback;
import com.soltanex.r.errors.RException;
import com.soltanex.r.extraction.PrimitiveRMapper;
import com.soltanex.r.extraction.RExecutionContext;
import com.soltanex.r.extraction.RExtractor;
import com.soltanex.r.extraction.RMapper;
import com.soltanex.r.extraction.RMapperExtractor;
import com.soltanex.util.io.ResourceUtils;
import com.soltanex.util.io.UncategorizedIOException;
import com.soltanex.util.numbers.NumberUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.Resource;

public class RTemplate
{

    /**
     * Passed to each `RExecutionContext`; when true, the context prints every expression result to
     * standard output.
     */
    private final boolean verbose = false;

    /**
     * R's working directory and the place loaded scripts are copied to; `equals` and `hashCode`
     * rely on it.
     */
    private final File workingFolder;
    private final Process process;
    /**
     * R's standard output with its standard error merged in, so error text shows up in what is
     * read here.
     */
    private final BufferedReader input;
    /**
     * R's standard input; it does not flush on println, so each exchange must call `flush` before
     * reading.
     */
    private final PrintWriter output;

    /**
     * The reader and writer opened here stay open in fields for the life of the instance; only
     * `clearRProcess` closes the writer.
     */
    @SuppressWarnings( "resource" )
    public RTemplate()
    {
        File workingFolder = null;
        try
        {
            // `createTempFile` reserves a unique name; deleting that file and making a directory
            // under the same name turns it into a fresh folder.
            workingFolder = File.createTempFile( "RTemplate", "working" );
            workingFolder.delete();
            workingFolder.mkdir();
            this.workingFolder = workingFolder;

            // `--slave` keeps R from printing prompts and echoing commands, and `--vanilla` skips
            // startup files and saved workspaces.
            ProcessBuilder builder = new ProcessBuilder( "R", "--slave", "--vanilla" ).directory( workingFolder ).redirectErrorStream( true );
            // Stops the child process from inheriting this JVM's `R_HOME` value.
            builder.environment().remove( "R_HOME" );

            process = builder.start();
            input = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            output = new PrintWriter( process.getOutputStream() );
        }
        catch ( Throwable t )
        {
            // Any failure, including R not being found on the path, comes out as an RException, and
            // the working folder already made is deleted.
            FileUtils.deleteQuietly( workingFolder );
            throw new RException( t.getMessage(), t );
        }
    }

    /**
     * Sources the scripts in the given order and waits for each to finish before sending the next.
     */
    public void load( Resource... scripts )
    {
        StringBuilder processOutput = new StringBuilder();
        try
        {
            sendScripts( processOutput, scripts );
        }
        catch ( Throwable t )
        {
            throw new RException( t.getMessage() + "\n" + processOutput.toString(), t );
        }

    }

    /**
     * Once this runs, the writer is closed and R has exited, so later queries on this instance
     * fail.
     */
    public void clear()
    {
        try
        {
            clearRProcess();
            clearWorkingFolder();
        }
        catch ( Throwable t )
        {
            throw new RException( t.getMessage() + "\n" + process.getOutputStream().toString(), t );
        }
    }

    /**
     * Used by the overloads without inputs, so `sendInputs` writes nothing.
     */
    private static final ImmutableMap<String, Object> NO_INPUT = ImmutableMap.of();

    public double queryForDouble( String expression )
    {
        return queryForDouble( NO_INPUT, expression );
    }

    private void clearRProcess()
        throws Throwable
    {
        // Closing the writer after `q()` also ends R's input, and `waitFor` blocks until R exits,
        // so the folder is not deleted under a running R.
        output.println( "q()" );
        output.close();
        process.waitFor();
    }

    private void clearWorkingFolder()
    {
        try
        {
            FileUtils.deleteDirectory( workingFolder );
        }
        catch ( IOException e )
        {
            throw new UncategorizedIOException( "Unable to clean R working dir", e );
        }
    }

    /**
     * The marker wait between sending inputs and extracting consumes anything the assignments
     * printed, so it is not read back as an expression result.
     */
    private void execute( Map<String, Object> inputs, RExtractor rExtractor )
    {
        StringBuilder processOutput = new StringBuilder();
        try
        {

            // No flush happens here; the flush after the marker sends these assignments and the
            // marker together.
            sendInputs( inputs );

            readOutputUntilReadyToRequestForValues( processOutput );

            extractResults( rExtractor );

        }
        catch ( Throwable t )
        {
            throw new RException( t.getMessage() + "\n" + processOutput.toString(), t );
        }
    }

    private void extractResults( RExtractor rExtractor )
    {

        rExtractor.extract( new RExecutionContext( verbose, input, output ) );

    }

    // Echoes a marker string and consumes R's output until the marker comes back.
    private void readOutputUntilReadyToRequestForValues( StringBuilder processOutput )
        throws IOException
    {
        // R echoes a bare string as [1] "END_OF_SCRIPT", which the loop below matches exactly; if
        // the stream ends first, R has exited, as it does on an error, and this throws.
        output.println( "\"END_OF_SCRIPT\"" );
        output.flush();

        String line;
        while ( null != ( line = input.readLine() ) )
        {
            processOutput.append( line );
            if ( "[1] \"END_OF_SCRIPT\"".equals( line ) )
            {
                return;
            }
        }
        throw new EOFException( "Unexpected end of output" );
    }

    /**
     * Turns each entry into an R assignment, in the map's iteration order, using the key as the R
     * name; for example ("name", "O'Brien") becomes name <- 'O\'Brien'. Any other type, including
     * Integer or a null value, throws `IllegalArgumentException`, which `execute` wraps in
     * `RException`.
     */
    private void sendInputs( Map<String, Object> inputs )
    {
        for ( Map.Entry<String, Object> entry : inputs.entrySet() )
        {
            Object value = entry.getValue();
            String key = entry.getKey();
            if ( value instanceof String )
            {
                output.println( key + " <- '" + escape( (String) value ) + "'" );
            }
            else if ( value instanceof Double )
            {
                output.println( key + " <- " + NumberUtils.format( (Double) value, 2 ) );
            }
            else if ( value instanceof Boolean )
            {
                output.println( key + " <- " + ( ( (Boolean) value ) ? "TRUE" : "FALSE" ) );
            }
            else if ( value instanceof String[] )
            {
                output.println( key + " <- " + asVector( (String[]) value ) );
            }
            else
            {
                throw new IllegalArgumentException( "Cannot use this kind of input: " + value );
            }
        }
    }

    /**
     * Each script is copied under its own file name, so a later script with the same name replaces
     * the earlier copy before it is sourced.
     */
    private void sendScripts( StringBuilder processOutput, Resource... scripts )
        throws Throwable
    {
        for ( Resource script : scripts )
        {
            File scriptCopy = new File( workingFolder, script.getFilename() );
            ResourceUtils.copy( script, scriptCopy );

            // Backslashes become forward slashes so that a Windows path is still valid inside the
            // R string literal.
            output.println( "source(\"" + scriptCopy.getAbsolutePath().replace( "\\", "/" ) + "\")" );
            // Waiting for the marker consumes this script's output, so it never mixes with the
            // next script's output or a query's output.
            readOutputUntilReadyToRequestForValues( processOutput );
        }
    }

    public int queryForInt( String expression )
    {
        return queryForInt( NO_INPUT, expression );
    }

    public String[] queryForVector( String expression )
    {
        return queryForVector( NO_INPUT, expression );
    }

    public <T> T query( RMapper<T> rMapper )
    {
        return query( NO_INPUT, rMapper );
    }

    public double queryForDouble( Map<String, Object> inputs, String expression )
    {
        return query( inputs, new PrimitiveRMapper.DoubleMapper( expression ) );
    }

    public int queryForInt( Map<String, Object> inputs, String expression )
    {
        return query( inputs, new PrimitiveRMapper.IntMapper( expression ) );
    }

    public String[] queryForVector( Map<String, Object> inputs, String expression )
    {
        return query( inputs, new PrimitiveRMapper.VectorMapper( expression ) );
    }

    public <T> T query( Map<String, Object> inputs, RMapper<T> rMapper )
    {
        return query( inputs, rMapper, ProgressCallback.NULL );
    }

    /**
     * `progressCallback` must not be null, or a `NullPointerException` is thrown; the extractor
     * keeps the mapped value, which is read once `execute` returns.
     */
    public <T> T query( Map<String, Object> inputs, RMapper<T> rMapper, ProgressCallback progressCallback )
    {
        Preconditions.checkNotNull( progressCallback );
        RMapperExtractor<T> extractor = new RMapperExtractor<T>( rMapper );
        execute( inputs, extractor );
        return extractor.getResult();
    }

    /**
     * Example: {"a", "b\"c"} gives c("a","b\"c"); an empty array gives c(""), a vector holding one
     * empty string.
     */
    private String asVector( String[] values )
    {
        // Escape each element so it stays inside its double-quoted R string
        String[] escaped = new String[values.length];
        for ( int i = 0; i < values.length; i++ )
        {
            escaped[i] = values[i].replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
        }
        return "c(\"" + Joiner.on( "\",\"" ).join( escaped ) + "\")";
    }

    /**
     * Used inside single quotes: backslashes are doubled first, then quotes are escaped, so it\'s
     * is not double-escaped; for example O'Brien becomes O\'Brien.
     */
    private String escape( String value )
    {
        return value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    }

    /**
     * Equality and hash both follow the working folder path alone.
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof RTemplate
            && workingFolder.equals( ( (RTemplate) obj ).workingFolder );
    }

    @Override
    public int hashCode()
    {
        return workingFolder.hashCode();
    }

}
