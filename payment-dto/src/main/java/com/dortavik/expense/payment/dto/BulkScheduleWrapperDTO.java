/*
 * Holds a bulk scheduling request's filter, knock-off vendor codes and required payment date.
 */
package com.dortavik.expense.payment.dto;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class BulkScheduleWrapperDTO {

    /**
     * Cascades validation into the nested filter; a null filter skips it.
     */
    @Valid
    private PayableEntityFilterRequestDTO requestDTO;

    private List<String> knockOffVendorCodes;

    @NotNull
    private Long paymentDate;
}
