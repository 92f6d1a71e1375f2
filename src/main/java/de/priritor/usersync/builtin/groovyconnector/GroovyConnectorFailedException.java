/*
 * Thrown by the script helper fail() to abort a call with a message.
 */
package de.priritor.usersync.builtin.groovyconnector;

public class GroovyConnectorFailedException extends Exception {

    public GroovyConnectorFailedException(String message) {
        super(message);
    }

}
