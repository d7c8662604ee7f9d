import com.soltanex.r.RTemplate;

import org.springframework.core.io.FileSystemResource;

/**
 * Loads the R script named by the first argument and prints the value of the R expression in the
 * second.
 */
public class Example
{

    public static void main( String[] args )
    {
        RTemplate template = new RTemplate();
        // The finally runs clear even when load or the query throws, so R always ends and its
        // working folder is deleted.
        try
        {
            template.load( new FileSystemResource( args[0] ) );
            System.out.println( template.queryForDouble( args[1] ) );
        }
        finally
        {
            template.clear();
        }
    }

}
