/*
 * Declares a JAX-RS request-method annotation so that methods marked @PATCH handle HTTP PATCH;
 * runtime retention lets the framework detect it.
 */
package de.priritor.usersync.builtin.scim.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("PATCH")
public @interface PATCH {}
