/*
 * Relays plugin messages between Confluence cluster nodes through the host event publisher. send
 * wraps a message in a SAMLSsoPluginEvent and publishes it; copies that arrive from other nodes
 * come wrapped in a ClusterEventWrapper, and handleRemoteEvent unwraps them and passes the text to
 * the registered listeners. The bean registers itself with the publisher in its constructor and
 * unregisters in destroy.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@ConfluenceComponent( "clusterNotificator" )
public class ConfluenceClusterNotificator extends AbstractClusterNotificator implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger( ConfluenceClusterNotificator.class );

    /**
     * Fetched from the Confluence container at field initialisation rather than injected, so it is
     * already set when the constructor registers this instance.
     */
    private final EventPublisher eventPublisher = (EventPublisher) ContainerManager.getComponent( "eventPublisher" );

    public ConfluenceClusterNotificator() {
        super();

        eventPublisher.register( this );
    }

    @Override
    public void send(String message) {
        SAMLSsoPluginEvent event = new SAMLSsoPluginEvent( this, message );
        eventPublisher.publish( event );
    }

    @EventListener
    public void handleRemoteEvent(final ClusterEventWrapper wrapper) {
        // The wrapper carries every clustered event, so events that are not from this plugin must
        // be filtered out here.
        if( wrapper.getEvent() instanceof SAMLSsoPluginEvent ) {
            final String message = ((SAMLSsoPluginEvent) wrapper.getEvent()).getMessage();
            logger.debug("Received SAMLSsoPluginEvent with message {}", message );
            notifiyListeners( message );
        } else {
            logger.trace("Received an Event which is not a SAMLSsoPluginEvent, ignoring it");
        }
    }

    /**
     * Listeners are notified only from handleRemoteEvent, so the node that called send does not
     * hand its own message to its listeners through this local copy.
     */
    @EventListener
    public void handleLocalEvent(final SAMLSsoPluginEvent event) {
        logger.trace("Received local event with message {}, and ignoring it.", event.getMessage());
    }

    /**
     * Spring calls this on bean shutdown; without it the publisher would keep a reference to this
     * instance and keep delivering events to it.
     */
    @Override
    public void destroy() {
        logger.trace( "Unregistering from EventPublisher" );
        this.eventPublisher.unregister( this );
    }
}
