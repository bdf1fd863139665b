/*
 * Declares a single operation that runs checks over uploaded documents, given their metadata,
 * their bytes keyed by string, the entity type and name, and the uploader.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.finance.constants.EntityType;

import java.util.List;
import java.util.Map;

public interface OCRService {
    void performChecks(List<DocumentMetaData> documentMetaData, Map<String, byte[]> documents, EntityType entityType, String entityName, String uploadedBy);
}
