/*
 * Request body naming the forward book code, optional return book code, route code and round-trip
 * flag of a trip; the @NotNull messages surface only when a caller runs Bean Validation.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RlhTripResolveRequestDTO {

    @NotNull(message = "Forward Trip code cannot be null.")
    private String forwardTripBookCode;
    /**
     * Carries no constraint, so it may be null even when isRoundTrip is true.
     */
    private String returnTripBookCode;
    @NotNull(message = "Trip route code cannot be null.")
    private String tripRouteCode;
    @NotNull(message = "Please specify if the route selected is one-way or round-trip.")
    private Boolean isRoundTrip;
}
