/*
 * Static metamodel for RfqVendorResponse, giving typed attribute handles for Criteria queries. The
 * persistence provider assigns each volatile field when the persistence unit starts, so the
 * handles are null before then. The audit attributes come from BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RfqVendorResponse.class)
public abstract class RfqVendorResponse_ extends
    BaseAuditableEntity_ {

  public static volatile SingularAttribute<RfqVendorResponse, String> pincode;
  public static volatile SingularAttribute<RfqVendorResponse, String> code;
  public static volatile SingularAttribute<RfqVendorResponse, String> city;
  /**
   * Points to an entity rather than a basic value, so a query joins on it to filter by the
   * attributes listed in SpocDetail_.
   */
  public static volatile SingularAttribute<RfqVendorResponse, SpocDetail> spocDetail;
  public static volatile SingularAttribute<RfqVendorResponse, String> gstin;
  public static volatile SingularAttribute<RfqVendorResponse, String> uuid;
  public static volatile SingularAttribute<RfqVendorResponse, String> legalName;
  public static volatile SingularAttribute<RfqVendorResponse, BigDecimal> totalAmount;
  public static volatile SingularAttribute<RfqVendorResponse, Boolean> hasResponded;
  public static volatile SingularAttribute<RfqVendorResponse, String> name;
  public static volatile SingularAttribute<RfqVendorResponse, String> addressLine1;
  public static volatile SingularAttribute<RfqVendorResponse, String> addressLine2;
  public static volatile SingularAttribute<RfqVendorResponse, String> state;
  public static volatile SingularAttribute<RfqVendorResponse, String> pan;
  public static volatile SingularAttribute<RfqVendorResponse, String> landmark;
  /**
   * Joining on this handle from a response reaches the Rfq it belongs to and the attributes in
   * Rfq_.
   */
  public static volatile SingularAttribute<RfqVendorResponse, Rfq> rfq;
  public static volatile SingularAttribute<RfqVendorResponse, String> remarks;
  /**
   * This is a ListAttribute, so Criteria code reaches the mappings through a ListJoin rather than
   * reading a single value.
   */
  public static volatile ListAttribute<RfqVendorResponse, ResponseLineItemMapping>
      responseLineItemMappings;
}
