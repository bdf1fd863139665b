/*
 * Line item for a tabular comparison, adding a quantity and the vendor responses for it to the
 * base line item fields.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import com.dortavik.expense.invoicing.dto.BaseLineItemDTO;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TabularLineItemDTO extends BaseLineItemDTO {
    private BigDecimal quantity;
    List<TabularVendorResponseDTO>  vendorResponseList;
}
