/*
 * Stores a remark against any entity, keyed by entityType plus entityIdentifier, optionally with
 * an attached file hash, original file name, request id and send-to list. The class-level @Where
 * hides rows whose is_active is 0 from every Hibernate load and query of this entity, so
 * deactivating a remark makes it disappear without deleting the row.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.finance.constants.EntityType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "remark")
@Where(clause = "is_active = 1")
public class Remark extends BaseAuditableEntity {

  @Enumerated(EnumType.STRING)
  @Column(name = "entity_type", nullable = false)
  private EntityType entityType;

  @Column(name = "entity_identifier", nullable = false)
  private String entityIdentifier;

  /**
   * Both remark and sendTo declare a column length of 1024.
   */
  @Column(name = "remark", length = 1024)
  private String remark;

  @Column(name = "file_hash")
  private String fileHash;

  @Column(name = "original_file_name")
  private String originalFileName;

  @Column(name = "request_id")
  private String requestId;

  @Column(name = "send_to", length = 1024)
  private String sendTo;
}
