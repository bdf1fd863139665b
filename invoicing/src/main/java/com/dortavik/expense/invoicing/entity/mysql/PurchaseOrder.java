/*
 * JPA entity for the purchase_order table. Each row holds one purchase order's vendor and own-side
 * address, state and GSTIN codes, its tax and total amounts, its status and its revision data.
 * Line components and terms are child rows loaded lazily, cascaded from this side, and filtered to
 * active rows. The requester is linked through the requester_id column.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.PurchaseOrderType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@Table(name = "purchase_order")
public class PurchaseOrder extends BaseAuditableEntity {

	@Column(name = "code")
	private String code;

	@Column(name = "dortavik_address_code")
	private String dortavikAddressCode;

	@Column(name = "vendor_address_code")
	private String vendorAddressCode;

	@Column(name = "dortavik_state_code")
	private String dortavikStateCode;

	@Column(name = "vendor_state_code")
	private String vendorStateCode;

	@Column(name = "dortavik_gstin")
	private String dortavikGstin;

	@Column(name = "vendor_gstin")
	private String vendorGstin;

	/**
	 * The generated column is not null and at most 32 characters long.
	 */
	@Column(name = "vendor_code", nullable = false, length = 32)
	private String vendorCode;

	@Column(name = "vendor_name", nullable = false)
	private String vendorName;

	@Column(name = "expense_component")
	private String expenseComponent;

	/**
	 * Stored as the enum constant's name, so renaming a constant breaks reading existing rows.
	 */
	@Column(name = "status")
	@Enumerated(value = EnumType.STRING)
	private PurchaseOrderStatus status;

	@Column(name = "currency")
	@Enumerated(value = EnumType.STRING)
	private Currency currency;

	@Column(name = "type")
	@Enumerated(value = EnumType.STRING)
	private PurchaseOrderType type;

	@Column(name = "base_amount", nullable = false)
	private BigDecimal baseAmount;

	@Column(name = "total_amount", nullable = false)
	private BigDecimal totalAmount;

	/**
	 * Each tax column is non-nullable, so all four must be set before the row is written.
	 */
	@Column(name = "igst", nullable = false)
	private BigDecimal igst;

	@Column(name = "cgst", nullable = false)
	private BigDecimal cgst;

	@Column(name = "sgst", nullable = false)
	private BigDecimal sgst;

	@Column(name = "ugst", nullable = false)
	private BigDecimal ugst;

	@Column(name = "revision_number")
	private Integer revisionNumber;

	@Column(name = "revision_date")
	private Long revisionDate;

	@Column(name = "pdf_url")
	private String pdfUrl;

	@Column(name = "delivery_state")
	private String deliveryState;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseOrder", cascade = CascadeType.ALL)
	@Where(clause = "is_active = 1")
	private List<PurchaseOrderComponent> purchaseOrderComponents;

	@OneToOne(fetch = FetchType.LAZY, mappedBy = "purchaseOrder", cascade = CascadeType.ALL)
	@Where(clause = "is_active = 1")
	private PurchaseOrderTerms terms;

	/**
	 * This side owns requester_id. With no cascade, the SpocDetail must already be persisted.
	 */
	@OneToOne
	@JoinColumn(name = "requester_id")
	private SpocDetail requesterDetail;

	/**
	 * Prints only code and the superclass text, so lazy associations are not loaded.
	 */
	@Override
	public String toString() {
		return "PurchaseOrder{" + "code='" + code + '\'' + "} " + super.toString();
	}
}
