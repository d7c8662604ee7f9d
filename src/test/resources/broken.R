stop( "broken script" )
