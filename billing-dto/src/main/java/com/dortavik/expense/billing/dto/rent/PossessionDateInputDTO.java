/*
 * Wraps a list of RentContractLiteDTO items, each with a contract code and effective, expiry and
 * possession dates.
 */
package com.dortavik.expense.billing.dto.rent;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PossessionDateInputDTO {

  private List<RentContractLiteDTO> contractLiteDTO;
}
