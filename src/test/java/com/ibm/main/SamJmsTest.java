/*
 * Drives SamJms, whose command loop reads netstrings from an input stream and writes answers and
 * received events through a NetStringWriter into one byte buffer that the tests inspect as text.
 * Broker tests start SamServer on a free port and run the loop on a daemon thread fed through a
 * pipe. They send the four settings, poll the buffer with await, and end with quit; stopServer
 * stops any server still set.
 */
package com.ibm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.After;
import org.junit.Test;

import sam.SamServer;

public class SamJmsTest
{
    private static final String LISTENING = "INFO Topic connection is now listening.";
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
    private final NetStringWriter output = new NetStringWriter( new PrintStream( bytes, true ) );
    private SamServer server;
    private NetStringWriter commands;
    private Thread loop;

    @After
    public void stopServer( ) throws Exception
    {
        if ( server != null ) {
            server.stop( );
        }
    }

    @Test
    public void processAnswersEachCommandUntilQuit( )
    {
        final String input = "21:C8:SADDUSER,6:Sadmin,,32:C12:SADDPASSWORD,7:Ssecret,2:S7,,22:C11:SADDQUEUEID,3:Sq1,,"
            + "32:C9:SADDCLASS,15:SNetworkElement,,25:C12:SADDPROPERTY,5:Sname,,18:C9:SADDBOGUS,2:Sx,,\n"
            + "2:Sx,0:,3:Sab;2:Sq,";
        new SamJms( "127.0.0.1:1", output ).process( new ByteArrayInputStream( input.getBytes( ) ) );
        // The exception group for the bad terminator after "3:Sab" holds a varying message and
        // stack trace, so it is replaced by a fixed word; the loop carries on to the quit.
        final String out = bytes.toString( ).replaceFirst( "\\d+:C10:SEXCEPTION,\\d+:SUnexpected character.*?,,", "EXCEPTION" );
        // The password is echoed only as its trailing 7 and stars, and quitting gives ACK exiting
        // followed by the disconnect.
        assertEquals( "29:SPlease enter \"2:Sq,\" to Quit,23:SACK adding User: admin,28:SACK 7 adding Password: ****,"
            + "23:SACK adding QueueId: q1,33:SACK adding Class: NetworkElement,26:SACK adding Property: name,"
            + "45:SERROR unrecognized complex command: ADDBOGUS,30:SERROR unrecognized command: x,23:SERROR zero length line,"
            + "EXCEPTION12:SACK exiting,25:SINFO Topic disconnected.,", out );
    }

    @Test
    public void processEndsAtTheEndOfInputWithoutAQuit( ) throws InterruptedException
    {
        final Thread process = new Thread( ( ) -> new SamJms( "127.0.0.1:1", output ).process( new ByteArrayInputStream( "2:Sx,".getBytes( ) ) ) );
        process.setDaemon( true );
        process.start( );
        // The daemon thread and bounded join make a loop that never ends fail the test instead of
        // hanging the run.
        process.join( 10000 );
        assertFalse( process.isAlive( ) );
        // The end of input appears as a 33-character message plus S, and the loop still
        // disconnects afterwards.
        assertTrue( bytes.toString( ).matches( ".*34:SUnexpected end of stream on stdin,.*,,25:SINFO Topic disconnected.," ) );
    }

    @Test
    public void connectsReceivesDisconnectsAndConnectsAgain( ) throws Exception
    {
        startWithSettings( "" );
        assertTrue( bytes.toString( ).contains( "INFO Finished initializing topic...,31:SINFO Topic subscriber created.," ) );
        server.publish( "<event id=\"1\">hello</event>" );
        await( "28:X<event id=\"1\">hello</event>,", 1 );
        commands.printString( "d" );
        // The d command drops the connection and connects again, so the listening line appears a
        // second time.
        await( LISTENING, 2 );
        quit( );
    }

