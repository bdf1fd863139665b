/*
 * Static metamodel for SpocDetail, giving typed handles for its contact and organisational fields
 * in Criteria queries. The provider sets them at startup.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.CostCenter;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SpocDetail.class)
public abstract class SpocDetail_ extends
    BaseAuditableEntity_ {

  /**
   * This field and department are enum-typed, so predicates on them take LineOfBusiness or
   * CostCenter constants rather than strings.
   */
  public static volatile SingularAttribute<SpocDetail, LineOfBusiness> lineOfBusiness;
  public static volatile SingularAttribute<SpocDetail, String> contactNumber;
  public static volatile SingularAttribute<SpocDetail, String> name;
  public static volatile SingularAttribute<SpocDetail, String> location;
  public static volatile SingularAttribute<SpocDetail, CostCenter> department;
  public static volatile SingularAttribute<SpocDetail, String> email;
}
