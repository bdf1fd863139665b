package com.dortavik.expense.billing.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @Auditable is used for audit trail functionality
 * The method, which is auditable, should be annotated with this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Auditable {
}
