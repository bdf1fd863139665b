/*
 * Metamodel for JodaDateTimeAsMillis, exposing one Boolean handle, mutable, which the provider
 * sets at startup.
 */
package com.dortavik.expense.invoicing.entity.mysql.usertype;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JodaDateTimeAsMillis.class)
public abstract class JodaDateTimeAsMillis_ {

  public static volatile SingularAttribute<JodaDateTimeAsMillis, Boolean> mutable;

}
