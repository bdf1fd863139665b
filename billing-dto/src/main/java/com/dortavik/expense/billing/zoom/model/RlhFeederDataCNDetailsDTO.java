/*
 * Pairs a cnote string with its ODAType. Lombok generates accessors, equality, no-arg and all-args
 * constructors, and a builder.
 */
package com.dortavik.expense.billing.zoom.model;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RlhFeederDataCNDetailsDTO {

	private String cnote;
	private ODAType odaType;

}
