/*
 * Static JPA metamodel for ManualProvisionLog. The persistence provider fills these attribute
 * handles at startup, so Criteria queries can name the entity's fields with checked types instead
 * of strings.
 */
package com.dortavik.expense.billing.entity.mysql.provision;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(ManualProvisionLog.class)
public abstract class ManualProvisionLog_ extends BaseAuditableEntity_ {

  /**
   * Each name and type argument mirrors a field of ManualProvisionLog, so renaming or retyping an
   * entity field means changing its handle here too.
   */
  public static volatile SingularAttribute<ManualProvisionLog, String> metadata;
  public static volatile SingularAttribute<ManualProvisionLog, Integer> month;
  public static volatile SingularAttribute<ManualProvisionLog, String> contractCode;
  public static volatile SingularAttribute<ManualProvisionLog, String> uniqueIdentifier;
}
