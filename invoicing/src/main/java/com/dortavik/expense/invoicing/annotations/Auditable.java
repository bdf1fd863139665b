/*
 * Declares a runtime-retained marker annotation that has no members.
 */
package com.dortavik.expense.invoicing.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Auditable {
}
