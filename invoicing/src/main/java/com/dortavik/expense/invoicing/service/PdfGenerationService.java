/*
 * Declares the operations that build PDFs for invoices, notes and purchase orders from an entity
 * plus vendor, site and payment details. The invoice and note methods upload in the same call and
 * return a String. For purchase orders, generating the bytes and uploading them are separate
 * steps, and the upload returns a String.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;

public interface PdfGenerationService {

  String generateInvoiceAndUpload(Estimate estimate, VendorDTO vendor, SiteDTO site,
      PaymentDetailDTO paymentDetail, String localPath);

  byte[] generatePurchaseOrderPdf(
      PurchaseOrderResponseDTO purchaseOrderResponseDTO, VendorDTO vendor, SiteDTO site);

  String generateNotePdfAndUpload(Note note, Estimate estimate, VendorDTO vendor, SiteDTO site, PaymentDetailDTO paymentDetail);

  String uploadPurchaseOrder(PurchaseOrderResponseDTO purchaseOrderResponseDTO, byte[] data);

}
