/*
 * JPA entity for the header of a manual estimate. It records the estimate number, line of
 * business, expense component, cost center and purchase order code, and it owns its active
 * location rows.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.CostCenter;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Where;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "manual_estimate_detail")
public class ManualEstimateDetail extends BaseAuditableEntity {

  @Column(name = "estimate_number")
  private String                                    estimateNumber;

  @Column(name = "line_of_business")
  private LineOfBusiness                            lineOfBusiness;

  @Column(name = "expense_component")
  private String                                    expenseComponent;

  @Column(name = "cost_center")
  private CostCenter                                costCenter;

  /**
   * A plain string code, not a relation, so no join to a purchase order entity is available from
   * here.
   */
  @Column(name = "purchase_order_code")
  private String                                    purchaseOrderCode;

  /**
   * The owning side is ManualEstimateDetailLocation's manualEstimateDetail field. Cascade ALL
   * saves and removes locations with the detail, and only rows with is_active = 1 are loaded.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "manualEstimateDetail",
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<ManualEstimateDetailLocation>        locations;

}
