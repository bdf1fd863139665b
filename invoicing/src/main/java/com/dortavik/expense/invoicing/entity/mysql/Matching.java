/*
 * Records one compared field of an estimate matching: the estimate-side and vendor-side values
 * kept as strings, the key they belong to, and mismatch and tess-match flags. Each record is
 * linked lazily to its owning EstimateMatching. The builder and all-args constructor let callers
 * assemble a record in one step.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.MatchingKey;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
@Entity
@Table(name = "matching")
public class Matching extends BaseAuditableEntity {

  @Column(name = "estimate_value")
  private String estimateValue;

  @Column(name = "vendor_value")
  private String vendorValue;

  /**
   * This is the only column marked non-null, and it is stored by enum name, so renaming a
   * MatchingKey constant leaves existing rows unreadable.
   */
  @Column(name = "matching_key", nullable = false)
  @Enumerated(EnumType.STRING)
  private MatchingKey matchingKey;

  /**
   * Boolean wrappers let mismatch and tessMatch be null, which is distinct from false.
   */
  @Column(name = "mismatch")
  private Boolean mismatch;

  @Column(name = "tess_match")
  private Boolean tessMatch;

  /**
   * Cascade omits REMOVE, so deleting a matching never deletes its EstimateMatching.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "estimate_matching_id")
  private EstimateMatching estimateMatching;
}
