/*
 * Runs a command loop over netstrings read from stdin and, once a user, password, client ID and
 * selector filter have all been given, subscribes durably to a JMS topic found through JNP naming.
 * process alternates between a connect attempt and reading one command. Complex commands, sent as
 * groups, set the connection values or monitored names; simple ones quit or disconnect. Messages
 * arrive on the JMS provider's thread in onMessage and go out as X netstrings through the same
 * NetStringWriter the loop uses for its acknowledgements. connect creates the topic fields, and
 * disconnect tears them down together when the loop ends, on errors and from the exception
 * listener.
 */
package com.ibm.main;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * SAM JMS client main class.
 * Reads netstring commands from stdin, connects to the SAM JBoss JNDI server
 * and writes received topic messages to stdout as netstrings.
 *
 */
public class SamJms implements MessageListener, ExceptionListener
{
    // 5620 supported connection factories
    public static final String CONNECTION_FACTORY = "SAMConnectionFactory";
    /**
     * Looked up first at the root of the naming context and then under JMS_CONTEXT.
     */
    public static final String TOPIC_NAME = "5620-SAM-topic-xml";
    // JMS context
    private static final String JMS_CONTEXT = "external/5620SamJMSServer";
    // class fields
    private HashMap<String, String> monitoredClasses;
    /**
     * Both maps are used as sets: each key maps to the constant "monitor", so a repeated name
     * leaves a single entry.
     */
    private HashMap<String, String> monitoredProperties;
    private String strUrl = "";
    /**
     * Starts at 1 and goes up by one for each text message received.
     */
    private int allMsgCount = 1;
    // Topic connection data
    private TopicConnection topicConnection = null;
    private TopicSession topicSession = null;
    private TopicSubscriber topicSubscriber = null;

    /**
     * Cleared by a quit command, by end of input and by onException; process checks it once per
     * command read.
     */
    private boolean shouldContinue = true;
    // unique string to identify client
    private String uniqueId = null;
    // JMS security
    private String user = null;
    /**
     * Static, so it is shared by every SamJms instance, unlike the other connection values.
     */
    private static String password = null;
    private String filter = null;

    /**
     * True only between a successful connect and the next closeConnection.
     */
    private boolean connected = false;
    private NetStringWriter output;

    /**
     * @param args
     */
    public static void main( final String[] args )
    {
        // Output starts before argument checking, so even the usage error arrives as a netstring.
        final NetStringWriter output = new NetStringWriter( System.out );
        final String appName = "SamJMS Version 6.0";
        output.printString( appName );
        String url = null;

        // Exactly one argument, host:port of the naming server, is required; any other count exits
        // with status 1.
        if ( args.length != 1 ) {
            output.printString( "format: SamJMS <App server IP:port>" );
            System.exit( 1 );
        } else {
            url = args[0];
            output.printString( "The URL for app server: " + url );
        }

        final SamJms samJMS = new SamJms( url, output );
        samJMS.process( System.in );
    }

    public SamJms( final String url, final NetStringWriter outputStream )
    {
        strUrl = url;
        output = outputStream;
        monitoredClasses = new HashMap<String, String>( );
        monitoredProperties = new HashMap<String, String>( );
    }

    /**
     * Runs on the provider's thread. Because the loop is usually blocked reading stdin, process
     * only ends after the next command has been read.
     */
    @Override
    public void onException( final JMSException aInException )
    {
        output.printGroup( Arrays.asList( "JMSEXCEPTION", aInException.getMessage( ) ) );
        output.printThrowable( aInException );
        disconnect( );
        shouldContinue = false;
    }

    /**
     * Each text message is written as an X netstring. An ObjectMessage that wraps another Message
     * is unwrapped and handled recursively, and other object payloads are ignored.
     */
    @Override
    public void onMessage( final Message aMessage )
    {
        try {
            if ( aMessage instanceof TextMessage ) {
                this.allMsgCount++;
                output.printXmlString( ( (TextMessage)aMessage ).getText( ) );
            } else if ( aMessage instanceof ObjectMessage ) {
                final Object lObject = ( (ObjectMessage)aMessage ).getObject( );
                if ( ( lObject != null ) && ( lObject instanceof Message ) ) {
                    onMessage( (Message)lObject );
                }
            } else {
                output.printString( "Invalid Message Type." );
            }
        } catch ( final JMSException e ) {
            onException( e );
        }
    }

