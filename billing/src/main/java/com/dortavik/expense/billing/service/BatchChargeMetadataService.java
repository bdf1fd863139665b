/*
 * Declares the operations on batch charge metadata: lookup by id, clearing the dirty mark,
 * creating batches for a vendor, ou code and contract, and expiring, deactivating or dirtying
 * batches by vendor code.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.expense.billing.entity.mysql.BatchChargeMetadata;
import com.dortavik.expense.billing.enums.BatchChargeMetadataType;

import java.util.Optional;

public interface BatchChargeMetadataService {

    /**
     * The result is wrapped in Optional, so callers test for presence rather than comparing with
     * null.
     */
    Optional<BatchChargeMetadata> get(Long id);

    /**
     * This overload takes the entity itself. The Long overload below serves callers that hold only
     * an id.
     */
    void markMetadataClean(BatchChargeMetadata batchChargeMetadata);

    void markMetadataClean(Long id);

    void createBatches(String vendorCode, String ouCode, Long contractId,
                       BillingCycle billingCycle, BatchChargeMetadataType metadataType, Long referenceId);

    void expireBatchAfter(String vendorCode, Long contractId);

    void markBatchInactive(String vendorCode);

    void markBatchDirty(String vendorCode, String ouCode,Long contractId);
}
