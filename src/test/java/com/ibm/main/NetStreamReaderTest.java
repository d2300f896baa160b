/*
 * Checks how NetStreamReader parses netstrings (length, colon, payload, comma), where the
 * payload's first letter gives its type: S for a string, C for a group of nested netstrings. One
 * test feeds the input in one-character pieces; the other covers a wrong terminator and then the
 * end of input.
 */
package com.ibm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class NetStreamReaderTest
{
    @Test
    public void readsAGroupWithItsIdThenASimpleCommandAcrossNewLinesAndPieces( ) throws IOException
    {
        // hands the data over one character a read, as a pipe may
        final NetStreamReader reader = new NetStreamReader( new StringReader( "32:C12:SADDPASSWORD,7:Ssecret,2:S7,,\n 2:Sq,\n" ) {
            @Override
            public int read( final char[] buffer, final int offset, final int length ) throws IOException
            {
                return super.read( buffer, offset, Math.min( length, 1 ) );
            }
        } );
        // Group elements keep their type letter. The group's length 32 is C plus nested netstrings
        // of 16, 10 and 5 characters, and the newline and space before the next netstring are
        // passed over.
        assertEquals( Arrays.asList( "SADDPASSWORD", "Ssecret", "S7" ), reader.parseNetGroup( ) );
        assertEquals( Arrays.asList( "q" ), reader.parseNetGroup( ) );
    }

    @Test
    public void failsWithoutACommaAfterTheDataAndAtTheEndOfTheStream( ) throws IOException
    {
        final NetStreamReader reader = new NetStreamReader( new StringReader( "2:Sq;" ) );
        try {
            reader.parseNetGroup( );
            fail( "no comma after the data" );
        } catch ( final IllegalStateException expected ) {
            // 59 is the code of ';', so the reader reports the offending character as a number.
            assertTrue( expected.getMessage( ).contains( "expecting comma, got: 59" ) );
        }
        try {
            reader.parseNetGroup( );
            fail( "end of stream" );
        } catch ( final EOFException expected ) {
            assertEquals( "Unexpected end of stream on stdin", expected.getMessage( ) );
        }
    }
}
