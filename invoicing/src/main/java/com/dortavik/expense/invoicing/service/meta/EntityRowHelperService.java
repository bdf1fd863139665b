/*
 * Contract for storing a batch of entity rows and returning one response per row.
 */
package com.dortavik.expense.invoicing.service.meta;

import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowResponseDTO;

import java.util.List;

public interface EntityRowHelperService {

    List<EntityRowResponseDTO> upsertEntityRows(List<EntityRowDTO> entityRowDTOS);
}
