/*
 * Records one goods-receipt entry for a component: the received and damaged quantities, the
 * related invoice number and date, remarks, a code, and attached document metadata. Instances are
 * built through Lombok's builder or the named-parameter constructor.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"componentId","received","damaged","invoiceNumber","invoiceDate","remarks","code","documentMetaDataList","grnDate"})))
public class GrnDTO {

  // No field here has a validation constraint, so any of them, including the quantities and the
  // Long date fields, may arrive null.
  private Long componentId;

  private BigDecimal received;

  private BigDecimal damaged;

  private String invoiceNumber;

  private Long invoiceDate;

  private String remarks;

  private String code;

  private List<DocumentMetaDataDTO> documentMetaDataList;

  private Long grnDate;
}
