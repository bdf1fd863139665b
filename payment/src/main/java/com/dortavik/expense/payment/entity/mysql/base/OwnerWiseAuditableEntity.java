/*
 * Mapped superclass that extends the auditable base with an ownerAssetId held in memory only and
 * never written to a column.
 */
package com.dortavik.expense.payment.entity.mysql.base;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
public abstract class OwnerWiseAuditableEntity extends BaseAuditableEntity {

  @Transient
  private String ownerAssetId;
}
