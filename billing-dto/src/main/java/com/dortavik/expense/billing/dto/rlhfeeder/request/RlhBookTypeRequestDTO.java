/*
 * Request body pairing a book type with a spot price; Lombok @Data generates its accessors, equals
 * and hashCode.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RlhBookTypeRequestDTO {

    private RlhFeederBookType bookType;
    private BigDecimal spotPrice;
}
