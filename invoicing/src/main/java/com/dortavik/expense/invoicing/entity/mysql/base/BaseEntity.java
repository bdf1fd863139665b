/*
 * Root mapped superclass that gives each entity an identity-generated id, creation and update
 * times in epoch milliseconds, an active flag used with the @Where filters for soft deletion, and
 * an optimistic-lock version. Its @PrePersist and @PreUpdate callbacks fill the timestamps and
 * default the flag.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Version;

import org.joda.time.DateTime;

@MappedSuperclass
public abstract class BaseEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * With updatable = false the creation time is left out of UPDATE statements, so changing it on a
   * loaded entity has no effect in the database.
   */
  @Column(name = "created_timestamp", nullable = false, updatable = false)
  private Long createdTimestamp;

  @Column(name = "updated_timestamp", nullable = false)
  private Long updatedTimestamp;

  @Column(name = "is_active", nullable = false)
  private Boolean isActive;

  /**
   * Hibernate increments this on each update and includes the old value in the WHERE clause, so a
   * write from a stale copy fails instead of overwriting newer data.
   */
  @Version
  @Column(name = "record_version_number")
  private Integer recordVersionNumber;

  public Long getId() {
    return id;
  }

  public Long getCreatedTimestamp() {
    return createdTimestamp;
  }

  public Long getUpdatedTimestamp() {
    return updatedTimestamp;
  }

  public Boolean getActive() {
    return isActive;
  }

  public void setActive(Boolean active) {
    isActive = active;
  }

  @PrePersist
  public void onCreate() {
    // A caller may set the flag to false before saving; only null is defaulted to true.
    if (isActive == null) {
      isActive = Boolean.TRUE;
    }
    // A createdTimestamp set before the save is kept; only a null one takes the current time.
    // updatedTimestamp then equals it either way.
    createdTimestamp = createdTimestamp == null ? DateTime.now().getMillis() : createdTimestamp;
    updatedTimestamp = createdTimestamp;
  }

  @PreUpdate
  protected void onUpdate() {
    updatedTimestamp = DateTime.now().getMillis();
  }

  @Override
  public String toString() {
    return "BaseEntity{"
        + "id=" + id
        + ", createdTimestamp=" + createdTimestamp
        + ", updatedTimestamp=" + updatedTimestamp
        + ", isActive=" + isActive
        + ", recordVersionNumber=" + recordVersionNumber
        + '}';
  }
}
