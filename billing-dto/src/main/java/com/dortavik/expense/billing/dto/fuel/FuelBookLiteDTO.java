/*
 * Carries a compact view of a fuel expense book, adding site, pump, billing, payment and due-date
 * details to the inherited expense book fields. Lombok supplies accessors, equality and the
 * all-field and empty constructors, while two hand-written constructors fill either the full
 * listing view or just a tracking id with its event status.
 */
package com.dortavik.expense.billing.dto.fuel;

import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.prime.model.UpcomingBillingStatus;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class FuelBookLiteDTO extends ExpenseBookLiteDTO {

	private String siteCode;

	private String pumpType;

	private FuelBillStatus billStatus;

	private String fuelEventId;

	private UpcomingBillingStatus fuelEventStatus;

	private Long fuelingDate;

	private BigDecimal fuelingAmount;

	private String batchName;

	private BookStatus.BookStatusDTO paymentStatus;

	private Long dueDate;

	private DueStatus.DueStatusDTO dueStatus;

	private Long fuelNodeTrackingId;

	private String referenceBillNumber;

	private String noteType;

	/**
	 * Sets neither fuelEventId, fuelEventStatus nor dueStatus, so those stay null.
	 */
	public FuelBookLiteDTO(
		Long expenseBookId,
		String expenseBookCode,
		String vendorCode,
		String siteCode,
		String pumpType,
		FuelBillStatus billStatus,
		BigDecimal fuelingAmount,
		BookStatus paymentStatus,
		Long dueDate,
		Long fuelNodeTrackingId,
		String batchName,
		Long fuelingDate,
		String referenceBillNumber,
		String noteType) {

		this.setExpenseBookId(expenseBookId);
		this.setExpenseBookCode(expenseBookCode);
		// The same payment status enum goes to the inherited status field and, wrapped, to
		// paymentStatus below.
		this.setStatus(paymentStatus);
		this.setVendorCode(vendorCode);
		this.siteCode = siteCode;
		this.pumpType = pumpType;
		this.billStatus = billStatus;
		this.fuelingAmount = fuelingAmount;
		// Reads the display name from paymentStatus, so a null status throws NullPointerException
		// here.
		this.paymentStatus = new BookStatus.BookStatusDTO(paymentStatus, paymentStatus.getDisplayName());
		this.dueDate = dueDate;
		this.fuelNodeTrackingId = fuelNodeTrackingId;
		this.batchName = batchName;
		this.fuelingDate = fuelingDate;
		this.referenceBillNumber = referenceBillNumber;
		this.noteType = noteType;
	}

	/**
	 * Leaves every other field of this class null.
	 */
	public FuelBookLiteDTO(Long fuelNodeTrackingId, UpcomingBillingStatus fuelEventStatus) {
		this.fuelNodeTrackingId = fuelNodeTrackingId;
		this.fuelEventStatus = fuelEventStatus;
	}
}
