/*
 * Maps one recorded change to a book as a change_log row, with its book code, expense type,
 * changed amount, status and two approval flags. Field-level old and new values are linked through
 * the change_log_detail_mapping join table, and per-charge amounts sit in change_log_component
 * rows that point back here. Both collections load lazily and cascade every entity operation, so
 * saving or removing a ChangeLog does the same to its linked details and components.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.Where;

@Entity
@Table(name = "change_log")
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class ChangeLog extends BaseAuditableEntity {

  @Column(name = "book_code")
  private String bookCode;
  @Enumerated(EnumType.STRING)
  @Column(name = "expense_type")
  private ExpenseType expenseType;
  @Column(name = "change_amount")
  private BigDecimal changeAmount;
  @Enumerated(EnumType.STRING)
  @Column(name = "book_status")
  private BookStatus bookStatus;
  @Column(name = "invoicing_applicability")
  private Boolean isInvoicingApplicable;
  @Column(name = "is_auto_approved")
  private Boolean isAutoApproved;

  /**
   * This side owns the join table because ChangeLogDetail maps its list with mappedBy, so only
   * edits to this list add or remove mapping rows.
   */
  @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
  @JoinTable(
      name = "change_log_detail_mapping",
      joinColumns = @JoinColumn(name = "change_log_id"),
      inverseJoinColumns = @JoinColumn(name = "change_log_detail_id"))
  private List<ChangeLogDetail> changeLogDetails;

  /**
   * Only rows with is_active = 1 are read into this list. The change_log_id key is written from
   * each component's changeLog field, so a component added here must also have that field set.
   */
  @OneToMany(mappedBy = "changeLog", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<ChangeLogComponent> changeLogComponents;

  @Override
  public String toString() {
    // Each detail and component prints only the ids of its ChangeLog side, so this output does not
    // recurse back into this entity.
    return "ChangeLog{"
        + "bookCode='" + bookCode + '\''
        + ", expenseType=" + expenseType
        + ", changeAmount=" + changeAmount
        + ", bookStatus=" + bookStatus
        + ", isInvoicingApplicable=" + isInvoicingApplicable
        + ", changeLogDetails=" + changeLogDetails
        + ", changeLogComponents=" + changeLogComponents
        + ", createdBy='" + createdBy + '\''
        + ", lastUpdatedBy='" + lastUpdatedBy + '\''
        + '}';
  }
}
