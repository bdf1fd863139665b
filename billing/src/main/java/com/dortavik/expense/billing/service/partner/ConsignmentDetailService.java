/*
 * Declares the consignment-side service. It fetches ConsignmentDetails by number and takes in
 * consignment book, custom field, internal data and contract fan-out updates. It also syncs and
 * cleans aggregations, sums freight against a list of vendor contract codes, returns
 * ConsignmentDetailsDTO views, and flags aggregations by vendor contract code.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.dto.ConsignmentDetailsDTO;
import com.dortavik.expense.billing.dto.partner.ConsignmentCustomFieldUpdateDTO;
import com.dortavik.expense.billing.dto.partner.ConsignmentMissingFieldUpdateDTO;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.pojo.partner.ContractFanOutEvent;
import com.dortavik.zoom.billing.dto.ConsignmentBookDTO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public interface ConsignmentDetailService {

	List<ConsignmentDetails> getConsignments(Collection<String> consignmentNumbers);

	/**
	 * Takes the same four aggregation key parts as
	 * ConsignmentAggregationDetailsService.syncAggregation, but without a consignment list.
	 */
	ConsignmentAggregatedDetails syncAggregation(Duration duration, int durationId, ServiceRequestType serviceType, String vendorContractCode);

	void handleConsignmentUpdateEvent(ConsignmentBookDTO consignmentBookDTO);

	void handleConsignmentCustomFieldUpdateDTO(ConsignmentCustomFieldUpdateDTO updateDTO);

	void handleConsignmentInternalDataUpdate(ConsignmentMissingFieldUpdateDTO updateDTO);

	/**
	 * One overload takes a Long aggregation id, the other a ConsignmentAggregatedDetails already
	 * loaded.
	 */
	void syncAndClean(Long aggregationId);

	void syncAndClean(ConsignmentAggregatedDetails aggregatedDetails);

	void handleFanOutEvent(ContractFanOutEvent contractFanOutEvent);

	BigDecimal getFreightSum(ConsignmentAggregatedDetails aggregatedDetails, List<String> vendorContractCodes);

	ConsignmentDetailsDTO getConsignmentDetailsForPartner(String consignmentNumber);

	/**
	 * includeExpense is a boxed Boolean, so an implementation can receive null as well as true or
	 * false.
	 */
	ConsignmentDetailsDTO getConsignmentDetails(String consignmentNumber, Boolean includeExpense);

	BigDecimal aggregateFreightCharges(ConsignmentDetails consignmentDetails,
			List<String> validVendorContractCodesList);

	void markAggregationDirtyWithPartnerBillingTerm(String vendorContractCode);

}
