/*
 * Carries advance-payment terms as a Lombok data class. The all-arguments constructor carries its
 * parameter names in field order, so a name-aware deserializer can build instances through it.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.expense.invoicing.enums.PaymentInvoiceType;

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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"isRecurring", "advancePercent", "invoicePeriod", "paymentInvoiceType"})))
public class AdvancePaymentTermsDTO {

  // This is enforced only when the object is validated. Because the field is a boxed Boolean,
  // Lombok names its accessors getIsRecurring and setIsRecurring.
  @NotNull
  private Boolean isRecurring;

  private BigDecimal advancePercent;

  private BillingCycle invoicePeriod;

  private PaymentInvoiceType paymentInvoiceType;
}
