/*
 * Maps an expense_file_detail row naming a file, its hash, its ExpenseFileType and the identifier
 * of the entity it belongs to.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.ExpenseFileType;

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
import lombok.ToString;
import org.hibernate.annotations.Where;

/**
 * Hibernate adds is_active = 1 to every query and load of this entity, so rows deactivated with
 * setActive(false) disappear from reads.
 */
@Entity
@Where(clause = "is_active = 1")
@Table(name = "expense_file_detail")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
public class ExpenseFileDetail extends BaseAuditableEntity {

  @Column(name = "file_name")
  private String fileName;

  @Column(name = "file_hash")
  private String fileHash;

  /**
   * Stored as the constant's name, so renaming an ExpenseFileType constant breaks reads of old
   * rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "file_type")
  private ExpenseFileType fileType;

  @Column(name = "entity_identifier")
  private String entityIdentifier;
}
