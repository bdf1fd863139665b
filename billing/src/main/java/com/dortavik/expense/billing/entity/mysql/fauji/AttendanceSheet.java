/*
 * JPA entity for an attendance sheet header: vendor, OU, charge and expense type, a validity range
 * held as integers, and the expense file it came from. It owns three lazily loaded child lists
 * (fauji, security and housekeeping books), each linked back through the child's attendanceSheet
 * field.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBook;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.Where;

/**
 * The child lists are left out of toString, so printing a sheet does not load them and cannot fail
 * when no session is open.
 */
@Entity
@Table(name = "attendance_sheet")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"faujiBook", "securityBook", "housekeepingBook"})
public class AttendanceSheet extends BaseAuditableEntity {

  @Column(name = "expense_file_id")
  private Long expenseFileId;

  @Column(name = "effective_date")
  private Integer effectiveDate;

  @Column(name = "expiry_date")
  private Integer expiryDate;

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "ou_code")
  private String ouCode;

  @Column(name = "charge_type")
  @Enumerated(EnumType.STRING)
  private ManpowerChargeType chargeType;

  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  // Cascade ALL passes persist, merge and remove on to the children. The is_active = 1 filter
  // means only active rows are loaded, so those operations reach only those rows. A sheet made
  // with the builder has null lists, not empty ones.
  @OneToMany(
    mappedBy = "attendanceSheet", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<FaujiBook> faujiBook;

  @OneToMany(mappedBy = "attendanceSheet", fetch = FetchType.LAZY,
    cascade = CascadeType.ALL
  )
  @Where(clause = "is_active = 1")
  private List<SecurityBook> securityBook;

  @OneToMany(mappedBy = "attendanceSheet", fetch = FetchType.LAZY,
    cascade = CascadeType.ALL
  )
  @Where(clause = "is_active = 1")
  private List<HousekeepingBook> housekeepingBook;

  @Column(name = "input_type")
  @Enumerated(EnumType.STRING)
  private InputType inputType;
}