    @Test
    public void theFilterKeepsOutTheEventsItRejects( ) throws Exception
    {
        startWithSettings( "JMSPriority > 4" );
        // A JMS message's default priority is 4, so the first filter rejects this event.
        server.publish( "<rejected/>" );
        commands.printGroup( Arrays.asList( "ADDFILTER", "JMSPriority = 4" ) );
        commands.printString( "d" );
        // The replacement filter takes effect only once d has reconnected.
        await( LISTENING, 2 );
        server.publish( "<accepted/>" );
        await( "X<accepted/>", 1 );
        assertFalse( bytes.toString( ).contains( "<rejected/>" ) );
        quit( );
    }

    @Test
    public void aLostConnectionPrintsAJmsExceptionAndEndsTheLoop( ) throws Exception
    {
        startWithSettings( "" );
        server.stop( );
        // Cleared so stopServer does not stop this server a second time.
        server = null;
        // onException disconnects on its own thread: let it finish before the loop's own disconnect
        await( "INFO Topic disconnected.", 1 );
        assertTrue( bytes.toString( ).contains( "C13:SJMSEXCEPTION," ) );
        quit( );
    }

    @Test
    public void onMessageUnwrapsAnObjectMessageAndRejectsOtherTypes( )
    {
        final Message text = (Message)Proxy.newProxyInstance( getClass( ).getClassLoader( ), new Class<?>[] { TextMessage.class },
            ( proxy, method, args ) -> "<wrapped/>" );
        final Message object = (Message)Proxy.newProxyInstance( getClass( ).getClassLoader( ), new Class<?>[] { ObjectMessage.class },
            ( proxy, method, args ) -> text );
        final SamJms samJms = new SamJms( "127.0.0.1:1", output );
        samJms.onMessage( object );
        samJms.onMessage( new ActiveMQBytesMessage( ) );
        // The unwrapped text comes out as an X netstring, while the bytes message, neither text
        // nor object, gives the S error.
        assertEquals( "11:X<wrapped/>,22:SInvalid Message Type.,", bytes.toString( ) );
    }

    /**
     * Starts a stand-in on a free port and SamJms's command loop on a pipe, sends the four
     * settings and waits until SamJms listens.
     */
    private void startWithSettings( final String filter ) throws Exception
    {
        final int port;
        // Binding port 0 lets the system choose a free port; the socket is closed before SamServer
        // binds that port for naming.
        try ( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress( ) ) ) {
            port = socket.getLocalPort( );
        }
        server = new SamServer( port );
        final PipedInputStream input = new PipedInputStream( );
        commands = new NetStringWriter( new PrintStream( new PipedOutputStream( input ), true ) );
        final SamJms samJms = new SamJms( "127.0.0.1:" + port, output );
        loop = new Thread( ( ) -> samJms.process( input ) );
        loop.setDaemon( true );
        loop.start( );
        commands.printGroup( Arrays.asList( "ADDUSER", "admin" ) );
        commands.printGroup( Arrays.asList( "ADDPASSWORD", "secret" ) );
        commands.printGroup( Arrays.asList( "ADDQUEUEID", "q1" ) );
        commands.printGroup( Arrays.asList( "ADDFILTER", filter ) );
        await( LISTENING, 1 );
    }

    private void quit( ) throws InterruptedException
    {
        commands.printString( "q" );
        // The 30-second join bounds the wait, and the last output must be the disconnect.
        loop.join( 30000 );
        assertFalse( loop.isAlive( ) );
        assertTrue( bytes.toString( ).endsWith( "25:SINFO Topic disconnected.," ) );
    }

    private void await( final String text, final int count ) throws InterruptedException
    {
        final long end = System.currentTimeMillis( ) + 30000;
        // Splitting with limit -1 keeps trailing empty pieces, so matches equal pieces minus one:
        // "aXbX" split on "X" gives three pieces, count 2. Pattern.quote keeps XML text literal;
        // polling runs every 50 ms and fails after 30 seconds.
        while ( bytes.toString( ).split( Pattern.quote( text ), -1 ).length - 1 < count ) {
            assertTrue( "waiting for " + text + " in " + bytes, System.currentTimeMillis( ) < end );
            Thread.sleep( 50 );
        }
    }
}
