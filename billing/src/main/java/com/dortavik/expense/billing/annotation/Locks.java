/*
 * Groups several Lock annotations on one method so that LockingAspect acquires every listed lock
 * before the method runs.
 */
package com.dortavik.expense.billing.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Locks {

  /**
   * @return array of @Lock
   */
  Lock[] value() default {};
}
