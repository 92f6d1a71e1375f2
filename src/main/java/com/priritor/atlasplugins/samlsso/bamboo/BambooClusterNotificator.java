package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CI server runs on one node, so there is no other node to send messages to.
 */
@BambooComponent
public class BambooClusterNotificator extends AbstractClusterNotificator {

    private static final Logger logger = LoggerFactory.getLogger(BambooClusterNotificator.class);

    @Override
    public void send(String message) {
        // The message is dropped without an error, so cluster-aware callers run unchanged on one
        // node.
        logger.debug("Single node, not sending {}", message);
    }
}
