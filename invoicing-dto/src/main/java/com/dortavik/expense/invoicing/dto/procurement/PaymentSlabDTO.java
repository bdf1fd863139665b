/*
 * Defines one payment slab as a percentage and a period, and both are required when the slab is
 * validated.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"percentage", "period"})))
public class PaymentSlabDTO {

  // Only presence is checked. No range constraint applies, and nothing here checks the sum of
  // percentages across slabs.
  @NotNull
  private BigDecimal percentage;

  @NotNull
  private Long period;
}
