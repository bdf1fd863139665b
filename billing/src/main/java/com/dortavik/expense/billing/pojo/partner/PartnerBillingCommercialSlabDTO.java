/*
 * Represents one slab of a partner commercial: a from–to range with a value and a linked
 * PartnerCommercialSlab entity. Slabs order by their lower bound.
 */
package com.dortavik.expense.billing.pojo.partner;

import com.dortavik.expense.billing.entity.mysql.PartnerCommercialSlab;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PartnerBillingCommercialSlabDTO implements Comparable<PartnerBillingCommercialSlabDTO> {
  private PartnerCommercialSlab slabEntity;
  private BigDecimal from;
  private BigDecimal to;
  private BigDecimal value;

  @Override
  public int compareTo(PartnerBillingCommercialSlabDTO that) {
    if (this == that) {
      return 0;
    }
    // A null from cannot be ordered, so comparison throws ExpenseBillingException; the identity
    // check above still lets a slab equal itself.
    if (this.getFrom() == null) {
      throw new ExpenseBillingException("The current slab's 'from' is null");
    }
    if (that.getFrom() == null) {
      throw new ExpenseBillingException("The compared slab's 'from' is null");
    }
    // BigDecimal comparison ignores scale, so from 10.0 and 10.00 compare as 0.
    return this.from.compareTo(that.from);
  }
}
