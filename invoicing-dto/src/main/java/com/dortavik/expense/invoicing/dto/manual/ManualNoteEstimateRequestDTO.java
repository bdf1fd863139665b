/*
 * Request body for a manual note estimate that is tied to an invoice number and carries its line
 * items.
 */
package com.dortavik.expense.invoicing.dto.manual;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ManualNoteEstimateRequestDTO extends ManualBaseEstimateDTO {

    @NotBlank
    private String invoiceNumber;

    private String noteEstimateNumber;

    /**
     * The list must be non-null and hold at least one item, while noteEstimateNumber above has no
     * constraint and may be null.
     */
    @NotEmpty
    private List<ManualEstimateLineItemDTO> lineItems;
}
