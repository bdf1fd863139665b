/*
 * Declares helpers for DocumentMetaData entities. They save one entity or a list, find existing
 * entities by a list of EntityType values plus one identifier, and convert entities to
 * DocumentMetaDataDTO, either as a list or singly.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.finance.constants.EntityType;

import java.util.List;

public interface DocumentHelperService {
    DocumentMetaData saveDocument(DocumentMetaData document);

    List<DocumentMetaData> saveDocument(List<DocumentMetaData> documents);

    List<DocumentMetaData> getExistingDocuments(List<EntityType> entityTypes, String identifier);

    List<DocumentMetaDataDTO> convertFrom(List<DocumentMetaData> documents);

    DocumentMetaDataDTO convertFromSingleton(DocumentMetaData document);
}
