/*
 * Declares the estimate columns that subclass entities inherit: as a mapped superclass it has no
 * table of its own, and each entity extending it gets these columns in its own table alongside
 * those of its parent classes. Lombok supplies a plain getter and setter for every field, with no
 * checks on the values set.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.InvoiceFlag;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@MappedSuperclass
public abstract class BaseEstimateEntity extends BaseAuditableEntity {

	@Column(name = "estimate_number", nullable = false, length = 16)
	private String estimateNumber;

	@Column(name = "vendor_code", nullable = false, length = 32)
	private String vendorCode;

	@Column(name = "vendor_name", nullable = false)
	private String vendorName;

	/**
	 * Enums here are stored by constant name, so renaming a constant of ExpenseType,
	 * EstimateStatus or InvoiceFlag makes rows holding the old name fail to load.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "expense_type", nullable = false)
	protected ExpenseType expenseType;

	@Enumerated(EnumType.STRING)
	@Column(name = "status", nullable = false, length = 64)
	private EstimateStatus status;

	@Column(name = "base_amount", nullable = false)
	private BigDecimal baseAmount;

	@Column(name = "igst", nullable = false)
	private BigDecimal igst;

	@Column(name = "cgst", nullable = false)
	private BigDecimal cgst;

	@Column(name = "sgst", nullable = false)
	private BigDecimal sgst;

	@Column(name = "ugst", nullable = false)
	private BigDecimal ugst;

	/**
	 * Unlike the vendor, status and amount columns, dueDate, actualNumber, actualDate, flag and
	 * remarks are mapped as nullable.
	 */
	@Column(name = "due_date")
	private Long dueDate;

	@Column(name = "total_amount", nullable = false)
	private BigDecimal totalAmount;

	@Column(name = "actual_number")
	private String actualNumber;

	@Column(name = "actual_date")
	private Long actualDate;

	@Enumerated(EnumType.STRING)
	@Column(name = "flag")
	private InvoiceFlag flag;

	@Column(name = "remarks", length = 128)
	private String remarks;

}
