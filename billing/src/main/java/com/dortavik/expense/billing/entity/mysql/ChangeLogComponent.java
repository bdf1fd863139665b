/*
 * Maps one charge-type line of a change log to a change_log_component row, holding its amount and
 * whether it is a fixed charge. Many such rows can belong to one ChangeLog, which reads only the
 * active ones into its component list.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;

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

@Entity
@Table(name = "change_log_component")
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class ChangeLogComponent extends BaseAuditableEntity {

  @Column(name = "charge_type")
  private String chargeType;
  @Column(name = "is_fixed_charge")
  private Boolean isFixedCharge;
  @Column(name = "change_amount")
  private BigDecimal changeAmount;

  /**
   * This is the owning side of the link, so the change_log_id column comes from this field. It is
   * fetched lazily and not cascaded.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "change_log_id")
  private ChangeLog changeLog;

  @Override
  public String toString() {
    // only the parent id is printed to avoid loading the lazy association
    return "ChangeLogComponent{"
        + "chargeType='" + chargeType + '\''
        + ", isFixedCharge=" + isFixedCharge
        + ", changeAmount=" + changeAmount
        + ", changeLogId=" + CommonUtils.getEntityIdOrNull(changeLog)
        + ", createdBy='" + createdBy + '\''
        + ", lastUpdatedBy='" + lastUpdatedBy + '\''
        + '}';
  }
}
