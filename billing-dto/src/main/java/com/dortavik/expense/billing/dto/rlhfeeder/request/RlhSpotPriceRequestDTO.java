/*
 * Request body holding a current and an updated spot price, with Lombok-generated accessors.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RlhSpotPriceRequestDTO {

    private BigDecimal currentSpotPrice;
    private BigDecimal updatedSpotPrice;
}
