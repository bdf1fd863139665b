/*
 * Lombok-generated data holder that pairs one estimate request with a list of estimate components;
 * it offers a builder as well as no-arg and all-args constructors.
 */
package com.dortavik.expense.invoicing.dto.auto;

import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateRequestDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AutoInvoiceSegregateDTO {
	private EstimateRequestDTO estimateRequestDTO;
	private List<EstimateComponentDTO> estimateComponentDTOsAll;
}
