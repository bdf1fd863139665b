/*
 * JPA entity for the document_meta_data table that describes a stored file: the owning entity type
 * and identifier, a sub-type, the original file name, two hash columns, a flag and a deletion
 * marker. The audit columns come from BaseAuditableEntity, and Lombok provides both constructors
 * and a builder.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.DocumentFlag;
import com.dortavik.expense.invoicing.enums.DocumentSubType;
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

@Entity
@Table(name = "document_meta_data")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class DocumentMetaData extends BaseAuditableEntity {

  /**
   * Enums in this entity are stored by constant name, so renaming a constant stops existing rows
   * from mapping back.
   */
  @Column(name = "entity_type")
  @Enumerated(EnumType.STRING)
  private EntityType entityType;

  @Column(name = "sub_type")
  @Enumerated(EnumType.STRING)
  private DocumentSubType subType;

  @Column(name = "entity_identifier")
  private String entityIdentifier;

  @Column(name = "original_file_name")
  private String originalFileName;

  @Column(name = "sha_hash")
  private String shaHash;

  @Column(name = "file_hash")
  private String fileHash;

  @Column(name = "document_flag")
  @Enumerated(value = EnumType.STRING)
  private DocumentFlag flag;

  /**
   * Deletion is recorded here instead of removing the row; the field has no default, so it can be
   * null.
   */
  @Column(name = "is_document_deleted")
  private Boolean isDeleted;
}
