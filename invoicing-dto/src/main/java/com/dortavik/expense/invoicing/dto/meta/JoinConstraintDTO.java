/*
 * Groups a constraint code with the fields it joins on, as a Lombok-built data class.
 */
package com.dortavik.expense.invoicing.dto.meta;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JoinConstraintDTO {
    /**
     * Bean Validation rejects null, empty or whitespace-only codes when this object is validated.
     */
    @NotBlank
    private String constraintCode;
    private List<EntityMetaFieldDTO> joinConstraintFields;
}
