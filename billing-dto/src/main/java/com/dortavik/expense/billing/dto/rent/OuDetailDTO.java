/*
 * Pairs a rent contract profile with its lite contract view in one mutable Lombok bean with
 * builder and constructors.
 */
package com.dortavik.expense.billing.dto.rent;

import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractProfileDTO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OuDetailDTO {

  private RentContractProfileDTO rentContractProfileDTO;
  private RentContractLiteDTO rentContractLiteDTO;
}
