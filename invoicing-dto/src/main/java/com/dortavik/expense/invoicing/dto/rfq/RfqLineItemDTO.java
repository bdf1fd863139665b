/*
 * Holds one Rfq line item with vendor, rate and tax amounts on top of BaseLineItemDTO; equals and
 * hashCode ignore the superclass fields.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import com.dortavik.expense.invoicing.dto.BaseLineItemDTO;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@NoArgsConstructor
public class RfqLineItemDTO extends BaseLineItemDTO {

  private Long vendorId;

  private BigDecimal rate;

  private BigDecimal gst;

  private BigDecimal itemGst;

  private String optimalVendor;

  private BigDecimal minimumAmount;

  @NotNull
  @Positive
  private BigDecimal quantity;
}
