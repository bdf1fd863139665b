/*
 * Defines the JPA entity that stores the PDF and annexure links for one estimate, keyed by the raw
 * estimate_id, with the estimate number and EstimateType kept alongside.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.EstimateType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "estimate_url")
public class EstimateUrl extends BaseAuditableEntity {

  @Column(name = "estimate_id", nullable = false)
  private Long estimateId;

  @Column(name = "estimate_number", nullable = false)
  private String estimateNumber;

  /**
   * Saved as the constant name, such as INVOICE, not as the short code "IN".
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "estimate_type", nullable = false)
  private EstimateType estimateType;

  /**
   * Both URL columns are nullable, so either link may be absent.
   */
  @Column(name = "pdf_url")
  private String pdfUrl;

  @Column(name = "annexure_url")
  private String annexureUrl;
}
