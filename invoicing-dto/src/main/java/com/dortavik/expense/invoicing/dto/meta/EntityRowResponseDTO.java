/*
 * Carries one entity row's outcome; Lombok generates accessors, equals, a builder and both
 * constructors.
 */
package com.dortavik.expense.invoicing.dto.meta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityRowResponseDTO {
    private String entityCode;
    private String entityRowCode;
    private String errorMessage;
    /**
     * Boxed, so it stays null when unset.
     */
    private Boolean consumed;
    private Integer appErrorCode;

}
