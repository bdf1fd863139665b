/*
 * Pairs an accumulator mapped field with a where-field of a meta entity and a constant string.
 * Only active rows load.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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
@Table(name = "filter_constraint")
@Where(clause = "is_active = 1")
public class FilterConstraint extends BaseAuditableEntity {

  /**
   * Both links are lazy many-to-one, so reading them outside an open session raises a lazy
   * initialization error.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "accumulator_mapped_field_id")
  private AccumulatorMappedField accumulatorMappedField;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "where_field_id")
  private EntityField whereEntityField;

  @Column(name = "constant")
  private String constant;
}
