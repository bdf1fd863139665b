/*
 * Definition of a metadata-driven entity: its code, whether unknown properties are ignored, an
 * optional date field, and its set of active EntityField definitions. The field definitions are
 * saved and removed with it through the cascade.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "meta_entity")
@Where(clause = "is_active = 1")
public class MetaEntity extends BaseAuditableEntity {

  @Column(name = "entity_code", nullable = false)
  private String entityCode;

  @Column(name = "ignore_unknown_properties")
  private Boolean ignoreUnknownProperties;

  /**
   * Lazy one-to-one whose foreign key date_field_id lives in this table, so it refers to one
   * EntityField row directly.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "date_field_id")
  private EntityField dateField;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "metaEntity", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<EntityField> entityFields;
}
