/*
 * Lombok generates getters, setters, both constructors, a builder and toString for this mutable
 * holder of a partner contract's billing terms. It carries contract, OU and vendor codes, an
 * expense type, three Long timestamps and the commercials nested by service and charge type.
 */
package com.dortavik.expense.billing.pojo.partner;

import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PartnerBillingTermDTO {

	private String contractCode;
	private String ouCode;
	private ExpenseType expenseType;
	private String vendorCode;
	private Long effectiveDate;
	private Long expiryDate;
	private Long minimumGuaranteeExpiryDate;
	/**
	 * Maps service type to charge type to that pair's commercial entries; null unless it is set,
	 * since the builder has no default for it.
	 */
	private Map<PartnerServiceType, Map<PartnerChargeType, List<PartnerBillingCommercialDTO>>> partnerBillingCommercials;
}
