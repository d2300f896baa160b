package com.ibm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class NetStringWriterTest
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
    private final NetStringWriter writer = new NetStringWriter( new PrintStream( bytes, true ) );

    @Test
    public void framesTextXmlAndGroups( )
    {
        writer.printString( "SamJMS Version 6.0" );
        writer.printXmlString( "<event id=\"1\">hello</event>" );
        writer.printGroup( Arrays.asList( "JMSEXCEPTION", "lost" ) );
        assertEquals( "19:SSamJMS Version 6.0,28:X<event id=\"1\">hello</event>,26:C13:SJMSEXCEPTION,5:Slost,,", bytes.toString( ) );
    }

    @Test
    public void printsAThrowableAsAnExceptionGroup( )
    {
        writer.printThrowable( new IllegalStateException( "boom" ) );
        final String out = bytes.toString( );
        assertTrue( out, out.matches( "\\d+:C10:SEXCEPTION,5:Sboom,\\d+:Scom\\.ibm\\.main\\.NetStringWriterTest\\.printsAThrowable.*,," ) );
    }
}
