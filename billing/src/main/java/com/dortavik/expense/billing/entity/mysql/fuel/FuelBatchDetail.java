/*
 * JPA entity for one row of the fuel_batch_detail table, holding a batch's totals (bill count,
 * bill and discount amounts, card balance) and a status. Hibernate's @Where filter limits which
 * rows this entity sees. A static helper lists the statuses a batch may move to from a given
 * status.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Where;

/**
 * Hibernate adds this SQL clause to queries and loads of this entity, so rows whose is_active is
 * not 1 are never returned through it.
 */
@Where(clause = "is_active = 1")
@Table(name = "fuel_batch_detail")
@Entity
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@RequiredArgsConstructor
@AllArgsConstructor
public class FuelBatchDetail extends BaseAuditableEntity {

  @Column(name = "batch_name")
  private String batchName;
  @Column(name = "pump_type")
  private String pumpType;
  /**
   * The value is stored as the enum constant's name, so renaming a BookStatus constant leaves
   * existing rows unreadable.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private BookStatus status;
  @Column(name = "bill_count")
  private Long billCount;
  @Column(name = "total_bill_amount")
  private BigDecimal totalBillAmount;
  @Column(name = "total_discount_amount")
  private BigDecimal totalDiscountAmount;
  @Column(name = "status_change_timestamp")
  private Long statusChangeTimestamp;
  @Column(name = "card_balance_amount")
  private BigDecimal cardBalanceAmount;
  @Column(name = "payment_date")
  private Long paymentDate;

  /**
   * NOT_PAID allows only DISSOLVED and INITIATED_PAYMENT allows only PAID; every other status gets
   * an empty set and so has no next status. Each call returns a new mutable set, and a null
   * argument throws NullPointerException at the switch.
   */
  public static Set<BookStatus> getNextStatus(BookStatus fromStatus) {
    switch (fromStatus) {
      case NOT_PAID:
        return new HashSet<>(Arrays.asList(BookStatus.DISSOLVED));
      case INITIATED_PAYMENT:
        return new HashSet<>(Arrays.asList(BookStatus.PAID));
      default:
        return new HashSet<>();
    }
  }
}
