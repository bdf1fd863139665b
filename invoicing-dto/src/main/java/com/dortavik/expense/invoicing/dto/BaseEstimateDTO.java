/*
 * Holds the details of an estimate (identifier, type, due and approval times, total amount, vendor
 * details and expense type) as a mutable bean with plain getters and setters that do no
 * validation, so any field may be null. Lombok generates equality, hashing and text output over
 * all these fields.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hash code use every field, so changing a field after storing an instance in a
 * hash-based collection changes its hash and can make it unfindable.
 */
@EqualsAndHashCode
@ToString
public class BaseEstimateDTO {
	private String estimateIdentifier;

	private EstimateType estimateType;

	private Long dueDate;

	private Long approvalDate;

	/**
	 * Compared with BigDecimal.equals, which counts scale, so totals of 1.0 and 1.00 make two
	 * otherwise identical estimates unequal.
	 */
	private BigDecimal totalAmount;

	private String vendorCode;

	private String vendorName;

	private String vendorAddressCode;

	private ExpenseType expenseType;

	public String getEstimateIdentifier() {
		return estimateIdentifier;
	}

	public EstimateType getEstimateType() {
		return estimateType;
	}

	public Long getDueDate() {
		return dueDate;
	}

	public Long getApprovalDate() {
		return approvalDate;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public String getVendorCode() {
		return vendorCode;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getVendorAddressCode() {
		return vendorAddressCode;
	}

	public ExpenseType getExpenseType() {
		return expenseType;
	}

	public void setEstimateIdentifier(String estimateIdentifier) {
		this.estimateIdentifier = estimateIdentifier;
	}

	public void setEstimateType(EstimateType estimateType) {
		this.estimateType = estimateType;
	}

	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}

	public void setApprovalDate(Long approvalDate) {
		this.approvalDate = approvalDate;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setVendorCode(String vendorCode) {
		this.vendorCode = vendorCode;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public void setVendorAddressCode(String vendorAddressCode) {
		this.vendorAddressCode = vendorAddressCode;
	}

	public void setExpenseType(ExpenseType expenseType) {
		this.expenseType = expenseType;
	}
}
