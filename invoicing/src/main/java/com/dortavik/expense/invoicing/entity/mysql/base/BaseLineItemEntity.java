/*
 * Mapped superclass giving line-item entities the item identity, catalog, unit, tax and
 * delivery-window columns on top of the audit fields; unlike the estimate base, it is not
 * abstract.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.vms.enums.ItemType;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@MappedSuperclass
public class BaseLineItemEntity extends BaseAuditableEntity {

	@Column(name = "item_type")
	@Enumerated(EnumType.STRING)
	private ItemType itemType;

	@Column(name = "item_code")
	private String itemCode;

	@Column(name = "item_name")
	private String itemName;

	@Column(name = "sub_category_1")
	private String subCategory1;

	@Column(name = "sub_category_2")
	private String subCategory2;

	@Column(name = "manufacturing_catalog")
	private String manufacturingCatalog;

	@Column(name = "item_description")
	private String itemDescription;

	/**
	 * The column name uom differs from the field name: Criteria and JPQL queries use
	 * unitOfMeasurement, while native SQL uses uom.
	 */
	@Column(name = "uom")
	@Enumerated(EnumType.STRING)
	private UOM unitOfMeasurement;

	@Column(name = "tax_recoverable")
	private Boolean taxRecoverable;

	@Column(name = "delivery_start_date")
	private Long deliveryStartDate;

	@Column(name = "delivery_end_date")
	private Long deliveryEndDate;

	/**
	 * The output names the class but lists none of its fields; any further detail comes from the
	 * superclass toString.
	 */
	@Override
	public String toString() {
		return "BaseLineItemEntity{} " + super.toString();
	}

}
