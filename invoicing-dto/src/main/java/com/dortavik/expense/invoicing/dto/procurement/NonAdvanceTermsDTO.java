/*
 * Holds payment terms that have no advance: a list of payment slabs plus a purchase-order date
 * type, and Bean Validation checks both.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.enums.PurchaseOrderDateType;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"paymentSlabs", "purchaseOrderDateType"})))
public class NonAdvanceTermsDTO {

  // Validation cascades into each slab. A null or empty list still passes, because no NotNull or
  // size constraint is declared.
  @Valid
  private List<PaymentSlabDTO> paymentSlabs;

  @NotNull
  private PurchaseOrderDateType purchaseOrderDateType;

}
