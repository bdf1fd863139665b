/*
 * Declares the JPA static metamodel for FuelBillDetail, so Criteria API queries can name its
 * attributes with compile-time types instead of strings. The persistence provider fills each
 * static volatile field at startup by matching the field name to an entity attribute, and they
 * stay null until then. Audit attributes are inherited from BaseAuditableEntity_.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta model for entity {@link FuelBillDetail}
 */
@StaticMetamodel(FuelBillDetail.class)
public abstract class FuelBillDetail_ extends BaseAuditableEntity_ {

  /**
   * Refers to the entity field code, stored in the bill_id column; criteria paths use this name,
   * not the column name.
   */
  public static volatile SingularAttribute<FuelBillDetail, String> code;
  public static volatile SingularAttribute<FuelBillDetail, String> siteCode;
  public static volatile SingularAttribute<FuelBillDetail, BigDecimal> fuelingQuantity;
  /**
   * Relationship attribute: pass it to a root's join to filter bills by billing term fields.
   */
  public static volatile SingularAttribute<FuelBillDetail, FuelBillingTerm> fuelBillingTerm;
  public static volatile SingularAttribute<FuelBillDetail, Long> fuelNodeTrackingId;
  public static volatile SingularAttribute<FuelBillDetail, BigDecimal> fuelingAmount;
  public static volatile SingularAttribute<FuelBillDetail, Long> billUploadTimestamp;
  public static volatile SingularAttribute<FuelBillDetail, Long> statusChangeTimestamp;
  public static volatile SingularAttribute<FuelBillDetail, BigDecimal> discountedAmount;
  public static volatile SingularAttribute<FuelBillDetail, String> billComment;
  public static volatile SingularAttribute<FuelBillDetail, FuelBatchDetail> fuelBatchDetail;
  public static volatile SingularAttribute<FuelBillDetail, String> pumpCode;
  public static volatile SingularAttribute<FuelBillDetail, String> noteType;
  public static volatile SingularAttribute<FuelBillDetail, String> billReason;
  public static volatile SingularAttribute<FuelBillDetail, BigDecimal> fuelRate;
  public static volatile SingularAttribute<FuelBillDetail, Boolean> isSystemApproved;
  public static volatile SingularAttribute<FuelBillDetail, FuelBillStatus> billStatus;
  public static volatile SingularAttribute<FuelBillDetail, String> vehicleNumber;
  public static volatile SingularAttribute<FuelBillDetail, String> statusUpdatedBy;
  public static volatile SingularAttribute<FuelBillDetail, String> billNumber;
  public static volatile SingularAttribute<FuelBillDetail, Long> fuelingTimestamp;
  /**
   * Refers to the inverse side of the one-to-one; joining through it reaches the payment status
   * that checkUpdatable reads.
   */
  public static volatile SingularAttribute<FuelBillDetail, FuelPaymentDetail> fuelPaymentDetail;
  public static volatile SingularAttribute<FuelBillDetail, String> billImageUrl;
}
