/*
 * Wraps any failure while compiling or instantiating a connector script.
 */
package de.priritor.usersync.builtin.groovyconnector;

public class GroovyScriptCompilationFailedException extends Exception {

    public GroovyScriptCompilationFailedException(Throwable cause) {
        super(cause);
    }

}
