/*
 * Lombok data holder for a service type, vendor contract code, duration enum and integer duration
 * id; @Data makes equals and hashCode compare all four fields.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.enums.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
@ToString
public class ConsignmentAggregateFixDTO {
	
	ServiceRequestType serviceType;
	String vendorContractCode;
	Duration duration;
	Integer durationId;

}
