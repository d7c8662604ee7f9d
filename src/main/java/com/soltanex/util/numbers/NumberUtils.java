package com.soltanex.util.numbers;

import java.util.Locale;

public class NumberUtils
{

    /**
     * The value rounded to the given number of decimals, with '.' as the decimal point in every
     * locale and no grouping: format( 3.14159, 2 ) gives 3.14.
     */
    public static String format( double value, int decimals )
    {
        // Locale.ROOT keeps '.' everywhere; %f rounds half up, so format( 2.5, 0 ) gives 3.
        return String.format( Locale.ROOT, "%." + decimals + "f", value );
    }

}
