/*
 * Adds created-by and last-updated-by columns to every entity mapped under it. The JPA lifecycle
 * callbacks fill them from the current user context and then delegate to BaseEntity for the
 * timestamps and the active flag.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import com.dortavik.expense.invoicing.utils.Constants;
import com.dortavik.finance.context.UserContext;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

@MappedSuperclass
public abstract class BaseAuditableEntity extends BaseEntity {

  @Column(name = "created_by")
  protected String createdBy;

  @Column(name = "last_updated_by")
  protected String lastUpdatedBy;

  public String getCreatedBy() {
    return createdBy;
  }

  public String getLastUpdatedBy() {
    return lastUpdatedBy;
  }

  /**
   * Overrides the parent callback, so JPA invokes only this method. The call to super.onCreate is
   * what still sets the timestamps and the active flag; without it they would stay null.
   */
  @Override
  @PrePersist
  public void onCreate() {
    createdBy = lastUpdatedBy = currentUsername();
    super.onCreate();
  }

  @Override
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedBy = currentUsername();
    super.onUpdate();
  }

  /**
   * Falls back to Constants.SYSTEM_USER whenever the context has no username, so neither audit
   * column is left null by the callbacks.
   */
  private static String currentUsername() {
    String username = UserContext.current().getUsername();
    return username == null ? Constants.SYSTEM_USER : username;
  }

  @Override
  public String toString() {
    return "BaseAuditableEntity{"
        + "createdBy='" + createdBy + '\''
        + ", lastUpdatedBy='" + lastUpdatedBy + '\''
        + ", baseEntity=" + super.toString()
        + '}';
  }
}
