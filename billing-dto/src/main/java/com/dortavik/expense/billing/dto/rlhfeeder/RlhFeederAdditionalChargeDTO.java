/*
 * Has no fields, so Lombok's equals treats any two instances as equal.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import lombok.Data;

@Data
public class RlhFeederAdditionalChargeDTO {
}
