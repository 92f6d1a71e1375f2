/*
 * Declares PATCH as a JAX-RS HTTP method annotation, so resource methods marked with it receive
 * PATCH requests.
 */
package de.priritor.usersync.builtin.scim.rest;

import jakarta.ws.rs.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("PATCH")
public @interface PATCH {

}
