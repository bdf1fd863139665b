/*
 * Named join constraint belonging to an entity accumulator, together with the set of fields that
 * make up the join. Saving or removing the constraint cascades to its JoinConstraintField rows.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "join_constraint")
@Where(clause = "is_active = 1")
public class JoinConstraint extends BaseAuditableEntity {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "accumulator_id")
  private EntityAccumulator entityAccumulator;

  @Column(name = "code", nullable = false)
  private String code;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "joinConstraint", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<JoinConstraintField> joinConstraintFields;
}
