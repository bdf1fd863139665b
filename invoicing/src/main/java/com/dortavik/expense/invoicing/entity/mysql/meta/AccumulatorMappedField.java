/*
 * Maps one accumulator_mapped_field row, which ties an Accumulator to an EntityField it draws on
 * and owns the FilterConstraint rows that restrict it. Both foreign keys live here, so this is the
 * owning side of Accumulator.mappedEntityFields, and filterConstraints is the inverse of
 * FilterConstraint.accumulatorMappedField.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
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
@Table(name = "accumulator_mapped_field")
@Where(clause = "is_active = 1")
public class AccumulatorMappedField extends BaseAuditableEntity {

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "accumulator_id")
  private Accumulator accumulator;

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "field_id")
  private EntityField mappedEntityField;

  /**
   * Only active constraints are loaded. With CascadeType.ALL, persisting or removing this row does
   * the same to each loaded constraint.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "accumulatorMappedField", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<FilterConstraint> filterConstraints;
}
