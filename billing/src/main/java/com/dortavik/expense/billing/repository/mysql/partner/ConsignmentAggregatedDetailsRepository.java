/*
 * Spring Data repository for consignment aggregates keyed by service type, vendor contract code,
 * Duration and durationId. It reads them one at a time or in batches through IN filters on
 * collections, and lists the dirty ones.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.enums.Duration;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsignmentAggregatedDetailsRepository extends JpaRepository<ConsignmentAggregatedDetails,Long> {

    /**
     * Redeclares the inherited signature only: the result is an empty Optional when no row has the
     * id, and no isActive filter applies.
     */
    @Override
    Optional<ConsignmentAggregatedDetails> findById(Long aLong);

    ConsignmentAggregatedDetails findByServiceTypeAndVendorContractCodeAndDurationAndDurationIdAndIsActiveIsTrue(ServiceRequestType serviceType,String vendorContractCode,Duration duration,Integer durationId);

    /**
     * Codes and durationIds are matched independently, not as pairs. For example, codes {A,B} with
     * ids {1,2} can return rows for A-2 and B-1 as well as A-1 and B-2.
     */
    List<ConsignmentAggregatedDetails> findByVendorContractCodeInAndDurationIdInAndIsActiveIsTrue(Collection<String> vendorContractCode,Collection<Integer> durationIds);

    List<ConsignmentAggregatedDetails> findByVendorContractCodeAndDurationInAndIsActiveIsTrue(String vendorContractCode, Collection<Duration> durations);

    List<ConsignmentAggregatedDetails> findByVendorContractCodeAndIsActiveIsTrue(String vendorContractCode);

    List<ConsignmentAggregatedDetails> findByIsDirtyIsTrueAndIsActiveIsTrue();

    List<ConsignmentAggregatedDetails> findByVendorContractCodeInAndDurationInAndIsActiveIsTrue(Collection<String> vendorContractCodes,Collection<Duration> durations);

    /**
     * Takes a primitive int durationId, so a null value cannot be passed here, unlike the Integer
     * in the single-result finder.
     */
    List<ConsignmentAggregatedDetails> findByDurationAndDurationIdAndIsActiveIsTrue(Duration duration,int durationId);
}
