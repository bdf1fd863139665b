/*
 * Creates vendor keys, each a random UUID string stored in Mongo with an entity id and entity
 * type, and turns them into approval URLs by appending the key to the configured base URL. Keys
 * are later looked up by value, and markConsumed flags a key as used and records the time in epoch
 * milliseconds.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mongo.EstimateVendorKeyRepository;
import com.dortavik.expense.invoicing.service.EstimateVendorKeyService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.enums.ResponseStatus;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EstimateVendorKeyServiceImpl implements EstimateVendorKeyService {

    @Value("${vendor.approval.base.url}")
    private String vendorApprovalBaseUrl;

    @Autowired
    private EstimateVendorKeyRepository estimateVendorKeyRepository;

    @Override
    public EstimateVendorKey createKey(String estimateNumber, EntityType estimateType) {
        // The UUID is the only secret part of the approval URL; the entity id and type are stored
        // with it, not put in the URL.
        UUID uuid = UUID.randomUUID();

        EstimateVendorKey estimateVendorKey = new EstimateVendorKey();
        estimateVendorKey.setEntityId(estimateNumber);
        estimateVendorKey.setKey(uuid.toString());
        estimateVendorKey.setEntityType(estimateType);

        return estimateVendorKeyRepository.save(estimateVendorKey);
    }

    @Override
    public EstimateVendorKey getByKey(String key) {
        return estimateVendorKeyRepository.findByKey(key);
    }

    /**
     * Precondition: the key must exist, since the looked-up entity is used without a null check; a
     * second call simply re-marks it and overwrites consumedAt.
     */
    @Override
    public void markConsumed(String key) {
        EstimateVendorKey estimateVendorKey = estimateVendorKeyRepository.findByKey(key);
        estimateVendorKey.setConsumed(true);
        estimateVendorKey.setConsumedAt(DateTime.now().getMillis());

        estimateVendorKeyRepository.save(estimateVendorKey);
    }

    @Override
    public String generateVendorApprovalUrl(String estimateNumber, EntityType estimateType) {
        EstimateVendorKey estimateVendorKey = createKey(estimateNumber, estimateType);
        if(estimateVendorKey == null) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                                                "Unable to generate vendor key");
        }

        return vendorApprovalBaseUrl + "/" + estimateVendorKey.getKey();
    }
}
