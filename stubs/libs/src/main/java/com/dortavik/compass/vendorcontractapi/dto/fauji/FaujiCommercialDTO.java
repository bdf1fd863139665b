// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.fauji;

import com.dortavik.compass.vendorcontractapi.dto.OuMappingDTO;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class FaujiCommercialDTO extends OuMappingDTO {

  private InputType inputType;
  private BigDecimal costPerLabour;
  private BigDecimal cargoHandlingCharges;
  private Boolean commissionApplicable;
  private BigDecimal commissionPercentage;
  private List<FaujiAdditionalPaymentDTO> faujiAdditionalPayments;
}
