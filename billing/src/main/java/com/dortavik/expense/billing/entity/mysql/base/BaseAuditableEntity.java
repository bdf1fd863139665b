/*
 * Fills the audit columns of every subclass entity from the current UserContext just before JPA
 * inserts or updates a row. On insert it sets creator and last updater to the same username and
 * sets the created and updated timestamps together. On update it changes only the updater and the
 * updated timestamp, so the creator data keeps its first value.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import com.dortavik.finance.context.UserContext;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.joda.time.DateTime;

@MappedSuperclass
public abstract class BaseAuditableEntity extends BaseEntity {

  @Column(name = "created_by")
  protected String createdBy;

  @Column(name = "last_updated_by")
  protected String lastUpdatedBy;

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public String getLastUpdatedBy() {
    return lastUpdatedBy;
  }

  public void setLastUpdatedBy(String lastUpdatedBy) {
    this.lastUpdatedBy = lastUpdatedBy;
  }

  @Override
  @PrePersist
  public void onCreate() {
    UserContext user = UserContext.current();
    // The fallback name is written into the context object itself, so anything else holding that
    // object sees it too.
    if (user.getUsername() == null) {
      user.setUsername("Automated user");
    }
    createdBy = lastUpdatedBy = user.getUsername();
    createdBy = lastUpdatedBy = user.getUsername();
    // A created timestamp set before persisting is kept, and only null gets the current epoch
    // milliseconds. The updated timestamp then copies it, so a new row starts with both equal.
    setCreatedTimestamp(
        getCreatedTimestamp() == null ? DateTime.now().getMillis() : getCreatedTimestamp());
    setUpdatedTimestamp(getCreatedTimestamp());
  }

  @Override
  @PreUpdate
  protected void onUpdate() {
    UserContext user = UserContext.current();
    if (user.getUsername() == null) {
      user.setUsername("Automated user");
    }
    lastUpdatedBy = user.getUsername();
    setUpdatedTimestamp(DateTime.now().getMillis());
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