    /**
     * Process commands read from the given stream.
     *
     * @param inputStream
     *            contains the input to process
     */
    protected void process( final InputStream inputStream )
    {
        // The inner finally disconnects on every normal or failing exit from the loop. Any
        // Throwable is then printed, and exit disconnects again, which only prints once the fields
        // are already null.
        try {
            try {
                output.printString( "Please enter \"2:Sq,\" to Quit" );
                final InputStreamReader in = new InputStreamReader( inputStream );
                final NetStreamReader reader = new NetStreamReader( in );
                while ( shouldContinue ) {
                    // Checked before each command read, so the connection is made right after the
                    // command that supplies the last missing value. After a 'd' command the values
                    // are still set, so the next pass reconnects at once.
                    if ( shouldAttemptConnect( ) ) {
                        connected = connect( );
                        if ( !connected ) {
                            output.printString( "Could not connect" );
                            // A failed connection ends the whole process with status 1 instead of
                            // waiting for more commands.
                            System.exit( 1 );
                        }
                    }
                    parseCommandFrom( reader );
                }
            } finally {
                disconnect( );
            }
        } catch ( final Throwable e ) {
            output.printThrowable( e );
            exit( 1 );
        }
    }

    private boolean shouldAttemptConnect( )
    {
        // Requires all four values; the monitored classes and properties play no part in this
        // check.
        return ( !connected && ( user != null ) && ( password != null ) && ( uniqueId != null ) && ( filter != null ) );
    }

    /**
     * Fallback used when the factory is not bound at the root: it is looked up inside the
     * JMS_CONTEXT sub-context.
     */
    private TopicConnectionFactory getExternalFactory( final Context aInContext ) throws NamingException
    {
        final Context jmsContext = (Context)aInContext.lookup( JMS_CONTEXT );
        return (TopicConnectionFactory)jmsContext.lookup( SamJms.CONNECTION_FACTORY );
    }

    /**
     * Parse a single command
     *
     * @param in
     *            reader supplying the command to process
     */
    private void parseCommandFrom( final NetStreamReader in )
    {
        // One item is a simple command and more than one a complex command, so, for example,
        // "2:Sq," quits and "17:C9:SADDUSER,4:Sbob," sets the user.
        Iterable<String> lines = null;
        try {
            lines = in.parseNetGroup( );
        } catch ( final EOFException ex ) {
            // no command can come any more: end the loop as a quit does
            output.printThrowable( ex );
            shouldContinue = false;
            return;
        } catch ( final Throwable ex ) {
            // Other read errors, such as a bad length or a missing comma, are reported and the
            // loop goes on to read again.
            output.printThrowable( ex );
            return;
        }
        final Iterator<String> iterator = lines.iterator( );
        if ( !iterator.hasNext( ) ) {
            output.printString( "ERROR zero length line" );
            return;
        }
        final String single = iterator.next( );
        if ( !iterator.hasNext( ) ) {
            handleSimpleCommand( single );
            return;
        }
        handleComplexCommand( lines );
    }

    /**
     * The first item keeps its type char, so "SADDUSER" becomes "ADDUSER". The next item is the
     * value, and an optional third item is echoed back at the front of the acknowledgement.
     */
    private void handleComplexCommand( final Iterable<String> command )
    {
        final Iterator<String> lines = command.iterator( );
        final String line = lines.next( );
        if ( line.length( ) == 0 ) {
            output.printString( "ERROR zero length command" );
            return;
        }
        final String cmdName = line.substring( 1 );

        if ( "ADDUSER".equals( cmdName ) ) {
            // Setting a value while connected does not reconnect; it takes effect at the next
            // connect after a disconnect.
            user = parseValueFrom( lines, "adding User:" );
        } else if ( "ADDPASSWORD".equals( cmdName ) ) {
            password = parseValueFrom( lines, "adding Password:", true );
        } else if ( "ADDQUEUEID".equals( cmdName ) ) {
            uniqueId = parseValueFrom( lines, "adding QueueId:" );
        } else if ( "ADDFILTER".equals( cmdName ) ) {
            filter = parseValueFrom( lines, "adding Filter:" );
        } else if ( "ADDCLASS".equals( cmdName ) ) {
            monitoredClasses.put( parseValueFrom( lines, "adding Class:" ), "monitor" );
        } else if ( "ADDPROPERTY".equals( cmdName ) ) {
            monitoredProperties.put( parseValueFrom( lines, "adding Property:" ), "monitor" );
        } else {
            output.printString( "ERROR unrecognized complex command: " + cmdName );
        }
    }

