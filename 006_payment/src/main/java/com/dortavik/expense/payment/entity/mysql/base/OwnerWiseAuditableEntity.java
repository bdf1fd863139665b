package com.dortavik.expense.payment.entity.mysql.base;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * An entity whose action logs are filed under its owner (the payable it belongs to).
 */
@MappedSuperclass
@Getter
@Setter
public abstract class OwnerWiseAuditableEntity extends BaseAuditableEntity {

  @Transient
  private String ownerAssetId;
}
