/*
 * Decodes netstrings of the form length:contents from a character stream: readLength collects the
 * digits up to the colon, readContents reads that many chars and checks the closing comma, and
 * parseNetGroup splits the result into items. Contents starting with "C" hold a group of nested
 * netstrings, which become items with their own type char kept. Any other contents become a single
 * item with the leading type char removed. Each parseNetGroup call consumes exactly one outer
 * netstring, so calls follow the order of the stream.
 */
package com.ibm.main;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an inputstream for netstrings
 *
 */
public class NetStreamReader
{
    /**
     * The reader's only state; every read advances it, so one instance must serve the whole stream
     * for the netstrings to stay aligned.
     */
    Reader input;

    public NetStreamReader( final Reader stream )
    {
        input = stream;
    }

    /**
     * Example: contents "C3:Sab,2:Sc," give items "Sab" and "Sc", contents "Sq" give "q", and
     * empty contents ("0:,") give an empty list.
     */
    public Iterable<String> parseNetGroup( ) throws IOException
    {
        final String in = readNetString( );
        final List<String> items = new ArrayList<String>( );
        if ( in.length( ) < 1 ) {
            return items;
        }
        if ( in.startsWith( "C" ) ) {
            int index = 1;
            for ( int end = in.indexOf( ":", index ) ; end != -1 ; end = in.indexOf( ":", index ) ) {
                final int len = Integer.parseInt( in.substring( index, end ) );
                // A nested "0:," adds no item, but index still moves past it.
                if ( len > 0 ) {
                    items.add( in.substring( end + 1, end + len + 1 ) );
                }
                if ( index < in.length( ) ) {
                    // end + len + 2 skips the colon, the len chars and the comma, landing on the
                    // next length digit: for "C3:Sab,2:Sc," the first pass gives 2+3+2 = 7, the
                    // '2', and the second gives 8+2+2 = 12, the length, which ends the loop.
                    index = end + len + 2;
                }
                if ( index >= in.length( ) ) {
                    break;
                }
            }
        } else {
            items.add( in.substring( 1 ) );
        }
        return items;
    }

    private String readNetString( ) throws IOException
    {
        final int length = readLength( );
        return readContents( length );
    }

    private String readContents( final int length ) throws IOException
    {
        final StringBuffer ret = new StringBuffer( );
        final char[] data = new char[length];
        // a pipe may hand the data over in pieces
        for ( int offset = 0, count = 0 ; offset < length && count != -1 ; offset += count ) {
            // read may return fewer chars than asked, so the loop keeps going until length chars
            // arrive or read returns -1 at end of stream.
            count = input.read( data, offset, length - offset );
        }
        ret.append( data );
        final int ch = input.read( );
        // 44 is the comma that closes a netstring; end of stream returns -1 here and also fails
        // this check.
        if ( ch != 44 ) {
            throw new IllegalStateException( "Unexpected character on stdin; expecting comma, got: " + ch );
        }
        return ret.toString( );
    }

    private int readLength( ) throws IOException
    {
        final StringBuffer len = new StringBuffer( );
        // read the length digits up to the ':' (58) separator
        int ch = -2;
        while ( ch != 58 ) {
            ch = input.read( );
            if ( ch == -1 ) {
                throw new EOFException( "Unexpected end of stream on stdin" );
            }
            if ( ch == 58 ) {
                break;
            }
            // Length digits are ASCII, so any code of 128 or above is rejected before parsing.
            if ( ch >= 128 ) {
                throw new IllegalStateException( "character on stdin: " + ch );
            }
            len.append( (char)ch );
        }
        // trim lets whitespace between netstrings, such as a newline, come before the digits:
        // "\n3:" parses as 3, while any other non-digit makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt( len.toString( ).trim( ) );
    }

}