    private void handleSimpleCommand( final String line )
    {
        // Only the first char is tested, case-insensitively, so "Q" and "quit" both quit.
        if ( 'q' == line.toLowerCase( ).charAt( 0 ) ) {
            shouldContinue = false;
            output.printString( "ACK exiting" );
        } else if ( 'd' == line.toLowerCase( ).charAt( 0 ) ) {
            // The stored values are kept, so process reconnects on its next pass.
            disconnect( );
        } else {
            output.printString( "ERROR unrecognized command: " + line );
        }
    }

    private String parseValueFrom( final Iterator<String> lines, final String logMessage )
    {
        return parseValueFrom( lines, logMessage, false );
    }

    // secret values are masked in the acknowledgement
    private String parseValueFrom( final Iterator<String> lines, final String logMessage, final boolean secret )
    {
        // Example: items "SADDUSER", "Sbob", "S17" give "ACK 17 adding User: bob" and return
        // "bob". A group holding only the command name makes next() throw NoSuchElementException,
        // which reaches process and exits.
        final String line = lines.next( );
        final String shown = secret ? "****" : line.substring( 1 );
        if ( lines.hasNext( ) ) {
            output.printString( "ACK " + lines.next( ).substring( 1 ) + " " + logMessage + " " + shown );
        } else {
            output.printString( "ACK " + logMessage + " " + shown );
        }
        return line.substring( 1 );
    }

    /**
     * Create the connection to the JMS service
     *
     * @return true if successful
     */
    private boolean connect( )   
    {
        // Steps run in a fixed order: naming context, factory, connection with the credentials,
        // client ID, session, topic, durable subscriber, exception listener, and start last, so no
        // message is delivered before the listener is in place.
        Context jndiContext = null;
        TopicConnectionFactory topicConnectionFactory = null;
        Topic topic = null;

        try {
            output.printString( "INFO Attempting connection to app server: " + strUrl );

            // Initial jndiContext
            jndiContext = getInitialContext( );
            // Topic Connection Factory
            try {
                // The factory is tried at the root name first, then through getExternalFactory;
                // only a failure of both ends the attempt.
                topicConnectionFactory = (TopicConnectionFactory)jndiContext.lookup( SamJms.CONNECTION_FACTORY );
            } catch ( final Exception lookupFailure ) {
                try {
                    topicConnectionFactory = getExternalFactory( jndiContext );
                } catch ( final Exception externalFailure ) {
                    output.printThrowable( externalFailure );
                    return false;
                }
            }
            // JMS requires the client ID to be set right after the connection is created, before
            // any other use, and a durable subscription depends on it.
            topicConnection = topicConnectionFactory.createTopicConnection( user, password );
            // new unique string for each instance
            topicConnection.setClientID( uniqueId );
            // Topic Session and acknowledge messages automatically
            topicSession = topicConnection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
            try {
                topic = (Topic)jndiContext.lookup( SamJms.TOPIC_NAME );
            } catch ( final NamingException ne ) {
                try {
                    final Context jmsContext = (Context)jndiContext.lookup( JMS_CONTEXT );
                    topic = (Topic)jmsContext.lookup( SamJms.TOPIC_NAME );
                } catch ( final NamingException fallbackNe ) {
                    // Prints the text of the first lookup failure and the stack of the fallback
                    // failure.
                    output.printString( "ERROR Could not find topic. Error: " + ne.toString( ) );
                    output.printThrowable( fallbackNe );
                    return false;
                }
            }

            output.printString( "INFO Finished initializing topic..." );
            subscribeToTopic( topic );

            // register exception listener
            topicConnection.setExceptionListener( this );
            topicConnection.start( );
            output.printString( "INFO Topic connection is now listening." );
            return true;
        } catch ( final Throwable e ) {
            // Any failure after partial setup tears down whatever fields were created, then
            // reports the original error and returns false.
            try {
                disconnect( );
            } catch ( final Exception ex ) {
                output.printString( "Failed to reset connections during connect exception" );
                output.printThrowable( ex );
            }
            output.printThrowable( e );
            return false;
        }

    }

