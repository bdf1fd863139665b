/*
 * Maps an accumulator row as a node in a tree. A node may point to a parent through
 * parent_accumulator_id and lists its children in accumulators, which is the inverse of that
 * parent link. A node carries an AccumulatorType and a set of AccumulatorMappedField rows, and a
 * tree is reached from an AccumulatedField. Inactive rows are filtered out of loads and out of
 * both child collections.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.AccumulatorType;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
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
@Table(name = "accumulator")
@Where(clause = "is_active = 1")
public class Accumulator extends BaseAuditableEntity {

  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "accumulated_field_id")
  private AccumulatedField accumulatedField;

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "parent_accumulator_id")
  private Accumulator parentAccumulator;

  /**
   * The value is stored as the enum constant's name, up to 64 characters. Renaming an
   * AccumulatorType constant leaves existing rows unreadable.
   */
  @Column(name = "accumulator_type", nullable = false, length = 64)
  @Enumerated(EnumType.STRING)
  private AccumulatorType accumulatorType;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "accumulator", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<AccumulatorMappedField> mappedEntityFields;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "parentAccumulator", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<Accumulator> accumulators;
}
