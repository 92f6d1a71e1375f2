/*
 * Empty class with no fields, methods or annotations.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

public class FecruUserPreparatorImpl {
}
