/*
 * Describes one requested line item on top of the inherited line-item fields, with constraints
 * checked only when a Bean Validation validator runs on it.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.dto.BaseLineItemDTO;
import com.dortavik.expense.invoicing.enums.AttributionType;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class PurchaseRequestComponentDTO extends BaseLineItemDTO {

  @NotBlank
  private String preferredVendor;

  private String justification;

  private Long id;

  @NotNull @Positive
  private BigDecimal rate;

  /**
   * Zero passes here, but rate and quantity must be greater than zero.
   */
  @NotNull @PositiveOrZero
  private BigDecimal gstPercentage;

  @NotNull
  private AttributionType attributionType;

  /**
   * Null or empty lists fail, but the strings inside are not checked.
   */
  @NotEmpty
  private List<String> attributionValues;

  @NotNull @Positive
  private BigDecimal quantity;

  private Boolean requesterForceClose;
}
