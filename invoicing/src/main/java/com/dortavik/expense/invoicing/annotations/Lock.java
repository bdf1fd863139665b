/*
 * Describes one distributed lock to take around a method call: a namespace, a key expression and
 * an optional wait timeout.
 */
package com.dortavik.expense.invoicing.annotations;

import com.dortavik.expense.invoicing.enums.LockNamespace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Lock {

  LockNamespace ns();

  /**
   * Long.MIN_VALUE is a sentinel meaning unset; LockingAspect replaces it with its 60-second
   * default.
   */
  long timeoutInSeconds() default Long.MIN_VALUE;

  String key();
}
