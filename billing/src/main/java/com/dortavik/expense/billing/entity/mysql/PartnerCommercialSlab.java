/*
 * JPA entity for one slab of a billing commercial: a from-to range with a value, plus dependent
 * column names stored as one colon-separated string. The custom getter and setter convert between
 * that string and a list, and formatRange renders the range for display.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Where;

/**
 * The class-level is_active = 1 clause keeps inactive slab rows out of Hibernate queries and
 * collection loads of this entity.
 */
@Entity
@Table(name = "partner_commercial_slab")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
@Where(clause = "is_active = 1")
public class PartnerCommercialSlab extends BaseAuditableEntity {

  @Column(name = "from_value")
  private BigDecimal from;

  @Column(name = "to_value")
  private BigDecimal to;

  @Column(name = "value")
  private BigDecimal value;

  @Column(name = "dependent_columns")
  private String dependentColumns;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "partner_billing_commercial_id")
  private PartnerBillingCommercial partnerBillingCommercial;

  /**
   * Splits the stored string on ':' and drops blank parts, so null gives an empty list and "a::b"
   * gives [a, b]. Entries are not trimmed. The list is built fresh on each call, so editing it
   * does not change the entity.
   */
  public List<String> getDependentColumns() {
    return Arrays.stream(StringUtils.defaultString(dependentColumns).split(":"))
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.toList());
  }

  /**
   * A null list stores null and an empty list stores "". A name containing ':' comes back as two
   * entries on the next read.
   */
  public void setDependentColumns(List<String> dependentColumns) {
    this.dependentColumns = StringUtils.join(dependentColumns, ":");
  }

  /**
   * Both bounds are truncated to whole numbers, so a from of 2.5 and a to of 7.9 print as [2-7]. A
   * null bound throws NullPointerException.
   */
  public String formatRange() {
    String toString = to.toBigInteger().toString();
    // the open-ended upper bound is stored as this sentinel and shown as infinity
    if (to.toBigInteger().equals(new BigInteger("10000000000"))) {
      toString = "\u221e";
    }
    return String.format("[%s-%s]", from.toBigInteger(), toString);
  }

  @Override
  public String toString() {
    return "PartnerCommercialSlab{" +
        "from=" + from +
        ", to=" + to +
        ", value=" + value +
        ", dependentColumns='" + dependentColumns + '\'' +
        ", partnerBillingCommercialId=" + CommonUtils.getEntityIdOrNull(partnerBillingCommercial) +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }
}
