/*
 * JPA entity for the response_line_item_mapping table that links one RFQ line item to one vendor
 * response and stores the rate and gst for that pair. Lombok generates accessors, a builder, and
 * equality that also includes the BaseEntity fields.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "response_line_item_mapping")
public class ResponseLineItemMapping extends BaseEntity {

	@OneToOne
	@JoinColumn(name = "line_item_id")
	private RfqLineItem rfqLineItem;

	/**
	 * The vendor_id column holds the key of an RfqVendorResponse row, not of a vendor record
	 * directly.
	 */
	@OneToOne
	@JoinColumn(name = "vendor_id")
	private RfqVendorResponse rfqVendorResponse;

	@Column(name = "rate")
	private BigDecimal rate;

	@Column(name = "gst")
	private BigDecimal gst;

}
