/*
 * JPA entity for the rfq table that holds a request's header data and owns its line items and
 * vendor responses through two lazily loaded collections. Lombok supplies accessors, a builder,
 * and equality that includes the audit fields from BaseAuditableEntity.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Where;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "rfq")
public class Rfq extends BaseAuditableEntity {

  @Column(name = "code")
  private String code;

  @Column(name = "optimal_vendor")
  private String optimalVendor;

  @Column(name = "minimum_amount")
  private BigDecimal minimumAmount;

  @Column(name = "expense_component")
  private String expenseComponent;

  @Column(name = "delivery_location")
  private String deliveryLocation;

  @Column(name = "remarks")
  private String remarks;

  /**
   * Held as a Long rather than a date type, so any cutoff comparison is numeric.
   */
  @Column(name = "quotation_cutoff_date")
  private Long quotationCutoffDate;

  @Column(name = "duplicated")
  private Boolean duplicated;

  @Column(name = "pr_created")
  private Boolean prCreated;

  @OneToOne
  @JoinColumn(name = "spoc_id")
  private SpocDetail spocDetail;

  /**
   * Cascade ALL carries persist, merge and remove through to the line items, whose rfq field owns
   * the foreign key. The Where filter leaves out rows whose is_active is not 1 when loading, so
   * deactivated items never show up here.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "rfq", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RfqLineItem> rfqLineItemList;

  /**
   * Uses the same cascade and is_active filter as the line items. The Lombok-generated toString,
   * equals and hashCode read this list, which loads it from the database if it has not been
   * fetched yet.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "rfq", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RfqVendorResponse> rfqVendorResponseList;

}
