/*
 * Mutable request payload, built by Lombok builder or setters, holding component codes, a per-code
 * amount map, and two Boolean-plus-target pairs for status and billing flag.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ComponentRequestDTO {
	private List<String> componentCodes;
	
	private Map<String, BigDecimal> componentCodeToAmount;
	
	/**
	 * Boxed Boolean, so it can be null as well as true or false.
	 */
	private Boolean changeStatus;
	private BookStatus toStatus;
	
	private Boolean changeBillingFlag;
	private Boolean toBillingFlag;
}
