/*
 * Describes one invoicing line item whose required fields are enforced by Bean Validation
 * annotations, while Lombok generates accessors, equals/hashCode, a builder and both constructors.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.vms.enums.ItemType;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BaseLineItemDTO {
    @NotNull
    private ItemType itemType;
    @NotBlank
    private String itemCode;
    @NotBlank
    private String itemName;
    @NotBlank
    private String subCategory1;
    @NotBlank
    private String subCategory2;
    /**
     * Neither catalog nor description is constrained, so null passes validation.
     */
    private String manufacturingCatalog;
    private String itemDescription;
    @NotNull
    private UOM unitOfMeasurement;
    @NotNull
    private Boolean taxRecoverable;
    @NotNull
    private Long deliveryStartDate;
    /**
     * Each date is only checked for presence; nothing here orders start before end.
     */
    @NotNull
    private Long deliveryEndDate;
    /**
     * Left unconstrained, so it may be null.
     */
    private Long lineItemId;
}
