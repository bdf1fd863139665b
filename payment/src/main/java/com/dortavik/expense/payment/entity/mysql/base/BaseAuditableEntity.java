/*
 * Adds created-by and last-updated-by columns, filled from the current UserContext during JPA
 * lifecycle callbacks.
 */
package com.dortavik.expense.payment.entity.mysql.base;

import com.dortavik.finance.context.UserContext;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
public abstract class BaseAuditableEntity extends BaseEntity {

  private static final String SYSTEM_USER = "System";

  @Column(name = "created_by")
  protected String createdBy;

  @Column(name = "last_updated_by")
  protected String lastUpdatedBy;

  @Override
  @PrePersist
  public void onCreate() {
    // On insert both columns get the same user. The super call is needed because JPA invokes only
    // the overriding callback, so the base timestamps would otherwise not be set.
    createdBy = lastUpdatedBy = currentUsername();
    super.onCreate();
  }

  @Override
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedBy = currentUsername();
    super.onUpdate();
  }

  private static String currentUsername() {
    String username = UserContext.current().getUsername();
    // When the context has no username, the record is attributed to System.
    return username == null ? SYSTEM_USER : username;
  }
}
