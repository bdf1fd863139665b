/*
 * Describes one field of a MetaEntity: its code, display name, type, column index and a
 * hierarchical flag. Only active rows load, because of the class-level @Where.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.FieldType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "entity_field")
@Where(clause = "is_active = 1")
public class EntityField extends BaseAuditableEntity {

  /**
   * Owning side of MetaEntity.entityFields. Setting this reference, not adding to the parent's
   * set, is what writes entity_id.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "entity_id")
  private MetaEntity metaEntity;

  @Column(name = "field_code", nullable = false)
  private String fieldCode;

  @Column(name = "display_name")
  private String displayName;

  /**
   * Stored by enum name in at most 64 characters, so renaming a FieldType constant leaves existing
   * rows unreadable.
   */
  @Column(name = "field_type", nullable = false, length = 64)
  @Enumerated(EnumType.STRING)
  private FieldType fieldType;

  @Column(name = "column_index")
  private Integer columnIndex;

  @Column(name = "is_hierarchical")
  private Boolean isHierarchical;
}
