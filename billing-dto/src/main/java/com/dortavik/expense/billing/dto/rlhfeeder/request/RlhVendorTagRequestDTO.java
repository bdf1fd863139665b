/*
 * Request body pairing a market vendor name with a compass vendor code.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import lombok.Data;

@Data
public class RlhVendorTagRequestDTO {

    private String marketVendorName;
    private String compassVendorCode;

}
