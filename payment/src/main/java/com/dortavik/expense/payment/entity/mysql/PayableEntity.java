/*
 * Maps a payable_entity row that holds vendor references, two dates, a due status and four money
 * totals, plus its list of PayableEntityComponent rows. Hibernate loads only rows whose is_active
 * is 1, for both this entity and the component list. The adjust and clear methods change the
 * totals in memory. On a managed entity, those changes are written when the persistence context
 * flushes.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.annotations.Auditable;
import com.dortavik.expense.payment.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityType;
import com.dortavik.vms.enums.ExpenseType;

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
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "payable_entity")
@Where(clause = "is_active = 1")
@Auditable
public class PayableEntity extends OwnerWiseAuditableEntity {

  @Column(name = "identifier")
  private String entityIdentifier;

  @Column(name = "vendor_payment_identifier")
  private String vendorPaymentIdentifier;

  @Column(name = "vendor_site_code")
  private String vendorSiteCode;

  @NotNull
  @Column(name = "vendor_code", length = 32)
  private String vendorCode;

  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "expense_component")
  private String expenseComponent;

  @NotNull
  @Column(name = "payable_entity_type", length = 64)
  @Enumerated(EnumType.STRING)
  private PayableEntityType entityType;

  @Column(name = "reference_number")
  private String referenceNumber;

  @Column(name = "due_date")
  private Long dueDate;

  @Column(name = "posting_date")
  private Long postingDate;

  @Column(name = "due_status")
  @Enumerated(EnumType.STRING)
  private DueStatus dueStatus;

  @Column(name = "total_amount")
  private BigDecimal totalAmount;

  @Column(name = "cleared_amount")
  private BigDecimal clearedAmount;

  @Column(name = "disputed_amount")
  private BigDecimal disputedAmount;

  @Column(name = "unscheduled_amount")
  private BigDecimal unscheduledAmount;

  @Column(name = "is_suggested")
  private Boolean isSuggested;

  /**
   * The component's payableEntity field owns the entity_id foreign key, so a component added to
   * this list must also point back to this entity for the link to be saved. CascadeType.ALL
   * carries persist, merge and remove from this entity to its components.
   */
  @OneToMany(
      fetch = FetchType.LAZY,
      mappedBy = "payableEntity",
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PayableEntityComponent> payableEntityComponents;

  /**
   * Leaves out the component list, so logging an entity never initializes the lazy collection.
   * createdBy and lastUpdatedBy come from the base class.
   */
  @Override
  public String toString() {
    return "PayableEntity{"
        + "entityIdentifier='"
        + entityIdentifier
        + '\''
        + ", vendorPaymentIdentifier='"
        + vendorPaymentIdentifier
        + '\''
        + ", vendorCode='"
        + vendorCode
        + '\''
        + ", expenseType="
        + expenseType
        + ", entityType="
        + entityType
        + ", referenceNumber='"
        + referenceNumber
        + '\''
        + ", dueDate="
        + dueDate
        + ", totalAmount="
        + totalAmount
        + ", clearedAmount="
        + clearedAmount
        + ", disputedAmount="
        + disputedAmount
        + ", unscheduledAmount="
        + unscheduledAmount
        + ", isSuggested="
        + isSuggested
        + ", createdBy='"
        + createdBy
        + '\''
        + ", lastUpdatedBy='"
        + lastUpdatedBy
        + '\''
        + "} "
        + super.toString();
  }

  /**
   * Returns totalAmount minus clearedAmount: a total of 1000 with 250 cleared gives 750. A null in
   * either field throws NullPointerException.
   */
  public BigDecimal getDebitNoteOpenAmount() {
    return this.totalAmount.subtract(this.clearedAmount);
  }

  /**
   * Moves adjustedAmount from unscheduled to cleared, so their sum stays the same. For example,
   * unscheduled 400 and cleared 100 with 150 adjusted become 250 and 250.
   */
  public void adjustDebitComponentAmount(BigDecimal adjustedAmount) {
    this.unscheduledAmount = this.unscheduledAmount.subtract(adjustedAmount);
    this.clearedAmount = this.clearedAmount.add(adjustedAmount);
  }

  /**
   * Unlike the debit variant, this lowers unscheduledAmount only and leaves clearedAmount as it
   * is. For example, 400 unscheduled with 150 adjusted leaves 250.
   */
  public void adjustAdvancePaymentComponentAmount(BigDecimal adjustedAmount) {
    this.unscheduledAmount = this.unscheduledAmount.subtract(adjustedAmount);
  }

  /**
   * The parameter shadows the field, so this. selects the stored total. unscheduledAmount is not
   * changed.
   */
  public void clearDebitNoteAmount(BigDecimal clearedAmount) {
    this.clearedAmount = this.clearedAmount.add(clearedAmount);
  }
}
