/*
 * Maps one accumulated_field row, which links an EntityAccumulator to the EntityField it
 * accumulates and to the Accumulator tree that computes it. The class-level Where clause makes
 * Hibernate load only rows with is_active = 1, so inactive rows drop out of queries and
 * collections.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
@Table(name = "accumulated_field")
@Where(clause = "is_active = 1")
public class AccumulatedField extends BaseAuditableEntity {

  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "accumulator_id")
  private EntityAccumulator entityAccumulator;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "field_id")
  private EntityField accumulatedFieldId;

  /**
   * This is the inverse side, because the foreign key lives in accumulator.accumulated_field_id.
   * Setting this field alone does not link the rows, and CascadeType.ALL carries persist and
   * remove through to the Accumulator.
   */
  @OneToOne(fetch = FetchType.EAGER, mappedBy = "accumulatedField", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Accumulator parentAccumulator;
}
