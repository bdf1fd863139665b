/*
 * Holds one vendor's identifiers with amount, gst and rate; built through Lombok @Builder, with
 * @Data accessors.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import java.math.BigDecimal;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TabularVendorResponseDTO {

  String vendorCode;
  Boolean isCompassVendor;
  String vendorId;
  String vendorName;
  BigDecimal amount;
  BigDecimal gst;
  BigDecimal rate;
}
