/*
 * Holds purchase terms for Bean Validation: seven fields must be non-null, while advance and
 * non-advance payment terms are optional nested objects validated when present.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.enums.FreightTerm;
import com.dortavik.expense.invoicing.enums.PurchaseOrderDateType;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.NotBlank;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TermsDTO {

  @NotNull
  private Long warrantyPeriod;

  @NotNull
  private PurchaseOrderDateType warrantyStart;

  @NotNull
  private Boolean isOnSite;

  @NotNull
  private FreightTerm freightTerms;

  @NotNull
  private BigDecimal freightCharges;

  @NotNull
  private Boolean isPostFacto;

  @NotNull
  private Boolean isInsuranceVendor;

  /**
   * No constraint here, so null or empty lists pass validation.
   */
  private List<String> specialInstruction;

  private Boolean isAdvanced;

  /**
   * Cascades validation into the nested object; a null value passes because no NotNull is present.
   */
  @Valid
  private AdvancePaymentTermsDTO advancePaymentTerms;

  @Valid
  private NonAdvanceTermsDTO nonAdvanceTerms;
}
