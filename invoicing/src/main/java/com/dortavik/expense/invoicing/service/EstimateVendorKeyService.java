/*
 * Declares the lifecycle of an EstimateVendorKey from the mongo entity package: create one for a
 * unique key and EntityType, fetch it by key, mark it consumed, and build a vendor approval URL
 * for a docket number.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.finance.constants.EntityType;

public interface EstimateVendorKeyService {

    EstimateVendorKey createKey(String uniqueKey, EntityType entityType);

    EstimateVendorKey getByKey(String key);

    void markConsumed(String key);

    String generateVendorApprovalUrl(String docketNumber, EntityType entityType);

}
