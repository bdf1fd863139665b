/*
 * Criteria query handles for the line-item base class fields, assigned by the JPA provider at
 * startup and null before then. Because they are typed on the base class, Path.get accepts them on
 * a Root of any entity that extends it.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.vms.enums.ItemType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseLineItemEntity.class)
public abstract class BaseLineItemEntity_ extends BaseAuditableEntity_ {

	/**
	 * Named after the Java field rather than the uom column, so renaming that field means renaming
	 * this handle as well.
	 */
	public static volatile SingularAttribute<BaseLineItemEntity, UOM> unitOfMeasurement;
	public static volatile SingularAttribute<BaseLineItemEntity, ItemType> itemType;
	public static volatile SingularAttribute<BaseLineItemEntity, String> itemName;
	public static volatile SingularAttribute<BaseLineItemEntity, String> subCategory2;
	public static volatile SingularAttribute<BaseLineItemEntity, String> subCategory1;
	public static volatile SingularAttribute<BaseLineItemEntity, String> manufacturingCatalog;
	public static volatile SingularAttribute<BaseLineItemEntity, Long> deliveryStartDate;
	public static volatile SingularAttribute<BaseLineItemEntity, String> itemCode;
	public static volatile SingularAttribute<BaseLineItemEntity, Boolean> taxRecoverable;
	public static volatile SingularAttribute<BaseLineItemEntity, String> itemDescription;
	public static volatile SingularAttribute<BaseLineItemEntity, Long> deliveryEndDate;

}
