/*
 * Declares storage and rendering of estimate documents around EstimateUrl records. It generates
 * annexures for an estimate or a note from InvoicingComponentDTO lists and downloads one
 * DocumentType for several estimate numbers. It also builds mail attachments for one document
 * number and upserts a URL entry carrying print data and a payload.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.notification.common.dto.AttachmentDto;

import java.util.List;

public interface EstimateUrlService {

    EstimateUrl save(EstimateUrl estimateUrl);

    void generateAnnexure(Estimate estimate, EstimateType estimateType, List<InvoicingComponentDTO> invoicingComponentDTOS);

    /**
     * Unlike generateAnnexure, which returns nothing, this returns a String. It also takes an
     * Estimate and a ComponentChangeDetailDTO list besides the note.
     */
    String generateNoteAnnexure(Note note, Estimate estimate, List<InvoicingComponentDTO> invoicingComponentDTOS,
                                List<ComponentChangeDetailDTO> componentChangeDetails, EstimateType estimateType);

    /**
     * All requested estimate numbers come back in one byte array, not one array per number.
     */
    byte[] download(DocumentType documentType, List<String> estimateNumbers, EstimateType estimateType);

    List<AttachmentDto> getMailAttachments(String documentNumber, EstimateType estimateType);

    void upsertUrlEntry(Long branchId, String documentNumber, EstimateType estimateType, String printData, String payload);
}
