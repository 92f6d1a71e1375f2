package de.priritor.retransform.impl.transformers.groovy;

import groovy.lang.Script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base-Class for transformer scripts.
 * Provides a logger to the executed script.
 */
public abstract class GroovyTransformerScript extends Script {
  /**
   * A single static logger shared by all scripts, named after this base class.
   */
  protected static final Logger logger = LoggerFactory.getLogger(GroovyTransformerScript.class);
}
