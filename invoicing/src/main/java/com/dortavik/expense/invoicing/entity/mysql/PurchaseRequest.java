/*
 * JPA entity for one row of the purchase_request table, holding a request's code, cost center,
 * lines of business, locations, status, expense nature, total amount, RFQ code and currency. It
 * owns two lazily loaded child lists, components and vendors, and each child row carries the link
 * back to its request. Lombok generates the accessors and an equals/hashCode that also includes
 * the superclass fields.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.ExpenseNature;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Where;

@Data
@Entity
@Table(name = "purchase_request")
@EqualsAndHashCode(callSuper = true)
public class PurchaseRequest extends BaseAuditableEntity {


  @Column(name = "code")
  private String code;

  /**
   * The field is typed as a CostCenter and stored as the enum constant's name, so renaming a
   * constant leaves existing rows unreadable.
   */
  @Column(name = "department")
  @Enumerated(EnumType.STRING)
  private CostCenter department;

  @Column(name = "line_of_business")
  @Enumerated(EnumType.STRING)
  private LineOfBusiness lineOfBusiness;

  @Column(name = "delivery_line_of_business")
  @Enumerated(EnumType.STRING)
  private LineOfBusiness deliveryLineOfBusiness;

  @Column(name = "requester_location")
  private String requesterLocation;

  @Column(name = "delivery_location")
  private String deliveryLocation;

  @Column(name = "delivery_state")
  private String deliveryState;

  @Column(name = "expense_component")
  private String expenseComponent;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PurchaseRequestStatus status;

  @Column(name = "expense_nature")
  @Enumerated(EnumType.STRING)
  private ExpenseNature expenseNature;

  @Column(name = "total_amount")
  private BigDecimal totalAmount;

  @Column(name = "rfq_code")
  private String rfqCode;

  @Column(name = "currency")
  @Enumerated(EnumType.STRING)
  private Currency currency;

  /**
   * The foreign key is owned by PurchaseRequestComponent.purchaseRequest, so a new component must
   * have that field set to be linked. Cascade ALL carries persist, merge and remove to the
   * components. Rows whose is_active is not 1 are left out of the list.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseRequest", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PurchaseRequestComponent> purchaseRequestComponents;

  /**
   * This list follows the same rules, joining through PurchaseRequestVendor.purchaseRequest and
   * showing only active vendor rows.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseRequest", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PurchaseRequestVendor> purchaseRequestVendors;

  /**
   * This replaces Lombok's toString and prints only the code and the superclass text, so logging a
   * request never touches the lazy lists.
   */
  @Override
  public String toString() {
    return "PurchaseRequest{" + "code='" + code + '\'' + "} " + super.toString();
  }
}
