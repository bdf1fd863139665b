/*
 * Maps one row of manual_estimate_detail_location, which pairs an OU code with its parent
 * ManualEstimateDetail through a lazily loaded many-to-one link. Audit columns come from
 * BaseAuditableEntity.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The parent is left out of toString and equals/hashCode, so printing or comparing a location
 * never loads the lazy parent.
 */
@Data
@ToString(exclude = "manualEstimateDetail")
@EqualsAndHashCode(callSuper = true, exclude = "manualEstimateDetail")
@Entity
@Table(name = "manual_estimate_detail_location")
public class ManualEstimateDetailLocation extends BaseAuditableEntity {

  /**
   * Cascade omits REMOVE, so deleting a location leaves its parent estimate detail in place.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "manual_estimate_detail_id")
  private ManualEstimateDetail manualEstimateDetail;

  @Column(name = "ou_code")
  private String ouCode;

}
