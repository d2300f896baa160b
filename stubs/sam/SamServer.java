/*
 * Stand-in of the 5620 SAM server's JNDI and JMS side, for running and testing SamJms.
 * The real SAM server can't be had: this one runs the JBoss naming server and an embedded
 * ActiveMQ broker, binds SAMConnectionFactory and 5620-SAM-topic-xml under
 * external/5620SamJMSServer, and publishes each line of its stdin as a TextMessage on the topic.
 */
package sam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class SamServer
{
    private final BrokerService broker = new BrokerService( );
    private final NamingBeanImpl namingBean = new NamingBeanImpl( );
    private final Main naming = new Main( );
    private final ActiveMQConnectionFactory factory;
    private final ActiveMQTopic topic = new ActiveMQTopic( "5620-SAM-topic-xml" );

    /**
     * Starts the broker and the naming server and binds the factory and the topic.
     *
     * @param jnpPort
     *            port of the naming server on 127.0.0.1
     */
    public SamServer( final int jnpPort ) throws Exception
    {
        broker.setPersistent( false );
        broker.setUseJmx( false );
        final String brokerUrl = broker.addConnector( "tcp://127.0.0.1:0" ).getServer( ).getConnectURI( ).toString( );
        broker.start( );
        factory = new ActiveMQConnectionFactory( brokerUrl );

        // the naming bean opens a default InitialContext when it starts
        System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory" );
        // a naming tree of its own, not the one an earlier stand-in in this JVM installed
        namingBean.setUseGlobalService( false );
        namingBean.start( );
        naming.setNamingInfo( namingBean );
        naming.setBindAddress( "127.0.0.1" );
        naming.setRmiBindAddress( "127.0.0.1" );
        naming.setPort( jnpPort );
        naming.setRmiPort( 0 );
        naming.start( );

        final Hashtable<String, String> env = new Hashtable<String, String>( );
        env.put( Context.PROVIDER_URL, "jnp://127.0.0.1:" + jnpPort + "/" );
        final Context context = new InitialContext( env );
        final Context samContext = context.createSubcontext( "external" ).createSubcontext( "5620SamJMSServer" );
        samContext.bind( "SAMConnectionFactory", factory );
        samContext.bind( "5620-SAM-topic-xml", topic );
        context.close( );
    }

    /**
     * Publishes one event on the topic as a TextMessage.
     */
    public void publish( final String text ) throws JMSException
    {
        final Connection connection = factory.createConnection( );
        try {
            final Session session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
            session.createProducer( topic ).send( session.createTextMessage( text ) );
        } finally {
            connection.close( );
        }
    }

    public void stop( ) throws Exception
    {
        naming.stop( );
        namingBean.stop( );
        broker.stop( );
        broker.waitUntilStopped( );
    }

    /**
     * Starts the stand-in on the JNP port given (1099 when none), publishes each line of stdin
     * and stops at the end of its input.
     */
    public static void main( final String[] args ) throws Exception
    {
        final int port = args.length > 0 ? Integer.parseInt( args[0] ) : 1099;
        final SamServer server = new SamServer( port );
        System.err.println( "SAM stand-in ready: JNP on 127.0.0.1:" + port );
        final BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        for ( String line = in.readLine( ) ; line != null ; line = in.readLine( ) ) {
            server.publish( line );
        }
        server.stop( );
        // the RMI runtime of the naming server would keep the JVM alive
        System.exit( 0 );
    }
}
