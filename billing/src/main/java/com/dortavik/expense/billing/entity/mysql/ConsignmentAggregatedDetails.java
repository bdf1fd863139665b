/*
 * Entity for an aggregated consignment charge row, holding a vendor contract code, service type,
 * duration and duration id with a total count and a dirty flag. It links to partner commercial
 * slabs through a join table and owns a list of custom charge fields; both lists load lazily and
 * show only rows with is_active = 1. Further columns come from BaseConsignmentChargeEntity.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.base.BaseConsignmentChargeEntity;
import com.dortavik.expense.billing.enums.Duration;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.Where;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@Entity
@Table(name = "consignment_aggregated_details")
public class ConsignmentAggregatedDetails extends BaseConsignmentChargeEntity {

    @Column(name = "vendor_contract_code", nullable = false)
    private String vendorContractCode;

    @Column(name = "duration", nullable = false)
    @Enumerated(EnumType.STRING)
    private Duration duration;

    @Column(name = "service_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private ServiceRequestType serviceType;

    @Column(name = "duration_id", nullable = false)
    private Integer durationId;

    @Column(name = "total_count", nullable = false)
    private Long count;

    @Column(name = "is_dirty")
    private Boolean isDirty;

    /**
     * Persisting or merging this row also persists or merges the slabs in the list, but removing
     * it leaves the slab rows in place.
     */
    @ManyToMany(cascade = {
            CascadeType.PERSIST,
            CascadeType.MERGE
    }, fetch = FetchType.LAZY)
    @JoinTable(name = "consignment_aggregation_slab_mapping",
            joinColumns = @JoinColumn(name = "consignment_aggregated_detail_id"),
            inverseJoinColumns = @JoinColumn(name = "commercial_slab_id")
    )
    @Where(clause = "is_active = 1")
    private List<PartnerCommercialSlab> partnerCommercialSlabs;

    /**
     * Cascade ALL means saving or removing this row does the same to its custom fields; each field
     * must have consignmentAggregatedDetails set for its link to be stored.
     */
    @OneToMany(mappedBy = "consignmentAggregatedDetails",
            fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Where(clause = "is_active = 1")
    private List<ConsignmentAggregatedCustomField> customFields;

}
