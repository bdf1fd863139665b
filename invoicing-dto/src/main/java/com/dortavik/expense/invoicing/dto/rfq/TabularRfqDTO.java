/*
 * Holds one request for quotation in table form: its header fields, its line items, totals keyed
 * by a Long, and document lists keyed by String; Lombok @Data generates the accessors, equals,
 * hashCode and toString, so callers fill it one field at a time.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.vms.enums.ExpenseNature;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class TabularRfqDTO {
  String name;
  String expenseComponent;
  ExpenseNature expenseNature;
  Long creationDate;
  Long quotationDate;
  Boolean prCreated;
  String deliveryLocation;
  LineOfBusiness deliveryLineOfBusiness;
  String optimalVendor;
  Boolean quotationCheckFail;
  List<TabularLineItemDTO> lineItemDTOList;
  Map<String, List<DocumentMetaDataDTO>> documents;
  /**
   * Keys here are Long, unlike the String keys of the document maps.
   */
  Map<Long, BigDecimal> vendorTotals;
  List<DocumentMetaDataDTO> boqDocuments;
  Map<String, List<DocumentMetaDataDTO>> vendorBoqDocuments;

}
