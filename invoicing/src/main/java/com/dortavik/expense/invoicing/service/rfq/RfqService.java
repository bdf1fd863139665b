/*
 * Declares the RFQ operations that the invoicing code depends on. They cover creating, duplicating
 * and viewing an RFQ by its number, tabular and PR views, paged filtering, the vendor-side view
 * and response update, and document upload and download. They also include email sending and CSV
 * upload of a vendor response. Every lookup except the file download is keyed by a string RFQ or
 * PR number.
 */
package com.dortavik.expense.invoicing.service.rfq;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLineItemDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLiteDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqVendorDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularRfqDTO;
import com.dortavik.expense.invoicing.entity.mysql.rfq.Rfq;
import com.dortavik.expense.invoicing.entity.mysql.rfq.RfqVendorResponse;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface RfqService {

  RfqDTO create(RfqDTO rfqDTO);

  void updatePrCreated(String rfqNumber, Boolean status);

  RfqDTO view(String rfqNumber);

  TabularRfqDTO viewPr(String prNumber);

  void validateForPrCreation(String prNumber);

  TabularRfqDTO tabularView(String rfqNumber);

  List<RfqLineItemDTO> getRfqComponents(String rfqNumber);

  RfqDTO duplicate(RfqDTO rfqDTO);

  /**
   * The filter values are boxed Longs and lists, so callers can pass null for them. The two paging
   * arguments are primitive ints and always carry a value.
   */
  PaginatedResponse<RfqLiteDTO> filter(Long rfqNumber, Long createdBy, Long siteCode,
      Long vendorCode, List<String> entityTypes, List<String> statuses, int pageNum,
      int pageSize);

  RfqVendorDTO viewForVendor(String rfqNumber);

  DocumentMetaDataDTO uploadForRfq(String rfqNumber, MultipartFile multipartFile);

  byte[] downloadBase64FileByFileHash(String fileHash, String entityIdentifier);

  List<DocumentMetaDataDTO> getDocuments(String rfqNumber);

  void updateVendorResponse(RfqVendorDTO rfqVendorDTO);

  /**
   * modification is a boxed Boolean, so the parameter itself allows null.
   */
  void sendEmail(Rfq rfq, Boolean modification);

  void uploadCsv(RfqVendorResponse vendorResponse);
}
