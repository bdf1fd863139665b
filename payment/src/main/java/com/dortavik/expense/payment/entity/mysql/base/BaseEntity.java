/*
 * Common mapped base for MySQL entities: an identity key, an active flag, millisecond created and
 * updated timestamps, and a version column. The callbacks fill these in before insert and update.
 */
package com.dortavik.expense.payment.entity.mysql.base;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@MappedSuperclass
@Getter
@Setter
public abstract class BaseEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * Lombok accessors are turned off for this field, so the property is reached through getActive
   * and setActive.
   */
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  @Column(name = "is_active", nullable = false)
  private Boolean isActive;

  @Column(name = "created_timestamp", updatable = false)
  private Long createdTimestamp;

  @Column(name = "updated_timestamp")
  private Long updatedTimestamp;

  /**
   * Hibernate increments this on each update and rejects a write whose version no longer matches
   * the row.
   */
  @Version
  @Column(name = "record_version_number")
  private Integer recordVersionNumber;

  public Boolean getActive() {
    return isActive;
  }

  public void setActive(Boolean active) {
    isActive = active;
  }

  @PrePersist
  public void onCreate() {
    // Entities saved without an explicit flag are stored as active.
    if (isActive == null) {
      isActive = Boolean.TRUE;
    }
    // A creation time set in advance is kept. On insert the updated time equals the created time,
    // for example both the same epoch millisecond.
    createdTimestamp = createdTimestamp == null ? DateTime.now().getMillis() : createdTimestamp;
    updatedTimestamp = createdTimestamp;
  }

  @PreUpdate
  protected void onUpdate() {
    // This records the update time as epoch milliseconds at the moment of the flush.
    updatedTimestamp = DateTime.now().getMillis();
  }
}
