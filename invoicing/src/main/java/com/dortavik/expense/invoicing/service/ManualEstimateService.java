/*
 * Declares the operations for manual estimates. Invoice and note estimates are each upserted and
 * fetched by estimate number. Invoice estimates can also be found by invoice, vendor and expense
 * component, or have their numbers listed by vendor.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateResponseDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualNoteEstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualNoteEstimateResponseDTO;
import com.dortavik.finance.constants.EntityType;

import java.util.List;
import java.util.Set;

public interface ManualEstimateService {
    void upsertManualInvoiceEstimate(ManualInvoiceEstimateRequestDTO requestDTO, boolean validate);

    void upsertManualNoteEstimate(ManualNoteEstimateRequestDTO requestDTO);

    ManualInvoiceEstimateResponseDTO getManualInvoiceEstimate(String estimateNumber);

    /**
     * The import handler rejects a row when this returns more than one estimate, appends to the
     * one estimate when exactly one is returned, and starts a new estimate when none is.
     */
    List<ManualInvoiceEstimateResponseDTO> getManualEstimateByInvoiceAndVendor(String invoiceNumber, String vendorCode, String expenseComponent);

    List<String> getManualInvoiceEstimateNumbers(String vendorCode);

    ManualNoteEstimateResponseDTO getManualNoteEstimate(String estimateNumber);

    Set<String> getNotRejectedEstimateIdsIn(EntityType entityType, Set<String> searchedIds);
}
