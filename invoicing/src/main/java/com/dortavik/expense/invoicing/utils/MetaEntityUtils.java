/*
 * Declares only a private static SLF4J logger and no methods.
 */
package com.dortavik.expense.invoicing.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaEntityUtils {

  private static final Logger log = LoggerFactory.getLogger(MetaEntityUtils.class);
}
