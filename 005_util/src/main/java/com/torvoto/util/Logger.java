/*
 * Exposes one static SLF4J logger, named by LOGGER_NAME_DEF, shared across classes.
 */
package com.torvoto.util;

import org.slf4j.LoggerFactory;

public class Logger {
  public static final String LOGGER_NAME_DEF = "Logger";
  public static org.slf4j.Logger logger = LoggerFactory.getLogger(LOGGER_NAME_DEF);
}
