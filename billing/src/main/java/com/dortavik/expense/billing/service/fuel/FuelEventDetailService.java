/*
 * Declares conversion between FuelEventDetail and its DTO in both directions, creation from a DTO,
 * and lookup by book code. The DTO-to-entity conversion also takes an existing entity.
 */
package com.dortavik.expense.billing.service.fuel;

import com.dortavik.expense.billing.dto.fuel.FuelEventDetailDTO;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelEventDetail;

public interface FuelEventDetailService {

  FuelEventDetailDTO convert(FuelEventDetail fuelEventDetail);

  FuelEventDetail convert(FuelEventDetailDTO fuelEventDetailDTO,
      FuelEventDetail fuelEventDetail);

  FuelEventDetailDTO create(FuelEventDetailDTO fuelEventDTO);

  FuelEventDetailDTO getByBookCode(String bookCode);
}
