/*
 * Declares finders, writes and syncs for ConsignmentAggregatedDetails records, each keyed by
 * service type, vendor contract code, Duration and an integer duration id. Several methods return
 * those records nested in that key order, either for one vendor contract code or inside an outer
 * map keyed by code.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.Duration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ConsignmentAggregationDetailsService {

	ConsignmentAggregatedDetails getAggregationDetailsById(Long id);

	Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> getAggregationDTOs(String vendorContractCode);

	Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>  getAggregationMapUpdatedWithRunSheetComponents(String vendorContractCode, RunSheet runSheet);

	/**
	 * Batch form of getAggregationDTOs. The outer String key is a vendor contract code, and each
	 * value has the single-code nested shape.
	 */
	Map<String, Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>> getAggregationDTOs(List<String> vendorContractCodes);

	ConsignmentAggregatedDetails getExistingOrNew(ServiceRequestType serviceType, String vendorContractCode,
			Duration duration, Integer durationId);

	ConsignmentAggregatedDetails findByServiceTypeAndVendorContractCodeAndDurationAndDurationId(
			ServiceRequestType serviceType, String vendorContractCode, Duration duration, Integer durationId);

	List<ConsignmentAggregatedDetails> findByVendorContractCodeInAndDurationIn(Collection<String> vendorContractCodes,
			Collection<Duration> durationList);

	List<ConsignmentAggregatedDetails> findByVendorContractCode(String vendorContractCode);

	/**
	 * durationId is a primitive int here and in syncAggregation, while getExistingOrNew and the
	 * finders take an Integer. A null Integer passed from those callers would throw
	 * NullPointerException on unboxing.
	 */
	void disableAggregation(Duration duration, int durationId, ServiceRequestType serviceType, String vendorContractCode);

	List<ConsignmentAggregatedDetails> getDirtyAggregations();

	List<ConsignmentAggregatedDetails> findByVendorContractCodeInAndDurationIdIn(Collection<String> vendorContractCodes,
			Collection<Integer> durationIds);

	void aggregate(ConsignmentAggregatedDetails aggregatedDetails, List<ConsignmentDetails> consignments, boolean clearOldCache);

	void save(ConsignmentAggregatedDetails aggregatedDetails);

	/**
	 * Unlike aggregate, this takes the key parts and a consignment list rather than an existing
	 * record, and returns the resulting record. ConsignmentDetailService has a same-named method
	 * with no consignment list.
	 */
	ConsignmentAggregatedDetails syncAggregation(Duration duration, int durationId, ServiceRequestType serviceType, String vendorContractCode, List<ConsignmentDetails> consignments);

}
