/*
 * Join row that places one EntityField into one JoinConstraint, both loaded lazily. Rows with
 * is_active 0 are hidden.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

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
@Table(name = "join_constraint_field")
@Where(clause = "is_active = 1")
public class JoinConstraintField extends BaseAuditableEntity {

  /**
   * Owning side of JoinConstraint.joinConstraintFields; join_constraint_id is written from this
   * reference.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "join_constraint_id")
  private JoinConstraint joinConstraint;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "field_id")
  private EntityField entityField;
}
