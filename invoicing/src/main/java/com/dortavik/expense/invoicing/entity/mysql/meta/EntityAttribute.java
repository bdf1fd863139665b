/*
 * Maps an entity_attribute row holding one text value for a given entity row and field. These are
 * referenced by plain Long ids rather than JPA associations, so no joins or cascades apply. Only
 * rows with is_active = 1 are loaded.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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
@Table(name = "entity_attribute")
@Where(clause = "is_active = 1")
public class EntityAttribute extends BaseAuditableEntity {

  @Column(name = "entity_row_id")
  private Long entityRowId;

  @Column(name = "entity_field_id")
  private Long fieldId;

  @Column(name = "value")
  private String value;
}