    /**
     * Creates a durable subscriber named by uniqueId with filter as its message selector and
     * noLocal false. If creation fails, the existing subscription of that name is removed and
     * creation is tried once more. If that also fails, the first exception is thrown on to
     * connect.
     */
    private void subscribeToTopic( final Topic topic ) throws JMSException
    {

        try {
            // create durable subscriber
            this.topicSubscriber = this.topicSession.createDurableSubscriber( topic, this.uniqueId, this.filter, false );
        } catch ( final JMSException subscribeFailure ) {
            try {
                this.topicSession.unsubscribe( this.uniqueId );
                this.topicSubscriber = this.topicSession.createDurableSubscriber( topic, this.uniqueId, this.filter, false );
            } catch ( final JMSException unsubscribeFailure ) {
                throw subscribeFailure;
            }
        }

        output.printString( "INFO Topic subscriber created." );

        // register to receive call back every time a message is received.
        this.topicSubscriber.setMessageListener( this );
    }

    /**
     * Create the JNDI initial context for the application server.
     *
     * @return Context object
     * @exception NamingException
     *                : if context not initialized
     */
    protected Context getInitialContext( ) throws NamingException
    {
        final Hashtable<String, String> env = new Hashtable<String, String>( );
        env.put( Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory" );
        env.put( Context.PROVIDER_URL, "jnp://" + this.strUrl + "/" );
        env.put( Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces" );
        env.put( "jnp.timeout", "60000" );
        env.put( "jnp.disableDiscovery", "true" );
        return new InitialContext( env );
    }

    /**
     * Disconnect from JMS Topic
     */
    private void disconnect( )
    {
        // Closes in the reverse order of creation. Each close catches its own JMSException and
        // nulls its field, so later steps still run and repeated calls only print the notice.
        closeSubscriber( );
        closeSession( );
        closeConnection( );
        output.printString( "INFO Topic disconnected." );
    }

    /**
     * Close JMS topic connection
     */
    private void closeConnection( )
    {
        // Cleared first, so shouldAttemptConnect allows a new connect even if closing fails.
        this.connected = false;
        try {
            if ( this.topicConnection != null ) {
                this.topicConnection.stop( );
                // The listener is removed before closing, so no further exception callbacks reach
                // onException.
                this.topicConnection.setExceptionListener( null );
                this.topicConnection.close( );
            }
        } catch ( final JMSException ex ) {
            output.printThrowable( ex );
        } finally {
            this.topicConnection = null;
        }
    }

    /**
     * Close JMS topic session
     */
    private void closeSession( )
    {
        try {
            if ( this.topicSession != null ) {
                this.topicSession.close( );
            }
        } catch ( final JMSException ex ) {
            output.printThrowable( ex );
        } finally {
            this.topicSession = null;
        }
    }

    /**
     * Close JMS topic subscriber
     */
    private void closeSubscriber( )
    {
        try {
            if ( this.topicSubscriber != null ) {
                // The listener is detached before close, so no more messages are dispatched to
                // onMessage.
                this.topicSubscriber.setMessageListener( null );
                this.topicSubscriber.close( );
            }
        } catch ( final JMSException ex ) {
            output.printThrowable( ex );
        } finally {
            this.topicSubscriber = null;
        }

    }

    /**
     * Disconnects and exits the process with the given code.
     *
     * @param returnCode
     */
    protected void exit( final int returnCode )
    {
        // Disconnects first because System.exit does not return and skips any pending finally
        // blocks.
        disconnect( );
        System.exit( returnCode );
    }
}
