/*
 * Declares the operations for remarks attached to entities: paged listing by entity type and
 * identifier, creation, deletion by id or by entity types and code, file download, and associating
 * documents, with or without sending email.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;
import com.dortavik.finance.constants.EntityType;

import java.util.List;

public interface RemarkService {
    List<RemarkDTO> getByEntityTypeAndEntityIdentifier(EntityType finance, String code, Integer pageNumber, Integer pageSize);

    RemarkDTO create(RemarkDTO remark);

    Boolean delete(Long id);

    void delete(List<EntityType> entityTypes, String entityCode);

    byte[] downloadFile(String fileName);

    void associateDocuments(List<RemarkDTO> remarkDTOS, String s);

    void associateAndSendEmail(List<RemarkDTO> remarkDTOS, String purchase, List<String> of);
}
