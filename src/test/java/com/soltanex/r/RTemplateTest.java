/*
 * Runs RTemplate against a real R process; start builds a fresh template before each test and end
 * clears it afterwards. The tests cover loading scripts, typed queries for doubles, ints and
 * string vectors, how Java inputs of each accepted kind reach R, queries through a caller's
 * RMapper, and the life of each template's working folder. One test relaunches this class's main
 * in a child JVM with no R on its PATH and reads the result from the exit code.
 */
package com.soltanex.r;

import com.soltanex.grid.worker.execution.progress.ProgressCallback;
import com.soltanex.r.errors.RException;
import com.soltanex.r.extraction.PrimitiveRMapper;
import com.soltanex.r.extraction.RExecutionContext;
import com.soltanex.r.extraction.RMapper;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RTemplateTest
{

    /**
     * Empty input map for the query overload that also takes a progress callback.
     */
    private static final Map<String, Object> NO_INPUT = ImmutableMap.of();

    private RTemplate template;

    @Before
    public void start()
    {
        template = new RTemplate();
    }

    @After
    public void end()
    {
        template.clear();
    }

    @Test
    public void startsRInAFreshWorkingFolder()
    {
        // getwd() returns R's working folder as a one-element vector; its first element is taken
        // as the path.
        File workingFolder = new File( template.queryForVector( "getwd()" )[0] );
        assertTrue( workingFolder.isDirectory() );
        // The name prefix separates the template's own folder from whatever directory the JVM
        // started in.
        assertTrue( workingFolder.getName().startsWith( "RTemplate" ) );
    }

    /**
     * Starts a JVM whose PATH holds no R, so that its new RTemplate() cannot start R.
     */
    @Test
    public void startWithoutRThrowsRException()
        throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp",
                                                     System.getProperty( "java.class.path" ),
                                                     RTemplateTest.class.getName() ).inheritIO();
        // An empty PATH leaves the child no R executable to find.
        builder.environment().put( "PATH", "" );
        // Exit code 3 comes only from main's RException branch, so a normal start or any other
        // failure gives a different code and fails the assertion.
        assertEquals( 3, builder.start().waitFor() );
    }

    /**
     * Entry point for the child JVM started above; JUnit does not run it as a test.
     */
    public static void main( String[] args )
    {
        try
        {
            new RTemplate();
        }
        catch ( RException e )
        {
            // Code 3 tells the parent test that constructing RTemplate threw RException.
            System.exit( 3 );
        }
    }

    @Test
    public void loadsScriptsInOrder()
    {
        // Scripts are passed in the order they are meant to run, and the queries below use names
        // that the loaded scripts define.
        template.load( new ClassPathResource( "first.R" ), new ClassPathResource( "second.R" ) );
        assertEquals( 4.0, template.queryForDouble( "four" ), 0.0 );
        assertEquals( 10.0, template.queryForDouble( "twice(5)" ), 0.0 );
    }

    @Test( expected = RException.class )
    public void loadOfAMissingScriptThrows()
    {
        template.load( new ClassPathResource( "missing.R" ) );
    }

    @Test
    public void loadOfAFailingScriptThrowsWithROutput()
    {
        try
        {
            template.load( new ClassPathResource( "broken.R" ) );
            fail();
        }
        catch ( RException e )
        {
            // The exception message is expected to include R's own output from the failing script.
            assertTrue( e.getMessage(), e.getMessage().contains( "broken script" ) );
        }
    }

    @Test
    public void queriesForDouble()
    {
        assertEquals( 0.25, template.queryForDouble( "1 / 4" ), 0.0 );
        assertEquals( 6.0, template.queryForDouble( ImmutableMap.<String, Object> of( "x", 2.0 ), "x * 3" ), 0.0 );
        // R's NA comes back as NaN rather than as an error.
        assertTrue( Double.isNaN( template.queryForDouble( "NA" ) ) );
    }

    @Test
    public void queriesForIntTruncatedTowardZero()
    {
        // 7 / 2 is 3.5 in R and gives 3 here; with x = -2.9 the result is -2, so the fraction is
        // dropped toward zero, not floored.
        assertEquals( 3, template.queryForInt( "7 / 2" ) );
        assertEquals( -2, template.queryForInt( ImmutableMap.<String, Object> of( "x", -2.9 ), "x" ) );
    }

    @Test
    public void queriesForVector()
    {
        assertArrayEquals( new String[] { "a", "b c" }, template.queryForVector( "c(\"a\", \"b c\")" ) );
        String[] expected = new String[120];
        for ( int i = 0; i < expected.length; i++ )
        {
            expected[i] = String.valueOf( i + 1 );
        }
        // 120 elements check that a long vector comes back whole and in order.
        assertArrayEquals( expected, template.queryForVector( "as.character(1:120)" ) );
        assertArrayEquals( new String[0], template.queryForVector( "character(0)" ) );
        // An empty character vector and NULL both give an empty array.
        assertArrayEquals( new String[0], template.queryForVector( "NULL" ) );
    }

    @Test
    public void sendsInputs()
    {
        // Each accepted input kind appears once: a string holding a quote and a backslash, a
        // double, a boolean and a string array.
        Map<String, Object> inputs = ImmutableMap.<String, Object> of( "s", "a'b\\c", "d", 3.14159, "b", true,
                                                                       "v", new String[] { "x", "y\"z" } );
        // R prints a backslash and a double quote escaped.
        assertArrayEquals( new String[] { "a", "'", "b", "\\\\", "c" },
                           template.queryForVector( inputs, "strsplit(s, '')[[1]]" ) );
        // 3.14159 reads back as 3.14, so doubles are expected to reach R rounded to two decimals.
        assertEquals( 3.14, template.queryForDouble( "d" ), 0.0 );
        // Adding 0 turns R's logical TRUE into the number 1.
        assertEquals( 1, template.queryForInt( "b + 0" ) );
        // The double quote inside "y\"z" comes back with R's escaping backslash.
        assertArrayEquals( new String[] { "x", "y\\\"z" }, template.queryForVector( "v" ) );
    }

    @Test
    public void inputOfAnotherKindThrows()
    {
        try
        {
            // An Integer is not an accepted input kind, so the RException is expected to wrap an
            // IllegalArgumentException.
            template.queryForInt( ImmutableMap.<String, Object> of( "i", 1 ), "i" );
            fail();
        }
        catch ( RException e )
        {
            assertTrue( e.getCause() instanceof IllegalArgumentException );
        }
    }

    @Test
    public void queriesWithTheCallersMapper()
    {
        RMapper<List<Object>> mapper = new RMapper<List<Object>>()
        {
            @Override
            public List<Object> map( RExecutionContext rExecutionContext )
            {
                // evalRaw returns R's printed text, so 10.0 comes back as "10"; n / 4 is 2.5 as a
                // double and 2 as an int.
                return Arrays.<Object> asList( rExecutionContext.evalRaw( "n" ), rExecutionContext.evalString( "s" ),
                                               rExecutionContext.evalDouble( "n / 4" ),
                                               rExecutionContext.evalInt( "n / 4" ),
                                               Arrays.asList( rExecutionContext.evalStringVector( "c(s, s)" ) ) );
            }
        };
        Map<String, Object> inputs = ImmutableMap.<String, Object> of( "n", 10.0, "s", "r" );
        List<Object> expected = Arrays.<Object> asList( "10", "r", 2.5, 2, Arrays.asList( "r", "r" ) );
        assertEquals( expected, template.query( inputs, mapper ) );
        // The inputs sent by the previous query stay defined in R, so the same mapper works again
        // without them.
        assertEquals( expected, template.query( mapper ) );
        assertEquals( expected, template.query( NO_INPUT, mapper, ProgressCallback.NULL ) );
    }

    @Test( expected = NullPointerException.class )
    public void queryWithANullCallbackThrows()
    {
        // A null callback is rejected with NullPointerException rather than handled like
        // ProgressCallback.NULL.
        template.query( NO_INPUT, new PrimitiveRMapper.IntMapper( "1" ), null );
    }

    @Test
    public void clearEndsRAndDeletesTheWorkingFolder()
    {
        // A separate template is used so that the one built by start is still there for end to
        // clear.
        RTemplate cleared = new RTemplate();
        File workingFolder = new File( cleared.queryForVector( "getwd()" )[0] );
        cleared.clear();
        // After clear the working folder is gone, and any further query is expected to fail with
        // RException.
        assertFalse( workingFolder.exists() );
        try
        {
            cleared.queryForDouble( "1" );
            fail();
        }
        catch ( RException expected )
        {
        }
    }

    @Test
    public void equalsAndHashCodeFollowTheWorkingFolder()
    {
        RTemplate other = new RTemplate();
        try
        {
            assertTrue( template.equals( template ) );
            // Each template has its own working folder, so two templates are not equal.
            assertFalse( template.equals( other ) );
            Set<RTemplate> templates = new HashSet<RTemplate>( Arrays.asList( template, other, template ) );
            // template is added twice but counted once, so equals and hashCode must agree for the
            // same template.
            assertEquals( 2, templates.size() );
        }
        finally
        {
            // end clears only the template from start, so other has to be cleared here.
            other.clear();
        }
    }

}
