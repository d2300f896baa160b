/*
 * Encodes strings as netstrings on a PrintStream, each message prefixed by a one-char type: S for
 * plain text, X for XML, and C for a group whose contents are themselves S netstrings. Every write
 * goes through internalPrint, which emits the length, a colon, the type, the message and a comma.
 * printGroup first renders its items into a buffer and then writes that buffer as one C netstring,
 * and printThrowable builds its group through printGroup.
 */
package com.ibm.main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class NetStringWriter
{
    PrintStream output;

    public NetStringWriter( final PrintStream output )
    {
        this.output = output;
    }

    public void printString( final String message )
    {
        internalPrintString( output, message );
    }

    public void printXmlString( final String message )
    {
        this.print( "X", message );
    }

    /**
     * Example: items "ab" and "c" render as "3:Sab,2:Sc," (11 chars), written as
     * "12:C3:Sab,2:Sc,".
     */
    public void printGroup( final Iterable<String> msgs )
    {
        // The items are rendered into memory first because the outer length must be written before
        // the contents.
        final ByteArrayOutputStream bytesStream = new ByteArrayOutputStream( );
        final PrintStream groupOutput = new PrintStream( bytesStream );
        for ( final String each : msgs ) {
            internalPrintString( groupOutput, each );
        }
        this.print( "C", bytesStream.toString( ) );
    }

    public void printThrowable( final Throwable exception )
    {
        // A null exception message is skipped by internalPrint, so the group then goes straight
        // from "EXCEPTION" to the stack frames.
        final ArrayList<String> messages = new ArrayList<String>( );
        messages.add( "EXCEPTION" );
        messages.add( exception.getMessage( ) );
        for ( final StackTraceElement element : exception.getStackTrace( ) ) {
            messages.add( element.toString( ) );
        }
        printGroup( messages );
    }

    private void print( final String type, final String message )
    {
        internalPrint( output, type, message );
    }

    private void internalPrintString( final PrintStream stream, final String message )
    {
        internalPrint( stream, "S", message );
    }

    // one netstring at a time: the JMS thread prints events while the command loop prints answers
    private synchronized void internalPrint( final PrintStream stream, final String type, final String message )
    {
        // A null message writes nothing at all, not even an empty netstring.
        if ( message == null ) {
            return;
        }
        // The +1 counts the type char: "hi" with type S becomes "3:Shi,". length() counts UTF-16
        // chars, the same unit the char-based NetStreamReader counts.
        stream.print( Integer.toString( message.length( ) + 1 ) );
        stream.print( ":" );
        stream.print( type );
        stream.print( message );
        stream.print( "," );
    }

}
