/*
 * Empty mapped superclass; subclasses get exactly the audit columns and callbacks of
 * BaseAuditableEntity.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class OwnerWiseAuditableEntity extends BaseAuditableEntity {

}
