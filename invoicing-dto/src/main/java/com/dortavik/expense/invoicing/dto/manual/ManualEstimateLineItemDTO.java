/*
 * Carries one line of a manual estimate, covering item details, rate, quantity, discount, GST
 * percentage and attribution, with Bean Validation bounds on the numeric fields.
 */
package com.dortavik.expense.invoicing.dto.manual;

import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.UOM;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class ManualEstimateLineItemDTO {

	private String description;
	private String manufacturingCatalog;
	private String hsnCode;

	@NotNull
	private UOM unitOfMeasurement;

	@NotNull
	@Positive
	private BigDecimal rate;

	@NotNull
	@Positive
	private BigDecimal quantity;

	/**
	 * The allowed range is 0 inclusive to 100 exclusive, so 99.99 passes and 100.00 fails.
	 */
	@NotNull
	@PositiveOrZero
	@DecimalMax(value = "100.00", inclusive = false)
	private BigDecimal discountInPercentage;

	@NotNull
	@Positive
	private BigDecimal gstPercentage;

	@NotNull
	private AttributionType attributionType;

	/**
	 * NotNull rejects a missing list but still accepts an empty one.
	 */
	@NotNull
	private List<String> attributionValues;

	private Long id;

	private Long poLineItemId;
}
