/*
 * Carries one payable entity's payment schedule: its identifier, vendor code, amount buckets and
 * nested knock-off, scheduled and disputed entries. Lombok generates accessors, a builder and both
 * constructors.
 */
package com.dortavik.expense.payment.dto;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.PositiveOrZero;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PayableEntityScheduleDTO {

	@NotNull
	private String entityIdentifier;
	
	@Pattern(regexp = "V-[A-Z][0-9]{5}")
	private String vendorCode;
	
	@PositiveOrZero
	private BigDecimal unscheduledAmount;

	@PositiveOrZero
	private BigDecimal knockedOffAmount;

	@PositiveOrZero
	private BigDecimal payableAmount;

	@PositiveOrZero
	private BigDecimal disputedAmount;

	@Valid
	private List<KnockOffEntityDTO> knockOffEntityDTOS;
	
	@Valid
	private List<ScheduledPaymentDTO> scheduledPaymentDTOS;
	
	@Valid
	private List<DisputedPaymentDTO> disputedPaymentDTOS;

	
	public PayableEntityScheduleDTO(String entityIdentifier, String vendorCode, BigDecimal unscheduledAmount) {
		super();
		this.entityIdentifier = entityIdentifier;
		this.vendorCode = vendorCode;
		this.unscheduledAmount = unscheduledAmount;
	}
	
	
}
