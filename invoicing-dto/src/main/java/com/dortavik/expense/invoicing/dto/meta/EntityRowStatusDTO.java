/*
 * Pairs a row code with its consumed flag; Lombok supplies accessors, builder and constructors.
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
public class EntityRowStatusDTO {
    private String entityRowCode;
    private Boolean consumed;
}
