package com.dortavik.expense.billing.annotation;

import com.dortavik.expense.billing.enums.LockNamespace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Lock {

  /**
   * @return namespace of the lock, allows us to lock different entities with the same key
   * For e.g., we can use e.g., VENDOR, TRACKING_NO to lock a tracking no / vendor
   */
  LockNamespace ns();

  /**
   * @return time out in seconds
   */
  long timeoutInSeconds() default Long.MIN_VALUE;

  /**
   * @return the string or expression to compute the key
   * If the key is PNR, then it should be
   * #{args[0].pnr}
   */
  String key();
}
