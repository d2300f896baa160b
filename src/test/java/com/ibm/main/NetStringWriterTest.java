/*
 * Checks that NetStringWriter frames each value as length, colon, type letter plus text, and comma
 * into one byte buffer. It also checks that two threads printing at once never split a netstring,
 * by reading the buffer back through NetStreamReader.
 */
package com.ibm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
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
        // Each length counts the type letter: 18 characters of text plus S gives 19, and the
        // group's 26 is C plus the nested 17 and 8.
        assertEquals( "19:SSamJMS Version 6.0,28:X<event id=\"1\">hello</event>,26:C13:SJMSEXCEPTION,5:Slost,,", bytes.toString( ) );
    }

    @Test
    public void printsAThrowableAsAnExceptionGroup( )
    {
        writer.printThrowable( new IllegalStateException( "boom" ) );
        final String out = bytes.toString( );
        // A throwable becomes an EXCEPTION group holding its message and a string that starts at
        // the throwing frame; that string and the outer length vary, so they are matched by
        // pattern.
        assertTrue( out, out.matches( "\\d+:C10:SEXCEPTION,5:Sboom,\\d+:Scom\\.ibm\\.main\\.NetStringWriterTest\\.printsAThrowable.*,," ) );
    }

    @Test
    public void keepsEachNetstringWholeWhenTwoThreadsPrint( ) throws InterruptedException, IOException
    {
        // the JMS thread prints events while the command loop prints answers
        final Thread events = new Thread( ( ) -> {
            for ( int i = 0 ; i < 2000 ; i++ ) {
                writer.printXmlString( "<event/>" );
            }
        } );
        events.start( );
        for ( int i = 0 ; i < 2000 ; i++ ) {
            writer.printString( "ACK exiting" );
        }
        events.join( );
        final NetStreamReader reader = new NetStreamReader( new StringReader( bytes.toString( ) ) );
        for ( int i = 0 ; i < 4000 ; i++ ) {
            // parseNetGroup returns a plain S netstring as a one-element list; interleaved writes
            // would break the parse or yield another payload.
            final String each = reader.parseNetGroup( ).iterator( ).next( );
            assertTrue( each, each.equals( "<event/>" ) || each.equals( "ACK exiting" ) );
        }
    }
}
